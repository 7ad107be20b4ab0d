package com.bririvo.djauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The player service (JOBS.md 14): DJ_Auto plays MainActivity.songinfo through DJ_Player and Audio. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    static final long SONG_MS = 100_000;

    ServiceController<DJ_Auto> controller;
    DJ_Auto service;
    Intent last;
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    int startId = 0;

    /** Three registered songs of 100 s; MainActivity.songinfo is the list the service plays. */
    static ArrayList<songinfo> songs(String... names) {
        ArrayList<songinfo> list = new ArrayList<>();
        for (String name : names) {
            String path = "/music/" + name + ".mp3";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) SONG_MS, 0));
            list.add(new songinfo(path, "Album " + name, "7", "Artist " + name, "Song " + name, 100, name));
        }
        return list;
    }

    @Before
    public void startService() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity.songinfo = songs("a", "b", "c");
        MainActivity.albuminfo = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                last = intent;
            }
        }, new IntentFilter("DJAUTO_Media"));
        controller = Robolectric.buildService(DJ_Auto.class).create();
        service = controller.get();
    }

    @After
    public void stopService() {
        controller.destroy();
    }

    void send(String action) {
        send(new Intent(action));
    }

    void send(Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (real time, for the service's threads) until the condition holds, delivering broadcasts. */
    void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 25_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    void select(int index) {
        send(new Intent("select").putExtra("int", index));
    }

    boolean showing(String song, boolean paused) {
        return last != null && song.equals(last.getStringExtra("song")) && last.getBooleanExtra("play/pause", !paused) == paused;
    }

    ShadowMediaPlayer player(String name) {
        for (int i = players.size() - 1; i >= 0; i--) {
            if (players.get(i).getDataSource().equals(DataSource.toDataSource("/music/" + name + ".mp3"))) return players.get(i);
        }
        throw new AssertionError("no player for " + name);
    }

    @Test
    public void selectPlaysTheSongAndBroadcastsIt() throws Exception {
        select(1);
        await("song b playing", () -> showing("Song b", false));

        assertEquals(2, last.getIntExtra("int", 0));
        assertEquals("/music/b.mp3", last.getStringExtra("path"));
        assertEquals("Album b", last.getStringExtra("album"));
        assertEquals("Artist b", last.getStringExtra("artist"));
        assertEquals("7", last.getStringExtra("album_id"));
        assertTrue(player("b").isReallyPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await("30 s of 100 reported", () -> last.getIntExtra("cur", 0) == 30 && last.getIntExtra("tot", 0) == 100);
    }

    @Test
    public void nextPlayTogglesShuffleAndRepeatReachThePlayer() throws Exception {
        select(0);
        send("Next");
        await("song b playing", () -> showing("Song b", false));
        assertFalse(player("a").isReallyPlaying());

        send("Play");
        await("paused", () -> showing("Song b", true));
        assertFalse(player("b").isReallyPlaying());
        send("Play");
        await("playing again", () -> showing("Song b", false));
        assertTrue(player("b").isReallyPlaying());

        send("Shuffle");
        send("Repeat");
        await("shuffle and repeat on", () -> last.getBooleanExtra("shuffle", false) && last.getBooleanExtra("repeat", false));
        send("Repeat");
        await("repeat off", () -> !last.getBooleanExtra("repeat", true) && last.getBooleanExtra("shuffle", false));
    }

    @Test
    public void pastThePlayPointItCrossfadesIntoTheNextSong() throws Exception {
        select(0);
        await("song a playing", () -> showing("Song a", false));

        // the play point lies at 60-89 % of the song
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        await("song b started", () -> service.dj.player2 != null && service.dj.player2.declare);
        ShadowMediaPlayer a = player("a");
        ShadowMediaPlayer b = player("b");
        await("fading: b louder than a", () -> b.getLeftVolume() > 0.75f && a.getLeftVolume() < 0.95f);
        await("b is the song on show", () -> showing("Song b", false));
        await("a ended", () -> !service.dj.player1.declare);
        assertEquals(1f, b.getLeftVolume(), 0f);
        assertTrue(b.isReallyPlaying());
    }

    @Test
    public void theEndOfTheListWithoutRepeatStops() throws Exception {
        select(2);
        await("song c playing", () -> showing("Song c", false));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MS + 1000));
        await("stopped at the end", () -> showing("Song c", true));
        assertEquals(null, service.dj.player2);
        assertEquals(0, last.getIntExtra("tot", -1));
    }
}
