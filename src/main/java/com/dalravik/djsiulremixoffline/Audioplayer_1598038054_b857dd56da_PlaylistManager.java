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
 * An {@link IntentService} subclass for handling loading, saving and 
 * expanding playlists in a background thread. This service sends notifications 
 * to other application components through local broadcasts.
 * 
 */
public class Audioplayer_1598038054_b857dd56da_PlaylistManager extends IntentService {
	
	// ------------------------------------------------------------
	// | Constants                                                |
	// ------------------------------------------------------------
	
	public static final String ACTION_LOAD = "com.dalravik.djsiulremixoffline.Audioplayer_1598038054_b857dd56da.PlaylistManager.action.LOAD";
	/**
	 * Expanding reads the static current playlist, so it only does useful work after a load or
	 * setCurrentPlaylist has set it.
	 */
	public static final String ACTION_EXPAND = "com.dalravik.djsiulremixoffline.Audioplayer_1598038054_b857dd56da.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.dalravik.djsiulremixoffline.Audioplayer_1598038054_b857dd56da.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.dalravik.djsiulremixoffline.Audioplayer_1598038054_b857dd56da.PlaylistManager.action.CANCEL";
	/**
	 * Extras use a shorter prefix than the actions and getPrefix, so receivers must use these
	 * exact keys.
	 */
	private static final String EXTRA_FILENAME = "com.dalravik.djsiulremixoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalravik.djsiulremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dalravik.djsiulremixoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalravik.djsiulremixoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalravik.djsiulremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalravik.djsiulremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalravik.djsiulremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Status is kept in shared preferences so other components can query it through readStatus
	 * without binding to this service.
	 */
	public static final String PREFS_NAME = "com.dalravik.djsiulremixoffline.Audioplayer_1598038054_b857dd56da.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	public  static final String ACTION_PLAYLIST_EXPANDED = "com.dalravik.djsiulremixoffline.Audioplayer_1598038054_b857dd56da.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public  static final String ACTION_PLAYLIST_LOADED   = "com.dalravik.djsiulremixoffline.Audioplayer_1598038054_b857dd56da.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public  static final String ACTION_PLAYLIST_SAVED    = "com.dalravik.djsiulremixoffline.Audioplayer_1598038054_b857dd56da.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public  static final String ACTION_ERROR             = "com.dalravik.djsiulremixoffline.Audioplayer_1598038054_b857dd56da.PlaylistManager.broadcast.ERROR";
	public  static final String ACTION_NOT_LOADED        = "com.dalravik.djsiulremixoffline.Audioplayer_1598038054_b857dd56da.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String EXTRA_STATUS             = "com.dalravik.djsiulremixoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID        = "com.dalravik.djsiulremixoffline.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Prefix for bundle and intent extras */
	private static final String PREFIX = "com.dalravik.djsiulremixoffline.Audioplayer_1598038054_b857dd56da.PlaylistManager.";
	
    // ------------------------------------------------------------
    // | Fields                                                   |
    // ------------------------------------------------------------
	
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand runs on the main thread and cancels the loader while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Local broadcast manager */
    private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by ACTION_CANCEL and never cleared, so after a cancel every later intent handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
    // ------------------------------------------------------------
    // | Constructor                                              |
    // ------------------------------------------------------------
	
	public Audioplayer_1598038054_b857dd56da_PlaylistManager() {
		// The name is used for the worker thread; intents are handled one at a time in arrival
		// order.
		super("Audioplayer_1598038054_b857dd56da_PlaylistManager");
    }
	
    // ------------------------------------------------------------
	// | Methods                                                  |
	// ------------------------------------------------------------
	
	/**
	 * Creates an intent to load a playlist manifest file regardless of its age.
	 * 
	 * @param context Context
	 * @param filename Manifest file name
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598038054_b857dd56da_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero or less turns off the staleness check in loadPlaylist, so the manifest
		// loads at any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the playlist manifest from file if it isn't stale.
	 * 
	 * @param filename Manifest file name
	 * @param maxAgeMillisecs Maximum age of the manifest file
	 * @return Playlist or null if error
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stays null when the file is stale, missing, unreadable or cancelled; the caller tells
		// these apart by the stored status.
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Time is sampled before the header is read, so slow reading does not add to the
				// file's age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long fileAgeMillisecs = currentTimeMillis - playlistFile.timestamp;
					// A negative age means the file's time lies in the future; it counts as stale
					// unless the age check is turned off. Example: max age 86400000 with age
					// 90000000 gives STALE.
					if (maxAgeMillisecs <= 0L || !(fileAgeMillisecs < 0L || fileAgeMillisecs > maxAgeMillisecs)) {
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here on the worker thread, before the loaded
						// broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
				
		return playlist;
	}
	
    // ------------------------------------------------------------
	// | Inquiry methods                                          |
	// ------------------------------------------------------------
	
	/**
	 * Reads the status of this service from shared preferences.
	 * 
	 * @param callingService Calling service
	 * @return Status
	 */
	static PlaylistStatus readStatus(ContextWrapper callingService) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = callingService.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREF_STATUS)) {
			// valueOf throws if the stored name does not match a PlaylistStatus constant, so
			// renaming constants breaks reading old stored values.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns the prefix for bundle and intent extras.
	 * 
	 * @return Prefix
	 */
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist Current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1598038054_b857dd56da_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Saves playlist manifest to file.
	 * 
	 * @param playlist Playlist
	 * @param filename Manifest file name
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// An empty or null filename is treated as a save error, and an error broadcast is still
		// sent.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) return;
		
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the status and saves it in shared preferences.
	 * 
	 * @param status Status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Each status change is written with commit, which blocks until it is on disk, so
		// readStatus in another component sees it at once.
		saveStatus(PREF_STATUS, status);
	}
	
	/**
	 * Saves the status in shared preferences.
	 * 
	 * @param key Preference key
	 * @param value Status value
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor ed = prefs.edit();
			if (null != ed) {
				ed.putString(key, value.name());
				ed.commit();
			}
		}
	}
	
    // ------------------------------------------------------------
	// | Last status inquiry methods                              |
	// ------------------------------------------------------------
	
	/**
	 * Returns the current playlist.
	 * 
	 * @return Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Determines if this playlist manager is expanding.
	 * 
	 * @param callingService Calling service
	 * @return True if still expanding
	 */
	static boolean isExpanding(ContextWrapper callingService) {
		return (readStatus(callingService) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines if this playlist manager is loading.
	 * 
	 * @param callingService Calling service
	 * @return True if still loading
	 */
	static boolean isLoading(ContextWrapper callingService) {
		PlaylistStatus status = readStatus(callingService);
		// EXPANDING counts as loading and also as saving, because an expand may end with a save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines if this playlist manager is saving.
	 * 
	 * @param callingService Calling service
	 * @return True if still saving
	 */
	static boolean isSaving(ContextWrapper callingService) {
		PlaylistStatus status = readStatus(callingService);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
    // ------------------------------------------------------------
	// | Broadcast methods                                        |
	// ------------------------------------------------------------
	
	/**
	 * Notifies that the playlist manifest file has been saved.
	 * 
	 * @param filename Manifest file name
	 */
	private void broadcastPlaylistSaved(String filename) {
		
		// Create broadcast intent
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    // Set filename as intent extra
	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    
	    // Broadcast intent with extra
	    broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Notifies of an error related to a playlist.
	 * 
	 * @param filename Manifest file name
	 * @param playlistId Playlist id
	 */
	private void broadcastError(String filename, String playlistId) {
		
		// Create broadcast intent
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(ACTION_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    // Add extras
	    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
	    // is the filename known?
	    if (null != filename) {
		    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    }
	    // is the playlist manifest id known?
	    if (null != playlistId) {
		    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    
	    // Broadcast intent with extra
	    broadcastManager.sendBroadcast(broadcastIntent);
	}
	
    // ------------------------------------------------------------
	// | Lifecycle methods                                        |
	// ------------------------------------------------------------
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        // Get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// A save under way is not interrupted, so the manifest file is not left half written.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			// Loading without a max-age extra uses a one-day limit; createLoadIntent always passes
			// zero.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Read playlist from manifest file
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Handle cancellation while loading
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Handle cancellation of loading thread
				if ((playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Handle playlist not null
				if (playlist != null) {
					
					// Create broadcast intent
					Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    
				    // Set current playlist reference
				    Audioplayer_1598038054_b857dd56da_PlaylistManager.currentPlaylist = playlist;
				    
				    // Add extras
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					// Broadcast intent with extra
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				
				// Broadcast info that the manifest file could not be loaded
				Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(ACTION_NOT_LOADED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
			    // ERROR_LOADING.
			    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    broadcastManager.sendBroadcast(broadcastIntent);
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get current playlist reference
				Playlist currentPlaylist = Audioplayer_1598038054_b857dd56da_PlaylistManager.currentPlaylist;
				
				// Handle current playlist is null
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The id is captured before expanding, so error broadcasts can name the playlist
				// even after expansion fails.
				String playlistId = currentPlaylist.id;
				
				// Get extras
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename          = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this check; savePlaylist then rejects it and
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				
				// Check cancellation
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null) {

					Resources res = getResources();
					if (res != null) {
						
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							// Read track information from resources
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// Copy values of the current playlist
							expander.title = currentPlaylist.title;
							expander.author = currentPlaylist.author;
							expander.description = currentPlaylist.description;
							expander.artwork = currentPlaylist.artwork;
							
							// Build the expanded playlist
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Handle cancellation of expanding thread
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// Handle expanded playlist not null
				if (expandedPlaylist != null) {
					// Set expanded status
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is given the playlist from before expansion, and this happens
					// before the static reference is swapped.
					AudioService.onPlaylistExpanded(currentPlaylist);
					
					
					// Create broadcast intent
					Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    
				    // Set current playlist reference
				    Audioplayer_1598038054_b857dd56da_PlaylistManager.currentPlaylist = expandedPlaylist;
				    
				    // Add extras
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					
					// Broadcast intent with extra
					broadcastManager.sendBroadcast(broadcastIntent);
					
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					// Set expanding error status
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// The status is set here and set again to SAVING inside savePlaylist; the null
				// checks there decide the final state.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save current playlist to given filename 
				savePlaylist(currentPlaylist, filename);
			} 
			else if (ACTION_CANCEL.equals(action)) {
				
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// Cancel is handled here on the main thread because onHandleIntent only runs after earlier
    	// queued intents finish.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (playlistFile != null) {
    			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
			if (expander != null) {
	    		expander.cancel();
    		}
			// stopSelf triggers onDestroy, which also cancels running loaders; the cancel intent
			// is still queued to onHandleIntent, where it does nothing.
			stopSelf();
    	} 
        
        return super.onStartCommand(intent, flags, startId);
    }
	
}
