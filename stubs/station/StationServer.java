/*
 * Stand-in for the radio stations' servers, which can't be had here: a small HTTP server on this
 * machine (the JDK's own server) that streams tone.mp3 in a loop as a live station (audio/mpeg whose
 * length a client reads as unknown), serves it once as a plain file, serves PLS, M3U and ASX playlists and a redirect that
 * lead to the live stream, and records the announce POSTs (GET /announce lists their queries).
 * Start: java -cp target/classes station.StationServer [port]   (the default port is 18080)
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StationServer {
    public static final int DEFAULT_PORT = 18080;

    private final byte[] mp3;
    private final List<String> announces = new CopyOnWriteArrayList<String>();

    private StationServer() throws IOException {
        try (InputStream in = StationServer.class.getResourceAsStream("tone.mp3")) {
            mp3 = in.readAllBytes();
        }
    }

    /** Starts the server on the port; a BindException tells that one already listens there. */
    public static HttpServer start(int port) throws IOException {
        StationServer s = new StationServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 16);
        http.createContext("/", s::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("station stand-in listening on localhost:" + (args.length > 0 ? args[0] : DEFAULT_PORT));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String live = "http://" + ex.getRequestHeaders().getFirst("Host") + "/live.mp3";
        try {
            switch (path) {
            case "/live.mp3":
                stream(ex);
                break;
            case "/tone.mp3":
                ex.getResponseHeaders().set("Last-Modified", "Fri, 01 Jan 2010 00:00:00 GMT");
                send(ex, "audio/mpeg", mp3);
                break;
            case "/live.pls":
                send(ex, "audio/x-scpls", text("[playlist]\nNumberOfEntries=1\nFile1=" + live + "\nTitle1=Live\nLength1=-1\nVersion=2\n"));
                break;
            case "/live.m3u":
                send(ex, "audio/x-mpegurl", text("#EXTM3U\n#EXTINF:-1,Live\n" + live + "\n"));
                break;
            case "/live.asx":
                send(ex, "video/x-ms-asf", text("<asx version=\"3.0\">\n<entry>\n<ref href=\"" + live + "\"/>\n</entry>\n</asx>\n"));
                break;
            case "/ref.asx":
                send(ex, "video/x-ms-asf", text("[Reference]\nRef1=" + live + "\n"));
                break;
            case "/redirect":
                ex.getResponseHeaders().set("Location", live.replace("live.mp3", "live.pls"));
                ex.sendResponseHeaders(302, -1);
                break;
            case "/announce":
                if ("POST".equals(ex.getRequestMethod())) {
                    announces.add(ex.getRequestURI().getRawQuery());
                    send(ex, "text/plain", text("OK"));
                } else {
                    send(ex, "text/plain", text(String.join("\n", announces)));
                }
                break;
            default:
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    /**
     * A live station: the file again and again until the listener goes away. The JDK server would
     * send a body of unknown length in chunks, which a live station does not do (and whose first
     * read the JDK client cuts to a few bytes), so it announces a length past what a client's
     * getContentLength() can hold: that answers -1, as for a station that sends no length.
     */
    private void stream(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.sendResponseHeaders(200, 1L << 40);
        OutputStream out = ex.getResponseBody();
        while (true) {
            out.write(mp3);
            out.flush();
        }
    }
}
