/*
 * Robolectric test of the home-screen widget. One widget instance is created for
 * FenneLiaWidgetProvider, and onEnabled fills it from the app's shared preferences. Taps on its
 * buttons send intents, which the test resolves to StreamPlayer and delivers by hand. state()
 * reduces the view to the station name plus one visibility flag for each button.
 */
package com.FenneLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.FenneLia.MPGDecoder.StreamPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static String state(View w) {
        String s = ((TextView) w.findViewById(R.id.widgetStationName)).getText().toString();
        for (int id : new int[] { R.id.widgetPlayButtonWork, R.id.widgetPlayButtonInactive,
                R.id.widgetStopButtonWork, R.id.widgetStopButtonInactive }) {
            // Gives 1 for VISIBLE and 0 otherwise, in the order PlayButtonWork,
            // PlayButtonInactive, StopButtonWork, StopButtonInactive; for example, "Radio Sol 1 0
            // 0 1" shows PlayButtonWork and StopButtonInactive.
            s += w.findViewById(id).getVisibility() == View.VISIBLE ? " 1" : " 0";
        }
        return s;
    }

    /** Sends the intent that a tap on the widget button sends, to the service the manifest names for it. */
    private static ServiceController<StreamPlayer> tap(View w, int button, ServiceController<StreamPlayer> running) {
        Application app = RuntimeEnvironment.getApplication();
        w.findViewById(button).performClick();
        Intent sent = shadowOf(app).getNextStartedService();
        // Resolving through the package manager checks that the manifest routes the button's
        // intent to StreamPlayer.
        ResolveInfo target = app.getPackageManager().resolveService(sent, 0);
        assertEquals(StreamPlayer.class.getName(), target.serviceInfo.name);
        // The first tap creates the service; later taps reuse the controller so that the command
        // reaches the instance already playing. startCommand(0, 1) passes no flags and start id 1.
        if (running == null) {
            running = Robolectric.buildService(StreamPlayer.class, sent).create();
        }
        return running.withIntent(sent).startCommand(0, 1);
    }

    @Test
    public void widgetShowsTheLastStationAndItsButtonsDriveThePlayer() {
        Host.stationServer();
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int id = shadowOf(awm).createWidgets(FenneLiaWidgetProvider.class, R.layout.widget, 1)[0];
        FenneLiaWidgetProvider provider = new FenneLiaWidgetProvider();
        provider.onEnabled(app);
        assertEquals("No station 0 1 0 1", state(shadowOf(awm).getViewFor(id)));

        // commit() writes synchronously, so the second onEnabled reads the new name, URL and
        // playerState false.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("stationName", "Radio Sol").putString("stationURL", "http://localhost:18080/live.mp3")
                .putBoolean("playerState", false).commit();
        provider.onEnabled(app);
        View w = shadowOf(awm).getViewFor(id);
        assertEquals("Radio Sol 1 0 0 1", state(w));

        ServiceController<StreamPlayer> player = tap(w, R.id.widgetPlayButtonWork, null);
        assertTrue(Host.playerThreads());
        // The view is fetched again after the tap, and it must now show PlayButtonInactive and
        // StopButtonWork.
        w = shadowOf(awm).getViewFor(id);
        assertEquals("Radio Sol 0 1 1 0", state(w));
        tap(w, R.id.widgetStopButtonWork, player);
        assertFalse(Host.playerThreads());
        player.destroy();
    }
}
