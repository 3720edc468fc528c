package com.dalravik.djsiulremixoffline;

final class Audioplayer_1598039519_7a4af36c52$17 implements TrackInfoListener {
	final Audioplayer_1598039519_7a4af36c52 activity;
	final AudioItem item;

	Audioplayer_1598039519_7a4af36c52$17(Audioplayer_1598039519_7a4af36c52 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 opens with the track details.
		activity.removeDialog(3);
		Audioplayer_1598039519_7a4af36c52.access$5300(activity);
		activity.trackTitle = item.title;
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackGenre = info.genre;
		} else {
			// Empty strings, not null, are used when no track info arrived, so the dialog shows
			// blank fields.
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		// The comment field is always cleared, even when track info is present.
		activity.trackComment = "";
		activity.trackPath = item.path;
		Audioplayer_1598039519_7a4af36c52.access$5100(activity);
		activity.showTrackInfo = true;
		Audioplayer_1598039519_7a4af36c52.access$5500(activity);
		activity.showDialog(2);
	}
}
