/*
 * Drives the library screens end to end with the library from LibraryHost. Tests switch pager
 * tabs, read the rows of lists, tap rows, long-press rows to pick menu items and confirm deletes
 * in the popup that follows. Results are checked in three places: the rows shown after a list is
 * read again, the files on disk, and the "select" intent sent to the service. That intent's "int"
 * extra indexes MainActivity.songinfo.
 */
package com.bririvo.djauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The library screens (JOBS.md 3-8, 11), behind the expiry check, on the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends LibraryHost {

    /**
     * Song names in list order, to compare with the song list the service was given.
     */
    static List<String> titles(List<songinfo> songs) {
        List<String> titles = new ArrayList<>();
        for (songinfo song : songs) titles.add(song.Song_Name);
        return titles;
    }

    String path(String title) {
        // The same path LibraryHost.file created, so a test can check whether a delete removed the
        // file.
        return new File(folder, title + ".mp3").getPath();
    }

    @Test
    public void mainScreenPagesAndTheSongList() {
        // A height above zero shows the pager was laid out.
        assertTrue(activity.findViewById(R.id.vpager).getHeight() > 0);
        ViewGroup titles = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.vpager)).getChildAt(0);
        String[] expected = {"SONG", "ALBUM", "ARTIST", "GENRE", "PLAYLIST"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((Button) titles.getChildAt(i)).getText().toString());
        }
        ListView songs = list(R.id.flipssong);
        assertEquals(Arrays.asList("Apple", "Blue", "Cloud"), texts(songs, R.id.title));
        // 125 000, 200 000 and 300 000 ms show as minutes and seconds.
        assertEquals(Arrays.asList("02:05", "03:20", "05:00"), texts(songs, R.id.duration));

        page("ALBUM");
        assertEquals(Arrays.asList("Rain", "Sky"), texts(list(R.id.flipalbum), R.id.album_title));
        // After switching to ALBUM the song list is gone from the window, so only one page's list
        // is attached at a time.
        assertNull(activity.findViewById(R.id.flipssong));
    }

    @Test
    public void tappingASongPlaysTheListFromItAndOpensThePlayers() {
        // Tapping the second row must send index 1 and put the whole list in songinfo, so playback
        // starts at Blue and goes on to Cloud.
        tap(list(R.id.flipssong), 1);

        Intent select = select(started());
        assertEquals(1, select.getIntExtra("int", -1));
        assertEquals(Arrays.asList("Apple", "Blue", "Cloud"), titles(MainActivity.songinfo));
        // Both player views must be open: the large one in fragment_l and the bar in main_control.
        assertNotNull(((ViewGroup) activity.findViewById(R.id.fragment_l)).findViewById(R.id.play_btn));
        assertNotNull(((ViewGroup) activity.findViewById(R.id.main_control)).findViewById(R.id.main_control_play_btn));
    }

    @Test
    public void songMenuShowsPropertiesAndDeletesAllButTheSongOnDisplay() {
        ListView songs = list(R.id.flipssong);
        menu(songs, 0, R.id.properties);
        String properties = text(popup(), R.id.song_properties);
        for (String tag : new String[]{"Title: Apple", "Artist: Ann", "Album: Sky", "Composer: Cy", "Track: 1",
                "Year: 2001", "Path: " + path("Apple")}) {
            assertTrue(properties, properties.contains(tag));
        }

        // With display naming Blue, Blue counts as the song on display, so its delete is refused
        // with a toast and the file stays.
        MainActivity.display = new displayinfo("Blue", "Sky", "Ann", 200, 0, path("Blue"), String.valueOf(sky));
        menu(songs, 1, R.id.delete);
        popup().findViewById(R.id.delete_create).performClick();
        assertEquals("Unable to delete " + path("Blue"), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(path("Blue")).exists());

        // Deleting Apple removes its file and, once the list is read again, its row; tapping row 1
        // then starts Cloud, so the select index follows the new list.
        menu(songs, 0, R.id.delete);
        popup().findViewById(R.id.delete_create).performClick();
        assertFalse(new File(path("Apple")).exists());
        songs = list(R.id.flipssong);
        assertEquals(Arrays.asList("Blue", "Cloud"), texts(songs, R.id.title));
        tap(songs, 1);
        assertEquals("Cloud", selected());
    }

    @Test
    public void albumsListOpenPlayAndDelete() {
        page("ALBUM");
        ListView albums = list(R.id.flipalbum);
        // Albums are sorted by title, Rain before Sky. Rain shows "Track: 1" though it holds two
        // songs, because the 30 s song is not counted.
        assertEquals(Arrays.asList("Bob", "Ann"), texts(albums, R.id.album_artist));
        assertEquals(Arrays.asList("Track: 1", "Track: 2"), texts(albums, R.id.album_num));

        // Tapping Sky opens its songs in the fragment tagged "album".
        tap(albums, 1);
        assertEquals(Arrays.asList("Apple", "Blue"), texts(list(fragment("album"), R.id.flipssong), R.id.title));

        // play_album sends index 0 with only that album's songs in songinfo.
        menu(albums, 1, R.id.play_album);
        assertEquals(0, select(started()).getIntExtra("int", -1));
        assertEquals(Arrays.asList("Apple", "Blue"), titles(MainActivity.songinfo));

        // Deleting Rain removes both of its files, including the 30 s song that no list shows.
        menu(albums, 0, R.id.delete_album);
        popup().findViewById(R.id.delete_create).performClick();
        assertFalse(new File(path("Cloud")).exists());
        assertFalse(new File(path("Short")).exists());
        assertEquals(Arrays.asList("Sky"), texts(list(R.id.flipalbum), R.id.album_title));
    }

    @Test
    public void artistsListOpenPlayAndDelete() {
        page("ARTIST");
        ListView artists = list(R.id.flipartist);
        assertEquals(Arrays.asList("Ann", "Bob"), texts(artists, R.id.artist_title));
        // Both artists show 2, so bob's count here includes the 30 s song, unlike Rain's album
        // count.
        assertEquals(Arrays.asList("2", "2"), texts(artists, R.id.artist_song_num));

        // Opening an artist also uses the "album" fragment tag.
        tap(artists, 0);
        assertEquals(Arrays.asList("Apple", "Blue"), texts(list(fragment("album"), R.id.flipssong), R.id.title));

        menu(artists, 1, R.id.play_album);
        assertEquals(0, select(started()).getIntExtra("int", -1));
        assertEquals(Arrays.asList("Cloud", "Short"), titles(MainActivity.songinfo));

        menu(artists, 1, R.id.delete_album);
        popup().findViewById(R.id.delete_create).performClick();
        assertFalse(new File(path("Cloud")).exists());
        assertEquals(Arrays.asList("Ann"), texts(list(R.id.flipartist), R.id.artist_title));
    }

    @Test
    public void genresListNamesAndOpenTheirSongs() {
        page("GENRE");
        ListView genres = list(R.id.flipartist);
        // The genre page reuses the artist list id and row layout, and the genre with an empty
        // name shows as "Unknown".
        assertEquals(Arrays.asList("Unknown", "Rock"), texts(genres, R.id.artist_title));

        tap(genres, 1);
        ListView rock = list(fragment("album"), R.id.flipssong);
        assertEquals(Arrays.asList("Blue", "Cloud"), texts(rock, R.id.title));
        // After Blue is deleted from the genre view, the list read again must start with Cloud,
        // which the tap then plays.
        menu(rock, 0, R.id.delete);
        popup().findViewById(R.id.delete_create).performClick();
        tap(list(fragment("album"), R.id.flipssong), 0);
        assertEquals("Cloud", selected());
    }

    void openSearch() {
        // Adds the search fragment on the back stack, and idle() runs the commit so the fragment's
        // view exists.
        MainActivity.transation = MainActivity.manager.beginTransaction();
        MainActivity.transation.add(R.id.fragment_search, new search_frag(), "search");
        MainActivity.transation.addToBackStack("play_view");
        MainActivity.transation.commit();
        idle();
    }

    @Test
    public void searchFiltersListsAllWhenEmptyPlaysOneSongAndCloses() {
        openSearch();
        SearchView search = fragment("search").findViewById(R.id.search);
        // "an" and "rain" appear in no song title, only in the artist name Ann and the album Rain
        // in lower case, so matching covers those fields and ignores case.
        search.setQuery("an", false);
        assertEquals(Arrays.asList("Apple", "Blue"), texts(list(fragment("search"), R.id.search_list), R.id.title));
        search.setQuery("rain", false);
        assertEquals(Arrays.asList("Cloud"), texts(list(fragment("search"), R.id.search_list), R.id.title));
        // An empty query lists all songs again.
        search.setQuery("", false);
        ListView results = list(fragment("search"), R.id.search_list);
        assertEquals(Arrays.asList("Apple", "Blue", "Cloud"), texts(results, R.id.title));

        menu(results, 0, R.id.delete);
        popup().findViewById(R.id.delete_create).performClick();
        // After Apple is deleted, tapping row 1 plays Cloud alone: songinfo holds just that song
        // with index 0. The search fragment then closes and the "play" fragment is shown.
        tap(list(fragment("search"), R.id.search_list), 1);
        assertEquals(0, select(started()).getIntExtra("int", -1));
        assertEquals(Arrays.asList("Cloud"), titles(MainActivity.songinfo));
        assertNull(MainActivity.manager.findFragmentByTag("search"));
        assertNotNull(MainActivity.manager.findFragmentByTag("play"));

        openSearch();
        ((SearchView) fragment("search").findViewById(R.id.search)).setIconified(true);
        idle();
        assertNull(MainActivity.manager.findFragmentByTag("search"));
    }
}
