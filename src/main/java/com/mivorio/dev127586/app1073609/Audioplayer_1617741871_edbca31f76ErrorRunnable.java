/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, with the owner as its context.
 */
package com.mivorio.dev127586.app1073609;

import android.widget.Toast;

final class Audioplayer_1617741871_edbca31f76ErrorRunnable	implements	Runnable
{
	//	Variable	===============================================================
	final Audioplayer_1617741871_edbca31f76	owner;
	
	//	Constructor	===============================================================
	Audioplayer_1617741871_edbca31f76ErrorRunnable(Audioplayer_1617741871_edbca31f76 owner)
	{
		this.owner = owner;
	}
	
	//	Interface Runnable	=======================================================
	@Override
	public final void		run()
	{
		// The dialog is removed first, so it is gone before the toast appears.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
