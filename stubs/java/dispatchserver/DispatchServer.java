// Stand-in for the taxi dispatch server, written from the app's requests: the HTTP server and its routes.
package dispatchserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * A small working replacement of the dispatch server (…/Services/Driver.svc/&lt;Method&gt;?t=&lt;token&gt;&amp;…),
 * the tile server (/tiles/{z}/{x}/{y}.png), the offline-map file server (/maps/&lt;file&gt;) and the update
 * server (…/UpdateInfo, /update/&lt;file&gt;.apk). Listens on 127.0.0.1 only. Its state is {@link #state}.
 */
public class DispatchServer {

    public static final String SERVICE_PATH = "/Services/Driver.svc/";

    /** Gson for answers: no HTML escaping, nulls left out. */
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** The whole server state; tests read and change it. */
    public final State state;
    public final Api api;
    public final WebSocketHub webSocket;
    /** How long a tile may be cached by the app (Expires header), in milliseconds. */
    public volatile long tileLifetimeMs = 7L * 24 * 3600 * 1000;
    private final HttpServer server;
    private final ExecutorService executor;

    /** One request as the endpoints see it. */
    public static class Call {
        public String method;
        public String httpMethod;
        public final Map<String, String> params = new LinkedHashMap<>();
        public byte[] body = new byte[0];
        public String token;
        public State.Driver driver;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JsonElement json() {
            try {
                return body.length == 0 ? null : JsonParser.parseString(text());
            } catch (Exception e) {
                return null;
            }
        }

        public String get(String name) {
            return params.get(name);
        }

        /** The first parameter present among the names, else null. */
        public String any(String... names) {
            for (String n : names) {
                String v = params.get(n);
                if (v != null) return v;
            }
            return null;
        }

        public int getInt(String name, int def) {
            try {
                return Integer.parseInt(params.get(name).trim());
            } catch (Exception e) {
                return def;
            }
        }

        public double getDouble(String name, double def) {
            try {
                return Double.parseDouble(params.get(name).trim());
            } catch (Exception e) {
                return def;
            }
        }
    }

    /** An explicit answer: status, type, bytes and extra headers. */
    public static class Reply {
        public int status = 200;
        public String contentType = "application/json; charset=utf-8";
        public byte[] body = new byte[0];
        public final Map<String, String> headers = new LinkedHashMap<>();

        public static Reply of(int status, String contentType, byte[] body) {
            Reply r = new Reply();
            r.status = status;
            r.contentType = contentType;
            r.body = body == null ? new byte[0] : body;
            return r;
        }

        public static Reply text(int status, String text) {
            return of(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private DispatchServer(State state, int port) throws IOException {
        this.state = state;
        // The server binds to the loopback address only, so only programs on the same machine can
        // connect, whereas the dispatch service that drivers' phones use has to accept connections
        // over the network.
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dispatch-server");
            t.setDaemon(true);
            return t;
        });
        this.server.setExecutor(executor);
        this.server.createContext("/", this::handle);
        this.webSocket = new WebSocketHub(state);
        this.api = new Api(this);
    }

    /** Starts a server seeded from /dispatch.json on the port (0 = any free port). */
    public static DispatchServer start(int port) {
        return start(port, State.load("/dispatch.json"));
    }

    public static DispatchServer start(int port, State state) {
        try {
            DispatchServer s = new DispatchServer(state, port);
            s.server.start();
            s.webSocket.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("can not start the dispatch server on port " + port + ": " + e, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:&lt;port&gt; */
    public String rootUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The base URL the app puts method names after: http://127.0.0.1:&lt;port&gt;/Services/Driver.svc/ */
    public String baseUrl() {
        return rootUrl() + SERVICE_PATH;
    }

    public void stop() {
        webSocket.stop();
        server.stop(0);
        executor.shutdownNow();
    }

    /** Serves an offline map file (e.g. a .mbtiles made by a test) under /maps/&lt;name&gt;; size and MD5 are computed. */
    public State.MapFile addMapFile(String name, byte[] data) {
        synchronized (state) {
            State.MapFile m = null;
            for (State.MapFile f : state.maps) {
                if (f.fileName.equals(name)) m = f;
            }
            if (m == null) {
                m = new State.MapFile();
                m.fileName = name;
                m.name = name.replaceFirst("\\.[^.]*$", "");
                state.maps.add(m);
            }
            m.data = data;
            m.size = data.length;
            m.md5 = Media.hex("MD5", data);
            return m;
        }
    }

    /** Offers this APK as the update; UpdateInfo then answers its version, SHA-1, URL and size. */
    public State.Update setUpdateFile(byte[] apk, long versionCode) {
        synchronized (state) {
            State.Update u = new State.Update();
            u.versionCode = versionCode;
            u.versionName = "1." + versionCode;
            u.data = apk;
            u.lastModified = Media.httpDate(System.currentTimeMillis() / 1000 * 1000);
            state.update = u;
            return u;
        }
    }

    public String updateFileUrl() {
        return rootUrl() + "/update/driver-" + (state.update == null ? 0 : state.update.versionCode) + ".apk";
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Reply reply;
            int svc = path.indexOf(SERVICE_PATH);
            if (svc >= 0) {
                reply = serviceCall(ex, URLDecoder.decode(path.substring(svc + SERVICE_PATH.length()), "UTF-8"));
            } else if (path.startsWith("/tiles/")) {
                reply = tile(path);
            } else if (path.startsWith("/maps/")) {
                reply = mapFile(ex, URLDecoder.decode(path.substring(6), "UTF-8"));
            } else if (path.startsWith("/update/")) {
                reply = updateFile(ex);
            } else if (path.startsWith("/pages/")) {
                Call call = readCall(ex, path.substring(7));
                reply = api.page(call);
            } else {
                reply = Reply.text(404, "not found: " + path);
            }
            send(ex, reply);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, Reply.text(500, "server fault: " + t));
            } catch (Throwable ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private Call readCall(HttpExchange ex, String method) throws IOException {
        Call call = new Call();
        call.method = method;
        call.httpMethod = ex.getRequestMethod();
        parseQuery(ex.getRequestURI().getRawQuery(), call.params);
        try (InputStream in = ex.getRequestBody()) {
            call.body = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(call.text(), call.params);
        }
        return call;
    }

    private Reply serviceCall(HttpExchange ex, String method) throws Exception {
        Call call = readCall(ex, method);
        call.token = call.params.get("t");
        String callsign = call.token == null ? null : state.sessions.get(call.token);
        if (callsign == null && call.params.get("r") != null) {
            // hand-built requests (GetPhotoReview) carry the token in r and the time in t
            callsign = state.sessions.get(call.params.get("r"));
            if (callsign != null) call.token = call.params.get("r");
        }
        call.driver = callsign == null ? null : state.driver(callsign);
        State.Request r = new State.Request();
        r.method = method;
        r.httpMethod = call.httpMethod;
        r.callsign = callsign;
        r.params.putAll(call.params);
        r.body = call.body.length == 0 ? null : call.text();
        synchronized (state) {
            state.requests.add(r);
        }
        return api.dispatch(call);
    }

    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                into.put(k, v);
            } catch (Exception e) {
                into.put(pair, "");
            }
        }
    }

    private Reply tile(String path) {
        // /tiles/{z}/{x}/{y}.png or /tiles/night/{z}/{x}/{y}.png
        String[] parts = path.substring(7).replace(".png", "").split("/");
        boolean night = parts.length == 4 && "night".equals(parts[0]);
        int o = night ? 1 : 0;
        if (parts.length != 3 + o) return Reply.text(404, "bad tile " + path);
        int z, x, y;
        try {
            z = Integer.parseInt(parts[o]);
            x = Integer.parseInt(parts[o + 1]);
            y = Integer.parseInt(parts[o + 2]);
        } catch (NumberFormatException e) {
            return Reply.text(404, "bad tile " + path);
        }
        state.tileHits.merge((night ? "night/" : "") + z + "/" + x + "/" + y, 1, Integer::sum);
        // Each tile here is one solid colour picked from its coordinates, and a night tile is a
        // dark shade that varies with x + y. A map tile server instead returns rendered map
        // imagery of the area.
        byte[] png = night ? Media.solidPng(256, 256, 0x202030 + (x + y & 0xF)) : Media.tilePng(z, x, y);
        long now = System.currentTimeMillis();
        return Reply.of(200, "image/png", png)
                .header("Expires", Media.httpDate(now + tileLifetimeMs))
                .header("Cache-Control", "public, max-age=" + tileLifetimeMs / 1000)
                .header("Last-Modified", Media.httpDate(now - 86400000L));
    }

    /** How many times the app fetched this tile ("z/x/y"). */
    public int tileHits(int z, int x, int y) {
        return state.tileHits.getOrDefault(z + "/" + x + "/" + y, 0);
    }

    private Reply mapFile(HttpExchange ex, String name) {
        State.MapFile found = null;
        synchronized (state) {
            for (State.MapFile f : state.maps) {
                if (f.fileName.equals(name)) found = f;
            }
        }
        if (found == null || found.data == null) return Reply.text(404, "no map " + name);
        return ranged(ex, found.data, "application/octet-stream", null);
    }

    private Reply updateFile(HttpExchange ex) {
        State.Update u = state.update;
        if (u == null || u.data == null) return Reply.text(404, "no update");
        return ranged(ex, u.data, "application/vnd.android.package-archive", u.lastModified);
    }

    /** Serves bytes with Range (206 + Content-Range), If-Unmodified-Since (412) and Last-Modified. */
    static Reply ranged(HttpExchange ex, byte[] data, String type, String lastModified) {
        String ius = ex.getRequestHeaders().getFirst("If-Unmodified-Since");
        if (ius != null && lastModified != null && !ius.trim().equals(lastModified)) {
            return Reply.text(412, "modified since " + ius);
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        Reply r;
        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            long start, end;
            try {
                if (dash == 0) {
                    long n = Long.parseLong(spec.substring(1));
                    start = Math.max(0, data.length - n);
                    end = data.length - 1;
                } else {
                    start = Long.parseLong(spec.substring(0, dash));
                    end = dash == spec.length() - 1 ? data.length - 1 : Math.min(data.length - 1, Long.parseLong(spec.substring(dash + 1)));
                }
            } catch (Exception e) {
                return Reply.text(416, "bad range " + range).header("Content-Range", "bytes */" + data.length);
            }
            if (start >= data.length || start > end) {
                return Reply.text(416, "range not satisfiable").header("Content-Range", "bytes */" + data.length);
            }
            byte[] part = new byte[(int) (end - start + 1)];
            System.arraycopy(data, (int) start, part, 0, part.length);
            r = Reply.of(206, type, part).header("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        } else {
            r = Reply.of(200, type, data);
        }
        r.header("Accept-Ranges", "bytes");
        if (lastModified != null) r.header("Last-Modified", lastModified);
        return r;
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        Headers h = ex.getResponseHeaders();
        if (reply.contentType != null) h.set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> e : reply.headers.entrySet()) {
            h.set(e.getKey(), e.getValue());
        }
        byte[] body = reply.body;
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        // JSON answers are gzipped when asked for (as the real service does); byte ranges never are.
        if (!head && reply.status == 200 && body.length > 1024 && accept != null
                && accept.toLowerCase(Locale.ROOT).contains("gzip") && reply.contentType != null
                && reply.contentType.startsWith("application/json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(body);
            }
            body = out.toByteArray();
            h.set("Content-Encoding", "gzip");
        }
        if (head) {
            h.set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(reply.status, -1);
            return;
        }
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /** Starts the server on the port in args[0] (default 8089) and blocks. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        DispatchServer s = start(port);
        System.out.println("dispatch server: " + s.baseUrl() + " (tiles " + s.rootUrl() + "/tiles/, web socket "
                + s.webSocket.url() + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
