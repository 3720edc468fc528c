package com.dalravik.djsiulremixoffline;

final class Audioplayer_1598039519_7a4af36c52$18 implements Runnable {
	final Audioplayer_1598039519_7a4af36c52 activity;
	final AudioItem item;

	Audioplayer_1598039519_7a4af36c52$18(Audioplayer_1598039519_7a4af36c52 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This fallback fills the same fields as the listener, but with blank artist, album and
		// genre.
		activity.removeDialog(3);
		Audioplayer_1598039519_7a4af36c52.access$5300(activity);
		Audioplayer_1598039519_7a4af36c52.access$5500(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackPath = item.path;
		Audioplayer_1598039519_7a4af36c52.access$5100(activity);
		activity.showTrackInfo = true;
		activity.showDialog(2);
	}
}
