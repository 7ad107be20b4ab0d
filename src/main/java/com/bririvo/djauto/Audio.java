package com.bririvo.djauto;

import android.media.MediaPlayer;

/**
 * One song file on the device's MediaPlayer. DJ_Player sets pause, volume and End from its own
 * threads; a small thread of this class applies them to the player while the song plays and
 * reports its position. duration and total_duration are in microseconds.
 */
public class Audio {

    /** Volume share kept while another app speaks briefly. */
    static final float DUCK_LEVEL = 0.2f;

    /**
     * The song file's path as handed to setDataSource; set once by the constructor.
     */
    String path;
    volatile boolean declare = false;
    volatile boolean End = false;
    volatile boolean pause = false;
    volatile float volume = 1;
    volatile long duration = 0;
    volatile long total_duration = 0;
    volatile boolean ducked = false;

    private MediaPlayer player;
    private boolean started = false;
    /**
     * No level the player is given starts at -1, so the first apply() always sets the volume.
     */
    private float applied_volume = -1;

    Audio(String path) {
        this.path = path;
    }

    /**
     * Loads and starts the song; on a player that is already loaded it only lifts the pause.
     */
    public synchronized void Play() throws InterruptedException {
        pause = false;
        // Once stop() has run, End stays true, so a stopped Audio never loads a player again.
        if (player != null || End) return;
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Cleared at the song's end so apply() does not call start() on the finished
                    // player again.
                    declare = false;
                }
            });
            // getDuration() is in milliseconds; the long factor gives microseconds without int
            // overflow, e.g. 200000 ms becomes 200000000.
            total_duration = player.getDuration() * 1000L;
            declare = true;
            apply();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Applies pause and volume every 20 ms until End; an interrupt also ends the
                    // song.
                    while (!End) {
                        apply();
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            End = true;
                        }
                    }
                    stop();
                }
            }, "Audio " + path).start();
        } catch (Exception e) {
            new errorlog("{milliseconds: '" + Long.toString(System.currentTimeMillis()) + "', log: 'audio', error:  '" + e.toString() + "' }, \n");
            // A song that fails to load is ended for good, so a later Play() does nothing.
            stop();
        }
    }

    public void Pause() {
        pause = true;
    }

    /** Ends the song for good and frees the device's player. */
    public synchronized void stop() {
        End = true;
        declare = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void duck() {
        ducked = true;
    }

    public void unduck() {
        ducked = false;
    }

    /** Brings the player in line with pause and volume, and reads its position. */
    private synchronized void apply() {
        if (player == null || End) return;
        // started follows the player's own state, so pause() and start() are called only on a
        // change.
        if (pause && started) {
            player.pause();
            started = false;
        } else if (!pause && !started && declare) {
            player.start();
            started = true;
        }
        // With volume 1 a ducked song plays at 0.2.
        float level = ducked ? volume * DUCK_LEVEL : volume;
        if (level != applied_volume) {
            player.setVolume(level, level);
            applied_volume = level;
        }
        duration = player.getCurrentPosition() * 1000L;
    }
}
