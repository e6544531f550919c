/*
 * Base for interstitial ad helpers that run a caller's follow-up action at a point each subclass
 * picks through getState(): before the ad, right after a show attempt, or when the host pauses or
 * resumes. show stores the action, and then showAd's result and the timing decide whether it runs
 * at once or waits for onPause or onResume. A static receiver, registered once, records the
 * current audio item when the player reports a pause while awaitingItem is set.
 */
package com.taldenix.khansaabsongs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public abstract class InterstitialHelperBase {	
	/**
	 * These are static, so every helper instance shares them. awaitingItem is cleared by the
	 * receiver once it has stored resumeItem.
	 */
	static boolean awaitingItem, resumePending;
	boolean enabled = true;
	static AudioItem resumeItem;
	private Runnable pendingAction;
	static Context appContext;
	
	protected abstract int getState();
	protected abstract boolean isLoaded();
	protected abstract void load();
	protected abstract boolean showAd(final Activity context);
	protected abstract boolean canShow(final Activity context);
	protected void onHidden() {}
	
	protected final void onResume() {
		// Runs the pending action here only if it may run on pause or resume
		if (getState() == ActionTiming.ON_PAUSE_OR_RESUME)
			runPendingAction();
		AdManager.update();
	}
	
	protected final void onPause() {
		if (getState() == ActionTiming.ON_PAUSE || getState() == ActionTiming.ON_PAUSE_OR_RESUME)
			runPendingAction();
		AdManager.update();
	}
	
	private static AudioServiceReceiver receiver;
	static void registerReceiver(Context context) {
		// The guard allows only one registration. unregisterReceiver nulls the field, so the
		// receiver can be registered again later.
		if (receiver == null) {
			IntentFilter filter = new IntentFilter("com.taldenix.khansaabsongs.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			// Not exported from API 33, so only this app's player reaches it. Older versions lack the flag.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			else
				context.registerReceiver(receiver, filter);
		}
	}
	
	static void unregisterReceiver(Context context) {
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			receiver = null;
		}
	}
	
	public final boolean show(final Activity context, Runnable postAction) {
		pendingAction = postAction;
		
		if (getState() == ActionTiming.BEFORE_SHOW) {
			// Run the pending action before the ad is shown
			runPendingAction();
			AdManager.update();
		}
		
		boolean showing = showAd(context);
		
		// If showAd fails, or the timing is AFTER_SHOW, the action runs now. With BEFORE_SHOW it
		// has already run and been cleared, so this second call does nothing.
		if (showing && getState() != ActionTiming.AFTER_SHOW) {
			// The pending action is left for the ad callbacks
			return true;
		} else {
			runPendingAction();
			AdManager.update();
			return showing;
		}
	}
			
	/**
	 * Nulling after the run means show, onPause and onResume can all call this but the action
	 * fires only once.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}
	
	public static class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || !"com.taldenix.khansaabsongs.broadcast.STATE_CHANGED".equals(intent.getAction()))
				return;
			
			// valueOf throws if the extra is missing or names no PlaybackState constant.
			AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.taldenix.khansaabsongs.extra.STATE"));
			
			switch(state) {
			case Paused:
				// Only the first pause after awaitingItem is set stores the item.
				if (awaitingItem) {
					resumeItem = intent.getParcelableExtra("com.taldenix.khansaabsongs.extra.CURRENT_ITEM");
					awaitingItem = false;
				}
				break;
			}
		}
	}
}
