/*
 * Builds a list and an id-keyed map of RadioStation objects from a SAX parse of station XML, and
 * separately fetches a URL's body as text. The caller must call setContext, for its assets, before
 * parsing, and may call setCountry to stamp a country on each kept station. startElement opens a
 * new station, characters fills its fields from the text of the open child element, and endElement
 * keeps the station unless its player type ended in web. Results are read through getStations and
 * getStationMap once the parse is done.
 */
package com.FenneLia;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RadioHandler extends DefaultHandler {

	private final String classTag = "RadioHandler";
	
	/**
	 * Element names are compared with the SAX localName, so matching is case-sensitive.
	 */
	private static final String station = "station";

	private static final String STREAM_URI="STREAM_URI";
	private static final String STATION_SLUG="STATION_SLUG";
	private static final String STATION_NAME="STATION_NAME";
	private static final String PLAYER_TYPE="PLAYER_TYPE";
	private static final String PAGE_ID="PAGE_ID";
	private static final String STATION_ID="STATION_ID";
	private static final String ANUNCI_ID="ANUNCI";

	/**
	 * The list holds every kept station in document order, while the map is keyed by station id,
	 * so a later station with the same id replaces the earlier map entry while both stay in the
	 * list.
	 */
	private ArrayList<RadioStation> mStations;
	private HashMap<String,RadioStation> mStationMap;

	private Context m_Context;
	
	/**
	 * mOpenTag picks which field characters() writes; it is cleared at each end tag so whitespace
	 * between elements is not written into the last field.
	 */
	private String mOpenTag;
	private String mOpenTagText;
	private String mCountry;

	private RadioStation mCurrentStation;
	/**
	 * Set while a station's player type ends in web; reset at each station start and end, so it
	 * never carries over to the next station.
	 */
	private boolean mDontAdd=false;
	
	public RadioHandler() {
		mStations = new ArrayList<RadioStation>();
		mStationMap= new HashMap<String, RadioStation>();
		m_Context=null;
	}

	public void setContext(Context ctx) {
		m_Context=ctx;
	}
	
	public void setCountry(String ct) {
		mCountry=ct;
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		mOpenTag=localName;
		mOpenTagText="";
		
		if ( localName.equals(station)){
			// m_Context must already be set through setContext, or this dereference fails on the
			// first station.
			mCurrentStation=new RadioStation(m_Context.getAssets());
			mDontAdd=false;
		}
		return;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		mOpenTag="";
		if ( localName.equals(station)) {
			if ( !mDontAdd) {
				// Every kept station gets whatever country setCountry held at the moment its end
				// tag is reached.
				mCurrentStation.setCountry(mCountry);
				mStations.add(mCurrentStation);
				mStationMap.put(mCurrentStation.getStationId(),mCurrentStation);
			}
			mDontAdd=false;	
		}		
		return;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// The parser may hand one element's text over in several pieces: each call sets the field
		// to all the text so far.
		String present= mOpenTagText += new String(ch, start, length);
		if ( mOpenTag.equals(STATION_ID)) {
			mCurrentStation.setStationId(present);
		}
		else if ( mOpenTag.equals(STATION_SLUG)) {
			mCurrentStation.setStationSlug(present);
		}
		else if ( mOpenTag.equals(STATION_NAME)) {
			mCurrentStation.setStationName(present);
		}
		else if ( mOpenTag.equals(STREAM_URI)) {

			// Stream URIs in the XML use '^' in place of '&', e.g. a?x=1^y=2 becomes a?x=1&y=2.
			if ( present.contains("^") ) {
			present=present.replace('^', '&');
			}

			mCurrentStation.setUriStream(present);
		}
		else if ( mOpenTag.equals(PLAYER_TYPE)) {
			
			// Lower-casing first makes the test case-insensitive: RadioWeb and WEB both match.
			if ( present.toLowerCase().endsWith("web")) {
				// stations played in a web player are not added
				mDontAdd=true;
			}
			
			mCurrentStation.setPlayerType(present);
		}
		else if ( mOpenTag.equals(PAGE_ID)){
			mCurrentStation.setPageId(present);
		}
		else if ( mOpenTag.equals(ANUNCI_ID)) {
			mCurrentStation.setAnnounceFileName(present);
		}
	}

	public ArrayList<RadioStation> getStations() {
		return mStations;
	}
	
	public HashMap<String,RadioStation> getStationMap() {
		return mStationMap;
	}
	
	/**
	 * Returns the whole response body with line breaks dropped (lines a and b give ab), decoded
	 * with the platform default charset; on any exception the trace is printed and whatever was
	 * read so far, possibly an empty string, is returned.
	 */
	public static String getHttpResponse(String sURL) {

		StringBuffer   sb = new StringBuffer();
		HttpURLConnection uc = null;
		
		try {
		      URL url = new URL (sURL );
		      uc = (HttpURLConnection)url.openConnection();

		      uc.setDoInput(true);
		      uc.setDoOutput(false);

		      InputStream  in = uc.getInputStream();
		      Reader       rin = new InputStreamReader (in );
		      BufferedReader brin = new BufferedReader(rin);
		     
		      String s = brin.readLine();
		      while (s != null) {
		        sb.append( s);
		        s = brin.readLine();
		      }
		      brin.close();
		      rin.close();
		      in.close();
		      uc.disconnect();
		    }
		    catch (Exception e) {
		       e.printStackTrace();
		       if (uc != null) uc.disconnect();
		    }

		    return sb.toString();
	}

}
