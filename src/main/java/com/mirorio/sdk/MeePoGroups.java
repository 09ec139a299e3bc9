/*
 * Holds one page of groups read from JSON: total, offset and count, plus a MeePoGroup array.
 * Reader dispatches each key through FM to a case in its switch. It delegates each array element
 * to MeePoGroup.Reader and builds the instance once the object's end is checked. dumpFields writes
 * the three counters but not the groups.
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

public class MeePoGroups extends Dumpable
{
    /**
     * Any of the three counters stays -1 if its key never appears in the object.
     */
    public int total;
    public int offset;
    public int count;
    public MeePoGroup[] groups;

    public MeePoGroups(int total, int offset, int count, MeePoGroup[] groups)
    {
        this.total = total;
        this.offset = offset;
        this.count = count;
        this.groups = groups;
    }

    protected void dumpFields(DumpWriter out)
    {
        out.field("total", this.total);
        out.field("offset", this.offset);
        out.field("count", this.count);
    }

    public static JsonReader<MeePoGroups> Reader = new JsonReader<MeePoGroups>()
    {
        public MeePoGroups read(JsonParser parser) throws IOException, JsonReadException
        {
            int fieldIndex;
            int total = -1;
            int offset = -1;
            int count = -1;
            MeePoGroup[] groups = null;
            expectObjectStart(parser);
            while (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                String fieldName = parser.getCurrentName();
                parser.nextToken();
                // A key FM does not know is expected to map to -1, and its value is skipped; key
                // order in the JSON does not matter.
                fieldIndex = FM.get(fieldName);
                try {
                    switch (fieldIndex) {
                        case -1:
                            skipValue(parser);
                            break;
                        case FM_total:
                            // The cast keeps the low 32 bits of the long, so 2147483648 becomes
                            // -2147483648, while values up to 2147483647 pass unchanged.
                            total = (int) readUnsignedLongField(parser, fieldName, total);
                            break;
                        case FM_offset:
                            offset = (int) readUnsignedLongField(parser, fieldName, offset);
                            break;
                        case FM_count:
                            count = (int) readUnsignedLongField(parser, fieldName, count);
                            break;
                        case FM_groups:
                            expectArrayStart(parser);
                            ArrayList<MeePoGroup> groupList = new ArrayList<>();
                            while (!isArrayEnd(parser)) {
                                groupList.add(MeePoGroup.Reader.read(parser));
                            }
                            // Moves past the array's closing bracket so the while condition sees
                            // the next key or the closing brace.
                            parser.nextToken();
                            // an empty array is kept as null
                            if (groupList.size() <= 0) {
                                groups = null;
                                break;
                            }
                            // The array is sized to the list, so three parsed groups give
                            // groups.length == 3 in JSON order. A missing or empty array leaves
                            // groups null.
                            groups = new MeePoGroup[groupList.size()];
                            for (int i = 0; i < groupList.size(); i++) {
                                groups[i] = groupList.get(i);
                            }
                            break;
                        default:
                            // Guards against an FM index with no case.
                            throw new AssertionError("bad index: " + fieldIndex + ", field = \"" + fieldName + "\"");
                    }
                } catch (JsonReadException ex) {
                    // The try covers the nested MeePoGroup reads too, so their errors are rethrown
                    // here with "groups" added through addFieldContext.
                    throw ex.addFieldContext(fieldName);

                }
            }
            expectObjectEnd(parser);
            return new MeePoGroups(total, offset, count, groups);
        }
    };
    /**
     * Used as switch case labels, so they must remain literal constants, distinct, and each
     * registered in the static block.
     */
    private static final int FM_count = 2;
    private static final JsonReader.FieldMapping FM;
    private static final int FM_groups = 3;
    private static final int FM_offset = 1;
    private static final int FM_total = 0;

    static {
        JsonReader.FieldMapping.Builder b = new JsonReader.FieldMapping.Builder();
        b.add("total", FM_total);
        b.add("offset", FM_offset);
        b.add("count", FM_count);
        b.add("groups", FM_groups);
        FM = b.build();
    }
}
