/*
 * Holds a user's account details, including nested usage, groups and device objects, and parses
 * them from a JSON object through the static Reader. Reader walks the object's keys and maps each
 * one through the FM table to an index. That index chooses a string reader, an unsigned-number
 * reader or the Reader of MeePoUsage, MeePoGroups or MeePoDevice for the value. No key is
 * required: absent numbers stay -1, and absent strings and nested objects stay null. dumpFields
 * writes the same values back under the JSON key names.
 */
package com.mirorio.sdk;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.mirorio.sdk.json.JsonReadException;
import com.mirorio.sdk.json.JsonReader;
import com.mirorio.sdk.util.DumpWriter;
import com.mirorio.sdk.util.Dumpable;

import java.io.IOException;

public class MeePoAccount extends Dumpable
{
    /**
     * The user's e-mail address.
     */
    public String email;

    /**
     * user role.
     */
    public int role;

    /** registered time */
    public long registered;

    public String userId;

    public String userName;

    public String displayName;

    /** role in string value. */
    public String roleString;

    /**
     * Raw text from the registered_str key. It is kept next to the numeric registered value, and
     * neither is derived from the other here.
     */
    public String registeredString;

    /** Num of groups that can be owned. */
    public int groupsCanOwn;

    /**
     * Each nested object is parsed by its own Reader and stays null when its key is absent.
     */
    public MeePoUsage usage;

    public MeePoGroups groups;

    public MeePoDevice device;

    @Override
    protected void dumpFields(DumpWriter w)
    {
        // These keys are the ones Reader accepts. Only the written order differs from the
        // constructor, with device before groups.
        w.field("email", email);
        w.field("role", role);
        w.field("registered", registered);
        w.field("user_id", userId);
        w.field("user_name", userName);
        w.field("display_name", displayName);
        w.field("role_str", roleString);
        w.field("registered_str", registeredString);
        w.field("groups_can_own", groupsCanOwn);
        w.field("usage", usage);
        w.field("device", device);
        w.field("groups", groups);
    }

    /**
     * Assigns every argument as given; the nested objects are stored by reference.
     */
    public MeePoAccount(String email, int role, long registered, String userId, String userName, String displayName,
            String roleString, String registeredString, int groupsCanOwn, MeePoUsage usage, MeePoGroups groups,
            MeePoDevice device)
    {
        this.email = email;
        this.role = role;
        this.registered = registered;
        this.userId = userId;
        this.userName = userName;
        this.displayName = displayName;
        this.roleString = roleString;
        this.registeredString = registeredString;
        this.groupsCanOwn = groupsCanOwn;
        this.usage = usage;
        this.groups = groups;
        this.device = device;
    }

    public static JsonReader<MeePoAccount> Reader = new JsonReader<MeePoAccount>()
    {
        @Override
        public MeePoAccount read(JsonParser p)
                throws IOException, JsonReadException
        {
            expectObjectStart(p);

            String email = null;
            // -1 marks a number whose key never appeared, and null marks an absent string or
            // object. Nothing here checks these sentinels, so they reach the constructor
            // unchanged.
            int role = -1;
            long registered = -1;
            String userId = null;
            String userName = null;
            String displayName = null;
            String roleString = null;
            String registeredString = null;
            int groupsCanOwn = -1;
            MeePoUsage usage = null;
            MeePoGroups groups = null;
            MeePoDevice device = null;

            while (p.getCurrentToken() == JsonToken.FIELD_NAME)
            {
                String field = p.getCurrentName();
                p.nextToken();
                try
                {
                    int fi = FM.get(field);
                    switch (fi)
                    {
                        case -1:
                            skipValue(p);
                            break;
                        case FM_email:
                            // Each readField call receives the parser, the key and the value held
                            // so far, and its result replaces the local.
                            email = StringReader.readField(p, field, email);
                            break;
                        case FM_role:
                            // The unsigned long is narrowed by an int cast, which keeps only its
                            // low 32 bits. For example, 2 stays 2, while 4294967297 becomes 1.
                            role = (int) readUnsignedLongField(p, field, role);
                            break;
                        case FM_registered:
                            registered = readUnsignedLongField(p, field, registered);
                            break;
                        case FM_user_id:
                            userId = StringReader.readField(p, field, userId);
                            break;
                        case FM_user_name:
                            userName = StringReader.readField(p, field, userName);
                            break;
                        case FM_display_name:
                            displayName = StringReader.readField(p, field, displayName);
                            break;
                        case FM_role_str:
                            roleString = StringReader.readField(p, field, roleString);
                            break;
                        case FM_registered_str:
                            registeredString = StringReader.readField(p, field, registeredString);
                            break;
                        case FM_groups_can_own:
                            // Narrowed the same way as role, so a value above Integer.MAX_VALUE
                            // does not keep its number.
                            groupsCanOwn = (int) readUnsignedLongField(p, field, groupsCanOwn);
                            break;
                        case FM_usage:
                            // Delegates to the nested type's Reader, which must consume the whole
                            // nested object so the loop resumes at the next key.
                            usage = MeePoUsage.Reader.readField(p, field, usage);
                            break;
                        case FM_groups:
                            groups = MeePoGroups.Reader.readField(p, field, groups);
                            break;
                        case FM_device:
                            device = MeePoDevice.Reader.readField(p, field, device);
                            break;
                        default:
                            // Reached only if FM returns an index with no case here.
                            throw new AssertionError("bad index:" + fi + ", field =\"" + field + "\"");
                    }
                }
                catch (JsonReadException ex)
                {
                    // Rethrow with the key name attached, so an error inside a value or nested
                    // object names the field that held it.
                    throw ex.addFieldContext(field);
                }
            }
            expectObjectEnd(p);

            return new MeePoAccount(email, role, registered, userId, userName, displayName, roleString,
                    registeredString, groupsCanOwn, usage, groups, device);
        }
    };

    /**
     * Each index appears both in the static block and as a case label in Reader, so the two must
     * change together.
     */
    private static final int FM_email = 0;
    private static final int FM_role = 1;
    private static final int FM_registered = 2;
    private static final int FM_user_id = 3;
    private static final int FM_user_name = 4;
    private static final int FM_display_name = 5;
    private static final int FM_role_str = 6;
    private static final int FM_registered_str = 7;
    private static final int FM_groups_can_own = 8;
    private static final int FM_usage = 9;
    private static final int FM_groups = 10;
    private static final int FM_device = 11;

    private static final JsonReader.FieldMapping FM;
    static
    {
        JsonReader.FieldMapping.Builder builder = new JsonReader.FieldMapping.Builder();
        builder.add("email", FM_email);
        builder.add("role", FM_role);
        builder.add("registered", FM_registered);
        builder.add("user_id", FM_user_id);
        builder.add("user_name", FM_user_name);
        builder.add("display_name", FM_display_name);
        builder.add("role_str", FM_role_str);
        builder.add("registered_str", FM_registered_str);
        builder.add("groups_can_own", FM_groups_can_own);
        builder.add("usage", FM_usage);
        builder.add("groups", FM_groups);
        builder.add("device", FM_device);

        FM = builder.build();
    }
}
