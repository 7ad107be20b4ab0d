/*
 * Lists all MediaStore audio genres in name order. Tapping a genre opens a flip_song_frag with
 * action 3 and that genre's id as `where`, added to the back stack. The adapter owns a single
 * genre cursor, which is opened in its constructor and closed in onDestroyView.
 */
package com.bririvo.djauto;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import static com.bririvo.djauto.MainActivity.manager;
import static com.bririvo.djauto.MainActivity.transation;

public class flip_genre_frag extends Fragment {
    ListView lview;
    View v;
    Holder item;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The genre list reuses the artist list's layout and ListView id.
        v = inflater.inflate(R.layout.flip_artist, null);
        ContentResolver contentResolver = getActivity().getContentResolver();
        lview = v.findViewById(R.id.flipartist);
        lview.setAdapter(new adapter(getContext(), contentResolver));
        lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The genre id comes from the tapped row's holder, where getView stored it.
                item = (Holder) view.getTag();
                transation = manager.beginTransaction();
                flip_song_frag flip = new flip_song_frag();
                flip.action = 3;
                flip.where = item.id;
                transation.add(R.id.fragment_layout, flip, "album");
                transation.addToBackStack("main");
                transation.commit();
            }
        });
        return v;
    }

    @Override
    public void onDestroyView() {
        // This cast relies on onCreateView having set this adapter; closing the cursor here is the
        // only release point for it.
        Cursor cursor = ((adapter) lview.getAdapter()).cursor;
        if (cursor != null) cursor.close();
        super.onDestroyView();
    }

    class adapter extends BaseAdapter {
        int cursor_num = 0;
        Context context;
        ContentResolver contentresolver;
        Uri genre_uri;
        Cursor genre_cursor;
        Cursor cursor;
        String id;

        adapter(Context context, ContentResolver contentResolver) {
            this.context = context;
            this.contentresolver = contentResolver;
            // Queried once when the adapter is built, so genres added later show only after the
            // fragment is recreated; closed when the view goes.
            cursor = contentresolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, null, null, null, "name");
        }

        @Override
        public int getCount() {
            // Returns 0 for a missing or empty cursor, since moveToFirst is false with no rows.
            // Otherwise it returns the row count, leaving the cursor on the first row.
            if (cursor == null)
                cursor_num = 0;
            else if (!cursor.moveToFirst())
                cursor_num = 0;
            else
                cursor_num = cursor.getCount();
            return cursor_num;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder = new Holder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (view == null) {

                view = inflater.inflate(R.layout.genre_layout, viewGroup, false);
                holder.genre = view.findViewById(R.id.artist_title);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            // Positions the shared cursor on row i only when 0 <= i < count, before the name and
            // id are read.
            if ((i + 1 > 0) & (i + 1 <= cursor.getCount())) {
                cursor.moveToPosition(i);
            }
            // A genre with an empty name is shown as "Unknown", but its id is still stored, so
            // tapping it opens that genre's songs.
            if (cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME)).length() == 0) {
                holder.genre.setText("Unknown");
                // Members._ID is the standard "_id" column, so on the genres table this reads the
                // genre's own id.
                holder.id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.Members._ID));
            } else {
                holder.genre.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME)));
                holder.id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.Members._ID));
            }
            return view;
        }
    }

    /**
     * Per-row cache of the name view and the genre id that the click listener reads.
     */
    class Holder {
        TextView genre;
        String id;
    }
}
