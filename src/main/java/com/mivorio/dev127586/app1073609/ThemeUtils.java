package com.mivorio.dev127586.app1073609;

import android.content.Context;

/**
 * Theme helpers: colours and attributes resolved from the current theme.
 */
public final class ThemeUtils {
	/** The width a grid aims to fill with its columns, in dp. */
	private static final int IDEAL_GRID_WIDTH_DP = 600;

	private ThemeUtils() {
	}

	/** Whether grids fit their column count to the width they get. */
	public static boolean usesAdaptiveColumns(Context context) {
		return true;
	}

	/** The width, in pixels, that a grid's columns add up to ideally. */
	public static int getIdealGridWidth(Context context) {
		return Math.round(IDEAL_GRID_WIDTH_DP * context.getResources().getDisplayMetrics().density);
	}
}
