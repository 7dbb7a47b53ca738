/*
 * Run on the owner, it removes managed dialog 3 and shows the unable_to_get_track_info string in a
 * toast, leaving every track-info field as it was.
 */
package com.mivorio.dev127586.app1073609;

import android.widget.Toast;

final class Audioplayer_1577709790_47d1214aa7ErrorRunnable
  implements Runnable
{
  final Audioplayer_1577709790_47d1214aa7 owner;

  Audioplayer_1577709790_47d1214aa7ErrorRunnable(Audioplayer_1577709790_47d1214aa7 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    // Removes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
