/*
 * Describes one file or folder entry parsed from JSON: a name, a size, a version, numeric
 * timestamps each paired with a string form and a "by" field, flags, a restore path, and a nested
 * contents array of further entries. Reader loops over the keys, maps each to an index through FM,
 * and fills a local for it. The contents array is parsed by calling MeePoMeta.Reader again for
 * each element, so nested folders become a tree of MeePoMeta objects. The constructor runs only
 * after the object's closing brace is confirmed, and read errors are rethrown with the current key
 * attached.
 */
package com.mirorio.sdk;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.mirorio.sdk.json.JsonReadException;
import com.mirorio.sdk.json.JsonReader;
import com.mirorio.sdk.util.DumpWriter;
import com.mirorio.sdk.util.Dumpable;

import java.io.IOException;
import java.util.ArrayList;

public class MeePoMeta extends Dumpable
{
    public String name;
    /**
     * size, version and the five timestamp longs stay -1 when their keys are absent, since Reader
     * initializes them to -1.
     */
    public long size;
    public long version;
    public String icon;
    public long uploaded;
    public long created;
    public long changed;
    public long modified;
    public long accessed;
    /**
     * isDir and thumbnailExists default to false when their keys are missing.
     */
    public boolean isDir;
    public String sizeString;
    public boolean thumbnailExists;
    public String uploadedString;
    public String uploadedBy;
    public String createdString;
    public String createdBy;
    public String changedString;
    public String changedBy;
    public String modifiedString;
    public String modifiedBy;
    public String accessedString;
    public String accessedBy;
    public String restorePath;
    /**
     * Child entries of the same type, which can nest to any depth. Null when the key is absent or
     * the array is empty.
     */
    public MeePoMeta[] contents;

    public MeePoMeta(String name, long size, long version, String icon, long uploaded, long created, long changed, long modified, long accessed, boolean isDir, String sizeString, boolean thumbnailExists, String uploadedString, String uploadedBy, String createdString, String createdBy, String changedString, String changedBy, String modifiedString, String modifiedBy, String accessedString, String accessedBy, String restorePath, MeePoMeta[] contents)
    {
        this.name = name;
        this.size = size;
        this.version = version;
        this.icon = icon;
        this.uploaded = uploaded;
        this.created = created;
        this.changed = changed;
        this.modified = modified;
        this.accessed = accessed;
        this.isDir = isDir;
        this.sizeString = sizeString;
        this.thumbnailExists = thumbnailExists;
        this.uploadedString = uploadedString;
        this.uploadedBy = uploadedBy;
        this.createdString = createdString;
        this.createdBy = createdBy;
        this.changedString = changedString;
        this.changedBy = changedBy;
        this.modifiedString = modifiedString;
        this.modifiedBy = modifiedBy;
        this.accessedString = accessedString;
        this.accessedBy = accessedBy;
        this.restorePath = restorePath;
        this.contents = contents;
    }

    /**
     * The dump labels for the upload fields are "upload", "upload_str" and "upload_by", while
     * Reader reads them from keys starting with "uploaded". contents is not written.
     */
    protected void dumpFields(DumpWriter out)
    {
        out.field("name", this.name);
        out.field("size", this.size);
        out.field("version", this.version);
        out.field("icon", this.icon);
        out.field("upload", this.uploaded);
        out.field("created", this.created);
        out.field("changed", this.changed);
        out.field("modified", this.modified);
        out.field("accessed", this.accessed);
        out.field("is_dir", this.isDir);
        out.field("size_str", this.sizeString);
        out.field("thumbnail_exists", this.thumbnailExists);
        out.field("upload_str", this.uploadedString);
        out.field("upload_by", this.uploadedBy);
        out.field("created_str", this.createdString);
        out.field("created_by", this.createdBy);
        out.field("changed_str", this.changedString);
        out.field("changed_by", this.changedBy);
        out.field("modified_str", this.modifiedString);
        out.field("modified_by", this.modifiedBy);
        out.field("accessed_str", this.accessedString);
        out.field("accessed_by", this.accessedBy);
        out.field("restore_path", this.restorePath);
    }

    public static JsonReader<MeePoMeta> Reader = new JsonReader<MeePoMeta>()
    {
        public MeePoMeta read(JsonParser parser) throws IOException, JsonReadException
        {
            int fieldIndex;
            String name = null;
            long size = -1;
            long version = -1;
            String icon = null;
            long uploaded = -1;
            long created = -1;
            long changed = -1;
            long modified = -1;
            long accessed = -1;
            boolean isDir = false;
            String sizeString = null;
            boolean thumbnailExists = false;
            String uploadedString = null;
            String uploadedBy = null;
            String createdString = null;
            String createdBy = null;
            String changedString = null;
            String changedBy = null;
            String modifiedString = null;
            String modifiedBy = null;
            String accessedString = null;
            String accessedBy = null;
            String restorePath = null;
            MeePoMeta[] contents = null;
            expectObjectStart(parser);
            // Each case must leave the parser on the next key name or the closing brace, or the
            // loop ends early and expectObjectEnd fails on the wrong token.
            while (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                String fieldName = parser.getCurrentName();
                parser.nextToken();
                try {
                    // Here the FM lookup sits inside the try, but a key FM lacks still yields the
                    // -1 case below, and its value is skipped.
                    fieldIndex = FM.get(fieldName);
                    switch (fieldIndex) {
                        case -1:
                            skipValue(parser);
                            break;
                        case FM_name:
                            name = StringReader.readField(parser, fieldName, name);
                            break;
                        case FM_size:
                            // Kept as a full long, so sizes beyond the int range are held without
                            // narrowing.
                            size = readUnsignedLongField(parser, fieldName, size);
                            break;
                        case FM_version:
                            version = readUnsignedLongField(parser, fieldName, version);
                            break;
                        case FM_icon:
                            icon = StringReader.readField(parser, fieldName, icon);
                            break;
                        case FM_uploaded:
                            uploaded = readUnsignedLongField(parser, fieldName, uploaded);
                            break;
                        case FM_created:
                            created = readUnsignedLongField(parser, fieldName, created);
                            break;
                        case FM_changed:
                            changed = readUnsignedLongField(parser, fieldName, changed);
                            break;
                        case FM_modified:
                            modified = readUnsignedLongField(parser, fieldName, modified);
                            break;
                        case FM_accessed:
                            accessed = readUnsignedLongField(parser, fieldName, accessed);
                            break;
                        case FM_is_dir:
                            // Takes no earlier value, so a repeated "is_dir" key simply overwrites
                            // the first one.
                            isDir = readBoolean(parser);
                            break;
                        case FM_size_str:
                            sizeString = StringReader.readField(parser, fieldName, sizeString);
                            break;
                        case FM_thumbnail_exists:
                            thumbnailExists = readBoolean(parser);
                            break;
                        case FM_uploaded_str:
                            uploadedString = StringReader.readField(parser, fieldName, uploadedString);
                            break;
                        case FM_uploaded_by:
                            uploadedBy = StringReader.readField(parser, fieldName, uploadedBy);
                            break;
                        case FM_created_str:
                            createdString = StringReader.readField(parser, fieldName, createdString);
                            break;
                        case FM_created_by:
                            createdBy = StringReader.readField(parser, fieldName, createdBy);
                            break;
                        case FM_changed_str:
                            changedString = StringReader.readField(parser, fieldName, changedString);
                            break;
                        case FM_changed_by:
                            changedBy = StringReader.readField(parser, fieldName, changedBy);
                            break;
                        case FM_modified_str:
                            modifiedString = StringReader.readField(parser, fieldName, modifiedString);
                            break;
                        case FM_modified_by:
                            modifiedBy = StringReader.readField(parser, fieldName, modifiedBy);
                            break;
                        case FM_accessed_str:
                            accessedString = StringReader.readField(parser, fieldName, accessedString);
                            break;
                        case FM_accessed_by:
                            accessedBy = StringReader.readField(parser, fieldName, accessedBy);
                            break;
                        case FM_restore_path:
                            restorePath = StringReader.readField(parser, fieldName, restorePath);
                            break;
                        case FM_contents:
                            expectArrayStart(parser);
                            ArrayList<MeePoMeta> metaList = new ArrayList<>();
                            while (!isArrayEnd(parser)) {
                                // Recurses into this same read for each child. A folder holding a
                                // folder holding a file uses three nested calls, and each call
                                // consumes exactly one child object.
                                metaList.add(MeePoMeta.Reader.read(parser));
                            }
                            // Skips the closing bracket of contents so the loop continues with the
                            // next key of this entry.
                            parser.nextToken();
                            // an empty array is kept as null
                            if (metaList.size() <= 0) {
                                contents = null;
                                break;
                            }
                            // Children keep their JSON order: a contents array of two entries
                            // gives contents[0] for the first and contents[1] for the second.
                            contents = new MeePoMeta[metaList.size()];
                            for (int i = 0; i < metaList.size(); i++) {
                                contents[i] = metaList.get(i);
                            }
                            break;
                        default:
                            // Only reached if the mapping has an index with no case.
                            throw new AssertionError("bad index: " + fieldIndex + ", field = \"" + fieldName + "\"");
                    }
                } catch (JsonReadException ex) {
                    // Because the try also covers the recursive child reads, an error deep in the
                    // tree is rethrown at each enclosing level with that level's key added through
                    // addFieldContext.
                    throw ex.addFieldContext(fieldName);

                }
            }
            expectObjectEnd(parser);
            // Arguments must follow the constructor's parameter order exactly. Many neighbouring
            // parameters share a type (longs, Strings), so a swap would still compile.
            return new MeePoMeta(name, size, version, icon, uploaded, created, changed, modified, accessed, isDir, sizeString, thumbnailExists, uploadedString, uploadedBy, createdString, createdBy, changedString, changedBy, modifiedString, modifiedBy, accessedString, accessedBy, restorePath, contents);
        }
    };
    /**
     * Indices 0 to 23 are each used once. They are switch case labels and must stay literal
     * constants registered in the static block.
     */
    private static final int FM_accessed = 8;
    private static final int FM_accessed_by = 21;
    private static final int FM_accessed_str = 20;
    private static final int FM_changed = 6;
    private static final int FM_changed_by = 17;
    private static final int FM_changed_str = 16;
    private static final int FM_contents = 23;
    private static final int FM_created = 5;
    private static final int FM_created_by = 15;
    private static final int FM_created_str = 14;
    private static final JsonReader.FieldMapping FM;
    private static final int FM_icon = 3;
    private static final int FM_is_dir = 9;
    private static final int FM_modified = 7;
    private static final int FM_modified_by = 19;
    private static final int FM_modified_str = 18;
    private static final int FM_name = 0;
    private static final int FM_restore_path = 22;
    private static final int FM_size = 1;
    private static final int FM_size_str = 10;
    private static final int FM_thumbnail_exists = 11;
    private static final int FM_uploaded = 4;
    private static final int FM_uploaded_by = 13;
    private static final int FM_uploaded_str = 12;
    private static final int FM_version = 2;

    static {
        // Every index constant is registered here with its JSON key. A key added to the switch but
        // not here would never be reached, because FM would return -1 for it.
        JsonReader.FieldMapping.Builder b = new JsonReader.FieldMapping.Builder();
        b.add("name", FM_name);
        b.add("size", FM_size);
        b.add("version", FM_version);
        b.add("icon", FM_icon);
        // The JSON key "uploaded" fills uploaded; "uploaded_str" and "uploaded_by" fill
        // uploadedString and uploadedBy.
        b.add("uploaded", FM_uploaded);
        b.add("created", FM_created);
        b.add("changed", FM_changed);
        b.add("modified", FM_modified);
        b.add("accessed", FM_accessed);
        b.add("is_dir", FM_is_dir);
        b.add("size_str", FM_size_str);
        b.add("thumbnail_exists", FM_thumbnail_exists);
        b.add("uploaded_str", FM_uploaded_str);
        b.add("uploaded_by", FM_uploaded_by);
        b.add("created_str", FM_created_str);
        b.add("created_by", FM_created_by);
        b.add("changed_str", FM_changed_str);
        b.add("changed_by", FM_changed_by);
        b.add("modified_str", FM_modified_str);
        b.add("modified_by", FM_modified_by);
        b.add("accessed_str", FM_accessed_str);
        b.add("accessed_by", FM_accessed_by);
        b.add("restore_path", FM_restore_path);
        // Registering "contents" is what lets the recursive tree parse happen; without it, nested
        // entries would be skipped as unknown values.
        b.add("contents", FM_contents);
        FM = b.build();
    }
}
