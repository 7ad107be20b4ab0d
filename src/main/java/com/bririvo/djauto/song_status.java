/*
 * Holds a file path, empty at first, and an index that starts at 1.
 */
package com.bririvo.djauto;

public class song_status
{
    String Path = "";
    int index = 1;
}
