package com.dalravik.djsiulremixoffline;

/**
 * Fallback that shows the info dialog with only the item's own title and description.
 */
final class Audioplayer_1598034702_ae1fba94cd$18 implements Runnable {
    final Audioplayer_1598034702_ae1fba94cd outer;
    final AudioItem item;

    Audioplayer_1598034702_ae1fba94cd$18(Audioplayer_1598034702_ae1fba94cd outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.cancelTrackInfoRequest();
        this.outer.stopProgressUpdates();
        this.outer.infoTitle = this.item.title;
        // Clears metadata so nothing from an earlier track stays in the dialog.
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
