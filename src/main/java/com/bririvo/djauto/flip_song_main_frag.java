/*
 * Lists music tracks from the MediaStore, filtered by the action and where values, and lets the
 * user play, inspect, add to a playlist or delete them. onCreateView restores action and where,
 * runs getsongs and builds the adapter, which copies every cursor row into list. The list view
 * reads each row's text straight from the songlist cursor, while the click and long-press handlers
 * index list by position, so both must hold the same rows in the same order. A tap updates
 * MainActivity.display, sends a "select" intent to the DJ_Auto service, and opens the play_view
 * and mini_play fragments.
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
import android.support.v7.widget.SearchView;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class flip_song_main_frag extends Fragment {
    /**
     * action picks the query in getsongs: 0 all music, 1 one album, 2 one artist, 3 one genre, 4
     * one playlist. For 1 to 4, where holds that album, artist, genre or playlist id. Both survive
     * recreation through onSaveInstanceState.
     */
    int action = 0;
    String where = null;
    ContentResolver contentResolver;
    SearchView searchv;
    ListView lview;
    adapter lview_adapter;
    Holder item;
    View v;
    ProgressBar progress;
    /**
     * One songinfo per cursor row, in cursor order; click handlers look songs up here by list
     * position.
     */
    ArrayList<songinfo> list;
    Cursor songlist = null;
    /**
     * Path of the song held by MainActivity.display, used to tell whether a tapped row is already
     * the current song.
     */
    String cur_path = "";
    long total_dur = 0;
    long current_dur = 0;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.flip_song_main,null);
        contentResolver = getActivity().getContentResolver();
        // Restoring action and where must come before getsongs, because they decide which query
        // runs.
        if(savedInstanceState != null){

            action = savedInstanceState.getInt("action");
            where = savedInstanceState.getString("where");

        }
        lview = v.findViewById(R.id.flipssong);
        // The cursor must exist before the adapter is built, since the adapter constructor copies
        // it into list.
        songlist = getsongs(getActivity().getContentResolver());
        lview_adapter = new adapter(getContext());
        lview.setAdapter(lview_adapter);
        lview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, final long id) {
                PopupMenu popupMenu = new PopupMenu(MainActivity.main, view);

                popupMenu.setOnMenuItemClickListener(
                        new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {

                                if(item.getItemId() == R.id.properties){

                                    // Properties re-queries the row by its _id rather than using
                                    // the cached songinfo.
                                    info_popup(list.get(position).ID);
                                }
                                if(item.getItemId() == R.id.play_item){
                                    // Play reuses the normal tap path, passing the pressed row
                                    // view so its Holder tag is available.
                                    lview.performItemClick(view,position,position);
                                }
                                if(item.getItemId() == R.id.add_pl){
                                    // A one-row cursor for this _id is handed to
                                    // MainActivity.playlisy together with the pressed view.
                                    Cursor c = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,null,"is_music = 1 and _id = ?",new String[]{list.get(position).ID},"title");
                                    MainActivity.playlisy(c,view);
                                }
                                if(item.getItemId() == R.id.delete){
                                    delete_popup(list.get(position));
                                }

                                return true;
                            }
                        });
                // Inflating the Popup using xml file
                popupMenu.getMenuInflater().inflate(R.menu.song_menu, popupMenu.getMenu());

                // Displaying the popup
                popupMenu.show();
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });


        lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The Holder tag set in getView; its song field is the row's file path.
                item = (Holder) view.getTag();

                MainActivity.main.startService(new Intent(MainActivity.main,DJ_Auto.class));
                MainActivity.transation = MainActivity.manager.beginTransaction();
                play_view play = new play_view();

                if(MainActivity.display != null){
                    cur_path = MainActivity.display.Path;
                }

                // Songs are compared by file path. Tapping the song already on display skips the
                // select intent and only reopens the play view.
                if(!cur_path .equals(list.get(position).Song)) {


                    // The duration passed here is in whole seconds, because the adapter divided
                    // the milliseconds by 1000, e.g. 245000 becomes 245.
                    MainActivity.display = new displayinfo(list.get(position).Song_Name,list.get(position).Album,list.get(position).Artist_Name,list.get(position).Duration,0,list.get(position).Song,list.get(position).Album_ID);
                    play.id = item.song;
                    // The shared list is set before the select intent, whose "int" extra is a
                    // position in this same list.
                    MainActivity.songinfo = list;
                    Intent select = new Intent(MainActivity.main, DJ_Auto.class);
                    select.setAction("select");
                    select.putExtra("int",position);
                    MainActivity.main.startService(select);
                }
                // The play view is added on top of the list under back stack name "main", so Back
                // returns to the list.
                MainActivity.transation.add(R.id.fragment_l,play,"play");
                MainActivity.transation.addToBackStack("main");
                MainActivity.transation.commit();
                // The tag lookup keeps repeated taps from adding a second mini player.
                if(MainActivity.manager.findFragmentByTag("main_control") == null){

                    MainActivity.transation = MainActivity.manager.beginTransaction();

                    mini_play mini_play = new mini_play();
                    MainActivity.transation.add(R.id.main_control,mini_play,"main_control");
                    MainActivity.transation.commit();
                }

            }
        });

        return v;
    }
    @Override
    public void onDestroy(){
        // Closes the cursor the adapter reads from; list is left as it is.
        if(songlist != null) songlist.close();
        super.onDestroy();

    }
    @Override
    public void onSaveInstanceState(Bundle outstate){
        outstate.putString("where",where);
        outstate.putInt("action",action);
        super.onSaveInstanceState(outstate);
    }

    @Override
    public void onStart(){
        super.onStart();

        // A pending playv flag opens the play view when the fragment starts. Clearing it makes
        // that happen once per request.
        if(MainActivity.playv){
            MainActivity.transation = MainActivity.manager.beginTransaction();
            play_view play = new play_view();

            MainActivity.transation.add(R.id.fragment_l,play,"play");
            MainActivity.transation.addToBackStack("main");
            MainActivity.transation.commit();
            MainActivity.playv = false;
        }
    }
    /**
     * Row count and row text come from the songlist cursor itself. getItem and getItemId return
     * placeholders, so callers work by position only.
     */
    class adapter extends BaseAdapter {
        Context context;
        int cursor_num = 0;

        adapter(Context con){

            this.context =con;
            list = new ArrayList<>();

            // Any exception is swallowed. If songlist is null, moveToFirst throws, the exception
            // is caught and list stays empty.
            try{
                songlist.moveToFirst();
                // This copy of the cursor into list happens only once, when the adapter is built;
                // a delete removes its entry from list when it requeries songlist.
                while(!(songlist == null)){
                    if(songlist.isAfterLast())
                        break;
                    // Columns are read by name. The duration is cut from milliseconds to whole
                    // seconds by integer division, e.g. 185999 becomes 185.
                    list.add(new songinfo(songlist.getString(songlist.getColumnIndex("_data")),
                            songlist.getString(songlist.getColumnIndex("album")),
                            songlist.getString(songlist.getColumnIndex("album_id")),
                            songlist.getString(songlist.getColumnIndex("artist")),
                            songlist.getString(songlist.getColumnIndex("title")),
                            (int)(songlist.getLong(songlist.getColumnIndex("duration"))/ 1000),
                            songlist.getString(songlist.getColumnIndex("_id"))
                    ));
                    songlist.moveToNext();
                }

            } catch (Exception e){

            }
        }
        @Override
        public int getCount() {
            // A null or empty cursor gives 0, since moveToFirst returns false on an empty cursor.
            // That call also moves the cursor, but getView repositions it for each row.
            if (songlist == null) {
                cursor_num = 0;

            } else if (!songlist.moveToFirst()) {
                cursor_num = 0;
            } else {
                cursor_num = songlist.getCount();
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
            // This fresh Holder is kept only when a new row is inflated; a recycled row reuses the
            // Holder in its tag.
            Holder holder = new Holder();

            LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(convertView == null){
                convertView = inflate.inflate(R.layout.songlayout,parent,false);
                holder.title = convertView.findViewById(R.id.title);
                holder.artist = convertView.findViewById(R.id.artist);
                holder.duration = convertView.findViewById(R.id.duration);
                holder.albumart = convertView.findViewById(R.id.album_image);

                convertView.setTag(holder);
            }
            else
                holder = (Holder)convertView.getTag();


            // The test means 0 <= position < count; the single & evaluates both sides. If the
            // position is out of range, the cursor stays on its previous row.
            if((position+1 > 0) & (position+1 <= songlist.getCount()))
                songlist.moveToPosition(position);

            holder.title.setText(songlist.getString(songlist.getColumnIndex("title")));
            holder.artist.setText(songlist.getString(songlist.getColumnIndex("artist")));
            // The shown time uses the raw millisecond column, passed through
            // flip_song_frag.Covert_Time.
            holder.duration.setText(flip_song_frag.Covert_Time(songlist.getLong(songlist.getColumnIndex("duration"))));
            holder.song = songlist.getString(songlist.getColumnIndex("_data"));

            // When getart returns null the default bitmap is shown; otherwise Glide loads the
            // value from a second getart call for the same album_id.
            holder.art = MainActivity.getart(songlist.getString(songlist.getColumnIndex("album_id")));

            if(holder.art == null)
                holder.albumart.setImageBitmap(MainActivity.bitmap_art);
            else
                Glide.with(MainActivity.main).load(MainActivity.getart(songlist.getString(songlist.getColumnIndex("album_id")))).into(holder.albumart);

            return convertView;
        }
    }
    /**
     * Turns milliseconds into "mm:ss". For example, 185000 gives 185 s, which is 3 min and 5 s, so
     * "03:05"; 725000 gives 12 min and 5 s, so "12:05".
     */
    static String Covert_Time(Long duration) {
        Long seconds = duration / 1000;
        int min = (int) (seconds / 60);
        Long sec = seconds % 60;
        String sm = "";
        String ss = "";
        String sms = min + ":";
        // Only minutes below 10 get a leading zero; 100 minutes or more show three digits.
        if (min < 10) {
            sm = "0" + min;
            sms = sm + ":";
        }

        int sec_cov = sec.intValue();
        if (sec_cov < 10)
            ss = "0" + sec_cov;
        else
            ss = sec_cov + "";

        return sms + ss;
    }
    /**
     * Every query keeps rows with is_music = 1 and a duration strictly between 59000 and 599000
     * ms. Album and artist ids are bound as selection arguments, while genre and playlist ids go
     * into the content URI. A failed Long.parseLong or query returns null, and so does any action
     * outside 0 to 4.
     */
    public Cursor getsongs(ContentResolver resolver){

        Cursor cursor = null;

        try {
            if (action == 0) {

                cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "is_music = 1 and duration > 59000 and duration < 599000", null, "title");

            }
            if (action == 1) {

                cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "album_id = ? and is_music = 1 and duration > 59000 and duration < 599000", new String[]{where}, "track");

            }
            if (action == 2) {

                cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "artist_id = ? and is_music = 1 and duration > 59000 and duration < 599000", new String[]{where}, "title");

            }
            if (action == 3) {

                // Genre members are queried through the genre's own member URI, so where must
                // parse as a long.
                cursor = resolver.query(MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(where)), null, "is_music = 1 and duration > 59000 and duration < 599000", null, "title");

            }
            if (action == 4) {

                // A null sort order leaves playlist rows in the provider's default order.
                cursor = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(where)), null, "is_music = 1 and duration > 59000 and duration < 599000", null, null);

            }
        }catch (Exception e){

        }
        return cursor;
    }

    /**
     * Row views cached per list item, plus that row's file path (song) and the value getart
     * returned (art).
     */
    class Holder{
        TextView title;
        TextView artist;
        TextView duration;
        ImageView albumart;
        String song;
        String art;
    }
    /**
     * Shows a confirm dialog for deleting one song's file and its MediaStore row, then requeries
     * and refreshes the list.
     */
    public void delete_popup(final songinfo Song){
        final PopupWindow popup;

        MainActivity.layoutInflater =  (LayoutInflater) MainActivity.main.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) MainActivity.layoutInflater.inflate(R.layout.delete_popup, null);
        // The popup is 90% of the screen width, 5% in from the left and 30% down; e.g. on a
        // 1080-pixel-wide screen it is 972 wide at x = 54. Passing true makes it focusable.
        popup = new PopupWindow(container, (int)(MainActivity.windowManager.getDefaultDisplay().getWidth() * .9),LinearLayout.LayoutParams.WRAP_CONTENT , true);
        popup.showAtLocation(MainActivity.main_layout, Gravity.NO_GRAVITY, (int)(MainActivity.windowManager.getDefaultDisplay().getWidth() * .05), (int)(MainActivity.windowManager.getDefaultDisplay().getHeight() * .3));

        // Touches inside the popup are consumed so they are not passed on to the views beneath it.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // do nothing
                return true;
            }
        });
        TextView name = container.getRootView().findViewById(R.id.delete_songname);
        Button delete  = container.getRootView().findViewById(R.id.delete_create);
        Button cancel = container.getRootView().findViewById(R.id.delete_cancel);
        name.setText(Song.Song_Name);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               popup.dismiss();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File s = new File(Song.Song);
                // d stays false when the file is skipped, so the "Unable to delete" toast appears.
                boolean d = false;
                // the song currently playing is never deleted
                if(MainActivity.display == null || !Song.Song.equals(MainActivity.display.Path)){d = s.delete();}
                if(d){
                    // The MediaStore row is removed only after the file itself was deleted.
                    getActivity().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,"is_music = 1 and _id = ?",new String[]{Song.ID});
                    // The row leaves list too, so list positions keep matching the requeried rows.
                    list.remove(Song);
                    // The old cursor is closed before being replaced; notifyDataSetChanged then
                    // makes getCount and getView read the new one.
                    songlist.close();
                    songlist = getsongs(getActivity().getContentResolver());
                    lview_adapter.notifyDataSetChanged();
                    Toast.makeText(MainActivity.main,""+Song.Song+" deleted.",Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(MainActivity.main,"Unable to delete "+Song.Song,Toast.LENGTH_SHORT).show();
                }
                popup.dismiss();
            }
        });


    }
    /**
     * Queries one song by _id and shows its title, artist, album, composer, track, year and path
     * in a popup.
     */
    public void info_popup(String id){

        Cursor c = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,null,"is_music = 1 and _id = ?",new String[]{id},"title");

        final PopupWindow popup;
        String properties = "";
        MainActivity.layoutInflater = (LayoutInflater) MainActivity.main.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) MainActivity.layoutInflater.inflate(R.layout.properties, null);
        // The popup is 80% of the screen in each direction, placed 10% in from the left and top
        // edges, so it sits centred.
        popup = new PopupWindow(container, (int)(MainActivity.windowManager.getDefaultDisplay().getWidth() * .8),(int)(MainActivity.windowManager.getDefaultDisplay().getHeight() * .8) , true);
        popup.showAtLocation(MainActivity.main_layout, Gravity.NO_GRAVITY, (int)(MainActivity.windowManager.getDefaultDisplay().getWidth() * .1), (int)(MainActivity.windowManager.getDefaultDisplay().getHeight() * .1));

        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // do nothing
                return true;
            }
        });
        TextView info = container.getRootView().findViewById(R.id.song_properties);
        // A null cursor shows "Error null", and a cursor with no row shows "Error 0".
        if(c == null)
            info.setText("Error null");
        else if(!c.moveToFirst())
            info.setText("Error 0");
        else {

            properties ="\nTitle: " +c.getString(c.getColumnIndex("title"))+"\n\n";
            properties += "Artist: " +c.getString(c.getColumnIndex("artist"))+"\n\n";
            properties += "Album: " +c.getString(c.getColumnIndex("album"))+"\n\n";
            properties += "Composer: " +c.getString(c.getColumnIndex("composer"))+"\n\n";
            properties += "Track: " +c.getString(c.getColumnIndex("track"))+"\n\n";
            properties += "Year: " +c.getString(c.getColumnIndex("year"))+"\n\n";
            properties += "Path: " +c.getString(c.getColumnIndex("_data"))+"\n";

            info.setText(properties);
        }
        // The cursor is closed only after its values have been copied into the text.
        if(c != null) c.close();
    }
}
