/*
 * Lists music from the device's media store as a scrolling song list and lets the user play,
 * inspect, add to a playlist or delete each song. The action and where fields pick the query in
 * getsongs; its cursor, songlist, feeds the row views, and the adapter constructor copies the same
 * rows into list, so a list position and a cursor position name the same song. Tapping a row sets
 * MainActivity.display, sends a "select" intent with the position to the DJ_Auto service, and
 * opens a play_view fragment plus a mini_play control if none exists. A long press opens a menu
 * whose actions go through info_popup, delete_popup, MainActivity.playlisy or the tap handler.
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

public class flip_song_frag extends Fragment {
    View v;
    /**
     * Picks the query in getsongs: 0 all music, 1 an album, 2 an artist, 3 a genre, 4 a playlist;
     * any other value yields no cursor.
     */
    int action = 0;
    /**
     * Id bound into the album, artist, genre or playlist query; unused when action is 0.
     */
    String where = null;
    /**
     * Rows copied from songlist in cursor order, so a list index matches the cursor index shown at
     * that row.
     */
    ArrayList<songinfo> list;
    ListView lview;
    android.support.v7.widget.SearchView searchv;
    /**
     * Holder of the last tapped row, read from the row view's tag.
     */
    Holder item;
    adapter lview_adapter;
    ProgressBar progress;
    Button back;
    SearchView searchbtn;
    /**
     * Cursor shared by the adapter and the delete action; closed in onDestroy and replaced after a
     * delete.
     */
    Cursor songlist = null;
    ContentResolver contentResolver;
    /**
     * Kept between taps, so when MainActivity.display is null it still holds the path from an
     * earlier tap, or "" at first.
     */
    String cur_path = "";
    long total_dur = 0;
    long current_dur = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The query must run before the adapter is built, because the adapter constructor reads
        // songlist at once.
        v = inflater.inflate(R.layout.flip_song,null);
        contentResolver = getActivity().getContentResolver();
        back = v.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        // Restores the query choice so a recreated fragment shows the same song set.
        if(savedInstanceState != null)
        {
            action = savedInstanceState.getInt("action");
            where = savedInstanceState.getString("where");
        }

        lview = v.findViewById(R.id.flipssong);

        songlist = getsongs((getActivity()).getContentResolver());

        lview_adapter = new adapter(getContext());

        lview.setAdapter(lview_adapter);
        searchbtn = v.findViewById(R.id.search);
        searchbtn.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onBackPressed either collapses the search view or pops this fragment; a
                // search_frag is then added under the "play_view" back stack entry.
                onBackPressed();
                MainActivity.transation = MainActivity.manager.beginTransaction();
                Fragment search = new search_frag();
                MainActivity.transation.add(R.id.fragment_search,search,"search");
                MainActivity.transation.addToBackStack("play_view");
                MainActivity.transation.commit();
            }
        });
        lview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, final long lcount) {
                // Menu items are checked one by one; each match runs its action on the song at the
                // pressed position, and true marks the press as consumed.
                PopupMenu popup = new PopupMenu(MainActivity.main,view);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if(item.getItemId()==R.id.properties)
                        {
                            // ID is the media id, taken from AUDIO_ID for playlist rows, so the
                            // _id match in info_popup finds the song.
                            info_popup(list.get(position).ID);
                        }
                        if(item.getItemId()==R.id.play_item)
                        {
                            // Reuses the tap handler, so playing from the menu behaves exactly
                            // like a tap.
                            lview.performItemClick(view, position, lcount);
                        }
                        if(item.getItemId()==R.id.add_pl)
                        {
                            // Queries just this one song by media id and hands that cursor to
                            // MainActivity.playlisy along with the row view.
                            MainActivity.playlisy(contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,null,
                                    "is_music = 1 and _id = '"+list.get(position).ID+"'",null,"title"),view);
                        }
                        if(item.getItemId()==R.id.delete)
                        {
                            delete_popup(list.get(position));
                        }
                        return true;
                    }
                });
                popup.getMenuInflater().inflate(R.menu.song_menu, popup.getMenu());
                popup.show();
                return true;
            }
        });
        lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

                item = (Holder)view.getTag();
                MainActivity.main.startService(new Intent(MainActivity.main,DJ_Auto.class));
                MainActivity.transation = MainActivity.manager.beginTransaction();
                play_view play = new play_view();
                if(MainActivity.display != null)
                {
                    cur_path = MainActivity.display.Path;
                }
                // A different song starts a new selection; tapping the song already loaded skips
                // the service update and only opens the player view.
                if(cur_path.equals(list.get(position).Song) == false)
                {
                    // Arguments follow the songinfo fields: name, album, artist, duration in
                    // seconds, 0, path, album id.
                    MainActivity.display = new displayinfo(list.get(position).Song_Name,list.get(position).Album,list.get(position).Artist_Name,list.get(position).Duration,0,list.get(position).Song,list.get(position).Album_ID);
                    play.id = item.song;
                    // The service receives only the position, which indexes this shared list, so
                    // the two must stay in the same order.
                    MainActivity.songinfo = list;
                    Intent to_service = new Intent(MainActivity.main,DJ_Auto.class);
                    to_service.setAction("select");
                    to_service.putExtra("int",position);
                    MainActivity.main.startService(to_service);
                }
                MainActivity.transation.add(R.id.fragment_l,play,"play");
                MainActivity.transation.addToBackStack("main");
                MainActivity.transation.commit();
                // Adds the mini player only once, found by its "main_control" tag.
                if(MainActivity.manager.findFragmentByTag("main_control") == null)
                {
                    MainActivity.transation = MainActivity.manager.beginTransaction();
                    Fragment mini = new mini_play();
                    MainActivity.transation.add(R.id.main_control,mini,"main_control");
                    MainActivity.transation.commit();
                }
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        // The cursor is owned by this fragment and released here, since the adapter reads it for
        // as long as the list is shown.
        if(songlist != null)
            songlist.close();
        super.onDestroy();
    }

    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saved so the restore in onCreateView can rerun the same query.
        savedInstanceState.putString("where",where);
        savedInstanceState.putInt("action",action);
        super.onSaveInstanceState(savedInstanceState);

    }
    /**
     * A search view that is expanded is collapsed first; only when it is already iconified is this
     * fragment popped.
     */
    public void onBackPressed() {
        if (!searchbtn.isIconified()) {
            searchbtn.setIconified(true);
            return;
        }
        else
            (getFragmentManager()).popBackStack();
    }
    /**
     * Converts milliseconds to a zero-padded "mm:ss" string: 185000 ms gives 185 s, then 3 min and
     * 5 s, then "03:05". Minutes are not capped at 59, so 3725000 ms gives "62:05".
     */
    static String Covert_Time(Long duration)
    {
        String minutes;
        Long seconds = duration / 1000;
        Long minutes_int = seconds / 60;
        seconds = seconds % 60;
        if(minutes_int < 10)
            minutes = "0"+minutes_int;
        else
            minutes = ""+ minutes_int;
        int seconds_int = seconds.intValue();
        if(seconds_int < 10)
            minutes = minutes + ":" + "0"+seconds_int;
        else
            minutes = minutes + ":" + seconds_int;
        return minutes;
    }
    /**
     * Each branch keeps only music between 59 and 599 seconds long. Albums sort by track number,
     * playlists use the provider's default order, and the others sort by title. An exception, such
     * as where failing to parse as a long for actions 3 and 4, leaves the result null.
     */
    public Cursor getsongs(ContentResolver contentResolver) {

        Cursor cursor_mid = null;

        try {
            if (action == 0)
                cursor_mid = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,null,
                    "is_music = 1 and duration > 59000 and duration < 599000",null,"title");

            if (action == 1)
                cursor_mid = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                        "album_id = ? and is_music = 1 and duration > 59000 and duration < 599000", new String[]{where}, "track");

            if (action == 2)
                cursor_mid = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,null,
                    "artist_id = ? and is_music = 1 and duration > 59000 and duration < 599000",new String[]{where},"title");

            if (action == 3)
                cursor_mid = contentResolver.query(MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(where)),
                    null, "is_music = 1 and duration > 59000 and duration < 599000", null, "title");

            if (action == 4)
                cursor_mid = contentResolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(where)),
                        null, "is_music = 1 and duration > 59000 and duration < 599000", null, null);

        } catch (Exception e) {

        }
        return cursor_mid;
    }
    class adapter extends BaseAdapter
    {
        /**
         * Filled in getCount each time the list asks for its size.
         */
        int cursor_num = 0;
        Context context;

        adapter (Context context)
        {
            this.context = context;
            // Copies every cursor row into list; if songlist is null the exception is caught and
            // list stays empty.
            list = new ArrayList<songinfo>();
            try {
                songlist.moveToFirst();
                while (songlist.isAfterLast() == false) {
                    list.add(new songinfo(songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.DATA)),
                            songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                            songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                            songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                            songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                            (int) (songlist.getLong(songlist.getColumnIndex(MediaStore.Audio.Media.DURATION))/1000),
                            // A playlist member row (action 4) names its song in AUDIO_ID; _ID is
                            // the member row's own.
                            songlist.getString(songlist.getColumnIndex(action == 4 ? MediaStore.Audio.Playlists.Members.AUDIO_ID : MediaStore.Audio.Media._ID))));
                    songlist.moveToNext();
                }
            }
            catch (Exception e)
            {

            }
        }

        @Override
        public int getCount() {
            // A null or empty cursor reports 0 rows, so the list shows nothing instead of reading
            // the cursor.
            if(songlist == null)
                cursor_num = 0;
            else
            {
                if(!songlist.moveToFirst())
                    cursor_num = 0;
                else cursor_num = songlist.getCount();
            }
            return cursor_num;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh Holder is filled only for a new view; a recycled view reuses the Holder kept
            // in its tag.
            Holder holder = new Holder();
            View view;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(convertView == null)
            {
                view = inflater.inflate(R.layout.songlayout,parent,false);
                holder.title = view.findViewById(R.id.title);
                holder.artist = view.findViewById(R.id.artist);
                holder.duration = view.findViewById(R.id.duration);
                holder.albumart = view.findViewById(R.id.album_image);
                view.setTag(holder);
            }
            else
            {
                holder = (Holder)convertView.getTag();
                view = convertView;
            }

            // Moves only when position lies in 0 to count minus 1; with 5 rows, position 4 moves
            // and position 5 does not.
            if(position+1 > 0 & position+1 <= songlist.getCount())
                songlist.moveToPosition(position);

            String str = songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.TITLE));
            holder.title.setText(str);
            str = songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            holder.artist.setText(str);
            // Each field is read from the cursor at this row, so the text matches list at the same
            // index.
            Long duration = songlist.getLong(songlist.getColumnIndex(MediaStore.Audio.Media.DURATION));
            holder.duration.setText(Covert_Time(duration));
            str = songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.DATA));
            // The path kept here is what the tap handler hands to play_view as its id.
            holder.song = str;
            holder.art = MainActivity.getart(songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
            // When getart gives null a shared default bitmap is shown; otherwise Glide loads what
            // getart returns into the image.
            if(holder.art == null)
                holder.albumart.setImageBitmap(MainActivity.bitmap_art);
            else
                Glide.with(MainActivity.main).load(MainActivity.getart(songlist.getString(songlist.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)))).into(holder.albumart);
            return view;
        }
    }

    class Holder
    {
        TextView title;
        TextView artist;
        TextView duration;
        ImageView albumart;
        String art;
        String song;
    }

    /**
     * Shows a confirmation window naming the song; on confirm, the file, its media store row and
     * its list entry are removed and the song list is queried again.
     */
    public void delete_popup(final songinfo delete_song)
    {
        MainActivity.layoutInflater = (LayoutInflater) MainActivity.main.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup standard_popup = (ViewGroup) MainActivity.layoutInflater.inflate(R.layout.delete_popup, null);
        // The window is 90% of the screen width and placed 5% in from the left, which centres it
        // horizontally, and 30% down.
        final PopupWindow popupWindow = new PopupWindow(standard_popup, (int)(0.9*MainActivity.windowManager.getDefaultDisplay().getWidth()),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.showAtLocation(MainActivity.main_layout, Gravity.NO_GRAVITY,(int)(0.05*MainActivity.windowManager.getDefaultDisplay().getWidth())
                ,(int)(0.3*MainActivity.windowManager.getDefaultDisplay().getHeight()));

        // Consuming every touch on the window keeps taps from reaching what lies beneath.
        standard_popup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        TextView name_delete = standard_popup.getRootView().findViewById(R.id.delete_songname);
        Button delete = standard_popup.getRootView().findViewById(R.id.delete_create);
        Button cancel = standard_popup.getRootView().findViewById(R.id.delete_cancel);
        name_delete.setText(delete_song.Song_Name);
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
                boolean delete_file = false;
                // the song currently loaded for playback is never deleted
                if(MainActivity.display == null || !delete_song.Song.equals(MainActivity.display.Path))
                    delete_file = file.delete();
                if(delete_file == true)
                {
                    // The media store row is removed only after the file itself is gone.
                    getActivity().getContentResolver().delete(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            "is_music = 1 and _id = " + delete_song.ID, null);
                    // The song list is queried again so the adapter's count and rows reflect the
                    // removal, and list drops it so positions keep matching.
                    list.remove(delete_song);
                    songlist.close();
                    songlist = getsongs(getActivity().getContentResolver());
                    lview_adapter.notifyDataSetChanged();
                    Toast.makeText(MainActivity.main,delete_song.Song +" deleted.",Toast.LENGTH_SHORT).show();
                }
                else
                    Toast.makeText(MainActivity.main,"Unable to delete "+delete_song.Song,Toast.LENGTH_SHORT).show();
                // The window closes whether or not the delete succeeded.
                popupWindow.dismiss();
            }
        });
    }

    /**
     * The parameter is matched against _id, so it takes a media id.
     */
    public void info_popup(String id) {
        // Queried by media id; reading stops at the first row, ordered by title.
        Cursor cur = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,null,
                "is_music = 1 and _id = '"+id+"'",null,"title");
        MainActivity.layoutInflater = (LayoutInflater) MainActivity.main.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup standard_popup = (ViewGroup) MainActivity.layoutInflater.inflate(R.layout.properties, null);
        // 80% of the screen in each direction, offset 10% from the left and top, so the window is
        // centred.
        final PopupWindow popupWindow = new PopupWindow(standard_popup, (int)(0.8*MainActivity.windowManager.getDefaultDisplay().getWidth())
                , (int)(0.8*MainActivity.windowManager.getDefaultDisplay().getHeight()), true);
        popupWindow.showAtLocation(MainActivity.main_layout, Gravity.NO_GRAVITY,
                (int)(0.1*MainActivity.windowManager.getDefaultDisplay().getWidth()),
                (int)(0.1*MainActivity.windowManager.getDefaultDisplay().getHeight()));
        standard_popup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        TextView song_prop = standard_popup.getRootView().findViewById(R.id.song_properties);
        // A null cursor shows "Error null", and a query with no rows shows "Error 0"; otherwise
        // one text block lists title, artist, album, composer, track, year and path.
        if(cur == null)
            song_prop.setText("Error null");
        else
        {
            if(cur.moveToFirst()==false)
                song_prop.setText("Error 0");
            else
                song_prop.setText("\nTitle: "+cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.TITLE)) +"\n\n" +
                        "Artist: "+cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST))
                        +"\n\nAlbum: "+cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM))
                    +"\n\nComposer: "+cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.COMPOSER))
                    +"\n\nTrack: "+cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.TRACK))

                    +"\n\nYear: "+cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.YEAR))
                        +"\n\nPath: "+cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA))+"\n");
        }
        // The cursor is closed here because the text has already been built from it.
        if(cur != null)
            cur.close();
    }
}
