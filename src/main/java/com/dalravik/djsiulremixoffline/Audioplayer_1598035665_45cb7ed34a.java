package com.dalravik.djsiulremixoffline;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class Audioplayer_1598035665_45cb7ed34a extends AudioPlayerActivity {

    String trackInfoError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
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
        trackInfoError = null;
        startTrackInfoRequest(item, new Audioplayer_1598035665_45cb7ed34a$16(this, item), new Audioplayer_1598035665_45cb7ed34a$18(this, item));
    }

    /** The loader's result: on the UI thread, the error task where a message was kept, else the info. */
    void getTrackInfo(AudioItem item, TrackInfo info) {
        runOnUiThread(trackInfoError != null ? new Audioplayer_1598035665_45cb7ed34a$19(this)
                : () -> new Audioplayer_1598035665_45cb7ed34a$17(this, item).onTrackInfo(info));
    }

    /** Clears the info of the previous track. */
    void resetItemInfo() {
        trackInfoReady = false;
        infoTitle = infoArtist = infoAlbum = infoYear = infoComment = infoDescription = "";
    }

    /** The buy button, which opens the store, shows once the track's info is ready. */
    void updateBuyButton() {
        View buy = trackInfoView.findViewById(R.id.info_buy);
        buy.setVisibility(trackInfoReady ? View.VISIBLE : View.GONE);
        buy.setOnClickListener(v -> new Googleplay_1599528403_d4d89a5a21().runIntent(this));
    }

    /** Shows the playlist's artwork, or the placeholder where it has none. */
    void updateArtwork() {
        ImageView artwork = (ImageView) trackInfoView.findViewById(R.id.info_artwork);
        artwork.setVisibility(View.VISIBLE);
        Playlist playlist = getCurrentPlaylist();
        if (playlist == null || playlist.artwork == null || playlist.artwork.length() == 0) {
            artwork.setImageResource(R.drawable.item_image);
        } else {
            Glide.with(this).load(playlist.artwork).placeholder(R.drawable.item_image).into(artwork);
        }
    }

    /** Dialog 2 shows the current track's info each time it shows. */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        if (id == 2) {
            dialog.setOnShowListener(d -> setTrackInfoTexts(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription));
        }
        return dialog;
    }
}
