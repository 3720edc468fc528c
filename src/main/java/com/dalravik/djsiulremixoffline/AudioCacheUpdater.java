/*
 * Handles only SET_DOWNLOADED, on the worker thread: given a cache file name, a track key and a
 * saved path, it marks the key as downloaded with that path and writes the map to the file. A map
 * already registered with AudioCacheService is changed in place, so its status listener hears of
 * it; otherwise the file is read, or an empty map made, at the service's capacity. SAVED or ERROR
 * goes out by local broadcast with all of the request's extras.
 */
package com.dalravik.djsiulremixoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalravik.djsiulremixoffline.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the map registered
 * under that name, else the file's own contents, is marked and written back.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.dalravik.djsiulremixoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.dalravik.djsiulremixoffline.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.KEY");
        String path = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.PATH");
        String result = "ERROR";
        // Any other action, a null or empty file name, or a null key or path gives ERROR with
        // nothing read or written; an empty key or path passes.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && fileName != null && fileName.length() > 0 && key != null && path != null) {
            try {
                AudioCacheMap cache = AudioCacheService.findCache(fileName);
                File file = getFileStreamPath(fileName);
                if (cache == null) {
                    // A map read here is never registered with the service, so it is dropped after
                    // the write.
                    cache = file.isFile() ? AudioCacheMap.readFrom(file, AudioCacheService.getCacheCapacity())
                            : new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
                // The path is set before flag and status, so a status listener on a registered map
                // already finds it.
                cache.setSavePath(key, path);
                cache.setFlag(key, true);
                cache.setStatus(key, CacheStatus.DOWNLOADED);
                cache.writeTo(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so receivers get back the file name, key and
        // path to match the answer to their request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
