package com.dalravik.djsiulremixoffline;

import android.widget.Toast;

final class Audioplayer_1598039519_7a4af36c52$19 implements Runnable {
	final Audioplayer_1598039519_7a4af36c52 activity;

	Audioplayer_1598039519_7a4af36c52$19(Audioplayer_1598039519_7a4af36c52 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
