/*
 * Holds one file or folder entry from a query and builds it from a JSON object. The static Reader
 * keeps seventeen locals, one per known key, and fills them as FM maps each incoming name to an
 * index. After the closing brace it passes them all positionally to the constructor. Keys missing
 * from the object leave the Java defaults of null, 0 and false, and unknown keys are skipped.
 * created_by and modified_by are nested objects decoded by MeePoUser.Reader, and dumpFields emits
 * the same seventeen values for debug output.
 */
package com.mirorio.sdk;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.mirorio.sdk.json.JsonReadException;
import com.mirorio.sdk.json.JsonReader;
import com.mirorio.sdk.util.DumpWriter;
import com.mirorio.sdk.util.Dumpable;

import java.io.IOException;

public class MeePoQueryResult
    extends Dumpable
{
    /**
     * The full path of this result entry.
     */
    public String path;

    /**
     * Kept as a String beside the numeric bytes field; the reader fills each from its own key,
     * "size" and "bytes", with no conversion between them.
     */
    public String size;
    /**
     * Read through readUnsignedLongField and stays 0 when the JSON has no version key.
     */
    public long version;
    /**
     * The name of the file or folder at this path.
     */
    public String name;

    public String fileId;
    public long bytes;

    public String icon;

    public String created;

    public String modified;

    /**
     * true if this is a folder.
     */
    public boolean isDir;


    /**
     * Both booleans are read with readBoolean and default to false when their key is missing; a
     * repeated key simply overwrites the earlier value.
     */
    public boolean thumbnailExists;

    /**
     * Every millis local starts at 0 in the reader, so 0 here can mean either a sent zero or a
     * missing key.
     */
    public long createdMillis;
    /**
     * The user who created this file.
     */
    public MeePoUser createdBy;

    public long modifiedMillis;
    /**
     * The user who last modified this file.
     */
    public MeePoUser modifiedBy;

    public long clientModifiedMillis;
    /**
     * The modified date for this file provided by the client.
     */
    public String clientModified;

    /**
     * Eight String and five long parameters share types, so a misordered call compiles and
     * silently swaps values; the Reader's call follows this exact order.
     */
    public MeePoQueryResult(String _path, String _name, long _bytes,String _size,long _version, String _icon, String _created, String _modified,
                            String _file_id, boolean _is_dir,boolean _thumbnail_exists, long _createdMillis,MeePoUser _createdBy,
                            long _modifiedMillis,MeePoUser _modifiedBy, long _clientModifiedMillis,String clientModified)
    {
        path = _path;
        name = _name;
        bytes = _bytes;
        size = _size;
        version = _version;
        icon = _icon;
        created = _created;
        modified = _modified;
        fileId = _file_id;
        isDir = _is_dir;
        thumbnailExists = _thumbnail_exists;
        createdMillis = _createdMillis;

        createdBy = _createdBy;
        modifiedMillis = _modifiedMillis;
        modifiedBy = _modifiedBy;
        clientModifiedMillis = _clientModifiedMillis;
        this.clientModified = clientModified;
    }


    /**
     * Labels are snake_case and match the JSON keys in FM one for one, in constructor order.
     */
    protected void dumpFields(DumpWriter w)
    {
        w.field("path", path);
        w.field("name", name);
        w.field("bytes", bytes);
        w.field("size", size);
        w.field("version", version);
        w.field("icon", icon);
        w.field("created", created);
        w.field("modified", modified);
        w.field("file_id", fileId);
        w.field("is_dir", isDir);
        w.field("thumbnail_exists", thumbnailExists);
        w.field("created_millis", createdMillis);
        w.field("created_by", createdBy);
        w.field("modified_millis", modifiedMillis);
        w.field("modified_by", modifiedBy);
        w.field("client_modified_millis", clientModifiedMillis);
        w.field("client_modified", clientModified);
    }


    /**
     * Reads JSON data to create an instance of {@link MeePoQueryResult}.
     */
    public static JsonReader<MeePoQueryResult> Reader = new JsonReader<MeePoQueryResult>()
    {
        public MeePoQueryResult read(JsonParser parser)
            throws IOException, JsonReadException
        {
            // These defaults become the result for any key the object lacks; e.g. {"path":"/a"}
            // yields path "/a", bytes 0, isDir false and both users null.
            String  f_path = null;
            String  f_size = null;
            long    f_version = 0;
            String  f_name = null;
            long    f_bytes = 0;
            String  f_icon = null;
            String  f_created = null;
            String  f_modified = null;
            String  f_file_id = null;
            boolean  f_is_dir = false;
            boolean  f_thumbnail_exists = false;
            long    f_created_millis = 0;
            MeePoUser f_created_by = null;
            long    f_modified_millis = 0;
            MeePoUser f_modified_by = null;
            long    f_client_modified_millis = 0;
            String  f_client_modified = null;

            // The locals are declared before this check, unlike the other readers; the order
            // changes nothing, since the declarations read no input.
            JsonReader.expectObjectStart(parser);

            // On entry to each pass the current token is a field name; nextToken steps to its
            // value, and each branch must consume that value fully so that the next test sees the
            // following name or the closing brace.
            while (parser.getCurrentToken() == JsonToken.FIELD_NAME)
            {
                String field = parser.getCurrentName();
                parser.nextToken();

                try
                {
                    // The switch lists its cases in a different order from the FM constants; only
                    // the index values matter.
                    int i = FM.get(field);
                    switch (i)
                    {
                        case FM_path:
                            f_path = JsonReader.StringReader.readField(parser, field, f_path);
                            break;
                        case FM_bytes:
                            // bytes, version and the three millis fields all go through
                            // readUnsignedLongField, with the value held so far passed in.
                            f_bytes = JsonReader.readUnsignedLongField(parser, field, f_bytes);
                            break;
                        case FM_version:
                            f_version = JsonReader.readUnsignedLongField(parser, field, f_version);
                            break;
                        case FM_name:
                            f_name = JsonReader.StringReader.readField(parser, field, f_name);
                            break;
                        case FM_size:
                            f_size = JsonReader.StringReader.readField(parser, field, f_size);
                            break;
                        case FM_icon:
                            f_icon = JsonReader.StringReader.readField(parser, field, f_icon);
                            break;
                        case FM_created:
                            f_created = JsonReader.StringReader.readField(parser, field, f_created);
                            break;
                        case FM_modified:
                            f_modified = JsonReader.StringReader.readField(parser, field, f_modified);
                            break;
                        case FM_is_dir:
                            f_is_dir = JsonReader.readBoolean(parser);
                            break;
                        case FM_thumbnail_exists:
                            f_thumbnail_exists = JsonReader.readBoolean(parser);
                            break;
                        case FM_created_millis:
                            f_created_millis = JsonReader.readUnsignedLongField(parser, field, f_created_millis);
                            break;
                        case FM_created_by:
                            // created_by and modified_by are nested objects parsed by
                            // MeePoUser.Reader; a missing key leaves the user null.
                            f_created_by = MeePoUser.Reader.readField(parser, field, f_created_by);
                            break;
                        case FM_modified_millis:
                            f_modified_millis = JsonReader.readUnsignedLongField(parser, field, f_modified_millis);
                            break;
                        case FM_modified_by:
                            f_modified_by = MeePoUser.Reader.readField(parser, field, f_modified_by);
                            break;
                        case FM_client_modified_millis:
                            f_client_modified_millis = JsonReader.readUnsignedLongField(parser, field, f_client_modified_millis);
                            break;
                        case FM_client_modified:
                            f_client_modified = JsonReader.StringReader.readField(parser, field, f_client_modified);
                            break;
                        case FM_file_id:
                            f_file_id = JsonReader.StringReader.readField(parser, field, f_file_id);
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
                            // Reached only if FM registers an index with no case above, so a
                            // builder entry added without a matching case fails on the first
                            // object containing that key.
                            throw new AssertionError(
                                "bad index: " + i + ", field = \"" + field + "\"");
                    }
                }
                catch (JsonReadException ex)
                {
                    // A value reader's JsonReadException is rethrown after addFieldContext(field);
                    // IOException and the AssertionError above are not wrapped.
                    throw ex.addFieldContext(field);
                }
            }

            // Runs only once the loop meets a token that is not a field name; this call checks
            // that token.
            JsonReader.expectObjectEnd(parser);

            // The locals are passed in the constructor's parameter order, not in the order the
            // switch handles them.
            return new MeePoQueryResult(f_path, f_name, f_bytes,
                    f_size,f_version,f_icon,f_created,f_modified,
                    f_file_id,f_is_dir,f_thumbnail_exists,f_created_millis,
                    f_created_by,f_modified_millis,f_modified_by,f_client_modified_millis,f_client_modified);
        }
    };

    // FieldMapping - Maps field names to indexes.

    private static final int FM_path = 0;
    /**
     * Indexes 0 to 16 are distinct, and each has exactly one switch case and one builder key.
     */
    private static final int FM_name = 1;
    private static final int FM_bytes = 2;
    private static final int FM_size = 3;
    private static final int FM_version = 4;
    private static final int FM_icon = 5;
    private static final int FM_created = 6;
    private static final int FM_modified = 7;
    private static final int FM_file_id = 8;
    private static final int FM_is_dir = 9;
    private static final int FM_thumbnail_exists = 10;
    private static final int FM_created_millis = 11;
    private static final int FM_created_by = 12;
    private static final int FM_modified_millis = 13;
    private static final int FM_modified_by = 14;
    private static final int FM_client_modified_millis = 15;
    private static final int FM_client_modified = 16;


    /**
     * Built once in the static block below and read by every Reader call.
     */
    private static final JsonReader.FieldMapping FM;

    static
    {
        // Builder keys are the exact JSON names; e.g. "fileId" is not registered, so only
        // "file_id" fills fileId.
        JsonReader.FieldMapping.Builder b = new JsonReader.FieldMapping.Builder();
        b.add("path", FM_path);
        b.add("name", FM_name);
        b.add("bytes", FM_bytes);
        b.add("size", FM_size);
        b.add("version", FM_version);
        b.add("icon", FM_icon);
        b.add("created", FM_created);
        b.add("modified", FM_modified);
        b.add("file_id", FM_file_id);
        b.add("is_dir", FM_is_dir);
        b.add("thumbnail_exists", FM_thumbnail_exists);
        b.add("created_millis", FM_created_millis);
        b.add("created_by", FM_created_by);
        b.add("modified_millis", FM_modified_millis);
        b.add("modified_by", FM_modified_by);
        b.add("client_modified_millis", FM_client_modified_millis);
        b.add("client_modified", FM_client_modified);
        FM = b.build();
    }
}
