/*
 * Relays an MP3 stream from a remote URL to a local client through a socket on port 8000. The
 * constructor starts two threads. One is a feeder: once the latch releases it, it reads the remote
 * stream in 32768-byte blocks and puts each block, with its MD5 digest, on a queue of 25. The
 * other is a server that answers HEAD and GET with a 200 header declaring a fixed length. The
 * first GET counts the latch down; after that the server takes blocks, re-checks each digest and
 * writes until 1048576 bytes have gone out.
 */
package com.FenneLia;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class HTTPLocalServer 
{
	
	/**
	 * Opened by the first GET; the feeder waits on it before connecting, so nothing is downloaded
	 * until a client asks. With a count of one, later GETs find it already open.
	 */
	private CountDownLatch 				m_Latch 	= null;
	/**
	 * At most 25 filled blocks (819200 bytes); put() in the feeder waits when full and take() in
	 * the server waits when empty, so each side paces the other.
	 */
	private ArrayBlockingQueue<bufferElement>      m_Q 	= new ArrayBlockingQueue<bufferElement>(25);
	
	private HTTPServer  							m_serverThread 	  	= null;
	private HTTPFeeder								m_streamingThread 	= null;
	
	/**
	 * Shared by both threads; every use is reset() then digest() inside synchronized(m_MD5),
	 * because one instance keeps state between calls.
	 */
	MessageDigest	m_MD5 = null;
	
	/**
	 * One block handed from feeder to server: its bytes, their MD5 digest at enqueue time, and a
	 * sequence number from 0 that is only logged.
	 */
	private class bufferElement{
		public byte[] data;
		public byte[] md;
		public int    num;
	}
	
	// конструктор класса
	public HTTPLocalServer(String str_url)
	{
		// If MD5 is unavailable the constructor returns before any latch or thread exists; both
		// thread fields stay null, so exit() does nothing.
		try {
			m_MD5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e){
			Log.e("HTTPLocalServer", "Hash provider create error.");
			return;
		}
		m_Latch 	 = new CountDownLatch(1);
		m_serverThread = 	new HTTPServer();
		m_serverThread.init();
		m_serverThread.start();
		
		m_streamingThread = new HTTPFeeder();
		m_streamingThread.setRemoteURL(str_url);
		m_streamingThread.start();
		
	}
	
	
	public void exit()
	{
		// Each thread gets its exit flag set and an interrupt; the interrupt wakes a feeder
		// waiting in m_Latch.await() or m_Q.put().
		if(m_streamingThread != null && m_streamingThread.isAlive())
		{
			m_streamingThread.exit();
			m_streamingThread.interrupt();
		}
		
		if(m_serverThread != null && m_serverThread.isAlive())
		{
			m_serverThread.exit();
			m_serverThread.interrupt();
		}
	}
	
	// служебные классы
	private class HTTPFeeder extends Thread 
	{
		private final String classTag = "HTTPFeeder";
		private String 		 m_extUrl;
	
		private 	AtomicBoolean	m_exitFlag;
		
		// конструктор класса
		private  HTTPFeeder()
		{
			m_exitFlag = new AtomicBoolean(false);
		}
		
		/**
		 * Returns the response stream only when the type is audio/mpeg (in any case) and
		 * Content-Length is -1, i.e. no declared length. Any other answer is disconnected and null
		 * is returned. A null content type throws inside the try and also yields null.
		 */
		private InputStream connectToRemoteServer(String urlStr)
		{
			InputStream retIs = null;
			try { 
				URL url = new URL(urlStr); 
	            HttpURLConnection request = 
	              (HttpURLConnection) url.openConnection(); 
	            request.connect();
	            String cType = request.getContentType();
	            int cLength  = request.getContentLength();
	            if(cType.toLowerCase().compareTo("audio/mpeg") == 0 && cLength == -1)
	            	retIs = request.getInputStream(); 
	            else request.disconnect();
			}
			catch(Exception ex)
			{
				retIs 		  = null;
				Log.e(classTag, "Connection to MP3 server failed. Reason: "+ex.getMessage());
			}
			return retIs;
		}
		
		public void setRemoteURL(String _extUrl)
		{
			m_extUrl = _extUrl;
		}
		
		public void exit()
		{
			m_exitFlag.set(true);
		}
		
		@Override 
		public void run()
		{
			// An interrupt while waiting ends the thread without connecting.
			try { m_Latch.await(); } catch(InterruptedException ex) { return; }
			InputStream is = connectToRemoteServer(m_extUrl);
			// Each block is 32768 bytes, so 1048576 / 32768 = 32 blocks fill one response exactly.
			byte[] buf = new byte[16384*2];
			int	   p = 0;
			int    num = 0;
			int  len = buf.length;
			
			if(is != null)
			{	 
				while(!m_exitFlag.get())
				{
					// read() may return fewer bytes than asked, so p tracks how much of the block
					// is filled and each read asks only for the rest.
					int left = len-p;					
					
					try
					{
						// A return of -1 or any exception, including an interrupt during put(),
						// ends the loop and a partly filled block is not queued; a return of 0
						// just reads again.
						int n = is.read(buf,p,left);
                    
                    	if (n > 0) 
                    	{
                    		 
                    		p += n;
                        	// Reads of 20000 and then 12768 bytes take p to 20000 and then to
                        	// 32768, and only then is the block queued.
                        	if(p >= len)
                        	{
                        		bufferElement e = new bufferElement();
                        		e.data = buf;
                        		
                        		// вычисляем контрольную сумму
                        		synchronized(m_MD5)
                        		{
                        			m_MD5.reset();
                        			e.md = m_MD5.digest(buf);
                        		}
                        		e.num  = num;
                        		num++; 
                        		m_Q.put(e);
                        		// A fresh array replaces the queued one, so the feeder never
                        		// writes into bytes the server may still be sending.
                        		buf  = new byte[len];
                        		p    = 0;
                        	}
                   		 }
                    	else if (n < 0) break;
                	
					}
					catch(Exception ex) { break; }
				}
				try { is.close(); } catch(Exception ex) 
				{ }
			} else Log.e(classTag, "null InputStream returned by remote server.");
		}
		
	}
	
	private class HTTPServer extends Thread
	{
		/**
		 * Size of the served virtual file; both the Content-Length header and the per-GET byte cap
		 * use it.
		 */
		private final int virtualFileLength = 1048576;
		
		private final String classTag 	   = "HTTPServer"; 
		private ServerSocket m_localSocket = null;
		private Socket		 m_ioSocket	   = null;
		private int			 m_len;
		
		private AtomicBoolean m_exitFlag;
		
		private class HTTPReqData
		{
			public String method;
			public String abspath;
			public HashMap<String, String> headers;
			
			public HTTPReqData()
			{
				method = ""; 
				abspath= "";
				headers = new HashMap<String, String>();
				
			}
		}
		
		private HTTPServer()
		{
			m_localSocket = null;
			m_ioSocket	  = null;
			m_exitFlag    = new AtomicBoolean(false);
		}
		
		/**
		 * Looks only at the method prefix. 'GET / HTTP/1.0' gives GET; anything other than GET or
		 * HEAD leaves method empty and gets no reply. abspath and headers stay empty.
		 */
		private HTTPReqData parseMPlayerReq(String requestStr)
		{
			HTTPReqData res = new HTTPReqData();
			if(requestStr.startsWith("HEAD"))
			{ 
				res.method = "HEAD"; 
			}
			else if(requestStr.startsWith("GET")) 
			{
				res.method = "GET";
			}
			return res;
		}
		
		/**
		 * Formats the current time in US-English GMT form for both Date and Last-Modified, and
		 * ends each line with CRLF. On failure it returns an empty string, and the response goes
		 * out without these lines.
		 */
		private String getDateServerHeader()
		{
			String rt = "";
			try
			{
				SimpleDateFormat HTTPFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
				HTTPFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	        	String curDate = HTTPFormat.format(new Date());
	        	curDate +=" GMT";
	        	rt += "Date:"+curDate+"\r\n";
	    		rt += "Server: LocalServer 1.0\r\n"; 
	    		rt += "Last-Modified: "+curDate+"\r\n";
	    		rt += "Connection: close\r\n";
			}
            catch(Exception ex) { Log.e(classTag, "SimpleDateFormat object creation error. Reason: "+ex.getMessage()); }
            
            return rt;
		}
		
		
		private String  getFileHeaders()
		{ 
				   return "Content-Type: audio/mpeg\r\n" + 
				          "Content-Length: "+virtualFileLength+"\r\n";
		}
		
		private String getFailResponse()
		{
			String rt = "HTTP/1.0 404 Not Found\r\n";
		    
			rt += getDateServerHeader();
			rt += "Content-Length: 0\r\n";
			rt += "\r\n";
		    return rt;
		}
		
		private String getSuccessResponse()
		{
			String rt = "HTTP/1.0 200 OK\r\n";
			rt += getDateServerHeader();
			rt += getFileHeaders();    
			rt += "\r\n";
		    return rt; 
		}
				
		//инициализация сетевого уровня
		public void init()
		{
			try
			{
				// If the port cannot be opened, m_localSocket stays null; the first accept() in
				// run() then throws, and the thread ends.
				m_localSocket = new ServerSocket(8000);
			}
			catch(IOException ex){ Log.e(classTag, "Error creating server socket");  }   
		}
		
		public void exit()
		{
			// Closing the socket makes a waiting accept() throw, so run() returns through its
			// catch instead of waiting for another client.
			m_exitFlag.set(true);
			try { m_localSocket.close(); } catch (IOException ex) { }
			interrupt();
		}
		
		//реализация сереверной логики
		@Override 
		public void run()
		{
			String   requestText = new String();
			HTTPReqData req  = new HTTPReqData();
			
			while(!m_exitFlag.get())
			{
				Log.d(classTag, "Waiting for connection");
				InputStream  clStream = null;
				OutputStream svStream = null;
				try
				{ 
					// Serves one client at a time; the next accept() happens only after this
					// connection is served and closed.
					m_ioSocket = m_localSocket.accept();
					clStream   = m_ioSocket.getInputStream();
					svStream   = m_ioSocket.getOutputStream();
					
					// A single read of up to 1024 bytes is taken as the whole request, and an empty
					// read as no request.
					byte[] buf = new byte[1024];
					int    n = clStream.read(buf,0,buf.length);
					requestText = "";
					if(n > 0)
					{
						Log.d(classTag, Integer.toString(n)+"bytes read from client stream.");
						requestText = new String(buf,0,n);
						
						//дамп полученных данных
						Log.d(classTag, "Client stream content:");
						Log.d(classTag, requestText);
					}
					
				}
				catch(Exception ex)
				{
					Log.e(classTag, "Error processing connection");
					Log.e(classTag, "Reason: "+ex.getMessage());
					Log.e(classTag, "Stack trace:");
					ex.printStackTrace();
					return;
				}
				
				// преобразуем запрос к виду пригодному для обработки
				req = parseMPlayerReq(requestText);
				if(req.method.compareTo("HEAD") == 0)
				{
					try
					{
						String resp = getSuccessResponse();
						Log.d(classTag, "Response to 'HEAD' request: ");
						Log.d(classTag, resp);
						
						svStream.write(resp.getBytes());
					}
					catch(Exception ex){ Log.e(classTag, "Error on write response to HEAD into ServerSocket"); }
				} else if(req.method.compareTo("GET") == 0)
						{
							try
							{
								// Releases the feeder on the first GET; later calls do nothing,
								// since the count is already zero.
								m_Latch.countDown();
								svStream.write(getSuccessResponse().getBytes());
								m_len = 0;
								while(true) 
								{
									// take() removes the block, so a new client gets the stream
									// from where it currently is, not from its start.
									bufferElement tmpb = m_Q.take();
									Log.d(classTag, "buffer no "+tmpb.num+" received.");
									byte[] nextBuf 	   = tmpb.data;
									
									//проверяем на ошибки
									byte[] dg;
									synchronized(m_MD5)
									{
										m_MD5.reset();
										dg = m_MD5.digest(nextBuf);
									}
									boolean errorsFlag = false;
									// A digest mismatch is only logged; the block is still
									// written.
									if(dg.length != tmpb.md.length)
									{
										errorsFlag = true;
									} else
										for(int i = 0;i < dg.length;i++)
											if(dg[i] != tmpb.md[i])
											{ 
												errorsFlag = true;
												break;
											}
									if(errorsFlag)
										Log.e(classTag, "Different checksum on data buffer");
									
									int n	  	   = nextBuf.length;
									if(n > 0)
									{	
				    							// Trims a write that would pass the cap. With
				    							// 32768-byte blocks, the 32nd block brings m_len to
				    							// exactly 1048576, so nothing is trimmed and the
				    							// loop ends.
				    							if(m_len + n > virtualFileLength) n = virtualFileLength - m_len;
				    							svStream.write(nextBuf,0,n);
				    							
				    							Log.d(classTag, Integer.toString(n)+" bytes translated");
				    							m_len += n;
				    						
				    							if(m_len >= virtualFileLength)
				    							{
														Log.d(classTag, "File transfer completed");
														Log.d(classTag, Integer.toString(m_len)+" bytes translated");
														break;
												}
									}
								}
							}catch(Exception ex)
							 {
								// A client that closes early makes write() throw; this is logged,
								// the connection is closed below, and the server goes back to
								// accept().
								Log.e(classTag, "MP3 Stream translation error. Reason: "+ex.getMessage());
								ex.printStackTrace();
							 }
						}
				// Closes the streams and socket after every request, matching the Connection:
				// close header; an IOException here ends the server loop.
				try { 
				if(clStream != null) clStream.close();
				if(svStream != null) svStream.close();
  			if(m_ioSocket != null)  m_ioSocket.close(); } catch(IOException ex) { Log.e(classTag, "Error on cleaning streams"); break; }
			}	
		}
		
	}
	
	
}
