package com.mirorio.sdk;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.mirorio.sdk.json.JsonReadException;
import com.mirorio.sdk.json.JsonReader;
import com.mirorio.sdk.util.DumpWriter;
import com.mirorio.sdk.util.Dumpable;

import java.io.IOException;

/**
 * Error body read from JSON. error_code and error_message are required; user_error_message may
 * stay null.
 */
public class MeePoServerErrorResponse
    extends Dumpable
{
    public long errorCode;
    public String errorMessage;
    /**
     * An error message that might be more appropriate to show to the end user.
     */
    public String userErrorMessage;

    public MeePoServerErrorResponse(long _error_code,String _error_message,String _user_error_message)
    {
        errorCode = _error_code;
        errorMessage = _error_message;
        userErrorMessage = _user_error_message;
    }


    protected void dumpFields(DumpWriter w)
    {
        w.field("error_code", errorCode);
        w.field("error_message", errorMessage);
        w.field("user_error_message", userErrorMessage);
    }


    /**
     * Reads JSON data to create an instance of {@link MeePoServerErrorResponse}.
     */
    public static JsonReader<MeePoServerErrorResponse> Reader = new JsonReader<MeePoServerErrorResponse>()
    {
        public MeePoServerErrorResponse read(JsonParser parser)
            throws IOException, JsonReadException
        {
            // The start location is kept so that missing-field errors point at the object as a
            // whole.
            JsonLocation top = JsonReader.expectObjectStart(parser);

            // -1 marks error_code as not yet seen. The value is checked after the loop.
            long errcode = -1;
            String errmessage = null;
            String usererrmessage = null;

            while (parser.getCurrentToken() == JsonToken.FIELD_NAME)
            {
                String field = parser.getCurrentName();
                parser.nextToken();

                try
                {
                    int i = FM.get(field);
                    switch (i)
                    {
                        case FM_error_code:
                            // The reader gets no previous value, so a repeated key overwrites the
                            // earlier one instead of failing.
                            errcode = JsonReader.readUnsignedLong(parser);
                            break;
                        case FM_error_message:
                            errmessage = JsonReader.StringReader.readField(parser, field, errmessage);
                            break;
                        case FM_user_error_message:
                            usererrmessage = JsonReader.StringReader.readField(parser, field, usererrmessage);
                            break;
                        case -1:
                            // Skip over unrecognized field names (treat them as if they weren't
                            // present).  This should help us preserve client forward compatibility
                            // with the server.
                            JsonReader.skipValue(parser);
                            break;
                        // Intentional distinction between known/unknown fields.
                        // All known fields should be handled in some way.
                        // Fields we don't know about (because our client version may be stale)
                        // get silently skipped - this helps us preserve forward compatibility.
                        default:
                            throw new AssertionError(
                                "bad index:" + i + ", field =\"" + field + "\"");
                    }
                }
                catch (JsonReadException ex)
                {
                    throw ex.addFieldContext(field);
                }
            }

            JsonReader.expectObjectEnd(parser);

            // Required-field checks run only after the whole object is consumed, so the parser
            // sits past the closing brace even when one of them throws.
            if (errcode == -1) {
                throw new JsonReadException("Missing field error code.", top);
            }
            if (errmessage == null) {
                throw new JsonReadException("Missing field error message.", top);
            }

            return new MeePoServerErrorResponse(errcode, errmessage, usererrmessage);
        }
    };

    // FieldMapping - Maps field names to indexes.

    private static final int FM_error_code = 0;
    private static final int FM_error_message = 1;
    private static final int FM_user_error_message = 2;

    private static final JsonReader.FieldMapping FM;

    static
    {
        JsonReader.FieldMapping.Builder b = new JsonReader.FieldMapping.Builder();
        b.add("error_code", FM_error_code);
        b.add("error_message", FM_error_message);
        b.add("user_error_message", FM_user_error_message);
        FM = b.build();
    }
}
