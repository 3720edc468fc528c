package com.dalravik.djsiulremixoffline;

/**
 * One track of the audio cache: where its file is, whether that file is complete (flag), and the
 * state and progress of its download.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean flag;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    /** An item for a track the cache does not hold. */
    public static CacheItem empty() {
        // All defaults: empty path, flag false, status READY, progress 0.
        return new CacheItem();
    }
}
