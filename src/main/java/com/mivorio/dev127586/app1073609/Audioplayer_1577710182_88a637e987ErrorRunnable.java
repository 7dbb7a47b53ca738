/*
 * When run, removes the activity's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast; no track-info state is touched.
 */
package com.mivorio.dev127586.app1073609;

import android.widget.Toast;

final class Audioplayer_1577710182_88a637e987ErrorRunnable implements Runnable {
   final Audioplayer_1577710182_88a637e987 activity;

   Audioplayer_1577710182_88a637e987ErrorRunnable(Audioplayer_1577710182_88a637e987 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
