/*
 * Shows the device's music artists as a list read from the MediaStore artists table, and lets the
 * user open, play, add to a playlist or delete an artist's songs. onCreateView queries the artist
 * cursor and binds it to the inner adapter. The adapter reads one cursor row per position and
 * stores that artist's id and name in a Holder tagged on the row view. A tap reads that tag and
 * pushes a song-list fragment for the artist id. A long press queries the artist's songs into a
 * list and a cursor and hands them to the chosen menu action. The artist cursor is shared state:
 * the adapter reads it, delete_popup replaces it and onDestroyView closes it, while navigation and
 * playback go through static fields on MainActivity.
 */
package com.bririvo.djauto;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class flip_artist_frag extends Fragment {
    View v;
    adapter ladapter;
    ContentResolver contentresolver;
    ListView lview;
    /**
     * Artist rows sorted by name. It is null when the query throws, and getCount treats that as an
     * empty list.
     */
    Cursor artist_cursor;
    /**
     * Holder of the row last tapped or long-pressed, read back from that row view's tag.
     */
    Holder item;
    /**
     * Songs of the long-pressed artist, rebuilt on each menu click. The play action hands this
     * same list object to MainActivity.songinfo.
     */
    ArrayList<songinfo>List;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root's own layout parameters are not applied.
        v =inflater.inflate(R.layout.flip_artist,null);
        contentresolver = getActivity().getContentResolver();
        lview = v.findViewById(R.id.flipartist);
        // The cursor must exist before the adapter is set, because getCount and getView read the
        // field directly.
        artist_cursor = getartistcursor();
        ladapter =new adapter(getContext());
        lview.setAdapter(ladapter);
        lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the Holder that getView last filled for this row, so id is the artist
                // id shown on the tapped row.
                item = (Holder)view.getTag();
                MainActivity.transation = MainActivity.manager.beginTransaction();
                flip_song_frag flip_song_frag =new flip_song_frag();
                flip_song_frag.action = 2;
                flip_song_frag.where = item.id;
                // The fragment is added on top of fragment_layout rather than replacing it, and is
                // put on the back stack under "main", so Back returns to this list.
                MainActivity.transation.add(R.id.fragment_layout,flip_song_frag,"album");
                MainActivity.transation.addToBackStack("main");
                MainActivity.transation.commit();
            }
        });
        lview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                item = (Holder)view.getTag();
                // Copied into final locals because the menu listener runs later, and the item
                // field may have been overwritten by another press by then.
                final String aid = item.id;
                final String artist_name = item.artist_name;
                PopupMenu popupMenu = new PopupMenu(MainActivity.main,view);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Cursor songscurosr = null;
                        // Matches songs by the quoted artist id and sorts them by title. For
                        // example, id 12 gives the selection artist_id = "12".
                        String customSelection = "artist_id = \""+aid+ "\"";
                        try {
                            songscurosr= contentresolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, customSelection,null,"title");
                        }catch (Exception e){
                            // On failure the error is logged and songscurosr stays null, which
                            // leaves List empty below.
                            new errorlog("{milliseconds: '" + Long.toString(System.currentTimeMillis()) + "', log: 'artist_songs', error:  '" + e.toString() + "' }, \n");
                        }
                        // All three menu actions share this cursor. List is rebuilt for every
                        // click, so when the query fails or finds no rows it is empty; null is
                        // passed on to the playlist and delete paths.
                        List = new ArrayList<songinfo>();
                        if (songscurosr != null && songscurosr.moveToFirst())
                        {
                            songscurosr.moveToFirst();
                            while (songscurosr.isAfterLast()==false)
                            {
                                // The cursor's duration in milliseconds is stored as whole
                                // seconds. For example, 215400 ms becomes 215.
                                songinfo songinfo = new songinfo(songscurosr.getString(songscurosr.getColumnIndex(MediaStore.Audio.Media.DATA)),
                                        songscurosr.getString(songscurosr.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                                        songscurosr.getString(songscurosr.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                                        songscurosr.getString(songscurosr.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                                        songscurosr.getString(songscurosr.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                                        (int) (songscurosr.getLong(songscurosr.getColumnIndex(MediaStore.Audio.Media.DURATION))/1000),
                                        songscurosr.getString(songscurosr.getColumnIndex(MediaStore.Audio.Media._ID)));
                                List.add(songinfo);
                                songscurosr.moveToNext();
                            }
                        }

                        // Inside this listener, item is the MenuItem parameter, which hides the
                        // Holder field of the same name.
                        if (item.getItemId() == R.id.play_album)
                        {
                            // Only the list is needed to play, so the cursor is closed here.
                            if (songscurosr != null) songscurosr.close();
                            // The service is first started with no action, then started again with
                            // "select" and index 0 once there are songs to play.
                            MainActivity.main.startService(new Intent(MainActivity.main,DJ_Auto.class));
                            MainActivity.transation =MainActivity.manager.beginTransaction();
                            play_view play_view = new play_view();
                            // When the list is empty, the transaction begun above is never
                            // committed and no player view appears.
                            if (List !=null && List.size()>0){
                                // The first song fills the now-playing display and play_view's id,
                                // matching the index 0 sent to the service.
                                MainActivity.display = new displayinfo(List.get(0).Song_Name,
                                        List.get(0).Album,
                                        List.get(0).Artist_Name,
                                        List.get(0).Duration,
                                        0,
                                        List.get(0).Song,List.get(0).Album_ID);
                                play_view.id=List.get(0).Song;
                                MainActivity.songinfo= List;
                                Intent intent = new Intent(MainActivity.main,DJ_Auto.class);
                                intent.setAction("select");
                                intent.putExtra("int",0);
                                MainActivity.main.startService(intent);
                                MainActivity.transation.add(R.id.fragment_l, play_view,"play");
                                MainActivity.transation.addToBackStack("main");
                                MainActivity.transation.commit();
                            }
                        }
                        if (item.getItemId() ==R.id.add_album_pl)
                        {
                            // The cursor is handed over still open, and this branch does not close
                            // it.
                            MainActivity.playlisy(songscurosr,view);
                        }
                        if (item.getItemId()==R.id.delete_album)
                        {
                            // The cursor is left open so the confirm button can walk it; the
                            // delete handler closes it.
                            delete_popup(songscurosr,artist_name,aid);
                        }
                        return true;
                    }
                });
                popupMenu.getMenuInflater().inflate(R.menu.album_menu, popupMenu.getMenu());
                popupMenu.show();
                return true;
            }
        });
        return v;
    }
    @Override
    public void onDestroyView() {
        // Releases the artist cursor together with the view that displayed it; the null check
        // covers a failed query.
        if (artist_cursor != null) artist_cursor.close();
        super.onDestroyView();
    }
    public void delete_popup(final Cursor songs, String name, String ID)
    {
        MainActivity.layoutInflater=(LayoutInflater)MainActivity.main.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vpopup =MainActivity.layoutInflater.inflate(R.layout.delete_artist,null);
        // Width is 90% of the screen and x is 5%, which centres the popup. On a 1080-pixel-wide
        // screen it is 972 wide at x 54, leaving 54 pixels on each side; y puts its top at 30% of
        // the height.
        final PopupWindow pw = new PopupWindow(vpopup,(int)(MainActivity.windowManager.getDefaultDisplay().getWidth()*.9),ViewGroup.LayoutParams.WRAP_CONTENT,true);
        Button delete;
        Button cancel;
        pw.showAtLocation(MainActivity.main_layout, 0, (int)(MainActivity.windowManager.getDefaultDisplay().getWidth()*.05), (int)(MainActivity.windowManager.getDefaultDisplay().getHeight()*.3));
        // Returning true claims touches on the popup's own background, while the buttons still get
        // their clicks first.
        vpopup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // The views are found through the root of the popup's content view.
        TextView text = vpopup.getRootView().findViewById(R.id.delete_songname);
        delete = vpopup.getRootView().findViewById(R.id.delete_create);
        cancel =vpopup.getRootView().findViewById(R.id.delete_cancel);
        // The confirmation shows the artist's name passed in from the long-pressed row.
        text.setText(name);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pw.dismiss();
            }
        });
        // The confirm button walks every song of the artist and deletes each file. A MediaStore
        // row is removed only when its file delete succeeds, and only if the row has IS_MUSIC=1.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (songs != null && songs.moveToFirst())
                {
                    songs.moveToFirst();
                    while (songs.isAfterLast()==false)
                    {
                        File fdelte =new File(songs.getString(songs.getColumnIndex(MediaStore.Audio.Media.DATA)));
                        if (fdelte.delete())
                        {
                            getActivity().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.IS_MUSIC + "=1 and " + MediaStore.Audio.Media._ID +
                                    " = " + songs.getString(songs.getColumnIndex(MediaStore.Audio.Media._ID)), null);
                        }
                        // The artist cursor is queried again and the list is told it changed after
                        // each file, not once after the loop. A later cursor replaces the one
                        // before it, which is closed.
                        artist_cursor.close();
                        artist_cursor = getartistcursor();
                        ladapter.notifyDataSetChanged();
                        songs.moveToNext();
                    }
                }
                if (songs != null) songs.close();
                pw.dismiss();
            }
        });
    }
    /**
     * Per-row state kept as the row view's tag. The two TextViews are found once when a row is
     * inflated, while id and artist_name are rewritten on every bind.
     */
    class Holder
    {
        String id;
        TextView artist;
        TextView songs;
        String artist_name;
    }
    class adapter extends BaseAdapter
    {
        Context context;
        /**
         * Holds the count from the latest getCount call.
         */
        int cursor_num =0;
        adapter(Context context)
        {
            this.context = context;
        }
        @Override
        public int getCount() {
            // If moveToFirst returns false the cursor has no rows, so an empty cursor reports 0
            // just like a null one. The call also moves the cursor to its first row.
            if (artist_cursor == null)
                cursor_num =0;
            else if (artist_cursor.moveToFirst()==false)
                cursor_num =0;
            else
                cursor_num = artist_cursor.getCount();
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
            // A new Holder is made on each call but replaced by the tagged one when a recycled row
            // arrives, so the tag keeps the views found at inflation.
            Holder holder = new Holder();
            View row = convertView;
            LayoutInflater inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (row == null)
            {
                row = inflater.inflate(R.layout.artist_layout,parent,false);
                holder.artist = row.findViewById(R.id.artist_title);
                holder.songs =row.findViewById(R.id.artist_song_num);
                row.setTag(holder);
            }
            else
            {
                holder=(Holder)convertView.getTag();
            }
            // only move when the position lies inside the cursor
            boolean Position_bol = (position + 1 >0) & (position + 1 <=artist_cursor.getCount());
            if (Position_bol)
                artist_cursor.moveToPosition(position);
            // The artist column is read twice: once for the name kept in the holder and once for
            // the label.
            holder.artist_name =artist_cursor.getString(artist_cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
            holder.artist.setText(artist_cursor.getString(artist_cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST)));
            // Shows the track count as stored in the artists table, not a count of the list built
            // on long press.
            holder.songs.setText(artist_cursor.getString(artist_cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS)));
            // This id is what both click listeners read back through getTag, and is matched
            // against artist_id in the songs query.
            holder.id =artist_cursor.getString(artist_cursor.getColumnIndex(MediaStore.Audio.Artists._ID));
            return row;
        }
    }
    /**
     * Queries every artist row sorted by the artist column. Any exception is swallowed and null is
     * returned, which the adapter shows as an empty list. contentresolver must be set first, as
     * onCreateView does before calling this.
     */
    public Cursor getartistcursor()
    {
        Uri artist;
        Cursor artists_cursor =null;
        try {
            artist = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            artists_cursor = contentresolver.query(artist,null,null,null,"artist");
        }catch (Exception e){}

        return artists_cursor;
    }
}
