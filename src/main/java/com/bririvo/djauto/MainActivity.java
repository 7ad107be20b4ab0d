/*
 * Runs the app's main screen: a five-page ViewPager of song, album, artist, genre and playlist
 * fragments, a search fragment, a mini-player fragment and a banner ad, plus static helpers that
 * read and edit MediaStore albums and playlists. onCreate builds the UI only once read-storage
 * permission is held, otherwise it asks for it and onRequestPermissionsResult repeats the same
 * setup. That setup fills static fields (main, contentResolver, albuminfo, windowManager,
 * main_layout, manager) that the static helpers and popups depend on, so they work only after it
 * has run. Two local broadcast receivers copy playback state sent by the DJ_Auto service into
 * static fields. onPause and onStart keep the service's active time and the rating prompt state in
 * the "VALUES" shared preferences.
 */
package com.bririvo.djauto;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

/**
 * Most state is static so that fragments and the static helpers can reach the activity, its
 * resolver and the caches without holding a reference; every such field stays null until the main
 * setup branch has run.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Replaced with a fresh list each time a pl_adapter is built; element 0 is the "Create New"
     * row.
     */
    static ArrayList<Playlist_obj> playlist_obj_ArrayList;
    AdView banner_ads;
    InterstitialAd full_ad;
    /**
     * main is this activity, used as the Context for popups, broadcasts and service intents from
     * static code; context is the base context, used only to decode the default artwork.
     */
    static Context main,context;
    LinearLayout fragment_layout;
    /**
     * Anchor view for every PopupWindow shown by playlisy and rateapp.
     */
    static LinearLayout main_layout;
    static ContentResolver contentResolver;
    /**
     * Album cache filled by getalbum and extended by getart; both lookups scan it linearly.
     */
    static ArrayList<album_info> albuminfo;
    ViewPager vpager = null;

    static FragmentTransaction transation;
    static FragmentManager manager;
    static Bitmap bitmap_art;

    SearchView searchbtn;
    android.support.v7.widget.SearchView searchv;
    DJ_Auto mService;
    Boolean bound = false;
    int control_status = 4;
    /**
     * In this class it is only ever set to true, by the "Play_View" receiver.
     */
    static boolean playv;
    /**
     * 'N' by default, 'L' once the rating popup has been shown or deferred, 'T' after the rate
     * button; stored as a single character under the "rate" preference.
     */
    static char rate = 'N';
    static Audio audio;

    /**
     * Holds the "int" extra of the last "DJAUTO_Media" broadcast; 0 means the broadcast carried no
     * track and display was left as it was.
     */
    static int cur_song;
    static displayinfo display;
    /**
     * pre_active_time is the running total kept under "active_time"; active_time is the service's
     * count since its last reset; later is the timestamp written by rateapp and stored under
     * "later".
     */
    static long pre_active_time,active_time,later;
    static ArrayList<songinfo> songinfo;
    static Thread play_thread;

    static LayoutInflater layoutInflater;
    static WindowManager windowManager;

    /**
     * View holder for rows of the playlist chooser; id is the playlist _id as text and create
     * marks the "Create New" row.
     */
    static class MHolder{
        TextView playlist;
        String id;
        Boolean create;
    }
    View searchfragment;
    boolean mBound = false;



    /**
     * Decides on the current permission state rather than on grantResults, so setup proceeds
     * whenever read access is held, whichever request granted it. The granted branch is a copy of
     * onCreate's, and a change to one must be made in the other.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // if called when authentication window is closed

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // Once the clock passes this fixed millisecond cutoff the update screen replaces the
            // main UI, and none of the static fields below are assigned.
            if( System.currentTimeMillis() > Long.parseLong("1577854800000")){
                setContentView(R.layout.update);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                Button update = findViewById(R.id.update_btn);
                Button later = findViewById(R.id.later_btn);
                later.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // System.exit ends the whole process, not just this activity.
                        System.exit(0);
                    }
                });
                update.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The market: scheme goes to the store app; when no activity can
                            // handle it, ActivityNotFoundException falls through to the web page
                            // instead.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.bririvo.djauto")));
                            System.exit(0);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.bririvo.djauto")));
                            System.exit(0);
                        }
                    }
                });
            }else{
                setContentView(R.layout.activity_main);
                main_layout = findViewById(R.id.main_layout);
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                main = this;
                searchbtn = findViewById(R.id.searchm);
                // Collapses the search view or pops the back stack first, then adds a search_frag
                // to fragment_search under the tag "search" on the back stack entry "play_view",
                // so pressing back removes it again.
                searchbtn.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed_2();
                        // manager is assigned further down this method, but the listener only runs
                        // on a later click, by which time it is set.
                        transation = manager.beginTransaction();
                        search_frag fragment = new search_frag();
                        transation.add(R.id.fragment_search, fragment, "search");
                        transation.addToBackStack("play_view");
                        transation.commit();
                    }
                });
                albuminfo = new ArrayList<>();
                contentResolver = getContentResolver();
                context = getBaseContext();

                // Decoded once and kept static as the fallback artwork.
                bitmap_art = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_song);
                // Must follow the assignments of albuminfo and contentResolver just above, which
                // getalbum reads.
                getalbum();
                // Gives readers a non-null, empty display before the first service broadcast
                // arrives.
                display = new displayinfo("","","",0,0,"","");
                fragment_layout = findViewById(R.id.fragment_layout);
                vpager = findViewById(R.id.vpager);
                FragmentManager fragmentManager = getSupportFragmentManager();
                pageradapter pageradapter = new MainActivity.pageradapter(fragmentManager);
                vpager.setAdapter(pageradapter);
                manager = getSupportFragmentManager();

                try {
                    MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
                    banner_ads = findViewById(R.id.adView);
                    final AdRequest adRequest = new AdRequest.Builder()
                            .build();
                    banner_ads.loadAd(adRequest);

                    // On failure, if no load is in progress, another load is started and the
                    // banner is hidden; on success it is shown. Each failure starts a new request,
                    // so retries go on until one loads.
                    banner_ads.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                            if(!banner_ads.isLoading()){
                                banner_ads.loadAd(adRequest);
                                banner_ads.setVisibility(View.GONE);
                            }

                        }
                        @Override
                        public void onAdLoaded() {
                            banner_ads.setVisibility(View.VISIBLE);
                            super.onAdLoaded();
                        }
                    });
                }catch (Exception e){
                    // Log entries use one shape throughout the class: a millisecond timestamp, a
                    // tag naming the place, and the exception text.
                    new errorlog("{milliseconds: '" +
                            Long.toString(System.currentTimeMillis())+
                            "', log: 'banner', error:  '" +
                            e.toString()+
                            "' }, \n");

                }
            }



        }else {
            // Any negative entry (PERMISSION_DENIED is -1) closes every activity in the task and
            // ends the process; with no denied entry nothing more happens here.
            for (int i=0;i<grantResults.length;i++){
                if(grantResults[i]<0){
                    finishAffinity();
                    System.exit(0);
                }
            }
        }
    }

    /**
     * With read permission held it builds the screen at once; otherwise, on API 23 and above, it
     * only asks for permissions and the screen is built in onRequestPermissionsResult. Below API
     * 23 permissions are granted at install time, so the check normally passes there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // Same cutoff and update screen as in onRequestPermissionsResult.
            if( System.currentTimeMillis() > Long.parseLong("1577854800000")){
                setContentView(R.layout.update);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                Button update = findViewById(R.id.update_btn);
                Button later = findViewById(R.id.later_btn);
                later.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        System.exit(0);
                    }
                });
                update.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.bririvo.djauto")));
                            System.exit(0);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.bririvo.djauto")));
                            System.exit(0);
                        }
                    }
                });
            }else{
                setContentView(R.layout.activity_main);
                main_layout = findViewById(R.id.main_layout);
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                main = this;
                searchbtn = findViewById(R.id.searchm);
                searchbtn.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed_2();
                        transation = manager.beginTransaction();
                        search_frag fragment = new search_frag();
                        transation.add(R.id.fragment_search, fragment, "search");
                        transation.addToBackStack("play_view");
                        transation.commit();
                    }
                });
                albuminfo = new ArrayList<>();
                contentResolver = getContentResolver();
                context = getBaseContext();

                bitmap_art = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_song);
                getalbum();
                display = new displayinfo("","","",0,0,"","");
                fragment_layout = findViewById(R.id.fragment_layout);
                vpager = findViewById(R.id.vpager);
                FragmentManager fragmentManager = getSupportFragmentManager();
                pageradapter pageradapter = new MainActivity.pageradapter(fragmentManager);
                vpager.setAdapter(pageradapter);
                manager = getSupportFragmentManager();
                try {
                    MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
                    banner_ads = findViewById(R.id.adView);
                    final AdRequest adRequest = new AdRequest.Builder()
                            .build();
                    banner_ads.loadAd(adRequest);

                    banner_ads.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                            if(!banner_ads.isLoading()){
                                banner_ads.loadAd(adRequest);
                                banner_ads.setVisibility(View.GONE);
                            }

                        }
                        @Override
                        public void onAdLoaded() {
                            banner_ads.setVisibility(View.VISIBLE);
                            super.onAdLoaded();
                        }
                    });
                }catch (Exception e){
                    new errorlog("{milliseconds: '" +
                            Long.toString(System.currentTimeMillis())+
                            "', log: 'banner', error:  '" +
                            e.toString()+
                            "' }, \n");

                }
            }

        }else {
            // Failures while asking are logged under "auth"; the activity then stays without
            // content.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                try {
                    permission();
                }catch (Exception e){
                    new errorlog("{milliseconds: '" +
                            Long.toString(System.currentTimeMillis())+
                            "', log: 'auth', error:  '" +
                            e.toString()+
                            "' }, \n");
                }

            }
        }
    }

    /**
     * Any "Play_View" broadcast marks playv, whatever its extras.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playv=true;
        }
    };
    /**
     * A missing "int" extra reads as 0 and leaves display untouched; active_time is overwritten on
     * every broadcast, with 0 when the extra is missing.
     */
    private BroadcastReceiver mMessageReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                cur_song = intent.getIntExtra("int", 0);
                if(cur_song != 0){
                    display = new displayinfo(intent.getStringExtra("song"),
                            intent.getStringExtra("album"),intent.getStringExtra("artist"),
                            intent.getIntExtra("total",0),intent.getIntExtra("current",0),
                            intent.getStringExtra("path"),intent.getStringExtra("album_id"));
                }
                active_time = intent.getLongExtra("active_time",0);

            }catch (Exception e){
                new errorlog("{milliseconds: '" +
                        Long.toString(System.currentTimeMillis())+
                        "', log: 'main_reciever', error:  '" +
                        e.toString()+
                        "' }, \n");
            }
        }
    };
    @Override
    protected void onStart() {
        super.onStart();

        try {
            // The receivers stay registered while the activity is stopped, so "Play_View" sent
            // as the service reopens the app still arrives; each start removes them before it adds
            // them, so they are registered once.
            LocalBroadcastManager.getInstance(main).unregisterReceiver(mMessageReceiver);
            LocalBroadcastManager.getInstance(main).unregisterReceiver(mMessageReceiver2);
            LocalBroadcastManager.getInstance(main).registerReceiver(mMessageReceiver,
                    new IntentFilter("Play_View"));
            LocalBroadcastManager.getInstance(main).registerReceiver(mMessageReceiver2,
                    new IntentFilter("DJAUTO_Media"));
            // The fragment is added only while the service is running and only if none is already
            // tagged "main_control", so repeated starts do not stack mini players.
            if (isMyServiceRunning(DJ_Auto.class) && manager.findFragmentByTag("main_control") == null) {
                transation =manager.beginTransaction();
                mini_play fragment = new mini_play();
                transation.add(R.id.main_control,fragment,"main_control");
                transation.commit();
            }
        }catch (Exception e){
            new errorlog("{milliseconds: '" +
                    Long.toString(System.currentTimeMillis())+
                    "', log: 'onstart', error:  '" +
                    e.toString()+
                    "' }, \n");
        }
        // Restores saved totals with defaults "0", "N" and "0"; any parse failure is swallowed and
        // leaves the earlier in-memory values.
        try{
            String load_value = get_pref("active_time", "0", main);
            if (load_value != null && load_value != "") pre_active_time = Long.parseLong(load_value);
            load_value = get_pref("rate", "N", main);
            if (load_value != null && load_value != "") {
                // Only the first character of the stored text is used.
                rate = (load_value.charAt(0));
            }
            load_value = get_pref("later", "0", main);
            if (load_value != null && load_value != "") later = Long.parseLong(load_value);
        }catch (Exception e){

        }
    }


    @Override
    protected void onDestroy() {
        // Receivers are removed here rather than in onStop, so they keep listening while the
        // activity is in the background.
        try {
            LocalBroadcastManager.getInstance(main).unregisterReceiver(mMessageReceiver);
            LocalBroadcastManager.getInstance(main).unregisterReceiver(mMessageReceiver2);
        }catch (Exception e){
            new errorlog("{milliseconds: '" +
                    Long.toString(System.currentTimeMillis())+
                    "', log: 'ondestroy', error:  '" +
                    e.toString()+
                    "' }, \n");
        }
        // super.onDestroy runs after the try block, so it runs even if unregistering throws.
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // On the update-screen path banner_ads was never assigned, so this call throws and is
        // logged under "onresume".
        try {
            banner_ads.resume();
        }catch (Exception e){
            new errorlog("{milliseconds: '" +
                    Long.toString(System.currentTimeMillis())+
                    "', log: 'onresume', error:  '" +
                    e.toString()+
                    "' }, \n");
        }
    }

    @Override
    protected void onPause() {
        try {
            // Pauses the banner while the activity is not in the foreground; the matching resume
            // is in onPostResume.
            banner_ads.pause();
        }catch (Exception e){
            new errorlog("{milliseconds: '" +
                    Long.toString(System.currentTimeMillis())+
                    "', log: 'banner', error:  '" +
                    e.toString()+
                    "' }, \n");
        }

        try {
            // The active time reported by the service moves into the total saved before, and
            // that total is stored; the service is then told to reset its own count, so the same
            // time is neither lost nor added twice on the next pause.
            pre_active_time = active_time + pre_active_time;
            active_time = 0;
            set_pref("active_time", Long.toString(pre_active_time),main);
            if (isMyServiceRunning(DJ_Auto.class)) {
                // Defines a new Intent for sending to the Service
                Intent mIntent = new Intent(main, DJ_Auto.class);
                // Tells the Service to reset its time
                mIntent.setAction("reset_time");
                // Sends the Intent to the Service
                main.startService(mIntent);
            }

        }catch (Exception e){

        }
        // Saved outside the try block, so the rating state is stored even if the time bookkeeping
        // above fails.
        set_pref("rate", Character.toString(rate), main);
        set_pref("later", Long.toString(later), main);

        super.onPause();
    }
    /**
     * Compares each running service's class name with the given class; true on the first match,
     * false when none matches. On newer platform versions getRunningServices reports only the
     * caller's own services.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits milliseconds into zero-padded minutes and seconds. For 125000 ms: 125 s, min 2, sec
     * 5, giving "02:05". Minutes are not wrapped into hours, so 3725000 ms gives "62:05". A null
     * argument throws on unboxing.
     */
    static String Covert_Time(Long current){
        Long seconds;
        String convert_sec,convert_min;
        seconds = current/1000;
        int min = (int) (seconds/60);
        seconds = seconds % 60;
        int sec = seconds.intValue();
        convert_min = min<10 ? "0"+min : ""+min;
        convert_sec = sec<10 ? "0"+sec : ""+sec;
        return (convert_min+":"+convert_sec);
    }

    /**
     * Read and write access are asked for in two separate calls with request code 0; each result
     * arrives in onRequestPermissionsResult.
     */
    void permission(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},0);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
        }
    }
    /**
     * Builds a fresh fragment for each of five fixed positions; FragmentStatePagerAdapter may
     * destroy and recreate them as pages scroll out of range. Positions outside 0 to 4 give null,
     * but getCount keeps the pager inside that range.
     */
    class pageradapter extends FragmentStatePagerAdapter {

        public pageradapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            Fragment frag = null;

            if(position == 0){
                frag = new flip_song_main_frag();
                ((flip_song_main_frag) frag).action = 0;
            }
            if(position == 1){
                frag = new flip_album_frag();
            }
            if(position == 2){
                frag = new flip_artist_frag();
            }
            if(position == 3){
                frag = new flip_genre_frag();
            }
            if(position == 4){
                frag = new flip_playlist_frag();
            }
            return frag;
        }

        @Override
        public int getCount() {
            return 5;
        }

        /**
         * Titles follow the same position order as getItem.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            if(position == 0){
                title = "SONG";
            }
            if(position == 1){
                title = "ALBUM";
            }
            if(position == 2){
                title = "ARTIST";
            }
            if(position == 3){
                title = "GENRE";
            }
            if(position == 4){
                title = "PLAYLIST";
            }
            return title;
        }

    }
    public void onBackPressed_2() {
        // The first back press only collapses an expanded search view; once it is iconified, back
        // pops the support fragment back stack, where the search and player fragments are.
        if(!searchbtn.isIconified()){
            searchbtn.setIconified(true);
        }else{
            getSupportFragmentManager().popBackStack();
        }
    }
    /**
     * Appends one album_info (name, art path, song count, _id) per album in the MediaStore; it
     * never clears albuminfo, so a second call would add duplicates. Any exception is swallowed,
     * leaving whatever was added before it.
     */
    static void getalbum(){

        try {
            Cursor cursor = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                album_info album_info;
                cursor.moveToPosition(0);

                do {
                    album_info = new album_info(cursor.getString(cursor.getColumnIndex("album")), cursor.getString(cursor.getColumnIndex("album_art")), cursor.getInt(cursor.getColumnIndex("numsongs")), cursor.getString(cursor.getColumnIndex("_id")));
                    albuminfo.add(album_info);
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
        }catch (Exception e){

        }
    }

    /**
     * Matches by album name, not id, and returns the first match, so two albums with the same name
     * both report the first one's count; 0 when none match.
     */
    static int gettracks(String name){

        for(int i=0 ; i<albuminfo.size() ; i++){
            if(albuminfo.get(i).Name.equals(name)){
                return albuminfo.get(i).Tracks;
            }
        }
        return 0;
    }


    /**
     * Matches by album _id and returns the stored album_art path, which itself can be null for an
     * album without art.
     */
    static String getart(String name){
        for(int i=0 ; i<albuminfo.size() ; i++){
            if(albuminfo.get(i).ID.equals(name)){
                return albuminfo.get(i).IMG;
            }
        }
        // When the id is not cached, the album with that _id is queried and appended to the cache,
        // which is then searched again.
        Cursor cursor = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Albums._ID + " = ?" , new String[]{name}, null);
        if (cursor != null && cursor.moveToFirst()) {
            album_info album_info;
            cursor.moveToPosition(0);

            do {
                album_info = new album_info(cursor.getString(cursor.getColumnIndex("album")), cursor.getString(cursor.getColumnIndex("album_art")), cursor.getInt(cursor.getColumnIndex("numsongs")), cursor.getString(cursor.getColumnIndex("_id")));
                albuminfo.add(album_info);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        for(int i=0 ; i<albuminfo.size() ; i++){
            if(albuminfo.get(i).ID.equals(name)){
                return albuminfo.get(i).IMG;
            }
        }
        return null;
    }

    /**
     * Shows the playlist chooser at 80% by 70% of the screen, offset by 10% and 15%; on a 1080 by
     * 1920 display that is 864 by 1344 at (108, 288). The cursor c holds the songs to add and is
     * read only when a row is clicked, so it must stay open until then. The method always returns
     * true.
     */
    static Boolean playlisy(final Cursor c,View v){
        PopupMenu popupMenu = new PopupMenu(main,v);
        popupMenu.getMenuInflater().inflate(R.menu.playlist,popupMenu.getMenu());
        layoutInflater = (LayoutInflater) main.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.playlist, null);

        final PopupWindow popupWindow = new PopupWindow(container, (int) (windowManager.getDefaultDisplay().getWidth() * 0.8), (int) (windowManager.getDefaultDisplay().getHeight() * 0.7), true);

        // Displaying the popup at the specified location, + offsets.
        popupWindow.showAtLocation(main_layout, Gravity.NO_GRAVITY, (int) (windowManager.getDefaultDisplay().getWidth() * 0.1),(int) (windowManager.getDefaultDisplay().getHeight() * 0.15));
        // Returning true consumes every touch on the popup's own content.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        ListView playlist = container.getRootView().findViewById(R.id.playlist_list);
        playlist.setAdapter(new pl_adapter(main,contentResolver));
        final ContentValues arr_cv[] = new ContentValues[1];
        arr_cv[0] = new ContentValues();
        playlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            MHolder holder;
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The holder comes from the row's tag, set by pl_adapter.getView, so id and create
                // reflect the row that was clicked.
                holder = (MHolder) view.getTag();
                if(holder.create){
                    popupWindow.dismiss();
                    layoutInflater = (LayoutInflater) main.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.new_pl, null);
                    // This second popup, for naming a new playlist, shadows the chooser popup
                    // dismissed just above.
                    final PopupWindow popupWindow = new PopupWindow(container, (int) (windowManager.getDefaultDisplay().getWidth() * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    // Displaying the popup at the specified location, + offsets.
                    popupWindow.showAtLocation(main_layout, Gravity.NO_GRAVITY, (int) (windowManager.getDefaultDisplay().getWidth() * 0.1),(int) (windowManager.getDefaultDisplay().getHeight() * 0.3));
                    container.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                    final EditText name = container.getRootView().findViewById(R.id.pl_name);
                    Button create = container.getRootView().findViewById(R.id.pl_create);
                    Button cancel = container.getRootView().findViewById(R.id.pl_cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });
                    create.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The new playlist's numeric id is passed on as text because
                            // addSongsInCursorToPlaylist parses it back into a long.
                            int id = createPlaylist(name.getText().toString());
                            addSongsInCursorToPlaylist(c,Integer.toString(id));
                            Toast.makeText(main, "Playlist "+name.getText().toString()+" created.", Toast.LENGTH_SHORT).show();
                            popupWindow.dismiss();
                        }
                    });
                }else{
                    // An existing playlist: the songs are appended to it using the _id kept in the
                    // row holder.
                    addSongsInCursorToPlaylist(c,holder.id);
                    popupWindow.dismiss();
                }
            }
            public int getplid(String code){
                code = new StringBuilder(code).reverse().toString();
                code = code.substring(0, code.indexOf('/'));
                code = new StringBuilder(code).reverse().toString();
                return Integer.parseInt(code);
            }
        });
        return true;
    }

    /**
     * The constructor loads every playlist, sorted case-insensitively through upper() on the name,
     * into the static playlist_obj_ArrayList, which the view methods then read.
     */
    static class pl_adapter extends BaseAdapter{
        Context context;
        ContentResolver contentresolver;
        Cursor PlayList_cursor;
        Cursor cursor;
        Uri PlayList_uri;
        Long PlayList_ID;
        String count;
        int cursor_num =0;

        pl_adapter(Context context, ContentResolver contentResolver){
            this.context = context;
            this.contentresolver = contentResolver;
            String COL_PLAYLIST_NAME = MediaStore.Audio.PlaylistsColumns.NAME;
            Uri playListUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            cursor = contentresolver.query(playListUri, null,
                    null , null, "upper("+COL_PLAYLIST_NAME+")");
            playlist_obj_ArrayList = new ArrayList<Playlist_obj>();
            // Row 0 is always the "Create New" entry with create set to true; the click handler in
            // playlisy relies on this flag to open the name dialog instead of adding songs.
            playlist_obj_ArrayList.add(new Playlist_obj("Create New","",null,true));
            if ( cursor != null && cursor.moveToFirst()){
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    playlist_obj_ArrayList.add(new Playlist_obj(cursor.getString(cursor.getColumnIndex(COL_PLAYLIST_NAME)),cursor.getString(cursor.getColumnIndex("_id")),null,false));
                    cursor.moveToNext();
                }
            }
            if (cursor != null) cursor.close();
        }

        /**
         * Includes the "Create New" row, so it is one more than the number of playlists.
         */
        @Override
        public int getCount() {
            return playlist_obj_ArrayList.size();
        }

        /**
         * Items are not looked up through the adapter; the click handler reads the row's tag
         * instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertview, ViewGroup parent) {
            // When a row is recycled, this fresh holder is discarded and the holder stored in the
            // tag is refilled instead.
            MHolder holder = new MHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(convertview==null) {
                convertview = inflater.inflate(R.layout.pl_list, parent, false);
                holder.playlist = convertview.findViewById(R.id.pl_text);
                convertview.setTag(holder);
            } else {
                holder = (MHolder) convertview.getTag();
            }
            holder.playlist.setText(playlist_obj_ArrayList.get(position).Name);
            holder.id = playlist_obj_ArrayList.get(position).ID;
            holder.create = playlist_obj_ArrayList.get(position).Create;

            return convertview;
        }
    }

    /**
     * Appends each row of c to the playlist, continuing after its highest play_order. The cursor
     * must have an _id column holding audio ids, and id must parse as a long. One ContentValues is
     * reused and both keys are overwritten for each row. Any error is printed and stops the loop,
     * while rows already inserted stay.
     */
    static void addSongsInCursorToPlaylist(Cursor c, String id){
        try {
            String mCurrentPlaylistID = id;

            int count = c.getCount();
            int vAudioColindex = c.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
            int vBaseCount ; // next play order to assign


            final ContentValues arr_cv[] = new ContentValues[1];
            arr_cv[0] = new ContentValues();

            final Uri             mUriPlaylist = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(mCurrentPlaylistID));
            final String[]        vProjection  = {"_id","play_order"};
            // Sorting by play order descending puts the highest existing order first, so only the
            // first row is needed.
            Cursor playlistCursorP = contentResolver.query(mUriPlaylist, vProjection, null, null, MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER + " DESC ");

            if (playlistCursorP != null) {
                if (playlistCursorP.moveToFirst()) {
                    // With existing orders up to 7, three added songs get 8, 9 and 10.
                    vBaseCount = playlistCursorP.getInt(playlistCursorP.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER)) + 1;
                } else {
                    // An empty playlist, or a null member cursor, starts numbering at 1.
                    vBaseCount = 1;
                }
                playlistCursorP.close();
            }else
                vBaseCount = 1;

            for (int i = 0; i < count; i++) {
                if(c.moveToPosition(i)) {
                    arr_cv[0].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, c.getLong(vAudioColindex));
                    arr_cv[0].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, vBaseCount);
                    contentResolver.insert(mUriPlaylist, arr_cv[0]);
                    vBaseCount += 1;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * True only if at least one row was deleted.
     */
    static boolean removeSong(String mCurrentPlaylistID, String mCurrentMemberID){
        Uri mPlayListUri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(mCurrentPlaylistID));
        // The row is selected by the member table's own _ID, not by the audio id.
        return contentResolver.delete(mPlayListUri, MediaStore.Audio.Playlists.Members._ID + "=?", new String[] {mCurrentMemberID}) > 0;
    }
    /**
     * Adds the single song with that audio id; if no song matches, nothing is inserted, yet the
     * result is still true.
     */
    static boolean addSong(String mCurrentPlaylistID, String mCurrentAudioID){
        Cursor c = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,new String[]{"*"},MediaStore.Audio.Media._ID+"=?",new String[] {mCurrentAudioID},null);
        MainActivity.addSongsInCursorToPlaylist(c,mCurrentPlaylistID);
        c.close();
        return true;
    }
    /**
     * Inserts a playlist with the given name and reads the new row back through the returned uri
     * to get its _ID; gives -1 when the insert returns no uri or the query returns no cursor.
     */
    static int createPlaylist(String name){
        final String[] projection  = {MediaStore.Audio.Playlists._ID,MediaStore.Audio.Playlists.NAME,MediaStore.Audio.Playlists.DATA};
        ContentValues mInserts = new ContentValues();
        Cursor c;
        int id;
        mInserts.put(MediaStore.Audio.Playlists.NAME, name);
        // The media store's date columns are in seconds.
        mInserts.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
        mInserts.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        Uri newpl = contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, mInserts);
        if (newpl != null) {
            c = contentResolver.query(newpl, projection, null, null, null);
            if (c!= null){
                c.moveToFirst();
                id = c.getInt(c.getColumnIndex(MediaStore.Audio.Playlists._ID));
                c.close();
                return id;
            }
        }
        return -1;
    }
    /**
     * The argument is matched against the playlist _ID column.
     */
    static boolean deletePlaylist(String id) {
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Playlists._ID+"=?";
        String[] selectionArgs = new String[] { id };
        return contentResolver.delete(uri, selection, selectionArgs)>0;
    }
    /**
     * True only if at least one playlist row was renamed.
     */
    static boolean renamePlaylist(String id, String newName) {

        ContentValues values= new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, newName);
        Uri uri=MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        String selection=MediaStore.Audio.Playlists._ID+"=?";
        String[] selectionArgs=new String[]{ id };

        return contentResolver.update(uri, values, selection, selectionArgs)>0;


    }

    /**
     * Shows the rating popup 80% of the screen wide, at 10% offsets; it needs main, windowManager
     * and main_layout from setup. The values it sets are written to preferences on the next
     * onPause.
     */
    static void rateapp(){
        layoutInflater = (LayoutInflater) main.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.rate, null);

        final PopupWindow popupWindow = new PopupWindow(container, (int) (windowManager.getDefaultDisplay().getWidth() * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // Displaying the popup at the specified location, + offsets.
        popupWindow.showAtLocation(main_layout, Gravity.NO_GRAVITY, (int) (windowManager.getDefaultDisplay().getWidth() * 0.1),(int) (windowManager.getDefaultDisplay().getHeight() * 0.1));
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Setting 'L' before any button is pressed means that dismissing the popup some other way
        // still counts as "later"; only the rate button sets 'T'.
        rate = 'L';
        // Backdates "later" by 118800000 ms (33 hours), so a check elsewhere that measures elapsed
        // time from "later" sees the prompt as already 33 hours old; pressing the later button
        // resets it to the current time instead.
        later = System.currentTimeMillis() - 118800000L;
        Button rate = container.getRootView().findViewById(R.id.rate);
        Button later_btn = container.getRootView().findViewById(R.id.later);
        later_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.rate = 'L';
                later = System.currentTimeMillis();
                popupWindow.dismiss();
            }
        });
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    main.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.bririvo.djauto")));
                    popupWindow.dismiss();
                } catch (ActivityNotFoundException e) {
                    try {
                        main.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.bririvo.djauto")));
                        popupWindow.dismiss();
                    }catch (Exception ex){

                    }
                }
                // Runs after either store attempt, so the state becomes 'T' even if neither page
                // could be opened.
                MainActivity.rate = 'T';
                popupWindow.dismiss();
            }
        });

    }
    /**
     * The context parameter is not used; values go to this activity's "VALUES" preferences, and
     * apply writes them to disk in the background.
     */
    public void set_pref(String nameButton, String valuePref, Context context){
        @SuppressWarnings("static-access")
        SharedPreferences pref = getSharedPreferences("VALUES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(nameButton, valuePref);
        editor.apply();
    }

    /**
     * Returns DefStr when the key has never been stored.
     */
    public String get_pref(String nameButton, String DefStr, Context context){
        @SuppressWarnings("static-access")
        SharedPreferences pref = getSharedPreferences("VALUES",Context.MODE_PRIVATE);
        String b = pref.getString(nameButton, DefStr);
        return b;
    }
    /**
     * True only when there is an active network and it reports being connected.
     */
    static boolean isNetworkAvailable(Context con) {
        ConnectivityManager cm = (ConnectivityManager) con
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
