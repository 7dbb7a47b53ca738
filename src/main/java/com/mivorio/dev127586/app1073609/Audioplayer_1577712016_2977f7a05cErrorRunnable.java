/*
 * Reports that track info could not be obtained: run closes dialog 3 on the owning activity and
 * shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev127586.app1073609;

import android.widget.Toast;

final class Audioplayer_1577712016_2977f7a05cErrorRunnable
	implements Runnable
{

	final Audioplayer_1577712016_2977f7a05c activity;
	
	Audioplayer_1577712016_2977f7a05cErrorRunnable(Audioplayer_1577712016_2977f7a05c audioplayer_1577712016_2977f7a05c)
	{
		activity = audioplayer_1577712016_2977f7a05c;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is closed before the message is shown.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
