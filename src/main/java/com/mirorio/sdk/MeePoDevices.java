/*
 * Represents one page of a device list: total, offset and count numbers plus the devices
 * themselves, parsed from a JSON object by the static Reader. Reader maps keys through FM. The
 * devices key holds an array whose elements are parsed one at a time with MeePoDevice.Reader, so
 * each element must carry that reader's required fields. dumpFields writes only the three numbers.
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

public class MeePoDevices extends Dumpable
{
    public int total;
    public int offset;
    public int count;
    /**
     * Null both when the devices key is absent and when its array is empty, so check for null
     * rather than for length zero.
     */
    public MeePoDevice[] devices;

    @Override
    protected void dumpFields(DumpWriter w)
    {
        w.field("total", total);
        w.field("offset", offset);
        w.field("count", count);
    }

    public MeePoDevices(int total, int offset, int count, MeePoDevice[] devices)
    {
        this.total = total;
        this.offset = offset;
        this.count = count;
        this.devices = devices;
    }

    public static JsonReader<MeePoDevices> Reader = new JsonReader<MeePoDevices>()
    {
        @Override
        public MeePoDevices read(JsonParser p)
                throws IOException, JsonReadException
        {
            // -1 marks a number whose key never appeared in the object.
            int total = -1;
            int offset = -1;
            int count = -1;
            MeePoDevice[] devices = null;

            expectObjectStart(p);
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
                        case FM_total:
                            // The int cast keeps only the low 32 bits of the unsigned long; for
                            // example, 4294967296 becomes 0.
                            total = (int) readUnsignedLongField(p, field, total);
                            break;
                        case FM_offset:
                            offset = (int) readUnsignedLongField(p, field, offset);
                            break;
                        case FM_count:
                            count = (int) readUnsignedLongField(p, field, count);
                            break;
                        case FM_devices:
                        {
                            // Elements are read with read rather than readField. An error inside
                            // an element therefore gets only the devices key, added by the catch
                            // below.
                            expectArrayStart(p);
                            ArrayList<MeePoDevice> list = new ArrayList<MeePoDevice>();
                            // isArrayEnd is tested before each element, so an empty array [] skips
                            // the loop and leaves the list empty.
                            while (!isArrayEnd(p))
                            {
                                MeePoDevice data = MeePoDevice.Reader.read(p);
                                list.add(data);
                            }
                            // Step past the closing bracket so the outer loop sees the next key or
                            // the object's closing brace.
                            p.nextToken();// skip
                            // An empty array becomes null rather than a zero-length array, so
                            // "devices": [] and a missing devices key give the same result.
                            if (list.size() > 0)
                            {
                                devices = new MeePoDevice[list.size()];
                                for (int i = 0; i < list.size(); ++i)
                                {
                                    devices[i] = list.get(i);
                                }
                            }
                            else
                            {
                                devices = null;
                            }
                            break;
                        }
                        default:
                            throw new AssertionError("bad index: " + fi + ", field = \"" + field + "\"");
                    }
                }
                catch (JsonReadException ex)
                {
                    // Rethrow with the key name attached, so an error names the field it came
                    // from.
                    throw ex.addFieldContext(field);
                }
            }
            expectObjectEnd(p);

            return new MeePoDevices(total, offset, count, devices);
        }
    };

    /**
     * Each index appears in both the static block and Reader's switch, so change them together.
     */
    private static final int FM_total = 0;
    private static final int FM_offset = 1;
    private static final int FM_count = 2;
    private static final int FM_devices = 3;

    private static final JsonReader.FieldMapping FM;
    static
    {
        JsonReader.FieldMapping.Builder builder = new JsonReader.FieldMapping.Builder();
        builder.add("total", FM_total);
        builder.add("offset", FM_offset);
        builder.add("count", FM_count);
        builder.add("devices", FM_devices);

        FM = builder.build();
    }
}
