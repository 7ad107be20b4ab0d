/*
 * Sets up the library screen tests. Before each test it registers a media content provider under
 * the "media" authority, fills it through insert and song, grants both storage permissions and
 * starts MainActivity. It then repeats by hand the setup that onCreate skips, so the pager and its
 * lists exist. The helpers drive the UI through Robolectric shadows: page switches pager tabs,
 * list and texts read laid-out rows, tap and menu click rows and menu items, and started, select
 * and selected read back the intents sent to the service. Each UI helper ends with idle(), so work
 * posted to the main looper has run before the test asserts.
 */
package com.bririvo.djauto;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import hoststub.media.MediaStoreProvider;

/**
 * MainActivity behind the expiry check, on the media store stand-in holding a small library:
 * album Sky by Ann (Apple track 1, Blue track 2), album Rain by Bob (Cloud, 300 s), plus a 30 s
 * song and a non-music file that no list shows; genres Rock (Blue, Cloud) and one with no name
 * (Apple). Song files exist on disk so that deletes can remove them.
 */
abstract class LibraryHost {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    ContentResolver resolver;
    File folder;
    /**
     * Row ids parsed from the insert results; tests pass them as query keys, genre member ids and
     * album keys.
     */
    long sky, rain, ann, bob, rock, unnamed;
    long apple, blue, cloud, shortSong;

    @Before
    public void openBehindTheCheck() throws IOException {
        // Registering the provider for the "media" authority sends MediaStore URIs to it, so it
        // has to come before any insert below.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Song files go under the app's files directory, so a delete in the app can remove a real
        // file and the tests can check it is gone.
        folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Music");
        folder.mkdirs();
        ann = insert(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, "artist", "Ann");
        bob = insert(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, "artist", "Bob");
        // Only Sky gets album_art, so getart finds a path for Sky and none for Rain.
        sky = insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "album", "Sky", "artist", "Ann",
                "artist_id", ann, "album_art", "/art/sky.png");
        rain = insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "album", "Rain", "artist", "Bob", "artist_id", bob);
        // Blue is inserted before Apple, yet the tests expect Apple first, so the lists do not
        // follow insert order.
        blue = song("Blue", ann, sky, 200_000, 2);
        apple = song("Apple", ann, sky, 125_000, 1);
        cloud = song("Cloud", bob, rain, 300_000, 1);
        // The 30 s song is missing from every song list the tests compare. It still belongs to
        // Rain and bob, so album and artist deletes and bob's play list include it.
        shortSong = song("Short", bob, rain, 30_000, 2);
        // is_music 0 keeps Note out of every list, though its file exists.
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title", "Note", "_data", file("Note"),
                "is_music", 0, "duration", 100_000);
        rock = insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, "name", "Rock");
        // A genre with an empty name, which the genre page shows as "Unknown".
        unnamed = insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, "name", "");
        insert(MediaStore.Audio.Genres.Members.getContentUri("external", rock), "audio_id", blue);
        insert(MediaStore.Audio.Genres.Members.getContentUri("external", rock), "audio_id", cloud);
        insert(MediaStore.Audio.Genres.Members.getContentUri("external", unnamed), "audio_id", apple);

        // With both permissions granted, onCreate gets past the permission request and stops at
        // the update screen. The lines after the build fill the static MainActivity fields that
        // the fragments read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();

        // What the gated branch of onCreate does.
        activity.setContentView(R.layout.activity_main);
        // These fields are static and outlive a single test, so each setup assigns every one
        // again, albuminfo included as a fresh list.
        MainActivity.main_layout = activity.findViewById(R.id.main_layout);
        MainActivity.windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        MainActivity.main = activity;
        MainActivity.albuminfo = new ArrayList<>();
        MainActivity.contentResolver = activity.getContentResolver();
        MainActivity.context = activity.getBaseContext();
        MainActivity.bitmap_art = BitmapFactory.decodeResource(MainActivity.context.getResources(), R.drawable.default_song);
        MainActivity.getalbum();
        MainActivity.display = new displayinfo("", "", "", 0, 0, "", "");
        activity.vpager = activity.findViewById(R.id.vpager);
        // pageradapter is an inner class of the activity, hence the activity.new form.
        activity.vpager.setAdapter(activity.new pageradapter(activity.getSupportFragmentManager()));
        MainActivity.manager = activity.getSupportFragmentManager();
        // Runs the fragment transactions and layout the adapter posted, so the first page's song
        // list is there when a test starts.
        idle();
    }

    /**
     * pairs alternate key and value, and each value is stored as text via String.valueOf, so
     * 200_000 goes in as "200000". An odd-length array throws at pairs[i + 1]. parseId takes the
     * new row id from the URI that insert returns.
     */
    long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return ContentUris.parseId(resolver.insert(uri, values));
    }

    String file(String title) throws IOException {
        File file = new File(folder, title + ".mp3");
        // Creates an empty file; createNewFile only returns false if it already exists, so calling
        // it twice is harmless.
        file.createNewFile();
        return file.getPath();
    }

    /**
     * The artist and album names come from comparing ids with ann and sky, so those must be set
     * before the first call; any other id is taken as bob or Rain. Year and composer are the same
     * for every song, which the properties popup shows as "Year: 2001" and "Composer: Cy".
     */
    long song(String title, long artist, long album, long duration, int track) throws IOException {
        return insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title", title, "_data", file(title),
                "artist", artist == ann ? "Ann" : "Bob", "artist_id", artist,
                "album", album == sky ? "Sky" : "Rain", "album_id", album, "duration", duration,
                "is_music", 1, "track", track, "year", 2001, "composer", "Cy");
    }

    static void idle() {
        // Runs everything queued on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the pager page with this title. */
    void page(String title) {
        ViewGroup titles = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.vpager)).getChildAt(0);
        // The loop has no break, so every button with a matching title is clicked; a title that
        // matches none leaves the page unchanged.
        for (int i = 0; i < titles.getChildCount(); i++) {
            Button button = (Button) titles.getChildAt(i);
            if (button.getText().toString().equals(title)) button.performClick();
        }
        idle();
    }

    /** The list view with this id in the view on top, with its rows laid out. */
    ListView list(View root, int id) {
        ListView list = root.findViewById(id);
        // populateItems has the shadow build the adapter's rows as children, so getChildAt works
        // without a real measure pass.
        shadowOf(list).populateItems();
        return list;
    }

    ListView list(int id) {
        // Searches the activity's whole window, so it finds the list on whichever page is
        // attached.
        return list(activity.getWindow().getDecorView(), id);
    }

    /** The text of each row's view with this id. */
    static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // getChildCount only counts built rows, so callers get the list through list() first; a
        // row without a TextView at id makes the cast or getText throw.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    static void tap(ListView list, int position) {
        shadowOf(list).populateItems();
        // position is passed as both position and row id.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /** Long-presses a row and picks an item of the menu it opens. */
    static void menu(ListView list, int position, int item) {
        shadowOf(list).populateItems();
        // Calls the long-click listener directly and takes the newest popup menu the shadow
        // recorded. If the menu has no item with that id, findItem returns null and the click gets
        // null.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    View fragment(String tag) {
        // findFragmentByTag returns null for an unknown tag, and getView then throws
        // NullPointerException.
        return MainActivity.manager.findFragmentByTag(tag).getView();
    }

    static PopupWindow popupWindow() {
        // The newest popup window the shadow recorded; it stays the newest until another one is
        // shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static View popup() {
        return popupWindow().getContentView();
    }

    /** The intents sent to the service since the last call, oldest first. */
    List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each intent it returns, so one call drains the queue and
        // the next call sees only newer intents.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            intents.add(intent);
        }
        return intents;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The title of the song that the last "select" sent to the service starts. */
    String selected() {
        // Uses the "int" extra as an index into MainActivity.songinfo; if no select was sent since
        // the last drain, select returns null and this throws.
        return MainActivity.songinfo.get(select(started()).getIntExtra("int", -1)).Song_Name;
    }

    static Intent select(List<Intent> intents) {
        // Returns the first "select" in the list, or null if there is none.
        for (Intent intent : intents) {
            if ("select".equals(intent.getAction())) return intent;
        }
        return null;
    }
}
