/*
 * Plays the tracks named in this activity's resources through AudioPlayerActivity, and keeps the
 * playlist through static calls on its manager class. Its track-info work runs through static
 * helpers that take the activity. showTrackInfo posts either an error task or the info listener to
 * the UI thread, depending on whether an error message was kept. dismissLoading cancels the
 * pending request, and prepareTrackInfoDialog scrolls the info view back to its top.
 * applyTrackInfo copies the six track fields into the info texts, and requestTrackInfo clears the
 * kept error before each request starts.
 */
package com.dalravik.djsiulremixoffline;

import android.content.Intent;

public class Audioplayer_1598038054_b857dd56da extends AudioPlayerActivity {

    /**
     * Reset to null at each request; if it is non-null when showTrackInfo runs, the error task is
     * picked instead of the info.
     */
    String trackInfoError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    /**
     * Flag kept with the track fields; no code in this class reads or writes it.
     */
    boolean trackInfoShown;

    public Audioplayer_1598038054_b857dd56da() {
        super(R.string.Audioplayer_1598038054_b857dd56da_activity_title, R.array.Audioplayer_1598038054_b857dd56da_files,
                R.array.Audioplayer_1598038054_b857dd56da_titles, R.array.Audioplayer_1598038054_b857dd56da_descriptions,
                R.array.Audioplayer_1598038054_b857dd56da_track_types);
    }

    @Override
    protected Class<?> getPlaylistManager() {
        return Audioplayer_1598038054_b857dd56da_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Audioplayer_1598038054_b857dd56da_PlaylistManager.getPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1598038054_b857dd56da_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1598038054_b857dd56da_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1598038054_b857dd56da_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean hasTrackInfo() {
        return true;
    }

    @Override
    protected void requestTrackInfo(AudioItem item) {
        // Cleared so that an earlier track's error cannot suppress this track's info.
        trackInfoError = null;
        startTrackInfoRequest(item, new TrackInfoCallback(this, item), new ResetMetadataTask(this, item));
    }

    /** The loader's result: on the UI thread, the error task where a message was kept, else the info. */
    static void showTrackInfo(Audioplayer_1598038054_b857dd56da activity, AudioItem item, TrackInfo info) {
        // The error is read before posting, so only a message stored before the result arrives
        // selects the error task.
        activity.runOnUiThread(activity.trackInfoError != null ? new ShowTrackInfoErrorTask(activity)
                : () -> new MetadataLoadListener(activity, item).onTrackInfo(info));
    }

    static void dismissLoading(Audioplayer_1598038054_b857dd56da activity) {
        activity.cancelTrackInfoRequest();
    }

    /** Scrolls dialog 2 back to its top, so a new track's info starts there. */
    static void prepareTrackInfoDialog(Audioplayer_1598038054_b857dd56da activity) {
        // scrollTo(0, 0) resets both the horizontal and the vertical offset.
        activity.trackInfoView.scrollTo(0, 0);
    }

    static void applyTrackInfo(Audioplayer_1598038054_b857dd56da activity) {
        // The order must match setTrackInfoTexts: title, artist, album, year, comment,
        // description.
        activity.setTrackInfoTexts(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackYear,
                activity.trackComment, activity.trackDescription);
    }
}
