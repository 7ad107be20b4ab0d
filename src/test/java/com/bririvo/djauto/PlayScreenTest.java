/*
 * Tests the play view, the mini player, the rate prompt, the saved listening state and the error
 * log, using the activity and helpers inherited from LibraryHost. No service runs in these tests,
 * so report() plays the service's part by sending its status broadcast. The tests then check the
 * texts, progress and button backgrounds that the receivers set. Button taps are checked through
 * actions(), which reads the actions of the intents the app started. Saved state goes out to
 * SharedPreferences "VALUES" on pause and stop and is read back on restart. The error log is
 * written on its own thread, so await() polls the file in real time.
 */
package com.bririvo.djauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Play view, mini player, rate prompt, saved state and the error log (JOBS.md 12-13, 16-17). */
@RunWith(RobolectricTestRunner.class)
public class PlayScreenTest extends LibraryHost {

    /** The service's DJAUTO_Media broadcast for Blue. */
    static void report(boolean paused, boolean shuffle) {
        // With cur 65 and tot 200, the play view should show 01:05 and 03:20, since 65 s is 1 min
        // 5 s and 200 s is 3 min 20 s; album "Sky" and album_id "1" match the album_info entry
        // that the art test adds.
        Intent intent = new Intent("DJAUTO_Media").putExtra("song", "Blue").putExtra("album", "Sky")
                .putExtra("artist", "Ann").putExtra("path", "/music/Blue.mp3").putExtra("album_id", "1")
                .putExtra("int", 2).putExtra("cur", 65).putExtra("tot", 200)
                .putExtra("play/pause", paused).putExtra("shuffle", shuffle).putExtra("repeat", false);
        // LocalBroadcastManager posts delivery to the main looper, so idle() is what lets the
        // receivers update the views before the caller asserts.
        LocalBroadcastManager.getInstance(MainActivity.main).sendBroadcast(intent);
        idle();
    }

    /**
     * Robolectric records the resource a drawable was inflated from, so a test can compare a
     * button's current background with an R.drawable id.
     */
    static int background(View root, int id) {
        return shadowOf(root.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Intents without an action are skipped, so the list holds only the named commands such as
     * "Play" or "Next", in the order they were started.
     */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : started()) {
            if (intent.getAction() != null) actions.add(intent.getAction());
        }
        return actions;
    }

    /** Clicks after the 150 ms that the players' buttons ignore repeated taps for. */
    static void click(View root, int id) throws InterruptedException {
        // Sleeping past the 150 ms window keeps back-to-back calls from being dropped as repeated
        // taps, which would leave actions() short.
        Thread.sleep(160);
        root.findViewById(id).performClick();
    }

    @Test
    public void playViewShowsTheReportedSongAndSendsItsButtons() throws Exception {
        tap(list(R.id.flipssong), 1);
        // This takes the intents the tap itself started, so actions() later sees only the ones the
        // buttons send.
        started();
        View play = fragment("play");

        // Playing with shuffle on: the play button shows the pause icon, pausex, and the shuffle
        // button shows its "on" drawable.
        report(false, true);
        assertEquals("Blue", text(play, R.id.song_name));
        assertEquals("Sky", text(play, R.id.album_name));
        assertEquals("Ann", text(play, R.id.artist_name));
        assertEquals("01:05", text(play, R.id.cur_dur));
        assertEquals("03:20", text(play, R.id.tot_dur));
        assertEquals(65, ((ProgressBar) play.findViewById(R.id.progress)).getProgress());
        assertEquals(R.drawable.pausex, background(play, R.id.play_btn));
        assertEquals(R.drawable.shuffle2, background(play, R.id.shuffle_btn));
        // A paused, unshuffled report must switch both backgrounds back, so one broadcast drives
        // both states.
        report(true, false);
        assertEquals(R.drawable.playx, background(play, R.id.play_btn));
        assertEquals(R.drawable.shuffle1, background(play, R.id.shuffle_btn));

        ((SeekBar) play.findViewById(R.id.volumebar)).setProgress(3);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The order here is the order expected at the assertion below, because each click sends an
        // intent whose action is the button's name.
        for (int id : new int[]{R.id.play_btn, R.id.next_btn, R.id.prev_btn, R.id.shuffle_btn, R.id.repeat_btn}) {
            click(play, id);
        }
        assertEquals(List.of("Play", "Next", "Prev", "Shuffle", "Repeat"), actions());
    }

    @Test
    public void artArrivingAfterThePlayViewClosedStillBecomesItsBackground() throws Exception {
        // The art file is a real PNG, so the loader can decode a bitmap from it.
        File art = new File(folder, "sky.png");
        Files.copy(new File("src/main/res/drawable/default_image.png").toPath(), art.toPath());
        // Album "Sky" with id "1" is the album that report() names, so its art path is the one the
        // play view loads.
        MainActivity.albuminfo.add(0, new album_info("Sky", art.getPath(), 2, "1"));
        tap(list(R.id.flipssong), 1);
        View layout = fragment("play").findViewById(R.id.play_layout);
        report(false, false);
        // The play view is closed right after the report, before the art can have loaded, so the
        // bitmap arrives for a layout no longer on screen.
        activity.getFragmentManager().popBackStackImmediate();

        // The art loads off the main thread, so the loop polls in real time for up to 10 s and
        // idles the looper so posted results are applied.
        long end = System.currentTimeMillis() + 10_000;
        while (!(layout.getBackground() instanceof BitmapDrawable) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(layout.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void miniPlayerWaitsForASongThenSendsAndOpensThePlayView() throws Exception {
        tap(list(R.id.flipssong), 1);
        started();
        // Popping the play view leaves the mini player, tagged "main_control", on show.
        activity.getFragmentManager().popBackStackImmediate();
        View mini = fragment("main_control");

        // Before any broadcast the mini player has no song, so its play button must start nothing.
        click(mini, R.id.main_control_play_btn);
        assertEquals(List.of(), actions());

        report(false, false);
        click(mini, R.id.main_control_play_btn);
        click(mini, R.id.main_control_next_btn);
        click(mini, R.id.main_control_prev_btn);
        assertEquals(List.of("Play", "Next", "Prev"), actions());
        // The last report said not paused, so the mini play button shows pausex.
        assertEquals(R.drawable.pausex, background(mini, R.id.main_control_play_btn));

        assertTrue(MainActivity.manager.findFragmentByTag("play") == null);
        // Tapping the art opens the play view; idle() runs the fragment transaction before the
        // lookup.
        mini.findViewById(R.id.main_control_art).performClick();
        idle();
        assertNotNull(MainActivity.manager.findFragmentByTag("play"));
    }

    @Test
    public void ratePromptShowsAfterAMinuteOfListeningAndLaterKeepsItAway() {
        // 0 + 61 000 ms of listening is just over a minute, and rate 'N' with later 0 lets the
        // prompt appear on the next tap.
        MainActivity.pre_active_time = 0;
        MainActivity.active_time = 61_000;
        MainActivity.rate = 'N';
        MainActivity.later = 0;
        tap(list(R.id.flipssong), 0);
        PopupWindow prompt = popupWindow();
        assertNotNull(prompt.getContentView().findViewById(R.id.rate));

        // "Later" must set rate to 'L' and store the current time in later; the 5 s bound allows
        // for the test's run time.
        prompt.getContentView().findViewById(R.id.later).performClick();
        assertEquals('L', MainActivity.rate);
        assertTrue(System.currentTimeMillis() - MainActivity.later < 5_000);
        tap(list(R.id.flipssong), 1);
        // The same window instance means the second tap opened no new prompt.
        assertSame(prompt, popupWindow());
    }

    @Test
    public void pauseSavesListeningAndRatingStateAndStartReadsItBack() {
        // On pause and stop the two times are summed and saved as the string "1500"; the char rate
        // and long later are saved as strings too.
        MainActivity.pre_active_time = 500;
        MainActivity.active_time = 1_000;
        MainActivity.rate = 'L';
        MainActivity.later = 1234;
        controller.pause().stop();
        SharedPreferences saved = activity.getSharedPreferences("VALUES", Context.MODE_PRIVATE);
        assertEquals("1500", saved.getString("active_time", null));
        assertEquals("L", saved.getString("rate", null));
        assertEquals("1234", saved.getString("later", null));

        // The values are reset before restart, so the assertions below can only pass if start
        // reads the saved ones back.
        MainActivity.pre_active_time = 0;
        MainActivity.rate = 'N';
        MainActivity.later = 0;
        controller.restart();
        // The saved total comes back into pre_active_time, not active_time.
        assertEquals(1500, MainActivity.pre_active_time);
        assertEquals('L', MainActivity.rate);
        assertEquals(1234, MainActivity.later);
    }

    @Test
    public void errorlogAppendsToTheLogsFile() throws Exception {
        File logs = new File(Environment.getExternalStorageDirectory(), "Android/data/com.bririvo.djauto/file/Logs");
        // The constructor itself starts the write; nothing else is called.
        new errorlog("first\n");
        // Waiting for the first line before writing the second fixes their order in the file.
        await(logs, "first\n");
        new errorlog("second\n");
        // endsWith shows the second write appended after the first rather than replacing it.
        assertTrue(await(logs, "second\n").endsWith("first\nsecond\n"));
    }

    /** Waits for the log writer's thread to have written the text; returns the file's content. */
    static String await(File file, String text) throws Exception {
        // It returns whatever was read after 5 s, without failing, so the caller's assertion
        // reports a timeout.
        long end = System.currentTimeMillis() + 5_000;
        String content = "";
        while (!content.contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // The file is checked first because the writer thread may not have created it yet.
            if (file.exists()) content = new String(Files.readAllBytes(file.toPath()));
        }
        return content;
    }
}
