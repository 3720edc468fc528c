package com.dalravik.djsiulremixoffline;

final class Audioplayer_1598039519_7a4af36c52$16 implements TrackInfoLoader.Callback {
	final Audioplayer_1598039519_7a4af36c52 activity;
	final AudioItem item;

	Audioplayer_1598039519_7a4af36c52$16(Audioplayer_1598039519_7a4af36c52 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		// The received metadata is passed, together with the item, to the activity on its behalf.
		Audioplayer_1598039519_7a4af36c52.access$3300(activity, item, metadata);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 record the message; other status codes are ignored.
		if ((code == -3) || (code == -1))
			activity.lastErrorMessage = message;
	}
}
