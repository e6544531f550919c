package com.taldenix.khansaabsongs;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the content through the setContentView() hook, then
 * sets up the action bar and hands its colours to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Finds whether a screen has a parent to go up to: a class in its parent list other than
	 * itself.
	 */
	static class ParentNavigator {
		boolean isReachable(AndromoActivity activity, String navigationStyle) {
			for (String className : activity.getParentClassNamesArray()) {
				if (!className.equals(activity.getClass().getSimpleName())) {
					return true;
				}
			}
			return false;
		}
	}

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Called once the action bar's colour is known; -1 for textColor leaves it to the theme.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.show();
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	/**
	 * After the subclass's onCreate, so the views it inflates take the bar's colour.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled() && getSupportActionBar() != null) {
			onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
		}
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Ends a subclass's menu set-up; the menu is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
		return super.onCreateOptionsMenu(menu);
	}
}
