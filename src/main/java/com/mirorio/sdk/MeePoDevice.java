/*
 * Represents one linked device and parses it from a JSON object with the static Reader. Reader
 * records where the object starts and reads its keys through the FM index table. After the closing
 * brace it checks that linked, device_id, device_name and linked_str were all present. If one is
 * missing, it throws a JsonReadException that points at the object's start. Only token may be
 * absent, in which case it stays null.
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

public class MeePoDevice extends Dumpable
{
    public String token;
    public long linked;
    public String deviceId;
    public String deviceName;
    public String linkedString;

    @Override
    protected void dumpFields(DumpWriter w)
    {
        // These keys match the names in FM, so this output uses the spelling Reader reads.
        w.field("token", token);
        w.field("linked", linked);
        w.field("device_id", deviceId);
        w.field("device_name", deviceName);
        w.field("linked_str", linkedString);
    }

    public MeePoDevice(String token, long linked, String deviceId, String deviceName, String linkedString)
    {
        this.token = token;
        this.linked = linked;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.linkedString = linkedString;
    }

    public static JsonReader<MeePoDevice> Reader = new JsonReader<MeePoDevice>()
    {
        @Override
        public MeePoDevice read(JsonParser p)
                throws IOException, JsonReadException
        {
            String token = null;
            // Starts at -1 so the check after the loop can tell a missing linked key from one that
            // was read.
            long linked = -1;
            String deviceId = null;
            String deviceName = null;
            String linkedString = null;

            // The start location is kept so a missing-field error points at this object, not
            // wherever the parser stopped.
            JsonLocation topLevelMarker = expectObjectStart(p);

            // Each case must leave the parser on the token after its value, so this test sees the
            // next key or the closing brace.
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
                        case FM_token:
                            token = StringReader.readField(p, field, token);
                            break;
                        case FM_linked:
                            linked = readUnsignedLongField(p, field, linked);
                            break;
                        case FM_device_id:
                            deviceId = StringReader.readField(p, field, deviceId);
                            break;
                        case FM_device_name:
                            deviceName = StringReader.readField(p, field, deviceName);
                            break;
                        case FM_linked_str:
                            linkedString = StringReader.readField(p, field, linkedString);
                            break;
                        default:
                            throw new AssertionError("bad index: " + fi + ", field = \"" + field + "\"");
                    }

                }
                catch (JsonReadException ex)
                {
                    // Rethrow with the key name attached, so a bad value names its field.
                    throw ex.addFieldContext(field);
                }
            }
            // The required-field checks run only after the closing brace, so every key is seen
            // before deciding what is missing. The first missing field, in the order below, is the
            // one reported.
            expectObjectEnd(p);

            // A linked value of -1 counts as missing. For example,
            // {"device_id":"a","device_name":"b","linked_str":"c"} fails here.
            if (linked == -1)
            {
                throw new JsonReadException("Mssing field linked", topLevelMarker);
            }
            if (deviceId == null)
            {
                throw new JsonReadException("Mssing field device id", topLevelMarker);
            }
            if (deviceName == null)
            {
                throw new JsonReadException("Mssing field device name", topLevelMarker);
            }
            if (linkedString == null)
            {
                throw new JsonReadException("Mssing field linked str", topLevelMarker);
            }

            return new MeePoDevice(token, linked, deviceId, deviceName, linkedString);
        }
    };

    /**
     * Each index appears in both the static block and Reader's switch, so change them together.
     */
    private static final int FM_token = 0;
    private static final int FM_linked = 1;
    private static final int FM_device_id = 2;
    private static final int FM_device_name = 3;
    private static final int FM_linked_str = 4;

    private static final JsonReader.FieldMapping FM;
    static
    {
        JsonReader.FieldMapping.Builder builder = new JsonReader.FieldMapping.Builder();
        builder.add("token", FM_token);
        builder.add("linked", FM_linked);
        builder.add("device_id", FM_device_id);
        builder.add("device_name", FM_device_name);
        builder.add("linked_str", FM_linked_str);

        FM = builder.build();
    }

}
