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

/**
 * Service that loads, expands and saves playlists in the background.
 * Operations are requested via the startService() method
 * with an Intent containing a command action, and any required parameters.
 * As a service, it allows Activities to start operations,
 * then exit leaving the operation in progress.
 * Examining the {@link #readStatus(android.content.ContextWrapper)} method
 * shows which, if any, actions are still in progress.
 * Completion and error results are sent as local broadcasts.
 */
public class Audioplayer_1598034702_ae1fba94cd_PlaylistManager
extends IntentService
{
    /* Intent related constants */
    public static final String ACTION_PREFIX = "com.dalravik.djsiulremixoffline.Audioplayer_1598034702_ae1fba94cd.PlaylistManager.";
    /**
     * Each ACTION_ value is an Intent action that onHandleIntent matches exactly with equals(), so
     * changing a string breaks every sender that built its Intent from the old value.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Results go out as local broadcasts with these actions and with CATEGORY_DEFAULT, so
     * receivers have to filter on the same action strings.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * This prefix lacks the "Audioplayer_..." segment that ACTION_PREFIX has, so extras and
     * actions use different namespaces.
     */
    public static final String EXTRA_PREFIX = "com.dalravik.djsiulremixoffline.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /* Shared preferences constants */
    private static final String PREFS_NAME = "com.dalravik.djsiulremixoffline.Audioplayer_1598034702_ae1fba94cd.PlaylistManager";
    /**
     * The status is stored under this key as PlaylistStatus.name(), and readStatus turns it back
     * with valueOf().
     */
    private static final String PREF_STATUS = "STATUS";

    /* Default values */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

    /**
     *  Currently loaded/active playlist.
     */
    private static Playlist loadedPlaylist = null;

    /* Helpers doing the actual playlist file and expansion work */
    private volatile Playlist.PlaylistLoader playlistFile = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Once this flag is set it is never cleared, so every LOAD or EXPAND that runs later in this
     * instance also reports a cancellation.
     */
    private volatile boolean cancelled = false;

    /**
     * Constructor.
     * Required to provide an internal name for the service.
     */
    public Audioplayer_1598034702_ae1fba94cd_PlaylistManager() {
        super("Audioplayer_1598034702_ae1fba94cd_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audioplayer_1598034702_ae1fba94cd_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1598034702_ae1fba94cd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
        // file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Gets the Playlist from the specified file.
     * If maxAgeMillisecs > 0 and the file's age is negative or greater
     * than maxAgeMillisecs, the playlist is not loaded and the status becomes STALE.
     *
     * @param filename A String - the name of the file to load the Playlist from.
     *                 This is required.
     * @param maxAgeMillisecs A long - the maximum age in milliseconds between
     *                        the current date/time and the last modified date/time
     *                        of a file to be eligible for loading.
     *                        If maxAgeMillisecs <= 0, the file will always be loaded
     *                        if the file can be found.
     * @return The Playlist loaded from the file, or null if it was not loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        PlaylistStatus status;
        Playlist playlist = null;

        /* Attempt to load the playlist */
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                final long nowAsMillisecs = System.currentTimeMillis();

                /* Load the filename into the instance variable */
                playlistFile.open(this, filename);

                /* Proceed as long as the loading has
                not been cancelled and there has been no error. */
                if (!playlistFile.isCancelled()
                        && !playlistFile.hasFailed()) {
                    // A file modified in the future gives a negative age, which counts as stale
                    // whenever the check is enabled. For example, now=1000 and lastModified=1500
                    // give an age of -500.
                    final long ageInMillisecs = nowAsMillisecs - playlistFile.timestamp;
                    /* Reject a file that is too old (or dated in the future)
                    unless maxAgeMillisecs <= 0. */
                    if (maxAgeMillisecs > 0
                        && (ageInMillisecs < 0
                            || ageInMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        // When the file is stale, the loader's contents are dropped and null is
                        // returned, so the caller broadcasts PLAYLIST_NOT_LOADED with status
                        // STALE.
                        return playlist;
                    }
                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // This path covers both success and a cancelled or failed load. A failed load has
                // set ERROR_LOADING just above.
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                status = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }

            // This is reached only after an exception, and it records NOT_FOUND or ERROR_LOADING.
            setStatus(status);
        }

        return playlist;
    }

    /**
     * Returns the current status of {@link Audioplayer_1598034702_ae1fba94cd_PlaylistManager}.
     *
     * @return The current status of {@link Audioplayer_1598034702_ae1fba94cd_PlaylistManager}.
     * @param  context A context for accessing SharedPreferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        /* Read the stored status */
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name no longer matches any
                // constant in the enum.
                ret = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return ret;
    }

    /**
     * Returns the action prefix of {@link Audioplayer_1598034702_ae1fba94cd_PlaylistManager}.
     *
     * @return The action prefix of {@link Audioplayer_1598034702_ae1fba94cd_PlaylistManager}.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     *  Sets the currently loaded/active {@link Playlist} with the specified {@link Playlist}.
     *  
     *  @param playlist A {@link Playlist} object - the {@link Playlist} to load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns the currently loaded/active {@link Playlist}.
     *
     * @return The currently loaded/active {@link Playlist}.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns whether {@link Audioplayer_1598034702_ae1fba94cd_PlaylistManager} is currently in the middle of expanding a playlist.
     *
     * @return true if {@link Audioplayer_1598034702_ae1fba94cd_PlaylistManager} is currently in the middle of expanding a playlist, false otherwise.
     * @param  context A context for accessing SharedPreferences.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether {@link Audioplayer_1598034702_ae1fba94cd_PlaylistManager} is currently in the middle of loading a playlist.
     *
     * @return true if {@link Audioplayer_1598034702_ae1fba94cd_PlaylistManager} is currently in the middle of loading a playlist, false otherwise.
     * @param  context A context for accessing SharedPreferences.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading and, in isSaving, as saving, because an expand may end with
        // a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether {@link Audioplayer_1598034702_ae1fba94cd_PlaylistManager} is currently in the middle of saving a playlist.
     *
     * @return true if {@link Audioplayer_1598034702_ae1fba94cd_PlaylistManager} is currently in the middle of saving a playlist, false otherwise.
     * @param  context A context for accessing SharedPreferences.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {       
        /* Cancel any ongoing asynchronous task */
        if (status != PlaylistStatus.SAVING
                && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Executes the desired operation, based on the passed-in Intent action code.
     * This makes use of the IntentService standard startService mechanism to handle the queuing of commands,
     * instead of manually queuing them.
     *
     * @param intent The Intent that contains the desired action and parameters.
     *               If null is passed, this method will do nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Commands arrive one at a time on the worker thread, so the status read by other
            // components reflects only the command currently running.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the one-day default applies. createLoadIntent always
                // sets 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel that arrived during the load wins over any playlist that was loaded,
                // even a successful one.
                if (cancelled
                    || (playlistFile != null
                        && playlistFile.isCancelled())
                    || (playlistExpander != null
                    && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        final Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is set only on success, and that is the one
                        // EXPAND and SAVE will use later.
                        loadedPlaylist = playlist;

                        /* Also include the filename and the id of the playlist. */
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                    else {
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status holds STALE, NOT_FOUND or ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist that is currently loaded, so a LOAD has to
                // succeed first.
                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // A missing resource ID defaults to 0. getStringArray(0) throws
                // Resources.NotFoundException, so all four IDs must be supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename gets past this check, but savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        /* Expand the playlist from the specified resources */
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            final Playlist.PlaylistExpander expander = playlistExpander;

                            /* Set up values. */
                            expander.author = playlist.author;
                            expander.genre = playlist.genre;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (playlistExpander != null
                        && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Listeners get the playlist as it was before expansion, not expandedPlaylist.
                    AudioService.onPlaylistExpanded(playlist);

                    final Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replacing the static playlist means that later SAVE or EXPAND commands
                    // work on the expanded version.
                    loadedPlaylist = expandedPlaylist;

                    /* Also include the id of the expanded playlist. */
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(playlistExpandedIntent);

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // The status set here is overwritten by savePlaylist, which ends in SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                /* Do nothing.
                Fully handled in onStartCommand(). */
            }
        }
    }

    /**
     * Saves the specified {@link Playlist} to the playlist file
     * with the specified filename.
     * Sets whatever status is best to represent the save.
     *
     * @param  playlist A {@link Playlist} object to save.
     * Required as there is no default.
     * 
     * @param  filename A String - the name of the playlist file to save.
     * Required as there is no default.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        /* Only save when both a playlist and a filename are given */
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            // If the playlist or filename is missing, the error broadcast is sent and nothing is
            // written.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Assigning the field lets onDestroy see the save in progress, since the SAVING status
            // makes it skip cancelling this loader.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                /* Save the playlist into a file */
                try {
                    playlistFile.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }

        return;
    }

    /**
     * Notifies listeners that a playlist was successfully saved.
     * 
     * @param filename A String - the filename of the playlist file
     * that was just saved.
     */
    private void broadcastPlaylistSaved(final String filename) {
        /* Notify listeners of the saved playlist */
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the current status of {@link Audioplayer_1598034702_ae1fba94cd_PlaylistManager} to SharedPreferences.
     *
     * @param status The current status of {@link Audioplayer_1598034702_ae1fba94cd_PlaylistManager}.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        writeStatusPref(PREF_STATUS, status);
    }

    /**
     * Writes a status to SharedPreferences.
     * The enum is stored via its name(),
     * which can be converted back via valueOf(String).
     *
     * @param key A String - the preference key. Required.
     * @param value A PlaylistStatus - the preference value. Required.
     */
    private void writeStatusPref(final String key,
            final PlaylistStatus value) {
        /* Update the state in Preferences */
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key,  value.name());
                // commit() writes synchronously on the calling thread, so readStatus sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Publishes an error to listeners
     * via a broadcast intent.
     * 
     * @param filename An optional filename identifier to include in the broadcast.
     * @param playlistId An optional playlistId identifier to include in the broadcast.
     */
    private void broadcastError(final String filename, final String playlistId) {
        /* Notify listeners of the error */
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // This uses the status field, so setStatus has to be called before broadcastError for the
        // broadcast to carry the right status.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called by the system whenever a request for starting or commanding the service is made. 
     * Handles the cancel command immediately instead of queuing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // This runs on the main thread as soon as the request arrives, not in queue order,
                // so it can interrupt the command in progress.
                cancelled = true;

                /* Cancel any ongoing asynchronous task */
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                /* Explicitly stop the service. */
                this.stopSelf();
            }
        }

        // Cancel intents are still handed to the superclass, which queues them, and the queued
        // copy reaches the no-op branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
