package com.FenneLia.MPGDecoder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.FenneLia.FenneLiaWidgetProvider;

import java.io.IOException;
import java.util.concurrent.Exchanger;

/**
 * The service for Mp3 stream player
 */
public class StreamPlayer extends Service {
    /* Application related defines */
    private static final String TAG = "StreamPlayer";

    /** Service oriented locals */
    private int mPlayerServiceState;

    /** List of attached callbacks */
    final RemoteCallbackList<IStreamPlayerCallback> mCallbacks = new RemoteCallbackList<IStreamPlayerCallback>();

    /** Buffers and sizes */
    final int BUFSIZE = 192 * 1024; /* 192Kb */

    /* The puller thread data */
    private String mServerUrl;

    /** Exchanger for connection between decoder and audioOutput threads */
    private Exchanger<DataBuffer> mDataBufExchanger;

    /** Puller thread object itself */
    private Fetcher mFetcherThread;

    /** Pipe that is used for puller-decoder data transfer */
    private NativePipeWraper mFetcherDecoderPipe;

    /** AudioOutput thread object itself */
    private AudioLoop mAudioOutputThread;

    /** Decoder thread object itself */
    private DecoderLoop mDecoderThread;

    /** Internal data buffer for AudioOutput thread */
    private DataBuffer playBuf;

    /** Internal data buffer for Decoder thread */
    private DataBuffer decoderBuf;

    /** Service states */
    final int ST_IDLE = 1; /* To set just Mp3 stream file */
    final int ST_INITIALIZED = 2; /* Mp3 stream file is set and buffers are prepared */
    final int ST_ERROR = 4; /* Error occured */
    final int ST_STARTED = 5; /* Playing Mp3 stream data */

    /**
     * beginBroadcast() and finishBroadcast() must always be paired. A callback whose process died
     * is skipped silently and does not stop the loop.
     */
    public void setStatus(String s) {
        final int sl = mCallbacks.beginBroadcast();
        for (int i = 0; i < sl; i++) {
            try {
                mCallbacks.getBroadcastItem(i).statusChanged(s);
            } catch (RemoteException e) {
            }
        }
        mCallbacks.finishBroadcast();
    }

    private IStreamPlayer.Stub mBinder = new IStreamPlayer.Stub() {

        @Override
        public void registerCallBack(IStreamPlayerCallback cb)
                throws RemoteException {
            // Null callbacks are ignored rather than registered.
            if (cb != null) {
                mCallbacks.register(cb);
            }
        }

        @Override
        public void unregisterCallBack(IStreamPlayerCallback cb)
                throws RemoteException {
            if (cb != null) {
                mCallbacks.unregister(cb);
            }
        }

        @Override
        public void setDataSource(String url) throws RemoteException {
            StreamPlayer.this.setDataSource(url);
        }

        @Override
        public void start() throws RemoteException {
            StreamPlayer.this.start();
        }

        @Override
        public void stop() throws RemoteException {
            StreamPlayer.this.stop();
        }

        @Override
        public void reset() throws RemoteException {
            StreamPlayer.this.reset();
        }

        @Override
        public boolean isStarted() throws RemoteException {
            return mPlayerServiceState == ST_STARTED;
        }
    };

    /**
     * Binds only when the intent action equals the IStreamPlayer class name. Any other action gets
     * null, so the bind is refused.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder res = null;
        String serviceName = IStreamPlayer.class.getName();

        Log.i(TAG, "Service class: " + serviceName
                + ", intent action: " + intent.getAction());
        
        if (serviceName.equals(intent.getAction())) {
            Log.i(TAG, "Binder returned");
            res = mBinder;
        }
        
        return res;
    }

    @Override
    public void onCreate() {
        // A load failure is only logged. The service still starts, but the first native pipe call
        // will then throw.
        try {
            System.loadLibrary("native_addon");
        } catch (UnsatisfiedLinkError ule) {
            Log.e(TAG, "Cannot load native MP3 decoder library");
        } catch (SecurityException se) {
            Log.e(TAG, "Native MP3 decoder library not loaded by security reasons.");
        }

        // Both buffers are allocated once per service instance and reused across every start/stop
        // cycle.
        playBuf = new DataBuffer(BUFSIZE);
        decoderBuf = new DataBuffer(BUFSIZE);
        mPlayerServiceState = ST_IDLE;

        Log.i(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        // Stop first, so the stored playerState is false if the threads shut down normally.
        stop();
        storeWorkState();
        Log.i(TAG, "onDestroy");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        String action = intent.getAction();
        if (action.compareTo("com.FenneLia.MPGDecoder.IStreamPlayer.Play") == 0) {
            if (intent.hasExtra("com.Fennelia.MPGDecoder.IStreamPlayer.URL")) {
                String url = intent.getStringExtra("com.Fennelia.MPGDecoder.IStreamPlayer.URL");
                Log.i(TAG, "onStart() - 'Play' Action - url is '" + url);
                // Takes effect only in ST_IDLE. In any other state the previous URL is kept, and
                // start() replays that URL.
                setDataSource(url);
                start();
            }
        } else if (action.compareTo("com.FenneLia.MPGDecoder.IStreamPlayer.Stop") == 0) {
            Log.i(TAG, "onStart() - 'Stop' Action");
            stop();
        }
    }

    /**
     * Sets URL of Mp3 resourse
     * 
     * @param url
     *            URL of resource
     */
    public void setDataSource(String url) {
        // State flow: IDLE -> INITIALIZED (setDataSource) -> STARTED (start) -> INITIALIZED
        // (stop). reset() returns to IDLE from either.
        if (mPlayerServiceState != ST_IDLE) {
            /* not in target state. Do nothing. */
            Log.d(TAG, "calling setDataSource in non idle mode - ignoring");
        } else {
            mServerUrl = url;
            mPlayerServiceState = ST_INITIALIZED;
        }
    }

    /**
     * Starts playing Mp3 stream data on speaker.<br>
     * After a new Mp3 stream source set you must first call this method.
     */
    public void start() {
        if (mPlayerServiceState == ST_INITIALIZED) {

            // A new pipe and exchanger are created on every start, because stop() disposes the
            // pipe and drops the exchanger.
            mFetcherDecoderPipe = new NativePipeWraper();

            // The decoder and audio threads swap DataBuffers through this exchanger, so each
            // thread holds exactly one buffer at a time.
            mDataBufExchanger = new Exchanger<DataBuffer>();

            /* create play thread */
            mAudioOutputThread = new AudioLoop(playBuf, mDataBufExchanger);
            mAudioOutputThread.setName("mp3.audioloop");

            /* creat decode thread */
            mDecoderThread = new DecoderLoop(mFetcherDecoderPipe.in, decoderBuf, mDataBufExchanger);
            mDecoderThread.setName("mp3.decoderloop");

            /* create fetcher thread */
            try {
                // The fetcher is created and started first because its constructor can throw
                // IOException. On failure the pipe is disposed, the decoder and audio threads never
                // start, the state stays INITIALIZED, and the state store and widget update below
                // are skipped.
                mFetcherThread = new Fetcher(this, mServerUrl, mFetcherDecoderPipe.out);
                mFetcherThread.setName("mp3.fetcher");
                mFetcherThread.start();
            } catch (IOException ioe) {
                setStatus("Internal player service error");
                mFetcherDecoderPipe.dispose();
                return;
            }

            /* start decode thread */
            mDecoderThread.start();

            /* start play thread */
            mAudioOutputThread.start();

            mPlayerServiceState = ST_STARTED;
        } else {
            Log.d(TAG, "calling start in wrong mode - ignoring");
        }
        
        // This is also reached when start was ignored because the state was wrong.
        storeWorkState();
        FenneLiaWidgetProvider.setState(this, false, true);
    }

    /** Stops playing Mp3 stream data on speaker */
    public void stop() {
        // Threads are shut down consumer first: audio output, then the decoder, then the fetcher
        // that feeds them.
        if (mPlayerServiceState == ST_STARTED) {
            if (mAudioOutputThread != null) {
                if (mAudioOutputThread.isAlive()) {
                    Log.d(TAG, "Interrupting audioLoop");
                    mAudioOutputThread.interrupt();

                    try {
                        Log.d(TAG, "Wait while audioLoop finish");
                        mAudioOutputThread.join();
                    } catch (InterruptedException e) {
                        Log.w(TAG, "pause() interrupted when waiting for audioLoop finish",
                                e);
                        // Returning here leaves the state as ST_STARTED, and the decoder and
                        // fetcher keep running.
                        return;
                    }

                    // The reference is cleared only for a thread that was still alive. A finished
                    // thread object is replaced on the next start().
                    mAudioOutputThread = null;
                    Log.d(TAG, "audioLoop finished");
                }
            }
            if (mDecoderThread != null) {
                if (mDecoderThread.isAlive()) {
                    Log.d(TAG, "Interrupting decoderLoop");
                    mDecoderThread.interrupt();

                    /*
                     * as data input source decoder thread may be inside
                     * blocking native code, that doesn't react on interruption.
                     * we must forcibly close pipe to provide possibility to
                     * correctly finish thread execution in this blocked call.
                     */
                    try {
                        if (mFetcherDecoderPipe != null) {
                            // The pipe is disposed before join(), otherwise the join could wait
                            // forever on a decoder blocked in native reading.
                            mFetcherDecoderPipe.dispose();
                            mFetcherDecoderPipe = null;
                        }
                    } catch (Throwable e) {
                        Log.d(TAG, "Throwable on disposing pipe", e);
                    }

                    try {
                        Log.d(TAG, "Wait while decoderLoop finish");
                        mDecoderThread.join();
                    } catch (InterruptedException e) {
                        Log.w(TAG, "pause() interrupted when waiting for decoderLoop finish", e);
                    }

                    mDecoderThread = null;
                    Log.d(TAG, "decoderLoop finished");
                }
            }
            if (mFetcherThread != null) {
                if (mFetcherThread.isAlive()) {
                    Log.d(TAG, "Interrupting fetcher");
                    mFetcherThread.interrupt();

                    try {
                        Log.d(TAG, "Wait while fetcher finish");
                        mFetcherThread.join();
                        // The fetcher is closed only after its thread has ended, so it is no
                        // longer in use.
                        mFetcherThread.close();
                    } catch (InterruptedException e) {
                        Log.w(TAG, "pause() interrupted when waiting for fetcher finish", e);
                    } catch (NullPointerException ex) {
                        Log.w(TAG, "strange exception in StreamPlayer",
                                ex);
                    }

                    mFetcherThread = null;
                    Log.d(TAG, "fetcher finished");
                }
            }
            // A decoder that ended on its own left the pipe open.
            if (mFetcherDecoderPipe != null) {
                mFetcherDecoderPipe.dispose();
                mFetcherDecoderPipe = null;
            }
            // Going back to INITIALIZED keeps mServerUrl, so start() can be called again without
            // setDataSource().
            mDataBufExchanger = null;
            mPlayerServiceState = ST_INITIALIZED;
        } else {
            Log.d(TAG, "calling stop in wrong mode - ignoring");
        }
    }

    /**
     * Persists only whether playback is running. commit() writes synchronously on the calling
     * thread.
     */
    private void storeWorkState() {
        SharedPreferences sharedPrefs = getSharedPreferences(this.getPackageName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPrefs.edit();

        ed.putBoolean("playerState", mPlayerServiceState == ST_STARTED);
        ed.commit();
    }

    /**
     * Clears Mp3 stream source previously set.
     */
    public void reset() {
        // From ST_STARTED it stops first; from ST_INITIALIZED, too, it returns to ST_IDLE, so a
        // following setDataSource() takes effect.
        if (mPlayerServiceState == ST_STARTED || mPlayerServiceState == ST_INITIALIZED) {
            stop();
            mPlayerServiceState = ST_IDLE;
        }
        
        storeWorkState();
        FenneLiaWidgetProvider.setState(this, true, false);
    }

}
