/*
 * Keeps every home-screen widget of this provider in step with the player. setState reads the
 * saved station from the package's private preferences and shows either the working or the
 * inactive variant of the play and stop buttons. It then pushes one RemoteViews to all widget ids
 * at once. onEnabled calls it with the last saved player state, and other code can call the static
 * setState whenever playback changes. onUpdate only logs, so widget contents change only through
 * setState.
 */
package com.FenneLia;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class FenneLiaWidgetProvider extends AppWidgetProvider
{
	Context mExtCtx = null;
	private static final String classTag = "FenneLiaWidgetProvider";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		Log.d(classTag, "onUpdate");
	}

	@Override
	public void onEnabled(Context context)
	{
		Log.i(classTag, "onEnabled");

		SharedPreferences sharedPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

		// With no saved "playerState" both buttons start inactive; otherwise a running player gets
		// an active stop button and an inactive play button, and a stopped one the reverse.
		if (sharedPrefs.contains("playerState"))
		{
			boolean isWorks = sharedPrefs.getBoolean("playerState", false);

			setState(context, !isWorks, isWorks);
		}
		else
		{
			setState(context, false, false);
		}
	}

	/**
	 * Sets the station caption and binds the active play and stop buttons to service intents; only
	 * the play intent carries the station URL as an extra, so the service learns which stream to
	 * open from the tap itself.
	 */
	private static void setIntentsOnRemoteViews(RemoteViews vws, Context context, String stName, String stUrl)
	{
		vws.setTextViewText(R.id.widgetStationName, stName);

		Intent iPlay = new Intent("com.FenneLia.MPGDecoder.IStreamPlayer.Play");
		Intent iStop = new Intent("com.FenneLia.MPGDecoder.IStreamPlayer.Stop");

		iPlay.putExtra("com.Fennelia.MPGDecoder.IStreamPlayer.URL", stUrl);

		// используйте FLAG_UPDATE_CURRENT для того, чтобы было 
		// возможно добавить дополнительные данные к "намерению"
		PendingIntent piPlay = PendingIntent.getService(context, 0, iPlay, PendingIntent.FLAG_UPDATE_CURRENT);
		// Both use request code 0, but their actions differ, so they are two distinct pending
		// intents and updating one does not overwrite the other's extras.
		PendingIntent piStop = PendingIntent.getService(context, 0, iStop, PendingIntent.FLAG_UPDATE_CURRENT);

		vws.setOnClickPendingIntent(R.id.widgetPlayButtonWork, piPlay);
		vws.setOnClickPendingIntent(R.id.widgetStopButtonWork, piStop);
	}

	public static void setState(Context ct, boolean isPlay, boolean isPause)
	{
		SharedPreferences sharedPrefs = ct.getSharedPreferences(ct.getPackageName(), Context.MODE_PRIVATE);

		// Обычно виджетов много. Функция ниже извлекает все их для дальнейшего обновления	
		AppWidgetManager awm = AppWidgetManager.getInstance(ct);
		int[] myIds = awm.getAppWidgetIds(new ComponentName(ct, FenneLiaWidgetProvider.class));

		// создаем экземпляр RemoteViews
		RemoteViews views = new RemoteViews(ct.getPackageName(), R.layout.widget);

		// Buttons can only become active when both station keys are stored; otherwise the widget
		// shows the inactive pair and "No station" and gets no click intents, so taps do nothing.
		if (sharedPrefs.contains("stationName") && sharedPrefs.contains("stationURL"))
		{
			if (isPlay)
			{
				views.setViewVisibility(R.id.widgetPlayButtonWork, View.VISIBLE);
				views.setViewVisibility(R.id.widgetPlayButtonInactive, View.GONE);
			}
			else
			{
				views.setViewVisibility(R.id.widgetPlayButtonWork, View.GONE);
				views.setViewVisibility(R.id.widgetPlayButtonInactive, View.VISIBLE);
			}

			if (isPause)
			{
				views.setViewVisibility(R.id.widgetStopButtonWork, View.VISIBLE);
				views.setViewVisibility(R.id.widgetStopButtonInactive, View.GONE);
			}
			else
			{
				views.setViewVisibility(R.id.widgetStopButtonWork, View.GONE);
				views.setViewVisibility(R.id.widgetStopButtonInactive, View.VISIBLE);
			}

			String stName = sharedPrefs.getString("stationName", "");
			String stUrl = sharedPrefs.getString("stationURL", "stationURL");

			setIntentsOnRemoteViews(views, ct, stName, stUrl);
		}
		else
		{
			views.setViewVisibility(R.id.widgetPlayButtonWork, View.GONE);
			views.setViewVisibility(R.id.widgetPlayButtonInactive, View.VISIBLE);

			views.setViewVisibility(R.id.widgetStopButtonWork, View.GONE);
			views.setViewVisibility(R.id.widgetStopButtonInactive, View.VISIBLE);

			views.setTextViewText(R.id.widgetStationName, "No station");
		}

		awm.updateAppWidget(myIds, views);
	}
}
