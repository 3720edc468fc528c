/*
 * A section that shows track info. The info button starts a TrackInfoLoader for the track's
 * address; its status callback may keep an error message, and its result is handled on the UI
 * thread. There MetadataLoadListener fills the info fields from the tags, or blanks them when none
 * came, ResetMetadataTask does the same for tracks with no address, and ShowTrackInfoErrorTask
 * only closes the loading dialog and shows a toast. The fields reach dialog 2 through
 * updateTrackInfoText before it is shown.
 */
package com.dalravik.djsiulremixoffline;

import android.content.Intent;
import android.widget.Toast;

public class Audioplayer_1598034702_ae1fba94cd extends AudioPlayerActivity {

    /**
     * Set by the status callback for codes -1 and -3 and cleared at each new request; when set,
     * the result shows the error toast instead of dialog 2.
     */
    String resolveErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    /**
     * Shown in dialog 2's detail field.
     */
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showingTrackInfo;

    public Audioplayer_1598034702_ae1fba94cd() {
        super(R.string.Audioplayer_1598034702_ae1fba94cd_activity_title, R.array.Audioplayer_1598034702_ae1fba94cd_files,
                R.array.Audioplayer_1598034702_ae1fba94cd_titles, R.array.Audioplayer_1598034702_ae1fba94cd_descriptions,
                R.array.Audioplayer_1598034702_ae1fba94cd_track_types);
    }

    @Override
    protected Class<?> getPlaylistManager() {
        return Audioplayer_1598034702_ae1fba94cd_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Audioplayer_1598034702_ae1fba94cd_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1598034702_ae1fba94cd_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1598034702_ae1fba94cd_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1598034702_ae1fba94cd_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected boolean hasTrackInfo() {
        return true;
    }

    @Override
    protected void requestTrackInfo(AudioItem item) {
        // Cleared first so a message kept for an earlier track cannot turn this result into the
        // error toast.
        resolveErrorMessage = null;
        // A track with an address goes to the loader with this callback; one without runs the
        // reset task at once.
        startTrackInfoRequest(item, new TrackInfoCallback(this, item), new ResetMetadataTask(this, item));
    }

    /** The loader's result: on the UI thread, the error task where a message was kept, else the info. */
    void onTrackResolved(AudioItem item, TrackInfo info) {
        // The choice is made when the result arrives, so only status calls received before it
        // count; both paths then run on the UI thread, where dialogs and views are touched.
        runOnUiThread(resolveErrorMessage != null ? new ShowTrackInfoErrorTask(this)
                : () -> new MetadataLoadListener(this, item).onTrackInfo(info));
    }

    static void updateTrackInfoText(Audioplayer_1598034702_ae1fba94cd activity) {
        activity.setTrackInfoTexts(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre,
                activity.infoComment, activity.infoDescription);
    }

    /**
     * Passes the loader's result to the activity; status codes other than -1 and -3 are ignored.
     */
    private static final class TrackInfoCallback implements TrackInfoLoader.Callback {
        final Audioplayer_1598034702_ae1fba94cd outer;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1598034702_ae1fba94cd outer, AudioItem audioItem) {
            this.outer = outer;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo track) {
            this.outer.onTrackResolved(this.item, track);
        }

        @Override
        public final void onStatus(String errorMessage, int errorCode) {
            if (errorCode == -3 || errorCode == -1) {
                this.outer.resolveErrorMessage = errorMessage;
            }
        }
    }

    private static final class MetadataLoadListener implements TrackInfoListener {
        final Audioplayer_1598034702_ae1fba94cd outer;
        final AudioItem item;

        MetadataLoadListener(Audioplayer_1598034702_ae1fba94cd outer, AudioItem audioItem) {
            this.outer = outer;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo playableTrack) {
            // Removing dialog 3 makes the next request build a fresh spinner; the finished request
            // is dropped.
            this.outer.removeDialog(3);
            this.outer.cancelTrackInfoRequest();
            this.outer.infoTitle = this.item.title;
            // A null result still opens dialog 2, with artist, album and genre blank.
            if (playableTrack != null) {
                this.outer.infoArtist = playableTrack.artist;
                this.outer.infoAlbum = playableTrack.album;
                this.outer.infoGenre = playableTrack.genre;
            } else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoGenre = "";
            }
            // The comment is always blank; the description comes from the playlist, not the tags.
            this.outer.infoComment = "";
            this.outer.infoDescription = this.item.description;
            // Texts are set before showDialog(2), so the dialog opens already filled.
            Audioplayer_1598034702_ae1fba94cd.updateTrackInfoText(this.outer);
            this.outer.showingTrackInfo = true;
            this.outer.stopProgressUpdates();
            this.outer.showDialog(2);
        }
    }

    /**
     * Runs synchronously from startTrackInfoRequest, right after showDialog(3), when the track has
     * no address.
     */
    private static final class ResetMetadataTask implements Runnable {
        final Audioplayer_1598034702_ae1fba94cd outer;
        final AudioItem item;

        ResetMetadataTask(Audioplayer_1598034702_ae1fba94cd outer, AudioItem audioItem) {
            this.outer = outer;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Same outcome as a lookup with no tags: dialog 2 shows only the title and
            // description.
            this.outer.removeDialog(3);
            this.outer.cancelTrackInfoRequest();
            this.outer.stopProgressUpdates();
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
            this.outer.infoComment = "";
            this.outer.infoDescription = this.item.description;
            Audioplayer_1598034702_ae1fba94cd.updateTrackInfoText(this.outer);
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }

    private static final class ShowTrackInfoErrorTask implements Runnable {
        final Audioplayer_1598034702_ae1fba94cd outer;

        ShowTrackInfoErrorTask(Audioplayer_1598034702_ae1fba94cd outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Only the loading dialog closes; the info fields and dialog 2 are left as they were.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
