/*
 * Drives the FenneLia main screen under Robolectric through its country grid, station list,
 * favorites tab, search fields and About screen. Each test starts the activity and then waits with
 * Host.waitFor until background loading has filled an adapter, since adapters are null until then.
 * It then checks what the adapters, views, preferences or favorites store hold. Station lists are
 * named by paths such as lists/spain.xml, and Host.saveCountry primes the saved country that
 * decides which screen opens first.
 */
package com.FenneLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    /**
     * One digit for each of the first three tabs: 1 only when both the tab bar and that tab are
     * visible. For example, the grid alone gives 100 and all three tabs give 111.
     */
    private static String shownTabs(FenneLia app) {
        TabWidget tabs = app.getTabWidget();
        String shown = "";
        for (int i = 0; i < 3; i++) {
            shown += tabs.getVisibility() == View.VISIBLE && tabs.getChildAt(i).getVisibility() == View.VISIBLE ? "1" : "0";
        }
        return shown;
    }

    /**
     * The typed text comes from setText; the key-up then drives the field as a keystroke would,
     * and KEYCODE_A is only the key reported.
     */
    private static void type(EditText field, String text) {
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
    }

    @Test
    public void firstRunShowsSortedCountryGrid() {
        FenneLia app = Robolectric.setupActivity(FenneLia.class);
        GridView grid = (GridView) app.findViewById(R.id.countryView);
        // The grid's adapter is set after the countries load, so it stays null until then.
        Host.waitFor("country grid", () -> grid.getAdapter() != null);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            CountryFlag c = (CountryFlag) grid.getAdapter().getItem(i);
            assertNotNull(c.getFlagBitmap());
            shown.append(c.getName()).append(' ');
        }
        System.out.println("First screen, country grid: " + shown + "| menu: " + Host.visibleMenu(app));
        // The sorted order is alphabetical; the trailing space comes from the loop appending one
        // after every name.
        assertEquals("Andorra France Spain ", shown.toString());
        assertEquals(3, grid.getNumColumns());
        assertEquals("100", shownTabs(app));
        // Search is not offered while the grid is showing.
        assertEquals("Quit About", Host.visibleMenu(app));
    }

    @Test
    public void pickingACountrySavesItAndListsItsStations() throws Exception {
        FenneLia app = Robolectric.setupActivity(FenneLia.class);
        GridView grid = (GridView) app.findViewById(R.id.countryView);
        Host.waitFor("country grid", () -> grid.getAdapter() != null);
        // Position 2 is Spain in the sorted grid Andorra, France, Spain, and the view, position
        // and id passed are all 2.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        ListView stations = (ListView) app.findViewById(R.id.stationListView);
        Host.waitFor("station list", () -> stations.getAdapter() != null);

        // Activity.getPreferences names its file after the activity class, FenneLia, which is the
        // same file Host.saveCountry writes.
        SharedPreferences prefs = app.getPreferences(Context.MODE_PRIVATE);
        assertEquals("Spain", prefs.getString("m_Country", null));
        assertEquals("lists/spain.xml", prefs.getString("m_CountryStationListURL", null));
        // The chosen flag is written to the cache directory as country.png.
        assertTrue(new File(app.getCacheDir(), "country.png").length() > 0);
        assertEquals("currentTab", app.getTabHost().getCurrentTabTag());
        assertEquals("111", shownTabs(app));
        // the web-player station is left out, and '^' in STREAM_URI reads as '&'
        assertEquals("Radio Sol, Onda Rock", Host.names(stations));
        RadioStation rock = (RadioStation) stations.getAdapter().getItem(1);
        assertEquals("http://localhost:18080/live.pls?id=es2&fmt=mp3", rock.getUriStream());
        assertEquals("Spain", rock.getCountry());
        View row = stations.getAdapter().getView(1, null, stations);
        assertEquals("Onda Rock", ((TextView) row.findViewById(R.id.stationNameButton)).getText().toString());
        BitmapDrawable logo = (BitmapDrawable) ((FlagImageView) row.findViewById(R.id.stationLogoView)).getDrawable();
        // The logo is scaled so that its bitmap is 40 pixels wide.
        assertEquals(40, logo.getBitmap().getWidth());

        // text that the parser hands over in pieces, as around an entity, is kept whole
        RadioHandler list = new RadioHandler();
        list.setContext(app);
        list.setCountry("Spain");
        // newInstance picks up the factory named by the javax.xml.parsers.SAXParserFactory
        // property, so this parser behaves as the app's does.
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(list);
        // b^c&amp;d must come out as b&c&d: the caret becomes & and the entity is decoded, even
        // though the parser delivers the text in several pieces.
        reader.parse(new InputSource(new StringReader("<stations><station><STATION_ID>es1</STATION_ID>"
                + "<STATION_NAME>Sol &amp; Rock</STATION_NAME><STREAM_URI>http://a/?b^c&amp;d</STREAM_URI></station></stations>")));
        RadioStation pieces = list.getStations().get(0);
        assertEquals("Sol & Rock", pieces.getStationName());
        assertEquals("http://a/?b&c&d", pieces.getUriStream());

        // a station without a logo, shown in the row that held one, leaves it empty
        RadioStation none = new RadioStation(app.getAssets());
        none.setStationId("none");
        ArrayList<RadioStation> two = new ArrayList<RadioStation>(Arrays.asList(rock, none));
        RadioListAdapter rows = new RadioListAdapter(app, R.layout.station_list_item, two);
        // Passing row 0's view as convertView makes the adapter reuse a row that already shows
        // Onda Rock's logo.
        row = rows.getView(1, rows.getView(0, null, stations), stations);
        assertNull(((FlagImageView) row.findViewById(R.id.stationLogoView)).getDrawable());
    }

    @Test
    public void savedCountryOpensItsStationsAndAnUnusableOneFallsBackToTheGrid() {
        FenneLia app = Host.startWithStations("Andorra", "lists/andorra.xml");
        assertEquals("Radio Valira, Andorra Musica", Host.names((ListView) app.findViewById(R.id.stationListView)));
        assertEquals("currentTab", app.getTabHost().getCurrentTabTag());

        // An empty list URL and one that does not load both fall back to the grid with only its
        // tab shown.
        for (String list : new String[] { "", "lists/gone.xml" }) {
            Host.saveCountry("France", list);
            FenneLia again = Robolectric.setupActivity(FenneLia.class);
            GridView grid = (GridView) again.findViewById(R.id.countryView);
            Host.waitFor("country grid after '" + list + "'", () -> grid.getAdapter() != null && "100".equals(shownTabs(again)));
        }

        // a screen made anew (turned, say) while the loader of the one before runs gets its list
        Host.saveCountry("Spain", "lists/spain.xml");
        ActivityController<FenneLia> turned;
        // Message.obtain synchronizes on sPoolSync, so while this lock is held the first screen's
        // loader cannot build its message until recreate has made the new screen.
        synchronized (Message.sPoolSync) { // the loader waits at its first message until then
            turned = Robolectric.buildActivity(FenneLia.class).setup();
            turned.recreate();
        }
        ListView stations = (ListView) turned.get().findViewById(R.id.stationListView);
        Host.waitFor("stations on the new screen", () -> stations.getAdapter() != null);
        // The recreated screen still receives the list that was loading for the screen before it.
        assertEquals("Radio Sol, Onda Rock", Host.names(stations));
    }

    @Test
    public void searchFiltersCaseInsensitivelyAndTakesBackAKeystrokeWithNoMatch() {
        FenneLia app = Host.startWithStations("Spain", "lists/spain.xml");
        ListView stations = (ListView) app.findViewById(R.id.stationListView);
        EditText search = (EditText) app.findViewById(R.id.searchText);
        assertEquals(View.GONE, search.getVisibility());
        assertEquals("Quit About Search", Host.visibleMenu(app));
        // Menu id 2 opens the station list's search field.
        Host.selectMenu(app, 2);
        assertEquals(View.VISIBLE, search.getVisibility());

        type(search, "ROCK");
        assertEquals("Onda Rock", Host.names(stations));
        // No station matches ROCKx, so the field is set back to ROCK and the list still shows only
        // Onda Rock.
        type(search, "ROCKx");
        assertEquals("ROCK", search.getText().toString());
        assertEquals("Onda Rock", Host.names(stations));
        // The editor action closes the search, which hides the field again.
        search.onEditorAction(0);
        assertEquals(View.GONE, search.getVisibility());

        // the favorites tab has its own field and filter
        new Favorites(app, false).addStation("Spain", "es1");
        // The station is added to the store directly, so the tab has to be told to reload.
        app.updateFavoritesView();
        ListView favs = (ListView) app.findViewById(R.id.favoriteStationListView);
        Host.waitFor("favorites", () -> favs.getAdapter() != null && favs.getAdapter().getCount() == 1);
        app.getTabHost().setCurrentTabByTag("favTab");
        assertEquals("Quit About Search", Host.visibleMenu(app));
        // On the favorites tab the Search item has id 3 and opens favSearchText rather than the
        // station list's field.
        Host.selectMenu(app, 3);
        EditText favSearch = (EditText) app.findViewById(R.id.favSearchText);
        assertEquals(View.VISIBLE, favSearch.getVisibility());
        type(favSearch, "sol");
        assertEquals("Radio Sol", Host.names(favs));
        // The only favorite is Radio Sol, so rock matches nothing and the field goes back to sol.
        type(favSearch, "rock");
        assertEquals("sol", favSearch.getText().toString());
    }

    @Test
    public void favoritesTabListsStoredPairsAndItsDeleteButtonRemovesOne() {
        new URLFileCache(RuntimeEnvironment.getApplication()).close(); // the cache may make the shared database first
        Favorites store = new Favorites(RuntimeEnvironment.getApplication(), false);
        store.addStation("Spain", "es2");
        store.addStation("Andorra", "ad1");
        store.addStation("Spain", "es3");
        store.shutdown();
        FenneLia app = Host.startWithStations("Spain", "lists/spain.xml");
        ListView favs = (ListView) app.findViewById(R.id.favoriteStationListView);
        // es3 is a web-player station, so it does not resolve against the assets
        Host.waitFor("favorites", () -> favs.getAdapter() != null);
        // The two entries that resolve are listed in the order they were added.
        assertEquals("Onda Rock, Radio Valira", Host.names(favs));

        ViewGroup row = (ViewGroup) favs.getAdapter().getView(0, null, favs);
        // The first row is Onda Rock, so this removes the Spain and es2 pair.
        row.findViewById(R.id.favRemoveButton).performClick();
        Host.waitFor("favorites reload", () -> "Radio Valira".equals(Host.names(favs)));
        Favorites check = new Favorites(app, true);
        assertFalse(check.exist("Spain", "es2"));
        assertTrue(check.exist("Andorra", "ad1"));
        check.shutdown();
    }

    @Test
    public void aboutShowsItsTextAndBackClosesIt() {
        FenneLia app = Robolectric.setupActivity(FenneLia.class);
        // Menu id 1 is About, and selecting it only records an intent to start AboutActivity.
        Host.selectMenu(app, 1);
        Intent next = shadowOf((android.app.Activity) app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric does not launch the recorded intent, so the About screen is built from it
        // here.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.AboutText), ((TextView) about.findViewById(R.id.aboutText)).getText().toString());
        about.findViewById(R.id.aboutBackButton).performClick();
        assertTrue(about.isFinishing());
    }
}
