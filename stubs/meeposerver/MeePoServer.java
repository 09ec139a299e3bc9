/*
 * Stand-in for the MeePo server, which can't be had. It serves the REST paths that MeePoClient
 * builds over HTTPS (JDK HttpsServer) on port 443 of 127.0.0.1, or of the address in the system
 * property meepo.standin.address, with the key in stubs/standin.p12. Its state lives in one
 * in-memory Store, seeded from stubs/seed.json. Clients reach it through stubs/hosts.
 */
package meeposerver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MeePoServer
{
    public static final int PORT = 443;
    static final ObjectMapper JSON = new ObjectMapper();

    public interface Handler
    {
        Reply handle(Request request) throws Exception;
    }

    private static final class Route
    {
        final String method;
        final String host;
        final String[] pattern;
        final Handler handler;

        Route(String method, String host, String pattern, Handler handler)
        {
            this.method = method;
            this.host = host;
            this.pattern = pattern.split("/", -1);
            this.handler = handler;
        }

        /** Binds the {name} segments, and a {*name} that spans the segments of a file path. */
        Map<String, String> match(String[] path) throws UnsupportedEncodingException
        {
            int star = -1;
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].startsWith("{*")) star = i;
            }
            int tail = star < 0 ? 0 : pattern.length - star - 1;
            if (star < 0 ? path.length != pattern.length : path.length < pattern.length) return null;
            Map<String, String> vars = new LinkedHashMap<String, String>();
            for (int i = 0; i < pattern.length; i++) {
                if (i == star) {
                    List<String> parts = new ArrayList<String>();
                    for (int j = i; j < path.length - tail; j++) parts.add(decode(path[j]));
                    vars.put(pattern[i].substring(2, pattern[i].length() - 1), String.join("/", parts));
                    continue;
                }
                String segment = path[i > star && star >= 0 ? path.length - (pattern.length - i) : i];
                if (pattern[i].startsWith("{")) {
                    vars.put(pattern[i].substring(1, pattern[i].length() - 1), decode(segment));
                } else if (!pattern[i].equals(segment)) {
                    return null;
                }
            }
            return vars;
        }
    }

    final Store store;
    private final List<Route> routes = new ArrayList<Route>();
    private final HttpsServer http;

    public MeePoServer(String address, Store store) throws Exception
    {
        this.store = store;
        Accounts.register(this);
        Files.register(this);
        Shares.register(this);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        http = HttpsServer.create(new InetSocketAddress(address, PORT), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
    }

    /** Registers a handler; host is "api" or "content", the MeePoHost name the client uses. */
    void on(String method, String host, String pattern, Handler handler)
    {
        routes.add(new Route(method, host, pattern, handler));
        // The most specific route is tried first: more segments, then more literal segments.
        routes.sort((a, b) -> a.pattern.length != b.pattern.length ? b.pattern.length - a.pattern.length
                : literals(b) - literals(a));
    }

    private static int literals(Route route)
    {
        int n = 0;
        for (String segment : route.pattern) if (!segment.startsWith("{")) n++;
        return n;
    }

    public static MeePoServer start() throws Exception
    {
        MeePoServer server = new MeePoServer(System.getProperty("meepo.standin.address", "127.0.0.1"),
                Store.seeded("stubs/seed.json"));
        server.http.start();
        return server;
    }

    public void stop()
    {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception
    {
        start();
        System.out.println("MeePo stand-in listening on port " + PORT + "; stop it with Ctrl-C");
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (ApiError e) {
            reply = e.reply();
        } catch (Exception e) {
            e.printStackTrace();
            reply = new ApiError(500, String.valueOf(e)).reply();
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(HttpExchange exchange) throws Exception
    {
        String hostHeader = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        String host = hostHeader.startsWith("api-content.") ? "content"
                : hostHeader.startsWith("api.") ? "api" : "web";
        String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/", -1);
        Map<String, String> params = new LinkedHashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                // In a query, unlike a path segment, '+' stands for a space.
                if (eq < 0) params.put(URLDecoder.decode(pair, "UTF-8"), "");
                else params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        }
        boolean pathFound = false;
        for (Route route : routes) {
            if (!route.host.equals(host)) continue;
            Map<String, String> vars = route.match(path);
            if (vars == null) continue;
            pathFound = true;
            if (!route.method.equals(exchange.getRequestMethod())) continue;
            Request request = new Request(exchange.getRequestMethod(), host, vars, params,
                    body.toByteArray());
            synchronized (store) {
                return route.handler.handle(request);
            }
        }
        if (pathFound) throw new ApiError(405, "method not allowed on " + Arrays.toString(path));
        throw new ApiError(404, "no such API path: " + host + " /" + String.join("/", path));
    }

    /** A path segment, where '+' is a plus. */
    static String decode(String s) throws UnsupportedEncodingException
    {
        return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }

    /** A JSON object whose keys keep the order given: obj("a", 1, "b", "x"). */
    static Map<String, Object> obj(Object... keysAndValues)
    {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static final class Request
    {
        public final String method;
        public final String host;
        public final Map<String, String> vars;
        public final Map<String, String> params;
        public final byte[] body;

        Request(String method, String host, Map<String, String> vars, Map<String, String> params, byte[] body)
        {
            this.method = method;
            this.host = host;
            this.vars = vars;
            this.params = params;
            this.body = body;
        }

        /** A {name} or {*name} of the route's pattern. */
        public String var(String name)
        {
            return vars.get(name);
        }

        public String param(String name)
        {
            return params.get(name);
        }

        /** A required parameter: 400 when it is missing. */
        public String need(String name)
        {
            String value = params.get(name);
            if (value == null) throw new ApiError(400, "missing parameter " + name);
            return value;
        }

        public long number(String name, long absent)
        {
            String value = params.get(name);
            if (value == null) return absent;
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw new ApiError(400, "parameter " + name + " is not a number: " + value);
            }
        }

        /** The JSON body as a map; an empty body gives an empty map. */
        @SuppressWarnings("unchecked")
        public Map<String, Object> json()
        {
            if (body.length == 0) return new LinkedHashMap<String, Object>();
            try {
                return JSON.readValue(body, Map.class);
            } catch (IOException e) {
                throw new ApiError(400, "bad JSON body: " + e.getMessage());
            }
        }
    }

    public static final class Reply
    {
        final int status;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(int status, byte[] body, String contentType)
        {
            this.status = status;
            this.body = body;
            headers.put("Content-Type", contentType);
        }

        static Reply json(Object value) throws IOException
        {
            return new Reply(200, JSON.writeValueAsBytes(value), "application/json");
        }

        static Reply bytes(byte[] data, String contentType)
        {
            return new Reply(200, data, contentType);
        }

        static Reply empty()
        {
            return new Reply(200, new byte[0], "application/json");
        }

        Reply header(String name, String value)
        {
            headers.put(name, value);
            return this;
        }
    }

    /** An error reply: the status and a body {"error_code":..., "error_message":...}. */
    public static final class ApiError extends RuntimeException
    {
        final int status;

        ApiError(int status, String message)
        {
            super(message);
            this.status = status;
        }

        Reply reply()
        {
            try {
                return new Reply(status, JSON.writeValueAsBytes(
                        obj("error_code", status, "error_message", getMessage())), "application/json");
            } catch (IOException e) {
                return new Reply(status, getMessage().getBytes(StandardCharsets.UTF_8), "text/plain");
            }
        }
    }
}
