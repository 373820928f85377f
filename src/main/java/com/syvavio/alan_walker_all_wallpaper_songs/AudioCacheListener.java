package com.syvavio.alan_walker_all_wallpaper_songs;

/**
 * Implemented by the audio cache service. Its StatusListener hears of each status change of a
 * cached uri.
 */
public interface AudioCacheListener {
	interface StatusListener {
		/**
		 * The first argument is the uri whose status changed; AudioCacheMap calls this after
		 * storing the new status.
		 */
		void onStatusChanged(String fileName, CacheItem.Status status);
	}
}
