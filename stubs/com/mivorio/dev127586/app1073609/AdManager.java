package com.mivorio.dev127586.app1073609;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't be had here: the screens' ad slot stays empty.
 */
public final class AdManager {
	private AdManager() {
	}

	/** Would load a banner into the screen's ad slot; the slot stays empty. */
	public static void loadAd(Activity activity, LinearLayout contentAdLayout) {
	}

	/** Would refresh the ads when a screen comes back; there are none. */
	public static void refresh() {
	}
}
