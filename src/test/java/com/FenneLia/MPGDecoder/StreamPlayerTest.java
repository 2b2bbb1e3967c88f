package com.FenneLia.MPGDecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.FenneLia.Host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StreamPlayerTest {
    private static final String LIVE = "http://localhost:18080/live.mp3";

    @Test
    public void boundPlayerFollowsItsStateRulesAndReportsStatus() throws Exception {
        Host.stationServer();
        Intent bind = new Intent(IStreamPlayer.class.getName());
        ServiceController<StreamPlayer> controller = Robolectric.buildService(StreamPlayer.class, bind).create();
        StreamPlayer service = controller.get();
        assertNull(service.onBind(new Intent("other.action")));
        IStreamPlayer player = IStreamPlayer.Stub.asInterface(service.onBind(bind));
        List<String> statuses = new CopyOnWriteArrayList<String>();
        player.registerCallBack(new IStreamPlayerCallback.Stub() {
            public void statusChanged(String status) {
                statuses.add(status);
            }
        });
        SharedPreferences prefs = service.getSharedPreferences(service.getPackageName(), Context.MODE_PRIVATE);

        player.start(); // no source yet: ignored
        assertFalse(player.isStarted());
        player.setDataSource(LIVE);
        player.start();
        assertTrue(player.isStarted());
        assertTrue(prefs.getBoolean("playerState", false));
        Host.waitFor("Connected", () -> statuses.contains("Connected"));
        player.setDataSource("http://localhost:1/none"); // not idle: ignored

        player.stop();
        assertFalse(player.isStarted());
        assertFalse(Host.playerThreads());
        statuses.clear();
        player.reset(); // only a started player resets, so the first source stays
        player.start();
        assertTrue(player.isStarted());
        Host.waitFor("Connected again", () -> statuses.contains("Connected"));
        player.reset();
        assertFalse(player.isStarted());
        assertFalse(prefs.getBoolean("playerState", true));
        player.start(); // idle again: needs a source
        assertFalse(player.isStarted());

        statuses.clear();
        player.setDataSource("http://localhost:1/none");
        player.start();
        Host.waitFor("failure status", () -> statuses.contains("Connection to server failed"));
        controller.destroy();
        assertFalse(Host.playerThreads());
        assertFalse(prefs.getBoolean("playerState", true));
    }
}
