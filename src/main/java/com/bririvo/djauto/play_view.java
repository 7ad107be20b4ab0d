/*
 * Shows the now-playing screen as a support Fragment: it inflates the player layout, turns button
 * taps into action intents started on the DJ_Auto service, and redraws itself from "DJAUTO_Media"
 * local broadcasts. Song details are redrawn only when a broadcast's path differs from cur_path.
 * Progress, time labels, volume and button icons are refreshed on every broadcast. Now-playing
 * details live in the shared MainActivity.display, which the posted UI work reads. The receiver
 * only runs between onStart and onStop, so the screen updates only while the fragment is started.
 */
package com.bririvo.djauto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Holds view references and a few cached flags. Commands to the service go out through
 * MainActivity.main.startService, and updates come in through mMessageReceiver.
 */
public class play_view extends Fragment {

    TextView song_name, album_name, artist_name;

    LinearLayout play_layout;

    Button play_btn, next_btn, prev_btn, shuffle_btn, repeat_btn, back;

    ImageView album_art;

    ProgressBar mprogressbar;

    TextView tcur_dur, ttot_dur;

    SeekBar volumebar;

    AudioManager audioManager;

    SearchView searchbtn;

    Handler handler;

    View v;

    WindowManager wm;

    String id;

    /**
     * Last play/pause, repeat and shuffle flags applied to the buttons; the receiver changes a
     * button's background only when a broadcast value differs from these. pause starts true, so a
     * first broadcast reporting false switches the play button to the pause icon at once.
     */
    boolean pause = true, repeat = false, shuffle = false;

    /**
     * Time of the last accepted tap, shared by all five transport buttons, so a tap on any of them
     * within 150 ms of an accepted tap on another is ignored. It starts at construction time, so a
     * tap within 150 ms of creation is dropped too.
     */
    long double_click = System.currentTimeMillis();

    boolean end = true;

    /**
     * Path of the song whose details were last drawn; starting empty means the first broadcast
     * carrying any other path draws them.
     */
    String cur_path = "", cur_path2 = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.dj_view, null);

        song_name = v.findViewById(R.id.song_name);
        album_name = v.findViewById(R.id.album_name);
        artist_name = v.findViewById(R.id.artist_name);
        tcur_dur = v.findViewById(R.id.cur_dur);
        ttot_dur = v.findViewById(R.id.tot_dur);

        play_layout = v.findViewById(R.id.play_layout);

        wm = (WindowManager) MainActivity.main.getSystemService(Context.WINDOW_SERVICE);

        album_art = v.findViewById(R.id.album_art);
        // Both sides use half the display height so the art is square; on a 1920-pixel-tall
        // display it becomes 960 by 960.
        album_art.getLayoutParams().height = wm.getDefaultDisplay().getHeight() / 2;
        album_art.getLayoutParams().width = wm.getDefaultDisplay().getHeight() / 2;
        album_art.requestLayout();

        mprogressbar = v.findViewById(R.id.progress);

        volumebar = v.findViewById(R.id.volumebar);

        audioManager = (AudioManager) MainActivity.main.getSystemService(Context.AUDIO_SERVICE);
        // The seek bar's range matches the music stream's volume steps, so each progress value is
        // a volume index.
        volumebar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumebar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        back = v.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        searchbtn = v.findViewById(R.id.search);

        // Opening the search view first runs onBackPressed. It then adds search_frag into the
        // fragment_search container with a back-stack entry, so Back removes it again.
        searchbtn.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
                MainActivity.transation = MainActivity.manager.beginTransaction();
                search_frag searchFrag = new search_frag();
                MainActivity.transation.add(R.id.fragment_search, searchFrag, "search");
                MainActivity.transation.addToBackStack("play_view");
                MainActivity.transation.commit();
            }
        });

        handler = new Handler();

        // id is only restored after a recreation; onSaveInstanceState stores it under the same
        // "id" key.
        if (savedInstanceState != null) {
            id = savedInstanceState.getString("id");
        }

        Cursor song = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Audio.Media.DATA + " = ?", new String[]{String.valueOf(id)}, MediaStore.Audio.Media.TITLE);
        if (song != null) song.close();

        play_btn = v.findViewById(R.id.play_btn);
        play_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // More than 150 ms must have passed since the last accepted tap on any transport
                // button. The timestamp is reset only after the service has been started. Play
                // sends id as the "song" extra.
                if (System.currentTimeMillis() - double_click > 150) {
                    Intent intent = new Intent(MainActivity.main, DJ_Auto.class);
                    intent.setAction("Play");
                    intent.putExtra("song", id);
                    MainActivity.main.startService(intent);
                    double_click = System.currentTimeMillis();
                }
            }
        });

        next_btn = v.findViewById(R.id.next_btn);
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same 150 ms gate as Play; Next also passes id as the "song" extra.
                if (System.currentTimeMillis() - double_click > 150) {
                    Intent intent = new Intent(MainActivity.main, DJ_Auto.class);
                    intent.setAction("Next");
                    intent.putExtra("song", id);
                    MainActivity.main.startService(intent);
                    double_click = System.currentTimeMillis();
                }
            }
        });

        prev_btn = v.findViewById(R.id.prev_btn);
        prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same 150 ms gate; Prev passes id as the "song" extra like Play and Next.
                if (System.currentTimeMillis() - double_click > 150) {
                    Intent intent = new Intent(MainActivity.main, DJ_Auto.class);
                    intent.setAction("Prev");
                    intent.putExtra("song", id);
                    MainActivity.main.startService(intent);
                    double_click = System.currentTimeMillis();
                }
            }
        });

        shuffle_btn = v.findViewById(R.id.shuffle_btn);
        shuffle_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shuffle and Repeat send only the action name. Their icons change only when a
                // later broadcast reports the new flag.
                if (System.currentTimeMillis() - double_click > 150) {
                    Intent intent = new Intent(MainActivity.main, DJ_Auto.class);
                    intent.setAction("Shuffle");
                    MainActivity.main.startService(intent);
                    double_click = System.currentTimeMillis();
                }
            }
        });

        repeat_btn = v.findViewById(R.id.repeat_btn);
        repeat_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - double_click > 150) {
                    Intent intent = new Intent(MainActivity.main, DJ_Auto.class);
                    intent.setAction("Repeat");
                    MainActivity.main.startService(intent);
                    double_click = System.currentTimeMillis();
                }
            }
        });

        // fromUser is not checked, so every progress change sets the music stream volume,
        // including the receiver's own setProgress call. Flag 0 asks for no system volume UI.
        volumebar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("id", id);
        super.onSaveInstanceState(outState);
    }

    /**
     * Back first collapses an expanded search view and stops there; only when the search view is
     * already iconified does it pop this fragment manager's back stack.
     */
    public void onBackPressed() {
        if (!searchbtn.isIconified()) {
            searchbtn.setIconified(true);
            return;
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers for "DJAUTO_Media" broadcasts each time the fragment starts. They are
        // unregistered in onStop.
        LocalBroadcastManager.getInstance(MainActivity.main).registerReceiver(mMessageReceiver, new IntentFilter("DJAUTO_Media"));

        // The rating prompt is only checked with a network available. MainActivity.rateapp runs
        // when pre_active_time plus active_time exceeds 60000, rate is not 'T', and later plus 36
        // hours (129600000 ms) is before now. Any exception is swallowed so onStart still
        // completes.
        if (MainActivity.isNetworkAvailable(MainActivity.main) == true) {
            try {
                if ((MainActivity.pre_active_time + MainActivity.active_time > 60000) && (MainActivity.rate != 'T') && (MainActivity.later + 1000L * 60 * 60 * 36 < System.currentTimeMillis())) {

                    MainActivity.rateapp();

                }

            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onStop() {
        end = true;
        LocalBroadcastManager.getInstance(MainActivity.main).unregisterReceiver(mMessageReceiver);
        super.onStop();
    }

    /**
     * Runs for each "DJAUTO_Media" broadcast while the fragment is started. Any exception inside
     * is logged through errorlog rather than thrown.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!cur_path.equals(intent.getStringExtra("path"))) {

                    // The "int" extra defaults to 0. Only a nonzero value builds a new displayinfo
                    // and records the path; otherwise the previous MainActivity.display is kept
                    // and drawn again.
                    MainActivity.cur_song = intent.getIntExtra("int", 0);

                    if (MainActivity.cur_song != 0) {
                        MainActivity.display = new displayinfo(intent.getStringExtra("song"), intent.getStringExtra("album"), intent.getStringExtra("artist"), intent.getIntExtra("total", 0), intent.getIntExtra("current", 0), intent.getStringExtra("path"), intent.getStringExtra("album_id"));
                        cur_path = intent.getStringExtra("path");
                    }

                    // The receiver may still fire while the fragment is detached. getResources()
                    // and the views are only touched while isAdded() is true; the posted work and
                    // the art callback may run after a detach, so they take the view's resources.
                    if (isAdded() == true) {
                        // UI work is posted to the handler created in onCreateView, so it runs
                        // later on that handler's looper rather than inside onReceive.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                song_name.setText(MainActivity.display.Song);

                                album_name.setText(MainActivity.display.Album);

                                artist_name.setText(MainActivity.display.Artist);

                                // With no art, the bundled default_image is loaded through an
                                // android.resource URI built from its resource id.
                                if (MainActivity.display.Art == null) {
                                    Glide.with(MainActivity.main)
                                            .load("android.resource://com.bririvo.djauto/" + R.drawable.default_image)
                                            .into(album_art);
                                } else {
                                    Glide.with(MainActivity.main)
                                            .load(MainActivity.display.Art)
                                            .into(album_art);
                                }

                                // The layout background uses MainActivity.bitmap_art when there is
                                // no art. Otherwise Glide decodes the art as a 300 by 300 bitmap
                                // and sets it in onResourceReady, which may arrive after later
                                // broadcasts.
                                if (MainActivity.display.Art == null) {
                                    play_layout.setBackground(new BitmapDrawable(play_layout.getResources(), MainActivity.bitmap_art));
                                } else {
                                    Glide.with(MainActivity.main)
                                            .load(MainActivity.display.Art)
                                            .asBitmap()
                                            .into(new SimpleTarget<Bitmap>(300, 300) {
                                                @Override
                                                public void onResourceReady(Bitmap resource,
                                                                            GlideAnimation glideAnimation) {
                                                    play_layout.setBackground(new BitmapDrawable(play_layout.getResources(), resource));
                                                }
                                            });
                                }

                            }
                        });

                        // Records the drawn path so later broadcasts with the same path skip this
                        // block. When the fragment is not added, cur_path changes only through the
                        // nonzero "int" branch above.
                        cur_path = MainActivity.display.Path;
                    }

                }

                // The progress bar is set even when the fragment is not added; a missing "tot"
                // gives a max of 100 and a missing "cur" gives 0.
                mprogressbar.setMax(intent.getIntExtra("tot", 100));
                mprogressbar.setProgress(intent.getIntExtra("cur", 0));

                if (isAdded() == true) {
                    // The labels use the same extras but default both to 0, which durtostring
                    // renders as "00:00".
                    ttot_dur.setText(durtostring(intent.getIntExtra("tot", 0)));
                    tcur_dur.setText(durtostring(intent.getIntExtra("cur", 0)));

                    // Volume is read back from the stream, so changes made outside the seek bar
                    // also show. The thumb uses integer halving: with a maximum of 15, 0 gives
                    // volume_x, 15 gives volume_3, 1 to 7 give volume_1 (15 / 2 = 7) and 8 to 14
                    // give volume_2.
                    int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int total = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    if (current == 0) {
                        volumebar.setThumb(getResources().getDrawable(R.drawable.volume_x));
                    } else if (current == total) {
                        volumebar.setThumb(getResources().getDrawable(R.drawable.volume_3));
                    } else if (total / 2 >= current) {
                        volumebar.setThumb(getResources().getDrawable(R.drawable.volume_1));
                    } else {
                        volumebar.setThumb(getResources().getDrawable(R.drawable.volume_2));
                    }
                    volumebar.setProgress(current);

                    // A true "play/pause" flag shows the playx icon and false shows pausex; a
                    // missing flag counts as false.
                    if (intent.getBooleanExtra("play/pause", false) != pause) {
                        pause = intent.getBooleanExtra("play/pause", false);
                        if (pause) {
                            play_btn.setBackgroundResource(R.drawable.playx);
                        } else {
                            play_btn.setBackgroundResource(R.drawable.pausex);
                        }
                    }

                    // repeat2 marks repeat on and repeat1 off; shuffle below follows the same
                    // pattern with shuffle2 and shuffle1.
                    if (intent.getBooleanExtra("repeat", false) != repeat) {
                        repeat = intent.getBooleanExtra("repeat", false);
                        if (repeat) {
                            repeat_btn.setBackgroundResource(R.drawable.repeat2);
                        } else {
                            repeat_btn.setBackgroundResource(R.drawable.repeat1);
                        }
                    }

                    if (intent.getBooleanExtra("shuffle", false) != shuffle) {
                        shuffle = intent.getBooleanExtra("shuffle", false);
                        if (shuffle) {
                            shuffle_btn.setBackgroundResource(R.drawable.shuffle2);
                        } else {
                            shuffle_btn.setBackgroundResource(R.drawable.shuffle1);
                        }
                    }
                }
            } catch (Exception e) {
                // Appends a JSON-like record holding the current millisecond time, the tag
                // pview_reciever and the exception text.
                new errorlog("{milliseconds: '" + Long.toString(System.currentTimeMillis()) + "', log: 'pview_reciever',"
                        + " error:  '" + e.toString() + "' }, \n");
            }
        }
    };

    /**
     * Formats a duration as [h:]mm:ss. The hour part appears only when at least one full hour is
     * present.
     */
    public String durtostring(int time) {

        String hours = "";
        String mins = "";
        String secs = "";

        // time is in seconds; for example, 3725 renders as 1 hour 2 minutes 5 seconds, "1:02:05".
        if (time > 0) {
            // Whole hours are taken off first and subtracted, and the hour part is emitted only
            // when it is positive.
            int temphours = time / 3600;

            if (temphours > 0) {
                if (temphours > 10) {
                    hours = hours + "0";
                }
                hours = hours + Integer.toString(temphours);
                hours = hours + ":";
            }
            time = time - (temphours * 3600);
        }


        if (time > 0) {
            // Minutes come from what remains after the hours, with a leading 0 below 10; 125
            // remaining seconds give "02:" and leave 5.
            int tempmins = time / 60;

            if (tempmins > 0) {
                if (tempmins < 10) {
                    mins = mins + "0";
                }
                mins = mins + Integer.toString(tempmins);
                mins = mins + ":";
            }
            time = time - (tempmins * 60);
        }

        // Zero or negative input leaves every part empty and the seconds at 0, giving "00:00".
        int tempsecs = time > 0 ? time : 0;

        // secs is still empty here, so this tests whether no minute part was built. For example,
        // 3600 gives "1:" + "00:" + "00" = "1:00:00", and 45 gives "00:45".
        if (mins.equals(secs)) {
            mins = mins + "00:";
        }

        // Seconds always take two digits, so 5 becomes "05".
        if (tempsecs < 10) {
            secs = secs + "0";
        }
        secs = secs + Integer.toString(tempsecs);
        return hours + mins + secs;
    }

}
