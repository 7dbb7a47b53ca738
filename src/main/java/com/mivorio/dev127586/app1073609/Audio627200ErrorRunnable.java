/*
 * Runnable that closes dialog 3 and then shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev127586.app1073609;

import android.widget.Toast;

final class Audio627200ErrorRunnable
    implements Runnable
{

    final Audio627200 activity;

    Audio627200ErrorRunnable(Audio627200 audio627200)
    {
        activity = audio627200;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
