package com.syvavio.alan_walker_all_wallpaper_songs;

/**
 * One cached uri: the name of its file in the cache folder, its status, its download progress and
 * whether it is persistent (downloaded and kept when the cache is saved).
 */
public class CacheItem {
	public enum Status {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	/**
	 * Empty means no file yet; filePath treats null the same way.
	 */
	public String fileName = "";
	public Status status = Status.READY;
	public int progress;
	public boolean persistent;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
