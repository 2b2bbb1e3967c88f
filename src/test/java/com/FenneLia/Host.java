package com.FenneLia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import station.StationServer;

/** What a test needs to drive the app as its host would. */
public class Host {
    /**
     * Lets the app's worker threads and main-looper messages run until the condition holds. The
     * host's clock moves on with the wait, as a device's does, so delayed messages come due.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Makes sure the stations' stand-in server listens where the shipped station lists point. */
    public static void stationServer() {
        try {
            StationServer.start(StationServer.DEFAULT_PORT);
        } catch (BindException alreadyListening) {
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Whether any of StreamPlayer's threads (fetcher, decoder, audio loop) runs. */
    public static boolean playerThreads() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("mp3.") && t.isAlive());
    }

    /** Saves a country as a tap in the grid saves it, in FenneLia's own preferences. */
    public static void saveCountry(String name, String list) {
        RuntimeEnvironment.getApplication().getSharedPreferences("FenneLia", Context.MODE_PRIVATE).edit()
                .putString("m_Country", name).putString("m_CountryStationListURL", list).commit();
    }

    /** Starts the app with a saved country and waits for its station list. */
    public static FenneLia startWithStations(String country, String list) {
        saveCountry(country, list);
        FenneLia app = Robolectric.setupActivity(FenneLia.class);
        ListView stations = (ListView) app.findViewById(R.id.stationListView);
        waitFor("station list", () -> stations.getAdapter() != null);
        return app;
    }

    /** Builds the options menu as the framework does, and returns the titles of its visible items. */
    public static String visibleMenu(Activity a) {
        RoboMenu menu = menu(a);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.append(menu.getItem(i).getTitle()).append(' ');
            }
        }
        return items.toString().trim();
    }

    /** Picks the menu item with this id, as a tap on it does. */
    public static void selectMenu(Activity a, int id) {
        a.onOptionsItemSelected(menu(a).findItem(id));
    }

    private static RoboMenu menu(Activity a) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The station names that a list's adapter holds, in order. */
    public static String names(ListView list) {
        Adapter ad = list.getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            s.append(((RadioStation) ad.getItem(i)).getStationName()).append(", ");
        }
        return s.length() == 0 ? "" : s.substring(0, s.length() - 2);
    }
}
