package com.mirorio.sdk.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads one JSON value into a T.
 *
 * Contract of every reader, and of the static helpers: it starts with the parser ON the value's
 * first token and returns with the parser on the token after the value. So a caller moves onto a
 * value once (nextToken after a field name, or after creating the parser) and never again.
 */
public abstract class JsonReader<T>
{
    public abstract T read(JsonParser parser)
            throws IOException, JsonReadException;

    /**
     * Reads the value of a field of an object. {@code previous} is what an earlier key of the same
     * name gave; anything but null means the key came twice, which is an error.
     */
    public T readField(JsonParser parser, String fieldName, T previous)
            throws IOException, JsonReadException
    {
        if (previous != null) {
            throw new JsonReadException("duplicate field \"" + fieldName + "\"", parser.currentTokenLocation());
        }
        return read(parser);
    }

    private static final JsonFactory jsonFactory = new JsonFactory();

    /**
     * Reads a whole text, which must hold this one value and nothing after it. Every failure,
     * including a null text and text that is not JSON, is a JsonReadException.
     */
    public T readFully(String text)
            throws JsonReadException
    {
        if (text == null) {
            throw new JsonReadException("no JSON text (null)", null);
        }
        try {
            JsonParser parser = jsonFactory.createParser(text);
            try {
                parser.nextToken();
                T value = read(parser);
                if (parser.currentToken() != null) {
                    throw new JsonReadException("unexpected content after the JSON value", parser.currentTokenLocation());
                }
                return value;
            }
            finally {
                parser.close();
            }
        }
        catch (JsonProcessingException ex) {
            throw new JsonReadException("bad JSON: " + ex.getOriginalMessage(), ex.getLocation());
        }
        catch (IOException ex) {
            // A String source does no I/O; any other IOException comes from the parser too.
            throw new JsonReadException("bad JSON: " + ex.getMessage(), null);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Helpers for the readers. Each one checks the current token and moves past what it read.

    /**
     * Returns where the object starts, so that an error about a missing field can point at it.
     */
    public static JsonLocation expectObjectStart(JsonParser parser)
            throws IOException, JsonReadException
    {
        return expect(parser, JsonToken.START_OBJECT, "expecting the start of an object ('{')");
    }

    public static JsonLocation expectObjectEnd(JsonParser parser)
            throws IOException, JsonReadException
    {
        return expect(parser, JsonToken.END_OBJECT, "expecting the end of an object ('}')");
    }

    public static JsonLocation expectArrayStart(JsonParser parser)
            throws IOException, JsonReadException
    {
        return expect(parser, JsonToken.START_ARRAY, "expecting the start of an array ('[')");
    }

    private static JsonLocation expect(JsonParser parser, JsonToken token, String error)
            throws IOException, JsonReadException
    {
        if (parser.currentToken() != token) {
            throw new JsonReadException(error + ", found " + parser.currentToken(), parser.currentTokenLocation());
        }
        JsonLocation location = parser.currentTokenLocation();
        parser.nextToken();
        return location;
    }

    /**
     * Only looks: the caller steps past the closing bracket itself.
     */
    public static boolean isArrayEnd(JsonParser parser)
    {
        return parser.currentToken() == JsonToken.END_ARRAY;
    }

    /**
     * Skips a whole value, nested objects and arrays included.
     */
    public static void skipValue(JsonParser parser)
            throws IOException, JsonReadException
    {
        JsonToken token = parser.currentToken();
        if (token == null || token == JsonToken.END_OBJECT || token == JsonToken.END_ARRAY
                || token == JsonToken.FIELD_NAME) {
            throw new JsonReadException("expecting a value, found " + token, parser.currentTokenLocation());
        }
        // For a scalar this does nothing; for '{' or '[' it moves to the matching close.
        parser.skipChildren();
        parser.nextToken();
    }

    /**
     * A whole number from 0 to Long.MAX_VALUE. A negative or larger number, a fraction or any
     * other kind of value is an error.
     */
    public static long readUnsignedLong(JsonParser parser)
            throws IOException, JsonReadException
    {
        if (parser.currentToken() != JsonToken.VALUE_NUMBER_INT) {
            throw new JsonReadException("expecting an integer, found " + parser.currentToken(), parser.currentTokenLocation());
        }
        if (parser.getNumberType() == JsonParser.NumberType.BIG_INTEGER) {
            throw new JsonReadException("number too large: " + parser.getText(), parser.currentTokenLocation());
        }
        long value = parser.getLongValue();
        if (value < 0) {
            throw new JsonReadException("expecting a non-negative number, found " + value, parser.currentTokenLocation());
        }
        parser.nextToken();
        return value;
    }

    /**
     * Like readField, for numbers. The readers start a number at -1 ("not seen") and most pass
     * that back as {@code previous}; MeePoQueryResult starts at 0 instead. So both -1 and 0 count
     * as "not seen yet", and a key counts as repeated only when {@code previous} is above 0. A
     * key that came first with the value 0 can therefore come again without an error (the later
     * value wins).
     */
    public static long readUnsignedLongField(JsonParser parser, String fieldName, long previous)
            throws IOException, JsonReadException
    {
        if (previous > 0) {
            throw new JsonReadException("duplicate field \"" + fieldName + "\"", parser.currentTokenLocation());
        }
        return readUnsignedLong(parser);
    }

    public static boolean readBoolean(JsonParser parser)
            throws IOException, JsonReadException
    {
        JsonToken token = parser.currentToken();
        if (token != JsonToken.VALUE_TRUE && token != JsonToken.VALUE_FALSE) {
            throw new JsonReadException("expecting true or false, found " + token, parser.currentTokenLocation());
        }
        parser.nextToken();
        return token == JsonToken.VALUE_TRUE;
    }

    /**
     * A JSON string. A JSON null gives null, the same as an absent key.
     */
    public static final JsonReader<String> StringReader = new JsonReader<String>()
    {
        @Override
        public String read(JsonParser parser)
                throws IOException, JsonReadException
        {
            JsonToken token = parser.currentToken();
            if (token == JsonToken.VALUE_NULL) {
                parser.nextToken();
                return null;
            }
            if (token != JsonToken.VALUE_STRING) {
                throw new JsonReadException("expecting a string, found " + token, parser.currentTokenLocation());
            }
            String value = parser.getText();
            parser.nextToken();
            return value;
        }
    };

    /**
     * Maps the keys a reader knows onto the indexes of its switch.
     */
    public static final class FieldMapping
    {
        private final HashMap<String, Integer> indexes;

        private FieldMapping(HashMap<String, Integer> indexes)
        {
            this.indexes = indexes;
        }

        /**
         * -1 for a key that was not added.
         */
        public int get(String fieldName)
        {
            Integer index = indexes.get(fieldName);
            return index == null ? -1 : index;
        }

        public static final class Builder
        {
            private final HashMap<String, Integer> indexes = new HashMap<String, Integer>();

            public void add(String fieldName, int index)
            {
                indexes.put(fieldName, index);
            }

            public FieldMapping build()
            {
                return new FieldMapping(new HashMap<String, Integer>(indexes));
            }
        }
    }
}
