/*
 * Shows a list of MediaStore music tracks and lets the user play, inspect, add to a playlist or
 * delete each one. The `action` and `where` fields pick which query `getsongs` runs in
 * `onCreateView`. The adapter's constructor copies every row of that cursor into `list`, while
 * `getView` binds each row straight from the cursor, so the two must keep the same order. Tapping
 * a row starts the `DJ_Auto` service, hands `list` and the position to it when the song changes,
 * and stacks a `play_view` fragment plus a single `mini_play` control. `action` and `where` must
 * be set before the view is created, because the query runs there.
 */
package com.bririvo.djauto;

import android.app.ActionBar;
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

import static com.bririvo.djauto.MainActivity.bitmap_art;
import static com.bririvo.djauto.MainActivity.getart;
import static com.bririvo.djauto.MainActivity.layoutInflater;
import static com.bririvo.djauto.MainActivity.main_layout;
import static com.bririvo.djauto.MainActivity.manager;
import static com.bririvo.djauto.MainActivity.transation;
import static com.bririvo.djauto.MainActivity.windowManager;

public class flip_files_frag extends Fragment {
    ContentResolver contentResolver;
    ListView lview;
    View v;
    adapter lview_adapter;
    ArrayList<songinfo> list;
    ProgressBar progress;
    Holder item;
    Button back;
    /**
     * Picks the query in getsongs: 0 is all music, 1 one album, 2 one artist, 3 one genre's
     * members, 4 one playlist's members; the adapter also reads `action` to choose the id column.
     */
    int action = 0;
    /**
     * Album, artist, genre or playlist id for modes 1 to 4; modes 3 and 4 parse it with
     * Long.parseLong, so it must be numeric there.
     */
    String where = null;
    Cursor songlist = null;
    android.support.v7.widget.SearchView searchv;
    SearchView searchbtn;
    /**
     * Path of the song already loaded in MainActivity.display, compared with the tapped song to
     * decide whether playback has to switch.
     */
    String cur_path = "";
    long total_dur = 0;
    long current_dur = 0;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.flip_song, null);
        contentResolver = getActivity().getContentResolver();
        back = v.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });


        // Restoring these before getsongs runs makes a recreated fragment repeat the same query
        // instead of falling back to mode 0.
        if (savedInstanceState != null) {
            action = savedInstanceState.getInt("action");
            where = savedInstanceState.getString("where");
        }
        lview = v.findViewById(R.id.flipssong);
        // The cursor must exist before the adapter is built, because the adapter's constructor
        // walks it to fill `list`.
        songlist = getsongs(getActivity().getContentResolver());
        lview_adapter = new adapter(getContext());
        lview.setAdapter(lview_adapter);
        searchbtn = v.findViewById(R.id.search);
        searchbtn.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either collapses the search view or pops this fragment off the back stack, then
                // search_frag is added into fragment_search under the "play_view" back stack
                // entry.
                onBackPressed();

                transation = manager.beginTransaction();
                search_frag frag = new search_frag();
                transation.add(R.id.fragment_search, frag, "search");
                transation.addToBackStack("play_view");
                transation.commit();
            }
        });


        lview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                // The popup is anchored to the long-pressed row, and `position` is captured so
                // every menu action works on that same entry of `list`.
                PopupMenu popup = new PopupMenu(MainActivity.main, view);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {


                        if (item.getItemId() == R.id.properties) {
                            // position indexes list, which is filled in cursor order, so it
                            // matches the row shown only while songlist and list come from the same
                            // query.
                            info_popup(list.get(position).ID);
                        }
                        if (item.getItemId() == R.id.play_item) {
                            // Playing from the menu reuses the normal click listener with the same
                            // row view and position.
                            lview.performItemClick(view, position, position);
                        }
                        if (item.getItemId() == R.id.add_pl) {
                            // Looks up the single media row with this song's id and passes that
                            // cursor, with the row view, to MainActivity.playlisy.
                            Cursor songlist = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "is_music = 1 and _id = '" + list.get(position).ID + "'", null, "title");
                            MainActivity.playlisy(songlist, view);
                        }
                        if (item.getItemId() == R.id.delete) {
                            delete_popup(list.get(position));
                        }
                        return true;
                    }
                });
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.song_menu, popup.getMenu());
                popup.show();
                return true;
            }
        });


        lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The holder's `song` path was filled by getView, so it is the path of the row
                // that was tapped.
                item = (Holder) view.getTag();
                // The service is started even when the tapped song is already loaded; the "select"
                // intent further down is sent only when the song changes.
                MainActivity.main.startService(new Intent(MainActivity.main, DJ_Auto.class));
                transation = manager.beginTransaction();
                play_view play = new play_view();
                if (MainActivity.display != null)
                    cur_path = MainActivity.display.Path;
                // Tapping the song that is already loaded only reopens the player view. For
                // example, if display.Path is "/music/a.mp3" and that row is tapped again, no new
                // displayinfo is built and no "select" intent is sent.
                if (!cur_path.equals(list.get(position).Song)) {

                    MainActivity.display = new displayinfo(list.get(position).Song_Name, list.get(position).Album, list.get(position).Artist_Name, list.get(position).Duration, 0, list.get(position).Song, list.get(position).Album_ID);
                    play.id = item.song;

                    // The service receives only a position, so MainActivity.songinfo must be this
                    // same list for that position to point at the tapped song.
                    MainActivity.songinfo = list;
                    Intent select = new Intent(MainActivity.main, DJ_Auto.class);
                    select.setAction("select");
                    select.putExtra("int", position);
                    MainActivity.main.startService(select);
                }
                transation.add(R.id.fragment_l, play, "play");
                transation.addToBackStack("main");
                transation.commit();

                // The tag lookup keeps the mini player from being added twice when several songs
                // are tapped in a row.
                if (MainActivity.manager.findFragmentByTag("main_control") == null) {
                    MainActivity.transation = MainActivity.manager.beginTransaction();
                    mini_play play_minifrag = new mini_play();
                    MainActivity.transation.add(R.id.main_control, play_minifrag, "main_control");
                    MainActivity.transation.commit();

                }


            }
        });
        return v;
    }


    @Override
    public void onDestroy() {
        // The cursor lives as long as the fragment, because getView and getCount read it every
        // time the list redraws.
        if (songlist != null) songlist.close();
        super.onDestroy();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("where", where);
        savedInstanceState.putInt("action", action);
        super.onSaveInstanceState(savedInstanceState);
    }

    class adapter extends BaseAdapter {

        Context context;
        /**
         * Holds the last value getCount worked out.
         */
        int cursor_num = 0;

        /**
         * Copies every cursor row into list, with the duration turned from milliseconds into whole
         * seconds, e.g. 215480 ms becomes 215. A playlist member row's song id is its AUDIO_ID.
         */
        adapter(Context context) {
            this.context = context;
            list = new ArrayList<songinfo>();
            songlist.moveToFirst();
            while (!songlist.isAfterLast()) {
                list.add(new songinfo(songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.DATA)), songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.ALBUM)), songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)), songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.ARTIST)), songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.TITLE)), (int) (songlist.getLong(songlist.getColumnIndex(MediaStore.Audio.Media.DURATION)) / 1000), songlist.getString(songlist.getColumnIndex(action == 4 ? MediaStore.Audio.Playlists.Members.AUDIO_ID : MediaStore.Audio.Media._ID))));
                songlist.moveToNext();
            }

        }

        /**
         * Returns 0 for a missing or empty cursor, since moveToFirst is false when there are no
         * rows. Otherwise it returns the row count, leaving the cursor on its first row.
         */
        @Override
        public int getCount() {
            if (songlist == null)
                cursor_num = 0;
            else if (!songlist.moveToFirst())
                cursor_num = 0;
            else
                cursor_num = songlist.getCount();
            return cursor_num;
        }

        @Override
        public Object getItem(int i) {
            // Items and ids are not used; the click listeners work from `position` into `list` and
            // from the row's view tag.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new holder is needed only for a freshly inflated row; a recycled row brings back
            // its own holder through its tag.
            Holder holder = new Holder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (view == null) {
                view = inflater.inflate(R.layout.songlayout, viewGroup, false);
                holder.title = view.findViewById(R.id.title);
                holder.artist = view.findViewById(R.id.artist);
                holder.duration = view.findViewById(R.id.duration);
                holder.albumart = view.findViewById(R.id.album_image);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            // Moves the cursor only when 0 <= i < count. With 5 rows, i = 4 gives 5 <= 5 and moves
            // to the last row, while i = 5 is skipped.
            if ((i + 1 > 0) & (i + 1 <= songlist.getCount())) {
                songlist.moveToPosition(i);
            }
            holder.title.setText(songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.TITLE)));
            holder.artist.setText(songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
            // DURATION is in milliseconds, which is the unit Covert_Time expects.
            holder.duration.setText(flip_song_frag.Covert_Time(songlist.getLong(songlist.getColumnIndex(MediaStore.Audio.Media.DURATION))));
            holder.song = songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.DATA));
            // When getart returns null the shared default bitmap is shown; otherwise Glide loads
            // whatever getart returns for the album id.
            holder.art = getart(songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
            if (holder.art == null) {
                holder.albumart.setImageBitmap(bitmap_art);
            } else {
                Glide.with(MainActivity.main).load(getart(songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)))).into(holder.albumart);
            }
            return view;
        }
    }

    /**
     * Per-row cache of the row's views, plus the song path and art value bound by getView.
     */
    class Holder {
        TextView title;
        TextView artist;
        TextView duration;
        String song;
        String art;
        ImageView albumart;
    }

    /**
     * Turns milliseconds into zero-padded "mm:ss", dropping any leftover milliseconds. For
     * example, 215480 ms gives 215 s, which is 3 min 35 s, so the result is "03:35". Minutes are
     * never wrapped into hours, so 6000000 ms gives "100:00".
     */
    static String Covert_Time(Long mili) {
        Long time_i = mili / 1000;
        int min = (int) ((time_i) / 60);
        Long sec = time_i % 60;
        String time_str = "";
        if (min < 10)
            time_str = "0" + min + ":";
        else time_str = "" + min + ":";
        if (sec < 10)
            time_str += "0" + sec;
        else time_str += sec;
        return time_str;
    }

    /**
     * Every mode keeps only music rows longer than 59000 ms and shorter than 599000 ms, so a 60000
     * ms track is listed but one of exactly 59000 ms is not. Any `action` outside 0 to 4 returns
     * null.
     */
    public Cursor getsongs(ContentResolver resolver) {
        Cursor cursor = null;
        if (action == 0) {
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "is_music = 1 and duration > 59000 and duration < 599000", null, "title");
        }
        if (action == 1) {
            // Album tracks are sorted by track number; the other media-table modes sort by title.
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "album_id = \"" + where + "\" and is_music = 1 and duration > 59000 and duration < 599000", null, MediaStore.Audio.Media.TRACK);
        }
        if (action == 2) {
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "artist_id = \"" + where + "\" and is_music = 1 and duration > 59000 and duration < 599000", null, MediaStore.Audio.Media.TITLE);
        }
        if (action == 3) {
            // Genre members come from the genre's own members URI, built from the numeric id in
            // `where`.
            Cursor genre_cursor = resolver.query(MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(where)),
                    null, "is_music = 1 and duration > 59000 and duration < 599000", null, "title");
            cursor = genre_cursor;
        }
        if (action == 4) {
            // No sort order is passed for playlist members, so they come back in the provider's
            // default order. Their rows carry AUDIO_ID, which the adapter reads as the song id
            // when action is 4.
            Cursor playlist = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(where)), null, "is_music = 1 and duration > 59000 and duration < 599000", null, null);
            cursor = playlist;
        }
        return cursor;
    }

    /**
     * An expanded search view is collapsed first; only when it is already iconified does back
     * leave the fragment.
     */
    public void onBackPressed() {
        if (!searchbtn.isIconified())
            searchbtn.setIconified(true);
        else
            getFragmentManager().popBackStack();
    }

    /**
     * The confirm popup is 90% of the screen width, placed 5% from the left and 30% from the top.
     * On a 1080x1920 display that is 972 px wide, at x 54 and y 576.
     */
    public void delete_popup(final songinfo delete_song) {
        layoutInflater = (LayoutInflater) MainActivity.main.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.delete_popup, null);
        final PopupWindow popupWindow = new PopupWindow(container, (int) (windowManager.getDefaultDisplay().getWidth() * .9), ActionBar.LayoutParams.WRAP_CONTENT, true);
        popupWindow.showAtLocation(main_layout, Gravity.NO_GRAVITY, (int) (windowManager.getDefaultDisplay().getWidth() * .05), (int) (windowManager.getDefaultDisplay().getHeight() * .3));
        // Returns true, so every touch on the popup container is reported as consumed.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        TextView songname = container.getRootView().findViewById(R.id.delete_songname);
        Button delete = container.getRootView().findViewById(R.id.delete_create);
        Button cancel = container.getRootView().findViewById(R.id.delete_cancel);
        songname.setText(delete_song.Song_Name);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File songfile = new File(delete_song.Song);
                boolean deleted = false;
                // the song that is currently loaded for playback is never deleted
                if (MainActivity.display == null || !delete_song.Song.equals(MainActivity.display.Path))
                    deleted = songfile.delete();
                if (deleted) {

                    // The media row is removed only after the file delete succeeds, so a failed
                    // delete leaves the library entry in place.
                    getActivity().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "is_music = 1 and _id = " + delete_song.ID, null);
                    // The song leaves list too, so list positions keep matching the requeried rows.
                    list.remove(delete_song);
                    // The old cursor is closed and replaced before notifyDataSetChanged, so
                    // getCount and getView read the requeried rows.
                    songlist.close();
                    songlist = getsongs(getActivity().getContentResolver());
                    lview_adapter.notifyDataSetChanged();
                    Toast.makeText(MainActivity.main, delete_song.Song + " deleted.", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(MainActivity.main, "Unable to delete " + delete_song.Song, Toast.LENGTH_SHORT).show();
                // The popup closes whether or not the delete worked; the toast tells the user
                // which happened.
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Looks up one song by id and shows its tags in a popup 80% of the screen wide and tall,
     * placed 10% in from the left and top edges. A null cursor shows "Error null", and an empty
     * result shows "Error 0".
     */
    public void info_popup(String id) {
        Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "is_music = 1 and _id = '" + id + "'", null, "title");
        layoutInflater = (LayoutInflater) MainActivity.main.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.properties, null);
        PopupWindow popupWindow = new PopupWindow(container, (int) (windowManager.getDefaultDisplay().getWidth() * .8), (int) (windowManager.getDefaultDisplay().getHeight() * .8), true);
        popupWindow.showAtLocation(main_layout, Gravity.NO_GRAVITY, (int) (windowManager.getDefaultDisplay().getWidth() * .1), (int) (windowManager.getDefaultDisplay().getHeight() * .1));
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        TextView properties = container.getRootView().findViewById(R.id.song_properties);
        if (cursor == null) {
            properties.setText("Error null");
        }
        else if (!cursor.moveToFirst()) {
            properties.setText("Error 0");
        } else {
            String  title,artist,album,composer, track,  year,path;
            title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)) ;
            composer = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.COMPOSER));
            track = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK)) ;
            year = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR));
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            // The fields are separated by blank lines, and a missing tag shows as the text "null".
            properties.setText("\nTitle: " + title + "\n\nArtist: " + artist + "\n\nAlbum: " + album + "\n\nComposer: " + composer +  "\n\nTrack: " + track +  "\n\nYear: " + year  + "\n\nPath: " +path+ "\n");

        }
        // The cursor is closed on every path except the null one.
        if (cursor != null) cursor.close();
    }
}
