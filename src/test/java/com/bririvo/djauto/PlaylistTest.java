/*
 * Tests playlists against the test media store: creating and appending from the song and album
 * menus, the playlists page and a playlist's song list, and long-press play, rename and delete.
 * members() reads a playlist's rows straight from the resolver, so each check sees what was
 * stored, not what a list shows. mix() builds a shared "Mix" playlist of three songs through
 * MainActivity's static calls. open() adds a song-list fragment directly, so tests can set its
 * mode fields first.
 */
package com.bririvo.djauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playlists (JOBS.md 9-10): create, add, remove, rename and delete, on the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest extends LibraryHost {

    /** Each member's title and play_order, in the members' default order. */
    List<String> members(long playlist) {
        List<String> members = new ArrayList<>();
        // Members are read in the provider's default order, and each row's play_order is printed
        // so that gaps show.
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist), null, null, null, null);
        while (cursor.moveToNext()) {
            members.add(cursor.getString(cursor.getColumnIndex("title")) + " " + cursor.getInt(cursor.getColumnIndex("play_order")));
        }
        return members;
    }

    /** A playlist "Mix" holding Cloud, Apple and Blue, made through MainActivity's calls. */
    int mix() {
        // createPlaylist returns the new playlist's id; addSong takes ids as strings and appends
        // in call order.
        int mix = MainActivity.createPlaylist("Mix");
        for (long song : new long[]{cloud, apple, blue}) MainActivity.addSong(String.valueOf(mix), String.valueOf(song));
        return mix;
    }

    ListView playlists() {
        page("PLAYLIST");
        return list(R.id.flipartist);
    }

    @Test
    public void createNewFromASongThenAppendAnAlbumAfterIt() {
        menu(list(R.id.flipssong), 2, R.id.add_pl);
        ListView choices = list(popup(), R.id.playlist_list);
        // With no playlist yet, the chooser offers only "Create New".
        assertEquals(Arrays.asList("Create New"), texts(choices, R.id.pl_text));
        tap(choices, 0);
        ((EditText) popup().findViewById(R.id.pl_name)).setText("Mix");
        popup().findViewById(R.id.pl_create).performClick();

        page("ALBUM");
        // The album menu adds all the album's songs after the song already in Mix, giving play
        // orders 2 and 3.
        menu(list(R.id.flipalbum), 1, R.id.add_album_pl);
        choices = list(popup(), R.id.playlist_list);
        assertEquals(Arrays.asList("Create New", "Mix"), texts(choices, R.id.pl_text));
        tap(choices, 1);

        Cursor created = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, "name = ?", new String[]{"Mix"}, null);
        created.moveToFirst();
        assertEquals(Arrays.asList("Cloud 1", "Apple 2", "Blue 3"), members(created.getLong(created.getColumnIndex("_id"))));
    }

    @Test
    public void playlistsPageCountsItsMusicAndItsSongListRemovesAndPlays() {
        int mix = mix();
        // Short is stored as a fourth member, but neither the count nor the list below includes
        // it.
        MainActivity.addSong(String.valueOf(mix), String.valueOf(shortSong));
        ListView playlists = playlists();
        assertEquals(Arrays.asList("Mix"), texts(playlists, R.id.artist_title));
        assertEquals(Arrays.asList("3"), texts(playlists, R.id.artist_song_num));

        tap(playlists, 0);
        ListView songs = list(fragment("playlist"), R.id.flipssong);
        assertEquals(Arrays.asList("Cloud", "Apple", "Blue"), texts(songs, R.id.title));
        // Removing row 1 (Apple) keeps the other members' play orders, so the rows read 1, 3 and 4
        // with no renumbering.
        menu(songs, 1, R.id.rem_pl);
        assertEquals(Arrays.asList("Cloud", "Blue"), texts(list(fragment("playlist"), R.id.flipssong), R.id.title));
        assertEquals(Arrays.asList("Cloud 1", "Blue 3", "Short 4"), members(mix));

        // Row 1 is now Blue; playing it selects index 1 of songinfo, which now holds the list's
        // songs.
        menu(songs, 1, R.id.play_item);
        assertEquals(1, select(started()).getIntExtra("int", -1));
        assertEquals("Blue", MainActivity.songinfo.get(1).Song_Name);

        // Deleting row 0 removes Cloud, so the properties of the new row 0 show Blue.
        menu(songs, 0, R.id.delete);
        popup().findViewById(R.id.delete_create).performClick();
        menu(list(fragment("playlist"), R.id.flipssong), 0, R.id.properties);
        assertTrue(text(popup(), R.id.song_properties).contains("Title: Blue"));
    }

    View open(android.support.v4.app.Fragment fragment) {
        // The fragment goes in through MainActivity's own manager under the tag "list"; idle()
        // runs the commit so getView() is no longer null.
        MainActivity.transation = MainActivity.manager.beginTransaction();
        MainActivity.transation.add(R.id.fragment_layout, fragment, "list");
        MainActivity.transation.commit();
        idle();
        return fragment.getView();
    }

    @Test
    public void songListsTakeTheSongIdThatTheirModeGives() {
        int mix = mix(); // member rows 1-3 hold Cloud, Apple and Blue, whose song ids are 3, 2 and 1
        flip_song_frag songs = new flip_song_frag();
        // Mode 4 with where set to the playlist id lists that playlist's members.
        songs.action = 4;
        songs.where = String.valueOf(mix);
        // Row 0 is member row 1; had the row id been taken as the song id, song 1, Blue, would
        // show instead of Cloud.
        menu(list(open(songs), R.id.flipssong), 0, R.id.properties);
        assertTrue(text(popup(), R.id.song_properties).contains("Title: Cloud"));

        flip_files_frag files = new flip_files_frag();
        files.action = 4;
        files.where = String.valueOf(mix);
        View view = open(files);
        menu(list(view, R.id.flipssong), 0, R.id.properties);
        assertTrue(text(popup(), R.id.song_properties).contains("Title: Cloud"));
        // Deleting from this list removes Cloud, leaving Apple first, and a tap on row 0 then
        // selects Apple.
        menu(list(view, R.id.flipssong), 0, R.id.delete);
        popup().findViewById(R.id.delete_create).performClick();
        assertEquals(Arrays.asList("Apple", "Blue"), texts(list(view, R.id.flipssong), R.id.title));
        tap(list(view, R.id.flipssong), 0);
        assertEquals("Apple", selected());

        flip_song_pl_frag all = new flip_song_pl_frag(); // action 0: all music
        tap(list(open(all), R.id.flipssong), 1);
        assertEquals("Blue", selected());
    }

    @Test
    public void longPressPlaysRenamesAndDeletesAPlaylist() {
        int mix = mix();
        // "Zero" stays empty, so playing it has nothing to select.
        MainActivity.createPlaylist("Zero");
        ListView playlists = playlists();
        menu(playlists, 0, R.id.play_pl);
        assertEquals(0, select(started()).getIntExtra("int", -1));
        assertEquals("Cloud", MainActivity.songinfo.get(0).Song_Name);
        menu(playlists, 1, R.id.play_pl);
        // No select intent is started for an empty playlist.
        assertNull(select(started()));

        menu(playlists, 0, R.id.rename_pl);
        ((EditText) popup().findViewById(R.id.pl_name)).setText("Party");
        popup().findViewById(R.id.pl_rename).performClick();
        // The page lists Party before Zero after the rename.
        assertEquals(Arrays.asList("Party", "Zero"), texts(list(R.id.flipartist), R.id.artist_title));

        menu(playlists, 0, R.id.delete_pl);
        popup().findViewById(R.id.delete_create).performClick();
        idle();
        // Confirming the delete closes the popup and removes the playlist row from the store, not
        // just from the page.
        assertFalse(popupWindow().isShowing());
        assertEquals(Arrays.asList("Zero"), texts(list(R.id.flipartist), R.id.artist_title));
        assertFalse(resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, "_id = ?",
                new String[]{String.valueOf(mix)}, null).moveToFirst());
    }
}
