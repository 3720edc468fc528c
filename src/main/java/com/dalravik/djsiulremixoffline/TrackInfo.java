/*
 * Four public tag strings, set field by field, each null until set.
 */
package com.dalravik.djsiulremixoffline;

/**
 * A track's tags.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String genre;
    public String year;
}
