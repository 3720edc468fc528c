package com.dalravik.djsiulremixoffline;

/**
 * Resolution listener bound to one audio item.
 */
final class Audioplayer_1598034702_ae1fba94cd$16 implements TrackInfoLoader.Callback {
    final Audioplayer_1598034702_ae1fba94cd outer;
    final AudioItem item;

    Audioplayer_1598034702_ae1fba94cd$16(Audioplayer_1598034702_ae1fba94cd outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.outer.onTrackResolved(this.item, track);
    }

    @Override
    public final void onStatus(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 keep their message; other errors are ignored here.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.resolveErrorMessage = errorMessage;
        }
    }
}
