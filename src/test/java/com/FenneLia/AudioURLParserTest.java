/*
 * Checks that AudioURLParser follows playlists and redirects to the final stream URL, which it
 * leaves in the static realURL after construction. The tests use the station server on port 18080,
 * plus a local server that answers 302 without a Location.
 */
package com.FenneLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioURLParserTest {
    private static final String SERVER = "http://localhost:18080/";

    @BeforeClass
    public static void server() {
        Host.stationServer();
    }

    /**
     * The constructor does the work and stores its answer in a static field, so each result must
     * be read before the next parse.
     */
    private static String resolve(String url) {
        new AudioURLParser(url);
        return AudioURLParser.realURL;
    }

    @Test
    public void playlistsAndRedirectsLeadToTheLiveStream() {
        // Every playlist form and the redirect must end at the same direct URL; the URL is the
        // assertion message, so a failure names its case.
        for (String url : new String[] { "live.mp3", "live.pls", "live.m3u", "live.asx", "ref.asx", "redirect" }) {
            assertEquals(url, SERVER + "live.mp3", resolve(SERVER + url));
        }
    }

    @Test
    public void failuresGiveNullAndAFileOfKnownLengthIsNoStream() throws Exception {
        assertNull(resolve("http://localhost:1/live.mp3"));
        assertNull(resolve(SERVER + "nothing"));
        assertNull(resolve("ftp://localhost/live.mp3"));
        // An empty string, not null, marks a reachable file of known length, which sets it apart
        // from a failure.
        assertEquals("", resolve(SERVER + "tone.mp3"));

        // Port 0 lets the system choose a free port, which getAddress then reports.
        HttpServer nowhere = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        nowhere.createContext("/", ex -> {
            ex.sendResponseHeaders(302, -1); // a redirect without a Location
            ex.close();
        });
        nowhere.start();
        assertNull(resolve("http://localhost:" + nowhere.getAddress().getPort() + "/live.mp3"));
        nowhere.stop(0);
    }
}
