/*
 * Shows one radio station, plays it through a bound IStreamPlayer service, and lets the user
 * pause, resume and toggle the station's favorite status. onCreate reads the station from the
 * Intent extras, checks its stream URL and binds the service. Once connected, the service gets the
 * status callback, the URL and a start command. Status updates arrive on a binder thread and reach
 * handleMessage on the main thread through mHandler. Pausing saves the station's name and URL and
 * reports the playing state to the widget.
 */
package com.FenneLia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.FenneLia.MPGDecoder.IStreamPlayer;
import com.FenneLia.MPGDecoder.IStreamPlayerCallback;
import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;

import java.net.MalformedURLException;
import java.net.URL;

public class PlayRadioActivity extends Activity implements Handler.Callback
{
	private static final String classTag = "PlayRadioActivity";

	/**
	 * Intent extra keys: the station as a Parcelable RadioStation, and a boolean telling whether
	 * the screen was opened from the favorites list.
	 */
	public static final String STATION_DATA = "com.FenneLia.stationData";

	public static final String STATION_CALLED_FROM_FAVORITES = "com.FenneLia.calledFromFavorites";

	/**
	 * The favorites button label mirrors mFavorite: rmFavText when it is true, addFavText when it
	 * is false.
	 */
	private final String addFavText = "Add favorite";

	private final String rmFavText = "Remove favorite";

	public static final int SHOWBUTTON_ID = 1025;

	public static final int SHOWTEXT_BUF = 1026;

	public static final int HIDETEXT_BUF = 10276;

	public static final int STREAM_STATUS_MESSAGE = 23867;

	private RadioStation mCurrentStation;

	private boolean mCalledFromFavList;

	private boolean mFavorite;

	/**
	 * Set true only in onServiceConnected and cleared on disconnect or Quit; the buttons and
	 * lifecycle methods call mService only while it is true.
	 */
	private boolean mIsBound = false;
	
	private String mStUrlStr = null;
	
	IStreamPlayer mService = null;

	private ServiceConnection mStreamPlayerConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{

			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. We are communicating with our
			// service through an IDL interface, so get a client-side
			// representation of that from the raw service object.
			mService = IStreamPlayer.Stub.asInterface(service);
			try
			{
				// Registering before start() lets the service's status reports from that start
				// reach this activity. mIsBound becomes true even if one of these remote calls
				// fails.
				mService.registerCallBack(mStatusCallback);
				mService.reset();
				// Uses the URL read in onCreate, which is assigned before bindService is called.
				mService.setDataSource(mStUrlStr);
				mService.start();

			} catch (RemoteException e)
			{
				Log.w(classTag, "RemoteException in onServiceConnected", e);
			}
			mIsBound = true;
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;
			mIsBound = false;
		}
	};

	/**
	 * Built on the thread that creates the activity, the main thread, so handleMessage runs there.
	 */
	private Handler mHandler = new Handler(this);

	private IStreamPlayerCallback.Stub mStatusCallback = new IStreamPlayerCallback.Stub()
	{
		public void statusChanged(String status) throws RemoteException
		{
			// Called on a binder thread; the status string is passed on as msg.obj rather than
			// handled here.
			mHandler.sendMessage(mHandler.obtainMessage(STREAM_STATUS_MESSAGE, status));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play2);

		// set listener for AdView to analyse callbacks coming from ad server
		AdView ad = (AdView) findViewById(R.id.ad2);
		ad.setAdListener(new RadioAdListener());
		Log.i(classTag, String.format("Ad keywords: %s", ad.getKeywords()));

		Bundle extras = getIntent().getExtras();
		mCurrentStation = (RadioStation) extras.getParcelable(STATION_DATA);
		mCalledFromFavList = extras.getBoolean(STATION_CALLED_FROM_FAVORITES);

		mStUrlStr = mCurrentStation.getUriStream();
		System.out.println("URIStream:" + mStUrlStr);
		try
		{
			// Only validates the URL. On failure finish() schedules closing, but the rest of
			// onCreate still runs and binds the service.
			new URL(mStUrlStr);
		} catch (MalformedURLException e1)
		{
			Log.e(classTag, "Invalid URL passed '"+mStUrlStr+"'");
			finish();
		}

		// bind to the player service
		bindService(new Intent(IStreamPlayer.class.getName()), mStreamPlayerConnection, Context.BIND_AUTO_CREATE);

		TextView text = (TextView) findViewById(R.id.stationName);
		text.setText(mCurrentStation.getStationName());

		FlagImageView imageView = (FlagImageView) findViewById(R.id.stationLogo);
		imageView.setImageBitmap(mCurrentStation.getBitmap());

		// set up PLAY/PAUSE button
		TextViewMultilineEllipse button = (TextViewMultilineEllipse) findViewById(R.id.pauseButton);
		button.setText("Pause");
		button.setTextSize(16);
		button.setTextColor(Color.WHITE);

		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				TextViewMultilineEllipse b = (TextViewMultilineEllipse) v;
				// Clicks before the service connects are ignored. The label holds the state:
				// 'Pause' means playing, so a click stops playback and shows 'Play', and the
				// reverse for 'Play'.
				if (mIsBound)
				{
					if (b.getText().equals("Pause"))
					{
						try
						{
							mService.stop();
						} catch (RemoteException e)
						{
							Log.w(classTag, "RemoteException on 'Pause'", e);
						}
						b.setText("Play");
					} else
					{
						try
						{
							mService.start();
						} catch (RemoteException e)
						{
							Log.w(classTag, "RemoteException on 'Start'", e);
						}
						b.setText("Pause");
					}
				}
			}
		});

		// set up BACK button
		TextViewMultilineEllipse backButton = (TextViewMultilineEllipse) findViewById(R.id.backButton);
		backButton.setText("Back");
		backButton.setTextSize(16);
		backButton.setTextColor(Color.WHITE);

		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		// set up FAVORITES button
		TextViewMultilineEllipse favButton = (TextViewMultilineEllipse) findViewById(R.id.favSwitchButton);
		favButton.setTextSize(16);
		favButton.setTextColor(Color.WHITE);

		Favorites fav = new Favorites(this, true);
		// A station opened from the favorites list is taken to be a favorite, so the lookup is
		// skipped.
		if (!mCalledFromFavList)
		{
			// it was opened from some country's stations list -> decide what to
			// do by searching for the station in favorites
			if (fav.exist(mCurrentStation.getCountry(), mCurrentStation.getStationId()))
			{
				mFavorite = true;
				favButton.setText(rmFavText);
			} else
			{
				mFavorite = false;
				favButton.setText(addFavText);
			}
		} else
		{
			// it was opened from favorites list -> suggest to remove it from
			// favorites
			mFavorite = true;
			favButton.setText(rmFavText);
		}
		// Each use opens its own Favorites and shuts it down right after, here and in the click
		// handler.
		fav.shutdown();

		favButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Favorites fav = new Favorites(PlayRadioActivity.this, false);
				if (!mFavorite)
				{
					mFavorite = true;
					fav.addStation(mCurrentStation.getCountry(), mCurrentStation.getStationId());
					TextViewMultilineEllipse bt = (TextViewMultilineEllipse) v;
					bt.setText(rmFavText);
					Log.d(classTag, "Station added to favorites: country is'" + mCurrentStation.getCountry() + "', id is '" + mCurrentStation.getStationId() + "'");
				} else
				{
					mFavorite = false;
					fav.removeStation(mCurrentStation.getCountry(), mCurrentStation.getStationId());
					TextViewMultilineEllipse bt = (TextViewMultilineEllipse) v;
					bt.setText(addFavText);
					Log.d(classTag, "Station removed from favorites: country is'" + mCurrentStation.getCountry() + "', id is '" + mCurrentStation.getStationId() + "'");
				}
				fav.shutdown();
				// Result 1 (Activity.RESULT_FIRST_USER) tells the caller that favorites changed.
				// It is set after every toggle, even one that undoes an earlier toggle.
				setResult(1);
			}
		});

		// Default result; a favorites toggle later changes it to 1, and Quit changes it to 0.
		setResult(RESULT_OK);

	}

	@Override
	protected void onPause()
	{
		// Stays false when unbound or when the remote call fails, so the widget is then told the
		// player is not started.
		boolean iss = false;
		if (mIsBound)
		{
			try
			{
				iss = mService.isStarted();
			} catch (RemoteException e)
			{
			}// ignored here
		}

		// Written on every pause, so the last station shown is kept after the activity goes;
		// commit() writes synchronously.
		SharedPreferences sharedPrefs = this.getSharedPreferences(getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.putString("stationName", mCurrentStation.getStationName());
		ed.putString("stationURL", mStUrlStr);
		ed.commit();

		Log.i(classTag, "onPause() - player is " + (iss ? "works" : "stopped"));
		// The second argument is the negation of the third: with iss true the call is
		// setState(this, false, true).
		FenneLiaWidgetProvider.setState(this, !iss, iss);

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		Log.i(classTag, "onResume");
		super.onResume();

		// Resyncs the pause button with the service, because playback can change while the screen
		// is hidden and the label otherwise changes only on clicks.
		if (mIsBound)
		{
			boolean iss = false;
			try
			{
				iss = mService.isStarted();
			} catch (RemoteException e) {} // ignored here
			Log.i(classTag, "Service is " + (iss ? "playing" : "paused"));
			TextViewMultilineEllipse button = (TextViewMultilineEllipse) findViewById(R.id.pauseButton);
			button.setText(iss ? "Pause" : "Play");
		}
	}

	@Override
	protected void onDestroy()
	{
		// Unregisters the callback before unbinding, so the service stops posting statuses to this
		// activity, and also sends reset().
		if (mIsBound)
		{
			// Detach our existing connection.
			try
			{
				mService.unregisterCallBack(mStatusCallback);
				mService.reset();
			} catch (RemoteException e) {}
		}
		// The binding made in onCreate stands until unbound, also before the service connects or
		// after it disconnected; only Quit, which leaves mService set, has unbound already.
		if (mIsBound || mService == null)
		{
			unbindService(mStreamPlayerConnection);
		}
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu m)
	{
		boolean rt = super.onCreateOptionsMenu(m);

		m.add(0, 0, 0, "Quit");
		m.add(0, 1, 0, "About");

		return rt;
	}

	public boolean onOptionsItemSelected(MenuItem it)
	{
		boolean rt = true;

		// Item ids come from onCreateOptionsMenu: 0 is Quit, 1 is About.
		switch (it.getItemId())
		{
			case 0 :
				// Clearing mIsBound here stops onDestroy from unregistering, resetting and
				// unbinding a second time.
				if (mIsBound)
				{
					// Detach our existing connection.
					try
					{
						mService.unregisterCallBack(mStatusCallback);
						mService.reset();
					} catch (RemoteException e) {}
					unbindService(mStreamPlayerConnection);
					mIsBound = false;

				}
				// Result 0 equals Activity.RESULT_CANCELED and replaces any earlier result.
				setResult(0);

				finish();
				break;
			case 1 :
				// here we should open new activity for text info display
				Intent intent = new Intent(this, AboutActivity.class);
				startActivityForResult(intent, 1);
				break;

		}

		return rt;
	}

	/**
	 * Handles only STREAM_STATUS_MESSAGE, by logging it. Returning false also passes each message
	 * to the Handler's own handleMessage.
	 */
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case STREAM_STATUS_MESSAGE :
			{
				String status = (String) msg.obj;
				Log.v(classTag, "Player status changed to " + status);
			}
			break;
		}
		return false;
	}

	// any failure while creating the thumbnail is swallowed; the super call's
	// answer is returned
	public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas)
	{
		boolean rt = false;
		try
		{
			rt = super.onCreateThumbnail(outBitmap, canvas);
		} catch (Throwable t)
		{
		}
		return rt;
	}

	// internal classes

	private class RadioAdListener extends SimpleAdListener
	{
		/**
		 * Each callback calls the superclass version and then only logs.
		 */
		@Override
		public void onFailedToReceiveAd(AdView adView)
		{
			super.onFailedToReceiveAd(adView);
			Log.d("RadioAdListener", "onFailedToReceiveAd");
		}

		@Override
		public void onFailedToReceiveRefreshedAd(AdView adView)
		{
			super.onFailedToReceiveRefreshedAd(adView);
			Log.d("RadioAdListener", "onFailedToReceiveRefreshedAd");
		}

		@Override
		public void onReceiveAd(AdView adView)
		{
			super.onReceiveAd(adView);
			Log.d("RadioAdListener", "onReceiveAd");
		}

		@Override
		public void onReceiveRefreshedAd(AdView adView)
		{
			super.onReceiveRefreshedAd(adView);
			Log.d("RadioAdListener", "onReceiveAd");
		}
	}

} // class PlayRadioActivity
