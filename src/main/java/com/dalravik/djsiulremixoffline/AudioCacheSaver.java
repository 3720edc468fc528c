/*
 * Handles each save request on the IntentService worker thread. It looks up the map
 * AudioCacheService has registered under the intent's file name, writes it to the same-named file
 * in the app's private files folder, and reports SAVED or ERROR by local broadcast with the file
 * name. AudioCacheUpdater reuses its foreground helper.
 */
package com.dalravik.djsiulremixoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a file name to that file of the app's files folder.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.dalravik.djsiulremixoffline.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must soon call startForeground.
     */
    static void startForeground(Service service) {
        // Both services that call this show the same notification id on the audio_cache channel.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, before any intent is handled, so the foreground call follows the start
        // promptly.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        String result = "ERROR";
        // When no map is registered under the name, no file is touched and the result stays ERROR.
        if (cache != null) {
            try {
                // writeTo holds the map's lock for the whole write, so cache changes from other
                // threads wait until it ends.
                cache.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
