/*
 * Receives a cache entry's key together with its new CacheStatus.
 */
package com.dalravik.djsiulremixoffline;

import com.dalravik.djsiulremixoffline.CacheItem.CacheStatus;

public interface StatusListener {

    void onStatusChanged(String key, CacheStatus status);
}
