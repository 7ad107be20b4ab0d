/*
 * Carries one track's title, album, artist, total and current length, file path and album id, plus
 * its art, and is what flip_album_frag puts into MainActivity.display when an album starts
 * playing.
 */
package com.bririvo.djauto;

// Song name  =  info.Song , album = info.Album, Art = getart, Duration = info.Total_Duration
public class displayinfo {


    String Song;
    String Album;
    String Artist;
    int Total_Duration;
    int Current_Duration;
    String Path;
    String Album_ID;
    String Art;

    displayinfo(String song, String album,String artist, int total_duration,int current_duration, String path, String album_id)
    {
        Song=song;
        Album=album;
        Artist=artist;
        Total_Duration=total_duration;
        Current_Duration=current_duration;
        Path=path;
        Album_ID=album_id;
        // Art is fetched by album id during construction and is not refreshed if Album_ID is
        // changed later.
        Art= MainActivity.getart(Album_ID);

    }


    /**
     * Leaves every string null and both durations 0.
     */
    displayinfo()
    {

    }

}
