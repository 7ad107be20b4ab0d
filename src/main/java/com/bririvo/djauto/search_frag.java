/*
 * Searches the device's music through MediaStore and shows the matches in a list, then starts
 * playback or offers actions for each song. Each change of the search text closes the old cursor,
 * runs getsongs for a fresh one and builds a new adapter. The adapter copies every row into the
 * shared list of songinfo, while getView reads the same cursor by position, so list and cursor
 * rows stay in the same order. Tapping a row hands the song to the DJ_Auto service and replaces
 * this fragment with a play_view. A long press opens a menu for properties, playing, adding to a
 * playlist or deleting.
 */
package com.bririvo.djauto;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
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
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class search_frag extends android.support.v4.app.Fragment
{
    View v;
    ListView lview;
    android.support.v7.widget.SearchView searchView;
    Context context;
    adapter lview_adapter;
    /**
     * Current query result, shared by the text listener, the adapter and the delete handler;
     * whoever replaces it closes the previous one first.
     */
    Cursor cursor;
    /**
     * Last non-null search passed to getsongs, reused when getsongs is called with null after a
     * delete so the list is queried again with the same text.
     */
    String search_text;

    /**
     * Chooses the query in getsongs: 1 lists all music and 0 matches the search text. It is set
     * before each getsongs call from the text listener and left as it is for the new query after a
     * delete.
     */
    int action = 0;

    String where = null;

    /**
     * One songinfo per cursor row in cursor order, rebuilt by each new adapter; the click, menu
     * and delete handlers index it by list position.
     */
    ArrayList<songinfo> list;

    /**
     * Holder of the last tapped row, read from the row view's tag.
     */
    Holder item;

    /**
     * Path of the song currently displayed. It keeps its previous value when MainActivity.display
     * is null, and it starts empty, so with no display yet any tapped song counts as new.
     */
    String cur_path = "";


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.searchfrag,null);
        lview = v.findViewById(R.id.search_list);
        searchView = v.findViewById(R.id.search);

        // The search box opens expanded and takes focus so typing can start at once.
        searchView.setQueryHint("Search");
        searchView.setFocusable(true);
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
        context = getContext();
        // Results update on every change of the text through onQueryTextChange, so submitting adds
        // nothing.
        searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Returning false leaves the submit to SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // An emptied search box switches back to the full music list instead of running a
                // match against an empty pattern. The previous results' cursor is closed first.
                if(cursor != null)
                {
                    cursor.close();
                }
                if(newText.equals(""))
                {
                    action = 1;
                    cursor = getsongs(getActivity().getContentResolver(),newText);
                }
                else
                {
                    action = 0;
                    cursor = getsongs(getActivity().getContentResolver(),newText);
                }
                // The new adapter reads the freshly assigned cursor in its constructor, so it must
                // be built after getsongs. For example, typing "ab" and then "abc" closes the "ab"
                // cursor and fills list from the "abc" one.
                lview_adapter = new adapter(context);
                lview.setAdapter(lview_adapter);

                return false;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {

            }
        });

        searchView.setOnCloseListener(new android.support.v7.widget.SearchView.OnCloseListener() {
            @Override
            public boolean onClose()
            {
                // Closing the search box pops this fragment off the back stack; returning false
                // still lets SearchView run its own close handling.
                getFragmentManager().popBackStack();
                return false;
            }
        });

        lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The tag is the Holder set in getView; its song field holds the row's file path.
                item = (Holder) view.getTag();
                // The service is started on each tap, whether or not the song changes.
                MainActivity.main.startService(new Intent(MainActivity.main, DJ_Auto.class));
                MainActivity.transation = MainActivity.manager.beginTransaction();
                play_view playView = new play_view();
                if(MainActivity.display != null)
                {
                    cur_path = MainActivity.display.Path;
                }

                // Only a song different from the displayed one is loaded. The display info is
                // rebuilt, the queue shared through MainActivity.songinfo is reset to just this
                // song, and a "select" intent with index 0 is sent to the service. Tapping the
                // displayed song again only reopens the player.
                if(!cur_path.equals(list.get(position).Song))
                {

                    MainActivity.display = new displayinfo(list.get(position).Song_Name,list.get(position).Album,list.get(position).Artist_Name,list.get(position).Duration,0,list.get(position).Song,list.get(position).Album_ID);
                    playView.id = item.song;
                    MainActivity.songinfo = new ArrayList<>();
                    MainActivity.songinfo.add(list.get(position));
                    Intent intent = new Intent(MainActivity.main,DJ_Auto.class);
                    intent.setAction("select");
                    intent.putExtra("int",0);
                    MainActivity.main.startService(intent);

                }
                searchView.clearFocus();
                // The search fragment is popped, then the player is added with its own back stack
                // entry named "main".
                getFragmentManager().popBackStack();

                MainActivity.transation.add(R.id.fragment_l,playView,"play");
                MainActivity.transation.addToBackStack("main");
                MainActivity.transation.commit();
            }
        });
        lview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, final long rowId)
            {

                // The menu is anchored to the long-pressed row; position is captured so that each
                // action works on list.get(position).
                final PopupMenu popup = new PopupMenu(MainActivity.main, view);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        if(item.getItemId() == R.id.properties)
                        {

                            info_popup(list.get(position).ID);
                        }
                        if(item.getItemId() == R.id.play_item)
                        {
                            // Playing from the menu reuses the tap path, so both behave the same.
                            // The position is passed on as the row id too.
                            lview.performItemClick(view,position,position);
                        }
                        if(item.getItemId() == R.id.add_pl)
                        {
                            // A one-row cursor for this song, selected by its _id, is passed to
                            // MainActivity.playlisy together with the row view.
                            Cursor cu = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "is_music = 1" + " and _id = '" + list.get(position).ID + "'", null, "title");
                            MainActivity.playlisy(cu,view);
                        }

                        if(item.getItemId() == R.id.delete)
                        {
                            delete_popup(list.get(position));


                        }

                        return true;
                    }
                });
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.song_menu,popup.getMenu());
                popup.show();

                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    /**
     * Returns a new MediaStore cursor of music ordered by title; the caller owns it and must close
     * it. A null search reuses search_text. With action 1 the text is ignored. Otherwise, for
     * example, "queen" becomes the pattern "%QUEEN%" and is matched against title, album and
     * artist.
     */
    public Cursor getsongs(ContentResolver resolver,String search)
    {
        if(search != null)
        {
            search_text = search;
        }
        else
        {
            search = search_text;
        }
        // SQLite's LIKE ignores ASCII letter case by default, so for ASCII text the uppercase
        // pattern still finds lowercase titles.
        search = search.toUpperCase();

        // Both bounds are in milliseconds, the unit of the duration column. Each begins with "and"
        // so it can be appended after the other conditions in both queries.
        String duration = "and duration > 59000";
        String duration_m = "and duration < 599000";

        String where = "is_music = 1 " + duration + " " + duration_m;
        String title = "title";
        String album = "album";
        String artist = "artist";

        if(action == 1)
        {
            return resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,where, null, "title");
        }
        else
        {
            // the search text is passed as selection arguments, not spliced into the SQL
            String like = "%" + search + "%";
            // The column names are uppercased here, and SQLite matches column names without regard
            // to case, so TITLE, ALBUM and ARTIST still resolve. The same pattern fills all three
            // placeholders.
            return resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "is_music = 1" + " and ( " + title.toUpperCase() + " like ?" + " or " + album.toUpperCase() + " like ?" + " or " + artist.toUpperCase() + " like ?" + " ) " + duration + " " + duration_m, new String[]{like, like, like}, "title");
        }
    }

    /**
     * Builds list eagerly from the fragment's cursor but draws rows straight from the cursor. List
     * positions and row positions agree only while both come from the same cursor; the delete
     * handler keeps them aligned by removing from list before querying again.
     */
    class adapter extends BaseAdapter
    {
        Context context;

        /**
         * Requires the fragment's cursor to be set. It walks every row from the first, so an empty
         * cursor leaves list empty. Durations are stored in seconds, for example 245000 ms becomes
         * 245.
         */
        adapter(Context c)
        {
            context = c;
            list = new ArrayList<songinfo>();

            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                list.add(new songinfo(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)),cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),cursor.getString(cursor.getColumnIndex("album_id")),cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),(int)(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))/1000L),cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID))));

                cursor.moveToNext();
            }
        }

        /**
         * Row count, refreshed on each getCount call.
         */
        int cursor_num = 0;
        @Override
        public int getCount()
        {
            // A missing cursor and an empty one both count as zero rows. moveToFirst also resets
            // the position, which getView sets again before reading.
            if(cursor == null)
            {
                cursor_num = 0;
            }
            else if(!cursor.moveToFirst())
            {
                cursor_num = 0;
            }
            else
            {
                cursor_num = cursor.getCount();
            }
            return cursor_num;
        }

        /**
         * Rows carry no item object or stable id; the handlers use the position and list instead.
         */
        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new Holder is made first but is replaced by the recycled row's tag when
            // convertView is reused.
            Holder holder = new Holder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.songlayout, parent, false);

                holder.title = convertView.findViewById(R.id.title);
                holder.artist = convertView.findViewById(R.id.artist);
                holder.duration = convertView.findViewById(R.id.duration);
                holder.albumart = convertView.findViewById(R.id.album_image);
                convertView.setTag(holder);
            }
            else
            {
                holder = (Holder) convertView.getTag();
            }
            // The cursor moves only for a position from 0 to count-1: with 5 rows, positions 0 to
            // 4 move it and 5 would not.
            if(((position+1) > 0) & ((position+1) <= cursor.getCount()))
            {
                cursor.moveToPosition(position);
            }

            holder.title.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
            holder.artist.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
            // The raw millisecond duration is passed to flip_song_frag.Covert_Time for display.
            holder.duration.setText(flip_song_frag.Covert_Time(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))));

            holder.song = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            holder.art = MainActivity.getart(cursor.getString(cursor.getColumnIndex("album_id")));
            // With no art for the album_id the default MainActivity.bitmap_art is shown; otherwise
            // Glide loads the art into the row's image.
            if(holder.art==null)
            {
                holder.albumart.setImageBitmap(MainActivity.bitmap_art);
            }
            else
            {
                Glide.with(MainActivity.main).load(MainActivity.getart(cursor.getString(cursor.getColumnIndex("album_id")))).into(holder.albumart);
            }
            return convertView;
        }
    }
    /**
     * Views of one row plus its art reference and file path, stored as the row view's tag so that
     * recycled rows and the click handler can read them.
     */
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
     * Shows a confirmation popup 90% of the screen wide, placed 5% from the left and 30% down. On
     * a 1080 px wide display that is 972 px wide at x 54. Touches on the popup content are
     * consumed.
     */
    public void delete_popup(final  songinfo delete_song)
    {
        MainActivity.layoutInflater = (LayoutInflater) MainActivity.main.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) MainActivity.layoutInflater.inflate(R.layout.delete_popup, null);
        final PopupWindow popupWindow = new PopupWindow(container, (int)(MainActivity.windowManager.getDefaultDisplay().getWidth()*.9), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.showAtLocation(MainActivity.main_layout, Gravity.NO_GRAVITY, (int) (MainActivity.windowManager.getDefaultDisplay().getWidth() * .05), (int) (MainActivity.windowManager.getDefaultDisplay().getHeight() * .3));
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {

                return true;
            }
        });
        TextView songname = container.getRootView().findViewById(R.id.delete_songname);
        Button delete = container.getRootView().findViewById(R.id.delete_create);
        Button cancel = container.getRootView().findViewById(R.id.delete_cancel);

        songname.setText(delete_song.Song_Name);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                popupWindow.dismiss();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                boolean deleted = false;
                File file = new File(delete_song.Song);
                // The file is deleted only when it is not the song currently displayed; for that
                // song deleted stays false and the failure toast is shown.
                if (MainActivity.display == null || !delete_song.Song.equals(MainActivity.display.Path)) {
                    deleted = file.delete();
                }

                if(deleted)
                {
                    // The MediaStore row is removed as well. The same songinfo object is taken out
                    // of list before the new query with the last search text, so list stays
                    // aligned with the new cursor's rows for getView and the click handlers.
                    getActivity().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,"is_music = 1 and _id = " + delete_song.ID,null);
                    list.remove(delete_song);
                    cursor.close();
                    cursor  = getsongs(getActivity().getContentResolver(),null);
                    lview_adapter.notifyDataSetChanged();
                    Toast.makeText(MainActivity.main,delete_song.Song + " deleted.",Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(MainActivity.main, "Unable to delete " + delete_song.Song, Toast.LENGTH_SHORT).show();
                }
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Looks the song up by _id and shows title, artist, album, composer, track, year and path in a
     * popup 80% of the screen in each direction, offset 10% from the top left. A null cursor shows
     * "Error null" and a cursor with no row shows "Error 0". The cursor is closed at the end in
     * every case.
     */
    public void info_popup(String id)
    {
        Cursor cu = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "is_music = 1" + " and _id = '" + id + "'", null, "title");
        MainActivity.layoutInflater = (LayoutInflater) MainActivity.main.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) MainActivity.layoutInflater.inflate(R.layout.properties, null);
        final PopupWindow popupWindow = new PopupWindow(container, (int)(MainActivity.windowManager.getDefaultDisplay().getWidth()*.8), (int)(MainActivity.windowManager.getDefaultDisplay().getHeight()*.8), true);
        popupWindow.showAtLocation(MainActivity.main_layout, Gravity.NO_GRAVITY, (int) (MainActivity.windowManager.getDefaultDisplay().getWidth() * .1), (int) (MainActivity.windowManager.getDefaultDisplay().getHeight() * .1));
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {

                return true;
            }
        });



        TextView properties = container.getRootView().findViewById(R.id.song_properties);

        if(cu == null)
        {
            properties.setText("Error null");
        }
        else if(!cu.moveToFirst())
        {
            properties.setText("Error 0");
        }
        else
        {
            String song_properties = "\n" +
                    "Title: " + cu.getString(cu.getColumnIndex(MediaStore.Audio.Media.TITLE)) + "\n" +
                    "\n" +
                    "Artist: " + cu.getString(cu.getColumnIndex(MediaStore.Audio.Media.ARTIST)) + "\n" +
                    "\n" +
                    "Album: " + cu.getString(cu.getColumnIndex(MediaStore.Audio.Media.ALBUM)) + "\n" +
                    "\n" +
                    "Composer: " + cu.getString(cu.getColumnIndex(MediaStore.Audio.Media.COMPOSER)) + "\n" +
                    "\n" +
                    "Track: " + cu.getString(cu.getColumnIndex(MediaStore.Audio.Media.TRACK)) + "\n" +
                    "\n" +
                    "Year: " + cu.getString(cu.getColumnIndex(MediaStore.Audio.Media.YEAR)) + "\n" +
                    "\n" +
                    "Path: " + cu.getString(cu.getColumnIndex(MediaStore.Audio.Media.DATA)) + "\n";
            properties.setText(song_properties);
        }
        if(cu != null)
        {
            cu.close();
        }
    }

}
