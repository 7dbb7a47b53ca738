/*
 * Closes dialog 3 on the outer screen and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev127586.app1073609;

import android.widget.Toast;

final class Audio626312ErrorRunnable implements Runnable {
    final Audio626312 outer;
    
    Audio626312ErrorRunnable(final Audio626312 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
