/*
 * Streams audio from an HTTP source by cutting it into fragments of up to 32768 bytes, which are
 * written alternately to two cache files and played by two MediaPlayer instances. Connecting,
 * loading and state changes all run as messages on this thread's looper. A separate Player thread
 * waits on two latches in turn and starts whichever player is due, then schedules a timer task for
 * that fragment's duration. When a fragment's time is up, its task releases the other player's
 * latch and asks the looper to refill the buffer just played. An announce URL is played first
 * unless it is empty, then the stream address given by AudioURLParser; each failure restarts
 * through SWITCHTONEXT and START, and the external handler is told when to show or hide the
 * buffering text and when to show a button.
 */
package com.FenneLia;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * m_MessageProcessor is created only in onLooperPrepared, so the thread must be started before
 * exit() is called; the constructor only sets fields and posts to the external handler.
 */
public class PlayThreadMain2 extends HandlerThread
	implements Handler.Callback
{
	private static final String classTag = "PlayThreadMain2";	
    // Стандартные файлы. 
    private final String BUFFER1 = "b1.dat";
    private final String BUFFER2 = "b2.dat";
    // Коды сообщений
    private final int P1_OK = 0;
    private final int P2_OK = 1; 
    private final int P1_ERR = 2;
    private final int P2_ERR = 3;
    private final int STOP = 4;
    private final int START = 5;
    private final int SWITCHTONEXT = 6;
    /**
     * Bytes per fragment, which is also the size of m_ReceiveBuffer, so one load writes at most
     * this many bytes to a buffer file.
     */
    private final int BUFFERSIZE = 32768;
    // Объекты, используемые потоками
    private Player m_InnerPlayer = null;
    
    // Параметры
    private Context m_Ctx = null;
    private URLConnection m_Conn = null;
    private InputStream m_Is;
    /**
     * m_StreamLength is the connection's content length, or -1 when it is unknown. m_StreamCount
     * sums the bytes read, and it is reset and advanced only when the length is known.
     */
    private int m_StreamCount;
    private int m_StreamLength;
    /**
     * True from opening a connection until its first fragment loads, so that this first load also
     * gives latch 0 its extra count and starts filling buffer 1 at once.
     */
    private boolean m_isStartingURL;
    private Handler m_MessageProcessor = null;
    private Handler m_ExtHandler = null;
    /**
     * Set by loadFragment when a known-length stream has been read to its end; the next refill
     * request consumes it, as handleMessage explains.
     */
    private boolean m_IsAnnounceNearComplete = false;
    private String m_AnnounceURL;
    private boolean m_IsAnnounceFinish;
    private String m_StreamURL;
    private String m_CurrentURL;
    
	/**
	 * The players and buffer files alternate: index 0 plays while index 1 is being filled, and
	 * then they swap.
	 */
	private MediaPlayer[] m_Players = new MediaPlayer[2];
    private Object[] m_Prepare = new Object[2];
    /**
     * Both loads share this buffer; loads run only on the looper thread and one at a time, so they
     * never use it together.
     */
    private byte m_ReceiveBuffer[] = new byte[BUFFERSIZE];
    private File[] m_BuFile = new File[2];  
    private Timer m_Timer = new Timer(true);
    /**
     * A new task is built on every load because a TimerTask can be scheduled only once.
     */
    private TimerTask[] m_TTask = new TimerTask[2];
    /**
     * Durations in milliseconds from MediaPlayer.getDuration(), used as the delays of the matching
     * timer tasks.
     */
    private int[] m_FragmentLength = new int[2];
    /**
     * Latch i gates the start of player i. Each latch is created with count 2: one count comes
     * when its buffer is loaded and one when the previous fragment's time runs out.
     */
    private CountDownLatch[] m_Latches = new CountDownLatch[2];
        
    private PowerManager m_Pm = null;
    private PowerManager.WakeLock m_Wl = null;
    /**
     * Bytes written to each buffer on its latest load, kept for the log when a buffer is not ready
     * in time.
     */
    private int[] m_LoadedBytes = new int[] {0,0};
        
    
    /**
     * Stores the handlers and URLs and places both buffer files in the app cache directory; the
     * connection is not opened until START.
     */
    public PlayThreadMain2(Handler extHandler, Context ctx, String AnnUrl, String StreamUrl, TextView debugTextView)
    {
    	super("PlayThreadMain2");

    	m_ExtHandler = extHandler;
    	// SHOWTEXT_BUF is also sent when one buffer runs out before the other is ready.
    	Message m = m_ExtHandler.obtainMessage();
    	m.arg1 = PlayRadioActivity.SHOWTEXT_BUF;
    	m.sendToTarget();
    	m_IsAnnounceFinish = false;
    	m_StreamURL = StreamUrl;
    	m_AnnounceURL = AnnUrl;
    	// An empty announce URL skips the announce, so SHOWBUTTON_ID is sent at once, just as when the
    	// announce ends.
    	if(AnnUrl.compareTo("") == 0)
    	{
    		m_IsAnnounceFinish = true;
    		if(m_ExtHandler != null)
    		{
    			m = m_ExtHandler.obtainMessage();
    			m.arg1 = PlayRadioActivity.SHOWBUTTON_ID;
    			m.sendToTarget();
    		}
    	}
    	m_Ctx = ctx;
        m_Prepare[0] = new Object();
        m_Prepare[1] = new Object();
        m_BuFile[0] = new File(ctx.getCacheDir(), BUFFER1);
        m_BuFile[1] = new File(ctx.getCacheDir(), BUFFER2);
    }
    
    
    /**
     * Tears down one playback run. It cancels both timer tasks and the timer, interrupts the
     * Player thread so it leaves its await, closes the HTTP stream and stops and releases both
     * players. A cancelled Timer takes no new tasks, so START creates a new one right after this
     * call.
     */
    private void stopPlayerThread()
    {
        if(m_TTask[0] != null) m_TTask[0].cancel();
        if(m_TTask[1] != null) m_TTask[1].cancel();
        m_Timer.purge();
        m_Timer.cancel();
        
        if((m_InnerPlayer != null)&&(m_InnerPlayer.isAlive()))
        {
        	m_InnerPlayer.interrupt();
        	m_InnerPlayer = null;
        }
        if(m_Is != null)
        {
        	try{m_Is.close();} catch (Exception e) {}
        	m_Is = null;
        	m_Conn = null;
        }
        if(m_Players[0] != null)
        {
        	// release() runs whether or not the player was playing; an IllegalStateException from
        	// either call is only logged.
        	try
        	{
        		if(m_Players[0].isPlaying())
        		{
        			m_Players[0].stop();
        		}
        		m_Players[0].release();
        	}
        	catch(IllegalStateException e)
        	{
        		Log.w(classTag, "Illegal state exception throws on release mediaplayer[0]");
        	}
        }
        if(m_Players[1] != null)
        {
        	try
        	{
        		if(m_Players[1].isPlaying())
        		{
        			m_Players[1].stop();
        		}
        		m_Players[1].release();
        	}
        	catch(IllegalStateException e)
        	{
        		Log.w(classTag, "Illegal state exception throws on release mediaplayer[1]");
        	}
        }    	
    }

	/**
	 * Runs on this thread's looper, so loads, connection setup and state changes never overlap
	 * each other; only the timer tasks and the Player thread run elsewhere. It always returns
	 * true, so every message counts as handled.
	 */
	@Override
	public boolean handleMessage(Message msg) 
	{
		Message m;
		switch(msg.what)
        {
        	case P1_OK:
        	case P1_ERR:
        		// Once a known-length stream has been read fully, the next buffer request comes as its
        		// final fragment starts and loads nothing; the one after it, sent as that fragment
        		// ends, moves on.
        		if(m_IsAnnounceNearComplete)
        		{
        			m_IsAnnounceNearComplete = false;
        			break;
        		}
        		// With a known length fully read, no data is left, so the source is treated as
        		// finished.
        		if(m_StreamLength != -1 && m_StreamCount >= m_StreamLength)
        		{
        			m = m_MessageProcessor.obtainMessage();
        			m.what = SWITCHTONEXT;
        			m.sendToTarget();
        			break;
        		}
            	// A failed load, whether from a read that stalls past the watchdog or from a file
            	// or player error, drops this run and restarts through SWITCHTONEXT.
            	if (loadFragment(0) == false)
            	{
            		Log.w(classTag, "loadFragment[0] failed");
        			m = m_MessageProcessor.obtainMessage();
        			m.what = SWITCHTONEXT;
        			m.sendToTarget();
            	}
            	else
            	{
	                // A fresh connection has no finished fragment to give latch 0 a count, so
	                // latch 0 is also counted down here. Together with the count-down at the end
	                // of this case, that takes it from 2 to 0 and player 0 starts. P2_OK then
	                // fills buffer 1 at once instead of waiting for fragment 0 to end.
	                if(m_isStartingURL == true)
	                {
	                    m_isStartingURL = false; 
	                    m_Latches[0].countDown();        // Первый селект осуществлен и можно запускать плеер
	                    m = m_MessageProcessor.obtainMessage();
	                    m.what = P2_OK;
	                    m.sendToTarget();
	                }
	                // Расчитываем время по количеству данных
	                m_FragmentLength[0] = m_Players[0].getDuration();
	                // This task is built before latch 0 is released, so the Player thread finds
	                // this load's task when it schedules it.
	                m_TTask[0] = new TimerTask()
	                {
	                    public void run()
	                    {
	                        // Переключаем плеер
	                        this.cancel();
	                        // The count is checked before counting down, so 2 means buffer 1 is not
	                        // loaded yet; the reload is posted last, because it replaces latch 1.
	                    	if(m_Latches[1].getCount() > 1)
	                    	{
	                    		Log.w(classTag, "Buffer[1] not ready while buffer[0] exhausted");
	                    		Log.w(classTag,"size(buffer[1]) == " + m_LoadedBytes[1] +"bytes instead of "+ BUFFERSIZE);
	            				Message mx = m_ExtHandler.obtainMessage();
	            				mx.arg1 = PlayRadioActivity.SHOWTEXT_BUF;
	            				mx.sendToTarget();
	                    	}
	                        m_Latches[1].countDown();    // Теперь, правомочно запустить второй плэйер
	                        Message m = m_MessageProcessor.obtainMessage();
	                        m.what = P1_OK;
	                        m.sendToTarget();
	                   }
	                };
	                // The P2_OK posted above is handled only after this case returns, so it counts
	                // down the latch made here. Example: if buffer 1 loads first, the count drops
	                // to 1; when this task fires it drops to 0, and player 1 starts as fragment 0
	                // ends.
	                m_Latches[1] = new CountDownLatch(2);
	                m_Latches[0].countDown();    // Запускаем первый плэйер
            	}
                break;
			// Mirrors the buffer 0 case with the indices swapped, except that a fresh connection
			// is never started here.
			case P2_OK:
			case P2_ERR:
				if(m_IsAnnounceNearComplete)
        		{
        			m_IsAnnounceNearComplete = false;
        			break;
        		}
        		if(m_StreamLength != -1 && m_StreamCount >= m_StreamLength)
        		{
        			m = m_MessageProcessor.obtainMessage();
        			m.what = SWITCHTONEXT;
        			m.sendToTarget();
        			break;
        		}
				if (loadFragment(1) == false)
				{
            		Log.w(classTag, "loadFragment[1] failed");
        			m = m_MessageProcessor.obtainMessage();
        			m.what = SWITCHTONEXT;
        			m.sendToTarget();
				}
				else
				{
					// Расчитываем время по количеству данных
					m_FragmentLength[1] = m_Players[1].getDuration();
					// This task checks the count before counting down, so a count of 2 means
					// buffer 0 has not been reloaded yet. The reload is posted last, because it
					// replaces latch 0.
					m_TTask[1] = new TimerTask()
					{
					    public void run()
					    {
					        // Переключаем плеер
					        this.cancel();
		                	if(m_Latches[0].getCount() > 1)
		                	{
		                		Log.w(classTag, "Buffer[0] not ready while buffer[1] exhausted");
		                		Log.w(classTag,"size(buffer[0]) == " + m_LoadedBytes[0] +"bytes instead of "+ BUFFERSIZE);
		        				Message mx = m_ExtHandler.obtainMessage();
		        				mx.arg1 = PlayRadioActivity.SHOWTEXT_BUF;
		        				mx.sendToTarget();
		                	}
					        m_Latches[0].countDown();  // Время первого вышло и второй, если уже готов, нужно запускать
					        Message m = m_MessageProcessor.obtainMessage();
					        m.what = P2_OK;
					        m.sendToTarget();
					   }
					};
					m_Latches[0] = new CountDownLatch(2);
					m_Latches[1].countDown();      // Второй готов. Если время первого вышло, его нужно запускать
				}
			    break;
			// Quitting the looper ends this thread after this message, and the wake lock taken in
			// onLooperPrepared is released here.
			case STOP:
				stopPlayerThread();
				getLooper().quit();
				m_Wl.release();
				m_Wl = null;
				m_Pm = null;
				break;
			// Every run starts by tearing down the previous one, so START also retries a failed
			// source. Latch 0 gets count 2, and both counts come from the handling of the first
			// P1_OK.
			case START:
				stopPlayerThread();
				m_Timer = new Timer(true);
				m_Latches[0] = new CountDownLatch(2);
		        // The Player thread starts before the connection is opened and blocks on latch 0.
		        // If opening fails, it stays blocked until the next START interrupts it.
		        m_InnerPlayer = new Player();
		        m_InnerPlayer.setPriority(Thread.MAX_PRIORITY);
		        m_InnerPlayer.start();
		        // Строим HTTP коннекшн
	        	if(m_IsAnnounceFinish)
	        	{
	        		// Отпарсить m_StreamURL
	        		new AudioURLParser(m_StreamURL);
	        		m_CurrentURL = AudioURLParser.realURL;
	        	}
	        	else
	        	{
	        		m_CurrentURL = m_AnnounceURL;
	        	}
    			try
    			{
                	// Any failure to open or connect, a malformed URL included, restarts through
                	// SWITCHTONEXT.
                	m_Conn = (new URL(m_CurrentURL)).openConnection();
                	m_Conn.setDoInput(true);
                	m_Conn.setDoOutput(false);
                	m_Conn.setUseCaches(false);
                	m_Conn.setAllowUserInteraction(false);
                    m_Conn.connect();
    			}
                catch(Exception e)
                {
            		Log.w(classTag, "Open connection failed. Reason: "  + e.getMessage());
        			m = m_MessageProcessor.obtainMessage();
        			m.what = SWITCHTONEXT;
        			m.sendToTarget();
        			break;
                }
    			
                // When the length is -1, the end-of-stream checks are skipped and loading goes on
                // until a read stalls past the watchdog.
                m_StreamLength = m_Conn.getContentLength();
                if(m_StreamLength != -1) m_StreamCount = 0;
                try
                {
        			m_Is = m_Conn.getInputStream();
                }
                catch(IOException e)
                {
                	Log.w(classTag, "getInputStream() failed");
        			m = m_MessageProcessor.obtainMessage();
        			m.what = SWITCHTONEXT;
        			m.sendToTarget();
        			break;
                }
                // Posting P1_OK starts the fragment chain with buffer 0.
                m_isStartingURL = true;
                m = m_MessageProcessor.obtainMessage();
                m.what = P1_OK;
                m.sendToTarget();
				break;
			// START reconnects, and m_IsAnnounceFinish, which is set here before START is handled,
			// decides whether it opens the stream or the announce.
			case SWITCHTONEXT:
			    m = m_MessageProcessor.obtainMessage();
			    m.what = START;
			    // Only the first switch ends the announce, reports it and sends SHOWBUTTON_ID. Later
			    // switches restart the same stream, so a failing stream is retried.
			    if(m_IsAnnounceFinish == false)
			    {
			    	m_IsAnnounceFinish = true;
		    		AnnounceUsageSender asthread = new AnnounceUsageSender();
		    		asthread.setPriority(Thread.MIN_PRIORITY);
		    		asthread.setContext(m_Ctx);
		    		asthread.setAnnounceName(m_AnnounceURL);
					asthread.start();
					if(m_ExtHandler != null)
					{
						Message mx = m_ExtHandler .obtainMessage();
						mx.arg1 = PlayRadioActivity.SHOWBUTTON_ID;
						mx.sendToTarget();
					}
			    }
			    m.sendToTarget();
				break;
        }
        return true;
	}
    
    /**
     * Stops playback asynchronously by posting STOP to the looper.
     */
    public void exit()
    {
    	Message m = m_MessageProcessor.obtainMessage();
    	m.what = STOP;
    	m.sendToTarget();
    }
    
    /**
     * Читает из потока до BUFFERSIZE байт, сохраняет их в файл буфера
     * и подготавливает для него MediaPlayer.
     * @param mpi номер буфера и плеера (0 или 1)
     * @return true, если плеер подготовлен
     */
    private boolean loadFragment(int mpi)
    {
    	FileInputStream is;
    	FileOutputStream os;
    	
    	m_LoadedBytes[mpi] = 0;
    	int r,l;
    	boolean watchdog = false;
    	long watchdogStart = 0;
    	l = BUFFERSIZE;
    	
    	// Уведомляем внешний обработчик о загрузке фрагмента
    	Message mx = m_ExtHandler.obtainMessage();
    	// HIDETEXT_BUF is sent at the start of every load, including one that later fails.
    	mx.arg1 = PlayRadioActivity.HIDETEXT_BUF;
    	mx.sendToTarget();
            
    	try
        {
            os = new FileOutputStream(m_BuFile[mpi]);
        }
        catch(Exception e)
        {
            Log.w(classTag,"FileOutputStream ["+mpi+"] failed" + e.getMessage());
            return false;
        }
    	// Пытаемся получить BUFFERSIZE байт данных
    	// или меньше, если по какой-то причине это не удалось
        while (m_LoadedBytes[mpi] < BUFFERSIZE)
        {
            r = -1;
            try
            {
                r = m_Is.read(m_ReceiveBuffer, m_LoadedBytes[mpi], l);
            }
            catch (Exception e)
            {
            } 		// если поймали исключение, то прочитали r==-1
            // End of stream and read errors are handled alike. The first one starts a watchdog,
            // and reads are retried at once until data returns, which resets the watchdog, or
            // until more than 2000 ms pass, which fails the load and discards the bytes read so
            // far in this call.
            if(r == -1)
            {
            	Log.d(classTag, "read() from webstream returns -1");
            	if(watchdog == true)
            	{
            		long dt = System.currentTimeMillis() - watchdogStart;
            		if(dt > 2000)
            		{
            			Log.d(classTag, "Watchdog ok.");
            			try { os.close(); } catch (IOException e) { }
            			return false;
            		}
            		continue;
            	}
            	else
            	{
            		Log.d(classTag, "Watchdog started");
            		watchdog = true;
            		watchdogStart = System.currentTimeMillis();
            		continue;
            	}
            }
            else
            {
            	if(watchdog == true)
            	{
            		Log.d(classTag, "Watchdog reset, time=" + (System.currentTimeMillis() - watchdogStart));
            		watchdog = false;
            		watchdogStart = -1;
            	}
            }
            m_LoadedBytes[mpi] += r;
            // For a known-length source, reaching the length ends the load early with a short
            // fragment that is still written and played.
            if(m_StreamLength != -1)
            {
            	m_StreamCount += r;
            	if(m_StreamCount >= m_StreamLength)
            	{
            		m_IsAnnounceNearComplete = true;
            		break;
            	}
            }
            if (r < l)
            {
                l -= r;
            }
        }
        // Сбросим буфер на диск для MediaPlayer'а
        try
        {
            // Only the bytes actually read are written, so the last fragment of a source can be
            // shorter than BUFFERSIZE.
            os.write(m_ReceiveBuffer, 0, m_LoadedBytes[mpi]);
            os.close();
        }
        catch (Exception e)
        {
            return false;
        }
        try
        {
            is = new FileInputStream(m_BuFile[mpi]);
        }
        catch (Exception e)
        {
            Log.w(classTag,"FileInputStream["+mpi+"] failed" + e.getMessage());
            return false;
        }
        // Each fragment gets a new MediaPlayer, and any earlier player for this index is released
        // first.
        if (m_Players[mpi] != null)
        {
            m_Players[mpi].release();
            m_Players[mpi] = null;
        }
        m_Players[mpi] = new MediaPlayer();
        synchronized (m_Players[mpi])
        {
            m_Players[mpi].setAudioStreamType(AudioManager.STREAM_MUSIC);
            try
            {
                m_Players[mpi].setDataSource(is.getFD());
            }
            catch (Throwable e)
            {
                Log.w(classTag,"setDataSource["+mpi+"] failed");
                Log.w(classTag,"Exception type"+e.getClass().getName());
                Log.w(classTag,"Exception message"+e.getMessage());
                return false;
            }
            finally
            {
                // The player holds its own copy of the descriptor.
                try { is.close(); } catch (IOException e) { }
            }
            try
            {
                // prepare() is synchronous, so once it returns, handleMessage can read the
                // fragment's duration.
                m_Players[mpi].prepare();
            }
            catch(Throwable e)
            {
                Log.w(classTag,"prepare["+mpi+"] failed");
                Log.w(classTag,"Exception type" + e.getClass().getName());
                Log.w(classTag,"Exception message" + e.getMessage());
                return false;
            }
            int cPos = m_Players[mpi].getCurrentPosition();
            m_Players[mpi].seekTo(cPos);
            return true;
        }
	}
    
    /**
     * Runs on this thread once its looper exists. It takes a partial wake lock so the CPU keeps
     * running during playback, creates m_MessageProcessor with this object as callback and posts
     * the first START after 100 ms. Only STOP releases the lock.
     */
    protected void onLooperPrepared ()
    {
        m_Pm = (PowerManager)m_Ctx.getSystemService(Context.POWER_SERVICE);
        m_Wl = m_Pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
        m_Wl.acquire();
        m_MessageProcessor = new Handler(this);
        Message m = m_MessageProcessor.obtainMessage();
        m.what = START;
        m_MessageProcessor.sendMessageDelayed(m, 100);
    }
    
    /**
     * Waits for latch 0 and latch 1 in turn and starts the matching player, then schedules that
     * fragment's timer task for its duration. It reads m_Latches and m_TTask again on every pass,
     * so it uses the objects the looper thread has replaced in the meantime.
     */
    private class Player extends Thread implements Thread.UncaughtExceptionHandler
    {
        private final String classTag = "Player";
        @Override
        public void run()
        {
            boolean inf = true;
            while(inf == true)
            {
                try
                {
                    m_Latches[0].await();
                }
                catch (InterruptedException e)
                {
                    break;
                }
                try
                {
                	m_Players[0].start();
                	m_Timer.schedule(m_TTask[0], m_FragmentLength[0]);
                }
                catch(Throwable e)
                {
                	Log.w(classTag, "Interrupted Play[0] by unknown reason: " + e.getMessage());
                	break;
                }
                try
                {
                    m_Latches[1].await();
                }
                catch (InterruptedException e)
                {
                	inf = false;
                    break;
                }
                try
                {
                	m_Players[1].start();
                	m_Timer.schedule(m_TTask[1], m_FragmentLength[1]);
                }
                catch(Throwable e)
                {
                	Log.w(classTag, "Interrupted Play[1] by unknown reason: " + e.getMessage());
                	inf = false;
                }
            }
        }
        /**
         * Only logs the message of the throwable.
         */
        public void uncaughtException(Thread t, Throwable e)
        {
            Log.w(classTag, "Exception catches: " +  e.getMessage());
        }
    }
}
