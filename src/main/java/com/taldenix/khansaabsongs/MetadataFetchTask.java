/*
 * Fetches a station's stats page over HTTP in doInBackground and hands the whole body to parse,
 * which strips the tags and splits the text into seven fields. A network failure or a non-numeric
 * field gives the shared empty result, so callers never get null.
 */
package com.taldenix.khansaabsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live station's stats from <stream URL>/7.html, whose body holds "current listeners,
 * stream status,peak listeners,max listeners,unique listeners,bitrate,song title" inside HTML tags.
 * The song title may hold commas. Anything that can't be read gives StreamMetadata.empty().
 */
class MetadataFetchTask extends TrackInfoTask<String> {

	MetadataFetchTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0].replaceAll("/+$", "") + "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// A cancel stops the reading loop, and whatever was read so far still goes to
				// parse.
				for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
					body.write(buffer, 0, count);
				}
				return parse(body.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return StreamMetadata.empty();
		}
	}

	static StreamMetadata parse(String html) {
		// Tags are removed before splitting, and the limit of 7 keeps commas in the title:
		// "<body>3,1,10,100,50,128,Artist, Song</body>" gives a seventh field of "Artist, Song".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return StreamMetadata.empty();
		}
		try {
			StreamMetadata metadata = new StreamMetadata();
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			// The status field must be a number like the others; any field that doesn't parse
			// returns empty rather than a partly filled result.
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			metadata.streamTitle = fields[6].trim();
			return metadata;
		} catch (NumberFormatException e) {
			return StreamMetadata.empty();
		}
	}
}
