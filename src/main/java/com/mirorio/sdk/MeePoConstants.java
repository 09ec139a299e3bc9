/*
 * Reads and prints the entries of the server's constants lists. Role, GroupType, GroupStatus and
 * Position each hold one number and its text. Each has a Reader that passes its parser, its own
 * key mapping and its two key names to the shared readPair, then wraps the returned Pair. Role and
 * Position narrow the number to int, while GroupType and GroupStatus keep the long. pairMapping
 * gives every mapping the same two indexes, FM_number and FM_string, so one switch in readPair
 * serves all four types.
 */
package com.mirorio.sdk;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.mirorio.sdk.json.JsonReadException;
import com.mirorio.sdk.json.JsonReader;
import com.mirorio.sdk.util.DumpWriter;
import com.mirorio.sdk.util.Dumpable;

import java.io.IOException;

/**
 * The entries of the server's constants lists (0/constants/...). Each is a number with its text
 * form, the same pair that accounts, groups and relations carry: role/role_str, type/type_str,
 * status/status_str and position/position_str. Both keys of an entry are required.
 */
public final class MeePoConstants
{
    /**
     * Never instantiated; the class only groups the four entry types and the reading code they
     * share.
     */
    private MeePoConstants()
    {
    }

    public static final class Role extends Dumpable
    {
        public int role;
        public String roleString;

        public Role(int role, String roleString)
        {
            this.role = role;
            this.roleString = roleString;
        }

        /**
         * Prints the values under the server's JSON key names, role and role_str, not the Java
         * field names.
         */
        @Override
        protected void dumpFields(DumpWriter w)
        {
            w.field("role", role);
            w.field("role_str", roleString);
        }

        /**
         * Reader is created before FM in declaration order. That works because read looks FM up
         * only when it is called, after class initialization has finished.
         */
        public static JsonReader<Role> Reader = new JsonReader<Role>()
        {
            @Override
            public Role read(JsonParser p)
                    throws IOException, JsonReadException
            {
                Pair pair = readPair(p, FM, "role", "role_str");
                // The cast keeps the low 32 bits, as MeePoAccount does with its role.
                return new Role((int) pair.number, pair.string);
            }
        };

        /**
         * Maps "role" to index 0 and "role_str" to index 1, the two indexes readPair switches on.
         */
        private static final JsonReader.FieldMapping FM = pairMapping("role", "role_str");
    }

    public static final class GroupType extends Dumpable
    {
        public long type;
        public String typeString;

        public GroupType(long type, String typeString)
        {
            this.type = type;
            this.typeString = typeString;
        }

        @Override
        protected void dumpFields(DumpWriter w)
        {
            w.field("type", type);
            w.field("type_str", typeString);
        }

        public static JsonReader<GroupType> Reader = new JsonReader<GroupType>()
        {
            @Override
            public GroupType read(JsonParser p)
                    throws IOException, JsonReadException
            {
                // GroupType keeps the full long read by readPair, unlike Role and Position.
                Pair pair = readPair(p, FM, "type", "type_str");
                return new GroupType(pair.number, pair.string);
            }
        };

        private static final JsonReader.FieldMapping FM = pairMapping("type", "type_str");
    }

    public static final class GroupStatus extends Dumpable
    {
        public long status;
        public String statusString;

        public GroupStatus(long status, String statusString)
        {
            this.status = status;
            this.statusString = statusString;
        }

        @Override
        protected void dumpFields(DumpWriter w)
        {
            w.field("status", status);
            w.field("status_str", statusString);
        }

        public static JsonReader<GroupStatus> Reader = new JsonReader<GroupStatus>()
        {
            @Override
            public GroupStatus read(JsonParser p)
                    throws IOException, JsonReadException
            {
                Pair pair = readPair(p, FM, "status", "status_str");
                return new GroupStatus(pair.number, pair.string);
            }
        };

        private static final JsonReader.FieldMapping FM = pairMapping("status", "status_str");
    }

    public static final class Position extends Dumpable
    {
        public int position;
        public String positionString;

        public Position(int position, String positionString)
        {
            this.position = position;
            this.positionString = positionString;
        }

        @Override
        protected void dumpFields(DumpWriter w)
        {
            w.field("position", position);
            w.field("position_str", positionString);
        }

        public static JsonReader<Position> Reader = new JsonReader<Position>()
        {
            @Override
            public Position read(JsonParser p)
                    throws IOException, JsonReadException
            {
                Pair pair = readPair(p, FM, "position", "position_str");
                // The cast keeps the low 32 bits, as MeePoRelation does with its position.
                return new Position((int) pair.number, pair.string);
            }
        };

        private static final JsonReader.FieldMapping FM = pairMapping("position", "position_str");
    }

    /**
     * Carries both values out of readPair, which has two results to return. The readers copy them
     * into their own type at once and keep no Pair.
     */
    private static final class Pair
    {
        long number;
        String string;
    }

    /**
     * These indexes are compile-time constants so that readPair can use them as case labels.
     */
    private static final int FM_number = 0;
    private static final int FM_string = 1;

    /**
     * Builds one mapping per entry type from its own two keys. readPair treats a lookup result of
     * -1 as a key outside the mapping.
     */
    private static JsonReader.FieldMapping pairMapping(String numberKey, String stringKey)
    {
        JsonReader.FieldMapping.Builder builder = new JsonReader.FieldMapping.Builder();
        builder.add(numberKey, FM_number);
        builder.add(stringKey, FM_string);
        return builder.build();
    }

    /**
     * Reads one {numberKey: n, stringKey: "s"} object (fm maps the two keys) the way MeePoDevice reads its object: other
     * keys are skipped, and the required keys are checked after the closing brace.
     */
    private static Pair readPair(JsonParser p, JsonReader.FieldMapping fm, String numberKey, String stringKey)
            throws IOException, JsonReadException
    {
        // -1 marks the number as not yet read, and null marks the string. The checks after the
        // closing brace turn either mark into a Missing field error.
        long number = -1;
        String string = null;

        // Kept so that a missing-key error points at where the object began, not where it ended.
        JsonLocation topLevelMarker = JsonReader.expectObjectStart(p);

        while (p.currentToken() == JsonToken.FIELD_NAME)
        {
            String field = p.currentName();
            // Moves from the key to its value, which each case then consumes. This leaves the
            // parser on the next key or on the closing brace for the loop test.
            p.nextToken();
            try
            {
                int fi = fm.get(field);
                switch (fi)
                {
                    case -1:
                        JsonReader.skipValue(p);
                        break;
                    case FM_number:
                        number = JsonReader.readUnsignedLongField(p, field, number);
                        break;
                    case FM_string:
                        string = JsonReader.StringReader.readField(p, field, string);
                        break;
                    default:
                        throw new AssertionError("bad index: " + fi + ", field = \"" + field + "\"");
                }
            }
            catch (JsonReadException ex)
            {
                // Rethrows through addFieldContext with the key name, so an error from any case of
                // the switch carries the key it came from.
                throw ex.addFieldContext(field);
            }
        }
        JsonReader.expectObjectEnd(p);

        // Example: {"role_str":"admin"} ends the loop with number still -1, so this throws Missing
        // field role at the object's start.
        if (number == -1)
        {
            throw new JsonReadException("Missing field " + numberKey, topLevelMarker);
        }
        if (string == null)
        {
            throw new JsonReadException("Missing field " + stringKey, topLevelMarker);
        }

        Pair pair = new Pair();
        pair.number = number;
        pair.string = string;
        return pair;
    }
}
