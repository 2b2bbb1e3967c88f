/*
 * Mutable record of one country: its name, the asset path of its flag, the decoded flag bitmap and
 * a list URL, each null until set.
 */
package com.FenneLia;

import android.graphics.Bitmap;

public class CountryFlag
{
	private String	m_Name		= null;
	/**
	 * Asset path read from the flagfile element. The bitmap is decoded from it separately.
	 */
	private String	m_Flag		= null;
	private String	m_ListURL	= null;
	private Bitmap		m_FlagBitmap = null;
	
	public CountryFlag()
	{
	}

	
	public void setName(String n)
	{
		m_Name = n;
	}

	public void setFlag(String F)
	{
		m_Flag = F;
	}

	public String getName()
	{
		return m_Name;
	}

	public String getFlag()
	{
		return m_Flag;
	}

	public void setFlagBitmap(Bitmap m) {
		m_FlagBitmap = m;
	}
	
	public Bitmap getFlagBitmap() {
		return m_FlagBitmap;
	}
	
	public void setListURL(String url)
	{
		m_ListURL = url;
	}

	public String getListURL()
	{
		return m_ListURL;
	}

}
