/*
 * Stand-in for the two outside servers that the app talks to, on 127.0.0.1 only:
 * (a) the radio station: /station.pls and /station.m3u name its stream, /stream is the stream
 *     (silent MP3 frames made here) with ICY metadata every METAINT bytes when the request sends
 *     "Icy-MetaData: 1", its StreamTitle moving through tracks.txt; /stream/plain never has any;
 * (b) the cover-art web API: /2.0/?method=track.getInfo&artist=&track=&api_key=&format=json,
 *     answered from catalogue.tsv (artist, title, image URL), or with the API's error answer.
 * Run from the project's root: java stubs/RadioStub.java [port]   (default 8765)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class RadioStub {
    static final int METAINT = 4096;
    static final long TRACK_MS = 10000;
    static final Path DIR = Path.of("stubs");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String base = "http://127.0.0.1:" + port;
        List<String> tracks = Files.readAllLines(DIR.resolve("tracks.txt"));
        List<String> catalogue = Files.readAllLines(DIR.resolve("catalogue.tsv"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/station.pls", ex -> send(ex, 200, "audio/x-scpls",
                "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/stream\nTitle1=Stub Radio\nLength1=-1\nVersion=2\n"));
        server.createContext("/station.m3u", ex -> send(ex, 200, "audio/x-mpegurl", "#EXTM3U\n" + base + "/stream\n"));
        server.createContext("/stream", ex -> stream(ex, tracks));
        server.createContext("/2.0/", ex -> trackInfo(ex, catalogue));
        server.start();
        System.out.println("RadioStub on " + base);
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz: 417 bytes each), sent at about their bit rate. */
    static void stream(HttpExchange ex, List<String> tracks) throws IOException {
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"))
                && !ex.getRequestURI().getPath().endsWith("/plain");
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (icy) ex.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        ex.sendResponseHeaders(200, 0);
        long start = System.currentTimeMillis();
        String sentTitle = null;
        try (OutputStream out = ex.getResponseBody()) {
            for (long sent = 0; ; sent++) {
                out.write(frame[(int) (sent % frame.length)]);
                if (icy && (sent + 1) % METAINT == 0) {
                    String line = tracks.get((int) ((System.currentTimeMillis() - start) / TRACK_MS % tracks.size()));
                    String title = line.equals(sentTitle) ? "" : "StreamTitle='" + line.replace("'", "") + "';";
                    sentTitle = line;
                    byte[] meta = title.getBytes(StandardCharsets.UTF_8);
                    int blocks = (meta.length + 15) / 16;
                    out.write(blocks);
                    out.write(meta);
                    out.write(new byte[blocks * 16 - meta.length]);
                }
                if ((sent + 1) % 16000 == 0) {
                    out.flush();
                    Thread.sleep(1000);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        }
    }

    /** track.getInfo: the album image of a catalogued song, else the API's error answer. */
    static void trackInfo(HttpExchange ex, List<String> catalogue) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (!"track.getInfo".equals(query.get("method"))) {
            send(ex, 400, "application/json", "{\"error\":3,\"message\":\"Invalid Method\"}");
            return;
        }
        // Any non-empty api_key passes here, while the real API answers error 10 to a key it has
        // not issued.
        if (query.getOrDefault("api_key", "").isEmpty()) {
            send(ex, 403, "application/json", "{\"error\":10,\"message\":\"Invalid API key\"}");
            return;
        }
        // The format parameter is ignored and JSON always comes back here, while the real API
        // answers in XML unless format=json is sent.
        for (String entry : catalogue) {
            String[] f = entry.split("\t");
            if (f.length == 3 && f[0].equalsIgnoreCase(query.get("artist")) && f[1].equalsIgnoreCase(query.get("track"))) {
                send(ex, 200, "application/json", "{\"track\":{\"name\":\"" + f[1] + "\",\"artist\":{\"name\":\"" + f[0]
                        + "\"},\"album\":{\"image\":[{\"#text\":\"" + f[2] + "\",\"size\":\"extralarge\"}]}}}");
                return;
            }
        }
        send(ex, 404, "application/json", "{\"error\":6,\"message\":\"Track not found\"}");
    }
}
