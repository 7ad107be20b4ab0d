/*
 * Plain holder for one album's name, image, track count and id, filled once by its package-private
 * constructor.
 */
package com.bririvo.djauto;

public class album_info {
    String Name;
    String IMG;
    int Tracks;
    String ID;

    album_info(String name, String img, int tracks, String id)
    {
        Name=name;
        IMG=img;
        Tracks=tracks;
        ID=id;
    }
}
