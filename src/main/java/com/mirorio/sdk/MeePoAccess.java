/*
 * Models nine permission flags and converts them both ways: read, write and delete, each with a
 * general, an owner and an others variant. The static Reader parses a JSON object into an
 * instance, and dumpFields writes the flags back out under the same snake_case keys. Reader looks
 * up each key in the static FM table to get a small index. A switch on that index picks which
 * local flag receives the parsed boolean. A flag whose key never appears stays false, and unknown
 * keys are skipped.
 */
package com.mirorio.sdk;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.mirorio.sdk.json.JsonReadException;
import com.mirorio.sdk.json.JsonReader;
import com.mirorio.sdk.util.DumpWriter;
import com.mirorio.sdk.util.Dumpable;

import java.io.IOException;

public class MeePoAccess extends Dumpable
{
    /**
     * Each group of three holds a general flag plus owner and others variants. Nothing here links
     * the general flag to the other two, so each flag is set only by its own JSON key.
     */
    public boolean readable;
    public boolean readableToOwner;
    public boolean readableToOthers;

    public boolean writable;
    public boolean writableToOwner;
    public boolean writableToOthers;

    public boolean deletable;
    public boolean deletableToOwner;
    public boolean deletableToOthers;

    /**
     * All nine parameters are booleans, so swapping two still compiles. Keep the order the fields
     * are declared in, which is also the order Reader passes them.
     */
    public MeePoAccess(boolean readable,
            boolean readableToOwner,
            boolean readableToOthers,
            boolean writable,
            boolean writableToOwner,
            boolean writableToOthers,
            boolean deletable,
            boolean deletableToOwner,
            boolean deletableToOthers)
    {
        this.readable = readable;
        this.readableToOwner = readableToOwner;
        this.readableToOthers = readableToOthers;

        this.writable = writable;
        this.writableToOwner = writableToOwner;
        this.writableToOthers = writableToOthers;

        this.deletable = deletable;
        this.deletableToOwner = deletableToOwner;
        this.deletableToOthers = deletableToOthers;
    }

    @Override
    protected void dumpFields(DumpWriter w)
    {
        // These keys match the names registered in FM, so dumpFields output uses the spelling
        // Reader accepts.
        w.field("readable", readable);
        w.field("readable_to_owner", readableToOwner);
        w.field("readable_to_others", readableToOthers);
        w.field("writable", writable);
        w.field("writable_to_owner", writableToOwner);
        w.field("writable_to_others", writableToOthers);
        w.field("deletable", deletable);
        w.field("deletable_to_owner", deletableToOwner);
        w.field("deletable_to_others", deletableToOthers);
    }

    public static final JsonReader<MeePoAccess> Reader = new JsonReader<MeePoAccess>()
    {
        @Override
        public final MeePoAccess read(JsonParser p)
                throws IOException, JsonReadException
        {
            // The loop below tests the current token straight away, so expectObjectStart must
            // leave the parser on the first key or on the closing brace.
            expectObjectStart(p);

            // An absent key leaves its flag false, so an empty object {} yields an instance with
            // all nine flags false.
            boolean readable = false;
            boolean readableToOwner = false;
            boolean readableToOthers = false;

            boolean writable = false;
            boolean writableToOwner = false;
            boolean writableToOthers = false;

            boolean deletable = false;
            boolean deletableToOwner = false;
            boolean deletableToOthers = false;

            // The loop runs while the parser sits on a key. Each branch must leave the parser on
            // the token after its value; otherwise the next check sees the value instead of a key,
            // and the loop ends early.
            while (p.getCurrentToken() == JsonToken.FIELD_NAME)
            {
                String field = p.getCurrentName();
                // Move from the key to its value before dispatching, since skipValue and
                // readBoolean both work on the value token.
                p.nextToken();
                // A result of -1 means the key is not in FM, and its value, even a nested object,
                // is consumed by skipValue. FM.get sits outside the try, so only failures while
                // reading the value get the key added as context.
                int fi = FM.get(field);
                try
                {
                    switch (fi)
                    {
                        case -1:
                            skipValue(p);
                            break;
                        // A repeated key overwrites the earlier value, because each case just
                        // assigns.
                        case FM_readable:
                            readable = JsonReader.readBoolean(p);
                            break;
                        case FM_readable_to_owner:
                            readableToOwner = JsonReader.readBoolean(p);
                            break;
                        case FM_readable_to_others:
                            readableToOthers = JsonReader.readBoolean(p);
                            break;
                        case FM_writable:
                            writable = JsonReader.readBoolean(p);
                            break;
                        case FM_writable_to_owner:
                            writableToOwner = JsonReader.readBoolean(p);
                            break;
                        case FM_writable_to_others:
                            writableToOthers = JsonReader.readBoolean(p);
                            break;
                        case FM_deletable:
                            deletable = JsonReader.readBoolean(p);
                            break;
                        case FM_deletable_to_owner:
                            deletableToOwner = JsonReader.readBoolean(p);
                            break;
                        case FM_deletable_to_others:
                            deletableToOthers = JsonReader.readBoolean(p);
                            break;
                        // Reached only if FM returns an index that has no case here, such as an
                        // FM_ constant registered in the static block without a matching case.
                        default:
                            throw new AssertionError("bad index: " + fi + ", field = \"" + field + "\"");
                    }
                }
                catch (JsonReadException ex)
                {
                    // Rethrow with the key name attached, so an error inside a value reports which
                    // field it came from.
                    throw ex.addFieldContext(field);
                }
            }
            expectObjectEnd(p);

            return new MeePoAccess(readable, readableToOwner, readableToOthers, writable, writableToOwner,
                    writableToOthers, deletable, deletableToOwner, deletableToOthers);
        }
    };

    /**
     * Each index appears twice: registered with its JSON key in the static block, and matched as a
     * case label in Reader. Change both together.
     */
    private static final int FM_readable = 0;
    private static final int FM_readable_to_owner = 1;
    private static final int FM_readable_to_others = 2;
    private static final int FM_writable = 3;
    private static final int FM_writable_to_owner = 4;
    private static final int FM_writable_to_others = 5;
    private static final int FM_deletable = 6;
    private static final int FM_deletable_to_owner = 7;
    private static final int FM_deletable_to_others = 8;

    /**
     * Reader is declared above FM but reads it only when read is called. By then the static block
     * has already filled it.
     */
    private static final JsonReader.FieldMapping FM;
    static
    {
        JsonReader.FieldMapping.Builder builder = new JsonReader.FieldMapping.Builder();
        builder.add("readable", FM_readable);
        builder.add("readable_to_owner", FM_readable_to_owner);
        builder.add("readable_to_others", FM_readable_to_others);
        builder.add("writable", FM_writable);
        builder.add("writable_to_owner", FM_writable_to_owner);
        builder.add("writable_to_others", FM_writable_to_others);
        builder.add("deletable", FM_deletable);
        builder.add("deletable_to_owner", FM_deletable_to_owner);
        builder.add("deletable_to_others", FM_deletable_to_others);

        FM = builder.build();
    }
}
