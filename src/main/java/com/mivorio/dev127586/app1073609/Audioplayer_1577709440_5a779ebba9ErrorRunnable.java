/*
 * When run, removes the activity's managed dialog 3 and then shows the unable_to_get_track_info
 * string as a long toast; no track-info field is changed.
 */
package com.mivorio.dev127586.app1073609;

import android.widget.Toast;

final class Audioplayer_1577709440_5a779ebba9ErrorRunnable implements Runnable {
    final Audioplayer_1577709440_5a779ebba9 activity;

    Audioplayer_1577709440_5a779ebba9ErrorRunnable(Audioplayer_1577709440_5a779ebba9 audioplayer_1577709440_5a779ebba9) {
        this.activity = audioplayer_1577709440_5a779ebba9;
    }

    @Override
    public final void run() {
        // Android's removeDialog drops the dialog instead of only dismissing it, so a later
        // showDialog(3) builds it anew.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
