/*
 * Holds one radio station's text fields, filled by setters, and lazily loads its logo bitmap from
 * the app assets as the file named by the station id plus .png. It can be passed through a Parcel:
 * writeToParcel and the private Parcel constructor must keep the same field order, and the asset
 * manager is not written, so only a bitmap already loaded travels with the station.
 */
package com.FenneLia;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/* RadioStation class.
 * 
 *        string id which  leads to logo file in assets  ('STATION_ID'.png)
 */
 
public class RadioStation implements Parcelable {

	private final static String classTag="RadioStation";
	/**
	 * The initializer's true is overridden to false by the public constructor; after that only
	 * setIsValid or a Parcel changes it.
	 */
	private Boolean  mIsValid=true;
	private String   mStationId;
	private String   mAnnounceName;
	
	private AssetManager  mAssets;
	
	private String   mUriStream;
	private String   mUriLogo;
	private String   mStationSlug;
	private String   mStationName;
	private String   mPlayerType;
	private String   mPageId;
	
	
	private Bitmap   mBitmap;
	
	private String   mCountry;
	
	/**
	 * All string fields start as empty strings rather than null, so getters and the logo file name
	 * see null only if a setter passes one.
	 */
	public RadioStation(AssetManager am) {
		mAssets=am;
		mAnnounceName=new String("");
		mStationId=new String("");
		mCountry=new String("");
		mPageId=new String("");		
		mPlayerType=new String("");
		mStationName=new String("");
		mStationSlug=new String("");
		mUriLogo=new String("");
		mUriStream=new String("");
		mIsValid=false;
		mBitmap=null;
	}
	
	
	public void setAnnounceFileName(String AnnName) {
		mAnnounceName=AnnName;
	}
	
	public String getAnnounceFileName() {
		return mAnnounceName;
	}
	
	
	public void setUriStream(String mUriStream) {
		this.mUriStream=mUriStream;
	}
	
	public String getUriStream() {
		return this.mUriStream;
	}
	
	public void setUriLogo(String mUriLogo) {
		this.mUriLogo=mUriLogo;
	}

	public String getUriLogo() {
		return this.mUriLogo;
	}

	public void setStationSlug(String mStationSlug) {
		this.mStationSlug=mStationSlug;
	}

	public String getStationSlug() {
		return this.mStationSlug;
	}

	public void setStationName(String mStationName) {
		this.mStationName=mStationName;
	}
	
	public String getStationName() {
		return this.mStationName;
	}

	public void setPlayerType(String mPlayerType) {
		this.mPlayerType=mPlayerType;
	}

	public String getPlayerType() {
		return this.mPlayerType;
	}

	public void setPageId(String mPageId) {
		this.mPageId=mPageId;
	}

	public String getPageId() {
		return this.mPageId;
	}

	public void setStationId(String mStationId) {
		this.mStationId=mStationId;
	}

	public String getStationId() {
		return this.mStationId;
	}
	
	public void setIsValid(Boolean mIsValid) {
		this.mIsValid=mIsValid;
	}

	public Boolean getIsValid() {
		return this.mIsValid;
	}


	public void setBitmap( Bitmap mBitmap) {
		this.mBitmap=mBitmap;
	}
	
	/**
	 * Returns the cached bitmap if one is held; otherwise opens the id plus .png from assets, e.g.
	 * id abc reads abc.png. A failed open or decode is logged and returns null, and since null is
	 * what gets cached, the load is tried again on the next call. With no asset manager, as after
	 * unparcelling, the open throws and is caught the same way.
	 */
	public Bitmap getBitmap() {

		if (this.mBitmap != null) {
			return this.mBitmap;
		}

		Bitmap bmp=null;		
		InputStream is=null;
		try {
			is = mAssets.open(this.mStationId + ".png" );			
		}
		catch (Exception e) {
			Log.e(classTag,"Exception on open station logo from assets");
			Log.e(classTag,"Station id: '"+this.mStationId+"'");
			Log.e(classTag,"Exception message: '"+e.getMessage()+"'");	
		}
			
		// so we have input stream, decode it ...
		if ( is != null) {
			bmp = BitmapFactory.decodeStream(is);

			try {
				is.close();
			}
			catch (IOException ex) {				
			}
			
			if ( bmp == null) {
				Log.e(classTag,"BitmapFactory.decodeStream returns null for station id: '"+this.mStationId+"'");				
			}
		}
		
		mBitmap=bmp;
		return bmp;	}

	public void setCountry(String ct) {
		this.mCountry=ct;
	}
	
	public String getCountry() {
		return this.mCountry;
	}

	
	// implementing parcelable		
	private RadioStation (Parcel in) {
		// Reads in exactly the order writeToParcel writes; mAssets stays null, so getBitmap can
		// only return a bitmap that was itself parcelled.
		mUriStream=in.readString();
		mUriLogo=in.readString();
		mStationSlug=in.readString();
		mStationName=in.readString();
		mPlayerType=in.readString();
		mPageId=in.readString();
		mCountry=in.readString();
		mStationId=in.readString();
		mIsValid = in.readInt() != 0;
		mAnnounceName=in.readString();
		mBitmap=in.readParcelable(Bitmap.class.getClassLoader());

	}	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {		
		dest.writeString(mUriStream);
		dest.writeString(mUriLogo);
		dest.writeString(mStationSlug);
		dest.writeString(mStationName);
		dest.writeString(mPlayerType);
		dest.writeString(mPageId);
		dest.writeString(mCountry);
		dest.writeString(mStationId);
		// The Boolean travels as an int, 1 for true and 0 for false, and is read back as non-zero.
		dest.writeInt(mIsValid ? 1 : 0 );
		dest.writeString(mAnnounceName);
		// A null bitmap is written as null and read back as null.
		dest.writeParcelable(mBitmap, 0);
	}

	/**
	 * Lets Android rebuild single stations and arrays of them from a Parcel.
	 */
	public static final Parcelable.Creator<RadioStation> CREATOR 
							= new Parcelable.Creator<RadioStation>() {

		@Override
		public RadioStation createFromParcel(Parcel in) {
			return new RadioStation(in);
		}

		@Override
		public RadioStation[] newArray(int size) {
			return new RadioStation[size];
		}
		
	};

	
}
