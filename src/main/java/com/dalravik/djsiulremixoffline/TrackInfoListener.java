/*
 * A single-method callback through which a TrackInfo is delivered.
 */
package com.dalravik.djsiulremixoffline;

public interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
