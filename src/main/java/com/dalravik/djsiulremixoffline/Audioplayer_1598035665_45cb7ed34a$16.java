package com.dalravik.djsiulremixoffline;

final class Audioplayer_1598035665_45cb7ed34a$16 implements TrackInfoLoader.Callback {
    final Audioplayer_1598035665_45cb7ed34a outer;
    final AudioItem item;

    Audioplayer_1598035665_45cb7ed34a$16(Audioplayer_1598035665_45cb7ed34a outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo feedInfo) {
        outer.getTrackInfo(item, feedInfo);
    }

    @Override
    public void onStatus(String errMsg, int errorCode) {
        // Only error codes -3 and -1 set trackInfoError. Any other error is ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.trackInfoError = errMsg;
        }
    }
}
