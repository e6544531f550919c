package com.taldenix.khansaabsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset track's tags. Stream stats don't apply to a file, so it reports
 * StreamMetadata.empty().
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	AssetInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		} catch (RuntimeException e) {
			// An unreadable file has no tags.
		} finally {
			try {
				retriever.release();
				descriptors[0].close();
			} catch (Exception e) {
				// Nothing left to release.
			}
		}
		return StreamMetadata.empty();
	}
}
