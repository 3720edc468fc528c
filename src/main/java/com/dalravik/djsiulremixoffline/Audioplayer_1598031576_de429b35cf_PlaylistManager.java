/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from the current one plus string-array resources, and SAVE writes the current
 * playlist to a file. Each step records its progress through setStatus, which keeps the status in
 * a volatile field and commits it to SharedPreferences, so static queries such as isLoading can
 * read it from other components. Results go out as local broadcasts, and a loaded or expanded
 * playlist becomes the process-wide current playlist just before its broadcast is sent. CANCEL is
 * acted on in onStartCommand on the main thread, which flags the loader and expander that the
 * worker thread checks.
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

public class Audioplayer_1598031576_de429b35cf_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and static caller in the process; the loaded and expanded broadcast
     * helpers replace it through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread. The loader field holds whichever loader was created
     * last, by a load or by a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared, so later LOAD and EXPAND intents on this instance
     * are reported as cancelled once they reach their cancel checks.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1598031576_de429b35cf_PlaylistManager() {
        super("Audioplayer_1598031576_de429b35cf_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which loadPlaylist treats as no age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.dalravik.djsiulremixoffline.Audioplayer_1598031576_de429b35cf.PlaylistManager.action.LOAD", null, context, Audioplayer_1598031576_de429b35cf_PlaylistManager.class);
        loadIntent.putExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Stores the new loader in the field first so a CANCEL from onStartCommand can reach it.
     * Returns null for a stale, missing or failed file, leaving STALE, NOT_FOUND or ERROR_LOADING
     * as the status for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age runs from the loader's timestamp to the moment before open. Example:
                    // maxAge 86400000 and a timestamp 3600000 before startTime gives age 3600000,
                    // accepted as FRESH; a timestamp after startTime gives a negative age and is
                    // STALE.
                    long age = startTime - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // Reads only after a clean open that was not cancelled; a cancelled
                        // open returns null without changing status.
                        playlist = loader.read(this);
                        // FRESH is recorded and AudioService notified whatever read returns; a
                        // null result still ends in a PLAYLIST_NOT_LOADED broadcast from
                        // onHandleIntent.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status last committed by setStatus from any instance, or UNKNOWN if none was
     * ever stored. PlaylistStatus.valueOf throws IllegalArgumentException if the stored text names
     * no constant.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.dalravik.djsiulremixoffline.Audioplayer_1598031576_de429b35cf.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Matches the start of this class's action and broadcast strings; the extra keys use a
     * different prefix without the Audioplayer_1598031576_de429b35cf part.
     */
    public static String getPrefix() {
        return "com.dalravik.djsiulremixoffline.Audioplayer_1598031576_de429b35cf.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; an IOException from
     * save falls through to the same error path, while success broadcasts PLAYLIST_SAVED and
     * returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL during a save flags this saving loader rather
            // than an earlier load's.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion all three
     * queries return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, because onHandleIntent's broadcast helpers use it for every intent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running loader cancelled unless a save is in progress, so destroying
        // the service mid-save does not flag the saving loader; a pending or running expander is
        // cancelled either way.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Playlist newExpandedPlaylist = null;
        if (workIntent != null) {
            String action = workIntent.getAction();
            if ("com.dalravik.djsiulremixoffline.Audioplayer_1598031576_de429b35cf.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.FILENAME");
                // Falls back to 86400000 ms, one day, only when the extra is absent.
                long maxAge = workIntent.getLongExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Checked after the load, so a cancel that arrives while the file is read
                // overrides a successful result; the expander is checked too because the field
                // persists from an earlier EXPAND on this instance.
                if (cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loadedPlaylist != null) {
                    broadcastPlaylistLoaded(filename, loadedPlaylist);
                    return;
                } else {
                    broadcastPlaylistNotLoaded(filename);
                    return;
                }
            } else if ("com.dalravik.djsiulremixoffline.Audioplayer_1598031576_de429b35cf.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from the static current playlist, so a LOAD or earlier EXPAND must
                // have set it; otherwise ERROR_EXPANDING is broadcast with no filename or id.
                Playlist orgPlaylist = getCurrentPlaylist();
                if (orgPlaylist != null) {
                    String playlistId = orgPlaylist.id;
                    // Each resource ID defaults to 0 when its extra is absent, so callers must
                    // pass all four arrays handed to addTracks.
                    int filesResId = workIntent.getIntExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = workIntent.getIntExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = workIntent.getIntExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = workIntent.getIntExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = workIntent.getStringExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.FILENAME");
                    // A null filename is not equal to the empty string, so it still allows saving
                    // and savePlaylist then rejects it. Example: FILENAME absent and
                    // SAVE_AFTER_EXPANDING true gives EXPANDED followed by ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && workIntent.getBooleanExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orgPlaylist.id);
                        return;
                    } else if (orgPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(orgPlaylist.id, orgPlaylist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the original playlist's metadata onto the expander before
                                // the new playlist is built.
                                this.expander.description = orgPlaylist.description;
                                this.expander.artwork = orgPlaylist.artwork;
                                this.expander.author = orgPlaylist.author;
                                this.expander.genre = orgPlaylist.genre;
                                newExpandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // When no expander was ever created, this branch is taken and reports
                    // ERROR_EXPANDING, since newExpandedPlaylist is still null.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (newExpandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the original playlist before
                            // broadcastPlaylistExpanded makes the expanded one current.
                            AudioService.onPlaylistExpanded(orgPlaylist);
                            broadcastPlaylistExpanded(newExpandedPlaylist);
                            if (saveAfterExpanding) {
                                savePlaylist(newExpandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if ("com.dalravik.djsiulremixoffline.Audioplayer_1598031576_de429b35cf.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is recorded before savePlaylist checks its arguments, so an invalid save
                // shows SAVING briefly before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), workIntent.getStringExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.dalravik.djsiulremixoffline.Audioplayer_1598031576_de429b35cf.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int additionalFlags, int startId) {
        if (intent != null && "com.dalravik.djsiulremixoffline.Audioplayer_1598031576_de429b35cf.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, additionalFlags, startId);
    }

    /**
     * Keeps the field for the broadcast helpers and onDestroy, and persists the value so the
     * static status queries see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalravik.djsiulremixoffline.Audioplayer_1598031576_de429b35cf.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // Set before sending so a receiver calling getCurrentPlaylist already sees the expanded
        // playlist.
        setCurrentPlaylist(expandedPlaylist);
        broadcastIntent.putExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status name with whichever of filename and playlist id are non-null, so
     * receivers tell the kind of failure apart by status rather than by action.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dalravik.djsiulremixoffline.Audioplayer_1598031576_de429b35cf.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djsiulremixoffline.Audioplayer_1598031576_de429b35cf.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        // Set before sending so a receiver calling getCurrentPlaylist already sees the loaded
        // playlist.
        setCurrentPlaylist(loadedPlaylist);
        intent.putExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djsiulremixoffline.Audioplayer_1598031576_de429b35cf.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djsiulremixoffline.Audioplayer_1598031576_de429b35cf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers learn why
        // nothing was loaded.
        intent.putExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.dalravik.djsiulremixoffline.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String statusKey, PlaylistStatus statusToSave) {
        SharedPreferences savedPlaylistsPreferences = getSharedPreferences("com.dalravik.djsiulremixoffline.Audioplayer_1598031576_de429b35cf.PlaylistManager", Context.MODE_PRIVATE);
        if (savedPlaylistsPreferences != null) {
            SharedPreferences.Editor editor = savedPlaylistsPreferences.edit();
            if (editor != null) {
                editor.putString(statusKey, statusToSave.name());
                // commit writes synchronously, so the stored status is persisted before the
                // broadcast that follows the setStatus call.
                editor.commit();
            }
        }
    }
}
