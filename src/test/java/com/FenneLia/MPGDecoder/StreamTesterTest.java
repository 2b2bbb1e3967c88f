package com.FenneLia.MPGDecoder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamTesterTest {
    /** MPEG-1 Layer III, 128 kbit/s, 44100 Hz, no padding: a 417-byte frame. */
    private static final byte[] HEADER = { (byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64 };

    private static byte[] stream(byte[] junk, int frames) {
        byte[] b = new byte[junk.length + frames * 417 + 4];
        System.arraycopy(junk, 0, b, 0, junk.length);
        for (int i = 0; i <= frames; i++) {
            System.arraycopy(HEADER, 0, b, junk.length + i * 417, 4);
        }
        return b;
    }

    private static int probe(byte[] b) {
        StreamTester t = new StreamTester();
        t.probeStream(b, b.length);
        assertEquals(t.getStartOffset() >= 0, t.isValidBuffer());
        return t.getStartOffset();
    }

    @Test
    public void probeFindsTheFirstOfTwoLinkedFramesAfterJunk() {
        assertEquals(0, probe(stream(new byte[0], 1)));
        // junk with sync-like bytes: a bad second byte, a bad bitrate (15), a bad sample rate
        byte[] junk = { 1, (byte) 0xff, 0x10, (byte) 0xff, (byte) 0xfb, (byte) 0xf0, 0, 0,
                (byte) 0xff, (byte) 0xfb, (byte) 0x9c, 0, 7 };
        assertEquals(junk.length, probe(stream(junk, 1)));
        // one header alone, or two that are not a frame apart, are no start
        assertEquals(-1, probe(stream(new byte[0], 0)));
        byte[] apart = new byte[900];
        System.arraycopy(HEADER, 0, apart, 0, 4);
        System.arraycopy(HEADER, 0, apart, 418, 4);
        assertEquals(-1, probe(apart));
    }
}
