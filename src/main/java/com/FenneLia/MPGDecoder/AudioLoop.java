/*
 * Plays decoded PCM using two buffers that ping-pong with DecoderLoop through a shared Exchanger.
 * The thread trades its buffer for a filled one, writes it to an AudioTrack, and hands it back for
 * refilling. The constructor fixes one buffer length for both sides, and run stops and releases
 * the track when the thread is interrupted.
 */
package com.FenneLia.MPGDecoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.concurrent.Exchanger;

class AudioLoop extends Thread {
    private AudioTrack mAudioOutput;
    private DataBuffer mPlayBuffer;
    private Exchanger<DataBuffer> mAudioLoopExchanger; 
    private int mAudioOutputRate;
    private int mBufferSize;

    private static int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
    private static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    private final String TAG = "AudioLoop";

    public AudioLoop(DataBuffer playBuf, Exchanger<DataBuffer> exchanger) {
        super();

        mPlayBuffer = playBuf;
        mAudioLoopExchanger = exchanger;

        mAudioOutputRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        
        // Eight times the platform minimum. This one number is used as the track buffer size and
        // the array length.
        mBufferSize = AudioTrack.getMinBufferSize(mAudioOutputRate, CHANNEL_CONFIG, AUDIO_FORMAT) * 8;

        // Every buffer passed through the exchange must have this length, because each write sends
        // up to mBufferSize elements.
        if (playBuf.shortBuf.length != mBufferSize) {
            playBuf.adjustSize(mBufferSize);
            Log.d(TAG, String.format("bufsize of playbuf is adjusted to %d", mBufferSize));
        }

        Log.d(TAG, String.format("min buf size: %d", mBufferSize));
    }

    @Override
    public void run() {
        DataBuffer currentBuf = mPlayBuffer;

        try {
            // Get the first buffer from the decoder
            Log.d(TAG, "requsting buffer from decoder");
            currentBuf = mAudioLoopExchanger.exchange(currentBuf);
            Log.d(TAG, "obtained buffer from decoder");

            // Should be filled* with PCM data for the first time
            int bufrate = currentBuf.rate;
            int channels = currentBuf.channels;

            // If the decoder's buffer has the wrong length its samples are dropped: the array is
            // replaced by an empty one of mBufferSize and sent back, and playback starts with the
            // next filled buffer.
            if (currentBuf.shortBuf.length != mBufferSize) {
                currentBuf.adjustSize(mBufferSize);
                Log.d(TAG, String.format("decoder's bufsize adjusted to %d", mBufferSize));
                currentBuf = mAudioLoopExchanger.exchange(currentBuf);
            }

            Log.d(TAG, String.format("rate = %d, channels = %d", bufrate,channels));

            int channel_config = channels == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            mAudioOutput = new AudioTrack(AudioManager.STREAM_MUSIC, mAudioOutputRate, channel_config, AUDIO_FORMAT, mBufferSize, AudioTrack.MODE_STREAM);
            // The track is opened at the device's native rate, and this call then plays samples at
            // the stream's own rate, read once from the first buffer.
            mAudioOutput.setPlaybackRate(bufrate);
            mAudioOutput.play();

            // Each pass blocks in write until the samples are queued and then in exchange until
            // the decoder has the next buffer; an interrupt ends the wait in exchange with
            // InterruptedException, which leaves the loop and reaches release below.
            while (!Thread.currentThread().isInterrupted()) {
                mAudioOutput.write(currentBuf.shortBuf, 0, currentBuf.size);
                currentBuf = mAudioLoopExchanger.exchange(currentBuf);
            }
        
        } catch(InterruptedException e) {
        } catch(Exception e) { e.printStackTrace(); }

        if (mAudioOutput != null) {
            mAudioOutput.release();
        }
        Log.d(TAG, "terminated");
    }
}
