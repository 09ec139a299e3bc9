/*
 * Models one group as parsed from a JSON object: text fields, numeric codes with their string
 * forms, a tag list, a search-visibility flag and three nested objects. Reader loops over the
 * object's keys and maps each name to an index through FM. The switch then reads the value with
 * the matching reader: strings, unsigned longs, a boolean, a string array, or the Reader of
 * MeePoRelation, MeePoUsage or MeePoUsersGroup. The constructor is called only after the closing
 * brace is confirmed. A JsonReadException from any key is rethrown through addFieldContext with
 * that key. dumpFields writes every field except tags.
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

public class MeePoGroup extends Dumpable
{
    public String description;
    /**
     * Null both when the key is missing and when the JSON array is empty, so callers cannot tell
     * the two apart.
     */
    public String[] tags;
    /**
     * type, status and established stay -1 when their keys are absent, because Reader starts them
     * at -1.
     */
    public long type;
    public long status;
    public long established;
    public MeePoRelation relation;
    public String groupId;
    public String groupName;
    public String typeString;
    public String statusString;
    public String establishedString;
    /**
     * False when the key is missing, which reads the same as an explicit false.
     */
    public boolean visibleToSearch;
    public MeePoUsage usage;
    public MeePoUsersGroup users;

    public MeePoGroup(String description, String[] tags, long type, long status, long established, MeePoRelation relation, String groupId, String groupName, String typeString, String statusString, String establishedString, boolean visibleToSearch, MeePoUsage usage, MeePoUsersGroup users)
    {
        this.description = description;
        this.tags = tags;
        this.type = type;
        this.status = status;
        this.established = established;
        this.relation = relation;
        this.groupId = groupId;
        this.groupName = groupName;
        this.typeString = typeString;
        this.statusString = statusString;
        this.establishedString = establishedString;
        this.visibleToSearch = visibleToSearch;
        this.usage = usage;
        this.users = users;
    }

    /**
     * Dump labels match the JSON key names, such as "group_id" and "type_str". Nested objects are
     * passed whole to out.field.
     */
    protected void dumpFields(DumpWriter out)
    {
        out.field("description", this.description);
        out.field("type", this.type);
        out.field("status", this.status);
        out.field("established", this.established);
        out.field("relation", this.relation);
        out.field("group_id", this.groupId);
        out.field("group_name", this.groupName);
        out.field("type_str", this.typeString);
        out.field("status_str", this.statusString);
        out.field("established_str", this.establishedString);
        out.field("visible_to_search", this.visibleToSearch);
        out.field("usage", this.usage);
        out.field("users", this.users);
    }

    public static JsonReader<MeePoGroup> Reader = new JsonReader<MeePoGroup>()
    {
        public MeePoGroup read(JsonParser parser) throws IOException, JsonReadException
        {
            int fieldIndex;
            expectObjectStart(parser);
            String description = null;
            String[] tags = null;
            long status = -1;
            long type = -1;
            long established = -1;
            MeePoRelation relation = null;
            String groupId = null;
            String groupName = null;
            String typeString = null;
            String statusString = null;
            String establishedString = null;
            boolean visibleToSearch = false;
            MeePoUsage usage = null;
            MeePoUsersGroup users = null;
            // Each branch must leave the parser on the next key name or on the object's end;
            // otherwise the loop stops early and expectObjectEnd sees the wrong token.
            while (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                String fieldName = parser.getCurrentName();
                parser.nextToken();
                // A key FM has no entry for is expected to come back as -1. Its value is then
                // handed to skipValue, so unknown keys do not stop parsing.
                fieldIndex = FM.get(fieldName);
                try {
                    switch (fieldIndex) {
                        case -1:
                            skipValue(parser);
                            break;
                        case FM_description:
                            description = StringReader.readField(parser, fieldName, description);
                            break;
                        case FM_tags:
                            expectArrayStart(parser);
                            ArrayList<String> tagsList = new ArrayList<>();
                            while (!isArrayEnd(parser)) {
                                tagsList.add(StringReader.read(parser));
                            }
                            // Steps past the closing bracket of the tags array so the loop resumes
                            // at the next key.
                            parser.nextToken();
                            // an empty array is kept as null
                            if (tagsList.size() <= 0) {
                                tags = null;
                                break;
                            }
                            // For "tags": ["a", "b"] the list has size 2, giving tags[0] = "a" and
                            // tags[1] = "b".
                            tags = new String[tagsList.size()];
                            for (int i = 0; i < tagsList.size(); i++) {
                                tags[i] = tagsList.get(i);
                            }
                            break;
                        case FM_type:
                            // Unlike the page counters in the list classes, these codes are kept
                            // as full longs with no narrowing cast.
                            type = readUnsignedLongField(parser, fieldName, type);
                            break;
                        case FM_status:
                            status = readUnsignedLongField(parser, fieldName, status);
                            break;
                        case FM_established:
                            established = readUnsignedLongField(parser, fieldName, established);
                            break;
                        case FM_relation:
                            // Nested objects are read by their own Readers, which are given the
                            // current value as well.
                            relation = MeePoRelation.Reader.readField(parser, fieldName, relation);
                            break;
                        case FM_group_id:
                            groupId = StringReader.readField(parser, fieldName, groupId);
                            break;
                        case FM_group_name:
                            groupName = StringReader.readField(parser, fieldName, groupName);
                            break;
                        case FM_type_str:
                            typeString = StringReader.readField(parser, fieldName, typeString);
                            break;
                        case FM_status_str:
                            statusString = StringReader.readField(parser, fieldName, statusString);
                            break;
                        case FM_established_str:
                            establishedString = StringReader.readField(parser, fieldName, establishedString);
                            break;
                        case FM_visible_to_search:
                            // No earlier value is passed here, so if the key repeats, the last
                            // occurrence wins.
                            visibleToSearch = readBoolean(parser);
                            break;
                        case FM_usage:
                            usage = MeePoUsage.Reader.readField(parser, fieldName, usage);
                            break;
                        case FM_users:
                            users = MeePoUsersGroup.Reader.readField(parser, fieldName, users);
                            break;
                        default:
                            // Only hit if the mapping gives an index with no case here.
                            throw new AssertionError("bad index: " + fieldIndex + ", field = \"" + fieldName + "\"");
                    }
                } catch (JsonReadException ex) {
                    // Rethrown with the current key attached, including failures raised inside the
                    // nested relation, usage or users readers.
                    throw ex.addFieldContext(fieldName);

                }
            }
            expectObjectEnd(parser);
            // Arguments follow the constructor's parameter order, not the order the locals were
            // declared in (status is declared before type). Swapping two long arguments would
            // still compile.
            return new MeePoGroup(description, tags, type, status, established, relation, groupId, groupName, typeString, statusString, establishedString, visibleToSearch, usage, users);
        }
    };
    /**
     * These values are case labels in the switch, so they must stay literal constants. Each index
     * from 0 to 13 is used exactly once.
     */
    private static final int FM_description = 0;
    private static final int FM_established = 4;
    private static final int FM_established_str = 10;
    private static final int FM_group_id = 6;
    private static final int FM_group_name = 7;
    private static final JsonReader.FieldMapping FM;
    private static final int FM_relation = 5;
    private static final int FM_status = 3;
    private static final int FM_status_str = 9;
    private static final int FM_tags = 1;
    private static final int FM_type = 2;
    private static final int FM_type_str = 8;
    private static final int FM_usage = 12;
    private static final int FM_users = 13;
    private static final int FM_visible_to_search = 11;

    static {
        // FM is assigned here, after Reader has been created. read looks up FM only when it is
        // called, not when Reader is constructed.
        JsonReader.FieldMapping.Builder b = new JsonReader.FieldMapping.Builder();
        b.add("description", FM_description);
        b.add("tags", FM_tags);
        b.add("type", FM_type);
        b.add("status", FM_status);
        b.add("established", FM_established);
        b.add("relation", FM_relation);
        b.add("group_id", FM_group_id);
        b.add("group_name", FM_group_name);
        b.add("type_str", FM_type_str);
        b.add("status_str", FM_status_str);
        b.add("established_str", FM_established_str);
        b.add("visible_to_search", FM_visible_to_search);
        b.add("usage", FM_usage);
        b.add("users", FM_users);
        FM = b.build();
    }
}
