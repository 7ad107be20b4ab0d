/*
 * Plain holder for a playlist's name and ID, a Uri, and a flag saying whether to create it.
 */
package com.bririvo.djauto;

import android.net.Uri;

public class Playlist_obj {
	String ID;
	String Name;
	boolean Create;	
	Uri getUri;
	
	Playlist_obj(String PlaylistName,String PlaylistID,Uri gotUri,boolean createPlaylist)
	{
		Name = PlaylistName;
		ID = PlaylistID;
		Create = createPlaylist;
		getUri = gotUri;
	}
}
