/*
 * Resolves a starting address to a playable stream URL and stores it in the static realURL when
 * the object is built. processUrl follows HTTP redirects and the entries of PLS, ASX/WVX and M3U
 * playlists by calling itself, to a depth of at most five. mDeep is raised on entry and lowered on
 * most return paths. mRecursionBreak, once set by a call that goes past the limit, makes every
 * enclosing playlist loop return at once. A response counts as a stream when it is audio/mpeg with
 * no length or a length over 200,000,000 bytes.
 */
package com.FenneLia;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AudioURLParser
{

	private final String	classTag	= "AudioURLParser";

	private URL						m_Url			= null;
	private HttpURLConnection		m_Conn			= null;

	/**
	 * Static, so each new parser overwrites the result left by the previous one.
	 */
	public static String			realURL;

	private byte [] inputBuf = new byte [64];

	private String urlFromASX = "";
	
	public AudioURLParser(String begURL)
	{
		realURL = processUrl(begURL);
	}

	private int mDeep = 0;
	
	private final static int MAXDEEP = 5;
	
	/**
	 * Never reset, so after one over-deep branch the rest of this object's search unwinds.
	 */
	private boolean mRecursionBreak = false;
	
	/**
	 * Reads in 1024-byte chunks until end of stream. A read exception is treated as the end. The
	 * bytes are decoded with the platform default charset.
	 */
	private String readStreamContent(InputStream is)
	{
		byte [] b = new byte[1024];
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		
		while (true) {
			int n = -1;
			try {
				n = is.read(b, 0, b.length);
			} catch (Exception e) {
			}
			if (n == -1)
				break;
			bo.write(b, 0, n);
		}
		
		String result = new String(bo.toByteArray());
		
		try {
			bo.close();
		} catch (IOException e) {
		}
		
		return result;

	}
	
	
	/**
	 * One numbered playlist entry. len stays -1 when no Length line was seen, or when the line
	 * itself gives -1.
	 */
	private class PLSEntry {
		public String	file = new String("");
		public int len = -1;
	};
	
	
	private String [] getUrlFromPLS(InputStream plsContent) {
		String [] res = null;
		
		String pls = readStreamContent(plsContent);
		
		Pattern plsPattern1 = Pattern.compile("\\s*\\[playlist\\]");

		// The value is taken up to the first whitespace.
		Pattern plsPattern2 = Pattern.compile("\\s*(\\w+)\\s*=\\s*(\\S+)\\s*");
		
		Matcher m1 = plsPattern1.matcher(pls);
		
		TreeMap<Integer, PLSEntry> entries = new TreeMap<Integer, PLSEntry>();
		
		ArrayList<String> tags = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		
		
		if (m1.find()) {
			
			int p = m1.end();
			
			String pls2 = pls.substring(p);
			
			Matcher m2 = plsPattern2.matcher(pls2);
			
			while (m2.find()) {
				tags.add(m2.group(1));
				values.add(m2.group(2));
			}
			
		}

		int tagIndex = 0;
		for (int i = 0; i < tags.size(); i++) {
			
			String tag = tags.get(i).toLowerCase();
			String value = values.get(i);
			
			if (tag.startsWith("file") || tag.startsWith("length")) {
				
				if (tag.startsWith("file")) {
					tagIndex = Integer.parseInt(tag.substring(4));
				}
				else if (tag.startsWith("length")) {
					tagIndex = Integer.parseInt(tag.substring(6));
				}
				
				PLSEntry entry = entries.get(tagIndex);
				if (entry == null) {
					entry = new PLSEntry();
					entries.put(tagIndex, entry);
				}
				
				if (tag.startsWith("file")) {
					entry.file = value;
				}
				else if (tag.startsWith("length")) {
					entry.len = Integer.parseInt(value);
				}
			}
		}
		
		
		ArrayList<String> probes = new ArrayList<String>();
		
		for (PLSEntry entry : entries.values()) {
			if (entry.file.compareTo("") != 0 && entry.len == -1)
				probes.add(entry.file);
		}
		
		if (probes.size() != 0) {
			res = new String [probes.size()];
			probes.toArray(res);
		}
		
		return res;
		
	}

	private String [] getUrlsFromWinampPlaylist(String content)
	{

		int state = 0;
		int l = content.length();
		String [] res = null;
		int resIndex = 0;

		boolean loopExit = false;
		for (int i = 0; i < l && !loopExit; i++)
		{
			char c = content.charAt(i);

			switch (state)
			{
			// initial state
			case 0:
				if (c == '#')
				{
					state = 1;
				}
				else
				{
					if (c != ' ' && c != '\t' && c != '\r' && c != '\n')
					{
						if (res == null)
						{
							res = new String [1];
							res [0] = "";
							resIndex = 0;
						}
						else
						{
							// resIndex equals the number of finished addresses, so the array grows
							// by exactly one slot.
							String [] res2 = new String [resIndex + 1];
							System.arraycopy(res, 0, res2, 0, resIndex);
							res2 [resIndex] = "";
							res = res2;
						}
						state = 2;
						res [resIndex] += c;
					}
				}
				break;
			case 1:
				// comment lasts until end of line
				if (c == '\r' || c == '\n')
				{
					state = 0;
				}
				break;
			case 2:
				// end of line ends the URL
				if (c == '\r' || c == '\n')
				{
					state = 0;
					++resIndex;
				}
				else
				{
					res [resIndex] += c;
				}
				break;

			default:
				break;
			}

		}

		return res;

	}
	
	/**
	 * First tries the INI-style form, a "[Reference]" section with RefN=address lines. Otherwise
	 * the text is parsed as XML by ASXHandler.
	 */
	private String [] getUrlsFromASX(InputStream ASXContent) {
		String contentString = readStreamContent(ASXContent);
		
		Pattern p = Pattern.compile("\\s*\\[Reference\\]\\s*", Pattern.CASE_INSENSITIVE);
		// The group captures the rest of the line, because . stops at line terminators.
		Pattern p2 = Pattern.compile("Ref\\d+\\s*=\\s*(.+)", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(contentString);
		String [] rt;
		
		if (m.find())
		{
			ArrayList<String> results = new ArrayList<String>();
			int pos = m.end();
			String content2 = contentString.substring(pos);
			m = p2.matcher(content2);
			
			while(m.find()) {
				results.add(m.group(1));
			}
			
			if (results.size() > 0) {
				rt = new String [results.size()];
				results.toArray(rt);
				return rt;
			}
			
		}
		
		
		// On each line, the first opening tag name and the last closing tag name are lowercased
		// when they differ, so <Ref href="x"></REF> becomes <ref href="x"></ref> and the XML
		// parser accepts it. Lowercasing keeps the string length, so the matcher's old offsets
		// still fit the rewritten string.
		m = Pattern.compile("<(\\w+).*>.*<\\s*/(\\w+)\\s*>").matcher(contentString);
		
		while(m.find()) {
			String gr1 = m.group(1);
			String gr2 = m.group(2);
			
			if (gr1.compareTo(gr2) != 0) {
				gr1 = gr1.toLowerCase();
				gr2 = gr2.toLowerCase();
				
				int gstart1 = m.start(1);
				int gend1 = m.end(1);
				
				int gstart2 = m.start(2);
				int gend2 = m.end(2);
				
				contentString = contentString.substring(0, gstart1) + gr1.toLowerCase() + contentString.substring(gend1,gstart2) + gr2.toLowerCase() + contentString.substring(gend2);
				
			}
			
		}
		
		
		ASXHandler asxhandler = new ASXHandler();
		XMLReader xr = null;
		try {
			xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// внешние сущности не загружаем
			try {
				// If the parser rejects these features, the error is ignored and parsing goes on.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception e) {
			}
			xr.setContentHandler(asxhandler);
			xr.parse (new InputSource (new CharArrayReader(contentString.toCharArray())));
		}
		catch (Exception e) {
			
		}
		
		// Parse errors are swallowed, so any refs gathered before the error are still returned, or
		// null when there are none.
		rt = asxhandler.getRefs();
		return rt;
		
	}
	
	
	/**
	 * Returns the stream URL that was found. Returns "" when a 200 response is neither a stream
	 * nor a playlist that leads to one. Returns null on failure, on a non-http address, on a 4xx
	 * or 5xx code, or past the depth limit.
	 */
	private String processUrl(String url)
	{
		String nextUrl = "";
		String [] nextUrls = null;
		InputStream connStream = null;
		
		++mDeep;
		
		// The first call brings mDeep to 1, so a chain of six nested redirects or playlists makes
		// the sixth call stop here.
		if (mDeep > MAXDEEP) {
			--mDeep;
			mRecursionBreak = true;
			return null;
		}
		
		// Only schemes starting with "http" are followed, so a relative redirect target, or a
		// redirect without one, also ends here.
		if (url == null || !url.startsWith("http")) {
			--mDeep;
			return null;
		}
		
		int respCode;
		try
		{
			m_Url = new URL(url);
			m_Conn = (HttpURLConnection) m_Url.openConnection();
			m_Conn.setConnectTimeout(5000);
			m_Conn.setDoInput(true);
			m_Conn.setDoOutput(false);
			
			m_Conn.connect();
			
			respCode = m_Conn.getResponseCode();
		}
		catch (Exception ex)
		{
			Log.w(classTag, "connect() exception", ex);
			--mDeep;
			return null;
		}
		
		/*
		 *	Код 200 означает, что все нормально
		 *	Коды 400 и выше значат различные сообщения об ошибках
		 *	
		 */
		
		if (respCode >= 400)  {
			m_Conn.disconnect();
			--mDeep;
			return null;
		}
		
		// getResponseCode gives -1 when the reply is not valid HTTP, and such replies are read
		// like a 200.
		switch (respCode)
		{
		case 200:
		case -1:
			String encoding;
			int len;
			String type;
			try
			{
				connStream = m_Conn.getInputStream();
				len = m_Conn.getContentLength();
				type = m_Conn.getContentType();
				encoding = m_Conn.getContentEncoding();

				Log.v(classTag, "Processing URL \'" + url + "\'");
				Log.v(classTag, "Content-Length: "
						+ (len == -1 ? "undefined" : Integer.valueOf(len)));
				Log.v(classTag, "Content-Type: "
						+ ((type == null || type.compareTo("") == 0) ? "unknown" : type));
				Log.v(classTag, "Content-Encoding: "
						+ ((encoding == null || encoding.compareTo("") == 0) ? "unknown" : encoding));

			}
			catch (Throwable t)
			{
				if (connStream != null)
				{
					try
					{
						connStream.close();
					}
					catch (IOException e)
					{
					}
				}
				m_Conn = null;
				m_Url = null;
				--mDeep;
				return null;
			}

			// без типа содержимого дальше не идём
			if (type == null)
			{
				try
				{
					connStream.close();
				}
				catch (Exception e)
				{
				}
				m_Conn = null;
				m_Url = null;
				--mDeep;
				return null;
			}

			// если "audio/mpeg" и длина неизвестна или больше 200000000
			// (грубо говоря, больше 200mb), считаем это потоком
			if (type.toLowerCase().compareTo("audio/mpeg") == 0)
			{
				// getContentLength returns -1 when no length header was sent.
				if (len < 0 || len > 200000000)
				{
					try
					{
						connStream.close();
					}
					catch (Exception e)
					{
					}
					
					m_Conn = null;
					m_Url = null;
					--mDeep;
					
					nextUrl = url;
					return nextUrl;
				}
			}

			// для неопределённых типов используем расширение имени файла
			if (type==null || type.compareTo("application/octet-stream") == 0 
					|| type.startsWith("text/plain")
					|| type.startsWith("application/force-download")) {
				try {
					String p = (new URL(url)).getPath();
					if (p.endsWith(".m3u")) {
						type = "audio/x-mpegurl";
					}
					else if (p.endsWith(".pls")) {
						type = "audio/x-scpls";
					}
					else if (p.endsWith(".asf") || p.endsWith(".asx")) {
						type = "video/x-ms-asf";
					}
				} catch (MalformedURLException e) {
					Log.w(classTag, "Invalid URL: \'" + url + "\'");
				}
			}
			
			// The "audio/x-scpl" prefix also covers audio/x-scpls.
			if (type.startsWith("audio/scpls") || type.startsWith("audio/x-scpl") || type.startsWith("application/pls+xml"))
			{
				nextUrls = getUrlFromPLS(connStream);
			}
			// плейлисты ASX/WVX
			else if (type.compareTo("video/x-ms-wvx") == 0 || type.compareTo("video/x-ms-asf") == 0 || type.compareTo("video/x-ms-asx") == 0) {
				nextUrls = getUrlsFromASX(connStream);
			}

			else if (type.startsWith("audio/x-mpegurl"))
			{
				String sContent = readStreamContent(connStream);
				nextUrls = getUrlsFromWinampPlaylist(sContent);
			}

			
			try {
				connStream.close();
			} catch (Exception ex) {
			}
			m_Conn = null;
			m_Url = null;
			
			// Candidates are tried in order, and the last non-empty result wins. For [A, B], where
			// only A is a stream, A is returned. On a depth break, the current candidate's result
			// is returned if it is non-empty, else the best found so far.
			if (nextUrls != null)
			{
				int l = nextUrls.length;
				for (int i = 0; i < l; i++)
				{
					String nextUrl2 = processUrl(nextUrls[i]);
					if (mRecursionBreak) {
						return (nextUrl2!=null && nextUrl2.compareTo("") != 0 ? nextUrl2 : nextUrl);
					}
					else if (nextUrl2 != null && nextUrl2.compareTo("") != 0)
					{
						nextUrl = nextUrl2;
					}
				}
			}
			
			--mDeep;

			return nextUrl;

			// перенаправление: обработаем заголовок Location
		case 301:
		case 302:
		case 303:
		case 307:
			// Any Location header is resolved by a recursive call that counts toward the depth
			// limit.
			nextUrl = m_Conn.getHeaderField("Location");
			m_Conn.disconnect();
			m_Conn = null;
			nextUrl = processUrl(nextUrl);
			--mDeep;
			return nextUrl;
		// Other 1xx, 2xx and 3xx codes, such as 204 or 304, give null.
		default:
			m_Conn.disconnect();
			--mDeep;
			return null;
		}

	}

}
