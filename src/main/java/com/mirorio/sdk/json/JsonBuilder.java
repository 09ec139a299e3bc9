/*
 * Writes one JSON object field by field through a Jackson streaming generator into an in-memory
 * StringWriter. Each add method appends one key and its value, then returns the builder so calls
 * can be chained. makeJsonString closes the object and returns the text. The generator keeps the
 * open-object state between calls, so the order is any number of adds followed by one
 * makeJsonString. Every IOException becomes an AssertionError, so callers handle no checked
 * exception.
 */
package com.mirorio.sdk.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Builds a flat JSON object for a request body, keys in the order they are added. A null string
 * or array is written as JSON null.
 */
public final class JsonBuilder
{
    /**
     * Shared by every builder, and each builder gets its own generator from it.
     */
    private static final JsonFactory jsonFactory = new JsonFactory();

    private final StringWriter text = new StringWriter();
    private final JsonGenerator out;

    public JsonBuilder()
    {
        try {
            out = jsonFactory.createGenerator(text);
            // The object is opened here, so each add method writes a field straight into it.
            out.writeStartObject();
        }
        catch (IOException ex) {
            throw mustNotHappen(ex);
        }
    }

    public JsonBuilder addString(String name, String value)
    {
        try {
            out.writeFieldName(name);
            out.writeString(value);
        }
        catch (IOException ex) {
            throw mustNotHappen(ex);
        }
        return this;
    }

    public JsonBuilder addStringArray(String name, String[] values)
    {
        try {
            out.writeFieldName(name);
            if (values == null) {
                out.writeNull();
            }
            else {
                out.writeStartArray();
                // writeString also writes a null element as JSON null, so {"a", null} gives
                // ["a",null].
                for (String value : values) {
                    out.writeString(value);
                }
                out.writeEndArray();
            }
        }
        catch (IOException ex) {
            throw mustNotHappen(ex);
        }
        return this;
    }

    public JsonBuilder addInt(String name, int value)
    {
        try {
            // writeNumberField writes both the name and the value, so no separate writeFieldName
            // is needed here, and the same holds for writeBooleanField below.
            out.writeNumberField(name, value);
        }
        catch (IOException ex) {
            throw mustNotHappen(ex);
        }
        return this;
    }

    public JsonBuilder addBoolean(String name, boolean value)
    {
        try {
            out.writeBooleanField(name, value);
        }
        catch (IOException ex) {
            throw mustNotHappen(ex);
        }
        return this;
    }

    /**
     * Closes the object; the builder takes no more fields after this.
     */
    public String makeJsonString()
    {
        try {
            out.writeEndObject();
            // Closing flushes the generator's buffered output into the StringWriter; without it,
            // the text read on the next line could be cut short.
            out.close();
        }
        catch (IOException ex) {
            throw mustNotHappen(ex);
        }
        return text.toString();
    }

    // The generator writes to a StringWriter, which never fails.
    private static AssertionError mustNotHappen(IOException ex)
    {
        return new AssertionError(ex);
    }
}
