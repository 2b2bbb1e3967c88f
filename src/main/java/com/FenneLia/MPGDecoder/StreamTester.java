package com.FenneLia.MPGDecoder;

import android.util.Log;

import java.util.ArrayList;

/**
 * Processes MPEG ADTS stream sequence of bytes and tries to discover beginning
 * of valid sequence of mp3 data
 */
class StreamTester {
    /* local buffer */
    private byte[] mBuf;
    private int mBufSize;

    /** found start of mp3 data in buffer. -1 if not found */
    private int mStartOffset;

    /** found end of mpeg data in buffer. Always -1 */
    private int mEndOffset;

    /**
     * Tables for bitrates (kilobites per seconds)
     * 
     * [0] - MPEGv1, Layer1 [1] - MPEGv1, Layer2 [2] - MPEGv1, Layer3 [3] -
     * MPEGv2, Layer1 [4] - MPEGv2, Layer2 and Layer3
     */
    private final int BITRATES[][] = {
            { -1, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416,
                    448, -1 },
            { -1, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320,
                    384, -1 },
            { -1, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, -1 },
            { -1, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, -1 },
            { -1, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, -1 } };

    /**
     * Tables for sample rates (samples per second)
     * 
     * [0] - MPEGv1 [1] - MPEGv2 [2] - MPEGv2.5
     */
    private final int SAMPLERATES[][] = {
            { 44100, 48000, 32000 }, { 22050, 24000, 16000 },
            { 11025, 12000, 8000, } };

    /**
     * Tables for samples per frame, indexed by [layer][version]
     * 
     * [0] - Layer1 [1] - Layer2 [2] - Layer3
     */
    private final int SPF[][] = { { 384, 384, 384 }, { 1152, 1152, 1152 },
            { 1152, 576, 576 } };

    /**
     * Class that provides certain functionality for single MPEG header
     */
    private class MPEGFrame {
        /**
         * array of bytes that have to form a header
         */
        public int[] mHdr;

        /** counter of collected header bytes */
        public int mHdrBytes;

        /** If value of headers seems to be valid */
        public boolean mValid;

        /**
         * Packet offset in global stream.<br>
         * The start offset of MPEG header
         */
        public int mOffset;

        /**
         * mCount and mSize stay -1 until validate() gets as far as the size calculation.
         */
        int mCount; /* packet bytes count excluding the 4 header bytes */
        int mSize; /* packet size */
        public int mSamplerate; /* sample rate */
        public int mBitrate; /* bit rate */
        public int mVersion; /* MPEG version */
        public int mLayer; /* MPEG layer */
        private boolean mPadding; /* frame padding */

        public MPEGFrame() {
            mHdr = new int[4];
            mHdrBytes = 0;
        }

        /**
         * Reset header to an initial state
         */
        public void reset() {
            // mOffset is also cleared here, so callers set it after reset().
            mCount = -1;
            mSize = -1;
            mSamplerate = -1;
            mBitrate = -1;
            mLayer = -1;
            mVersion = -1;
            mOffset = -1;

            mPadding = false;
            mValid = false;

            mHdr[0] = mHdr[1] = mHdr[2] = mHdr[3] = 0;
            mHdrBytes = 0;
        }

        /**
         * Test of collected header contains valid MPEG header
         */
        public void validate() {
            // Expects all four mHdr bytes to be filled in. On an early return, fields computed
            // before the rejection keep their values.
            mValid = true;

            // Frame sync is eleven set bits: all of byte 0 and the top three bits of byte 1.
            if (mHdr[0] != 0xff) {
                /* invalid first option */
                mValid = false;
                return;
            }

            if ((mHdr[1] & 0xe0) != 0xe0) {
                /* invalid second option */
                mValid = false;
                return;
            }

            /* get MPEG version */
            int byte1 = mHdr[1];
            // Bits 4-3 of byte 1. The result indexes SAMPLERATES rows (0 v1, 1 v2, 2 v2.5) and SPF
            // columns; code 1 is rejected.
            int version = (byte1 & 0x18) >> 3;
            switch (version) {
            case 0:
                mVersion = 2; /* MPEG v2.5 */
                break;
            case 1:
                mVersion = -1; /* invalid MPEG version */
                break;
            case 2:
                mVersion = 1; /* MPEG v2 */
                break;
            case 3:
                mVersion = 0; /* MPEG v1 */
                break;
            }

            /* get MPEG layer */
            int layer = (byte1 & 0x06) >> 1;
            // Bits 2-1 of byte 1, mapped to 0 for Layer1 up to 2 for Layer3; code 0 is rejected.
            switch (layer) {
            case 0:
                mLayer = -1; /* invalid layer */
                break;
            case 1:
                mLayer = 2; /* layer 3 */
                break;
            case 2:
                mLayer = 1; /* layer 2 */
                break;
            case 3:
                mLayer = 0; /* layer 1 */
                break;
            }

            if (mVersion == -1 || mLayer == -1) {
                /* invalid version or layer */
                mValid = false;
                return;
            }

            /* get frame bitrate */
            int byte2 = mHdr[2];
            int bitrate = (byte2 & 0xf0) >> 4;
            bitrate &= 0x0f;

            /* bitrate table row for version and layer */
            int bitratev = mVersion == 0 ? mLayer : (mLayer == 0 ? 3 : 4);
            // Indexes 0 and 15 hold -1, so mBitrate becomes -1000 and the header is rejected below.
            mBitrate = BITRATES[bitratev][bitrate] * 1000;

            /* get samplerate */
            int sample = (byte2 & 0xc) >> 2;

            /* applyibg specifications */
            if (mBitrate <= 0 || sample == 3) {
                // invalid bitrate of invalid sample rate ? weird.
                mValid = false;
                return;
            }

            // sample is 0..2 here because 3 was rejected above.
            mSamplerate = SAMPLERATES[mVersion][sample];
            mPadding = (byte2 & 0x2) == 0x2;

            /* calculate frame size */
            float size = mBitrate * SPF[mLayer][mVersion] / 8;
            // The integer product is divided by 8 before the float division. Example: MPEGv1
            // Layer3 at 128 kbps and 44100 Hz gives 128000*1152/8 = 18432000, /44100 = 417.96,
            // truncated to 417, or 418 with padding. A Layer1 padding slot is 4 bytes.
            size /= (float) mSamplerate;
            mSize = (int) (size + (mPadding ? (mLayer == 0 ? 4f : 1f) : 0f));
            // For a 418-byte frame, mCount is 414.
            mCount = mSize - 4; /* size excluding 4 header bytes */
        }
    }

    StreamTester() {
    }

    /**
     * Test an input data inside of specific buffer
     * 
     * @param mpegbuffer
     *            - buffer with new input data
     * @param size
     *            - length of valid inputs in mpgbuffer
     */
    public void probeStream(byte[] mpegbuffer, int size) {
        // Only a reference to the caller's array is kept. Results are reset on each call, and no
        // partial header is carried over to the next buffer.
        mBuf = mpegbuffer;
        mBufSize = size;

        mStartOffset = -1;
        mEndOffset = -1;

        int bytepos;
        int framelen = -1;
        boolean startfound = false;

        /* list of previous MPEG frames headers */
        ArrayList<MPEGFrame> frameheaders = new ArrayList<MPEGFrame>();
        bytepos = 0;
        MPEGFrame mfr = new MPEGFrame();
        mfr.reset();
        while (bytepos < size) {
            // The mask gives 0..255, because Java bytes are signed and 0xff would read as -1.
            int b = mpegbuffer[bytepos] & 0xff;

            /* update MPEG frames headers */
            int nframes = frameheaders.size();
            // Each byte advances every pending candidate. After a removal, i-- and the refreshed
            // nframes keep the next candidate from being skipped.
            for (int i = 0; i < nframes; i++) {
                MPEGFrame frame = frameheaders.get(i);
                if (frame.mHdrBytes == 1) {
                    /* check second byte of valid MPEG frame header */
                    if ((b & 0xe0) == 0xe0) {
                        // A 0xff byte here can also open a new candidate below, so overlapping
                        // candidates coexist.
                        frame.mHdrBytes = 2;
                        frame.mHdr[1] = b;
                    } else {
                        /* invalid header detected */
                        frameheaders.remove(i);
                        i--;
                        nframes = frameheaders.size();
                    }
                } else if (frame.mHdrBytes == 2) {
                    // Bytes 2 and 3 are taken unchecked; validate() decides on them.
                    frame.mHdrBytes = 3;
                    frame.mHdr[2] = b;
                } else if (frame.mHdrBytes == 3) {
                    frame.mHdrBytes = 4;
                    frame.mHdr[3] = b;

                    /* validate header */
                    frame.validate();
                    if (!frame.mValid) {
                        frameheaders.remove(i);
                        i--;
                        nframes = frameheaders.size();
                    } else {
                        /* try to find last frame before current */
                        int framestocheck = nframes - 1;
                        // Validated headers stay in the list with four bytes, so they serve as
                        // predecessors. A match needs a valid earlier header ending exactly here:
                        // a 418-byte frame at offset 10 pairs with a header at 428.
                        for (int j = framestocheck; j >= 0; j--) {
                            if (j == i) {
                                continue;
                            }
                            MPEGFrame fr = frameheaders.get(j);
                            if (fr.mOffset + fr.mSize == frame.mOffset
                                    && fr.mValid && fr.mSize > 0) {
                                Log.i("StreamTester", "Valid MPEG headers sequence found.");
                                Log.i("StreamTester", "Sample rate " + fr.mSamplerate + ", "
                                        + "bitrate " + fr.mBitrate);
                                startfound = true;
                                // The reported start is the earlier of the two linked frames.
                                mStartOffset = fr.mOffset;
                                framelen = frame.mSize;
                                break;
                            }
                        }
                        if (startfound) {
                            /*
                             * Now we have found two valid subsequent MPEG
                             * headers. Clean frames list
                             */
                            frameheaders.clear();
                            // Leaves only the inner loop; the check below ends the scan.
                            break;
                        }
                    }
                }

            }

            if (startfound) {
                return; /* leave outer while cycle */
            }

            /* we have not yet found valid mp3 beginning */
            if (b == 0xff) {
                /* potentially usefull bytes */
                MPEGFrame fr = new MPEGFrame();
                fr.reset();
                fr.mHdr[0] = b;
                fr.mHdrBytes = 1;
                // This offset is relative to the current buffer, not the whole stream.
                fr.mOffset = bytepos;
                frameheaders.add(fr);
            }
            // If the buffer ends without a linked pair, mStartOffset stays -1 and unfinished
            // candidates are discarded.
            bytepos++;
        }
    }

    /**
     * Return flag that last search was successful
     */
    public boolean isValidBuffer() {
        // False until probeStream() finds two consecutive valid headers, and false before any
        // probe.
        return mStartOffset >= 0;
    }

    /**
     * Return offset inside of last data buffer, where MPEG ADTS stream begins
     */
    public int getStartOffset() {
        return mStartOffset;
    }

}
