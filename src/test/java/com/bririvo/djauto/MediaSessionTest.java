/*
 * Tests DJ_Auto's media session, notification, audio focus and media buttons through ServiceHost's
 * service and its helpers. Reflection reads the service's private mSession and the callback the
 * session holds, so a media key reaches the same callback the system would call. Playback runs on
 * the service's own threads, so each check polls with await until both the shown song and the
 * session's playback state match, instead of asserting at once.
 */
package com.bririvo.djauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Media session, notification, audio focus and media keys (JOBS.md 15), through DJ_Auto. */
@RunWith(RobolectricTestRunner.class)
public class MediaSessionTest extends ServiceHost {

    MediaSessionCompat session() throws Exception {
        // mSession is private, hence reflection; getDeclaredField throws NoSuchFieldException if
        // the field is not there.
        Field field = DJ_Auto.class.getDeclaredField("mSession");
        field.setAccessible(true);
        return (MediaSessionCompat) field.get(service);
    }

    int state() throws Exception {
        return session().getController().getPlaybackState().getPlaybackState().getState();
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification is read by its id, 100005.
        return shadowOf(manager).getNotification(100005);
    }

    /** A media button as the system hands it to the session's callback. */
    void press(int keyCode) throws Exception {
        Field field = MediaSessionCompat.class.getDeclaredField("callback");
        field.setAccessible(true);
        // Each press sends ACTION_DOWN and then ACTION_UP as two intents, as a real button does,
        // so code that acts on either edge sees both.
        MediaSessionCompat.Callback callback = (MediaSessionCompat.Callback) field.get(session());
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
    }

    void playing(String song) throws Exception {
        shows(song, false, PlaybackStateCompat.STATE_PLAYING);
    }

    void paused(String song) throws Exception {
        shows(song, true, PlaybackStateCompat.STATE_PAUSED);
    }

    void shows(String song, boolean paused, int sessionState) throws Exception {
        // Waits for the shown song and pause state first, then for the session state; an exception
        // while reading the session becomes an AssertionError.
        await(song + (paused ? " paused" : " playing"), () -> showing(song, paused));
        await("session state " + sessionState, () -> {
            try {
                return state() == sessionState;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void playPostsTheNotificationAndPauseChangesIt() throws Exception {
        select(0);
        playing("Song a");

        Notification playNotice = notification();
        assertEquals("Song a", playNotice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist a", playNotice.extras.getString(Notification.EXTRA_TEXT));
        // The playing notice must have Previous, Pause and Next in that order, and its content
        // intent must carry "Play_View".
        assertEquals(3, playNotice.actions.length);
        String[] titles = {"Previous", "Pause", "Next"};
        String[] actions = {DJ_Auto.ACTION_PREVIOUS, DJ_Auto.ACTION_PAUSE, DJ_Auto.ACTION_NEXT};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], playNotice.actions[i].title);
            assertEquals(actions[i], shadowOf(playNotice.actions[i].actionIntent).getSavedIntent().getAction());
        }
        assertEquals("Play_View", shadowOf(playNotice.contentIntent).getSavedIntent().getAction());

        // After a pause, the middle action becomes Play with ACTION_PLAY.
        send(DJ_Auto.ACTION_PAUSE);
        paused("Song a");
        assertEquals("Play", notification().actions[1].title);
        assertEquals(DJ_Auto.ACTION_PLAY, shadowOf(notification().actions[1].actionIntent).getSavedIntent().getAction());

        send(DJ_Auto.ACTION_PLAY);
        playing("Song a");
    }

    @Test
    public void theSessionIsBuiltOnceAndPlayViewReopensTheApp() throws Exception {
        // reset_time comes first so the service has built its session; Play_View must keep the
        // same session object and start MainActivity.
        send("reset_time");
        MediaSessionCompat first = session();
        send("Play_View");
        assertTrue(first == session());

        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void headsetHookPressesPlayGoNextAndGoBack() throws Exception {
        select(0);
        playing("Song a");
        send("Play");
        paused("Song a");

        // One hook press plays, two go to the next song and three go back. The 200 ms sleeps let
        // the counting thread act and clear its count, so the next group is not added to the last.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        playing("Song a");
        Thread.sleep(200);

        press(KeyEvent.KEYCODE_HEADSETHOOK);
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        playing("Song b");
        Thread.sleep(200); // the counting thread clears its count after it acts

        press(KeyEvent.KEYCODE_HEADSETHOOK);
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        playing("Song a");
    }

    @Test
    public void mediaKeysAndTheStopKey() throws Exception {
        select(0);
        playing("Song a");

        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        playing("Song b");
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        paused("Song b");
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        playing("Song b");
        // STOP only pauses, since the following PLAY_PAUSE resumes Song b.
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        paused("Song b");
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        playing("Song b");
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        paused("Song b");
    }

    @Test
    public void aTransientFocusLossPausesAndTheGainResumes() throws Exception {
        select(0);
        playing("Song a");
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The listener passed with the last focus request, so the calls below reach the service as
        // the system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        paused("Song a");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        playing("Song a");

        // A duck lowers the player's left volume below 1, and a gain restores exactly 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        await("ducked", () -> player("a").getLeftVolume() < 1f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        await("unducked", () -> player("a").getLeftVolume() == 1f);

        // After a permanent loss, a later gain must leave playback paused, unlike a gain after a
        // transient loss.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        paused("Song a");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        paused("Song a");
    }

    @Test
    public void unpluggedHeadphonesPause() throws Exception {
        select(0);
        playing("Song a");

        // The becoming-noisy broadcast, sent when headphones are unplugged, must pause playback.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        paused("Song a");
    }
}
