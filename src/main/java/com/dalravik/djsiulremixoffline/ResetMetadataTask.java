/*
 * Shows dialog 2 for an item without fetched metadata; only the title and description come from
 * the item, and artist, album, year and comment are cleared.
 */
package com.dalravik.djsiulremixoffline;

final class ResetMetadataTask implements Runnable {
    final Audioplayer_1598038054_b857dd56da activity;
    private final AudioItem item;

    ResetMetadataTask(Audioplayer_1598038054_b857dd56da audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1598038054_b857dd56da.dismissLoading(activity);
        // Here the dialog is prepared before the fields are set and applied, the reverse of the
        // order in MetadataLoadListener.
        Audioplayer_1598038054_b857dd56da.prepareTrackInfoDialog(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Audioplayer_1598038054_b857dd56da.applyTrackInfo(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
