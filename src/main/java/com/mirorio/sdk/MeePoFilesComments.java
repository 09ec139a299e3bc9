/*
 * Holds one page of file comments read from JSON: three counters plus an array of
 * MeePoFilesComment entries. Reader walks the object's keys in whatever order they arrive. FM
 * turns each key into a small index, and the switch stores the value in a local. After the closing
 * brace is checked, the instance is built from those locals. Nested entries are parsed by
 * MeePoFilesComment.Reader. dumpFields writes only the three counters, not the comments array.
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

public class MeePoFilesComments extends Dumpable
{
    /**
     * Each counter stays -1 when its key is absent from the JSON, because Reader starts from -1
     * and only a matching key replaces it.
     */
    public int total;
    public int offset;
    public int count;
    public MeePoFilesComment[] comments;

    public MeePoFilesComments(int total, int offset, int count, MeePoFilesComment[] comments)
    {
        this.total = total;
        this.offset = offset;
        this.count = count;
        this.comments = comments;
    }

    protected void dumpFields(DumpWriter out)
    {
        out.field("total", this.total);
        out.field("offset", this.offset);
        out.field("count", this.count);
    }

    public static JsonReader<MeePoFilesComments> Reader = new JsonReader<MeePoFilesComments>()
    {
        public MeePoFilesComments read(JsonParser parser) throws IOException, JsonReadException
        {
            int fieldIndex;
            int total = -1;
            int offset = -1;
            int count = -1;
            MeePoFilesComment[] comments = null;
            expectObjectStart(parser);
            while (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                String fieldName = parser.getCurrentName();
                parser.nextToken();
                fieldIndex = FM.get(fieldName);
                try {
                    switch (fieldIndex) {
                        case -1:
                            skipValue(parser);
                            break;
                        case FM_total:
                            // The value comes back as a long and is narrowed by the (int) cast,
                            // which keeps the low 32 bits: 5 stays 5, while 4294967301 also
                            // becomes 5.
                            total = (int) readUnsignedLongField(parser, fieldName, total);
                            break;
                        case FM_offset:
                            offset = (int) readUnsignedLongField(parser, fieldName, offset);
                            break;
                        case FM_count:
                            count = (int) readUnsignedLongField(parser, fieldName, count);
                            break;
                        case FM_comments:
                            expectArrayStart(parser);
                            ArrayList<MeePoFilesComment> commentList = new ArrayList<>();
                            while (!isArrayEnd(parser)) {
                                commentList.add(MeePoFilesComment.Reader.read(parser));
                            }
                            // Moves past the closing bracket so the while condition next sees a
                            // key name or the end of the object.
                            parser.nextToken();
                            // an empty array is kept as null
                            if (commentList.size() <= 0) {
                                comments = null;
                                break;
                            }
                            // Entries are copied in list order, so [c1, c2] gives an array of
                            // length 2 with c1 at index 0. A missing key and an empty array both
                            // leave comments null.
                            comments = new MeePoFilesComment[commentList.size()];
                            for (int i = 0; i < commentList.size(); i++) {
                                comments[i] = commentList.get(i);
                            }
                            break;
                        default:
                            // Reached only if FM holds an index this switch has no case for.
                            throw new AssertionError("bad index: " + fieldIndex + ", field = \"" + fieldName + "\"");
                    }
                } catch (JsonReadException ex) {
                    // The catch wraps the whole switch, so a failure inside a nested comment
                    // object is also rethrown here through addFieldContext with this key's name.
                    throw ex.addFieldContext(fieldName);
                }
            }
            expectObjectEnd(parser);
            return new MeePoFilesComments(total, offset, count, comments);
        }
    };
    /**
     * These indices must stay compile-time constants because the switch uses them as case labels.
     * Each must be distinct and registered once in the static block below.
     */
    private static final int FM_comments = 3;
    private static final int FM_count = 2;
    private static final JsonReader.FieldMapping FM;
    private static final int FM_offset = 1;
    private static final int FM_total = 0;

    static {
        JsonReader.FieldMapping.Builder b = new JsonReader.FieldMapping.Builder();
        b.add("total", FM_total);
        b.add("offset", FM_offset);
        b.add("count", FM_count);
        b.add("comments", FM_comments);
        FM = b.build();
    }
}
