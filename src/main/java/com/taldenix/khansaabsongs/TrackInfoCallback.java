/*
 * Single callback receiving an audio item together with its stream metadata.
 */
package com.taldenix.khansaabsongs;

interface TrackInfoCallback {
	void onTrackInfoReady(AudioItem audioItem, StreamMetadata metadata);
}
