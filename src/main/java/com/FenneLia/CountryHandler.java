/*
 * Builds CountryFlag objects from a country XML document during a SAX parse. A country element
 * starts a record named by its name attribute. Text inside flagfile is used as an asset path and
 * decoded into the flag bitmap, and text inside list becomes the list URL. When the country
 * element ends, the record is added to both the list and the name-keyed map. setContext must be
 * called before parsing so assets can be opened, and sort can be called afterwards to order the
 * list by name.
 */
package com.FenneLia;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CountryHandler extends DefaultHandler {

	private final String countryTag = "country";
	private final String flagFileTag = "flagfile";
	private final String listTag = "list";

	private Context m_Context;
	
	private String m_OpenTag;
	private String m_OpenTagText;

	private CountryFlag m_Country;
	private ArrayList<CountryFlag> m_Countries = new ArrayList<CountryFlag>();
	/**
	 * With duplicate names, both records stay in the list, but the map keeps only the last.
	 */
	private HashMap<String,CountryFlag> m_CountriesMap = new HashMap<String,CountryFlag>();
	
	public CountryHandler(){
		super();
	}

	public void setContext(Context ct) {
		m_Context = ct;
	}
	
	public ArrayList<CountryFlag> getCountries() {
		return m_Countries;
	}

	public HashMap<String, CountryFlag> getCountriesMap() {
		return m_CountriesMap;
	}
	
	private class CountryComparator implements Comparator<CountryFlag> {

		@Override
		public int compare(CountryFlag f1, CountryFlag f2) {
			String cn1 = f1.getName();
			String cn2 = f2.getName();
			// Case-sensitive, so uppercase names sort before lowercase ones. A missing name
			// attribute gives "", so names are never null here.
			return cn1.compareTo(cn2);
		}
		
	}
	
	/**
	 * Refills the same list object, so a caller already holding getCountries() sees the new order.
	 */
	public void sort() {
		if (m_Countries != null) {
			int l = m_Countries.size();
			if (l <= 0)
				return;
			CountryFlag [] pArr = new CountryFlag [l];
			m_Countries.toArray(pArr);
			Arrays.sort(pArr, new CountryComparator());
			m_Countries.clear();
			for (int i = 0; i < l; i++) {
				m_Countries.add(pArr[i]);
			}
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		m_OpenTag = localName;
		m_OpenTagText = "";

		if (localName.equals(countryTag)) {
			
			String n = "";
			
			m_Country = new CountryFlag();
			
			int j = attributes.getLength();
			for (int i = 0; i < j; i++) {
				if (attributes.getLocalName(i).compareTo("name") == 0) {
					n = attributes.getValue(i);
					break;					
				}				
			}
			
			m_Country.setName(n);
			
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Clearing the tag keeps text that follows an end tag from being taken as flag or list
		// data.
		m_OpenTag = "";
		if (localName.equals(countryTag)){
			m_Countries.add(m_Country);
			m_CountriesMap.put(m_Country.getName(), m_Country);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may split one element's text across several calls, so each call stores all the text
		// so far. The text is used untrimmed as the asset path.
		String result = m_OpenTagText += new String(ch, start, length);

		// When the text is split, earlier calls try to open partial paths and fail quietly, and
		// the call with the full path loads the bitmap.
		if (m_OpenTag.compareTo(flagFileTag) == 0) {
			m_Country.setFlag(result);
			AssetManager amg = m_Context.getAssets();
			InputStream is = null;
			try {
				is = amg.open(result);
			} catch (IOException e) {
			}
			
			if (is != null) {
				// decodeStream gives null for data it cannot decode, and the adapter then shows an
				// empty image.
				Bitmap bm = BitmapFactory.decodeStream(is);
				m_Country.setFlagBitmap(bm);
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		} else if (m_OpenTag.compareTo(listTag) == 0) {
			m_Country.setListURL(result);
		}

	}

}
