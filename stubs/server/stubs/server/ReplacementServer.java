// Replacement server for the new_sonic app's backends, used by the tests and the start command.
// One HTTP server on 127.0.0.1 answers every host the app calls. The app rewrites
// https://HOST/path?query to http://127.0.0.1:PORT/HOST/path?query, so the first path segment is
// the original host; routes are keyed by (host, rest of path). Answers are computed from the
// request and the data files in stubs/data (Catalog, Sports); images and media are generated.
// The server stands for the CDN too: the URLs it hands out (streams, images, ads, downloads) are
// written in the same form on its own address.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class ReplacementServer {

    /** One received request. path is the part after the host, with repeated slashes collapsed. */
    public record Request(String method, String host, String path, String query,
                          Map<String, List<String>> headers, String body) {
        /** First value of a header, name case-insensitive; null when absent. */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            return null;
        }

        /** A form-body parameter (url-encoded body) or else a query parameter, decoded; null when absent. */
        public String form(String name) {
            String type = header("Content-Type");
            String v = type == null || type.contains("x-www-form-urlencoded") ? Data.param(body, name) : null;
            return v != null ? v : Data.param(query, name);
        }

        /** The body parsed by Gson as a Map (whole numbers as Long), or null if it is not a JSON object. */
        public Map<String, Object> json() {
            try {
                Object o = Data.GSON.fromJson(body, Object.class);
                return o instanceof Map ? Data.map(o) : null;
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** A JSON body field, else a form or query parameter. */
        public Object param(String name) {
            Map<String, Object> j = json();
            return j != null && j.containsKey(name) ? j.get(name) : form(name);
        }
    }

    /** An answer: status, content type and bytes. */
    record Reply(int status, String type, byte[] body) {
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", Data.GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply ok(Object value) { return json(200, value); }

        static Reply error(int status, String message) {
            return json(status, Data.obj("success", false, "error", message, "message", message));
        }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "replacement-server");
        t.setDaemon(true);
        return t;
    });
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Function<Request, Reply>> routes = new HashMap<>();
    private final Map<String, byte[]> images = Collections.synchronizedMap(new HashMap<>());

    private ReplacementServer(int port) throws IOException {
        Catalog catalog = new Catalog();
        catalog.routes(routes);
        new Sports().routes(routes);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static ReplacementServer start(int port) throws IOException {
        return new ReplacementServer(port);
    }

    public int port() { return http.getAddress().getPort(); }

    /** e.g. "http://127.0.0.1:41234" (no trailing slash). */
    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** A snapshot of every request received so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) { return List.copyOf(requests); }
    }

    public void clearRequests() { requests.clear(); }

    public static void main(String[] args) throws Exception {
        ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Replacement server on " + s.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String[] parts = ex.getRequestURI().getPath().split("/+");
            List<String> segs = new ArrayList<>();
            for (String p : parts) if (!p.isEmpty()) segs.add(p);
            String host = segs.isEmpty() ? "" : segs.get(0);
            String path = "/" + String.join("/", segs.subList(Math.min(1, segs.size()), segs.size()));
            Map<String, List<String>> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k, List.copyOf(v)));
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Request r = new Request(ex.getRequestMethod(), host, path, ex.getRequestURI().getRawQuery(), Map.copyOf(headers), body);
            requests.add(r);
            Function<Request, Reply> route = routes.get(host + " " + path);
            reply = route != null ? route.apply(r) : media(r);
        } catch (RuntimeException e) {
            reply = Reply.error(500, "server error: " + e);
        }
        byte[] body = !reply.type().startsWith("application/json") ? reply.body()
                : new String(reply.body(), StandardCharsets.UTF_8).replace("https://", baseUrl() + "/").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type());
        boolean noBody = ex.getRequestMethod().equalsIgnoreCase("HEAD") || body.length == 0;
        ex.sendResponseHeaders(reply.status(), noBody ? -1 : body.length);
        if (!noBody) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        ex.close();
    }

    /** Generated files: playlists, TS/MP4 payloads, APKs and a small PNG for any /static/ path. */
    private Reply media(Request r) {
        String p = r.path().toLowerCase();
        if (p.endsWith(".m3u8")) {
            String base = p.substring(p.lastIndexOf('/') + 1).replace(".m3u8", "");
            StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < 3; i++) s.append("#EXTINF:2.0,\n").append(base).append("_").append(i).append(".ts\n");
            return new Reply(200, "application/vnd.apple.mpegurl", s.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
        }
        if (p.endsWith(".ts")) {
            ByteBuffer b = ByteBuffer.allocate(188 * 8);
            for (int i = 0; i < 8; i++) { // MPEG-TS null packets
                b.put((byte) 0x47).put((byte) 0x1F).put((byte) 0xFF).put((byte) 0x10);
                for (int j = 0; j < 184; j++) b.put((byte) 0xFF);
            }
            return new Reply(200, "video/mp2t", b.array());
        }
        if (p.endsWith(".mp4") || p.endsWith(".mkv")) {
            ByteBuffer b = ByteBuffer.allocate(32).putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                    .put("isommp41".getBytes(StandardCharsets.US_ASCII)).putInt(8).put("free".getBytes(StandardCharsets.US_ASCII));
            return new Reply(200, "video/mp4", b.array());
        }
        if (p.endsWith(".apk")) { // an empty ZIP archive
            byte[] zip = new byte[22];
            zip[0] = 0x50; zip[1] = 0x4B; zip[2] = 0x05; zip[3] = 0x06;
            return new Reply(200, "application/vnd.android.package-archive", zip);
        }
        if (p.startsWith("/static/")) return new Reply(200, "image/png", images.computeIfAbsent(p, k -> png(k.hashCode() & 0xFFFFFF)));
        return Reply.json(404, Data.obj("success", false, "error", "not found", "host", r.host(), "path", r.path()));
    }

    /** An 8x8 PNG of one colour. */
    static byte[] png(int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < 8; y++) {
                    z.write(0);
                    for (int x = 0; x < 8; x++) { z.write(rgb >> 16); z.write(rgb >> 8); z.write(rgb); }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(8).putInt(8).put((byte) 8).put((byte) 2).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
