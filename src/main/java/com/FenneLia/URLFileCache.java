/*
 * Caches the bodies of HTTP resources in a SQLite table keyed by URL. get first sends a HEAD
 * request and reads any cached row. It uses the server's Content-Length and Last-Modified to
 * decide whether that row is still current. Otherwise it downloads the body with GET, stores it
 * and returns it from memory, and when the network fails it falls back to the cached copy. The
 * database is opened for writing in the constructor and must not be used after close.
 */
package com.FenneLia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class URLFileCache
{
	/**
	 * Set to true when get starts, cleared on paths that find the cached row missing or stale, and
	 * set again when a cached copy is served as a fallback.
	 */
	public boolean m_isLastCacheExists;
	private final String classTag = "URLFileCache";
	private SQLiteOpenHelper mDbaseHelper = null;
	private SQLiteDatabase	 mDbase = null;

	
	public URLFileCache(Context c)
	{
		mDbaseHelper = new SQLiteOpenHelper(c, "filecache", null, 1) {
			public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
			}
			
			// Favorites shares the "filecache" database, so its table may not be made by onCreate.
			public void onOpen(SQLiteDatabase db) {
				// Running the IF NOT EXISTS statement on every open leaves an existing table
				// untouched.
				onCreate(db);
			}
			
			public void onCreate(SQLiteDatabase db){
				try {
					db.execSQL("CREATE TABLE IF NOT EXISTS files (url TEXT PRIMARY KEY, size INTEGER, lastmodified INTEGER, content BLOB)");
				} catch (SQLiteException e) {
					Log.e(classTag, "CREATE TABLE failed");
					Log.e(classTag, e.getMessage());
				}
			}
		};
		
		mDbase = mDbaseHelper.getWritableDatabase();
		m_isLastCacheExists = false;
	}
	    
	
	
	public InputStream get(String url)
	{
		InputStream res = null;
		Cursor qRes = null;
		HttpURLConnection conn = null;
		URL objUrl;

		boolean cacheIsCurrent = true;

		long lastModified = 0;
		int contentLength = -1;

		m_isLastCacheExists = true;
	
		try
		{
			objUrl = new URL(url);
		}
		catch (MalformedURLException e) 
		{
			Log.w(classTag, "Malformed URL passed: " + url);
			return null;
		}
	
		int rc;

		try 
		{
			conn = (HttpURLConnection) objUrl.openConnection();
			conn.setRequestMethod("HEAD");
			// Any failure here sets rc to -1, which later serves the cached row if one exists, and
			// marks the cache not current so that without a row a GET is tried.
			conn.setReadTimeout(500);
			conn.connect();
			rc = conn.getResponseCode();
		}
		catch (Exception e) 
		{
			Log.w(classTag, "Can't HEAD resource");

			cacheIsCurrent = false;
			m_isLastCacheExists = false;

			rc = -1;
		}

		try
		{
			qRes = mDbase.query("files", new String[]{"size", "lastmodified", "content"}, "url=?", new String[]{url}, null, null, null);
		}
		catch (SQLiteException e) 
		{
			Log.e(classTag, "SELECT failed");
			Log.e(classTag, e.getMessage());
		}

		if (qRes != null)
		{
			qRes.moveToFirst();
		}
		

		// request succeeded and we have result
		if ( rc == HttpURLConnection.HTTP_OK )
		{
			lastModified = conn.getLastModified();
			contentLength = conn.getContentLength();

			if (qRes == null || qRes.getCount() == 0) // no data in cache
			{
				cacheIsCurrent = false;
				m_isLastCacheExists = false;
			}
			else
			{

				// if we have file size from server and it's different to local one then retrieve fresh file
				if ( contentLength > 0 )
				{
					// Examples of a stale row: a server length of 2048 against a stored size of
					// 2000, or a server Last-Modified of 2000 against a stored 1000; the stored
					// size is only compared when the server reports a positive length.
					if (qRes.getInt(0) != contentLength)
					{
						cacheIsCurrent = false;
						m_isLastCacheExists = false;
					}
				}

				// if server sent valid last-modified and our local last-modified time is earlier then retrieve fresh file
				if (cacheIsCurrent)
				{
					if (lastModified > 0 && qRes.getLong(1) < lastModified)
					{
						cacheIsCurrent = false;
						m_isLastCacheExists = false;
					}
				}

				// if server didn't sent either file size of last-modified then always retrieve fresh file
				if (contentLength == -1 && lastModified == 0)
				{
					cacheIsCurrent = false;
					m_isLastCacheExists = false;
				}
			}

			if (cacheIsCurrent)
			{
				res = new ByteArrayInputStream(qRes.getBlob(2));
			}
		}

		// if request failed then use cached data if we have it
		else 
		{
			// Any non-200 answer returns the cached copy at once; with no row and a HEAD that
			// completed without exception, cacheIsCurrent is still true, so no GET is tried and
			// null is returned.
			if (qRes != null && qRes.getCount() != 0)
			{
				res = new ByteArrayInputStream(qRes.getBlob(2));
				qRes.close();
				m_isLastCacheExists = true;
				return res;
			}
		}

		if (cacheIsCurrent)
		{
			if (qRes != null)
			{
				qRes.close();
			}
		}

		else
		{
			try
			{
				conn = (HttpURLConnection) objUrl.openConnection();
				conn.setRequestMethod("GET");
				conn.connect();
				rc = conn.getResponseCode();
			}
			catch (Exception e)
			{
				Log.w(classTag, "Can't GET resource");

				// as an unsuccessful answer: the cached copy, if any, is served below
				rc = -1;
			}

			if (rc == HttpURLConnection.HTTP_OK)
			{
				// The whole body is read into memory; the HEAD's Content-Length, when positive,
				// only presizes the buffer.
				ByteArrayOutputStream resp = new ByteArrayOutputStream(contentLength > 0 ? contentLength : 1024);
				int len = 0;
				byte[] buf = new byte[1024];

				try
				{
					res = conn.getInputStream();

					while (true)
					{
						int n = res.read(buf, 0, buf.length);

						if (n == -1)
						{
							break;
						}

						resp.write(buf, 0, n);
						len += n;
					}

					buf = resp.toByteArray();
					resp.close();
					res.close();
				}
				catch (Exception e)
				{
					Log.w(classTag, "Can't GET resource");

					if (qRes != null)
					{
						qRes.close();
					}
					conn.disconnect();
					return null;
				}

				// The body is stored only if its length matches the HEAD's Content-Length or that
				// length was unknown (-1, also the value after a failed HEAD); a reported length
				// of 0 or a short read falls back to the cached row.
				if (contentLength > 0 && len == contentLength || contentLength == -1)
				{
					try
					{
						ContentValues v = new ContentValues();

						v.put("url", url);
						// Unknown size and date are stored as 0, so a later HEAD that reports a
						// positive length or date will mark this row stale.
						v.put("size", contentLength > 0 ? contentLength : 0);
						v.put("lastmodified", lastModified > 0 ? lastModified : 0);
						v.put("content", buf);
						// replace inserts or overwrites the row whose url primary key matches.
						mDbase.replace("files", "null", v);
					}
					catch (SQLiteException e) 
					{
						Log.e(classTag, "INSERT failed");
						Log.e(classTag, e.getMessage());
					}

					res = new ByteArrayInputStream(buf);
					
					if (qRes != null)
					{
						qRes.close();
					}

					return res;
				}
				else
				{
					// will try to take data from local DB
					if (qRes != null && qRes.getCount() != 0)
					{
						qRes.moveToFirst();
						res = new ByteArrayInputStream(qRes.getBlob(2));
						m_isLastCacheExists = true;
					}
					else
					{
						res = null;
					}
				}
			}
			else
			{
				// will try to take data from local DB
				if (qRes != null && qRes.getCount() != 0)
				{
					qRes.moveToFirst();
					res = new ByteArrayInputStream(qRes.getBlob(2));
					m_isLastCacheExists = true;
				}
				else
				{
					res = null;
				}
			}

			if (qRes != null)
			{
				qRes.close();
			}
		}

		return res;
	}

	public void close()
	{
		mDbase.close();
		mDbaseHelper.close();
	}
}
