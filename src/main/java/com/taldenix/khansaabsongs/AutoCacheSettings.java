package com.taldenix.khansaabsongs;

/**
 * Whether tracks are downloaded into the cache: on unless set off.
 */
final class AutoCacheSettings {
	static boolean enabled = true;

	private AutoCacheSettings() {}

	static boolean isEnabled() {
		return enabled;
	}
}
