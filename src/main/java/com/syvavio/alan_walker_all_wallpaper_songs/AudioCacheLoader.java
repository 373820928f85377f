package com.syvavio.alan_walker_all_wallpaper_songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name and broadcasts LOADED;
 * FILE_NOT_FOUND for a missing file or a name flagged not found, ERROR for any other failure. Each
 * broadcast carries FILENAME and the MERGE_AND_DELETE extra it was started with.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA = "com.syvavio.alan_walker_all_wallpaper_songs.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;
		final String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result = "FILE_NOT_FOUND";
		// A name flagged not found in the service's preferences is never read: FILE_NOT_FOUND is
		// sent without touching the file.
		if (!getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + filename, false)) {
			try {
				// A fresh map without a delete listener. If the file holds more items than the
				// default capacity, the eldest are dropped while reading and their files are
				// deleted without notice.
				final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				cache.read(this, filename);
				// Only a map that was read in full is registered.
				AudioCacheService.registerCache(filename, cache);
				result = "LOADED";
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		final Intent broadcast = new Intent("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
