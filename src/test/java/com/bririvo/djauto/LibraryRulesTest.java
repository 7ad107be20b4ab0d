/*
 * Tests the helpers the library screens rely on, with the library data from LibraryHost. songs()
 * builds a flip_song_frag without attaching it, sets action and where, and collects the titles
 * from the cursor that getsongs returns. The tests pin down which query each action number runs,
 * how getart finds album art, and the outputs of the four minute and second formatters.
 */
package com.bririvo.djauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the library screens rest on: the song queries, the art lookup and the time formats. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest extends LibraryHost {

    /**
     * where goes through String.valueOf, so null becomes "null". A null cursor returns null rather
     * than an empty list, so a query that did not run differs from one with no rows.
     */
    List<String> songs(int action, Object where) {
        flip_song_frag fragment = new flip_song_frag();
        fragment.action = action;
        fragment.where = String.valueOf(where);
        Cursor cursor = fragment.getsongs(resolver);
        if (cursor == null) return null;
        List<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) titles.add(cursor.getString(cursor.getColumnIndex("title")));
        return titles;
    }

    @Test
    public void getsongsPicksTheQueryByAction() {
        // Action 0 lists all music songs without Short or Note. Action 1 takes an album id, 2 an
        // artist id, 3 a genre id and 4 a playlist id, and the playlist keeps the order songs were
        // added: Cloud, then Apple.
        assertEquals(Arrays.asList("Apple", "Blue", "Cloud"), songs(0, null));
        assertEquals(Arrays.asList("Apple", "Blue"), songs(1, sky));
        assertEquals(Arrays.asList("Cloud"), songs(2, bob));
        assertEquals(Arrays.asList("Blue", "Cloud"), songs(3, rock));
        int mix = MainActivity.createPlaylist("Mix");
        MainActivity.addSong(String.valueOf(mix), String.valueOf(cloud));
        MainActivity.addSong(String.valueOf(mix), String.valueOf(apple));
        assertEquals(Arrays.asList("Cloud", "Apple"), songs(4, mix));
        // The genre action with a non-numeric where gets no cursor, and neither does action 5.
        assertNull(songs(3, "rock"));
        assertNull(songs(5, null));
    }

    @Test
    public void getartFindsCachedAlbumsThenQueriesTheAlbumIdElseNull() throws Exception {
        // Sky's art is already known from setup, and Rain has no art.
        assertEquals("/art/sky.png", MainActivity.getart(String.valueOf(sky)));
        assertNull(MainActivity.getart(String.valueOf(rain)));

        // Sun is added after setup and albuminfo is cleared, so getart must query by album id and
        // cache the result, which makes albuminfo grow to one entry; an id with no album gives
        // null.
        long sun = insert(android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "album", "Sun",
                "artist", "Bob", "artist_id", bob, "album_art", "/art/sun.png");
        song("Dawn", bob, sun, 100_000, 1);
        MainActivity.albuminfo.clear();
        assertEquals("/art/sun.png", MainActivity.getart(String.valueOf(sun)));
        assertEquals(1, MainActivity.albuminfo.size());
        assertNull(MainActivity.getart("99"));
    }

    @Test
    public void timesShowAsMinutesAndSeconds() {
        // 59 999 ms is cut to "00:59", and 3 725 000 ms is 62 min 5 s, with minutes never folded
        // into hours; 6 000 000 ms shows as "100:00".
        assertEquals("00:59", MainActivity.Covert_Time(59_999L));
        assertEquals("62:05", MainActivity.Covert_Time(3_725_000L));
        assertEquals("00:00", flip_song_frag.Covert_Time(0L));
        assertEquals("100:00", flip_song_frag.Covert_Time(6_000_000L));
        assertEquals("09:59", flip_song_main_frag.Covert_Time(599_000L));
        assertEquals("10:00", flip_song_main_frag.Covert_Time(600_000L));

        play_view view = new play_view();
        // durtostring takes seconds and adds hours: 3 725 s is 1 h 2 min 5 s, giving "1:02:05",
        // while 1 125 s stays "18:45".
        assertEquals("00:00", view.durtostring(0));
        assertEquals("00:45", view.durtostring(45));
        assertEquals("01:00", view.durtostring(60));
        assertEquals("09:59", view.durtostring(599));
        assertEquals("18:45", view.durtostring(1_125));
        assertEquals("1:02:05", view.durtostring(3_725));
    }
}
