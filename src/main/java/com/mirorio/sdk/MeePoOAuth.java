/*
 * Holds one OAuth token record and builds it from a JSON object. The static Reader walks the
 * object's field names and maps each one through FM to an index; FM is built once in the static
 * block. It reads each value into a local, and once the closing brace is checked it passes all
 * eight locals to the constructor in positional order. dumpFields writes the same values for debug
 * output under snake_case labels, while the JSON keys FM accepts for linkId and the two millis
 * fields are camelCase.
 */
package com.mirorio.sdk;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.mirorio.sdk.json.JsonReadException;
import com.mirorio.sdk.json.JsonReader;
import com.mirorio.sdk.util.DumpWriter;
import com.mirorio.sdk.util.Dumpable;

import java.io.IOException;

public class MeePoOAuth
    extends Dumpable
{
    public String created;

    public String linkId;

    public String name;
    public String device;
    public String token;
    public String expires;
    /**
     * When the JSON lacks expiresMillis or createdMillis, the reader passes -1 for it, while
     * missing String fields stay null.
     */
    public long expiresMillis;
    public long createdMillis;


    /**
     * Arguments are stored unchanged; six of them are Strings, so callers must keep the positional
     * order exactly, since a swap still compiles.
     */
    public MeePoOAuth(String _name, String _device, String _token,String _expires,String _created ,String _linkId,long _expiresMillis, long _createdMillis)
    {
        name = _name;
        device = _device;
        created = _created;
        token = _token;
        linkId = _linkId;
        expires = _expires;
        expiresMillis = _expiresMillis;
        createdMillis = _createdMillis;
    }


    /**
     * Labels here are snake_case ("link_id", "expires_millis", "created_millis"), unlike the
     * camelCase keys FM registers, so a dump's labels differ from the JSON keys for those three
     * fields.
     */
    protected void dumpFields(DumpWriter w)
    {
        w.field("name", name);
        w.field("device", device);
        w.field("token", token);
        w.field("expires", expires);
        w.field("created", created);
        w.field("link_id", linkId);
        w.field("expires_millis", expiresMillis);
        w.field("created_millis", createdMillis);
    }


    /**
     * Reads JSON data to create an instance of {@link MeePoOAuth}.
     */
    public static JsonReader<MeePoOAuth> Reader = new JsonReader<MeePoOAuth>()
    {
        public MeePoOAuth read(JsonParser parser)
            throws IOException, JsonReadException
        {
            // An empty object skips the loop below entirely and yields null Strings and -1 for
            // both millis fields.
            JsonReader.expectObjectStart(parser);

            String  f_name = null;
            String  f_device = null;
            String  f_token = null;
            String  f_created = null;
            String  f_expires = null;
            String f_link_id = null;
            long expiresMillis = -1;
            long createdMillis = -1;

            // Each pass consumes one name/value pair: nextToken moves onto the value, and the
            // chosen reader must leave the parser on the token after it, or the next test would
            // look at the wrong token.
            while (parser.getCurrentToken() == JsonToken.FIELD_NAME)
            {
                String field = parser.getCurrentName();
                parser.nextToken();

                try
                {
                    // FM.get returns the index registered in the static block, or -1 for a name it
                    // does not know; e.g. "linkId" gives 5, while "link_id" gives -1 and is
                    // skipped.
                    int i = FM.get(field);
                    switch (i)
                    {
                        case FM_name:
                            // Each String reader gets the field name and the value held so far,
                            // and its result replaces the local.
                            f_name = JsonReader.StringReader.readField(parser, field, f_name);
                            break;
                        case FM_device:
                            f_device = JsonReader.StringReader.readField(parser, field, f_device);
                            break;
                        case FM_token:
                            f_token = JsonReader.StringReader.readField(parser, field, f_token);
                            break;
                        case FM_expires:
                            f_expires = JsonReader.StringReader.readField(parser, field, f_expires);
                            break;
                        case FM_created:
                            f_created = JsonReader.StringReader.readField(parser, field, f_created);
                            break;
                        case FM_link_id:
                            f_link_id = JsonReader.StringReader.readField(parser, field, f_link_id);
                            break;
                        case FM_expires_millis:
                            // The millis locals start at -1, which is the value passed in when
                            // this key appears for the first time.
                            expiresMillis = JsonReader.readUnsignedLongField(parser, field, expiresMillis);
                            break;
                        case FM_created_millis:
                            createdMillis = JsonReader.readUnsignedLongField(parser, field, createdMillis);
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
                            // Only reachable if FM holds an index with no case here, so adding a
                            // field needs both a builder entry and a case.
                            throw new AssertionError(
                                "bad index:" + i + ", field =\"" + field + "\"");
                    }
                }
                catch (JsonReadException ex)
                {
                    // A JsonReadException from any value reader is rethrown after
                    // addFieldContext(field); IOException and the AssertionError above pass
                    // through unwrapped.
                    throw ex.addFieldContext(field);
                }
            }

            JsonReader.expectObjectEnd(parser);

            // Argument order must mirror the constructor's signature, not the order of the switch.
            return new MeePoOAuth(f_name,f_device,f_token,f_expires,f_created,f_link_id,expiresMillis,createdMillis);
        }
    };

    // FieldMapping - Maps field names to indexes.

    private static final int FM_name = 0;
    /**
     * Indexes must stay distinct, and each must match exactly one switch case.
     */
    private static final int FM_device = 1;
    private static final int FM_token = 2;
    private static final int FM_expires = 3;
    private static final int FM_created = 4;
    private static final int FM_link_id = 5;
    private static final int FM_expires_millis = 6;
    private static final int FM_created_millis = 7;

    private static final JsonReader.FieldMapping FM;

    static
    {
        // The keys registered here are the exact JSON names Reader recognises; any other name
        // falls to case -1.
        JsonReader.FieldMapping.Builder b = new JsonReader.FieldMapping.Builder();
        b.add("name", FM_name);
        b.add("device", FM_device);
        b.add("token", FM_token);
        b.add("expires", FM_expires);
        b.add("created", FM_created);
        b.add("linkId", FM_link_id);
        b.add("expiresMillis", FM_expires_millis);
        b.add("createdMillis", FM_created_millis);
        FM = b.build();
    }
}
