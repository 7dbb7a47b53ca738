package com.mivorio.dev127586.app1073609;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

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

	/** The colour a theme attribute (e.g. colorPrimary) holds, or 0 when the theme lacks it. */
	public static int getAttrColor(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		try {
			return array.getColor(0, 0);
		}
		finally {
			array.recycle();
		}
	}

	/** The resource id a theme attribute (e.g. toolbar_theme) refers to, or 0 when it is unset. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of a (themed) context, as its toolbar shows it. */
	public static int getPrimaryColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/** The secondary text colour of a (themed) context; primary at half strength where it has none. */
	public static int getSecondaryColor(Context context, int primaryColor) {
		int secondary = getAttrColor(context, android.R.attr.textColorSecondary);
		return secondary != 0 ? secondary : Color.argb(Color.alpha(primaryColor) / 2, Color.red(primaryColor),
				Color.green(primaryColor), Color.blue(primaryColor));
	}
}
