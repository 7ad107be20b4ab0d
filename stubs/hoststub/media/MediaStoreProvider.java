/*
 * Stand-in for the phone's media provider (authority "media"), which is part of the host, not of
 * this app. A plain ContentProvider over an in-memory SQLite database that holds the audio tables
 * the app reads and writes through android.provider.MediaStore: songs, albums, artists, genres and
 * their members, playlists and their members. As on a phone, an album or artist is listed only
 * while it has songs, with numsongs / number_of_tracks counted from them. The caller's
 * selections, arguments and sort orders run as they are. Tests and tries register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media") and fill it through insert.
 */
package hoststub.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private static final int MEDIA = 1, ALBUMS = 2, ARTISTS = 3, GENRES = 4, GENRE_MEMBERS = 5,
            PLAYLISTS = 6, PLAYLIST = 7, PLAYLIST_MEMBERS = 8;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // No single-song URI (audio/media/N) matches, so insert's returned song URI throws here;
        // the phone returns that row.
        MATCHER.addURI("media", "*/audio/media", MEDIA);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/genres", GENRES);
        MATCHER.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#", PLAYLIST);
        MATCHER.addURI("media", "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
    }

    private static final String AUDIO_COLUMNS = "_data, title, artist, artist_id, album, album_id,"
            + " duration, is_music, track, year, composer";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // The phone's audio table has more columns, such as _display_name, mime_type and
        // date_added; asking for them fails here.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                + " artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, duration INTEGER,"
                + " is_music INTEGER DEFAULT 1, track INTEGER, year INTEGER, composer TEXT)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, artist TEXT,"
                + " artist_id INTEGER, album_art TEXT)");
        db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE genre_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, genre_id INTEGER,"
                + " audio_id INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        return true;
    }

    /** The table that a URI's rows are written to. */
    private static String table(int match) {
        switch (match) {
            case MEDIA: return "audio";
            case ALBUMS: return "albums";
            case ARTISTS: return "artists";
            case GENRES: return "genres";
            case GENRE_MEMBERS: return "genre_members";
            case PLAYLIST_MEMBERS: return "playlist_members";
            default: return "playlists";
        }
    }

    /** The rows a URI reads. */
    private static String source(int match) {
        switch (match) {
            // The phone's album view also has first_year and last_year; this one does not.
            case ALBUMS: return "(SELECT a._id, a.album, a.artist, a.artist_id, a.album_art,"
                    + " COUNT(audio._id) AS numsongs FROM albums a JOIN audio ON audio.album_id = a._id"
                    + " GROUP BY a._id)";
            // The phone's artist view also has number_of_albums; this one does not.
            case ARTISTS: return "(SELECT r._id, r.artist, COUNT(audio._id) AS number_of_tracks"
                    + " FROM artists r JOIN audio ON audio.artist_id = r._id GROUP BY r._id)";
            // A genre member row is the song itself (its _id is the audio id).
            case GENRE_MEMBERS: return "(SELECT audio.*, m.audio_id, m.genre_id FROM genre_members m"
                    + " JOIN audio ON audio._id = m.audio_id)";
            // A playlist member row has its own _id, with the song's columns beside it.
            case PLAYLIST_MEMBERS: return "(SELECT m._id, m.audio_id, m.play_order, m.playlist_id, "
                    + AUDIO_COLUMNS + " FROM playlist_members m JOIN audio ON audio._id = m.audio_id)";
            default: return table(match);
        }
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) throw new IllegalArgumentException("unknown media URI " + uri);
        return match;
    }

    /** The column that the genre or playlist id in a URI's path picks rows by; null when it has none. */
    private static String pathIdColumn(int match) {
        switch (match) {
            case GENRE_MEMBERS: return "genre_id";
            case PLAYLIST_MEMBERS: return "playlist_id";
            case PLAYLIST: return "_id";
            default: return null;
        }
    }

    /** content://media/external/audio/playlists/N/...: the id is the fourth segment. */
    private static String pathId(Uri uri) {
        return uri.getPathSegments().get(3);
    }

    /** The path's id first, then the caller's arguments. */
    private static String[] arguments(Uri uri, int match, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (pathIdColumn(match) != null) args.add(pathId(uri));
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    /** The path's id, if any, and the caller's selection. */
    private static String where(int match, String selection) {
        String own = pathIdColumn(match) == null ? null : pathIdColumn(match) + " = ?";
        if (TextUtils.isEmpty(selection)) return own;
        return own == null ? selection : own + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        String columns = projection == null ? "*" : TextUtils.join(", ", projection);
        String where = where(match, selection);
        if (TextUtils.isEmpty(sortOrder) && match == PLAYLIST_MEMBERS) sortOrder = "play_order";
        String sql = "SELECT " + columns + " FROM " + source(match)
                + (where == null ? "" : " WHERE " + where)
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        Cursor cursor = db.rawQuery(sql, arguments(uri, match, selectionArgs));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        ContentValues row = new ContentValues(values);
        if (match == GENRE_MEMBERS || match == PLAYLIST_MEMBERS) {
            row.put(pathIdColumn(match), Long.parseLong(pathId(uri)));
        }
        long id = db.insert(table(match), null, row);
        if (id < 0) return null;
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return change(uri, null, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return change(uri, values, selection, selectionArgs);
    }

    /** Deletes (values null) or updates the rows of the URI's table that the selection picks. */
    private int change(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        String where = where(match, selection);
        String[] args = arguments(uri, match, selectionArgs);
        int count = values == null ? db.delete(table(match), where, args)
                : db.update(table(match), values, where, args);
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the phone's provider gives the URI's MIME type.
        return null;
    }
}
