/*
 * Each request goes through onHandleIntent on the service's worker thread. The broadcast helpers
 * all build on result, so every message is the request's own extras plus a status name, and
 * PROGRESS adds byte counts. The only state between steps is the partial file and the connection.
 * The partial file is deleted on any IOException, and an HTTP connection is closed in the finally
 * block whatever the outcome.
 */
package com.syvavio.alan_walker_all_wallpaper_songs;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS, then
 * DOWNLOADED or ERROR. Every broadcast carries back the extras of the request. The file is written
 * beside TO_PATH and moved there only when it is complete.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.syvavio.alan_walker_all_wallpaper_songs.extra.";
	private static final String BROADCAST = "com.syvavio.alan_walker_all_wallpaper_songs.FileDownloader.broadcast.";
	/**
	 * Caps PROGRESS broadcasts during the copy to about four a second; one more is always sent
	 * after the last byte.
	 */
	private static final long PROGRESS_INTERVAL_MS = 250;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;
		final String from = intent.getStringExtra(EXTRA + "FROM_URI");
		final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// Sent before the existence check, so a request that is skipped also gets DOWNLOADING
		// before DOWNLOADED.
		broadcast(intent, "DOWNLOADING");

		// Without OVERWRITE an existing file counts as done: no connection is made and no PROGRESS
		// is sent.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
			broadcast(intent, "DOWNLOADED");
			return;
		}

		// For TO_PATH /music/a.mp3 the bytes go to /music/a.mp3.part, so TO_PATH never holds a
		// partial download.
		final File part = new File(file.getPath() + ".part");
		URLConnection connection = null;
		try {
			connection = new URL(from).openConnection();
			final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			if (connection instanceof HttpURLConnection) {
				// Reading the code sends the request; any code of 400 or above is turned into an
				// IOException and takes the ERROR path.
				final int code = ((HttpURLConnection)connection).getResponseCode();
				if (code >= 400) throw new IOException("HTTP " + code + " for " + from);
			}

			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lowercased: "Text/HTML; charset=utf-8" is checked
			// as "text/html", so listed types must be lowercase to match.
			if (type != null && unacceptable != null &&
				unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable content type " + type + " for " + from);
			}

			// -1 when the server gives no length, and TOTAL_BYTES then carries -1.
			final long total = connection.getContentLengthLong();
			long count = 0;
			long lastProgress = SystemClock.elapsedRealtime();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				final byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) >= 0) {
					out.write(buffer, 0, n);
					count += n;
					if (SystemClock.elapsedRealtime() - lastProgress >= PROGRESS_INTERVAL_MS) {
						lastProgress = SystemClock.elapsedRealtime();
						broadcastProgress(intent, count, total);
					}
				}
			}
			broadcastProgress(intent, count, total);

			// renameTo reports failure by returning false, so it is turned into an exception to
			// reach the cleanup and ERROR broadcast.
			if (!part.renameTo(file)) throw new IOException("Unable to move the download to " + file);
			broadcast(intent, "DOWNLOADED");
		} catch (IOException e) {
			part.delete();
			final Intent error = result(intent, "ERROR");
			// An exception with no message falls back to toString, so ERROR_MESSAGE is never null.
			error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
			LocalBroadcastManager.getInstance(this).sendBroadcast(error);
		} finally {
			if (connection instanceof HttpURLConnection) ((HttpURLConnection)connection).disconnect();
		}
	}

	private static Intent result(final Intent request, final String name) {
		final Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	private void broadcast(final Intent request, final String name) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, name));
	}

	private void broadcastProgress(final Intent request, final long count, final long total) {
		final Intent progress = result(request, "PROGRESS");
		progress.putExtra(EXTRA + "PROGRESS_BYTES", count);
		progress.putExtra(EXTRA + "TOTAL_BYTES", total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
	}
}
