/*
 * Plays the tracks named in this activity's string and array resources through
 * AudioPlayerActivity, and keeps the loaded playlist through static calls on its playlist manager
 * class. For each track-info request, the loader gets a callback and a fallback Runnable. The
 * callback keeps an error message for status -3 or -1 and passes any result to onTrackResolved,
 * which posts either an error toast or the info listener to the UI thread. The listener and the
 * fallback both clear the old info, fill the six info fields, refresh the artwork and show dialog
 * 2. The dialog's show listener then copies those fields into its texts.
 */
package com.dalravik.djsiulremixoffline;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

public class Audioplayer_1598035665_45cb7ed34a extends AudioPlayerActivity {

    /**
     * Reset to null at the start of every request and set by TrackInfoCallback.onStatus; if it is
     * non-null when a result arrives, the error toast replaces the info.
     */
    String trackInfoError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * False from resetItemInfo until the fields are refilled; updateBuyButton shows the buy view
     * only while this is true.
     */
    boolean trackInfoReady;

    public Audioplayer_1598035665_45cb7ed34a() {
        super(R.string.Audioplayer_1598035665_45cb7ed34a_activity_title, R.array.Audioplayer_1598035665_45cb7ed34a_files,
                R.array.Audioplayer_1598035665_45cb7ed34a_titles, R.array.Audioplayer_1598035665_45cb7ed34a_descriptions,
                R.array.Audioplayer_1598035665_45cb7ed34a_track_types);
    }

    @Override
    protected Class<?> getPlaylistManager() {
        return Audioplayer_1598035665_45cb7ed34a_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Audioplayer_1598035665_45cb7ed34a_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1598035665_45cb7ed34a_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1598035665_45cb7ed34a_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1598035665_45cb7ed34a_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected boolean hasTrackInfo() {
        return true;
    }

    @Override
    protected void requestTrackInfo(AudioItem item) {
        // Cleared first, so that a message kept from an earlier track cannot turn this track's
        // result into an error toast.
        trackInfoError = null;
        // TrackInfoCallback gets the loader's statuses and result; ResetMetadataTask is passed as
        // a Runnable and, when run, shows the item's own title and description with blank tag
        // fields.
        startTrackInfoRequest(item, new TrackInfoCallback(this, item), new ResetMetadataTask(this, item));
    }

    /** The loader's result: on the UI thread, the error task where a message was kept, else the info. */
    void onTrackResolved(AudioItem item, TrackInfo info) {
        // trackInfoError is read before posting, so only a status reported before the result can
        // select the error task; the chosen work then runs on the UI thread, where it changes
        // views and dialogs.
        runOnUiThread(trackInfoError != null ? new ShowTrackInfoErrorTask(this)
                : () -> new MetadataLoadListener(this, item).onTrackInfo(info));
    }

    /** Clears the info of the previous track. */
    void resetItemInfo() {
        trackInfoReady = false;
        // A chained assignment that sets all six fields to the same empty string; the callers
        // refill some of them right after.
        infoTitle = infoArtist = infoAlbum = infoYear = infoComment = infoDescription = "";
    }

    /** The buy button, which opens the store, shows once the track's info is ready. */
    void updateBuyButton() {
        View buy = trackInfoView.findViewById(R.id.info_buy);
        // GONE rather than INVISIBLE, so the hidden button takes no space in the info view.
        buy.setVisibility(trackInfoReady ? View.VISIBLE : View.GONE);
        buy.setOnClickListener(v -> new Googleplay_1599528403_d4d89a5a21().runIntent(this));
    }

    /** Shows the playlist's artwork, or the placeholder where it has none. */
    void updateArtwork() {
        ImageView artwork = trackInfoView.findViewById(R.id.info_artwork);
        artwork.setVisibility(View.VISIBLE);
        Playlist playlist = getCurrentPlaylist();
        // A null playlist, a null artwork string and an empty one all fall back to the bundled
        // drawable; for example, artwork "" has length 0 and takes this branch.
        if (playlist == null || playlist.artwork == null || playlist.artwork.length() == 0) {
            artwork.setImageResource(R.drawable.item_image);
        } else {
            // Glide loads the image asynchronously and shows item_image until it arrives.
            Glide.with(this).load(playlist.artwork).placeholder(R.drawable.item_image).into(artwork);
        }
    }

    /** Dialog 2 shows the current track's info each time it shows. */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        if (id == 2) {
            // The fields are read each time the dialog shows, not when it is created, so a dialog
            // that is reused still shows the latest track's info.
            dialog.setOnShowListener(d -> setTrackInfoTexts(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription));
        }
        return dialog;
    }

    private static final class TrackInfoCallback implements TrackInfoLoader.Callback {
        final Audioplayer_1598035665_45cb7ed34a outer;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1598035665_45cb7ed34a outer,
                AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            outer.onTrackResolved(item, trackInfo);
        }

        @Override
        public void onStatus(String errMsg, int errorCode) {
            // Only codes -3 and -1 keep the message; any other code is ignored, so the next result
            // still shows the info.
            if (errorCode == -3 || errorCode == -1) {
                outer.trackInfoError = errMsg;
            }
        }
    }

    private static final class MetadataLoadListener implements TrackInfoListener {
        final Audioplayer_1598035665_45cb7ed34a outer;
        final AudioItem item;

        MetadataLoadListener(Audioplayer_1598035665_45cb7ed34a outer,
                AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            outer.removeDialog(3);

            outer.resetItemInfo();

            outer.infoTitle = item.title;
            // A null TrackInfo leaves artist, album and year blank; title and description always
            // come from the item.
            if (trackInfo != null) {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoYear = trackInfo.year;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            outer.infoComment = "";
            outer.infoDescription = item.description;

            outer.updateArtwork();

            // Set before updateBuyButton runs, so the buy button becomes visible on this path.
            outer.trackInfoReady = true;
            outer.updateBuyButton();

            // Dialog 2's show listener copies the fields just set into its texts.
            outer.showDialog(2);
        }
    }

    private static final class ResetMetadataTask implements Runnable {
        final Audioplayer_1598035665_45cb7ed34a outer;
        final AudioItem item;

        ResetMetadataTask(Audioplayer_1598035665_45cb7ed34a outer,
                AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public void run() {
            outer.removeDialog(3);

            outer.resetItemInfo();
            // Runs while trackInfoReady is still false from resetItemInfo, so on this path the buy
            // button stays hidden; trackInfoReady turns true only afterwards.
            outer.updateBuyButton();

            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            outer.updateArtwork();

            outer.trackInfoReady = true;

            outer.showDialog(2);
        }
    }

    private static final class ShowTrackInfoErrorTask implements Runnable {
        final Audioplayer_1598035665_45cb7ed34a outer;

        ShowTrackInfoErrorTask(Audioplayer_1598035665_45cb7ed34a outer) {
            this.outer = outer;
        }

        @Override
        public void run() {
            outer.removeDialog(3);

            // The toast uses a fixed string resource, not the kept message; the info fields and
            // dialog 2 stay as they were.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
