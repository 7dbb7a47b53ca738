/*
 * Run on the activity, it removes managed dialog 3 and then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev127586.app1073609;

import android.widget.Toast;

final class Audioplayer_1577710577_dd0c57d073ErrorRunnable implements Runnable {
	final Audioplayer_1577710577_dd0c57d073 activity;

	Audioplayer_1577710577_dd0c57d073ErrorRunnable(Audioplayer_1577710577_dd0c57d073 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// No track-info fields are changed.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
