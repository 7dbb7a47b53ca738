/*
 * When run, removes the audioplayer's managed dialog 3 and shows the unable_to_get_track_info
 * string as a long toast, changing no track-info field.
 */
package com.mivorio.dev127586.app1073609;

import android.widget.Toast;

final class Audioplayer_1577711180_eeb960569aErrorRunnable implements Runnable {
	final Audioplayer_1577711180_eeb960569a audioplayer;
	
	Audioplayer_1577711180_eeb960569aErrorRunnable(Audioplayer_1577711180_eeb960569a activity) {
		audioplayer = activity;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
