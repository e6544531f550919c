package com.taldenix.khansaabsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the listener whether it went.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteListener {
		void onDeleted(boolean success);
	}

	private final DeleteListener listener;

	DeleteFileTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onDeleted(success);
	}
}
