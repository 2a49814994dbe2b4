/*
 * Stand-in base for the servers the SDK talks to (config, ad, VAST, tracking, upload, geofence):
 * one plain HTTP server on 127.0.0.1, on a free port, for runs and tests. Each area registers the
 * routes it answers; every request is recorded so a run can check what the SDK sent.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Routes are matched by exact path, else by the longest route ending in "/" that the path starts
 * with; an unmatched path gets 404. An error status set for a path (or for every path) is answered
 * instead of the route's answer, and the request is still recorded.
 */
public final class LocalServer implements Closeable {

    /**
     * Builds the answer to one request.
     */
    public interface Route {
        Response answer(Request request) throws IOException;
    }

    /**
     * A request as received. Header names are lower case; query values are URL-decoded.
     */
    public static final class Request {
        public final String method;
        public final String path;
        /**
         * The raw query string, null if there is none.
         */
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            List<String> values = headers.get(name.toLowerCase());
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /**
         * Every value of each query parameter, in order.
         */
        public Map<String, List<String>> queryParams() {
            Map<String, List<String>> params = new LinkedHashMap<>();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    List<String> values = params.get(name);
                    if (values == null) {
                        values = new ArrayList<>();
                        params.put(name, values);
                    }
                    values.add(value);
                }
            }
            return params;
        }

        /**
         * The first value of a query parameter, null if absent.
         */
        public String param(String name) {
            List<String> values = queryParams().get(name);
            return values == null ? null : values.get(0);
        }

        /**
         * The body as UTF-8 text, unzipped first when sent with Content-Encoding gzip.
         */
        public String text() throws IOException {
            byte[] bytes = body;
            if ("gzip".equalsIgnoreCase(header("content-encoding"))) {
                bytes = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            return new String(bytes, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "");
        }
    }

    /**
     * An answer: status, headers and body.
     */
    public static final class Response {
        public final int status;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body != null ? body : new byte[0];
            if (contentType != null) {
                headers.put("Content-Type", contentType);
            }
        }

        public static Response text(int status, String contentType, String body) {
            return new Response(status, contentType + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
        }

        public static Response json(String body) {
            return text(200, "application/json", body);
        }

        public static Response xml(String body) {
            return text(200, "application/xml", body);
        }

        public static Response status(int status) {
            return new Response(status, null, null);
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Integer> errors = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private Integer errorForAll;

    private LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static LocalServer start() throws IOException {
        return new LocalServer();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * "http://127.0.0.1:PORT" followed by path.
     */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public synchronized LocalServer route(String path, Route route) {
        routes.put(path, route);
        return this;
    }

    /**
     * Answers every request on path with status; 0 clears it.
     */
    public synchronized void answerError(String path, int status) {
        if (status == 0) {
            errors.remove(path);
        } else {
            errors.put(path, status);
        }
    }

    /**
     * Answers every request with status; 0 clears it.
     */
    public synchronized void answerError(int status) {
        errorForAll = status == 0 ? null : status;
    }

    /**
     * Every request so far, in the order received.
     */
    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * Waits up to timeoutMs for the count-th request (1 for the first) on path; null if it does
     * not come.
     */
    public synchronized Request await(String path, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        List<Request> found = requests(path);
        while (found.size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
            found = requests(path);
        }
        return found.get(count - 1);
    }

    @Override
    public void close() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Map<String, List<String>> headers = new TreeMap<>();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), Collections.unmodifiableList(new ArrayList<>(header.getValue())));
            }
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), Collections.unmodifiableMap(headers),
                    readAll(exchange.getRequestBody()));
            Route route;
            Integer error;
            synchronized (this) {
                requests.add(request);
                notifyAll();
                error = errorForAll != null ? errorForAll : errors.get(request.path);
                route = findRoute(request.path);
            }
            if (error != null) {
                response = Response.status(error);
            } else if (route == null) {
                response = Response.status(404);
            } else {
                response = route.answer(request);
            }
        } catch (IOException | RuntimeException e) {
            response = Response.text(500, "text/plain", String.valueOf(e));
        }
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        boolean empty = response.body.length == 0 || "HEAD".equals(exchange.getRequestMethod())
                || response.status == 204 || response.status == 304;
        exchange.sendResponseHeaders(response.status, empty ? -1 : response.body.length);
        if (!empty) {
            OutputStream out = exchange.getResponseBody();
            out.write(response.body);
        }
        exchange.close();
    }

    private Route findRoute(String path) {
        Route route = routes.get(path);
        String best = null;
        if (route == null) {
            for (String prefix : routes.keySet()) {
                if (prefix.endsWith("/") && path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                    best = prefix;
                }
            }
            route = best != null ? routes.get(best) : null;
        }
        return route;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return text;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
