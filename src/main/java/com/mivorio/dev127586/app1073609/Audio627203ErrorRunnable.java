/*
 * Removes dialog 3 from an Audio627203 screen and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev127586.app1073609;

import android.widget.Toast;

final class Audio627203ErrorRunnable implements Runnable {
    final Audio627203 owner;

    Audio627203ErrorRunnable(Audio627203 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
