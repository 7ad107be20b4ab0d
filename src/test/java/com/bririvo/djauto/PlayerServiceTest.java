/*
 * Tests DJ_Auto end to end through ServiceHost: each test sends the service intents, then waits in
 * real time on the last DJAUTO_Media broadcast and on the shadow media players the service
 * created. Advancing the main looper's clock with idleFor moves the shadow players' positions,
 * which drives progress reports, the play point and the end of a song. playIntoTheCrossfade brings
 * a test to the point where two players run at once.
 */
package com.bririvo.djauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** The player service (JOBS.md 14): DJ_Auto plays MainActivity.songinfo through DJ_Player and Audio. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest extends ServiceHost {

    @Test
    public void selectPlaysTheSongAndBroadcastsIt() throws Exception {
        // Index 1 of the three-song list is song b.
        select(1);
        await("song b playing", () -> showing("Song b", false));

        assertEquals(2, last.getIntExtra("int", 0));
        assertEquals("/music/b.mp3", last.getStringExtra("path"));
        assertEquals("Album b", last.getStringExtra("album"));
        assertEquals("Artist b", last.getStringExtra("artist"));
        // "7" is the album id that ServiceHost gives every song.
        assertEquals("7", last.getStringExtra("album_id"));
        assertTrue(player("b").isReallyPlaying());

        // Thirty simulated seconds move the shadow player to 30 000 ms, which the broadcast
        // reports in seconds as 30 of 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await("30 s of 100 reported", () -> last.getIntExtra("cur", 0) == 30 && last.getIntExtra("tot", 0) == 100);

        // The replaced DJ_Player is kept so the test can check that its selector thread stops once
        // another song is selected.
        DJ_Player first = service.dj;
        select(2);
        await("song c playing", () -> showing("Song c", false));
        await("the first player's selector ended", () -> !first.selector.isAlive());
    }

    @Test
    public void nextPlayTogglesShuffleAndRepeatReachThePlayer() throws Exception {
        select(0);
        await("song a playing", () -> showing("Song a", false));
        send("Next");
        await("song b playing", () -> showing("Song b", false));
        // Next must stop the earlier player, not just start the new one.
        assertFalse(player("a").isReallyPlaying());

        // Play toggles: the first send pauses and the second resumes the same song.
        send("Play");
        await("paused", () -> showing("Song b", true));
        assertFalse(player("b").isReallyPlaying());
        send("Play");
        await("playing again", () -> showing("Song b", false));
        assertTrue(player("b").isReallyPlaying());

        send("Shuffle");
        send("Repeat");
        await("shuffle and repeat on", () -> last.getBooleanExtra("shuffle", false) && last.getBooleanExtra("repeat", false));
        // A second Repeat turns repeat off and leaves shuffle on, so each toggle affects only its
        // own flag.
        send("Repeat");
        await("repeat off", () -> !last.getBooleanExtra("repeat", true) && last.getBooleanExtra("shuffle", false));
    }

    /** Plays song a past its play point, where song b starts on the second player. */
    void playIntoTheCrossfade() throws InterruptedException {
        select(0);
        await("song a playing", () -> showing("Song a", false));

        // the play point lies at 60-89 % of the song
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        // player2 is the second player; declare set on it means song b has started alongside song
        // a.
        await("song b started", () -> service.dj.player2 != null && service.dj.player2.declare);
    }

    @Test
    public void pastThePlayPointItCrossfadesIntoTheNextSong() throws Exception {
        playIntoTheCrossfade();
        ShadowMediaPlayer a = player("a");
        ShadowMediaPlayer b = player("b");
        // The thresholds require both a rising b and a falling a, so the check cannot pass before
        // the fade has begun.
        await("fading: b louder than a", () -> b.getLeftVolume() > 0.75f && a.getLeftVolume() < 0.95f);
        await("b is the song on show", () -> showing("Song b", false));
        await("a ended", () -> !service.dj.player1.declare);
        // each pass of the fade sets the volumes again, and the player takes them every 20 ms
        await("b at full volume", () -> b.getLeftVolume() == 1f);
        assertTrue(b.isReallyPlaying());
    }

    @Test
    public void aSkipDuringTheCrossfadeKeepsTheNewSong() throws Exception {
        playIntoTheCrossfade();
        send("Next");
        await("song c playing", () -> showing("Song c", false));
        service.dj.fade_count = 60_000; // the fade's clock past its end
        // One real second gives the fade's thread time to act on the advanced clock; the skip to
        // song c must survive it.
        Thread.sleep(1000);
        assertEquals(1, service.dj.current);
        assertTrue(player("c").isReallyPlaying());
    }

    @Test
    public void theEndOfTheListWithoutRepeatStops() throws Exception {
        select(2);
        await("song c playing", () -> showing("Song c", false));

        // Song c is last and repeat is off, so running past its 100 s end must stop playback
        // rather than wrap to song a.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MS + 1000));
        await("stopped at the end", () -> showing("Song c", true));
        assertEquals(null, service.dj.player2);
        // A stopped service reports a total of 0.
        assertEquals(0, last.getIntExtra("tot", -1));
    }
}
