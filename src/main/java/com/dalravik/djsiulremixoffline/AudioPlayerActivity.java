/*
 * Each concrete section passes its resource ids to the constructor and supplies its playlist
 * manager class, broadcast prefix, load intent and current-playlist holder. onCreate shows a
 * playlist AudioService already has filed, else asks the manager to load the section's playlist
 * file; on PLAYLIST_NOT_LOADED it makes an expander playlist current and asks the manager to
 * expand it from the resource arrays and save it. It also starts and binds AudioCacheService,
 * selects the section's cache file once connected, and redraws rows on each cache broadcast.
 */
package com.dalravik.djsiulremixoffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * An audio player section: its playlist, loaded or expanded by the section's playlist manager and
 * listed by title; each track's download into the offline audio cache and its deletion; and,
 * where the section has them, a track's info in dialog 2, with dialog 3 shown while it loads.
 * The section's id is its class name; its playlist and cache files are named after it.
 */
public abstract class AudioPlayerActivity extends AndromoActivity {

    /**
     * Prefix of the extra names put on an expand request for the playlist manager.
     */
    private static final String EXTRA = "com.dalravik.djsiulremixoffline.PlaylistManager.extra.";
    /**
     * Prefix of the cache service's names: the START action sent to it and the five cache
     * broadcasts filtered for.
     */
    private static final String AUDIO_CACHE = "com.dalravik.djsiulremixoffline.AudioCache.";

    /**
     * Used for the toolbar title and for the title of the expander playlist.
     */
    private final int titleId;
    /**
     * These four array ids go into the expand request unchanged.
     */
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int trackTypesId;

    /**
     * Set on connection and cleared on disconnection; rows bound while it is null show no track as
     * cached and a disabled download button.
     */
    protected AudioCacheController audioCache;
    /** The running track info request. */
    protected TrackInfoLoader trackInfoRequest;
    /** Dialog 2's views. */
    protected View trackInfoView;
    /** Dialog 3's spinner. */
    protected ProgressBar loadingProgress;
    /**
     * Holds the playlist on screen; showPlaylist replaces its whole content.
     */
    private ArrayAdapter<AudioItem> tracks;

    /**
     * Registered in onCreate and removed in onDestroy; local broadcasts reach it on the main
     * thread.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // The expander playlist, built from the section id and title, is made current
                // before the expand request is started.
                setCurrentPlaylist(new Playlist.PlaylistExpander(getSectionId(), getString(titleId)).build());
                startService(new Intent(getManagerPrefix() + "action.EXPAND", null, AudioPlayerActivity.this, getPlaylistManager())
                        .putExtra(EXTRA + "FILES_RES_ID", filesId)
                        .putExtra(EXTRA + "TITLES_RES_ID", titlesId)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsId)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypesId)
                        .putExtra(EXTRA + "FILENAME", getPlaylistFileName())
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else if ((getManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Both cases show the section's holder, not anything carried by the broadcast.
                showPlaylist(getCurrentPlaylist());
            } else {
                // Each other filtered action is a cache broadcast; redrawing lets bindTrack ask
                // the cache again about each row.
                tracks.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose service implements AudioCacheController, hence
            // the unchecked cast.
            audioCache = ((ServiceBinder<AudioCacheController>) service).getService();
            audioCache.selectCache(getSectionId() + ".cache");
            // Rows drawn before connection showed nothing cached, so all are redrawn.
            tracks.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    protected AudioPlayerActivity(int titleId, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
        this.titleId = titleId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.trackTypesId = trackTypesId;
    }

    /**
     * Service class that receives the expand request.
     */
    protected abstract Class<?> getPlaylistManager();

    /**
     * Broadcast names are this prefix plus "broadcast." and the event, e.g.
     * broadcast.PLAYLIST_LOADED.
     */
    protected abstract String getManagerPrefix();

    /**
     * Started from onCreate only when AudioService has no playlist filed under this section's id.
     */
    protected abstract Intent createLoadIntent(String filename);

    /**
     * The holder both loaded and expanded broadcasts read from.
     */
    protected abstract Playlist getCurrentPlaylist();

    protected abstract void setCurrentPlaylist(Playlist playlist);

    /** Whether the section shows a track's info. */
    protected boolean hasTrackInfo() {
        // A section returning true gets the info button on every row.
        return false;
    }

    /** Clears the section's error field and starts the request for the track's info. */
    protected void requestTrackInfo(AudioItem item) {
    }

    protected String getSectionId() {
        // E.g. class Foo gives Foo, so its files are Foo.playlist and Foo.cache and AudioService
        // is asked for Foo.
        return getClass().getSimpleName();
    }

    private String getPlaylistFileName() {
        return getSectionId() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        // After setContentView, because setupToolbar looks the toolbar up in the layout.
        setupToolbar(false);
        setToolbarTitle(titleId);
        // Inflated once, without a parent, and used as dialog 2's view, so setTrackInfoTexts
        // writes straight into that dialog.
        trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        tracks = new ArrayAdapter<AudioItem>(this, R.layout.track_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused; bindTrack sets every view and listener it touches, so
                // nothing of the earlier track remains.
                View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.track_item, parent, false);
                bindTrack(row, getItem(position));
                return row;
            }
        };
        ((ListView) findViewById(R.id.track_list)).setAdapter(tracks);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(getManagerPrefix() + "broadcast." + action);
        }
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(AUDIO_CACHE + "broadcast." + action);
        }
        // Needed because broadcasts carrying CATEGORY_DEFAULT, as the cache services here send,
        // match only filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // A filed playlist shows at once; otherwise the load request runs and its broadcast fills
        // the list later.
        Playlist filed = AudioService.findPlaylist(getSectionId());
        if (filed != null) {
            showPlaylist(filed);
        } else {
            startService(createLoadIntent(getPlaylistFileName()));
        }
        // Started and bound, so the service keeps running after this activity unbinds;
        // BIND_AUTO_CREATE creates it if the start has not yet.
        Intent cacheIntent = new Intent(this, AudioCacheService.class).setAction(AUDIO_CACHE + "action.START");
        startService(cacheIntent);
        bindService(cacheIntent, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Any running info request is cancelled before the receiver and the cache binding from
        // onCreate are released.
        cancelTrackInfoRequest();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    private void showPlaylist(Playlist playlist) {
        // clear and addAll each notify the list; a null playlist leaves it empty.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
    }

    private void bindTrack(View row, final AudioItem item) {
        // Decided by the track's address, so with no connection each row shows download, disabled.
        boolean cached = audioCache != null && audioCache.isCached(item.path);
        ((TextView) row.findViewById(R.id.track_title)).setText(item.title);
        row.findViewById(R.id.track_downloaded).setVisibility(cached ? View.VISIBLE : View.GONE);
        View download = row.findViewById(R.id.track_download);
        download.setVisibility(cached ? View.GONE : View.VISIBLE);
        download.setEnabled(audioCache != null);
        // Each click uses the controller held at click time, with the address as key.
        download.setOnClickListener(v -> audioCache.download(item.path));
        View delete = row.findViewById(R.id.track_delete);
        delete.setVisibility(cached ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(v -> audioCache.deleteCachedFile(item.path));
        View info = row.findViewById(R.id.track_info);
        info.setVisibility(hasTrackInfo() ? View.VISIBLE : View.GONE);
        info.setOnClickListener(v -> {
            // Dialog 3 is shown before the request starts, so a result that arrives at once can
            // remove it.
            showDialog(3);
            requestTrackInfo(item);
        });
    }

    /** Starts a request for the track's tags; a track with no path goes to the fallback. */
    protected void startTrackInfoRequest(AudioItem item, TrackInfoLoader.Callback callback, Runnable fallback) {
        // With no address there is nothing to read tags from, so the fallback runs at once on the
        // calling thread.
        if (item.path == null || item.path.length() == 0) {
            fallback.run();
        } else {
            // Kept so cancelTrackInfoRequest can stop it later.
            trackInfoRequest = new TrackInfoLoader(item.path, callback);
            trackInfoRequest.start();
        }
    }

    public void cancelTrackInfoRequest() {
        // Clearing the field makes a second call, e.g. from a result handler and then onDestroy,
        // do nothing.
        if (trackInfoRequest != null) {
            trackInfoRequest.cancel();
            trackInfoRequest = null;
        }
    }

    /** Stops dialog 3's spinner. */
    public void stopProgressUpdates() {
        // loadingProgress is set only once dialog 3 has been created; before that this does
        // nothing.
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }
    }

    /** Shows the info in dialog 2's views. */
    protected void setTrackInfoTexts(String title, String artist, String album, String detail, String comment, String description) {
        ((TextView) trackInfoView.findViewById(R.id.info_title)).setText(title);
        ((TextView) trackInfoView.findViewById(R.id.info_artist)).setText(artist);
        ((TextView) trackInfoView.findViewById(R.id.info_album)).setText(album);
        ((TextView) trackInfoView.findViewById(R.id.info_detail)).setText(detail);
        ((TextView) trackInfoView.findViewById(R.id.info_comment)).setText(comment);
        ((TextView) trackInfoView.findViewById(R.id.info_description)).setText(description);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            // A new spinner each time dialog 3 is created, so after removeDialog(3) the next
            // showDialog(3) shows a visible one again.
            loadingProgress = new ProgressBar(this);
            return new AlertDialog.Builder(this).setTitle(R.string.loading_track_info).setView(loadingProgress).create();
        }
        if (id == 2) {
            // Built around the single trackInfoView; the OK button only dismisses it, so the next
            // showDialog(2) shows the same dialog with whatever texts were set last.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }
}
