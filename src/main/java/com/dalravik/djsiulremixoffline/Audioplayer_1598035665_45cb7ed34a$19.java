package com.dalravik.djsiulremixoffline;

import android.widget.Toast;

final class Audioplayer_1598035665_45cb7ed34a$19 implements Runnable {
    final Audioplayer_1598035665_45cb7ed34a outer;

    Audioplayer_1598035665_45cb7ed34a$19(Audioplayer_1598035665_45cb7ed34a outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Closing dialog 3 first keeps it from staying on screen behind the failure toast.
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
