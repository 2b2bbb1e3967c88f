/*
 * Robolectric tests that tap a station row on the FenneLia list screen, build the
 * PlayRadioActivity that the tap starts, and check what it shows and plays. Audio that reaches the
 * framework is counted by a ShadowAudioTrack listener, which setUp registers and tearDown removes.
 * The connection is read from the activity's log. open() stores the player controller in a field
 * and close() clears it, so close() must follow open(). A player that is still open when a test
 * ends is destroyed by tearDown.
 */
package com.FenneLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final AtomicLong pcmBytes = new AtomicLong();
    /**
     * Adds the length of every buffer written to any AudioTrack; JUnit makes a new instance for
     * each test, so the count starts at zero in each one.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener pcm = (track, data, format) -> pcmBytes.addAndGet(data.length);
    private ActivityController<PlayRadioActivity> player;

    @Before
    public void setUp() {
        Host.stationServer();
        ShadowAudioTrack.addAudioDataListener(pcm);
    }

    @After
    public void tearDown() {
        if (player != null) {
            // Only a player opened without a matching close() is still set here.
            player.pause().stop().destroy();
        }
        ShadowAudioTrack.removeAudioDataListener(pcm);
    }

    /** Taps row `position` of the list and creates the player screen that the tap asks for. */
    private PlayRadioActivity open(FenneLia app, int listId, int position) {
        ListView list = (ListView) app.findViewById(listId);
        // The row view comes from the adapter, and the position also serves as the item id passed
        // to the click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Robolectric records the started intent instead of launching it, so the test checks the
        // intent's target and builds the activity from that same intent.
        Intent next = shadowOf((Activity) app).getNextStartedActivity();
        assertEquals(PlayRadioActivity.class.getName(), next.getComponent().getClassName());
        player = Robolectric.buildActivity(PlayRadioActivity.class, next).setup();
        return player.get();
    }

    /** Closes the player screen and hands its result back to the list screen, as the framework does. */
    private void close(FenneLia app) {
        PlayRadioActivity screen = player.get();
        player.pause().stop().destroy();
        // Cleared so that tearDown does not destroy the same controller a second time.
        player = null;
        // Robolectric matches the player's intent to the request that was started for a result,
        // and hands its result code, with no data, to the list screen.
        shadowOf((Activity) app).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
        // Runs the work that the result handler posted to the main looper before the following
        // assertions look at the lists.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void assertShows(PlayRadioActivity screen, String name) {
        assertEquals(name, ((TextView) screen.findViewById(R.id.stationName)).getText().toString());
        BitmapDrawable logo = (BitmapDrawable) ((FlagImageView) screen.findViewById(R.id.stationLogo)).getDrawable();
        assertNotNull(logo.getBitmap());
    }

    private static void waitConnected() {
        Host.waitFor("status Connected", () -> ShadowLog.getLogsForTag("PlayRadioActivity").stream()
                .anyMatch(l -> l.msg.equals("Player status changed to Connected")));
    }

    @Test
    public void tappedStationPlaysThroughTheServiceIntoTheAudioTrack() {
        // Makes Spain/es2 a favorite before the list screen starts; after the player closes, the
        // single favorites row is expected to show Onda Rock.
        new Favorites(org.robolectric.RuntimeEnvironment.getApplication(), false).addStation("Spain", "es2");
        FenneLia app = Host.startWithStations("Spain", "lists/spain.xml");
        PlayRadioActivity screen = open(app, R.id.stationListView, 0);
        assertShows(screen, "Radio Sol");
        waitConnected();
        Host.waitFor("PCM at the AudioTrack", () -> pcmBytes.get() > 100000);
        close(app);

        ListView favs = (ListView) app.findViewById(R.id.favoriteStationListView);
        Host.waitFor("favorites", () -> favs.getAdapter() != null && favs.getAdapter().getCount() == 1);
        assertShows(open(app, R.id.favoriteStationListView, 0), "Onda Rock");
    }

    @Test
    public void pauseStopsThePlayerAndPlayStartsItAgainBackAndQuitCloseTheScreen() {
        FenneLia app = Host.startWithStations("Andorra", "lists/andorra.xml");
        PlayRadioActivity screen = open(app, R.id.stationListView, 1);
        waitConnected();
        assertTrue(Host.playerThreads());
        TextView pause = (TextView) screen.findViewById(R.id.pauseButton);
        assertEquals("Pause", pause.getText().toString());
        pause.performClick();
        assertEquals("Play", pause.getText().toString());
        // No wait comes before this check, so Pause must stop the player threads at once.
        assertFalse(Host.playerThreads());
        // Captured after Pause, so the wait below passes only on PCM written after Play.
        long before = pcmBytes.get();
        pause.performClick();
        assertEquals("Pause", pause.getText().toString());
        Host.waitFor("PCM after Play", () -> pcmBytes.get() > before);

        Host.selectMenu(screen, 1);
        assertEquals(AboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.backButton).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        close(app);
        assertFalse(Host.playerThreads());

        // Quit answers 0, on which the list screen ends the process
        screen = open(app, R.id.stationListView, 0);
        // This player is left to tearDown rather than close(), so the list screen never receives
        // the 0 result.
        waitConnected();
        Host.selectMenu(screen, 0);
        assertTrue(screen.isFinishing());
        assertEquals(0, shadowOf(screen).getResultCode());
        assertFalse(Host.playerThreads());
    }

    @Test
    public void favoritesButtonAddsAndRemovesTheStationAndTheListFollows() {
        FenneLia app = Host.startWithStations("Spain", "lists/spain.xml");
        PlayRadioActivity screen = open(app, R.id.stationListView, 1);
        TextView fav = (TextView) screen.findViewById(R.id.favSwitchButton);
        assertEquals("Add favorite", fav.getText().toString());
        fav.performClick();
        assertEquals("Remove favorite", fav.getText().toString());
        // Each toggle is checked through a new Favorites object, not through the button text
        // alone.
        assertTrue(new Favorites(screen, true).exist("Spain", "es2"));
        fav.performClick();
        assertEquals("Add favorite", fav.getText().toString());
        assertFalse(new Favorites(screen, true).exist("Spain", "es2"));
        // A third tap leaves the station a favorite and sets result code 1; after close() the
        // favorites list must reload to exactly Onda Rock.
        fav.performClick();
        assertEquals(1, shadowOf(screen).getResultCode());
        close(app);
        ListView favs = (ListView) app.findViewById(R.id.favoriteStationListView);
        Host.waitFor("favorites reload", () -> "Onda Rock".equals(Host.names(favs)));

        // opened from the favorites list, the button offers removal at once
        fav = (TextView) open(app, R.id.favoriteStationListView, 0).findViewById(R.id.favSwitchButton);
        assertEquals("Remove favorite", fav.getText().toString());
    }
}
