package com.mivorio.dev127586.app1073609;

import android.widget.Toast;

final class Audioplayer_1577709440_5a779ebba9$19 implements Runnable {
    final /* synthetic */ Audioplayer_1577709440_5a779ebba9 this$0;

    Audioplayer_1577709440_5a779ebba9$19(Audioplayer_1577709440_5a779ebba9 audioplayer_1577709440_5a779ebba9) {
        this.this$0 = audioplayer_1577709440_5a779ebba9;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
