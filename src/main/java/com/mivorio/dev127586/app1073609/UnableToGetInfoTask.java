/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched,
 * using the owner as the toast's context.
 */
package com.mivorio.dev127586.app1073609;

import android.widget.Toast;

final class UnableToGetInfoTask
implements Runnable {

    final Audioplayer_1580566072_19732777a1 owner;

        UnableToGetInfoTask(Audioplayer_1580566072_19732777a1 audioplayer_1580566072_19732777a)
    {
        super();
        owner = audioplayer_1580566072_19732777a;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
