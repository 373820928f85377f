package com.syvavio.alan_walker_all_wallpaper_songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells its callback on the main thread whether
 * they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onComplete(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// With no paths the result is true.
		boolean deleted = true;
		for (final String path : paths) {
			final File file = new File(path);
			// A file that is already missing counts as deleted. Only a file that still exists
			// after a failed delete makes the result false.
			if (!file.delete() && file.exists()) deleted = false;
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(final Boolean deleted) {
		if (callback != null) callback.onComplete(deleted);
	}
}
