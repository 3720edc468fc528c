package com.dalravik.djsiulremixoffline;

/**
 * Shows the info dialog for one item once track metadata arrives.
 */
final class Audioplayer_1598034702_ae1fba94cd$17 implements TrackInfoListener {
    final Audioplayer_1598034702_ae1fba94cd outer;
    final AudioItem item;

    Audioplayer_1598034702_ae1fba94cd$17(Audioplayer_1598034702_ae1fba94cd outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo playableTrack) {
        // Dismisses dialog 3 and drops the pending request before replacing the info fields, so a
        // late result cannot overwrite them.
        this.outer.removeDialog(3);
        this.outer.cancelTrackInfoRequest();
        this.outer.infoTitle = this.item.title;
        if (playableTrack != null) {
            this.outer.infoArtist = playableTrack.artist;
            this.outer.infoAlbum = playableTrack.album;
            this.outer.infoGenre = playableTrack.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1598034702_ae1fba94cd.updateTrackInfoText(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.stopProgressUpdates();
        this.outer.showDialog(2);
    }
}
