/*
 * Runs DJ_Auto under Robolectric and records what it does. Before each test it registers three
 * shadow songs, records every ShadowMediaPlayer as it is created and keeps the last DJAUTO_Media
 * broadcast. Tests drive the service through send(), which calls onStartCommand directly and then
 * idles the main looper. Because the service works on its own threads, await() polls in real time
 * until a condition holds or 25 s pass.
 */
package com.bririvo.djauto;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs DJ_Auto as the program starts it, with its intents, on three registered songs of 100 s in
 * MainActivity.songinfo, and keeps the last DJAUTO_Media broadcast.
 */
abstract class ServiceHost {

    /**
     * Used as the shadow players' media length in milliseconds; the songinfo entries give the same
     * length as 100.
     */
    static final long SONG_MS = 100_000;

    ServiceController<DJ_Auto> controller;
    DJ_Auto service;
    Intent last;
    /**
     * Players are kept in creation order, so a path that was played twice has several entries and
     * player() returns the newest.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Each send uses a new, increasing start id, as the system would.
     */
    int startId = 0;

    /** Three registered songs of 100 s; MainActivity.songinfo is the list the service plays. */
    static ArrayList<songinfo> songs(String... names) {
        ArrayList<songinfo> list = new ArrayList<>();
        for (String name : names) {
            String path = "/music/" + name + ".mp3";
            // A preparation delay of 0 lets a shadow player be prepared at once for this path.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) SONG_MS, 0));
            list.add(new songinfo(path, "Album " + name, "7", "Artist " + name, "Song " + name, 100, name));
        }
        return list;
    }

    @Before
    public void startService() {
        // The listener is set before the service is created, so every player it makes is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The order a, b, c gives the indices 0, 1 and 2 that select() uses.
        MainActivity.songinfo = songs("a", "b", "c");
        MainActivity.albuminfo = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                last = intent;
            }
        }, new IntentFilter("DJAUTO_Media"));
        // create() runs only onCreate; nothing plays until a test sends an intent.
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
        // Idling after the call delivers any broadcast the service sent from the main thread
        // before the test reads last.
        service.onStartCommand(intent, 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (real time, for the service's threads) until the condition holds, delivering broadcasts. */
    void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 25_000;
        while (System.currentTimeMillis() < end) {
            // Idling on each pass delivers broadcasts that the service's threads posted since the
            // last check.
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
        // The default is !paused, so a broadcast without the extra never matches.
        return last != null && song.equals(last.getStringExtra("song")) && last.getBooleanExtra("play/pause", !paused) == paused;
    }

    ShadowMediaPlayer player(String name) {
        // Searching from the end returns the latest player for the song.
        for (int i = players.size() - 1; i >= 0; i--) {
            if (players.get(i).getDataSource().equals(DataSource.toDataSource("/music/" + name + ".mp3"))) return players.get(i);
        }
        throw new AssertionError("no player for " + name);
    }
}
