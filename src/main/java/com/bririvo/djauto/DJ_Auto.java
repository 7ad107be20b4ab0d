/*
 * Runs an Android service that keeps a DJ_Player's playback in step with a media session, a media
 * notification, audio focus, headset events and the app's UI. Commands arrive as intent actions
 * from onStartCommand, notification buttons, media buttons, focus changes and headset broadcasts,
 * and all of them end in handleIntent, which drives the player. A background thread polls the
 * player every 250 ms, copies its state into fields and broadcasts it locally as "DJAUTO_Media".
 * When the pause state or the song changes, that thread calls the session's transport controls,
 * whose callbacks request focus and rebuild the notification. The session, its controller and the
 * focus listener exist only after the first onStartCommand, which also sets context.
 */
package com.bririvo.djauto;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;

public class DJ_Auto extends Service {

    /**
     * Returns a LocalBinder, so a client in the same process can call getService and reach this
     * instance directly.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * Called once per pass of the update thread. It refreshes fields from the player, then sends
     * one local "DJAUTO_Media" broadcast with the current song and timing.
     */
    private void sendMessage() {

        try {
            Intent intent = new Intent("DJAUTO_Media");

            // Must run first, so that every extra below reflects the player's state at this pass
            // rather than at the previous one.
            djdata();

            if (current_song != null) {
                intent.putExtra("song", current_song.Song_Name);
                intent.putExtra("album", current_song.Album);
                intent.putExtra("artist", current_song.Artist_Name);
                intent.putExtra("path", current_song.Song);
                intent.putExtra("album_id", current_song.Album_ID);
                // True means paused, because it carries the pause field as it stands.
                intent.putExtra("play/pause", pause);
                intent.putExtra("repeat", repeat);
                intent.putExtra("shuffle", shuffle);
                intent.putExtra("active_time", active_time);

                // song_path starts as "", so the first song always counts as a change. The cached
                // song_* fields feed buildNotification, and the play or pause call on the
                // transport controls reruns a session callback, so the notification is rebuilt
                // with the new song.
                if (!song_path.equals(current_song.Song)){
                    song_name = current_song.Song_Name;
                    song_artist = current_song.Artist_Name;
                    song_album_id = current_song.Album_ID;
                    song_album = current_song.Album;
                    song_path = current_song.Song;



                    if (dj!=null) {
                        if (pause) {
                            mController.getTransportControls().pause();
                        } else {
                            mController.getTransportControls().play();
                        }
                    }



                }



            }

            // Sent even before a player exists. In that case cur_song is 0 and tot_dur keeps its
            // default of 100.
            intent.putExtra("int", cur_song);
            intent.putExtra("cur", cur_dur);
            intent.putExtra("tot", tot_dur);
            LocalBroadcastManager.getInstance(DJ_Auto.this).sendBroadcast(intent);
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so one bad pass does not stop the update loop.
            new errorlog("{milliseconds: '" + Long.toString(System.currentTimeMillis()) + "', log: 'main_reciever', error:  '" + e.toString() + "' }, \n");
        }
    }


    /**
     * Zero-based position in list chosen by the last "select". cur_song is this plus one.
     */
    int list_index = 0;
    /**
     * These remember the user's toggles, so a new DJ_Player built on "select" starts with the same
     * repeat and shuffle settings.
     */
    boolean local_repeat = false;
    boolean local_shuffle = false;
    /**
     * Set by onDestroy. The update loop checks it once per pass, so the thread ends within about
     * one 250 ms sleep.
     */
    boolean end = false;
    int cur_song = 0;
    DJ_Player dj;
    Audio player;

    String song_name = "", song_artist = "", song_album = "", song_path = "", song_album_id = "";

    /**
     * pause mirrors dj.pause after each djdata call. pause_tracker holds the last value pushed to
     * the media session, and a difference between the two makes the update loop send play or
     * pause.
     */
    boolean pause = true;
    boolean pause_tracker = true;
    /**
     * Time in milliseconds of the last "Pause" notification. It is 0 when never paused or after a
     * "Play" notification.
     */
    long since_pause = 0;

    boolean shuffle = false;
    boolean repeat = false;


    int cur_dur = 0;
    int tot_dur = 100;
    /**
     * Milliseconds of playback, counted by the update thread. It is cleared by the "reset_time"
     * action.
     */
    Long active_time = 0L;


    /**
     * Each pass broadcasts state, pushes any pause change to the session, checks the idle timeout,
     * refreshes album art and counts play time, then sleeps 250 ms.
     */
    Thread update = new Thread(new Runnable() {
        public void run() {
            while (!end) {


                try {
                    sendMessage();

                    if (dj!=null) {
                        // A "Play" intent only toggles the player. This comparison is what brings
                        // the session and notification up to date afterwards.
                        if (pause != pause_tracker) {
                            pause_tracker = pause;

                            if (pause) {
                                mController.getTransportControls().pause();
                            } else {
                                mController.getTransportControls().play();
                            }
                        }
                    }

                    // 300000 ms is five minutes. If a pause was recorded at time T and playback is
                    // still paused at T+300001, the Stop notification is built. since_pause is not
                    // cleared here, so the check stays true on later passes until playback
                    // resumes.
                    if (since_pause > 0 && since_pause < System.currentTimeMillis() - 300000 && pause ) {
                        buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY), "Stop");
                    }
                art_count++;

                // Re-reads MainActivity.albuminfo on the 301st pass, roughly every 75 seconds at
                // 250 ms per pass, so newly loaded album art reaches the notification.
                if (art_count > 300){
                    try {
                        album_art = MainActivity.albuminfo;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    art_count = 0;
                }


                // Counts only playing passes. Four unpaused passes add 1000 ms.
                if (!pause) {
                    active_time = active_time + 250;
                }

                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                } catch (Exception e){
                    new errorlog("{milliseconds: '" + Long.toString(System.currentTimeMillis()) + "', log: 'main_reciever', error:  '" + e.toString() + "' }, \n");
                }
            }
        }
    });

    /**
     * The song at the player's current position, set by djdata. It is null until a player exists.
     */
    songinfo current_song;



    ArrayList<album_info> album_art;
    Bitmap artist_art;
    Bitmap noti_art;
    int art_count = 0;
    /**
     * Finds the image path for an album id in album_art. It returns null when the list is not
     * loaded, "" when no entry for the id has an image, and otherwise a path.
     */
    public String getalbumnotiart (String Album_id) {

        String ret = null;

        if (album_art!=null) {
            for (int i = 0; album_art.size() > i; i++) {

                // The loop does not break, so if several entries share the id, the last one with a
                // non-null IMG wins.
                if (album_art.get(i).ID.equals(Album_id)) {
                    if (album_art.get(i).IMG != null) {
                        ret = album_art.get(i).IMG;
                    }
                }
            }

            if (ret==null){
                ret = "";
            }
        }

        return(ret);
    }

    /**
     * Copies the player's state into this service's fields. It does nothing while dj is null, so
     * the fields keep their last values.
     */
    public void djdata() {
        if (dj != null) {
            cur_song = dj.cur_song;
            cur_dur = dj.current_duration;
            tot_dur = dj.total_duration;
            pause = dj.pause;
            repeat = dj.repeat;
            shuffle = dj.shuffle;
            // dj.cur_song is one-based. A value of 1 reads list element 0.
            current_song = dj.list.get(dj.cur_song - 1);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Set here rather than in onCreate, so anything that uses context needs onStartCommand to
        // have run at least once.
        context = this;

        // mManager is null only on the first call, so the focus listener and the media session are
        // created once per service instance.
        if (mManager == null) {
            mManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);


            // Handles focus changes. result records whether focus is held, and abandon records
            // whether playback should resume when focus comes back.
            focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {

                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // resume playback

                            result = AudioManager.AUDIOFOCUS_GAIN;

                            if (dj != null) {
                                dj.unduck();
                            }

                            // abandon is 1 only after a transient loss that happened while
                            // playing. A regained focus resumes playback only in that case.
                            if (abandon == 1) {
                                abandon = 0;
                                Intent Play = new Intent(context, DJ_Auto.class);
                                Play.setAction(ACTION_PLAY);

                                // ACTION_PLAY both plays the player and calls onPlay. onPlay skips
                                // a new focus request because result is already AUDIOFOCUS_GAIN.
                                handleIntent(Play);

                            }


                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            // Lost focus for an unbounded amount of time: pause playback

                            result = 0;
                            // A permanent loss clears abandon, so a later focus gain does not
                            // restart playback.
                            abandon = 0;
                            Intent pause = new Intent(context, DJ_Auto.class);
                            pause.setAction(ACTION_PAUSE);

                            handleIntent(pause);

                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // Lost focus for a short time: pause, and resume
                            // when focus comes back if we were playing
                            result = 0;
                            Intent Pause = new Intent(context, DJ_Auto.class);
                            Pause.setAction(ACTION_PAUSE);

                            // Inside this switch, the Intent named pause declared in the earlier
                            // case is still in scope. DJ_Auto.this.pause is needed to reach the
                            // boolean field instead.
                            if (!DJ_Auto.this.pause){
                                abandon = 1;
                            }

                            handleIntent(Pause);


                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            // Lost focus for a short time, but it's ok to keep playing
                            // at an attenuated level
                            if (dj != null) {
                                dj.duck();
                            }
                            break;
                    }
                }
            };



            initMediaSessions();
        }

        //Handle the action sent with the start intent
        handleIntent(intent);


        // START_STICKY lets the system restart the service with a null intent. handleIntent
        // ignores that.
        return START_STICKY;
    }

    final Context ctx = this;
    Context context;

    /**
     * Loads the album list and the default art, and starts the update thread. It is started only
     * here, and end is never reset.
     */
    @Override
    public void onCreate() {
        album_art = MainActivity.albuminfo;

        try {
            artist_art = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.default_song);
        } catch (Exception e) {
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        update.start();
        super.onCreate();
    }


    AudioManager.OnAudioFocusChangeListener focusChangeListener;

    /**
     * Each action string is tested on its own with if, not else-if, and tests are case-sensitive.
     * "Next" and ACTION_NEXT share one branch, as do "Prev" and ACTION_PREVIOUS.
     */
    private void handleIntent(Intent intent) {

        // Guards against the null intent of a sticky restart and against intents without an
        // action.
        if (intent == null || intent.getAction() == null) return;

        if (intent.getAction().equals("reset_time")) {
            active_time = 0L;
        }

        // The toggle reads dj.shuffle, so the player's state decides the direction. With no
        // player, nothing changes, not even local_shuffle.
        if (intent.getAction().equals("Shuffle")) {


            if (dj != null) {
                if (dj.shuffle) {
                    dj.shuffle_off();
                    local_shuffle = false;

                } else {
                    dj.shuffle_on();
                    local_shuffle = true;
                }
            }


        }

        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service context. A
        // "Play_View" broadcast then goes to local listeners in the app.
        if (intent.getAction().equals("Play_View")) {

            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(notificationIntent);


            Intent message = new Intent("Play_View");
            LocalBroadcastManager.getInstance(DJ_Auto.this).sendBroadcast(message);
        }

        // Repeat is flipped directly on the player's field. local_repeat follows it, so the next
        // "select" keeps the setting.
        if (intent.getAction().equals("Repeat")) {


            if (dj != null) {
                if (dj.repeat) {
                    dj.repeat = false;
                    local_repeat = false;
                } else {
                    dj.repeat = true;
                    local_repeat = true;
                }
            }
        }

        // Only toggles the player. The session state and notification catch up on the update
        // thread's next pass through the pause comparison. plug is reset to 0.
        if (intent.getAction().equals("Play")) {
            if (dj != null) {
                try {
                    dj.Play();
                    plug = 0;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if ((intent.getAction().equals("Next")) || (intent.getAction().equals(ACTION_NEXT))) {
            if (dj != null) {
                try {
                    dj.Next();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if ((intent.getAction().equals("Prev")) || (intent.getAction().equals(ACTION_PREVIOUS))) {
            if (dj != null) {
                try {
                    dj.Prev();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Starts a new queue from MainActivity's current song and album lists at the index given
        // in the "int" extra, or index 0 if it is missing.
        if (intent.getAction().equals("select")) {
            list = MainActivity.songinfo;
            album_art = MainActivity.albuminfo;

            cur_song = list_index+1;
            list_index = intent.getIntExtra("int",0);


           // The old player is destroyed before a new one is built from the fresh list with the
           // remembered repeat and shuffle settings.
           if (dj!=null){
                dj.destroy();
           }

            dj = new DJ_Player(list, list_index, local_repeat, local_shuffle);
            // One-based, to match what djdata later reads from the player. Index 4 gives cur_song
            // 5.
            cur_song = list_index+1;

            try {
                dj.Play();
                plug = 0;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }

        // Unlike "Play", this also calls the transport controls directly, so onPlay runs at once
        // to request focus and show the playing notification.
        if (intent.getAction().equals(ACTION_PLAY)) {

            if (dj!=null){
                try {
                    dj.Play();
                    plug = 0;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mController.getTransportControls().play();
            }


        }

        // Pauses the player and calls onPause, which sets the paused state and starts the
        // five-minute idle timer.
        if (intent.getAction().equals(ACTION_PAUSE)) {
                if (dj!=null){
                 dj.Pause();

                 mController.getTransportControls().pause();
                }


        }
    }



    /**
     * Builds a notification button that sends intentAction back to this service, where
     * onStartCommand passes it to handleIntent.
     */
    private NotificationCompat.Action generateAction(int icon, String title, String intentAction) {
        Intent intent = new Intent(context, DJ_Auto.class);
        intent.setAction(intentAction);
        // Every button uses request code 1, but each intent's action differs, so each gets its own
        // PendingIntent. FLAG_CANCEL_CURRENT replaces any earlier one with the same action.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();

    }

    @Override
    public void onDestroy() {
        // Stops the update loop before the session it calls into is released.
        end = true;
        mSession.release();

        unregisterReceiver(DJReceiver);
        audioManager.unregisterMediaButtonEventReceiver(coponentname);
        audioManager.abandonAudioFocus(focusChangeListener);

        super.onDestroy();
    }


    /**
     * Intent actions sent by notification buttons and by the focus listener into handleIntent.
     */
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_REWIND = "action_rewind";
    public static final String ACTION_FAST_FORWARD = "action_fast_foward";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_PREVIOUS = "action_previous";
    public static final String ACTION_STOP = "action_stop";


    /**
     * Builds the media notification and session state for one option: "Play", "Pause", "Next",
     * "Prev" or "Stop". action becomes the middle button. Any failure is logged, and the
     * notification stays as it was.
     */
    private void buildNotification(NotificationCompat.Action action, String option) {

        try {

            android.support.v7.app.NotificationCompat.MediaStyle style = new android.support.v7.app.NotificationCompat.MediaStyle();

            String Noti_img;

            // song_album_id is the value cached by sendMessage when the song last changed.
            Noti_img = getalbumnotiart(song_album_id);

            // No album list (null) or no image for the album ("") shows the default image.
            if (Noti_img == null || Noti_img.isEmpty()) {

                // Decodes the default art here if onCreate left artist_art null.
                if (artist_art == null) {
                    try {
                        artist_art = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.default_song);
                    } catch (Exception e) {
                    }
                }
                noti_art = artist_art;

            } else {
                noti_art = BitmapFactory.decodeFile(Noti_img);
            }

            // Tapping the notification body sends "Play_View" to this service, which opens
            // MainActivity.
            Intent intent = new Intent(getApplicationContext(), DJ_Auto.class);
            intent.setAction("Play_View");
            PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);


            android.support.v7.app.NotificationCompat.Builder builder = (android.support.v7.app.NotificationCompat.Builder) new android.support.v7.app.NotificationCompat.Builder(context).setLargeIcon(noti_art).setSmallIcon(R.drawable.default_song)
                    .setContentTitle(song_name).setContentText(song_artist).setContentIntent(pendingIntent).setShowWhen(false).setStyle(style);

            // Position -1 is PlaybackStateCompat's unknown position, and speed is 1. Clearing
            // since_pause disarms the five-minute stop.
            if (option.equals("Play")) {

                MediaMetadataCompat mediaMetadata = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song_artist)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song_album)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song_name)
                        .build();
                mSession.setMetadata(mediaMetadata);


                PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
                stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, -1, 1);
                mSession.setPlaybackState(stateBuilder.build());
                since_pause = 0;
            }

            if (option.equals("Pause")) {

                MediaMetadataCompat mediaMetadata = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song_artist)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song_album)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song_name)
                        .build();
                mSession.setMetadata(mediaMetadata);

                // A paused notification is not ongoing, so the user can swipe it away. since_pause
                // below arms the five-minute idle stop.
                builder.setOngoing(false);
                style.setMediaSession(mSession.getSessionToken());





                PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
                stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, 0, 0);
                mSession.setPlaybackState(stateBuilder.build());


                since_pause = System.currentTimeMillis();






            }


            // "Next" and "Prev" change only the playback state. The metadata stays as last set
            // until the next "Play" or "Pause" notification.
            if (option.equals("Next")) {


                PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
                stateBuilder.setState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT, 0, 1);
                mSession.setPlaybackState(stateBuilder.build());


            }
            if (option.equals("Prev")) {


                PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
                stateBuilder.setState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS, 0, 1);
                mSession.setPlaybackState(stateBuilder.build());


            }

            Log.e("MediaPlayerService", mSession.getController().getPlaybackState().toString());

            // Marks the session stopped and removes every notification this app has posted,
            // instead of posting a new one.
            if (option.equals("Stop")) {

                PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
                stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, 0, 1);
                mSession.setPlaybackState(stateBuilder.build());
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();

            } else {



                // Buttons are added in the order previous, action, next. Indices 0, 1 and 2
                // therefore show all three in the compact view.
                style.setMediaSession(mSession.getSessionToken());
                builder.addAction(generateAction(android.R.drawable.ic_media_previous, "Previous", ACTION_PREVIOUS));
                builder.addAction(action);
                builder.addAction(generateAction(android.R.drawable.ic_media_next, "Next", ACTION_NEXT));
                style.setShowActionsInCompactView(0, 1, 2);


                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // A fixed id means each call replaces the previous media notification instead of
                // adding one.
                notificationManager.notify(100005, builder.build());
            }

        } catch (Exception e) {
            new errorlog("{milliseconds: '" + Long.toString(System.currentTimeMillis()) + "', log: 'noti', error:  '" + e.toString() + "' }, \n");
        }

    }

    private MediaControllerCompat mController;
    private MediaSessionManager mManager;
    private MediaSessionCompat mSession;
    ComponentName coponentname;
    AudioManager audioManager;
    private final IBinder mBinder = new LocalBinder();

    Boolean audiofocus = false;

    /**
     * Holds AUDIOFOCUS_GAIN while focus is held. Focus losses set it to 0, so the next onPlay
     * requests focus again.
     */
    int result = 0;
    /**
     * 1 means a transient focus loss interrupted playback, so playback resumes when focus returns.
     * Otherwise it is 0.
     */
    int abandon = 0;
    /**
     * Last headset plug state seen, where 0 means unplugged. The headset receiver pauses only on a
     * change to 0.
     */
    int plug = 0;

    /**
     * Creates the media session, its controller, the session callbacks and the noisy-audio and
     * headset receiver. It is called once, from the first onStartCommand.
     */
    private void initMediaSessions() {

        mSession = new MediaSessionCompat(context, "DJAUTO", coponentname, null);

        mSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);


        try {
            // A controller on the service's own session, so handleIntent and the update thread go
            // through the same callbacks as external controllers.
            mController = new MediaControllerCompat(context, mSession.getSessionToken());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        mSession.setCallback(new MediaSessionCompat.Callback() {


            @Override
            public void onPlay() {

                // requestAudioFocus returns AUDIOFOCUS_REQUEST_GRANTED. It has the same value, 1,
                // as AUDIOFOCUS_GAIN, so a granted request passes the check below and is not
                // repeated on later plays.
                if (result != AudioManager.AUDIOFOCUS_GAIN) {
                    result = audioManager.requestAudioFocus(focusChangeListener,
                            // Use the music stream.
                            AudioManager.STREAM_MUSIC,
                            // Request permanent focus.
                            AudioManager.AUDIOFOCUS_GAIN);
                    audiofocus = true;
                }

                // If focus is refused, nothing changes: the player stays paused and no
                // notification is built.
                if (result == AudioManager.AUDIOFOCUS_GAIN) {

                    if (dj != null) {
                        dj.pause = false;
                        audioManager.registerMediaButtonEventReceiver(coponentname);
                    }


                    mSession.setActive(true);

                    super.onPlay();
                    Log.e("MediaPlayerService", "onPlay");


                    buildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE), "Play");
                }
            }

            @Override
            public void onPause() {
                // onPause and onStop set the player's pause flag directly. They do not call
                // dj.Pause.
                if (dj != null) {
                    dj.pause = true;
                }
                super.onPause();
                Log.e("MediaPlayerService", "onPause");

                buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY), "Pause");

            }

            @Override
            public void onSkipToNext() {

                super.onSkipToNext();


                buildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE), "Next");
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                Log.e("MediaPlayerService", "onSkipToPrevious");

                buildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE), "Prev");
            }

            // Marks the player paused and builds the "Stop" option. That cancels the notification
            // and sets the session to stopped.
            @Override
            public void onStop() {
                if (dj != null) {
                    dj.pause = true;
                }
                super.onPause();
                Log.e("MediaPlayerService", "onPause");
                buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY), "Stop");

                super.onStop();


            }

            // Shared between this callback and the counting thread. ms holds the time of the
            // latest headset-button release, and control_count holds the presses in the current
            // burst.
            long ms = 0;
            int control_count = 0;


            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                //noinspection deprecation
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);


                // Only button releases are counted, so holding the button down counts as one
                // press.
                if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    //headset button: presses are counted and handled together

                    ms = System.currentTimeMillis();
                    // Only the first press of a burst starts a counting thread. Later presses just
                    // update ms, which extends the 300 ms wait.
                    if (control_count == 0) {
                        getcontrol().start();
                    }
                    control_count++;

                } else {

                    if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        //play
                        Intent Play = new Intent(context, DJ_Auto.class);
                        Play.setAction("Play");
                        handleIntent(Play);
                    }


                    if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        //pause
                        Intent Pause = new Intent(context, DJ_Auto.class);
                        Pause.setAction(ACTION_PAUSE);
                        handleIntent(Pause);
                    }

                    if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        //next
                        Intent next = new Intent(context, DJ_Auto.class);
                        next.setAction("Next");
                        handleIntent(next);

                    }


                    if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        //back
                        Intent Prev = new Intent(context, DJ_Auto.class);
                        Prev.setAction("Prev");
                        handleIntent(Prev);

                    }

                    // Play/pause goes through the same "Play" action, so the player decides which
                    // way to switch.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        //play/pause

                        Intent Play = new Intent(context, DJ_Auto.class);
                        // "Play" toggles: DJ_Player.Play pauses a playing song and resumes a
                        // paused one.
                        Play.setAction("Play");
                        handleIntent(Play);
                    }

                    // Stop is treated as a pause, so the notification stays and the idle timer
                    // starts.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        //stop


                        Intent Pause = new Intent(context, DJ_Auto.class);
                        Pause.setAction(ACTION_PAUSE);
                        handleIntent(Pause);
                    }
                }

                // The event then goes on to MediaSessionCompat.Callback's default handling.
                return super.onMediaButtonEvent(mediaButtonEvent);
            }



            // Waits until presses stop, then: one press plays, two skip ahead, three or more go back
            public Thread getcontrol () {

                // Polls every 30 ms until 300 ms pass with no new press. Presses at t=0 and t=200
                // give control_count 2, and "Next" is sent once at about t=500.
                return new Thread(new Runnable() {
                    public void run() {

                        boolean cont = false;
                        while (!cont){
                            if ((ms+300)<System.currentTimeMillis()){
                                Log.e("MediaPlayerService", "control " + Integer.toString(control_count));

                                if (control_count==1){
                                    Intent Play = new Intent(context, DJ_Auto.class);
                                    Play.setAction("Play");
                                    handleIntent(Play);
                                }

                                if (control_count==2){
                                    Intent Next = new Intent(context, DJ_Auto.class);
                                    Next.setAction("Next");
                                    handleIntent(Next);
                                }

                                if (control_count>=3){
                                    Intent Prev = new Intent(context, DJ_Auto.class);
                                    Prev.setAction("Prev");
                                    handleIntent(Prev);
                                }

                                cont = true;
                            }
                            try {
                                Thread.sleep(30);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Clearing the count means the next press starts a new burst with a new
                        // thread.
                        ms = 0;
                        control_count = 0;

                    }
                });


            }
        });
        // Names the receiver class that is registered for media buttons when playback starts and
        // unregistered in onDestroy.
        coponentname = new ComponentName(context, djaut_media_btn.class);

        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        DJReceiver = new djaut_media_btn();

        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);

        // The same receiver handles ACTION_AUDIO_BECOMING_NOISY and headset plug events for the
        // whole life of the service. onDestroy unregisters it.
        registerReceiver(DJReceiver, filter);

    }


    /**
     * Gives a bound client in the same process direct access to this service instance.
     */
    public class LocalBinder extends Binder {
        DJ_Auto getService() {
            return DJ_Auto.this;
        }
    }
    
    djaut_media_btn DJReceiver;
    /**
     * Pauses when audio is about to switch to the speaker, and when a headset is unplugged after a
     * plugged state was recorded.
     */
    public class djaut_media_btn extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                //pause only
                Intent Pause = new Intent(context, DJ_Auto.class);
                Pause.setAction(ACTION_PAUSE);
                handleIntent(Pause);
            }
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // -1 means the extra was missing, 0 means unplugged, and other values are stored
                // as plugged states.
                int state = intent.getIntExtra("state", -1);

                switch (state) {
                    case 0:

                        // Pauses only on a change to 0. With plug at 1, an unplug event pauses. A
                        // second event with state 0 does nothing, because plug is already 0.
                        if (state != plug) {
                            Intent Pause = new Intent(DJ_Auto.this.context, DJ_Auto.class);
                            Pause.setAction(ACTION_PAUSE);
                            handleIntent(Pause);
                        }
                        break;
                    default:
                }

                // A missing state, -1, is not stored, so the last known state is kept.
                if (state >= 0) {
                    plug = state;
                }
            }
        }
    }

    /**
     * Returns true whatever key or event it is given.
     */
    public boolean OnKeyDown(int keyCode, KeyEvent event) {

        return true;
    }

    /**
     * Song list taken from MainActivity.songinfo on the last "select" and handed to the DJ_Player
     * built there.
     */
    ArrayList<songinfo> list;


}
