package com.dalravik.djsiulremixoffline;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
final class Audioplayer_1598034702_ae1fba94cd$19 implements Runnable {
    final Audioplayer_1598034702_ae1fba94cd outer;

    Audioplayer_1598034702_ae1fba94cd$19(Audioplayer_1598034702_ae1fba94cd outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
