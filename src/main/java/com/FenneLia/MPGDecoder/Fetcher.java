/*
 * Copies an internet audio stream into the pipe that the decoder reads. run loops until
 * interrupted. When disconnected, it resolves the URL and connects on a helper thread while
 * waiting on a latch. Once connected, it reads 16 KB chunks and writes them to the pipe, and a
 * failed read, an end of stream or a failed write drops back to reconnecting. Status text goes to
 * the owning StreamPlayer, and close releases the pipe and HTTP handles.
 */
package com.FenneLia.MPGDecoder;

import android.util.Log;

import com.FenneLia.AudioURLParser;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.CountDownLatch;

class Fetcher extends Thread
{
	private final String TAG = "Fetcher";
	private FileOutputStream mPipeOutStream = null;
	private InputStream mHttpStream = null;
	private HttpURLConnection mHttpConn = null;
	private String mUrl = null;
	private FileDescriptor mOutputFD = null;
	private FileChannel mOutputChannel = null;
	private StreamPlayer mParent;

	public Fetcher(StreamPlayer par, String url, FileDescriptor outFd) throws IOException
	{
		mParent = par;
		mUrl = url;
		mOutputFD = outFd;

		if (!outFd.valid())
		{
			throw new IOException("Invalid FileDescriptor passed to Stream");
		}

		mPipeOutStream = new FileOutputStream(outFd);
		mOutputChannel = mPipeOutStream.getChannel();
	}

	/**
	 * Releases the pipe output and then the HTTP stream and connection; each close failure is only
	 * logged, so the remaining handles are still released.
	 */
	public void close()
	{
		try
		{
			if (mOutputChannel != null)
			{
				try
				{
					mOutputChannel.close();
				}
				catch (IOException e)
				{
					Log.d(TAG, "Pipe output channel close failed");
				}
			}

			if (mPipeOutStream != null)
			{
				try
				{
					mPipeOutStream.close();
					mPipeOutStream = null;
				}
				catch (IOException e)
				{
					Log.d(TAG, "Pipe output stream close failed");
				}
			}

			if (mHttpStream != null)
			{
				try
				{
					mHttpStream.close();
					mHttpStream = null;
				}
				catch (IOException e)
				{
					Log.d(TAG, "HTTP input stream close failed");
				}
			}

			if (mHttpConn != null)
			{
				mHttpConn.disconnect();
				mHttpConn = null;
			}
		}
		catch (NullPointerException e)
		{
		}
	}

	@Override
	public void run()
	{
		byte[]    buf = new byte[16384];
		boolean connected = false;
		boolean firstread = false;
		ByteBuffer outBuf = ByteBuffer.wrap(buf);
		StreamTester streamTester = new StreamTester();

		for (; !Thread.currentThread().isInterrupted(); )
		{
			// Disconnected
			if (!connected)
			{
				if (mHttpConn != null)
				{
					mHttpConn.disconnect();
				}

				try
				{
					// The helper thread counts the latch down after a success and after each
					// caught failure, so await below returns once the attempt has ended; the
					// one-element array lets the anonymous Runnable report success back to this
					// thread.
					final CountDownLatch urlParseLatch = new CountDownLatch(1);
					final boolean[] isServerRespond = new boolean[]{ false };

					// URL parsing + HTTP connection
					new Thread(new Runnable()
					{
						public void run()
						{
							// The resolved address is read from the static AudioURLParser.realURL
							// after constructing a parser for mUrl; a null or empty result skips
							// the connection attempt.
							new AudioURLParser(mUrl);

							if (AudioURLParser.realURL != null && AudioURLParser.realURL.compareTo("") != 0)
							{
								try
								{
									mHttpConn = (HttpURLConnection)new URL(AudioURLParser.realURL).openConnection();
									// Only the connect wait is limited, to 5000 ms; with no read
									// timeout set, reads below wait as long as the connection
									// stays open.
									mHttpConn.setConnectTimeout(5000);
									mHttpConn.setDoInput(true);
									mHttpConn.setDoOutput(false);
									mHttpConn.connect();
									mHttpStream = mHttpConn.getInputStream();
									isServerRespond[0] = true;
								}
								catch (MalformedURLException e)
								{
									Log.d(TAG, "Invalid stream URL returned by AudioURLParser - '" + AudioURLParser.realURL + "'");
									mParent.setStatus("Invalid server address");
									urlParseLatch.countDown();
									return;
								}
								catch (IOException e)
								{
									mParent.setStatus("Connection to server failed");
									Log.d(TAG, "Connection to '" + mUrl + "' failed");
									urlParseLatch.countDown();
									return;
								}
								catch (NullPointerException e)
								{
									Log.d(TAG, "Interrupted");
								}
							}

							urlParseLatch.countDown();
						}
					}).start();

					urlParseLatch.await();

					// A missing or empty resolved URL, or a failed connection, leaves the flag
					// false, and the loop starts over with a new attempt.
					if (!isServerRespond[0])
					{
						mParent.setStatus("Connection to server failed");
						continue;
					}
				}
				catch (InterruptedException e)
				{
					Log.d(TAG, "URL Parsing interrupted, exiting", e);
					break;
				}
				catch (NullPointerException e)
				{
					Log.d(TAG, "Strange exception in Fetcher", e);
					break;
				}

				// Every new connection is probed again, since firstread sends its first chunk
				// through StreamTester.
				connected = true;
				firstread = true;
				mParent.setStatus("Connected");
			}

			// Connected
			int n;

			try
			{
				n = mHttpStream.read(buf);
			}
			catch (Throwable e)
			{
				Log.d(TAG, "Read failed");
				connected = false;
				continue;
			}

			// A read of -1 at end of stream, like any non-positive count, is treated as a lost
			// connection and triggers a reconnect.
			if (n > 0)
			{
				// Detect if we've connected to mpeg stream - do it on first read only.
				if (firstread)
				{
					firstread = false;
					streamTester.probeStream(buf, n);

					// Only a chunk that StreamTester accepts is forwarded, starting at its
					// reported offset so bytes before the detected stream start are skipped; e.g.
					// n = 16384 and offset 100 writes 16284 bytes. A rejected first chunk drops
					// the connection and tries again.
					if (streamTester.isValidBuffer())
					{
						int startOffset = streamTester.getStartOffset();

						// Dump the buffer.
						outBuf.limit(n);
						outBuf.rewind();

						try
						{
							mPipeOutStream.write(buf, startOffset, n - startOffset);
						}
						catch (IOException e)
						{
							Log.d(TAG, "Output to pipe failed", e);
							connected = false;
							continue;
						}
					}
					else
					{
						connected = false;
						continue;
					}
				}
				else
				{
					// Just keep pumping the buffer.
					outBuf.limit(n);
					outBuf.rewind();

					try
					{
						// outBuf wraps buf itself, so setting its limit to n and rewinding exposes
						// exactly the bytes just read without copying.
						mOutputChannel.write(outBuf);
					}
					catch (IOException e)
					{
						Log.d(TAG, "Output to pipe failed", e);
						connected = false;
						continue;
					}
				}
			}
			else
			{
				// Disconnect.
				connected = false;
			}
		}

		// Closing fetcher
		try
		{
			// Only the HTTP side is released on exit; the pipe stays open until close is called.
			if (mHttpStream != null)
			{
				mHttpStream.close();
				mHttpStream = null;
			}

			if (mHttpConn != null)
			{
				mHttpConn.disconnect();
				mHttpConn = null;
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "Closing connection on exit from Fetcher failed", e);
		}

		Log.d(TAG, "Finished");
	}
}
