/*
 * Loads a playlist file, expands the current playlist with tracks from string-array resources, or
 * saves it, and reports each outcome as a local broadcast. Work runs on the IntentService worker
 * thread, one queued intent at a time, and onHandleIntent dispatches by action to loadPlaylist,
 * the inline expand steps or savePlaylist. Every step records its progress through setStatus, both
 * in a volatile field and in private SharedPreferences, so the static isExpanding-style queries
 * can read it from any context. The playlist that is loaded or expanded goes into a static field
 * that later expand and save requests read. A cancel intent is caught in onStartCommand on the
 * main thread, which flags the running loader or expander before the queue reaches that intent.
 */
package com.dalravik.djsiulremixoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598039519_7a4af36c52_PlaylistManager extends IntentService {

    /**
     * Prefix for action and broadcast names only; the public response extras use a different
     * prefix, so receivers must use the constants rather than build names from getPackagePrefix.
     */
    private static final String packagePrefix = "com.dalravik.djsiulremixoffline.Audioplayer_1598039519_7a4af36c52.PlaylistManager.";

    private static final String ACTION_LOAD_PLAYLIST = packagePrefix + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = packagePrefix + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = packagePrefix + "action.SAVE";
    /**
     * Acted on in onStartCommand; onHandleIntent does nothing when it reaches this action.
     */
    private static final String ACTION_CANCEL = packagePrefix + "action.CANCEL";


    // Response data from the playlist manager
    public static final String EXTRA_PLAYLIST_ID = "com.dalravik.djsiulremixoffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Used both as a request extra, read in onHandleIntent, and as a response extra in every
     * broadcast that names a file.
     */
    public static final String EXTRA_FILENAME = "com.dalravik.djsiulremixoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.dalravik.djsiulremixoffline.PlaylistManager.extra.STATUS";


    // Status related
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalravik.djsiulremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String KEY_PLAYLIST_MANAGER_STATUS = "STATUS";


    // Broadcasts sent by the playlist manager
    public static final String BROADCAST_PLAYLIST_LOADED = packagePrefix + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = packagePrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = packagePrefix + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = packagePrefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR = packagePrefix + "broadcast.ERROR";


    /**
     * Static, so it outlives a single service instance; a failed load or expand leaves the
     * previous value in place.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only in onStartCommand and never cleared, so after a cancel every later load or expand
     * handled by this instance ends as cancelled until the service is recreated.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on every load and every save, so it always refers to the most recent of either.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * @see IntentService
     */
    public Audioplayer_1598039519_7a4af36c52_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1598039519_7a4af36c52_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1598039519_7a4af36c52_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns null whenever the file is stale, missing, failed or cancelled, leaving the reason in
     * status; onHandleIntent tells them apart by checking cancellation first. Example:
     * maxAgeMillisecs 3600000 and a file stamped two hours before now gives age 7200000, which is
     * over the limit, so status becomes STALE and nothing is read.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                loader.open(this, playlistFileName);
                // A cancelled loader that has not failed sets no status here; status stays LOADING
                // until onHandleIntent sees the cancel.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now- loader.timestamp;
                    // A negative age means the stored timestamp is later than now and is treated
                    // as stale too.
                    if (maxAgeMillisecs > 0
                            && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Reads the persisted status, so the result is the last value written by any instance, even
     * after the service has stopped; UNKNOWN if none was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preference file name must match the one in saveStatus.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.dalravik.djsiulremixoffline.Audioplayer_1598039519_7a4af36c52.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null
                && preferences.contains(KEY_PLAYLIST_MANAGER_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPackagePrefix() {
        return packagePrefix;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * A null or empty filename or null playlist skips the save and ends as ERROR_SAVING with an
     * error broadcast; success sets SAVED and sends BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Because status is SAVING while this loader is stored, onDestroy leaves it running
            // instead of cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;

                    // Inform the caller
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * The field is set first, then the value is written with a synchronous commit, so a getStatus
     * call right after returns the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_PLAYLIST_MANAGER_STATUS, status);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only within this app process, so receivers must register
        // through it.
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences
                = getSharedPreferences("com.dalravik.djsiulremixoffline.Audioplayer_1598039519_7a4af36c52.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Carries the current status name, so setStatus must be called before this to tell receivers
     * why the request failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These three checks read persisted state, so they can still report EXPANDING or SAVING after
     * the service has stopped mid-task.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent reaches onHandleIntent, and every
        // broadcast helper relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A loader or expander that is still busy gets cancelled
        if (status != PlaylistStatus.SAVING
                && loader != null) {
            if (loader.isRunning()
                    || loader.isPending()) {
                // The state is set directly, the same way onStartCommand cancels a loader.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning()
                    || expander.isPending()) {
                expander.cancel();
            }
        }

        // The service is no longer used and is being destroyed
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra a load accepts files up to one day old; createLoadIntent's 0
                // disables the check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null
                        && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, so a cancel that arrives
                    // during loader.open or read still ends up as CANCELLED_LOADING rather
                    // than loaded or not-loaded.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Playlist successfully loaded & parsed?
                        if (playlist != null) {
                            // Broadcast updated meta-data
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored only on success, before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // Inform the caller
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the playlist from an earlier load or expand; with none it
                // ends as ERROR_EXPANDING and an error broadcast with no ids.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.id;
                    // Ids of string-array resources; the four arrays are read below and passed to
                    // addTracks together.
                    int filesResId = intent.getIntExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Run the playlist expander
                    Playlist playlist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the original id and title, and the other metadata
                            // is copied onto it next, so the built playlist describes the same
                            // playlist with more tracks.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.author = originalPlaylist.author;
                                playlistExpander.artwork = originalPlaylist.artwork;
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.genre = originalPlaylist.genre;
                                playlist
                                        = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypeStrings)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // This is checked after addTracks() returns, because onStartCommand can cancel
                    // the expander from the main thread while it runs.
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the original playlist, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        // Broadcast updated meta-data
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // The save runs after the EXPANDED broadcast, so status moves from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself for valid input; here it uses whatever
                // playlist the last load or expand stored.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier request is still in onHandleIntent. The cancel intent is then still passed on to
     * super and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels a loader or expander
            // that has not finished.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
