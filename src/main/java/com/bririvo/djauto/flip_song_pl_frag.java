/*
 * Shows a list of songs taken from the device's MediaStore, with the query chosen by `action` and
 * narrowed by `where`, and lets the user play a song, view its properties, remove it from a
 * playlist or delete its file. The query cursor `songlist` draws each row. The `adapter`
 * constructor copies every row once into `list`, and the click handlers use `list`, so the two
 * must stay in the same order and length. A tap starts the DJ_Auto service, sends it the tapped
 * position when the song differs from the one on display, and adds the play_view and mini_play
 * fragments. After a removal or deletion the entry is taken out of `list`, the cursor is queried
 * again and the adapter is notified, so both sources shrink together.
 */
package com.bririvo.djauto;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class flip_song_pl_frag extends Fragment {
    View v;
    ContentResolver contentResolver;
    /**
     * Picks the query in getsongs: 0 is all music, 1 one album, 2 one artist, 3 one genre and 4
     * one playlist; any other value gives no cursor.
     */
    int action = 0;
    /**
     * Id of the album, artist, genre or playlist for actions 1 to 4; actions 3 and 4 parse it as a
     * long, and action 4 also passes it to MainActivity.removeSong.
     */
    String where = null;
    /**
     * Cursor behind getCount and getView; it is closed and replaced after each list edit and
     * closed in onDestroy.
     */
    Cursor songlist = null;
    ListView lview;
    ProgressBar progress;
    /**
     * Path of the song now on display, compared with the tapped row to decide whether the service
     * must be told to select a new song.
     */
    String cur_path = "";
    Button back;

    long total_dur = 0, current_dur = 0;
    adapter lview_adapter;
    /**
     * One songinfo per cursor row, in cursor order; a row's position indexes it, and it becomes
     * MainActivity.songinfo, the queue the service's "select" position refers to.
     */
    ArrayList<songinfo> list;
    SearchView searchbtn;
    android.support.v7.widget.SearchView searchv;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.flip_song, null);
        contentResolver = getActivity().getContentResolver();
        back = v.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // Restored before getsongs runs, because the query depends on both values.
        if (savedInstanceState != null) {
            action = savedInstanceState.getInt("action");
            where = savedInstanceState.getString("where");
        }

        lview = v.findViewById(R.id.flipssong);
        // Must run before the adapter is built, since the adapter constructor reads this cursor to
        // fill `list`.
        songlist = getsongs(getActivity().getContentResolver());
        lview_adapter = new adapter(getContext());
        lview.setAdapter(lview_adapter);

        searchbtn = v.findViewById(R.id.search);
        searchbtn.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses the search view, or pops this fragment if it is already collapsed,
                // before search_frag is added to fragment_search under the back-stack name
                // "play_view".
                onBackPressed();
                MainActivity.transation = MainActivity.manager.beginTransaction();
                search_frag search = new search_frag();
                MainActivity.transation.add(R.id.fragment_search, search, "search");
                MainActivity.transation.addToBackStack("play_view");
                MainActivity.transation.commit();
            }
        });

        lview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, final long longPosition) {
                // The menu is anchored on the long-pressed row, and `position` in the handlers
                // below indexes `list`.
                PopupMenu popupMenu = new PopupMenu(MainActivity.main, view);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.properties) {
                            info_popup(list.get(position).Song);
                        }
                        if (item.getItemId() == R.id.play_item) {
                            // Play reuses the normal tap handler, so it follows the same service
                            // and fragment steps.
                            lview.performItemClick(view, position, longPosition);
                        }
                        if (item.getItemId() == R.id.rem_pl) {
                            // Takes the entry out of `list` and passes its PID (the cursor's own
                            // _ID, which for a playlist is the member row rather than the song)
                            // with `where` to removeSong. The cursor is then queried again so
                            // getCount and getView agree with the shortened list.
                            MainActivity.removeSong(where, list.remove(position).PID);
                            songlist.close();
                            songlist = getsongs(getActivity().getContentResolver());
                            lview_adapter.notifyDataSetChanged();
                        }
                        if (item.getItemId() == R.id.delete) {
                            delete_popup(list.get(position));
                        }
                        return true;
                    }
                });
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.pl_song_menu, popupMenu.getMenu());
                popupMenu.show();
                // Returning true consumes the long press, so no ordinary item click fires after
                // the menu opens.
                return true;
            }
        });

        lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Keeps the tapped row's Holder; its `song` path becomes the player's id below.
                item = (Holder) view.getTag();

                // Starts the service with no action first, so it is running before any "select"
                // intent is sent.
                MainActivity.main.startService(new Intent(MainActivity.main, DJ_Auto.class));
                MainActivity.transation = MainActivity.manager.beginTransaction();
                play_view play = new play_view();
                // With nothing on display, cur_path keeps its last value, which starts as "".
                if (MainActivity.display != null)
                    cur_path = MainActivity.display.Path;
                // Only a different song is selected; tapping the song already on display just
                // opens the player view without restarting playback.
                if (!cur_path.equals(list.get(position).Song)) {
                    MainActivity.display = new displayinfo(list.get(position).Song_Name, list.get(position).Album,
                            list.get(position).Artist_Name, list.get(position).Duration, 0, list.get(position).Song, list.get(position).Album_ID);
                    play.id = item.song;
                    // The service's queue becomes this list, so the position sent next picks the
                    // same song; tapping the third row sends 2.
                    MainActivity.songinfo = list;
                    Intent mediaService_inten = new Intent(MainActivity.main, DJ_Auto.class);
                    mediaService_inten.setAction("select");
                    mediaService_inten.putExtra("int", position);
                    MainActivity.main.startService(mediaService_inten);
                }

                // The player goes on the back stack as "main", so Back returns to this list.
                MainActivity.transation.add(R.id.fragment_l, play, "play");
                MainActivity.transation.addToBackStack("main");
                MainActivity.transation.commit();
                // The tag lookup keeps mini_play to a single instance, and it is not put on the
                // back stack, so it stays after the player is popped.
                if (MainActivity.manager.findFragmentByTag("main_control") == null) {
                    MainActivity.transation = MainActivity.manager.beginTransaction();
                    mini_play mini = new mini_play();
                    MainActivity.transation.add(R.id.main_control, mini, "main_control");
                    MainActivity.transation.commit();
                }
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        if (songlist != null)
            songlist.close();
        super.onDestroy();
    }

    // Action saving the state
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving both lets a recreated fragment run the same query again in onCreateView.
        outState.putString("where", where);
        outState.putInt("action", action);
        super.onSaveInstanceState(outState);
    }

    public void onBackPressed() {
        // Collapse the search view, or pop the back stack if already collapsed

        if (!searchbtn.isIconified()) {
            searchbtn.setIconified(true);
        } else {
            getFragmentManager().popBackStack();
        }

    }

    // Converting time to 00:00
    static String Covert_Time(Long duration) {
        // Whole minutes and seconds are each padded to two digits; 125000 ms gives 125 s, then Min
        // 2 and sec 5, so "02:05". There is no hour field, so 3725000 ms gives "62:05".
        Long seconds = duration / 1000;
        int Min = (int) (seconds / 60);
        Long sec = seconds % 60;
        String total;
        if (Min < 10)
            total = "0" + Min;
        else
            total = "" + Min;
        if (sec < 10)
            total += ":" + "0" + sec;
        else
            total += ":" + sec;
        return total;
    }

    // Query for songs
    public Cursor getsongs(ContentResolver resolver) {
        // Every branch keeps music rows lasting strictly between 59000 and 599000 ms, so 59000 is
        // left out and 60000 is kept. Albums sort by track number, playlists keep the provider's
        // default order, and the rest sort by title. Any exception, such as parseLong on a missing
        // `where`, is swallowed and gives null.
        try {
            Cursor directory = null;
            if (action == 0) {
                directory = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null, "is_music = 1 and duration > 59000 and duration < 599000", null, MediaStore.Audio.Media.TITLE);
            }
            if (action == 1) {
                // `where` is written into the selection between double quotes instead of being
                // passed as a bound argument.
                directory = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null, "album_id = \"" + where + "\" and is_music = 1 and duration > 59000 and duration < 599000", null, MediaStore.Audio.Media.TRACK);
            }
            if (action == 2) {
                directory = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null, "artist_id = \"" + where + "\" and is_music = 1 and duration > 59000 and duration < 599000", null, MediaStore.Audio.Media.TITLE);
            }
            if (action == 3) {
                // Genre and playlist members are read from per-id member URIs built from `where`.
                directory = resolver.query(MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(where)),
                        null, "is_music = 1 and duration > 59000 and duration < 599000", null, MediaStore.Audio.Media.TITLE);
            }
            if (action == 4) {
                directory = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(where)),
                        null, "is_music = 1 and duration > 59000 and duration < 599000", null, null);
            }
            return directory;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Shows a confirmation popup for one song; confirming deletes its file and, on success, its
     * MediaStore row and its `list` entry.
     */
    public void delete_popup(final songinfo delete_song) {

        //Inflate popup
        MainActivity.layoutInflater = (LayoutInflater) MainActivity.main.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) MainActivity.layoutInflater.inflate(R.layout.delete_popup, null);

        // Width 90% of the screen at x 5% centres it horizontally; on a 1080-pixel-wide screen
        // that is 972 pixels wide at x 54. The top edge sits at 30% of the height.
        final PopupWindow popupWindow = new PopupWindow(container, (int) (MainActivity.windowManager.getDefaultDisplay().getWidth() * .9), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.showAtLocation(MainActivity.main_layout, Gravity.NO_GRAVITY, (int) (MainActivity.windowManager.getDefaultDisplay().getWidth() * .05),
                (int) (MainActivity.windowManager.getDefaultDisplay().getHeight() * 0.3));
        // Consuming every touch on the popup body keeps taps from falling through to the views
        // underneath.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //ignore them
                return true;
            }
        });

        final TextView name = container.getRootView().findViewById(R.id.delete_songname);
        Button delete = container.getRootView().findViewById(R.id.delete_create);
        Button cancel = container.getRootView().findViewById(R.id.delete_cancel);
        name.setText(delete_song.Song_Name);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(delete_song.Song);
                boolean deleted = false;
                // The song currently playing is not deleted
                if (MainActivity.display == null || !delete_song.Song.equals(MainActivity.display.Path))
                    deleted = file.delete();

                // When the song is the one on display, `deleted` stays false, so the user gets the
                // "Unable to delete" toast.
                if (deleted) {

                    //refreshing db
                    getActivity().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            "is_music = 1 and _id = " + delete_song.ID, null);
                    // Removes the same songinfo instance that was handed to this popup from
                    // `list`, and then the cursor is queried again so rows and list stay aligned.
                    list.remove(delete_song);
                    songlist.close();
                    songlist = getsongs(getActivity().getContentResolver());
                    lview_adapter.notifyDataSetChanged();

                    Toast toast = Toast.makeText(MainActivity.main, delete_song.Song + " deleted.", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    //error
                    Toast toast = Toast.makeText(MainActivity.main, "Unable to delete " + delete_song.Song, Toast.LENGTH_SHORT);
                    toast.show();
                }
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Looks up one song by file path, with the path bound as an argument, and shows its tags in a
     * popup sized 80% by 80% of the screen and placed at 10% offsets, so it is centred. A null
     * cursor shows "Error null" and an empty result shows "Error 0".
     */
    public void info_popup(String path) {
        Cursor properties = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "is_music = 1 and _data = ?", new String[]{path},
                MediaStore.Audio.Media.TITLE);

        //Inflate popup
        MainActivity.layoutInflater = (LayoutInflater) MainActivity.main.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) MainActivity.layoutInflater.inflate(R.layout.properties, null);

        final PopupWindow popupWindow = new PopupWindow(container, (int) (MainActivity.windowManager.getDefaultDisplay().getWidth() * .8),
                (int) (MainActivity.windowManager.getDefaultDisplay().getHeight() * .8), true);
        popupWindow.showAtLocation(MainActivity.main_layout, Gravity.NO_GRAVITY, (int) (MainActivity.windowManager.getDefaultDisplay().getWidth() * .1),
                (int) (MainActivity.windowManager.getDefaultDisplay().getHeight() * 0.1));
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //ignore them
                return true;
            }
        });
        TextView info = container.getRootView().findViewById(R.id.song_properties);
        if (properties == null)
            info.setText("Error null");
        else if (!properties.moveToFirst())
            info.setText("Error 0");
        else {
            info.setText("\nTitle: " + properties.getString(properties.getColumnIndex(MediaStore.Audio.Media.TITLE))
                    + "\n\nArtist: " + properties.getString(properties.getColumnIndex(MediaStore.Audio.Media.ARTIST))
                    + "\n\nAlbum: " + properties.getString(properties.getColumnIndex(MediaStore.Audio.Media.ALBUM))
                    + "\n\nComposer: " + properties.getString(properties.getColumnIndex(MediaStore.Audio.Media.COMPOSER))
                    + "\n\nTrack: " + properties.getString(properties.getColumnIndex(MediaStore.Audio.Media.TRACK))
                    + "\n\nYear: " + properties.getString(properties.getColumnIndex(MediaStore.Audio.Media.YEAR))
                    + "\n\nPath: " + properties.getString(properties.getColumnIndex(MediaStore.Audio.Media.DATA)) + "\n"
            );
        }
        // Closed only after the text is built, because the text reads from the cursor.
        if (properties != null)
            properties.close();
    }

    /**
     * Supplies rows from the shared `songlist` cursor. The constructor also rebuilds the outer
     * `list` from the same cursor, which is why it must be created after getsongs.
     */
    class adapter extends BaseAdapter {
        int cursor_num = 0;
        Context context;

        adapter(Context context) {
            this.context = context;
            // Replaces the outer list on each construction rather than adding to it.
            list = new ArrayList<songinfo>();

            // If `songlist` is null, the exception is swallowed and `list` stays empty, while
            // getCount reports 0.
            try {
                songlist.moveToFirst();
                while (!(songlist.isAfterLast())) {
                    list.add(new songinfo(songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.DATA)),
                            songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                            songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                            songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                            songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                            (int) (songlist.getLong(songlist.getColumnIndex(MediaStore.Audio.Media.DURATION)) / 1000),
                            // A playlist member row (action 4) names its song in AUDIO_ID; _ID is
                            // the member row's own.
                            songlist.getString(songlist.getColumnIndex(action == 4 ? MediaStore.Audio.Playlists.Members.AUDIO_ID : MediaStore.Audio.Media._ID))));
                    // PID always holds the cursor's own _ID; for a playlist that is the member row
                    // id that rem_pl removes, and for the other queries it equals the song id.
                    list.get(list.size() - 1).PID = songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media._ID));
                    songlist.moveToNext();
                }

            } catch (Exception e) {
            }
        }

        @Override
        public int getCount() {

            // Besides counting, this moves the cursor to its first row; a null or empty cursor
            // counts as 0 rows.
            if (songlist == null)
                cursor_num = 0;
            else if (!songlist.moveToFirst())
                cursor_num = 0;
            else cursor_num = songlist.getCount();

            return cursor_num;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Reuses a recycled row's Holder when there is one, and otherwise inflates songlayout and
         * stores a new Holder as the row's tag.
         */
        public View getView(final int position, View convertView, final ViewGroup viewgroup) {
            final Holder holder;
            // Construct object by inflating xml
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                holder = new Holder();
                convertView = inflater.inflate(R.layout.songlayout, viewgroup, false);
                holder.title = convertView.findViewById(R.id.title);
                holder.artist = convertView.findViewById(R.id.artist);
                holder.duration = convertView.findViewById(R.id.duration);
                holder.albumart = convertView.findViewById(R.id.album_image);
                convertView.setTag(holder);
            } else
                holder = (Holder) convertView.getTag();


            // Moves the cursor only for positions 0 to count-1; otherwise it stays on whatever row
            // it last pointed to.
            if (position + 1 > 0 & position + 1 <= songlist.getCount())
                songlist.moveToPosition(position);

            holder.title.setText(songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.TITLE)));
            holder.artist.setText(songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
            holder.duration.setText(flip_song_frag.Covert_Time(songlist.getLong(songlist.getColumnIndex(MediaStore.Audio.Media.DURATION))));
            holder.song = songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.DATA));
            // A null art path shows the shared default bitmap; otherwise Glide loads the album
            // art.
            holder.art = MainActivity.getart(songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
            if (holder.art == null)
                holder.albumart.setImageBitmap(MainActivity.bitmap_art);
            else Glide.with(MainActivity.main)
                    .load(MainActivity.getart(songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))))
                    .into(holder.albumart);

            return convertView;
        }
    }

    /**
     * Holder of the row tapped most recently, set in the tap handler.
     */
    Holder item;

    /**
     * Views of one row plus that row's song path and album-art path, read back when the row is
     * tapped.
     */
    class Holder {
        ImageView albumart;
        TextView title;
        TextView artist;
        TextView duration;
        String song;
        String art;
    }

}
