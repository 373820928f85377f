package com.syvavio.alan_walker_all_wallpaper_songs;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps each uri to its CacheItem, holding at most capacity items. Past that the least recently used
 * item is dropped with its file. The persistent items are written to, and read from, the app's
 * private file of the cache's name as a JSON object of uri to file name. The saver works on its own
 * thread, so every method is synchronized.
 */
public class AudioCacheMap {
	public interface CacheMapListener {
		void onFileDeleted(String uri, String path, boolean success);
	}

	/** A shared map that stays empty; nothing is written to it. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private final int capacity;
	/**
	 * Access order: get and put move an entry to the end, so iteration starts at the least
	 * recently used item.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
	AudioCacheListener.StatusListener statusListener;
	CacheMapListener deleteListener;

	public AudioCacheMap(final int capacity, final CacheMapListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/** The item of this uri, made and added (dropping the least recently used past capacity) when missing. */
	private CacheItem item(final String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
			// The iterator starts at the eldest entry. Removing through it avoids a
			// ConcurrentModificationException in the loop.
			final Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
			// Capacity 2 holding a and b: adding c drops a. With capacity 0, as in EMPTY, the new
			// item is dropped at once but still returned, so whatever is set on it is lost.
			while (items.size() > capacity) {
				final Map.Entry<String, CacheItem> entry = eldest.next();
				eldest.remove();
				final String path = filePath(entry.getValue());
				// An item with no file name, or whose file is already gone, is dropped without a
				// delete or a callback.
				if (path.length() > 0 && new File(path).exists()) {
					final boolean deleted = new File(path).delete();
					// The field is read once, so a change on another thread cannot affect the test
					// and the call differently.
					final CacheMapListener l = deleteListener;
					if (l != null) l.onFileDeleted(entry.getKey(), path, deleted);
				}
			}
		}
		return item;
	}

	private static String filePath(final CacheItem item) {
		// A null or empty name means no file. Callers get the empty path, never the bare cache
		// folder.
		if (item.fileName == null || item.fileName.length() == 0) return "";
		return new File(CacheAccess.getCachePath(), item.fileName).getAbsolutePath();
	}

	public synchronized boolean isCached(final String uri) {
		final CacheItem item = items.get(uri);
		return item != null && item.persistent;
	}

	public synchronized boolean hasItem(final String uri) {
		return items.containsKey(uri);
	}

	/**
	 * Never null. A missing uri gets a new empty item that is not added to the map.
	 */
	public synchronized CacheItem getItem(final String uri) {
		final CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getFilePath(final String uri) {
		return filePath(getItem(uri));
	}

	public synchronized String getFileName(final String uri) {
		return getItem(uri).fileName;
	}

	/**
	 * Not synchronized: it reads no map state.
	 */
	public String getCachePath() {
		return CacheAccess.getCachePath();
	}

	/** A new unique file name for the uri, with the extension of the uri's last path segment. */
	public String createFileName(final String uri) {
		final String segment = Uri.parse(uri).getLastPathSegment();
		final int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
		// Only the last dot counts, so "a.tar.gz" keeps ".gz".
		return UUID.randomUUID().toString() + (dot >= 0 ? segment.substring(dot) : "");
	}

	public synchronized void setFileName(final String uri, final String fileName) {
		item(uri).fileName = fileName;
	}

	public void setStatus(final String uri, final CacheItem.Status status) {
		// The status is stored under the lock, but the listener is called outside it, on the
		// caller's thread.
		synchronized (this) {
			item(uri).status = status;
		}
		final AudioCacheListener.StatusListener l = statusListener;
		if (l != null) l.onStatusChanged(uri, status);
	}

	public synchronized void setProgress(final String uri, final int progress) {
		item(uri).progress = progress;
	}

	public void setProgressAndStatus(final String uri, final int progress, final CacheItem.Status status) {
		// Two separate locks: between the calls, a reader may see the new progress with the old
		// status.
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	public synchronized void setPersistent(final String uri, final boolean persistent) {
		item(uri).persistent = persistent;
	}

	/** Adds the other map's items whose uris this map lacks. */
	public synchronized void merge(final AudioCacheMap other) {
		// Locks this map, then other. Two threads must not merge two maps into each other at the
		// same time.
		synchronized (other) {
			for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				// An item this map already has is kept as it is, whatever other holds for it.
				if (!items.containsKey(entry.getKey())) {
					// Adding may drop this map's eldest items, and delete their files, including
					// items merged earlier in this loop.
					final CacheItem item = item(entry.getKey());
					item.fileName = entry.getValue().fileName;
					item.status = entry.getValue().status;
					item.progress = entry.getValue().progress;
					item.persistent = entry.getValue().persistent;
				}
			}
		}
	}

	/** Writes the persistent items to the app's private file of this name. */
	public synchronized void write(final Context context, final String name) throws IOException {
		final JSONObject json = new JSONObject();
		try {
			// Only persistent items are saved, as uri to file name. Status and progress are not
			// stored.
			for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
				if (entry.getValue().persistent) json.put(entry.getKey(), entry.getValue().fileName);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces any earlier file of this name.
		try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Reads the app's private file of this name into this map, each item downloaded and persistent.
	 * Throws FileNotFoundException when there is no such file.
	 */
	public synchronized void read(final Context context, final String name) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(name)) {
			final byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) >= 0) bytes.write(buffer, 0, n);
		}
		try {
			final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			final Iterator<String> uris = json.keys();
			while (uris.hasNext()) {
				final String uri = uris.next();
				// Reading into a map that is already full drops its eldest items and deletes their
				// files, as item() does.
				final CacheItem item = item(uri);
				item.fileName = json.getString(uri);
				// Items read back are marked downloaded without checking that their files exist.
				item.status = CacheItem.Status.DOWNLOADED;
				item.persistent = true;
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
