/*
 * Tests the StreamPlayer service through its binder interface, the fetcher's retry after a failed
 * connection, and the decoder and audio loops passing buffers through an Exchanger. Reported
 * statuses go into a CopyOnWriteArrayList because they arrive from the player's threads while the
 * test polls them with Host.waitFor. The first test walks through the state rules. start needs a
 * source, and setDataSource is taken only while idle. stop keeps the source while reset clears it.
 * playerState in the service's preferences follows whether the player plays.
 */
package com.FenneLia.MPGDecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.FenneLia.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Exchanger;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class StreamPlayerTest {
    private static final String LIVE = "http://localhost:18080/live.mp3";
    /**
     * The action is the interface name; the service's onBind returns null for any other action.
     */
    private static final Intent BIND = new Intent(IStreamPlayer.class.getName());
    private final List<String> statuses = new CopyOnWriteArrayList<String>();

    /** Binds the service by its action, as the player screen does, with a callback that keeps the statuses. */
    private IStreamPlayer bind(ServiceController<StreamPlayer> controller) throws Exception {
        // onBind gives the service's own Stub, which asInterface finds locally, so calls run on
        // this thread with no Proxy.
        IStreamPlayer player = IStreamPlayer.Stub.asInterface(controller.get().onBind(BIND));
        player.registerCallBack(new IStreamPlayerCallback.Stub() {
            public void statusChanged(String status) {
                statuses.add(status);
            }
        });
        return player;
    }

    /** A pipe that holds the whole of the data, its write end closed. */
    private static NativePipeWraper pipeOf(byte[] data) throws Exception {
        NativePipeWraper pipe = new NativePipeWraper();
        // Closing the write end lets the reader see end of stream after the data; the whole tone
        // has to fit in the pipe's buffer, because nothing reads yet while it is written.
        try (FileOutputStream out = new FileOutputStream(pipe.out)) {
            out.write(data);
        }
        return pipe;
    }

    @Test
    public void boundPlayerFollowsItsStateRulesAndReportsStatus() throws Exception {
        Host.stationServer();
        ServiceController<StreamPlayer> controller = Robolectric.buildService(StreamPlayer.class, BIND).create();
        StreamPlayer service = controller.get();
        assertNull(service.onBind(new Intent("other.action")));
        IStreamPlayer player = bind(controller);
        SharedPreferences prefs = service.getSharedPreferences(service.getPackageName(), Context.MODE_PRIVATE);

        player.start(); // no source yet: ignored
        assertFalse(player.isStarted());
        player.setDataSource(LIVE);
        player.start();
        assertTrue(player.isStarted());
        assertTrue(prefs.getBoolean("playerState", false));
        Host.waitFor("Connected", () -> statuses.contains("Connected"));
        player.setDataSource("http://localhost:1/none"); // not idle: ignored

        player.stop();
        assertFalse(player.isStarted());
        // Stopping ends every thread whose name starts with mp3.
        assertFalse(Host.playerThreads());
        statuses.clear();
        player.start(); // a stopped player plays its source again
        assertTrue(player.isStarted());
        Host.waitFor("Connected again", () -> statuses.contains("Connected"));
        player.reset();
        assertFalse(player.isStarted());
        // reset also clears the saved playerState.
        assertFalse(prefs.getBoolean("playerState", true));
        player.start(); // idle again: needs a source
        assertFalse(player.isStarted());

        statuses.clear();
        player.setDataSource(LIVE);
        player.start();
        Host.waitFor("Connected to the new source", () -> statuses.contains("Connected"));
        player.stop();
        player.reset(); // a stopped player resets too, so the next source is taken
        statuses.clear();
        player.setDataSource("http://localhost:1/none");
        player.start();
        Host.waitFor("failure status", () -> statuses.contains("Connection to server failed"));
        // The failing source never produced Connected.
        assertFalse(statuses.contains("Connected"));
        // Destroying the service ends the player threads and leaves playerState false.
        controller.destroy();
        assertFalse(Host.playerThreads());
        assertFalse(prefs.getBoolean("playerState", true));
    }

    @Test
    public void fetcherTriesAgainWhenItsConnectionFails() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer station = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        station.createContext("/", ex -> {
            // the second request, the fetcher's first connection, is refused
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Only the second request gets 404, so the fetcher's next attempt gets 200; length 0
            // sends a chunked body that close ends.
            ex.sendResponseHeaders(requests.incrementAndGet() == 2 ? 404 : 200, 0);
            ex.close();
        });
        station.start();
        ServiceController<StreamPlayer> controller = Robolectric.buildService(StreamPlayer.class, BIND).create();
        IStreamPlayer player = bind(controller);
        player.setDataSource("http://localhost:" + station.getAddress().getPort() + "/live.mp3");
        player.start();
        Host.waitFor("Connected after a failed connection", () -> statuses.contains("Connected"));
        // The failure is reported before the retry connects.
        assertEquals("Connection to server failed", statuses.get(0));
        controller.destroy();
        station.stop(0);
    }

    @Test
    public void decoderHandsTheAudioLoopOnlyTheSamplesItDecoded() throws Exception {
        // The decoder is used here without StreamPlayer, which is what loads native_addon, so the
        // test loads the library itself.
        System.loadLibrary("native_addon");
        byte[] tone = StationServer.class.getResourceAsStream("tone.mp3").readAllBytes();
        NativePipeWraper whole = pipeOf(tone);
        Mpg123Decoder once = new Mpg123Decoder(whole.in);
        // One read into a buffer of 1 << 20 shorts gives the total sample count the tone decodes
        // to, which is the figure the two loops must reproduce.
        int samples = once.readSamples(new short[1 << 20]);
        once.dispose();
        whole.dispose();

        AtomicInteger written = new AtomicInteger();
        // The listener receives bytes, two for each 16-bit sample, so halving the length counts
        // samples.
        ShadowAudioTrack.OnAudioDataWrittenListener count = (track, data, format) -> written.addAndGet(data.length / 2);
        ShadowAudioTrack.addAudioDataListener(count);
        // Each buffer holds eight times the minimum AudioTrack buffer for 44100 Hz stereo 16-bit
        // output.
        int size = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT) * 8;
        // A tone that is not a whole number of buffers leaves a partly filled last buffer, and
        // this is the case under test.
        assertTrue(samples % size != 0); // the last buffer is a short one
        Exchanger<DataBuffer> exchanger = new Exchanger<DataBuffer>();
        AudioLoop audio = new AudioLoop(new DataBuffer(size), exchanger);
        NativePipeWraper pipe = pipeOf(tone);
        DecoderLoop decoder = new DecoderLoop(pipe.in, new DataBuffer(size), exchanger);
        audio.start();
        decoder.start();
        // The decoder loop ends at end of stream, while the audio loop may still be playing the
        // last buffer.
        decoder.join(10000);
        Host.waitFor("the last buffer played", () -> written.get() >= samples);
        // The audio loop does not end by itself, so it is interrupted once everything has been
        // written.
        audio.interrupt();
        audio.join(10000);
        pipe.dispose();
        ShadowAudioTrack.removeAudioDataListener(count);
        // Exact equality shows that the short last buffer was written only up to its decoded
        // samples.
        assertEquals(samples, written.get());
    }
}
