package com.dalravik.djsiulremixoffline;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
    final Audioplayer_1598038054_b857dd56da activity;

    ShowTrackInfoErrorTask(Audioplayer_1598038054_b857dd56da audioplayer)
    {
        activity = audioplayer;
    }

    /**
     * Closes the loading dialog 3 and shows a long toast instead of the info dialog.
     */
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
