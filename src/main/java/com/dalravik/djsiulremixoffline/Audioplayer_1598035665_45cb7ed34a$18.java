package com.dalravik.djsiulremixoffline;

final class Audioplayer_1598035665_45cb7ed34a$18 implements Runnable {
    final Audioplayer_1598035665_45cb7ed34a outer;
    final AudioItem item;

    Audioplayer_1598035665_45cb7ed34a$18(Audioplayer_1598035665_45cb7ed34a outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        // This fallback fills only the item's own title and description. It refreshes the buy
        // button before trackInfoReady is set.
        outer.removeDialog(3);

        outer.resetItemInfo();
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
