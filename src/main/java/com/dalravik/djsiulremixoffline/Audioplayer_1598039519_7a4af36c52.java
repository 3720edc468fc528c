package com.dalravik.djsiulremixoffline;

import android.content.Intent;

public class Audioplayer_1598039519_7a4af36c52 extends AudioPlayerActivity {

    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean showTrackInfo;

    public Audioplayer_1598039519_7a4af36c52() {
        super(R.string.Audioplayer_1598039519_7a4af36c52_activity_title, R.array.Audioplayer_1598039519_7a4af36c52_files,
                R.array.Audioplayer_1598039519_7a4af36c52_titles, R.array.Audioplayer_1598039519_7a4af36c52_descriptions,
                R.array.Audioplayer_1598039519_7a4af36c52_track_types);
    }

    @Override
    protected Class<?> getPlaylistManager() {
        return Audioplayer_1598039519_7a4af36c52_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Audioplayer_1598039519_7a4af36c52_PlaylistManager.getPackagePrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1598039519_7a4af36c52_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1598039519_7a4af36c52_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1598039519_7a4af36c52_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean hasTrackInfo() {
        return true;
    }

    @Override
    protected void requestTrackInfo(AudioItem item) {
        lastErrorMessage = null;
        startTrackInfoRequest(item, new Audioplayer_1598039519_7a4af36c52$16(this, item), new Audioplayer_1598039519_7a4af36c52$18(this, item));
    }

    /** The loader's result: on the UI thread, the error task where a message was kept, else the info. */
    static void access$3300(Audioplayer_1598039519_7a4af36c52 activity, AudioItem item, TrackInfo info) {
        activity.runOnUiThread(activity.lastErrorMessage != null ? new Audioplayer_1598039519_7a4af36c52$19(activity)
                : () -> new Audioplayer_1598039519_7a4af36c52$17(activity, item).onTrackInfo(info));
    }

    /** Shows the info in dialog 2. */
    static void access$5100(Audioplayer_1598039519_7a4af36c52 activity) {
        activity.setTrackInfoTexts(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre,
                activity.trackComment, activity.trackPath);
    }

    /** Drops the running request. */
    static void access$5300(Audioplayer_1598039519_7a4af36c52 activity) {
        activity.cancelTrackInfoRequest();
    }

    /** Stops dialog 3's spinner. */
    static void access$5500(Audioplayer_1598039519_7a4af36c52 activity) {
        activity.stopProgressUpdates();
    }
}
