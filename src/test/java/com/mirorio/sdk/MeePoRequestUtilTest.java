/*
 * Checks how MeePoRequestUtil handles responses, using in-memory HttpRequestor.Response objects
 * instead of network calls. response builds a response with a status, a body and one X-MeePo-Meta
 * header, and error builds a JSON error body. The tests cover the mapping from status code to
 * MeePoException subclass, finishResponse with no handler, header lookup, JSON reading, and which
 * failures runAndRetry tries again.
 */
package com.mirorio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirorio.sdk.http.HttpRequestor;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MeePoRequestUtilTest
{
    private static HttpRequestor.Response response(int status, String body)
    {
        // The single header value "{}" is what the header lookup test expects to get back.
        Map<String, List<String>> headers = Collections.singletonMap("X-MeePo-Meta",
                Collections.singletonList("{}"));
        return new HttpRequestor.Response(status, new ByteArrayInputStream(body.getBytes()), headers);
    }

    private static String error(int code, String message)
    {
        // The message is inserted without escaping, so callers pass plain text with no quotes or
        // backslashes.
        return "{\"error_code\": " + code + ", \"error_message\": \"" + message + "\"}";
    }

    @Test
    public void unexpectedStatusMapsStatusAndMessage()
    {
        // Each status paired with the exact exception class it must map to; the error code 7 in
        // the body does not affect the choice.
        Object[][] cases = {
            {400, MeePoException.BadRequest.class},
            {401, MeePoException.InvalidAccessToken.class},
            {403, MeePoException.AccessDenied.class},
            {404, MeePoException.NotFound.class},
            {405, MeePoException.OperationNotAllowed.class},
            {406, MeePoException.UnacceptableRequest.class},
            {409, MeePoException.AlreadyExists.class},
            {500, MeePoException.ServerError.class},
            {503, MeePoException.RetryLater.class},
            {507, MeePoException.QuotaOutage.class},
        };
        for (Object[] c : cases) {
            int status = (Integer) c[0];
            MeePoException ex = MeePoRequestUtil.unexpectedStatus(response(status, error(7, "no " + status)));
            // assertSame on the class requires that exact class, not a subclass of it.
            assertSame("status " + status, c[1], ex.getClass());
            // The message comes from error_message in the body.
            assertEquals("no " + status, ex.getMessage());
        }

        // a body that is not an error body: its text is the message
        MeePoException notJson = MeePoRequestUtil.unexpectedStatus(response(404, "Not Found"));
        assertTrue(notJson instanceof MeePoException.NotFound);
        assertEquals("Not Found", notJson.getMessage());

        // an unmapped status keeps the parsed body, or else its code
        MeePoException parsed = MeePoRequestUtil.unexpectedStatus(response(418, error(42, "teapot")));
        MeePoServerErrorResponse body = ((MeePoException.MeePoServerResponseException) parsed).response;
        assertEquals(42, body.errorCode);
        assertEquals("teapot", body.errorMessage);
        MeePoException raw = MeePoRequestUtil.unexpectedStatus(response(502, "<html>bad gateway</html>"));
        // 502 is unmapped and its body is not JSON, so the status code and the raw text are kept.
        assertEquals(502, ((MeePoException.BadResponseCode) raw).statusCode);
        assertEquals("<html>bad gateway</html>", raw.getMessage());
    }

    @Test
    public void responseHelpers() throws Exception
    {
        // a null handler returns null on 200 and throws the mapped error otherwise
        assertNull(MeePoRequestUtil.finishResponse(response(200, ""), null));
        try {
            MeePoRequestUtil.finishResponse(response(401, error(1, "expired")), null);
            fail();
        } catch (MeePoException.InvalidAccessToken ex) {
            assertEquals("expired", ex.getMessage());
        }

        // The header name is matched regardless of case.
        assertEquals("{}", MeePoRequestUtil.getFirstHeader(response(200, ""), "x-meepo-META"));
        try {
            // A missing header raises BadResponse instead of returning null.
            MeePoRequestUtil.getFirstHeader(response(200, ""), "X-MeePo-Drive-Meta");
            fail();
        } catch (MeePoException.BadResponse ex) {
            // expected
        }

        MeePoServerErrorResponse read = MeePoRequestUtil.readJsonFromResponse(MeePoServerErrorResponse.Reader,
                new ByteArrayInputStream(error(3, "x").getBytes()));
        assertEquals(3, read.errorCode);
        try {
            // Truncated JSON is reported as BadResponse.
            MeePoRequestUtil.readJsonFromResponse(MeePoServerErrorResponse.Reader,
                    new ByteArrayInputStream("{\"error_code\": ".getBytes()));
            fail();
        } catch (MeePoException.BadResponse ex) {
            // expected
        }

        // RetryLater is tried again up to the count; the last failure is rethrown
        final int[] runs = {0};
        try {
            // A count of 3 means three runs in all: the messages go "busy 1" to "busy 3", and the
            // last one is rethrown.
            MeePoRequestUtil.runAndRetry(3, new MeePoRequestUtil.RequestMaker<String, RuntimeException>() {
                @Override
                public String run() throws MeePoException
                {
                    runs[0]++;
                    throw new MeePoException.RetryLater("busy " + runs[0]);
                }
            });
            fail();
        } catch (MeePoException.RetryLater ex) {
            assertEquals("busy 3", ex.getMessage());
        }
        runs[0] = 0;
        try {
            // Any error other than RetryLater is thrown after a single run.
            MeePoRequestUtil.runAndRetry(3, new MeePoRequestUtil.RequestMaker<String, RuntimeException>() {
                @Override
                public String run() throws MeePoException
                {
                    runs[0]++;
                    throw new MeePoException.NotFound("gone");
                }
            });
            fail();
        } catch (MeePoException.NotFound ex) {
            assertEquals(1, runs[0]);
        }
    }
}
