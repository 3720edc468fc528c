/*
 * Runs a background service that keeps one active map of audio download items, starts downloads
 * into it, and saves or restores that map under a file name. Requests arrive either as start
 * intents or through the AudioCacheController methods. Downloading, saving, loading and per-file
 * updating run in separate services, and their results come back as local broadcasts to four inner
 * receivers. Those receivers update the active AudioCacheMap and rebroadcast AudioCache events.
 * They also keep activeTaskCount and pendingUrls in step, so the foreground notification is
 * removed and a save is started when the last counted download ends. A static registry lets a map
 * be found again by name, and comparing lastChangeTime with lastSaveTime decides whether a save is
 * due.
 */
package com.dalravik.djsiulremixoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dalravik.djsiulremixoffline.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one active AudioCacheMap at a time in cache, together with the name it is registered under
 * in currentFileName. Selecting another name swaps in a different map instead of clearing the
 * current one, and the two callbacks are moved onto whichever map becomes active.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Builds both callbacks while the service has no context yet; getString and broadcastManager
     * are only reached later, when a callback fires. The map created here has no status listener.
     * onCreate attaches statusListener to it, or replaces the map if it is null or the shared
     * EMPTY_CACHE instance.
     */
    public AudioCacheService()
    {
        currentFileName = "";
        queuedFileName = "";
        // Turns each deletion result reported by a map into a DELETED broadcast carrying key and
        // path, or into an ERROR broadcast whose message names the path that could not be removed.
        deleteListener = new AudioCacheMap.DeleteCallback()
        {
            @Override
            public final void onDeleted(String key, String path, boolean deleted)
            {
                if (deleted) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
        // Every status change stamps lastChangeTime, so hasChangesSinceSave stays true until a
        // save that started later completes. The change is then rebroadcast and, when listener is
        // set, forwarded to it.
        statusListener = new StatusListener()
        {
            @Override
            public final void onStatusChanged(String key, CacheStatus status)
            {
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChange(key, status);
                if (listener != null) {
                    listener.onStatusChanged(key, status);
                }
            }
        };
    }

    /**
     * Set in onCreate. Every event this service emits and every receiver it registers goes through
     * this in-process LocalBroadcastManager, so nothing may be broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheMap cache;
    /**
     * Name the active map is registered and saved under. downloadFile tags each request with it,
     * and the receivers compare event tags against it to decide whether an event belongs to the
     * active map. Empty means no name has been selected yet.
     */
    private String currentFileName;
    /**
     * Name to load once the running save ends; empty means nothing is queued. Each save outcome
     * clears it, and so does a loadCache call for that same name.
     */
    private String queuedFileName;
    /**
     * Name of the save in flight, or empty when there is none. While it is set, startSaver will
     * not start a second save of the same name, and only saver broadcasts carrying this name are
     * acted on.
     */
    private String savingFileName;
    /**
     * Name of the ordinary load in flight, or empty when there is none. loadCache will not start
     * the same load twice while it is set, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR
     * results are only applied when their name matches it.
     */
    private String loadingFileName;
    /**
     * Wall-clock milliseconds of the latest status change, completed load or successful merge.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that completed, not its finish time.
     */
    private long lastSaveTime;
    /**
     * Taken when a save is launched, and copied into lastSaveTime only when that save reports
     * SAVED.
     */
    private long saveStartTime;

    /**
     * Number of counted downloads still running. It is clamped at zero, and reaching zero saves
     * any changes and stops the foreground state. Example: two downloads raise it to 2. The first
     * terminal event lowers it to 1 and the notification stays. The second lowers it to 0, which
     * starts the save and removes the notification.
     */
    private int activeTaskCount;

    /**
     * Optional extra receiver of status changes; statusListener forwards to it only when it is
     * non-null.
     */
    private StatusListener listener;

    private NotificationManager notificationManager;
    /**
     * Created lazily and then reused, so every progress update rewrites the same builder instead
     * of building a new notification from scratch.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URLs that have a download in flight, set to null whenever it would be empty;
     * isPendingDownload therefore checks for null first. Membership decides whether a terminal
     * event for a URL counts against activeTaskCount.
     */
    private Set<String> pendingUrls;

    /**
     * Both callbacks are kept as fields so that switchCache, mergeCache and onCreate can reattach
     * the same instances to whichever map becomes active.
     */
    private AudioCacheMap.DeleteCallback deleteListener;
    private StatusListener statusListener;

    /**
     * Each call adds one to activeTaskCount. downloadFile calls it only once it starts a download.
     */
    private void startForegroundWithNotification(Notification notification)
    {
        activeTaskCount++;
        // Every foreground start and every progress update shares one notification id, so a new
        // download replaces the shown notification rather than adding a second one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getCacheCapacity()
    {
        return 1024;
    }

    /**
     * Process-wide registry from file name to map, created on the first registration. Because it
     * is static, its entries outlive any single service instance. Being a ConcurrentHashMap, it
     * can be read from other threads while entries change.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Null or empty names are ignored. A null map removes the entry rather than storing null,
     * which ConcurrentHashMap would reject. Registering a name again replaces the map stored under
     * it.
     */
    public static void registerCache(String fileName, AudioCacheMap identifiedCache)
    {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (identifiedCache != null) {
                caches.put(fileName, identifiedCache);
            } else {
                caches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is registered under that name.
     */
    public static AudioCacheMap findCache(String fileName)
    {
        AudioCacheMap idCache = null;
        if (fileName != null && fileName.length() > 0 && caches != null) {
            idCache = caches.get(fileName);
        }
        return idCache;
    }

    /**
     * Sets notfound_ followed by the name to true in the private AudioCacheService preferences,
     * the same key that mergeAndDelete reads before requesting a file. apply updates the in-memory
     * preferences at once and writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, for a null map, or while a save of the same name is in
     * flight. The map is registered first so that it can be found by name through findCache.
     * saveStartTime is taken before the save runs, so a change made during the save is newer than
     * the lastSaveTime it later sets.
     */
    private void startSaver(String fileName, AudioCacheMap identifiedCache)
    {
        if (fileName != null && fileName.length() > 0) {
            if (identifiedCache == null) {
                return;
            }
            if (!fileName.equals(savingFileName)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, identifiedCache);
                saveIntent.putExtra("com.dalravik.djsiulremixoffline.extra.FILENAME", fileName);
                savingFileName = fileName;
                saveStartTime = System.currentTimeMillis();
                // ContextCompat starts the saver with startForegroundService on API 26 and later,
                // and with plain startService on older versions.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Activates the map registered under fileName. If none is registered, installs a fresh empty
     * map under that name and starts loading its saved contents. With merge set, the previously
     * active map is merged into the registered one when the two differ. currentFileName changes in
     * both cases, so events tagged with the new name count as current from now on.
     */
    private void switchCache(String fileName, boolean merge)
    {
        AudioCacheMap idCache = findCache(fileName);
        if (idCache == null) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
            // A new map already gets deleteListener through its constructor, so only the status
            // listener has to be attached here.
            cache.listener = statusListener;

            registerCache(fileName, cache);
            loadCache(fileName);
        } else {
            // A registered map may carry callbacks from an earlier service instance or none at
            // all, so both are reattached before it becomes active.
            idCache.deleteCallback = deleteListener;
            idCache.listener = statusListener;
            if (merge && cache != null && idCache != cache) {
                idCache.mergeFrom(cache);
            }
            cache = idCache;
        }

        currentFileName = fileName;
    }

    /**
     * Merges the active map into the map loaded under fileName and keeps the result under
     * currentFileName; the other file is then deleted and retired. Returns false, changing
     * nothing, for an empty name, for the current name, or when nothing is registered under
     * fileName. Example: with current a and merged b, mergeFrom is called on b's map, which
     * becomes cache and is registered as a. Then b's file is deleted, notfound_b is set and entry
     * b is dropped.
     */
    private boolean mergeCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(currentFileName)) {
                AudioCacheMap idCache = findCache(fileName);
                if (idCache != null) {
                    idCache.deleteCallback = deleteListener;
                    idCache.listener = statusListener;
                    if (idCache != cache && cache != null) {
                        idCache.mergeFrom(cache);
                    }
                    cache = idCache;
                    // Registered under the current name, not under fileName, so later saves of
                    // currentFileName write out the merged map.
                    registerCache(currentFileName, cache);
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. Only an existing file is deleted, and the deletion runs
                    // asynchronously.
                    File cacheFile = getFileStreamPath(fileName);
                    String cacheFileName = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                        {
                            @Override
                            public final void onDeleted(boolean deleted)
                            {
                                // the result of deleting the merged file is ignored
                            }
                        });
                        deleter.execute(cacheFileName);
                    }
                    // Marked so that later mergeAndDelete calls for this name stop requesting a
                    // file that no longer exists.
                    markNotFound(this, fileName);
                    // Dropping the old name keeps findCache from returning the merged map under a
                    // name whose file has been removed.
                    if (caches != null) {
                        caches.remove(fileName);
                    }

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Saves the active map under currentFileName only when some change is newer than the start of
     * the last successful save. startSaver still skips an empty name or a save that is already
     * running.
     */
    private void saveIfChanged()
    {
        if (hasChangesSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    private AudioCacheMap getCache()
    {
        return cache;
    }

    /**
     * Sent by downloadFile when a usable cached copy exists, in place of the DOWNLOADING and
     * DOWNLOADED pair.
     */
    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalravik.djsiulremixoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalravik.djsiulremixoffline.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.dalravik.djsiulremixoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status travels as the enum's name, so receivers get a String rather than a CacheStatus
     * value.
     */
    private void broadcastStatusChange(String filename, CacheStatus status)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalravik.djsiulremixoffline.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalravik.djsiulremixoffline.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.dalravik.djsiulremixoffline.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond a save started counts
     * as saved. Example: a save starts at 100, a change comes at 150, and SAVED arrives at 200.
     * lastSaveTime becomes 100, and since 150 > 100 another save is still due.
     */
    private boolean hasChangesSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once with the audio_cache channel id that onCreate creates on API 26 and later. It is
     * ongoing, so the user cannot dismiss it, and alert-once, so repeated progress updates stay
     * silent.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");

            notificationBuilder
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns the part after the last '/', or after the last backslash only when there is no '/'.
     * A name without separators is returned unchanged, and null gives an empty string. Examples:
     * /sdcard/x/song.mp3 gives song.mp3, C:\a\b.ogg gives b.ogg, and a\b/c gives c.
     */
    static String fileNameOf(String fileName)
    {
        if (fileName == null) {
            return "";
        } else {
            int lastSlashPosition = fileName.lastIndexOf('/');
            if (lastSlashPosition < 0) {
                lastSlashPosition = fileName.lastIndexOf('\\');
            }
            if (lastSlashPosition >= 0) {
                fileName = fileName.substring(lastSlashPosition + 1);
            }
            return fileName;
        }
    }

    /**
     * Unlike saveIfChanged, starts a save whether or not anything changed.
     */
    private void saveCache(String fileName)
    {
        startSaver(fileName, getCache());
    }

    /**
     * Starts the loader for a non-empty name unless a load of that same name is already in flight;
     * its results arrive at AudioCacheLoaderReceiver. The loader is started with plain
     * startService, while the saver and the updater are started as foreground services.
     */
    final void loadCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.dalravik.djsiulremixoffline.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loadIntent);
            // A direct load of the queued name fulfils the queue, so the queue is cleared to stop
            // the same load running again after the next save ends.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Creates the set on first use. Adding a URL that is already present changes nothing, so a URL
     * is tracked once however many DOWNLOADING events arrive for it.
     */
    private void trackPendingUrl(String url)
    {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Broadcast receivers
    //
    ///////////////////////////////////////////////////////////////////////////

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Turns FileDownloader events into updates of the active map and AudioCache broadcasts. An
         * event is applied to the active map when its tag equals currentFileName or when the
         * active map already holds the URL. A DOWNLOADED event with another tag is also passed to
         * AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.AUDIO_CACHE_FILENAME");
            // True only for events tagged with the active map's name. downloadFile tags each
            // request with currentFileName when the request starts, so after a switch, downloads
            // started earlier are no longer current.
            boolean isCurrent = filename != null && filename.equals(currentFileName);
            if ("com.dalravik.djsiulremixoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.TO_PATH");

                        cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        // Tracking the URL here makes later terminal events for it count against
                        // activeTaskCount even when their tag is no longer current.
                        trackPendingUrl(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.dalravik.djsiulremixoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.TO_PATH");

                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dalravik.djsiulremixoffline.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is sent as soon as the download finishes. A
                        // PendingIntent that has been cancelled is skipped without error.
                        if (autoplay) {
                            PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.dalravik.djsiulremixoffline.extra.AUTOPLAY_INTENT");
                            if (pendingAutoplayIntent != null) {
                                try {
                                    pendingAutoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URL leaves pendingUrls below, because afterwards
                        // isPendingDownload would return false and a download started under an
                        // older name would never be subtracted from activeTaskCount.
                        boolean countsAsCached = isCurrent || isPendingDownload(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads this service counted are subtracted. The clamp keeps
                        // extra events from pushing the count below zero. At zero, unsaved changes
                        // are saved, and stopForeground(true) also removes the notification.
                        if (countsAsCached) {
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the active map held the URL. A finished download tagged
                    // with another name is forwarded, so the map kept under that name can record
                    // it.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.TO_PATH");

                        if (filename != null && filename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            // All original extras are copied first, so values such as AUTOPLAY
                            // travel along. The AUDIO_CACHE_FILENAME, KEY and PATH extras are put
                            // afterwards and override any copied extras with the same keys.
                            Intent updaterIntent = new Intent("com.dalravik.djsiulremixoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.dalravik.djsiulremixoffline.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.dalravik.djsiulremixoffline.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.dalravik.djsiulremixoffline.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.dalravik.djsiulremixoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.dalravik.djsiulremixoffline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dalravik.djsiulremixoffline.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.TO_PATH");
                        // Only the last path segment is shown, through fileNameOf; when no path is
                        // given, the text is left empty.
                        String displayName = toPath != null ? fileNameOf(toPath) : "";

                        // Byte counts are cast to int for setProgress. Example: a total of
                        // 8,000,000 with progress 2,000,000 draws a quarter-full bar. Using the
                        // foreground notification's id updates that notification in place.
                        Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.dalravik.djsiulremixoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        // Unlike DOWNLOADED, no AudioCache broadcast is sent here, and the URL is
                        // removed from pendingUrls only for counted downloads.
                        cache.setStatus(fromUri, CacheStatus.CANCELLED);
                        boolean countsAsCached = isCurrent || isPendingDownload(fromUri);
                        if (countsAsCached) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.dalravik.djsiulremixoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        // A non-empty message from the downloader is relayed; otherwise the
                        // generic broadcastError is sent. The bookkeeping that follows matches the
                        // CANCELLED case.
                        cache.setStatus(fromUri, CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // the message is sent in the FILE extra
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dalravik.djsiulremixoffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dalravik.djsiulremixoffline.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean countsAsCached = isCurrent || isPendingDownload(fromUri);
                        if (countsAsCached) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the in-flight save on SAVED, CANCELLED or ERROR when the event names savingFileName;
     * events for any other name are ignored. Each of the three outcomes clears savingFileName, so
     * a new save of that name can start, and then loads the queued name if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalravik.djsiulremixoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime, to the time that save started, so
                    // changes made during it or before a cancelled or failed save stay pending.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // A queued load is started only here, once the save has ended, whatever its
                    // outcome.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.dalravik.djsiulremixoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.dalravik.djsiulremixoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. An ordinary load is accepted only for the currently selected name
     * and is merged with the active map, while a merge-and-delete load goes to mergeCache.
     * FILE_NOT_FOUND and ERROR clear loadingFileName only for ordinary loads of the tracked name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalravik.djsiulremixoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalravik.djsiulremixoffline.extra.MERGE_AND_DELETE", false);
                if (fileName != null && fileName.length() > 0) {
                    // Merge loads come from mergeAndDelete. A successful merge stamps
                    // lastChangeTime, so the combined map counts as unsaved and will be written by
                    // the next saveIfChanged.
                    if (mergeAndDelete) {
                        if (mergeCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A load that finishes after another name has been selected is not
                        // applied, so it cannot replace the map now in use.
                        if (fileName.equals(currentFileName)) {
                            // With merge set, the map active during the load is merged into the
                            // map registered for this name, when the two differ, before that map
                            // becomes active.
                            switchCache(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            if ("com.dalravik.djsiulremixoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.dalravik.djsiulremixoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalravik.djsiulremixoffline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing file for a merge is recorded so mergeAndDelete stops requesting
                    // it. No error is broadcast in that case.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("com.dalravik.djsiulremixoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalravik.djsiulremixoffline.extra.MERGE_AND_DELETE", false);
                // A failed merge load is ignored, because nothing was changed for it.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with another name. Only keys in pendingUrls affect activeTaskCount. SAVED
     * rebroadcasts DOWNLOADED for every key, pending or not.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalravik.djsiulremixoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dalravik.djsiulremixoffline.extra.AUTOPLAY", false);
                    // Autoplay is handled here for the forwarded download, just as the downloader
                    // branch handles it for the active map.
                    if (autoplay) {
                        PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.dalravik.djsiulremixoffline.extra.AUTOPLAY_INTENT");
                        if (pendingAutoplayIntent != null) {
                            try {
                                pendingAutoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A pending key means the download was counted when it started, so it is
                    // removed from pendingUrls and subtracted here exactly once.
                    if (isPendingDownload(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // A cancelled update only does the bookkeeping; no AudioCache broadcast is sent.
            if ("com.dalravik.djsiulremixoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A failed update does the same bookkeeping as a cancelled one and sends no broadcast.
            if ("com.dalravik.djsiulremixoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // File download
    //
    ///////////////////////////////////////////////////////////////////////////

    public final boolean downloadFile(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Returns true when a download is already pending, when a cached copy is used, or when a
        // new download starts. Returns false for a missing map, an empty URL, or unavailable
        // storage. A pending URL is answered first, so a repeated request never starts a second
        // download or counts twice.
        if (isPendingDownload(from)) {
            return true;
        }

        // The empty content text clears any file name that an earlier progress update left on the
        // shared builder.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cache == null) {
            return false;
        }
        if (from == null || from.length() <= 0) {
            return false;
        }
        // Without overwrite, a cached entry is reused only if its file still exists. If the file
        // is gone, the request falls through and downloads again.
        if (!overwrite && cache.isCached(from)) {
            String path = cache.getPath(from);
            File file = new File(path);
            boolean useCached = file.exists();
            if (useCached) {
                cache.setStatus(from, CacheStatus.READY);
                broadcastAlreadyInCache(from, path);
                return true;
            }
        }

        // When storage is unavailable, false is returned and the item's status is left unchanged.
        if (StorageChecker.isAvailable()) {
            cache.setStatus(from, CacheStatus.QUEUED);
            // The map's directory is created on demand; mkdirs returns false without throwing when
            // the directory already exists.
            File rootDir = new File(cache.getDirectory());
            rootDir.mkdirs();
            // A fresh temp path is stored in the map first, so TO_PATH below reads it back through
            // getPath.
            String tempPath = cache.newTempPath(from);
            cache.setSavePath(from, tempPath);
            Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            downloaderIntent.putExtra("com.dalravik.djsiulremixoffline.extra.FROM_URI", from);
            downloaderIntent.putExtra("com.dalravik.djsiulremixoffline.extra.TO_PATH", cache.getPath(from));
            downloaderIntent.putExtra("com.dalravik.djsiulremixoffline.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra("com.dalravik.djsiulremixoffline.extra.AUTOPLAY", autoplay);
            // The tag lets the receivers decide later whether the result belongs to the map that
            // was active when the download started.
            downloaderIntent.putExtra("com.dalravik.djsiulremixoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloaderIntent.putExtra("com.dalravik.djsiulremixoffline.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloaderIntent.putExtra("com.dalravik.djsiulremixoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            downloaderIntent.putExtra("com.dalravik.djsiulremixoffline.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.dalravik.djsiulremixoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // The foreground start raises activeTaskCount before the downloader is launched, and
            // the URL is tracked afterwards. The terminal event for this URL is then counted
            // against activeTaskCount.
            startForegroundWithNotification(notification);
            startService(downloaderIntent);
            trackPendingUrl(from);
            return true;
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Broadcasting
    //
    ///////////////////////////////////////////////////////////////////////////

    private void broadcastSaved(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalravik.djsiulremixoffline.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalravik.djsiulremixoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by save and load cancellations; the FILENAME extra alone does not tell which kind of
     * operation ended.
     */
    void broadcastCancelled(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalravik.djsiulremixoffline.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalravik.djsiulremixoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastLoaded(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalravik.djsiulremixoffline.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalravik.djsiulremixoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic ERROR with an empty FILE extra, used when there is no message; receivers cannot tell
     * from it which file failed.
     */
    void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalravik.djsiulremixoffline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalravik.djsiulremixoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Same ERROR action as broadcastError, but the key goes in FILE and the text in ERROR_MESSAGE.
     * The downloader error path instead puts its message in FILE.
     */
    void broadcastErrorMessage(String fileName, String errorMessage)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalravik.djsiulremixoffline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalravik.djsiulremixoffline.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.dalravik.djsiulremixoffline.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloading(String from, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalravik.djsiulremixoffline.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalravik.djsiulremixoffline.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.dalravik.djsiulremixoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String from, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalravik.djsiulremixoffline.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalravik.djsiulremixoffline.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.dalravik.djsiulremixoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(String from, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalravik.djsiulremixoffline.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalravik.djsiulremixoffline.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.dalravik.djsiulremixoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Service context
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the intent action. START and SET_ITEM only keep the service started, and
        // unknown actions are ignored. START_NOT_STICKY means the system does not recreate the
        // service with a null intent after killing it.
        String action = intent.getAction();

        if (action.equals("com.dalravik.djsiulremixoffline.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.dalravik.djsiulremixoffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.FILENAME");
            // A missing or empty name falls back to currentFileName. If that is empty too,
            // startSaver receives an empty name and does nothing.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED the save happens only when hasChangesSinceSave is true; without
            // it the map is saved even when unchanged.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dalravik.djsiulremixoffline.extra.ONLY_IF_CHANGED", false);
            boolean doSave = !onlyIfChanged || hasChangesSinceSave();

            if (doSave) {
                saveCache(fileName);
            }
        } else if (action.equals("com.dalravik.djsiulremixoffline.AudioCache.action.LOAD_CACHE")) {
            // Falls back to currentFileName in the same way as SAVE_CACHE; an empty result makes
            // loadCache do nothing.
            String fileName = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            loadCache(fileName);
        } else if (action.equals("com.dalravik.djsiulremixoffline.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.dalravik.djsiulremixoffline.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalravik.djsiulremixoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalravik.djsiulremixoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalravik.djsiulremixoffline.extra.AUTOPLAY_INTENT");
            // The result of downloadFile is dropped here; callers learn the outcome only through
            // broadcasts.
            downloadFile(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dalravik.djsiulremixoffline.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.dalravik.djsiulremixoffline.extra.FROM_URI");
            deleteCachedFile(from);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind rather than onBind when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Sets up the broadcast manager, the notification channel, the active map and the four
     * receivers before any command is handled. Each receiver is created and registered only while
     * its field is still null.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The audio_cache id matches the one
        // getNotificationBuilder uses. The channel has low importance and is hidden on the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Keeps the constructor's map unless it is missing or the shared EMPTY_CACHE instance,
        // then attaches statusListener, which the constructor did not set.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
        }
        cache.listener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.dalravik.djsiulremixoffline.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.dalravik.djsiulremixoffline.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.dalravik.djsiulremixoffline.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.dalravik.djsiulremixoffline.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.dalravik.djsiulremixoffline.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter savedFilter = new IntentFilter("com.dalravik.djsiulremixoffline.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.dalravik.djsiulremixoffline.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.dalravik.djsiulremixoffline.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, savedFilter);
                // Registering the saver receiver resets savingFileName, so no save counts as in
                // flight when the service starts.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter("com.dalravik.djsiulremixoffline.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.dalravik.djsiulremixoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.dalravik.djsiulremixoffline.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.dalravik.djsiulremixoffline.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadedFilter);
                // Resets loadingFileName in the same way, so a new load of any name can start.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter savedFilter = new IntentFilter("com.dalravik.djsiulremixoffline.AudioCacheUpdater.broadcast.SAVED");
            savedFilter.addAction("com.dalravik.djsiulremixoffline.AudioCacheUpdater.broadcast.CANCELLED");
            savedFilter.addAction("com.dalravik.djsiulremixoffline.AudioCacheUpdater.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, savedFilter);
            }
        }
    }

    /**
     * Receivers are removed first, then unsaved changes are saved before the map is dropped. When
     * a save does start, startSaver has registered the map by name, so findCache can still reach
     * it after cache is cleared.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            // Detaching both callbacks keeps a map that stays in the static registry from calling
            // back into this destroyed service.
            cache.listener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Exposed API
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final boolean download(String from)
    {
        // A plain download without overwrite and without autoplay.
        return downloadFile(from, false, false, null);
    }

    @Override
    public final void setItemFlag(String from, boolean value)
    {
        // This setter and the ones below do nothing once onDestroy has cleared cache.
        if (cache != null) {
            cache.setFlag(from, value);
        }
    }

    @Override
    public final void setItemStatus(String from, CacheStatus status)
    {
        if (cache != null) {
            cache.setStatus(from, status);
        }
    }

    @Override
    public final void setItemProgress(String from, int progress)
    {
        if (cache != null) {
            cache.setProgress(from, progress);
        }
    }

    @Override
    public final void setItemProgressStatus(String from, int progress, CacheStatus status)
    {
        if (cache != null) {
            cache.setProgressStatus(from, progress, status);
        }
    }

    @Override
    public final void cancelDownload(String from)
    {
        // Only QUEUED or DOWNLOADING items are cancelled. The request goes to FileDownloader
        // tagged with the current name. A resulting CANCELLED broadcast is handled by
        // FileDownloaderReceiver, which updates activeTaskCount and pendingUrls.
        if (cache != null) {
            if (from != null && from.length() > 0) {
                CacheStatus status = cache.getStatus(from);
                if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.dalravik.djsiulremixoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.dalravik.djsiulremixoffline.extra.FROM_URI", from);
                    intent.putExtra("com.dalravik.djsiulremixoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.dalravik.djsiulremixoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);

                    startService(intent);
                }
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(String fileName)
    {
        // Returns true once storage is available and the item is cached, before any asynchronous
        // delete has finished and even when the cached path is empty; in every other case it
        // returns false. A missing file counts as already deleted.
        if (cache != null) {
            if (fileName != null && fileName.length() > 0) {
                if (StorageChecker.isAvailable()) {
                    if (cache.isCached(fileName)) {
                        final String cachePath = cache.getPath(fileName);
                        if (cachePath != null && cachePath.length() > 0) {
                            File cacheFile = new File(cachePath);
                            if (cacheFile.exists()) {
                                final AudioCacheMap deletedFrom = cache;
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                                {
                                    @Override
                                    public final void onDeleted(boolean deleted)
                                    {
                                        if (deleted) {
                                            // The callback runs after the delete finishes, and
                                            // updates the map the file was deleted from even if
                                            // the service has since switched maps or been destroyed.
                                            deletedFrom.setFlag(fileName, false);
                                            deletedFrom.setStatus(fileName, CacheStatus.READY);
                                            broadcastDeleted(fileName, cachePath);
                                        } else {
                                            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, cachePath));
                                        }
                                    }
                                });
                                deleter.execute(cachePath);
                            } else {
                                // With no file on disk, the flag and status are reset at once,
                                // without a DELETED broadcast.
                                cache.setFlag(fileName, false);
                                cache.setStatus(fileName, CacheStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String fileName)
    {
        // After onDestroy these getters return neutral values: CacheItem.empty(), false or an
        // empty string.
        if (cache != null) {
            return cache.getItem(fileName);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasCacheItem(String fileName)
    {
        if (cache != null) {
            return cache.hasItem(fileName);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String from)
    {
        if (cache != null) {
            return cache.isCached(from);
        } else {
            return false;
        }
    }

    @Override
    public final String getCachedPath(String from)
    {
        if (cache != null) {
            return cache.getPath(from);
        } else {
            return "";
        }
    }

    @Override
    public final String getCacheFileName(String from)
    {
        if (cache != null) {
            return cache.getFileName(from);
        } else {
            return "";
        }
    }

    @Override
    public final String getCacheDirectory()
    {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    final boolean isPendingDownload(String fromUri)
    {
        // Returns false for a null URL or when no download is pending at all.
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    @Override
    public final void mergeAndDelete(String fileName)
    {
        // Skips names already marked not found and the current name; otherwise it asks the loader
        // for a merge load, and mergeCache handles the LOADED result. Unlike loadCache, this does
        // not set loadingFileName, so merge loads never block ordinary loads or get blocked by
        // them.
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound) {
                if (!fileName.equals(currentFileName)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.dalravik.djsiulremixoffline.extra.FILENAME", fileName);
                    loadIntent.putExtra("com.dalravik.djsiulremixoffline.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

    @Override
    public final void selectCache(String fileName)
    {
        // Selecting the current name again changes nothing. When no name has been selected yet,
        // the map in use is merged into the selected one so earlier items are kept. Otherwise the
        // current map is registered and saved under its own name, and the new one is switched in
        // without merging. Example: going from a to b saves a in the background while b is found
        // or loaded.
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    // already selected
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                registerCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            // Also reached when cache is null, in which case the old map is neither registered nor
            // saved.
            switchCache(fileName, false);
        }
    }
}
