/*
 * Plays the tracks named in this activity's resources through AudioPlayerActivity, with the
 * playlist kept through static calls on its manager class. requestTrackInfo clears
 * lastErrorMessage and starts a request with a callback and a fallback Runnable. The callback
 * keeps the message for status -3 or -1 and forwards the result to showTrackInfo, which posts
 * either the error toast or the info listener to the UI thread. The listener and the fallback both
 * remove dialog 3, cancel the request, stop progress updates and fill the track fields. They then
 * push the fields into the info texts through applyTrackInfo and show dialog 2. Here genre and
 * file path take the slots of year and description.
 */
package com.dalravik.djsiulremixoffline;

import android.content.Intent;
import android.widget.Toast;

public class Audioplayer_1598039519_7a4af36c52 extends AudioPlayerActivity {

    /**
     * Reset at each request and set only for status codes -3 and -1; if it is non-null when the
     * result arrives, the toast is shown instead of the info.
     */
    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    /**
     * Holds item.path and goes into the sixth, description, slot of setTrackInfoTexts.
     */
    String trackPath;
    /**
     * The code here only ever sets this to true, just before dialog 2 is shown.
     */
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
        // Cleared first, so a message from a previous track cannot turn this result into an error.
        lastErrorMessage = null;
        startTrackInfoRequest(item, new TrackInfoCallback(this, item), new ResetMetadataTask(this, item));
    }

    /** The loader's result: on the UI thread, the error task where a message was kept, else the info. */
    static void showTrackInfo(Audioplayer_1598039519_7a4af36c52 activity, AudioItem item, TrackInfo info) {
        // The error is checked before posting, so only a status reported before the result can
        // select the error task.
        activity.runOnUiThread(activity.lastErrorMessage != null ? new ShowTrackInfoErrorTask(activity)
                : () -> new MetadataLoadListener(activity, item).onTrackInfo(info));
    }

    /** Shows the info in dialog 2. */
    static void applyTrackInfo(Audioplayer_1598039519_7a4af36c52 activity) {
        // Genre takes the fourth argument and path the sixth, so their order must match
        // setTrackInfoTexts's parameters.
        activity.setTrackInfoTexts(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre,
                activity.trackComment, activity.trackPath);
    }

    private static final class TrackInfoCallback implements TrackInfoLoader.Callback {
        final Audioplayer_1598039519_7a4af36c52 activity;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1598039519_7a4af36c52 activity,
                AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo metadata) {
            Audioplayer_1598039519_7a4af36c52.showTrackInfo(activity, item, metadata);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only these two codes keep the message; any other code leaves it as it is.
            if ((code == -3) || (code == -1))
                activity.lastErrorMessage = message;
        }
    }

    private static final class MetadataLoadListener implements TrackInfoListener {
        final Audioplayer_1598039519_7a4af36c52 activity;
        final AudioItem item;

        MetadataLoadListener(Audioplayer_1598039519_7a4af36c52 activity,
                AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            activity.removeDialog(3);
            // Cancels the request once its result has been handled, before the fields are
            // overwritten.
            activity.cancelTrackInfoRequest();
            activity.trackTitle = item.title;
            // A null TrackInfo gives blank artist, album and genre; title and path always come
            // from the item.
            if (info != null) {
                activity.trackArtist = info.artist;
                activity.trackAlbum = info.album;
                activity.trackGenre = info.genre;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackGenre = "";
            }
            activity.trackComment = "";
            activity.trackPath = item.path;
            // The texts are set before showDialog(2), so the dialog opens with this track's info
            // already in place.
            Audioplayer_1598039519_7a4af36c52.applyTrackInfo(activity);
            activity.showTrackInfo = true;
            // Progress updates stop before the info dialog opens; the fallback task does the same.
            activity.stopProgressUpdates();
            activity.showDialog(2);
        }
    }

    private static final class ResetMetadataTask implements Runnable {
        final Audioplayer_1598039519_7a4af36c52 activity;
        final AudioItem item;

        ResetMetadataTask(Audioplayer_1598039519_7a4af36c52 activity,
                AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            // This matches the listener's steps, except that the tags stay blank because no
            // TrackInfo is available.
            activity.cancelTrackInfoRequest();
            activity.stopProgressUpdates();
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
            activity.trackComment = "";
            activity.trackPath = item.path;
            Audioplayer_1598039519_7a4af36c52.applyTrackInfo(activity);
            activity.showTrackInfo = true;
            activity.showDialog(2);
        }
    }

    private static final class ShowTrackInfoErrorTask implements Runnable {
        final Audioplayer_1598039519_7a4af36c52 activity;

        ShowTrackInfoErrorTask(Audioplayer_1598039519_7a4af36c52 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            // Uses a fixed string resource, not lastErrorMessage, and leaves the track fields
            // unchanged.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
