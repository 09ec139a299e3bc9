/*
 * Turns MeePoClient calls into HTTPS requests, and their responses into results or
 * MeePoExceptions. doGet, doDelete and doPost build the URL with buildUrl, add the config's
 * User-Agent, send through one shared HttpRequestor, and hand the response to finishResponse.
 * finishResponse runs the caller's ResponseHandler and closes the body. A handler can use
 * unexpectedStatus for a status it rejects and readJsonFromResponse to parse a body. runAndRetry
 * repeats any such request on RetryLater or NetworkIO. startGet and getUploaderWithPost give
 * callers the raw response or upload stream when they read or write the body themselves.
 */
package com.mirorio.sdk;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.mirorio.sdk.http.HttpRequestor;
import com.mirorio.sdk.json.JsonReadException;
import com.mirorio.sdk.json.JsonReader;
import com.mirorio.sdk.util.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds and sends the requests of MeePoClient and turns their responses into results or
 * MeePoExceptions. Parameters always go in the query string, for every method.
 */
public final class MeePoRequestUtil
{
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final JsonFactory jsonFactory = new JsonFactory();
    /**
     * Shared by every call. HttpRequestor holds no fields, and each of its calls opens its own
     * connection.
     */
    private static final HttpRequestor requestor = new HttpRequestor();

    private MeePoRequestUtil()
    {
    }

    /**
     * Gets the response whatever its status, so it must check statusCode itself. finishResponse
     * closes the body after it returns or throws.
     */
    public abstract static class ResponseHandler<T>
    {
        public abstract T handle(HttpRequestor.Response response) throws MeePoException;
    }

    /**
     * E lets a request throw one checked exception type of its own, which runAndRetry passes
     * through untouched.
     */
    public abstract static class RequestMaker<T, E extends Throwable>
    {
        public abstract T run() throws MeePoException, E;
    }

    public static <T> T doGet(MeePoRequestConfig config, String host, String path, String[] params,
                              ArrayList<HttpRequestor.Header> headers, ResponseHandler<T> handler)
            throws MeePoException
    {
        return finishResponse(startGet(config, host, path, params, headers), handler);
    }

    public static <T> T doDelete(MeePoRequestConfig config, String host, String path, String[] params,
                                 ArrayList<HttpRequestor.Header> headers, ResponseHandler<T> handler)
            throws MeePoException
    {
        HttpRequestor.Response response;
        try {
            // Same path as startGet but with DELETE. An IOException while connecting or reading
            // the status becomes NetworkIO.
            response = requestor.doDelete(buildUrl(host, path, params), withUserAgent(config, headers));
        } catch (IOException ex) {
            throw new MeePoException.NetworkIO(ex);
        }
        return finishResponse(response, handler);
    }

    /**
     * A null body sends an empty one.
     */
    public static <T> T doPost(MeePoRequestConfig config, String host, String path, String[] params,
                               String body, ArrayList<HttpRequestor.Header> headers,
                               ResponseHandler<T> handler)
            throws MeePoException
    {
        // Content-Length counts UTF-8 bytes, not chars: a body of "é" is one char but sends a
        // length of 2.
        byte[] bytes = body == null ? new byte[0] : body.getBytes(UTF8);
        ArrayList<HttpRequestor.Header> allHeaders = new ArrayList<HttpRequestor.Header>();
        if (headers != null) allHeaders.addAll(headers);
        // With this header the requestor sets a fixed-length stream instead of chunked streaming,
        // so the length must match the bytes written below.
        allHeaders.add(new HttpRequestor.Header("Content-Length", Integer.toString(bytes.length)));

        HttpRequestor.Uploader uploader = getUploaderWithPost(config, host, path, params, allHeaders);
        HttpRequestor.Response response;
        try {
            uploader.body.write(bytes);
            response = uploader.finish();
        } catch (IOException ex) {
            throw new MeePoException.NetworkIO(ex);
        } finally {
            // Runs on success and on failure. After finish it leaves the response readable;
            // otherwise it disconnects the half-sent request.
            uploader.close();
        }
        return finishResponse(response, handler);
    }

    /**
     * Returns the response whatever its status. The caller closes its body.
     */
    public static HttpRequestor.Response startGet(MeePoRequestConfig config, String host, String path,
                                                  String[] params, ArrayList<HttpRequestor.Header> headers)
            throws MeePoException
    {
        try {
            return requestor.doGet(buildUrl(host, path, params), withUserAgent(config, headers));
        } catch (IOException ex) {
            throw new MeePoException.NetworkIO(ex);
        }
    }

    public static HttpRequestor.Uploader getUploaderWithPost(MeePoRequestConfig config, String host, String path,
                                                             String[] params, ArrayList<HttpRequestor.Header> headers)
            throws MeePoException
    {
        try {
            return requestor.startPost(buildUrl(host, path, params), withUserAgent(config, headers));
        } catch (IOException ex) {
            throw new MeePoException.NetworkIO(ex);
        }
    }

    /**
     * Runs the handler and closes the body. A null handler only checks for status 200 and
     * returns null.
     */
    public static <T> T finishResponse(HttpRequestor.Response response, ResponseHandler<T> handler)
            throws MeePoException
    {
        try {
            if (handler == null) {
                // With no handler, any status other than 200 is an error, even another success
                // code such as 204.
                if (response.statusCode != 200) throw unexpectedStatus(response);
                return null;
            }
            return handler.handle(response);
        } finally {
            // Closes the body even when the handler throws, so the stream is released on every
            // path.
            IOUtil.closeInput(response.body);
        }
    }

    /**
     * Reads the body and maps the status onto a MeePoException. The message is the error_message
     * of an error body, or else the body text.
     */
    public static MeePoException unexpectedStatus(HttpRequestor.Response response)
    {
        String text;
        try {
            // A failure while reading the body becomes a NetworkIO, which is returned rather than
            // thrown, like every other result of this method.
            text = getInputStreamToString(response.body);
        } catch (IOException ex) {
            return new MeePoException.NetworkIO(ex);
        }
        MeePoServerErrorResponse error = null;
        try {
            // Parses the text as an error body. When that fails, error stays null and the raw text
            // becomes the message.
            error = MeePoServerErrorResponse.Reader.readFully(text);
        } catch (JsonReadException ex) {
            // not an error body: the text itself is the message
        }
        String message = error != null ? error.errorMessage : text;

        switch (response.statusCode) {
            case 400: return new MeePoException.BadRequest(message);
            case 401: return new MeePoException.InvalidAccessToken(message);
            case 403: return new MeePoException.AccessDenied(message);
            case 404: return new MeePoException.NotFound(message);
            case 405: return new MeePoException.OperationNotAllowed(message);
            case 406: return new MeePoException.UnacceptableRequest(message);
            case 409: return new MeePoException.AlreadyExists(message);
            case 500: return new MeePoException.ServerError(message);
            case 503: return new MeePoException.RetryLater(message);
            case 507: return new MeePoException.QuotaOutage(message);
            default:
                // An unlisted status, e.g. 418, keeps the parsed error if there is one; otherwise
                // it becomes BadResponseCode carrying the status.
                if (error != null) return new MeePoException.MeePoServerResponseException(error);
                return new MeePoException.BadResponseCode(message, response.statusCode);
        }
    }

    public static <T> T readJsonFromResponse(JsonReader<T> reader, InputStream body)
            throws MeePoException.BadResponse, MeePoException.NetworkIO
    {
        try {
            JsonParser parser = jsonFactory.createParser(body);
            // The readers start from the parser's current token, so the first token is fetched
            // here.
            parser.nextToken();
            return reader.read(parser);
        } catch (JsonParseException ex) {
            // before IOException, of which it is a subclass
            throw new MeePoException.BadResponse("error in response JSON: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new MeePoException.NetworkIO(ex);
        } catch (JsonReadException ex) {
            throw new MeePoException.BadResponse("error in response JSON: " + ex.getMessage(), ex);
        }
    }

    /**
     * The first value of the named header, whatever the case of the name. A missing header is a
     * BadResponse.
     */
    public static String getFirstHeader(HttpRequestor.Response response, String name)
            throws MeePoException
    {
        // HttpURLConnection lists the status line under a null key. equalsIgnoreCase(null) is
        // false, so that entry is never matched.
        for (Map.Entry<String, List<String>> entry : response.headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        throw new MeePoException.BadResponse("missing HTTP header \"" + name + "\"");
    }

    /**
     * Runs the request up to maxTries times while it fails with RetryLater or NetworkIO, and
     * rethrows the last such failure. Every other exception ends it at once.
     */
    public static <T, E extends Throwable> T runAndRetry(int maxTries, RequestMaker<T, E> requestMaker)
            throws MeePoException, E
    {
        // Example with maxTries 3: failures on tries 1 and 2 are swallowed and the loop runs again
        // at once, with no pause. A third failure is rethrown. A maxTries of 1 or less rethrows
        // the first failure.
        for (int tries = 1; ; tries++) {
            try {
                return requestMaker.run();
            } catch (MeePoException.RetryLater ex) {
                if (tries >= maxTries) throw ex;
            } catch (MeePoException.NetworkIO ex) {
                if (tries >= maxTries) throw ex;
            }
        }
    }

    /**
     * Reads the rest of the stream as UTF-8. The stream is left open.
     */
    public static String getInputStreamToString(InputStream in)
            throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Decoding only after all bytes are collected keeps whole any multi-byte character that
        // spans two reads.
        return new String(out.toByteArray(), UTF8);
    }

    private static String buildUrl(String host, String path, String[] params)
    {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            // params holds key, value pairs, and a trailing key with no value is ignored. Example:
            // {"path", "/a b", "rev", null} gives path=%2Fa+b, because the null value drops its
            // whole pair.
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i + 1] == null) continue;
                if (query.length() > 0) query.append('&');
                query.append(encode(params[i])).append('=').append(encode(params[i + 1]));
            }
        }
        String url = "https://" + host + "/" + path;
        return query.length() == 0 ? url : url + "?" + query;
    }

    private static String encode(String s)
    {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this branch cannot be reached.
            throw new AssertionError("UTF-8 should always be supported");
        }
    }

    private static ArrayList<HttpRequestor.Header> withUserAgent(MeePoRequestConfig config,
                                                                 ArrayList<HttpRequestor.Header> headers)
    {
        // Copies into a new list so the caller's list is not changed. User-Agent goes last, after
        // the caller's headers.
        ArrayList<HttpRequestor.Header> all = new ArrayList<HttpRequestor.Header>();
        if (headers != null) all.addAll(headers);
        all.add(new HttpRequestor.Header("User-Agent", config.clientIdentifier));
        return all;
    }
}
