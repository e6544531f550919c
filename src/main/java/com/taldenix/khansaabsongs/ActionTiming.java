package com.taldenix.khansaabsongs;

/**
 * When an interstitial helper runs the action handed to show(): before the ad, after it, when the
 * ad pauses the app, or when it pauses or resumes it.
 */
final class ActionTiming {
	static final int BEFORE_SHOW = 0;
	static final int AFTER_SHOW = 1;
	static final int ON_PAUSE = 2;
	static final int ON_PAUSE_OR_RESUME = 3;

	private ActionTiming() {}
}
