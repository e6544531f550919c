package com.taldenix.khansaabsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every delayMillis while scheduled. The owner posts task once and sets scheduled;
 * clearing scheduled (and removing task from handler) stops the repeats.
 */
class DelayedRunner {
	final Handler handler = new Handler(Looper.getMainLooper());
	final long delayMillis = 500;
	boolean scheduled;
	final Runnable task;

	DelayedRunner(final Runnable action) {
		task = new Runnable() {
			@Override
			public void run() {
				action.run();
				if (scheduled) {
					handler.postDelayed(this, delayMillis);
				}
			}
		};
	}
}
