/*
 * Carries one song's metadata between the search list, the player queue in MainActivity.songinfo
 * and the delete handler. One constructor fills in the album id, the other a playlist id PID
 * instead. Duration is whatever the caller passes, which search_frag gives in seconds.
 */
package com.bririvo.djauto;

public class songinfo
{
    String Song;
    String Song_Name;
    String Album;
    String Album_ID;
    String Artist_Name;
    String ID;
    String PID;

    int index = 0;
    int Duration;

    songinfo(String song,String album,String album_id,String artist,String name,int duration,String id)
    {
        this.Album = album;
        this.Album_ID = album_id;
        this.Song = song;
        this.Artist_Name = artist;
        this.Song_Name = name;
        this.Duration = duration;
        this.ID = id;
    }
    /**
     * Leaves Album_ID null and sets PID.
     */
    songinfo(String song,String album,String artist,String name,int duration,String id,String pl)
    {
        this.Album = album;
        this.Song = song;
        this.Artist_Name = artist;
        this.Song_Name = name;
        this.Duration = duration;
        this.ID = id;
        this.PID = pl;
    }
}
