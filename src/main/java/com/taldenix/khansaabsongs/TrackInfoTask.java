package com.taldenix.khansaabsongs;

import android.os.AsyncTask;

/**
 * Reads a track's info in the background and reports it once to the callback, unless cancelled.
 * The task does not know the item; callers keep it.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {
	private final TrackInfoCallback callback;

	TrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		callback.onTrackInfoReady(null, metadata);
	}
}
