/*
 * Checks DJ_Player's song-choice rules on the player alone, without the service. Each test builds
 * a player over a list from list(size), calls getsong with an action name and then reads the
 * returned song_status and the player's index, list and cur_song fields. The cases cover the end
 * of the list with and without wrapping and reshuffling, and the PREV time window that getsong_ms
 * controls. They also cover shuffle on and off, and the random play point that get_duration picks.
 */
package com.bririvo.djauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;

/** DJ_Player's rules that the service's jobs rest on: which song comes next or before, and when. */
public class DJPlayerRulesTest {

    /**
     * Puts the index in each song's path, title and last field, so "/music/2.mp3" and "song 2"
     * both name the third entry; every song gets the same 100 in its duration field.
     */
    static ArrayList<songinfo> list(int size) {
        ArrayList<songinfo> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            list.add(new songinfo("/music/" + i + ".mp3", "album", "1", "artist", "song " + i, 100, "" + i));
        }
        return list;
    }

    @Test
    public void nextAtTheEndWrapsOnlyWithRepeat() {
        // With the third constructor flag false, NEXT from the last of three songs returns a
        // status with index 0 and leaves the player's index at 2, so playback ends instead of
        // wrapping.
        DJ_Player stops = new DJ_Player(list(3), 2, false, false);
        song_status end = stops.getsong("NEXT", 0);
        assertEquals(0, end.index);
        assertEquals(2, stops.index);

        // With that flag true the same step wraps to the first path, and the status index is 1 for
        // list position 0, so it counts from one, as cur_song does in the shuffle test.
        DJ_Player wraps = new DJ_Player(list(3), 2, true, false);
        song_status first = wraps.getsong("NEXT", 0);
        assertEquals(1, first.index);
        assertEquals("/music/0.mp3", first.Path);

        // With both flags true, passing the end must replace the list object, reset index to 0 and
        // keep all three songs; assertNotSame compares references, so reordering the old list in
        // place would fail.
        DJ_Player reshuffles = new DJ_Player(list(3), 0, true, true);
        ArrayList<songinfo> before = reshuffles.list;
        reshuffles.index = 2;
        reshuffles.getsong("NEXT", 0);
        assertNotSame(before, reshuffles.list);
        assertEquals(0, reshuffles.index);
        assertEquals(3, reshuffles.list.size());

        // NEXT_BTN wraps to the first song even with the wrapping flag false, unlike plain NEXT.
        DJ_Player button = new DJ_Player(list(3), 2, false, false);
        assertEquals("/music/0.mp3", button.getsong("NEXT_BTN", 0).Path);
    }

    @Test
    public void prevStepsBackWithinFourSecondsAndRestartsAfter() {
        DJ_Player player = new DJ_Player(list(3), 1, false, false);
        // Putting the last call 5 s in the past makes the first PREV restart the current song. The
        // next two PREV calls follow at once, inside four seconds, so they step back to 0 and then
        // wrap round to 2.
        player.getsong_ms = System.currentTimeMillis() - 5000;
        assertEquals("/music/1.mp3", player.getsong("PREV", 0).Path);

        assertEquals("/music/0.mp3", player.getsong("PREV", 0).Path);
        assertEquals("/music/2.mp3", player.getsong("PREV", 0).Path);
    }

    @Test
    public void shufflePutsThePlayingSongFirstAndShuffleOffGoesBackToItsPlace() {
        // Shuffling with song 3 playing moves it to position 0. After one NEXT_BTN, shuffle_off
        // must restore the old order with index still on the same song, and cur_song must be index
        // + 1.
        DJ_Player player = new DJ_Player(list(5), 3, false, false);
        player.shuffle_on();
        assertEquals("/music/3.mp3", player.list.get(0).Song);
        assertEquals(0, player.index);

        player.getsong("NEXT_BTN", 0);
        String playing = player.list.get(player.index).Song;
        player.shuffle_off();
        assertEquals(playing, player.list.get(player.index).Song);
        assertEquals(player.index + 1, player.cur_song);
    }

    @Test
    public void thePlayPointLiesAt60To89PercentAndNearSixMinutesForLongSongs() {
        DJ_Player player = new DJ_Player(list(1), 0, false, false);
        // get_duration is random, so 500 draws each check the bounds. A 100 s song gives 60 to 89
        // s, which is 60 to 89 % of it. A 1000 s song gives 330 to 374 s, near six minutes rather
        // than 60 % of 1000.
        for (int i = 0; i < 500; i++) {
            int point = player.get_duration(100);
            assertTrue(point + " s of 100", point >= 60 && point <= 89);
            int late = player.get_duration(1000);
            assertTrue(late + " s of 1000", late >= 330 && late <= 374);
        }
    }
}
