/*
 * Runs each load request on the IntentService worker thread, one intent at a time. It reads the
 * named file's JSON into a map sized by the service's capacity, hands it to AudioCacheService, and
 * then reports LOADED, FILE_NOT_FOUND or ERROR by a local broadcast that carries the file name and
 * the request's merge flag.
 */
package com.dalravik.djsiulremixoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's files folder into a new AudioCacheMap and registers it with
 * AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.dalravik.djsiulremixoffline.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.dalravik.djsiulremixoffline.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.dalravik.djsiulremixoffline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Stays ERROR for a null or empty name and for a file that cannot be read or parsed, since
        // readFrom turns JSON and status-name errors into IOException.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            File file = getFileStreamPath(fileName);
            if (!file.isFile()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    // A file holding more entries than the capacity loses its eldest entries while
                    // being read, and their saved files are deleted.
                    AudioCacheService.registerCache(fileName, AudioCacheMap.readFrom(file, AudioCacheService.getCacheCapacity()));
                    result = "LOADED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // Passed back unchanged, false when the request had none, so the requester gets its own
        // flag with the answer.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
