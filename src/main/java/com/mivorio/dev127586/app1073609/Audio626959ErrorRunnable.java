/*
 * Removes dialog 3 from an Audio626959 screen and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev127586.app1073609;

import android.widget.Toast;

final class Audio626959ErrorRunnable implements Runnable {
    final Audio626959 activity;

    Audio626959ErrorRunnable(Audio626959 activity) {
        this.activity = activity;
    }

    @Override 
    public void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}
