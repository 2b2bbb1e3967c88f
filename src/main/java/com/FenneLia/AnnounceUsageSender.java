/*
 * Thread that reports one use of a named announcement to a server. setContext and setAnnounceName
 * must be called before start(). run builds a URL from a string resource plus the name, the
 * current time and the current date as query parameters, sends a POST to it and logs the response
 * code. With an empty name, nothing is sent.
 */
package com.FenneLia;

import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.GregorianCalendar;

public class AnnounceUsageSender extends Thread
{
	private final String	classTag	= "AnnounceUsageSender";
	private Context				m_Ctx	= null;	
	private String				m_AnnounceName = "";
	
	public AnnounceUsageSender()
	{
	}

	public void setContext(Context ctx)
	{
		m_Ctx = ctx;
	}
	
	public void setAnnounceName(String announceName)
	{
		m_AnnounceName = announceName;
	}
	
	public String generateURL()
	{
		// m_Ctx must already be set, or this call throws NullPointerException.
		String result = m_Ctx.getString(R.string.AnunciPostURL);
		
		GregorianCalendar dt = new GregorianCalendar();
		
		result += "?anunci=" + m_AnnounceName;
		result += "&time=" + dt.get(GregorianCalendar.HOUR_OF_DAY) + ":" + dt.get(GregorianCalendar.MINUTE);
		// GregorianCalendar.MONTH counts from zero, so March is written as 2 in the date
		// parameter.
		result += "&date=" + dt.get(GregorianCalendar.DAY_OF_MONTH) + "/" + dt.get(GregorianCalendar.MONTH) + "/" + dt.get(GregorianCalendar.YEAR);
		
		return result;
	}
	
	public void run()
	{

		// The default name is "", so a thread started without setAnnounceName returns at once.
		if (m_AnnounceName.compareTo("") != 0)
		{
			String curl = generateURL();
			
			HttpURLConnection cn;
			try
			{
				cn = (HttpURLConnection) new URL(curl).openConnection();
			}
			catch (Exception ex)
			{
				Log.w(classTag, "Can't open connection to server, URL: \'" + curl + "\', reason: \'"
						+ ex.getMessage() + "\'");
				return;
			}
			int respCode;
			try
			{
				cn.setRequestMethod("POST");
				// Only the connect step is limited to one second.
				cn.setConnectTimeout(1000);
				cn.connect();
				respCode = cn.getResponseCode();
			}
			catch (Exception ex)
			{
				Log.w(classTag, "Can't POST announce usage info, URL: \'" + curl + "\', reason: \'"
						+ ex.getMessage() + "\'");
				// Each failure path logs a warning and returns, so run never throws out of the
				// thread for network errors.
				cn.disconnect();
				return;
			}
			cn.disconnect();

			Log.d(classTag, "POST of annouce info completed, URL: \'" + curl
					+ "\', response code: " + respCode);

		}
		
	}
}
