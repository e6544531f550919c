// Stand-in: no ad network is part of this build. This AdManager shows no ads.
package com.taldenix.khansaabsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
	private AdManager() {}

	/**
	 * Leaves the screen's ad container empty and hidden.
	 */
	public static void attach(Activity activity, LinearLayout container) {
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	public static void resume() {
	}

	public static void update() {
	}
}
