package com.mivorio.dev127586.app1073609;

import java.util.Locale;

/** Formats a playback position or duration in milliseconds as m:ss, or h:mm:ss from an hour on. */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	public static String format(int milliseconds) {
		int seconds = Math.max(milliseconds, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		seconds %= 60;
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
				: String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
