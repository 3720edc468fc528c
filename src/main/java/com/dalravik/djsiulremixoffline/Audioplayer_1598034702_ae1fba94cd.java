package com.dalravik.djsiulremixoffline;

import android.content.Intent;

public class Audioplayer_1598034702_ae1fba94cd extends AudioPlayerActivity {

    String resolveErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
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
        resolveErrorMessage = null;
        startTrackInfoRequest(item, new Audioplayer_1598034702_ae1fba94cd$16(this, item), new Audioplayer_1598034702_ae1fba94cd$18(this, item));
    }

    /** The loader's result: on the UI thread, the error task where a message was kept, else the info. */
    void onTrackResolved(AudioItem item, TrackInfo info) {
        runOnUiThread(resolveErrorMessage != null ? new Audioplayer_1598034702_ae1fba94cd$19(this)
                : () -> new Audioplayer_1598034702_ae1fba94cd$17(this, item).onTrackInfo(info));
    }

    static void updateTrackInfoText(Audioplayer_1598034702_ae1fba94cd activity) {
        activity.setTrackInfoTexts(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre,
                activity.infoComment, activity.infoDescription);
    }
}
