/*
 * Lists every album from the device's external media store, each row showing name, artist, art and
 * a count of music tracks, and acts on the chosen row. A tap opens flip_song_frag for that album.
 * A long press shows a menu that builds a songinfo list from the album's tracks and then either
 * plays it through the DJ_Auto service with play_view, hands the track cursor to
 * MainActivity.playlisy, or opens a confirmation popup that deletes the files. The adapter reads
 * the fragment's shared album_cursor directly, and a delete re-queries that cursor before
 * notifying the adapter. The Holder stored as each row view's tag carries the album id to both
 * listeners.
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

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class flip_album_frag extends android.support.v4.app.Fragment {
    View v;
    ContentResolver contentresolver;
    ListView lview;
    adapter ladapter;
    /**
     * Opened when the view is created, read by the adapter for every row, replaced after deletions
     * and closed in onDestroyView.
     */
    Cursor album_cursor;
    /**
     * Holder of the row last tapped or long-pressed, taken from that row view's tag.
     */
    Holder item;
    /**
     * Songs of the long-pressed album, rebuilt on each menu choice and handed to
     * MainActivity.songinfo when played.
     */
    ArrayList<songinfo> List;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.flip_album,null);

        contentresolver = getActivity().getContentResolver();
        lview=v.findViewById(R.id.flipalbum);
        // The cursor must exist before the adapter is attached, because getCount and getView read
        // it directly.
        album_cursor=getalbumcursor();
        ladapter=new adapter(getContext());
        lview.setAdapter(ladapter);


        //  Open the song list of the selected album
        lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tag was set by the adapter's getView, so item.id is the album's MediaStore
                // _ID.
                item=(Holder) view.getTag();

                // A transaction can be committed only once, so a new one is begun for every tap
                // and kept in MainActivity's shared field.
                MainActivity.transation = MainActivity.manager.beginTransaction();

                flip_song_frag songsv = new flip_song_frag();
                songsv.action=1;
                // Passes the album id to the song fragment as where, with action set to 1.
                songsv.where=item.id;
                // The song list is added on top of this fragment rather than replacing it, and
                // back returns to the album list.
                MainActivity.transation.add(R.id.fragment_layout, songsv, "album");
                MainActivity.transation.addToBackStack("main");


                MainActivity.transation.commit();

            }
        });


        //  Inflate popup menu for Albums
        lview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, final long rowid) {

                item=(Holder) view.getTag();

                // Copied into final locals because inside the menu listener the name item refers
                // to the MenuItem parameter, not the Holder.
                final  String id= item.id;
                final  String albumname= item.album;
                PopupMenu popup = new PopupMenu(MainActivity.main, view);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {


                        // Every song of the album, with all columns, sorted by title; unlike
                        // getalbumsongs there is no is_music or duration filter, so this can hold
                        // more tracks than the row's count shows.
                        final Cursor album_songs = contentresolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,null, "album_id = \"" + id +"\"",null,"title");

                        // List is rebuilt for every choice, so an album without songs leaves it
                        // empty rather than holding the previous album's songs.
                        List=new ArrayList<songinfo>();
                        if(album_songs!= null && album_songs.moveToFirst()  ) {


                            album_songs.moveToFirst();
                            while(!album_songs.isAfterLast())
                            {
                                // Each songinfo gets, in argument order, path, album, album id,
                                // artist, title, length in whole seconds and media _ID.
                                List.add( new songinfo(album_songs.getString(album_songs.getColumnIndex(MediaStore.Audio.Media.DATA)),
                                        album_songs.getString(album_songs.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                                        album_songs.getString(album_songs.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                                        album_songs.getString(album_songs.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                                        album_songs.getString(album_songs.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                                        (int)(album_songs.getLong(album_songs.getColumnIndex(MediaStore.Audio.Media.DURATION))/1000),album_songs.getString(album_songs.getColumnIndex(MediaStore.Audio.Media._ID))));
                                album_songs.moveToNext();
                            }

                        }



                        if (item.getItemId() == R.id.play_album) {


                            // Only the list is needed to play, so the cursor is closed here.
                            if (album_songs != null) album_songs.close();
                            MainActivity.main.startService(new Intent(MainActivity.main, DJ_Auto.class)); // Start service if its not running
                            MainActivity.transation = MainActivity.manager.beginTransaction();
                            play_view play = new play_view();

                            // An album with no rows leaves List empty, so nothing is selected or
                            // shown, although the service has already been started.
                            if(List!=null &&List.size()>0)
                            {
                                // The first song is shown as current with a position of 0, and the
                                // displayinfo constructor also looks up its art.
                                MainActivity.display=new displayinfo(List.get(0).Song_Name,List.get(0).Album,List.get(0).Artist_Name,List.get(0).Duration,0,List.get(0).Song,List.get(0).Album_ID);
                                play.id=List.get(0).Song;
                                MainActivity.songinfo=List;

                                Intent select = new Intent(MainActivity.main, DJ_Auto.class);
                                select.setAction("select");
                                // Asks the service to select index 0 of the list just stored in
                                // MainActivity.songinfo, so that list has to be set first.
                                select.putExtra("int",0);
                                MainActivity.main.startService(select);


                                // play_view goes into fragment_l, a different container from the
                                // one the album list uses.
                                MainActivity.transation.add(R.id.fragment_l, play, "play");
                                MainActivity.transation.addToBackStack("main");
                                MainActivity.transation.commit();
                            }


                        }


                        if (item.getItemId() == R.id.add_album_pl) {

                                // The track cursor is passed on still open, and closing it is left
                                // to playlisy.
                                MainActivity.playlisy(album_songs,view);

                        }




                        //  Delete album and all its contents
                        if (item.getItemId() == R.id.delete_album) {


                            // The cursor stays open here, because the popup's delete button walks
                            // it and then closes it.
                            delete_popup(album_songs,albumname,id);


                        }
                        return true;
                    }
                });

                MenuInflater optionmenu = popup.getMenuInflater();
                optionmenu.inflate(R.menu.album_menu, popup.getMenu());
                popup.show();
                // Returning true marks the long press as handled, so the ordinary item click does
                // not also fire.
                return true;
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        // Closes the list's cursor when its views go away; the next onCreateView queries a new
        // one.
        if (album_cursor != null) album_cursor.close();
        super.onDestroyView();
    }



    // Delete the album and it's contents
    public void delete_popup(Cursor album_songs,String albumname,String albumid)
    {
        MainActivity.layoutInflater = (LayoutInflater) MainActivity.main.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup container = (ViewGroup) MainActivity.layoutInflater.inflate(R.layout.delete_album, null);
        // Width is 90% of the screen and the x offset is 5%, which centres the popup: on a 1080 px
        // screen it is 972 px wide at x 54, leaving 54 px on each side, and its top sits at 30% of
        // the screen height.
        final PopupWindow popupWindow = new PopupWindow( container,  (int)(MainActivity.windowManager.getDefaultDisplay().getWidth()*.90), ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // Show the popup; touches on its content are consumed
        popupWindow.showAtLocation(MainActivity.main_layout, Gravity.NO_GRAVITY, (int)(MainActivity.windowManager.getDefaultDisplay().getWidth()*.05), (int)(MainActivity.windowManager.getDefaultDisplay().getHeight()*.3));
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });



        final TextView songname = container.getRootView().findViewById(R.id.delete_songname);
        final Button delete = container.getRootView().findViewById(R.id.delete_create);
        final Button cancel = container.getRootView().findViewById(R.id.delete_cancel);


        songname.setText(albumname);

        // A final alias so the delete click listener can read the cursor.
        final  Cursor checking = album_songs;

        // Cancel closes the popup
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();

            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Each track's file is deleted from storage first, and its MediaStore row is
                // removed only if the file delete returned true, so a file that fails to delete
                // keeps its row.
                if(checking!= null && checking.moveToFirst()  ) {

                    checking.moveToFirst();
                    while(!checking.isAfterLast())
                    {

                        File file = new File(checking.getString(checking.getColumnIndex(MediaStore.Audio.Media.DATA)));
                        boolean deleted = file.delete();
                        if ( deleted) {


                            // Matches that single row by its _ID, and only if it is flagged as
                            // music.
                            getActivity().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,"is_music = 1 and _id = " + checking.getString(checking.getColumnIndex(MediaStore.Audio.Media._ID)), null);
                        }

                        // The album list is re-queried after each track and the adapter notified,
                        // so the rows and track counts reflect the removals so far.
                        album_cursor.close();
                        album_cursor=getalbumcursor();
                        ladapter.notifyDataSetChanged();

                        checking.moveToNext();
                    }
                }
                // The cursor is closed here whether or not it had any rows.
                if (checking != null) checking.close();


                popupWindow.dismiss();
            }
        });




    }







    //  Function to return album cursor
    public Cursor getalbumcursor()
    {
        Uri albumUri  = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        // All albums on external storage with every column, sorted by the album column; a null
        // result is treated as empty by getCount.
        Cursor albumCursor = contentresolver.query(albumUri, null,null, null, "album");


        return albumCursor;
    }




    //  Get Number of song for selected album
    public int getalbumsongs(String data)
    {
        // Stays 0 for an empty result, a null cursor or any exception.
        int number_songs=0;
        try {

            // Counts only music tracks whose length is strictly between 59000 ms and 599000 ms, so
            // neither a 45 s clip nor a 10 min track is counted.
            Cursor check  = contentresolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,null, "album_id = \"" + data +"\" and is_music = 1 and duration > "+Integer.toString((59 * 1000))+" and duration < "+Integer.toString((599 * 1000)),null,"track");

            if(check!= null && check.moveToFirst()  ) {

                number_songs=check.getCount();
            }
            if(check!= null) check.close();

        }catch(Exception e)
        {
            try
            {

                // The failure is appended to the log file as one JSON-like line holding the
                // current time in ms and the exception text, and a failure while logging is
                // ignored.
                new errorlog("{milliseconds: '" + Long.toString(System.currentTimeMillis()) + "', log: 'as#', error:  '" + e.toString() + "' }, \n");
            }catch(Exception y)
            {}
        }





        return number_songs;
    }



    /**
     * Per-row view references plus the album name and id, stored as the row view's tag.
     */
    class Holder{
        String album;
        String id;
        ImageView image;
        TextView title,artist,song_number;

    }


    /**
     * Reads rows straight from the fragment's album_cursor rather than from a list, so a replaced
     * cursor is picked up on the next getCount.
     */
    class adapter extends BaseAdapter {
        int cursor_num=0;
        Context context;
        Uri album_uri;
        String id;
        ContentResolver contentresolver;
        adapter(Context c)
        {
            context=c;
        }

        @Override
        public int getCount() {

            // A null or empty cursor gives 0 rows; moveToFirst also repositions the shared cursor,
            // which getView then moves again.
            if(album_cursor==null)
            {
                cursor_num=0;
            }else if(!album_cursor.moveToFirst())
            {
                cursor_num=0;
            } else {
                cursor_num = album_cursor.getCount();
            }

            return cursor_num;
        }

        @Override
        public Object getItem(int position) {
            // Rows are not looked up by position; the listeners read the Holder from the view's
            // tag instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This fresh Holder is used only for a newly inflated view, because a recycled view
            // brings its own through its tag.
            Holder holder = new Holder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            if (convertView == null) {
                convertView = inflater.inflate(R.layout.album_layout, parent, false);

            holder.title = convertView.findViewById(R.id.album_title);
            holder.artist = convertView.findViewById(R.id.album_artist);
            holder.song_number = convertView.findViewById(R.id.album_num);
            holder.image=convertView.findViewById(R.id.album_image);



                convertView.setTag(holder);
            }else{
                holder=(Holder) convertView.getTag();;
            }


            // Moves only when 0 <= position < count, for example position 3 on a 5-row cursor;
            // otherwise the reads below use whatever row the cursor is already on.
            if((position+1>0) & (position +1<=album_cursor.getCount()) )
            {
                album_cursor.moveToPosition(position);

            }



            holder.album=album_cursor.getString(album_cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM));
            holder.title.setText(holder.album);
            holder.artist.setText(album_cursor.getString(album_cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST)));


            // The id is also kept on the holder, which is how the tap and long-press listeners
            // learn which album was chosen.
            id= album_cursor.getString(album_cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
            holder.id=id;


        //  Set album Art for view
            if( MainActivity.getart(holder.id)==null) {
                Glide.with(MainActivity.main).load("android.resource://com.bririvo.djauto/" + R.drawable.default_image).into(holder.image);
            }else {
                Glide.with(MainActivity.main).load(MainActivity.getart(holder.id)).into(holder.image);
            }



            // Each row bind runs one count query for its album.
            final int number = getalbumsongs(holder.id);
            holder.song_number.setText("Track: " + Integer.toString(number));

            return convertView;
        }
    }

}
