package com.mivorio.dev127586.app1073609;

import android.content.Context;

/** The title the screens name the app by, e.g. in the text they share. */
public final class DefaultTitles {
	private DefaultTitles() {
	}

	/** The resource id of the default title: the app's label. */
	public static int getDefaultIndex(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getTitle(Context context, int titleResId) {
		return context.getString(titleResId);
	}
}
