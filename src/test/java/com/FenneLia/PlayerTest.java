package com.FenneLia;

import static org.junit.Assert.assertEquals;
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
            player.pause().stop().destroy();
        }
        ShadowAudioTrack.removeAudioDataListener(pcm);
    }

    /** Taps row `position` of the list and creates the player screen that the tap asks for. */
    private PlayRadioActivity open(FenneLia app, int listId, int position) {
        ListView list = (ListView) app.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent next = shadowOf((Activity) app).getNextStartedActivity();
        assertEquals(PlayRadioActivity.class.getName(), next.getComponent().getClassName());
        player = Robolectric.buildActivity(PlayRadioActivity.class, next).setup();
        return player.get();
    }

    /** Closes the player screen and hands its result back to the list screen, as the framework does. */
    private void close(FenneLia app) {
        PlayRadioActivity screen = player.get();
        player.pause().stop().destroy();
        player = null;
        shadowOf((Activity) app).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
        Host.waitFor("list screen idle", () -> true);
    }

    private static void assertShows(PlayRadioActivity screen, String name) {
        assertEquals(name, ((TextView) screen.findViewById(R.id.stationName)).getText().toString());
        BitmapDrawable logo = (BitmapDrawable) ((FlagImageView) screen.findViewById(R.id.stationLogo)).getDrawable();
        assertNotNull(logo.getBitmap());
    }

    @Test
    public void tappedStationPlaysThroughTheServiceIntoTheAudioTrack() {
        new Favorites(org.robolectric.RuntimeEnvironment.getApplication(), false).addStation("Spain", "es2");
        FenneLia app = Host.startWithStations("Spain", "lists/spain.xml");
        PlayRadioActivity screen = open(app, R.id.stationListView, 0);
        assertShows(screen, "Radio Sol");
        Host.waitFor("status Connected", () -> ShadowLog.getLogsForTag("PlayRadioActivity").stream()
                .anyMatch(l -> l.msg.equals("Player status changed to Connected")));
        Host.waitFor("PCM at the AudioTrack", () -> pcmBytes.get() > 100000);
        close(app);

        ListView favs = (ListView) app.findViewById(R.id.favoriteStationListView);
        Host.waitFor("favorites", () -> favs.getAdapter() != null && favs.getAdapter().getCount() == 1);
        assertShows(open(app, R.id.favoriteStationListView, 0), "Onda Rock");
    }
}
