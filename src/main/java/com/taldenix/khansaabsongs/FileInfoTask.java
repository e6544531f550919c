package com.taldenix.khansaabsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by URL or path. Stream stats don't apply to a file, so it
 * reports StreamMetadata.empty().
 */
class FileInfoTask extends TrackInfoTask<String> {

	FileInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (urls[0].startsWith("/")) {
				retriever.setDataSource(urls[0]);
			} else {
				retriever.setDataSource(urls[0], new HashMap<String, String>());
			}
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		} catch (RuntimeException e) {
			// An unreadable file has no tags.
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// Nothing left to release.
			}
		}
		return StreamMetadata.empty();
	}
}
