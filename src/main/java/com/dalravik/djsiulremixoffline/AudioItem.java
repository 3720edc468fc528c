package com.dalravik.djsiulremixoffline;

/**
 * One track of a playlist: path is the track's address, type its track type.
 */
public class AudioItem {

    public final String title;
    public final String description;
    /**
     * Also the track's key in the audio cache and the address its info request uses.
     */
    public final String path;
    public final String type;

    public AudioItem(String title, String description, String path, String type) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.type = type;
    }
}
