/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a saved playlist and publishes
 * it in the static loadedPlaylist, EXPAND builds a larger playlist from that loaded one and
 * string-array resources, and SAVE writes the loaded playlist to a file. Every stage goes through
 * setStatus, which keeps the status both in a field and in private SharedPreferences so other
 * components can poll it through the static getters. Results reach listeners as local broadcasts,
 * and the error broadcast carries the current status name. CANCEL is caught in onStartCommand on
 * the main thread, because queued intents reach onHandleIntent one at a time, and it flags the
 * running loader or expander through volatile fields.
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

public class Audioplayer_1598035665_45cb7ed34a_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.dalravik.djsiulremixoffline.Audioplayer_1598035665_45cb7ed34a.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_PREFIX = "com.dalravik.djsiulremixoffline.PlaylistManager.extra.";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String SHARED_PREF = "com.dalravik.djsiulremixoffline.Audioplayer_1598035665_45cb7ed34a.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Holds the last value written by setStatus; broadcasts read it for EXTRA_STATUS and onDestroy
	 * reads it to spare a save in progress. The worker thread writes these volatile fields while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist published by a LOAD or EXPAND is still there for a later EXPAND or
	 * SAVE intent and for getLoadedPlaylist callers, even across service instances in the same
	 * process.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1598035665_45cb7ed34a_PlaylistManager() {
		super("Audioplayer_1598035665_45cb7ed34a_PlaylistManager");
	}	
	
	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, so the file is read
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598035665_45cb7ed34a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent because IntentService queues intents and runs
		// them one at a time; waiting in that queue, a cancel would only arrive after the job it
		// targets had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// request cancellation
			}
			if (expander != null)
			{
				expander.cancel();	// cancellation will take effect in onHandleIntent()
			}
			// stopSelf leads to onDestroy, which also asks a running loader or expander to cancel;
			// the CANCEL intent is still passed to super.onStartCommand and onHandleIntent ignores
			// it.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * commit writes synchronously, so by the time setStatus returns the new status is stored and
	 * visible to getStatus callers in other components.
	 */
	private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
	}
	
	/**
	 * Reads the persisted status rather than a field, so it works from any component without a
	 * service instance; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));				
			}
		}
		return status;
	}
	
	/**
	 * Like the two checks below, this is derived from the persisted status, e.g. true while a LOAD
	 * sits between setStatus(LOADING) and FRESH, STALE or an error.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the maximum age defaults to 86400000 ms, which is 24
				// hours; createLoadIntent passes 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancel that lands after the
					// file was read still reports CANCELLED_LOADING and leaves loadedPlaylist
					// unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						broadcastPlaylistLoadedSuccessfully(filename, playlist);
					}
					else
					{
						// The status that loadPlaylist set, such as STALE or NOT_FOUND, travels
						// with this broadcast so receivers can tell why nothing was loaded.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the playlist a previous LOAD or EXPAND published;
				// without one it fails at once with ERROR_EXPANDING.
				Playlist sourcePlaylist = loadedPlaylist;				
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String sourcePlaylistId = sourcePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the boolean extra set and a filename other than the empty
					// string; a missing filename passes this test, but savePlaylist then rejects
					// it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(savedPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// The cancelled flag is checked only before expanding; a cancel that arrives
					// during expansion is seen through expander.isCancelled below.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}
					else
					{
						playlist = expandPlaylist(sourcePlaylist, filesResId, titlesResId, 
								descriptionsResId, trackTypesResId);
					}
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}				
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the source playlist first, then the broadcast
						// replaces loadedPlaylist with the expanded one, and only then is it
						// saved, moving the status from EXPANDED through SAVING to SAVED.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						broadcastPlaylistExpandedSuccessfully(playlist);
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, savedPlaylistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist sourcePlaylist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null loadedPlaylist or an empty filename is reported by savePlaylist as
				// ERROR_SAVING.
				savePlaylist(sourcePlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Copies id, title, description, genre, author and artwork from the source and adds the tracks
	 * named by the four string-array resources. The expander is stored in the field before
	 * building so onStartCommand and onDestroy can cancel it mid-build.
	 */
	private Playlist expandPlaylist(Playlist sourcePlaylist, int filesResId, int titlesResId, 
			int descriptionsResId, int trackTypesResId)
	{
		Playlist expandedPlaylist = null;
		if (sourcePlaylist != null)
		{
            Resources res = getResources();
            if (res != null)
            {
    			this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
				if (expander != null)
				{
					String[] filenames = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					expander.description = sourcePlaylist.description;
                    expander.genre = sourcePlaylist.genre;
                    expander.author = sourcePlaylist.author;
					expander.artwork = sourcePlaylist.artwork;
					expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
				}
            }
		}
		return expandedPlaylist;		
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Any null or empty argument, or an IOException from the loader, falls through to
		// ERROR_SAVING and an error broadcast with the filename; only a successful save returns
		// early.
		if ((playlist != null) && (filename != null) && !("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
		
			// Stored in the field so onDestroy sees it; onDestroy skips cancelling it while the
			// status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns the playlist only when the file opens, is neither cancelled nor failed, and is fresh
	 * enough; every other path returns null with the reason left in the status. Example: with
	 * maxAgeMillisecs 86400000 and a timestamp 90000000 ms before now, the age of 90000000 exceeds
	 * the limit, so the status becomes STALE and nothing is read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				// now is taken before open, so time spent opening does not count toward the age;
				// with a positive limit, a timestamp later than now gives a negative age, which is
				// also treated as stale.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0 &&
						(age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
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
	 * Broadcasts read the status field, so setStatus must run before the broadcast that reports
	 * it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(PREF_STATUS, status);		
	}

	private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the failure kind apart by this status name, e.g. ERROR_LOADING,
        // CANCELLED_EXPANDING or ERROR_SAVING; filename and playlist id are added only when they
        // are known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        // broadcastManager is set in onCreate, which the framework runs before any intent is
        // handled.
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);      
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);      				
	}
	
	private void broadcastPlaylistLoadedSuccessfully(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Publishing here rather than in loadPlaylist means a load that was cancelled after
			// reading never replaces the current loadedPlaylist.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);		 	
		}		
	}
	
	private void broadcastPlaylistExpandedSuccessfully(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the source as loadedPlaylist, so a later SAVE or
			// EXPAND works from it.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);		 	
		}		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Do not interrupt a playlist currently being saved. Let it finish!
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// request cancellation
				}
			}
		}
		// Unlike the loader, a running or pending expander is cancelled whatever the status.
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();	
			}
		}
		super.onDestroy();
	}

}
