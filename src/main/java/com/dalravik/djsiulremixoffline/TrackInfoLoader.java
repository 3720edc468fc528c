/*
 * Reads the tags of one path and reports them through Callback. Callbacks run on whichever thread
 * runs run(): the named thread started by start(), or the caller's thread when run() is invoked
 * directly. A volatile flag set by cancel() is checked before each callback, so a cancelled load
 * stays silent even though extraction still runs to its end.
 */
package com.dalravik.djsiulremixoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a track's tags off the main thread. Where the source can't be opened it reports status
 * -1, where the tags can't be read -3, and then an empty result.
 */
public class TrackInfoLoader implements Runnable {

    public interface Callback {
        void onTrackInfo(TrackInfo info);

        void onStatus(String message, int code);
    }

    private final String path;
    private final Callback callback;
    private volatile boolean cancelled;

    public TrackInfoLoader(String path, Callback callback) {
        this.path = path;
        this.callback = callback;
    }

    public void start() {
        new Thread(this, "TrackInfoLoader").start();
    }

    /** No callback is called after this. */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        TrackInfo info = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty. A throw here skips the whole inner block, so info stays
            // null and the code reported is -1.
            retriever.setDataSource(path, new HashMap<String, String>());
            try {
                info = new TrackInfo();
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            } catch (RuntimeException e) {
                // Discards a partly filled TrackInfo, so the later onTrackInfo gets null, just as
                // for a source that couldn't be opened.
                info = null;
                status(e.getMessage(), -3);
            }
        } catch (RuntimeException e) {
            status(e.getMessage(), -1);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing was opened
            }
        }
        // Reached on success and on both failures, so each status report is followed by
        // onTrackInfo(null).
        if (!cancelled) {
            callback.onTrackInfo(info);
        }
    }

    private void status(String message, int code) {
        if (!cancelled) {
            // Falls back to the path when the exception carries no message.
            callback.onStatus(message != null ? message : path, code);
        }
    }
}
