package com.FenneLia.MPGDecoder;

/*
 * PCM data buffer for exchange between DecoderLoop and AudioLoop by means of java.util.concurrent.Exchanger
 */
class DataBuffer {
    public DataBuffer(int bufsize) {
        shortBuf = new short [bufsize];
    }

    /**
     * Replaces the array with a zeroed one of the new length. Earlier samples are lost.
     */
    public void adjustSize(int size) {
        shortBuf = new short [size];
    }

    public short[] shortBuf; // PCM data buffer
    public int size;         // number of PCM elements the decoder put in shortBuf
    public int rate;         // sampling rate in samples/sec
    public int channels;     // number of channels in the stream
}
