/*
 * Handles a finished track-info lookup for one item: it closes dialog 3 and the loading indicator,
 * fills the activity's track fields from the item and the result, and then prepares and shows
 * dialog 2.
 */
package com.dalravik.djsiulremixoffline;

final class MetadataLoadListener implements TrackInfoListener {
    final Audioplayer_1598038054_b857dd56da activity;

    private final AudioItem item;

    MetadataLoadListener(Audioplayer_1598038054_b857dd56da audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    public final void onTrackInfo(TrackInfo metadata)
    {
        activity.removeDialog(3);
        Audioplayer_1598038054_b857dd56da.dismissLoading(activity);
        activity.trackTitle = item.title;
        // A null result blanks artist, album and year instead of keeping the previous track's
        // values.
        if (metadata != null)
        {
            activity.trackArtist = metadata.artist;
            activity.trackAlbum = metadata.album;
            activity.trackYear = metadata.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Audioplayer_1598038054_b857dd56da.applyTrackInfo(activity);
        activity.trackInfoShown = true;
        Audioplayer_1598038054_b857dd56da.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
