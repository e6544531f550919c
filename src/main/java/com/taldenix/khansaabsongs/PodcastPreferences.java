package com.taldenix.khansaabsongs;

import android.content.Context;

final class PodcastPreferences {
	private PodcastPreferences() {}

	/**
	 * The app has one player, so every screen gets the stream player.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
