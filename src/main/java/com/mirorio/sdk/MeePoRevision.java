/*
 * Describes one revision of a file and reads it from a JSON object. Reader starts four numbers at
 * -1 and five Strings at null, then walks the field names and maps each through FM to an index. It
 * reads each value into the matching local and skips unknown keys. After the closing brace it
 * calls the constructor with all nine values in order, and dumpFields prints the same nine values
 * for debugging.
 */
package com.mirorio.sdk;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.mirorio.sdk.json.JsonReadException;
import com.mirorio.sdk.json.JsonReader;
import com.mirorio.sdk.util.DumpWriter;
import com.mirorio.sdk.util.Dumpable;

import java.io.IOException;

public class MeePoRevision
    extends Dumpable
{

    /**
     * Narrowed from the long the reader returns, so values above Integer.MAX_VALUE wrap; e.g.
     * 2147483648 becomes -2147483648.
     */
    public int version;
    /**
     * 文件大小
     */
    public long size;
    /**
     * uploaded and modified are raw longs paired with uploadedString and modifiedString; each is
     * filled from its own key with no conversion between them.
     */
    public long uploaded;
    public long modified;
    public String sizeString;
    public String uploadedString;
    /**
     * 上传者
     */
    public String uploadedBy;
    public String modifiedString;
    /**
     * 修改者
     */
    public String modifiedBy;

    /**
     * Arguments are stored as given; the order must match the Reader's call, since the five
     * trailing Strings accept each other's values without a compile error.
     */
    public MeePoRevision(int _version, long _size, long _uploaded, long _modified, String _sizeString, String _uploadedString,
                         String _uploadedBy,String _modifiedString,String _modifiedBy)
    {
        version = _version;
        size = _size;
        uploaded = _uploaded;
        modified = _modified;
        sizeString = _sizeString;
        uploadedString = _uploadedString;
        uploadedBy = _uploadedBy;
        modifiedString = _modifiedString;
        modifiedBy = _modifiedBy;
    }


    /**
     * The uploader is labelled "upload_by" here while its JSON key is "uploaded_by"; the other
     * labels match their keys.
     */
    protected void dumpFields(DumpWriter w)
    {
        w.field("version", version);
        w.field("size", size);
        w.field("uploaded", uploaded);
        w.field("modified", modified);
        w.field("size_str", sizeString);
        w.field("uploaded_str", uploadedString);
        w.field("upload_by", uploadedBy);
        w.field("modified_str", modifiedString);
        w.field("modified_by", modifiedBy);
    }


    /**
     * Reads JSON data to create an instance of {@link MeePoRevision}.
     */
    public static final JsonReader<MeePoRevision> Reader = new JsonReader<MeePoRevision>()
    {
        // Each pass of the loop below consumes exactly one name/value pair, so each value reader
        // must leave the parser on the next name or the closing brace.
        public final MeePoRevision read(JsonParser parser)
            throws IOException, JsonReadException
        {
            JsonReader.expectObjectStart(parser);

            // -1 marks a number that was never sent. The int default of version is widened to
            // long when passed to the reader.
            int     f_version = -1;
            long    f_size = -1;
            long f_uploaded = -1;
            long f_modified = -1;
            String f_size_str = null;
            String f_uploaded_str = null;
            String f_uploaded_by = null;
            String f_modified_str = null;
            String f_modified_by = null;

            while (parser.getCurrentToken() == JsonToken.FIELD_NAME)
            {
                String field = parser.getCurrentName();
                parser.nextToken();

                // FM.get sits outside the try, so only errors from the value readers get the field
                // name attached.
                int i = FM.get(field);
                try
                {
                    switch (i)
                    {
                        case FM_version:
                            f_version = (int) JsonReader.readUnsignedLongField(parser, field, f_version);
                            break;
                        case FM_size:
                            // size, uploaded and modified are read as unsigned longs; -1 remains
                            // only when the key never appears.
                            f_size = JsonReader.readUnsignedLongField(parser, field, f_size);
                            break;
                        case FM_uploaded:
                            f_uploaded = JsonReader.readUnsignedLongField(parser, field, f_uploaded);
                            break;
                        case FM_modified:
                            f_modified = JsonReader.readUnsignedLongField(parser, field, f_modified);
                            break;
                        case FM_size_str:
                            f_size_str = JsonReader.StringReader.readField(parser, field, f_size_str);
                            break;
                        case FM_uploaded_str:
                            // Every String key goes through StringReader.readField, with the value
                            // held so far passed in.
                            f_uploaded_str= JsonReader.StringReader.readField(parser, field, f_uploaded_str);
                            break;
                        case FM_uploaded_by:
                            f_uploaded_by = JsonReader.StringReader.readField(parser, field, f_uploaded_by);
                            break;
                        case FM_modified_str:
                            f_modified_str= JsonReader.StringReader.readField(parser, field, f_modified_str);
                            break;
                        case FM_modified_by:
                            f_modified_by = JsonReader.StringReader.readField(parser, field, f_modified_by);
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
                            // Only an index present in FM without a case here can reach this.
                            throw new AssertionError(
                                "bad index: " + i + ", field = \"" + field + "\"");
                    }
                }
                catch (JsonReadException ex)
                {
                    // Rethrows the result of addFieldContext(field) for any JsonReadException
                    // raised by a value reader.
                    throw ex.addFieldContext(field);
                }
            }

            JsonReader.expectObjectEnd(parser);

            // An empty object gives version, size, uploaded and modified all -1, and all five
            // Strings null.
            return new MeePoRevision(f_version, f_size, f_uploaded, f_modified,f_size_str,f_uploaded_str,
                    f_uploaded_by,f_modified_str,f_modified_by);
        }
    };

    // FieldMapping - Maps field names to indexes.

    private static final int FM_version = 0;
    /**
     * Indexes 0 to 8 must stay distinct, and each must match one case in read.
     */
    private static final int FM_size = 1;
    private static final int FM_uploaded = 2;
    private static final int FM_modified = 3;
    private static final int FM_size_str = 4;
    private static final int FM_uploaded_str = 5;
    private static final int FM_uploaded_by = 6;
    private static final int FM_modified_str = 7;
    private static final int FM_modified_by = 8;

    private static final JsonReader.FieldMapping FM;

    static
    {
        // Only these nine keys reach a case; any other name maps to -1 and is skipped.
        JsonReader.FieldMapping.Builder b = new JsonReader.FieldMapping.Builder();
        b.add("version", FM_version);
        b.add("size", FM_size);
        b.add("uploaded", FM_uploaded);
        b.add("modified", FM_modified);
        b.add("size_str", FM_size_str);
        b.add("uploaded_str", FM_uploaded_str);
        b.add("uploaded_by", FM_uploaded_by);
        b.add("modified_str", FM_modified_str);
        b.add("modified_by", FM_modified_by);
        FM = b.build();
    }
}
