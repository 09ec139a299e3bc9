/*
 * Holds a user as named inside a server entry and reads it from JSON with a streaming parser.
 * Reader walks the object's keys, maps each through FM to an index and switches on it. The three
 * known keys fill the matching strings, and any other key is skipped. After the closing brace it
 * builds a MeePoUser from whatever was found. dumpFields prints the values back under the same
 * JSON key names.
 */
package com.mirorio.sdk;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.mirorio.sdk.json.JsonReadException;
import com.mirorio.sdk.json.JsonReader;
import com.mirorio.sdk.util.DumpWriter;
import com.mirorio.sdk.util.Dumpable;

import java.io.IOException;

/**
 * A user as named by an entry, e.g. the created_by and modified_by of a MeePoQueryResult. No key
 * is required: absent strings stay null.
 */
public class MeePoUser
    extends Dumpable
{
    public String userId;
    public String userName;
    public String displayName;

    public MeePoUser(String _user_id, String _user_name, String _display_name)
    {
        userId = _user_id;
        userName = _user_name;
        displayName = _display_name;
    }


    protected void dumpFields(DumpWriter w)
    {
        w.field("user_id", userId);
        w.field("user_name", userName);
        w.field("display_name", displayName);
    }


    /**
     * Reads JSON data to create an instance of {@link MeePoUser}.
     */
    public static JsonReader<MeePoUser> Reader = new JsonReader<MeePoUser>()
    {
        public MeePoUser read(JsonParser parser)
            throws IOException, JsonReadException
        {
            // Each stays null until its key appears. Nothing is checked after the loop, so {}
            // gives a MeePoUser with three null strings.
            String f_user_id = null;
            String f_user_name = null;
            String f_display_name = null;

            JsonReader.expectObjectStart(parser);

            while (parser.currentToken() == JsonToken.FIELD_NAME)
            {
                String field = parser.currentName();
                // Steps onto the value so the case below reads it and leaves the parser on the
                // next key or the closing brace.
                parser.nextToken();

                try
                {
                    int i = FM.get(field);
                    switch (i)
                    {
                        case FM_user_id:
                            f_user_id = JsonReader.StringReader.readField(parser, field, f_user_id);
                            break;
                        case FM_user_name:
                            f_user_name = JsonReader.StringReader.readField(parser, field, f_user_name);
                            break;
                        case FM_display_name:
                            f_display_name = JsonReader.StringReader.readField(parser, field, f_display_name);
                            break;
                        case -1:
                            // Unknown keys are skipped.
                            JsonReader.skipValue(parser);
                            break;
                        default:
                            throw new AssertionError(
                                "bad index: " + i + ", field = \"" + field + "\"");
                    }
                }
                catch (JsonReadException ex)
                {
                    // Attaches the key name to any read error from the switch, so the error names
                    // the key whose value failed.
                    throw ex.addFieldContext(field);
                }
            }

            JsonReader.expectObjectEnd(parser);

            return new MeePoUser(f_user_id, f_user_name, f_display_name);
        }
    };

    // FieldMapping - Maps field names to indexes.

    private static final int FM_user_id = 0;
    /**
     * The indexes are compile-time constants so that the switch in read can use them as case
     * labels.
     */
    private static final int FM_user_name = 1;
    private static final int FM_display_name = 2;

    /**
     * Assigned in the static block below, which runs after Reader is created. Reader only touches
     * FM inside read, once class initialization is done.
     */
    private static final JsonReader.FieldMapping FM;

    static
    {
        JsonReader.FieldMapping.Builder b = new JsonReader.FieldMapping.Builder();
        b.add("user_id", FM_user_id);
        b.add("user_name", FM_user_name);
        b.add("display_name", FM_display_name);
        FM = b.build();
    }
}
