package com.mirorio.sdk.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends the SDK's HTTPS requests through HttpsURLConnection. An error status is returned as a
 * Response whose body is the error stream; only a failed connection or transfer throws.
 */
public class HttpRequestor
{
    public static final class Header
    {
        public final String name;
        public final String value;

        public Header(String name, String value)
        {
            this.name = name;
            this.value = value;
        }
    }

    public static final class Response
    {
        public final int statusCode;
        /**
         * Never null. Whoever handles the response closes it.
         */
        public final InputStream body;
        public final Map<String, List<String>> headers;

        public Response(int statusCode, InputStream body, Map<String, List<String>> headers)
        {
            this.statusCode = statusCode;
            this.body = body;
            this.headers = headers;
        }
    }

    /**
     * A request whose body is written to 'body'. Then call finish or abort, and close in every
     * case. close after a successful finish leaves the response body readable.
     */
    public abstract static class Uploader
    {
        public final OutputStream body;

        public Uploader(OutputStream body)
        {
            this.body = body;
        }

        public abstract void abort();
        public abstract Response finish() throws IOException;
        public abstract void close();
    }

    public Response doGet(String url, Iterable<Header> headers)
            throws IOException
    {
        HttpsURLConnection conn = prepare("GET", url, headers);
        return toResponse(conn);
    }

    public Response doDelete(String url, Iterable<Header> headers)
            throws IOException
    {
        HttpsURLConnection conn = prepare("DELETE", url, headers);
        return toResponse(conn);
    }

    /**
     * Opens the connection and returns the request body stream. A Content-Length header fixes
     * the body length; without one the body is sent chunked.
     */
    public Uploader startPost(String url, Iterable<Header> headers)
            throws IOException
    {
        final HttpsURLConnection conn = prepare("POST", url, headers);
        conn.setDoOutput(true);
        if (!hasContentLength(headers)) {
            conn.setChunkedStreamingMode(4096);
        }
        return new Uploader(conn.getOutputStream())
        {
            private boolean finished = false;

            @Override
            public void abort()
            {
                conn.disconnect();
            }

            @Override
            public Response finish() throws IOException
            {
                body.close();
                Response response = toResponse(conn);
                finished = true;
                return response;
            }

            @Override
            public void close()
            {
                if (!finished) {
                    conn.disconnect();
                }
            }
        };
    }

    private static boolean hasContentLength(Iterable<Header> headers)
    {
        if (headers == null) return false;
        for (Header header : headers) {
            if ("Content-Length".equalsIgnoreCase(header.name)) return true;
        }
        return false;
    }

    private static HttpsURLConnection prepare(String method, String url, Iterable<Header> headers)
            throws IOException
    {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        SSLSocketFactory factory = MeePoTrustManager.sslSocketFactory;
        if (factory != null) {
            conn.setSSLSocketFactory(factory);
        }
        conn.setRequestMethod(method);
        conn.setUseCaches(false);
        if (headers != null) {
            for (Header header : headers) {
                if ("Content-Length".equalsIgnoreCase(header.name)) {
                    // HttpURLConnection will not take this header directly.
                    conn.setFixedLengthStreamingMode(Long.parseLong(header.value));
                } else {
                    conn.addRequestProperty(header.name, header.value);
                }
            }
        }
        return conn;
    }

    private static Response toResponse(HttpsURLConnection conn)
            throws IOException
    {
        int statusCode = conn.getResponseCode();
        InputStream body = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (body == null) {
            body = new ByteArrayInputStream(new byte[0]);
        }
        return new Response(statusCode, body, conn.getHeaderFields());
    }
}
