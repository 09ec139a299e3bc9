/*
 * Holds one relation record and parses it from JSON with a field-index loop. FM maps each key to
 * an index, the switch reads the value into a local, and unknown keys are skipped. Once the object
 * closes, the constructor receives the five locals. The two numeric fields default to -1 when
 * absent, and the two String companions to null.
 */
package com.mirorio.sdk;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.mirorio.sdk.json.JsonReadException;
import com.mirorio.sdk.json.JsonReader;
import com.mirorio.sdk.util.DumpWriter;
import com.mirorio.sdk.util.Dumpable;

import java.io.IOException;

public class MeePoRelation
    extends Dumpable
{
    /**
     * Filled from a long that the reader narrows to int, so only the low 32 bits survive; e.g.
     * 4294967297 becomes 1.
     */
    public int position;
    public String remark;
    //创建的时间
    public long created;
    /**
     * Read from the separate position_str key; nothing derives it from position.
     */
    public String positionString;
    public String createdString;

    public MeePoRelation(int _position, String _remark, long _created,String _positionstr, String _createdstr)
    {
        position = _position;
        remark = _remark;
        created = _created;
        positionString = _positionstr;
        createdString = _createdstr;
    }


    /**
     * Labels match the JSON keys FM registers, one for one.
     */
    protected void dumpFields(DumpWriter w)
    {
        w.field("position", position);
        w.field("remark", remark);
        w.field("created", created);
        w.field("position_str", positionString);
        w.field("created_str", createdString);
    }


    /**
     * Reads JSON data to create an instance of {@link MeePoRelation}.
     */
    public static JsonReader<MeePoRelation> Reader = new JsonReader<MeePoRelation>()
    {
        public MeePoRelation read(JsonParser parser)
            throws IOException, JsonReadException
        {
            JsonReader.expectObjectStart(parser);

            // -1 is the default for both numbers; for position it is widened to long when passed
            // to the reader and cast back on return.
            int  f_position = -1;
            String  f_remark = null;
            long    f_created = -1;
            String f_position_str = null;
            String f_created_str = null;

            while (parser.getCurrentToken() == JsonToken.FIELD_NAME)
            {
                String field = parser.getCurrentName();
                parser.nextToken();

                // Here the lookup sits outside the try, so addFieldContext is applied only to
                // errors from the value readers.
                int i = FM.get(field);
                try
                {
                    switch (i)
                    {
                        case FM_position:
                            f_position = (int) JsonReader.readUnsignedLongField(parser, field, f_position);
                            break;
                        case FM_remark:
                            f_remark = JsonReader.StringReader.readField(parser, field, f_remark);
                            break;
                        case FM_created:
                            // created stays a long, so no narrowing happens here, unlike position.
                            f_created = JsonReader.readUnsignedLongField(parser, field, f_created);
                            break;
                        case FM_position_str:
                            f_position_str = JsonReader.StringReader.readField(parser, field, f_position_str);
                            break;
                        case FM_created_str:
                            f_created_str = JsonReader.StringReader.readField(parser, field, f_created_str);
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
                                    "bad index: " + i + ", field = \"" + field + "\"");
                    }
                }
                catch (JsonReadException ex)
                {
                    throw ex.addFieldContext(field);
                }
            }

            JsonReader.expectObjectEnd(parser);

            // An empty object returns position -1, created -1 and three null Strings.
            return new MeePoRelation(f_position, f_remark, f_created,f_position_str,f_created_str);
        }
    };

    // FieldMapping - Maps field names to indexes.

    private static final int FM_position = 0;
    /**
     * Each index must match one switch case; the static block binds it to its key.
     */
    private static final int FM_remark = 1;
    private static final int FM_created = 2;
    private static final int FM_position_str = 3;
    private static final int FM_created_str = 4;

    private static final JsonReader.FieldMapping FM;

    static
    {
        // Only these five keys reach a case; any other name maps to -1 and is skipped.
        JsonReader.FieldMapping.Builder b = new JsonReader.FieldMapping.Builder();
        b.add("position", FM_position);
        b.add("remark", FM_remark);
        b.add("created", FM_created);
        b.add("position_str", FM_position_str);
        b.add("created_str", FM_created_str);
        FM = b.build();
    }
}
