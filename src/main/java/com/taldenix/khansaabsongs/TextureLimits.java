package com.taldenix.khansaabsongs;

/**
 * Largest bitmap a hardware canvas takes, recorded by MaxTextureSizeLinearLayout. 0 until then.
 */
final class TextureLimits {
	static int maximumWidth;
	static int maximumHeight;

	private TextureLimits() {}
}
