package com.taldenix.khansaabsongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

final class ThemeUtils {
	private ThemeUtils() {}

	/**
	 * The resource id that the context's theme gives attr, or 0 when the theme lacks it.
	 */
	static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The context's theme with the style themeResId laid over it.
	 */
	static Resources.Theme getThemeForAttr(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/**
	 * The primary text colour of theme.
	 */
	static int getColorFromTheme(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary);
	}

	/**
	 * color blended half-way with the theme's colorPrimary, the bar colour behind the controls, so
	 * an inactive control stands back from an active one.
	 */
	static int getBlendedColor(Resources.Theme theme, int color) {
		return ColorUtils.blendARGB(color, getColor(theme, R.attr.colorPrimary), 0.5f);
	}

	static int getThemeColor(Context context, int attr) {
		return getColor(context.getTheme(), attr);
	}

	private static int getColor(Resources.Theme theme, int attr) {
		TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
		try {
			return values.getColor(0, 0);
		} finally {
			values.recycle();
		}
	}
}
