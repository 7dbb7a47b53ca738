/*
 * Changes no track-info field. It only discards managed dialog 3, so a later showDialog(3)
 * rebuilds it, and then shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev127586.app1073609;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure to the user.
 */
final class Audioplayer_1577711705_1634a793e5ErrorRunnable implements Runnable {

    final Audioplayer_1577711705_1634a793e5 activity;

    Audioplayer_1577711705_1634a793e5ErrorRunnable(Audioplayer_1577711705_1634a793e5 audioplayer_1577711705_1634a793e5)
    {
        this.activity = audioplayer_1577711705_1634a793e5;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
