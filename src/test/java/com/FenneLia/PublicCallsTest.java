/*
 * Robolectric tests of the calls behind playback, run against the HTTP server at localhost:18080
 * after Host.stationServer() in setup. They cover PlayThreadMain2's handler messages, wake lock
 * and announce POST; HTTPLocalServer answering sockets on localhost:8000 with a remote stream;
 * URLFileCache and its "filecache" database; and RadioHandler.getHttpResponse. request() sends
 * only the request line and leaves the socket to the caller, while localRequest() reads the whole
 * answer and closes the socket.
 */
package com.FenneLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    private static final String SERVER = "http://localhost:18080/";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void server() {
        Host.stationServer();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static byte[] tone() throws Exception {
        return read(StationServer.class.getResourceAsStream("tone.mp3"));
    }

    private static byte[] localRequest(String method) throws Exception {
        try (Socket s = request(method)) {
            return read(s.getInputStream());
        }
    }

    private static Socket request(String method) throws Exception {
        Socket s = new Socket("localhost", 8000);
        // The 10-second read timeout turns a relay that never answers into a failure instead of a
        // hang.
        s.setSoTimeout(10000);
        s.getOutputStream().write((method + " /stream.mp3 HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        return s;
    }

    @Test
    public void twoPlayerThreadPlaysTheAnnounceThenTheStreamAndReportsTheAnnounce() throws Exception {
        AtomicInteger fragments = new AtomicInteger();
        // The shadow MediaPlayer reports 1500 ms for the first source it prepares and 300 ms for
        // each later one, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(fragments.getAndIncrement() == 0 ? 1500 : 300, 0));
        List<Integer> messages = new CopyOnWriteArrayList<Integer>();
        Map<Integer, Long> firstAt = new ConcurrentHashMap<Integer, Long>();
        Handler ui = new Handler(Looper.getMainLooper(), m -> {
            // Keeps the arrival time of the first message with each arg1 code, and keeps every
            // code in order; add always returns true, so each message counts as handled.
            firstAt.putIfAbsent(m.arg1, System.nanoTime());
            return messages.add(m.arg1);
        });
        PlayThreadMain2 t = new PlayThreadMain2(ui, app, SERVER + "tone.mp3", SERVER + "live.pls", new TextView(app));
        t.start();
        Host.waitFor("announce played, then stream fragments", () -> messages.contains(1025)
                && messages.subList(messages.indexOf(1025), messages.size()).stream().filter(m -> m == 10276).count() >= 3);
        assertEquals(Integer.valueOf(1026), messages.get(0));
        assertTrue(messages.subList(1, messages.indexOf(1025)).contains(10276));
        // the announce, shorter than a fragment, plays its 1500 ms before the stream takes over
        assertTrue(firstAt.get(1025) - firstAt.get(10276) >= 1000000000L);
        // GET /announce lists the POSTed queries, and the first one must hold the announce URL
        // followed by a time parameter.
        Host.waitFor("announce POST", () -> RadioHandler.getHttpResponse(SERVER + "announce").startsWith("anunci=" + SERVER + "tone.mp3&time="));
        assertEquals(32768, new java.io.File(app.getCacheDir(), "b2.dat").length());
        // The latest wake lock must be held while the thread plays and released once exit() lets
        // the thread end.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        t.exit();
        t.join(5000);
        assertFalse(t.isAlive());
        assertFalse(lock.isHeld());

        // with no announce, 1025 comes at once
        messages.clear();
        // With an empty announce URL, the handler must receive exactly 1026 and then 1025.
        t = new PlayThreadMain2(ui, app, "", SERVER + "live.mp3", null);
        Host.waitFor("1026, 1025", () -> messages.equals(Arrays.asList(1026, 1025)));
    }

    @Test
    public void localRelayServesAMegabyteOfTheRemoteStream() throws Exception {
        // Every request below goes to localhost:8000; exit() in the finally block frees that port
        // for the second relay.
        HTTPLocalServer relay = new HTTPLocalServer(SERVER + "live.mp3");
        try {
            String head = new String(localRequest("HEAD"), StandardCharsets.US_ASCII);
            assertTrue(head, head.startsWith("HTTP/1.0 200 OK\r\n"));
            assertTrue(head, head.contains("Content-Type: audio/mpeg\r\nContent-Length: 1048576\r\n"));
            byte[] get = localRequest("GET");
            String text = new String(get, StandardCharsets.ISO_8859_1);
            // The body starts after the first CRLF CRLF, four bytes past its index.
            int body = text.indexOf("\r\n\r\n") + 4;
            assertTrue(text.startsWith("HTTP/1.0 200 OK\r\n") && text.substring(0, body).contains("Content-Type: audio/mpeg"));
            assertEquals(1048576, get.length - body);
            byte[] tone = tone();
            assertArrayEquals(tone, Arrays.copyOfRange(get, body, body + tone.length));

            // a listener that leaves in the middle of the body does not stop the relay
            try (Socket gone = request("GET")) {
                // Reads 100 bytes, then the socket closes mid-body; the next GET must still return
                // the full answer.
                gone.getInputStream().read(new byte[100]);
            }
            assertEquals(get.length, localRequest("GET").length);
        } finally {
            relay.exit();
        }

        // a remote stream that ends ends the feeder
        byte[] tone = tone();
        // Port 0 lets the system pick a free port. A response length of 0 makes the JDK server
        // send a chunked body, and closing the exchange after one copy of tone.mp3 ends the remote
        // stream.
        HttpServer ending = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        ending.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(tone);
            ex.close();
        });
        ending.start();
        relay = new HTTPLocalServer("http://localhost:" + ending.getAddress().getPort() + "/");
        try (Socket listener = request("GET")) {
            // The listener stays connected while the test waits: the thread whose class name ends
            // in $HTTPFeeder must end by itself.
            Host.waitFor("the feeder to end", () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getClass().getName().endsWith("$HTTPFeeder")));
        } finally {
            relay.exit();
            ending.stop(0);
        }
    }

    @Test
    public void fileCacheStoresBodiesAndServesThemWhenCurrentOrUnreachable() throws Exception {
        // A second server on 18090 can be stopped for the offline case without stopping the one on
        // 18080.
        HttpServer origin = StationServer.start(18090);
        String url = "http://localhost:18090/tone.mp3";
        new Favorites(app, false).shutdown(); // the list screens open the same database first
        URLFileCache cache = new URLFileCache(app);
        // The first get downloads the body, so m_isLastCacheExists is false, and the files row
        // must hold size and content equal to the file's length.
        assertArrayEquals(tone(), read(cache.get(url)));
        assertFalse(cache.m_isLastCacheExists);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("filecache").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT size, length(content) FROM files WHERE url = ?", new String[] { url })) {
            assertTrue(c.moveToFirst());
            assertEquals(tone().length, c.getInt(0));
            assertEquals(tone().length, c.getInt(1));
        }
        db.close();

        // The second get, and the gets after the origin stops, must come from the cache.
        assertArrayEquals(tone(), read(cache.get(url)));
        assertTrue(cache.m_isLastCacheExists);
        origin.stop(0);
        assertArrayEquals(tone(), read(cache.get(url)));
        assertTrue(cache.m_isLastCacheExists);
        // A string that is no URL and an uncached URL on the stopped server both give null.
        assertNull(cache.get("no url"));
        assertNull(cache.get("http://localhost:18090/never-cached"));
        cache.close();
    }

    @Test
    public void httpResponseJoinsTheBodyLines() {
        // The M3U body's three lines come back joined with no separator; the unreachable port 1
        // gives the empty string.
        assertEquals("#EXTM3U#EXTINF:-1,Live" + SERVER + "live.mp3", RadioHandler.getHttpResponse(SERVER + "live.m3u"));
        assertEquals("", RadioHandler.getHttpResponse("http://localhost:1/"));
    }
}
