/*
 * Operations a client bound to AudioCacheService calls, keyed mostly by a track's address;
 * AudioPlayerActivity selects its cache once connected, then asks per track whether it is cached
 * and downloads or deletes it.
 */
package com.dalravik.djsiulremixoffline;

import com.dalravik.djsiulremixoffline.CacheItem.CacheStatus;

/**
 * What a client bound to AudioCacheService may ask of it.
 */
public interface AudioCacheController {

    boolean download(String from);

    void setItemFlag(String from, boolean value);

    void setItemStatus(String from, CacheStatus status);

    void setItemProgress(String from, int progress);

    void setItemProgressStatus(String from, int progress, CacheStatus status);

    void cancelDownload(String from);

    /**
     * AudioPlayerActivity passes a track's address here, the same key it gives to download and
     * isCached.
     */
    boolean deleteCachedFile(String fileName);

    CacheItem getCacheItem(String fileName);

    boolean hasCacheItem(String fileName);

    boolean isCached(String from);

    String getCachedPath(String from);

    String getCacheFileName(String from);

    String getCacheDirectory();

    void mergeAndDelete(String fileName);

    /**
     * Called on connecting with the section id plus ".cache", before any per-track question.
     */
    void selectCache(String fileName);
}
