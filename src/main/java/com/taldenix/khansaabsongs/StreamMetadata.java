package com.taldenix.khansaabsongs;

/**
 * A live station's stats, as its 7.html page gives them. empty() stands for "no stats".
 */
class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata();

	int currentListeners;
	int online;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String streamTitle = "";

	static StreamMetadata empty() {
		return EMPTY;
	}

	String getStreamTitle() {
		return streamTitle;
	}
}
