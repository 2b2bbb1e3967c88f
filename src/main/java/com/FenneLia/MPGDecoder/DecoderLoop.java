package com.FenneLia.MPGDecoder;

import android.util.Log;

import java.io.FileDescriptor;
import java.util.concurrent.Exchanger;

/* Decoder interface:
 *
 * Decoder(FileDescriptor fd)
 *
 *  readSamples(short[] buf): initiates decoding and pumps short [] buffer i.e. interleaved L-R channels
 *  returns the number of PCM elements in the buffer
 *
 * getRate():
 *  returns sampling rate in Hz of the PCM data
 *
 * getNumChannels():
 *  returns the number of channels in the stream
 *
 * dispose()
 */

class DecoderLoop extends Thread {
    final String TAG = "DecoderLoop";

    private Exchanger<DataBuffer> mAudioLoopExchanger;
    private Mpg123Decoder mDecoder;
    private FileDescriptor mPipeInputFD;
    private DataBuffer mDecoderBuf;

    public DecoderLoop(FileDescriptor in, DataBuffer buf, Exchanger<DataBuffer> exchanger) {
        super();

        mPipeInputFD = in;
        mAudioLoopExchanger = exchanger;
        mDecoderBuf = buf;
    }

    /**
     * Decodes from the pipe read end and hands each filled buffer to AudioLoop. Stops when
     * readSamples returns 0 or the thread is interrupted.
     */
    @Override
    public void run() {
        int nsamples;
        DataBuffer currentBuf;

        try {
            mDecoder = new Mpg123Decoder(mPipeInputFD);
        }
        catch (java.lang.IllegalArgumentException e) {
            Log.d(TAG, "Error creating decoder");
            return;
        }

        // Info about the stream
        mDecoderBuf.rate = mDecoder.getRate();
        // Only the first buffer carries stream info. AudioLoop reads rate and channels once, from
        // the first buffer it receives.
        mDecoderBuf.channels = mDecoder.getNumChannels();

        // Grab the first playBuf and preload it with PCM data
        for (currentBuf = mDecoderBuf; 
                  (nsamples = mDecoder.readSamples(currentBuf.shortBuf)) != 0 && !Thread.currentThread().isInterrupted(); ) {
            currentBuf.size = nsamples;
            try {
                // Blocks until AudioLoop takes this buffer. The buffer it returns is the one just
                // played, and the next loop pass refills it.
                currentBuf = mAudioLoopExchanger.exchange(currentBuf);
            } catch(InterruptedException e) {
                Log.d(TAG, "Interrupted");
                break;
            }
        }

        if (mDecoder != null)
            mDecoder.dispose();

        Log.d(TAG, "terminated by "  + (Thread.currentThread().isInterrupted() ? "interrupt" : "zero samples") );
    }
}
