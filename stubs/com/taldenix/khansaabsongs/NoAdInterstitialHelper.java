// Stand-in: no ad network is part of this build. This interstitial helper never has an ad loaded,
// so show() runs its action at once.
package com.taldenix.khansaabsongs;

import android.app.Activity;

public class NoAdInterstitialHelper extends InterstitialHelperBase {
	private final int timing;

	public NoAdInterstitialHelper(int timing) {
		this.timing = timing;
	}

	@Override
	protected int getState() {
		return timing;
	}

	@Override
	protected boolean isLoaded() {
		return false;
	}

	@Override
	protected void load() {
	}

	@Override
	protected boolean showAd(Activity context) {
		return false;
	}

	@Override
	protected boolean canShow(Activity context) {
		return false;
	}
}
