/*
 * Forwards the track-info result for one item to the activity's showTrackInfo and records selected
 * status messages in trackInfoError.
 */
package com.dalravik.djsiulremixoffline;

final class TrackInfoCallback implements TrackInfoLoader.Callback {
    final Audioplayer_1598038054_b857dd56da activity;

    private final AudioItem item;

    TrackInfoCallback(Audioplayer_1598038054_b857dd56da audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    public final void onTrackInfo(TrackInfo trackInfo)
    {
        Audioplayer_1598038054_b857dd56da.showTrackInfo(activity, item, trackInfo);
    }

    public final void onStatus(String message, int code)
    {
        // only the messages for codes -3 and -1 are kept
        if (code == -3 || code == -1)
        {
            // Each kept message overwrites the previous one; other codes leave trackInfoError
            // unchanged.
            activity.trackInfoError = message;
        }
    }
}
