package com.mivorio.dev127586.app1073609;

import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: events go to the log.
 */
public final class Analytics {
	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void logEvent(String category, String action, String label) {
		Log.i(TAG, category + "/" + action + "/" + label);
	}
}
