/*
 * Provides a small playback bar whose play, previous and next buttons send actions to the DJ_Auto
 * service and whose album art opens the play_view fragment. Every control stays inert until a
 * local "DJAUTO_Media" broadcast carrying a path sets `djauto`. The receiver is registered in
 * onStart and unregistered in onStop. It reloads the art when the broadcast path differs from
 * `cur_path` and swaps the play button icon when the play/pause flag changes. Clearing `cur_path`
 * in onStart and onResume makes the next broadcast reload the art.
 */
package com.bririvo.djauto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class mini_play extends Fragment {
    View v;
    ImageView album_art;
    Button play_btn, prev_btn, next_btn;
    /**
     * Last song path seen in a broadcast; "" forces the next broadcast to count as a new song.
     */
    String cur_path = "";
    /**
     * Time of the last command sent, shared by all three buttons, so a command within 150 ms of
     * any earlier one is dropped: play at 1000 ms sends, next at 1100 is ignored, and next at 1200
     * sends.
     */
    long double_click = 0;
    /**
     * Last known paused state; it starts true, so the play icon is treated as current until a
     * broadcast says otherwise.
     */
    boolean pause = true;
    /**
     * Set by the first broadcast with a path and never cleared here; until then the buttons and
     * art do nothing.
     */
    boolean djauto = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.main_control, null);
        play_btn = v.findViewById(R.id.main_control_play_btn);
        prev_btn = v.findViewById(R.id.main_control_prev_btn);
        next_btn = v.findViewById(R.id.main_control_next_btn);
        album_art=v.findViewById(R.id.main_control_art);

        play_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (djauto) {
                    if ((System.currentTimeMillis() - double_click) > 150) {
                        Intent player_inten = new Intent(MainActivity.main, DJ_Auto.class);
                        player_inten.setAction("Play");
                        MainActivity.main.startService(player_inten);
                        double_click = System.currentTimeMillis();
                    }
                }
            }
        });

        prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (djauto) {
                    if ((System.currentTimeMillis() - double_click) > 150) {
                        Intent player_inten = new Intent(MainActivity.main, DJ_Auto.class);
                        player_inten.setAction("Prev");
                        MainActivity.main.startService(player_inten);
                        double_click = System.currentTimeMillis();
                    }
                }
            }
        });

        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (djauto) {
                    if ((System.currentTimeMillis() - double_click) > 150) {
                        Intent player_inten = new Intent(MainActivity.main, DJ_Auto.class);
                        player_inten.setAction("Next");
                        MainActivity.main.startService(player_inten);
                        double_click = System.currentTimeMillis();
                    }
                }
            }
        });

        // Opens the full player on the back stack "main", the same way a tap in the song list
        // does.
        album_art.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(djauto) {
                    MainActivity.transation = MainActivity.manager.beginTransaction();
                    play_view play = new play_view();

                    MainActivity.transation.add(R.id.fragment_l, play, "play");
                    MainActivity.transation.addToBackStack("main");
                    MainActivity.transation.commit();
                }
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared so the first broadcast after a restart reloads the album art.
        cur_path = "";
        // Registered in onStart and unregistered in onStop, so each start adds it once.
        LocalBroadcastManager.getInstance(MainActivity.main).registerReceiver(mMessageReceiver,
                new IntentFilter("DJAUTO_Media"));
    }

    @Override
    public void onStop() {
        // Unregister the media receiver
        LocalBroadcastManager.getInstance(MainActivity.main).unregisterReceiver(mMessageReceiver);
        super.onStop();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Art is reloaded only when the path changes, so repeated status broadcasts for
                // the same song skip Glide.
                if (intent.getStringExtra("path") != null) {
                    if (!cur_path.equals(intent.getStringExtra("path"))) {
                        djauto = true;

                        if (MainActivity.display != null) {
                            if (MainActivity.display.Art == null)
                                album_art.setImageBitmap(MainActivity.bitmap_art);
                            // Glide is called only while the fragment is attached; its errors are
                            // swallowed so the play/pause update below still runs.
                            if (mini_play.this.isAdded()) {
                                try {
                                    // With no art for the album, the bundled default image is
                                    // loaded through an android.resource URI.
                                    if (MainActivity.getart(intent.getStringExtra("album_id")) == null) {
                                        Glide.with(MainActivity.main)
                                                .load("android.resource://com.bririvo.djauto/" + R.drawable.default_image)
                                                .into(album_art);}
                                    else
                                        Glide.with(MainActivity.main)
                                                .load(MainActivity.getart(intent.getStringExtra("album_id")))
                                                .into(album_art);
                                }catch (Exception e){}
                            }
                        }
                        cur_path = intent.getStringExtra("path");
                    }
                }

                // A missing extra reads as false, meaning playing; the icon is swapped only when
                // the state differs from `pause`, so true shows the play icon and false the pause
                // icon.
                if (intent.getBooleanExtra("play/pause", false) != pause) {
                    pause = intent.getBooleanExtra("play/pause", false);
                    if (pause)
                        play_btn.setBackgroundResource(R.drawable.playx);
                    else play_btn.setBackgroundResource(R.drawable.pausex);
                }

            } catch (Exception e) {
                // Any failure in the handler is passed to errorlog as a one-line JSON-like record
                // with the current time and the exception text.
                new errorlog("{milliseconds: '" + Long.toString(System.currentTimeMillis()) + "', log: 'mini_p', error:  '"  + e.toString() + "' }, \n");
            }
        }
    };

    @Override
    public void onResume() {
        // Cleared on every resume as well, so returning to the screen refreshes the art from the
        // next broadcast.
        cur_path = "";

        super.onResume();
    }
}
