/*
 * Lists the device's audio playlists from MediaStore, ordered by name, and lets the user open,
 * play, rename or delete one. onCreateView queries the playlists into the shared cursor field. The
 * inner adapter reads that cursor for the row count and for each row's name, id and filtered song
 * count. A tap pushes a song-list fragment for the playlist id. A long press shows a popup menu
 * whose handler loads the playlist's members into List, then plays, deletes or renames. Rename and
 * delete swap in a new cursor and notify the adapter, and onDestroyView closes whichever cursor is
 * current.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

public class flip_playlist_frag extends Fragment {
	ListView lview;
	ContentResolver contentresolver;
	Cursor cursor;
	adapter ladapter;
	Holder item;
	/**
	 * Members of the last long-pressed playlist, rebuilt on every menu choice and handed to
	 * MainActivity.songinfo when play is chosen.
	 */
	ArrayList<songinfo>List;
	View v;
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v=inflater.inflate(R.layout.flip_artist, null);
		contentresolver=getActivity().getContentResolver();
		lview=v.findViewById(R.id.flipartist);

		// The cursor must be assigned before the adapter is attached, because getCount and getView
		// read this field directly rather than holding their own copy.
		cursor=getcursor(contentresolver);
		ladapter=new adapter(getContext());
		lview.setAdapter(ladapter);
		lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's tag is the Holder filled in getView, so item.id is the playlist _ID
				// string of the tapped row.
				item=(Holder)view.getTag();
				MainActivity.transation=MainActivity.manager.beginTransaction();
				flip_song_pl_frag songs=new flip_song_pl_frag();
				songs.action=4;
				songs.where=item.id;
				// The fragment is added on top rather than replacing this one, and the back stack
				// entry lets back pop the song list and show this list again.
				MainActivity.transation.add(R.id.fragment_layout, songs, "playlist");
				MainActivity.transation.addToBackStack("main");
				MainActivity.transation.commit();
			}
		});
		lview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, final int count, long lcount) {
				// Final copies are taken because item is a shared field that a later tap can
				// overwrite before the menu choice or popup buttons run.
				final String id;
				item=(Holder)view.getTag();
				id=item.id;
				final String plname=item.name;

				PopupMenu popup_menu=new PopupMenu(MainActivity.main, view);
				popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// The member list is queried for every menu choice, not only play, and
						// List is rebuilt each time, so an empty playlist leaves it empty.
						Cursor c=getActivity().getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",
								Long.parseLong(id)), null, null, null, null);
						List=new ArrayList<>();
						// moveToFirst returns false on an empty cursor, so an empty playlist skips
						// the loop and leaves List empty.
						if (c!=null&&c.moveToFirst()){
							c.moveToFirst();
							while(!c.isAfterLast()) {
								List.add(new songinfo(c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)),
										c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
										c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
										c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
										c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)),
										(int)(c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION))/1000),
										c.getString(c.getColumnIndex(MediaStore.Audio.Media._ID))));
								c.moveToNext();
							}
						}
						if (c!=null) c.close();
						// The service is started before anything else, so even an empty playlist
						// starts DJ_Auto, but only a non-empty List selects a song and shows the
						// player.
						if (item.getItemId()==R.id.play_pl){
							MainActivity.main.startService(new Intent(MainActivity.main, DJ_Auto.class));
							MainActivity.transation=MainActivity.manager.beginTransaction();
							play_view v=new play_view();

							if(List!=null&&List.size()>0){
								// The display is built from the first song with index 0, the same
								// index sent to the service in the "select" intent below.
								MainActivity.display=new displayinfo(List.get(0).Song_Name,
										List.get(0).Album,
										List.get(0).Artist_Name,
										List.get(0).Duration,
										0,
										List.get(0).Song,
										List.get(0).Album_ID);
								v.id=List.get(0).Song;
								MainActivity.songinfo=List;
								Intent intent=new Intent(MainActivity.main,DJ_Auto.class);
								intent.setAction("select");
								intent.putExtra("int", 0);
								MainActivity.main.startService(intent);
								MainActivity.transation.add(R.id.fragment_l, v, "play");
								MainActivity.transation.addToBackStack("main");
								MainActivity.transation.commit();
							}
						}

						if (item.getItemId()==R.id.delete_pl){
							delete_popup(plname, id);

						}

						if (item.getItemId()==R.id.rename_pl){
							renamepl(id);
						}


						return true;
					}//end onMenuItemClick
				});

				MenuInflater menu_inflater=popup_menu.getMenuInflater();
				menu_inflater.inflate(R.menu.pl_menu, popup_menu.getMenu());
				popup_menu.show();
				return true;
			}
		});

		return v;
	}//end onCreateVIew

	@Override
	public void onDestroyView() {
		// Closes whichever cursor is current, including one swapped in by rename or delete.
		if(cursor!=null) cursor.close();
		super.onDestroyView();
	}

	/**
	 * Returns every external playlist sorted by NAME; the result may be null, which getCount
	 * treats as zero rows.
	 */
	public Cursor getcursor(ContentResolver cr){
		Cursor c=cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Playlists.NAME);
		return c;
	}

	/**
	 * Per-row view holder; id is kept as a string and parsed with Long.parseLong when the member
	 * list is queried.
	 */
	class Holder{
		TextView playlist;
		TextView songs;
		String id;
		String name;
	}

	/**
	 * The popup is 80% of the display width, placed at 10% from the left and 30% down, e.g. on a
	 * 1080-pixel-wide screen it is 864 wide at x 108, so it sits centred horizontally.
	 */
	public void renamepl(final String id){
		MainActivity.layoutInflater = (LayoutInflater) MainActivity.main.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup container = (ViewGroup) MainActivity.layoutInflater.inflate(R.layout.ren_playlist, null);
		final PopupWindow popupWindow = new PopupWindow(container, (int) (MainActivity.windowManager.getDefaultDisplay().getWidth() * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT,true);
		popupWindow.showAtLocation(MainActivity.main_layout, Gravity.NO_GRAVITY, (int) (MainActivity.windowManager.getDefaultDisplay().getWidth() * 0.1), (int) (MainActivity.windowManager.getDefaultDisplay().getHeight()*0.3));

		// Returning true consumes every touch on the popup's background so it does nothing
		// further.
		container.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		final EditText textview=container.getRootView().findViewById(R.id.pl_name);
		Button create=container.getRootView().findViewById(R.id.pl_rename);
		Button cancel=container.getRootView().findViewById(R.id.pl_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After renaming, the old cursor is closed before the field is replaced and
				// requeried, so the list shows the new name in its new sort position.
				MainActivity.renamePlaylist(id, textview.getText().toString());
				popupWindow.dismiss();
				cursor.close();
				cursor=getcursor(contentresolver);
				ladapter.notifyDataSetChanged();
			}
		});
	}//end renamepl

	class adapter extends BaseAdapter{
		Context context;
		/**
		 * Holds the count last returned by getCount.
		 */
		int cursor_num;
		String count;
		Long PlayList_ID;
		Uri PlayList_uri;
		Cursor PlayList_cursor;

		adapter(Context c){
			cursor_num=0;
			context=c;
		}

		@Override
		public int getCount() {
			// A null or empty cursor yields 0 rows; moveToFirst also resets the cursor position as
			// a side effect.
			if(cursor==null){
				cursor_num=0;
			}
			else{
				if(!cursor.moveToFirst()){
					cursor_num=0;
				}
				else{
					cursor_num=cursor.getCount();
				}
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
		public View getView(int position, View view, ViewGroup parent) {
			// A fresh Holder is made each call, but a recycled view's tag replaces it so the
			// existing child views are reused.
			Holder holder=new Holder();
			LayoutInflater lInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (view==null){
				view=lInflater.inflate(R.layout.artist_layout, parent, false);
				holder.playlist=view.findViewById(R.id.artist_title);
				holder.songs=view.findViewById(R.id.artist_song_num);
				view.setTag(holder);
			}
			else{
				holder=(Holder)view.getTag();
			}
			// Only positions 0 to count-1 move the cursor, e.g. with 5 rows position 4 passes
			// since 5 <= 5; otherwise the cursor stays where it was.
			if((position+1>0)&(position+1<=cursor.getCount())){
				cursor.moveToPosition(position);
			}
			holder.playlist.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME)));
			holder.id=cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
			holder.name=cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));

			PlayList_uri=MediaStore.Audio.Playlists.Members.getContentUri("external", cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)));
			// Showing 0 first means a failed query leaves 0 rather than a recycled row's old
			// count.
			holder.songs.setText("0");

			try {
				// Only members flagged as music and lasting more than 59000 and less than 599000
				// ms are counted, so a 60000 ms track counts but a 59000 ms one does not; the
				// shown number can thus be lower than the member list used when playing.
				PlayList_cursor=contentresolver.query(PlayList_uri, null, MediaStore.Audio.Media.IS_MUSIC+" = 1 and "
						+MediaStore.Audio.Media.DURATION+" > 59000 and "+MediaStore.Audio.Media.DURATION+" < 599000", null, null);
				holder.songs.setText(Integer.toString(PlayList_cursor.getCount()));
				PlayList_cursor.close();
			}
			catch (Exception e){
				try {
					// Query failures are written through errorlog with a timestamp, and any
					// failure while logging is ignored so the row still returns.
					new errorlog("{milliseconds: '"+Long.toString(System.currentTimeMillis())+"', log: 'playlist_c', error:  '"+e.toString()+"' }, \n");
				}
				catch (Exception e1){}
			}

			return view;
		}
	}

	/**
	 * Confirmation popup for deleting a playlist, 90% of display width at 5% from the left and 30%
	 * down, showing the playlist name.
	 */
	public void delete_popup(String name, final String id){
		MainActivity.layoutInflater = (LayoutInflater) MainActivity.main.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup container = (ViewGroup) MainActivity.layoutInflater.inflate(R.layout.del_pl, null);
		final PopupWindow popupWindow = new PopupWindow(container, (int)(MainActivity.windowManager.getDefaultDisplay().getWidth()*0.9),
				WindowManager.LayoutParams.WRAP_CONTENT,true);
		popupWindow.showAtLocation(MainActivity.main_layout, Gravity.NO_GRAVITY,
				(int) (MainActivity.windowManager.getDefaultDisplay().getWidth() * 0.05),
				(int) (MainActivity.windowManager.getDefaultDisplay().getHeight()*0.3));

		container.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		TextView song_name=container.getRootView().findViewById(R.id.delete_songname);
		Button delete=container.getRootView().findViewById(R.id.delete_create);
		Button cancel=container.getRootView().findViewById(R.id.delete_cancel);
		song_name.setText(name);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The playlist is deleted first, then the cursor is closed and requeried and the
				// adapter notified, so the removed row disappears before the popup closes.
				MainActivity.deletePlaylist(id);
				cursor.close();
				cursor=getcursor(contentresolver);
				ladapter.notifyDataSetChanged();
				popupWindow.dismiss();
			}
		});
	}
}
