package com.FenneLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.GridView;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    @Test
    public void firstRunShowsSortedCountryGrid() {
        FenneLia app = Robolectric.setupActivity(FenneLia.class);
        GridView grid = (GridView) app.findViewById(R.id.countryView);
        Host.waitFor("country grid", () -> grid.getAdapter() != null);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            CountryFlag c = (CountryFlag) grid.getAdapter().getItem(i);
            assertNotNull(c.getFlagBitmap());
            shown.append(c.getName()).append(' ');
        }
        System.out.println("Country grid: " + shown);
        assertEquals("Andorra France Spain ", shown.toString());
        assertEquals(3, grid.getNumColumns());
        TabWidget tabs = app.getTabWidget();
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(View.VISIBLE, tabs.getChildAt(0).getVisibility());
        assertEquals(View.GONE, tabs.getChildAt(1).getVisibility());
        assertEquals(View.GONE, tabs.getChildAt(2).getVisibility());
        RoboMenu menu = new RoboMenu(app);
        app.onCreateOptionsMenu(menu);
        app.onPrepareOptionsMenu(menu);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.append(menu.getItem(i).getTitle()).append(' ');
            }
        }
        assertEquals("Quit About ", items.toString());
    }
}
