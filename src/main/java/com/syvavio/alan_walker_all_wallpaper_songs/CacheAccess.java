package com.syvavio.alan_walker_all_wallpaper_songs;

import android.os.Environment;

import java.io.File;

/**
 * Where the audio cache keeps its files: a folder of this app on external storage.
 */
public class CacheAccess {
	/**
	 * Whether the storage that holds the cache folder is mounted and writable.
	 */
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getCachePath() {
		// Built whether or not storage is mounted. Check isAvailable before using the folder.
		return new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.syvavio.alan_walker_all_wallpaper_songs/cache/audio").getAbsolutePath();
	}
}
