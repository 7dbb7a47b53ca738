/*
 * Reads the saved player type from the default shared preferences, defaulting to STREAM when none
 * is saved.
 */
package com.mivorio.dev127586.app1073609;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast playback settings. */
public final class PodcastPreferences {
	private static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		// valueOf throws on an unknown stored name.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
