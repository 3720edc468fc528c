package com.dalravik.djsiulremixoffline;

final class Audioplayer_1598035665_45cb7ed34a$17 implements TrackInfoListener {
    final Audioplayer_1598035665_45cb7ed34a outer;
    final AudioItem item;

    Audioplayer_1598035665_45cb7ed34a$17(Audioplayer_1598035665_45cb7ed34a outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // This closes dialog 3, opens dialog 2 at the end, and marks the info ready before the buy
        // button refreshes.
        outer.removeDialog(3);

        outer.resetItemInfo();

        outer.infoTitle = item.title;
        // When trackInfo is null, the fields are filled with empty strings so the dialog never
        // shows values from the previous item.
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

        outer.trackInfoReady = true;
        outer.updateBuyButton();

        outer.showDialog(2);
    }
}
