/*
 * Tests the SDK's JSON readers and JsonBuilder. Most tests run a reader's readFully on
 * single-quoted text and check the fields it read. Failure cases go through assertFails, which
 * expects a JsonReadException whose message holds a given fragment. One test steps a Jackson
 * parser through an array the way the client does, reading one element at a time. The last
 * compares the builder's output with an exact string.
 */
package com.mirorio.sdk.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.mirorio.sdk.MeePoConstants;
import com.mirorio.sdk.MeePoDevice;
import com.mirorio.sdk.MeePoMeta;
import com.mirorio.sdk.MeePoQueryResult;
import com.mirorio.sdk.MeePoServerErrorResponse;
import org.junit.Test;

public class JsonReaderTest
{
    /**
     * Swaps every single quote for a double quote, so test JSON needs no escaping; a value can
     * therefore never hold a literal apostrophe.
     */
    private static String json(String singleQuoted)
    {
        return singleQuoted.replace('\'', '"');
    }

    /**
     * A null text is passed on as it is so the null case reaches readFully. The AssertionError
     * from fail() is not a JsonReadException, so a read that succeeds is reported, not swallowed.
     */
    private static void assertFails(JsonReader<?> reader, String text, String messagePart)
    {
        try {
            reader.readFully(text == null ? null : json(text));
            fail("read " + text);
        }
        catch (JsonReadException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains(messagePart));
        }
    }

    @Test
    public void readsNestedContentsAndSkipsUnknownKeys() throws Exception
    {
        // The unknown keys 'x' and 'extra' hold nested objects, arrays and nulls that must be
        // skipped whole, and the fields after them, such as 'version':3 at the end, must still be
        // read.
        MeePoMeta m = MeePoMeta.Reader.readFully(json("{'x':{'a':[1,{'b':null}],'c':'d'},'name':'top','size':0,"
                + "'is_dir':true,'contents':[{'name':'c1','contents':[{'name':'g1','size':7}]},"
                + "{'name':'c2','contents':[],'extra':[[],{}]}],'version':3}"));
        assertEquals("top", m.name);
        assertEquals(0, m.size);
        assertEquals(3, m.version);
        // 'modified' is absent and reads as -1, while 'size' is present as 0 and keeps 0.
        assertEquals(-1, m.modified);
        assertTrue(m.isDir);
        assertEquals(2, m.contents.length);
        assertEquals("g1", m.contents[0].contents[0].name);
        assertEquals(7, m.contents[0].contents[0].size);
        // A leaf with no 'contents' key reads as null, the same as the empty array below.
        assertNull(m.contents[0].contents[0].contents);
        // an empty array is kept as null
        assertNull(m.contents[1].contents);
        assertTrue(m.toString().startsWith("MeePoMeta(name=\"top\", size=0, version=3,"));

        // 0 is MeePoQueryResult's 'absent', so its first number is not taken for a repeat.
        MeePoQueryResult q = MeePoQueryResult.Reader.readFully(json(
                "{'bytes':5,'version':1,'created_by':{'user_id':'u1','more':1},'path':'/a'}"));
        assertEquals(5, q.bytes);
        // The unknown key 'more' inside the nested created_by object is skipped, and an absent
        // modified_by stays null.
        assertEquals("u1", q.createdBy.userId);
        assertNull(q.modifiedBy);
    }

    @Test
    public void repeatedKeyIsAnError()
    {
        // The message quotes the field, then ": duplicate field".
        assertFails(MeePoMeta.Reader, "{'name':'a','name':'b'}", "\"name\": duplicate field");
        assertFails(MeePoMeta.Reader, "{'size':1,'size':2}", "duplicate field");
        // the path names each level
        assertFails(MeePoMeta.Reader, "{'contents':[{'version':1,'version':1}]}", "\"contents\".\"version\"");
        // Repeats are caught for object-valued fields as well as scalars.
        assertFails(MeePoQueryResult.Reader, "{'created_by':{},'created_by':{}}", "duplicate field");
    }

    @Test
    public void missingRequiredFieldIsAnError()
    {
        // Each message names the missing required field, even when every other field is present.
        assertFails(MeePoDevice.Reader, "{'linked':1,'device_name':'n','linked_str':'s'}", "device id");
        assertFails(MeePoServerErrorResponse.Reader, "{'error_code':404}", "error message");
        assertFails(MeePoServerErrorResponse.Reader, "{'error_message':'m'}", "error code");
        assertFails(MeePoConstants.Role.Reader, "{'role':1}", "role_str");
    }

    @Test
    public void badValuesAndBadTextAreReadErrors()
    {
        // Each case trips a different check: a negative size, a string where an integer belongs, a
        // 24-digit number beyond the long range, 1 instead of true or false, a top-level array,
        // text after the value, truncated text, empty text and null.
        assertFails(MeePoMeta.Reader, "{'size':-1}", "non-negative");
        assertFails(MeePoMeta.Reader, "{'size':'1'}", "\"size\": expecting an integer");
        assertFails(MeePoMeta.Reader, "{'size':123456789012345678901234}", "too large");
        assertFails(MeePoMeta.Reader, "{'is_dir':1}", "true or false");
        assertFails(MeePoMeta.Reader, "[]", "start of an object");
        assertFails(MeePoMeta.Reader, "{'name':'a'} {}", "after the JSON value");
        assertFails(MeePoMeta.Reader, "{'name':", "bad JSON");
        assertFails(MeePoMeta.Reader, "", "start of an object");
        assertFails(MeePoMeta.Reader, null, "null");
    }

    @Test
    public void readsAnArrayTheWayTheClientDoes() throws Exception
    {
        // The roles list their keys in different orders and one has an unknown 'x' array; the
        // trailing 'rest' is never reached because the loop stops at ']'.
        JsonParser parser = new JsonFactory().createParser(json(
                "[{'role':1,'role_str':'owner'},{'role_str':'member','x':[1],'role':2}] 'rest'"));
        // Moves the parser onto '[' before expectArrayStart is called.
        parser.nextToken();
        JsonReader.expectArrayStart(parser);
        StringBuilder seen = new StringBuilder();
        // isArrayEnd is checked before each element, and each Role read consumes one whole object,
        // so the loop ends after exactly two.
        while (!JsonReader.isArrayEnd(parser)) {
            MeePoConstants.Role r = MeePoConstants.Role.Reader.read(parser);
            seen.append(r.role).append(r.roleString).append(' ');
        }
        assertEquals("1owner 2member ", seen.toString());
    }

    @Test
    public void builderEscapesAndWritesNull()
    {
        String body = new JsonBuilder().addString("a", "q\"\\\n").addString("b", null)
                .addStringArray("t", new String[]{"x", "y"}).addInt("n", -2).addBoolean("v", true)
                .makeJsonString();
        // The quote, backslash and newline come out as \", \\ and \n, a null string is written as
        // JSON null, keys keep call order, and no spaces are added.
        assertEquals("{\"a\":\"q\\\"\\\\\\n\",\"b\":null,\"t\":[\"x\",\"y\"],\"n\":-2,\"v\":true}", body);
    }
}
