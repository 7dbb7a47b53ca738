package com.mivorio.dev127586.app1073609;

import android.widget.Toast;

final class Audio627200ErrorRunnable
    implements Runnable
{

    final Audio627200 this$0;

    Audio627200ErrorRunnable(Audio627200 audio627200)
    {
        this$0 = audio627200;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
