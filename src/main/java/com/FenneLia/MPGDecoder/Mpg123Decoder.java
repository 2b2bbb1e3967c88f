package com.FenneLia.MPGDecoder;

import java.io.FileDescriptor;

/**
 * MP3 decoder over an open file descriptor (the read end of the fetcher's pipe). The decoding is
 * done by libmpg123 in the native library native_addon, which StreamPlayer loads.
 */
class Mpg123Decoder implements Decoder {
    /** native decoder handle, 0 once disposed */
    private long mHandle;
    private int mRate;
    private int mChannels;

    /**
     * Opens the decoder and reads up to the first frame to learn the stream format, so it blocks
     * until data arrives. Throws IllegalArgumentException when the stream can't be opened.
     */
    public Mpg123Decoder(FileDescriptor fd) {
        int[] format = new int[2];
        mHandle = open(fd, format);
        if (mHandle == 0) {
            throw new IllegalArgumentException("couldn't open MP3 decoder");
        }
        mRate = format[0];
        mChannels = format[1];
    }

    public void dispose() {
        if (mHandle != 0) {
            close(mHandle);
            mHandle = 0;
        }
    }

    public int getNumChannels() {
        return mChannels;
    }

    public int getRate() {
        return mRate;
    }

    public int readSamples(short[] buffer) {
        return mHandle == 0 ? 0 : read(mHandle, buffer);
    }

    /** Returns the handle and fills format with rate and channel count; 0 on failure. */
    private static native long open(FileDescriptor fd, int[] format);

    /** Fills buffer with interleaved 16-bit PCM, returns the count, 0 at the end of the stream. */
    private static native int read(long handle, short[] buffer);

    private static native void close(long handle);
}
