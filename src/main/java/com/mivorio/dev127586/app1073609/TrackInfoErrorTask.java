/*
 * A Runnable that removes dialog 3 on the owner and shows a long Toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev127586.app1073609;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable{

    private final Audio627561 owner;
    TrackInfoErrorTask(Audio627561 activity)
    {
        owner = activity;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
