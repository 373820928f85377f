package com.syvavio.alan_walker_all_wallpaper_songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended after its cache stopped being current: KEY becomes downloaded and
 * persistent with the file at PATH in the cache AUDIO_CACHE_FILENAME, which is written to its file.
 * Broadcasts SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.syvavio.alan_walker_all_wallpaper_songs.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
		final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "ERROR";
		// Any read failure other than a missing file ends in ERROR, and nothing is written.
		try {
			AudioCacheMap cache = AudioCacheService.findCache(filename);
			// Without a registered map, the saved file is read first, so its other items survive
			// the rewrite.
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				try {
					cache.read(this, filename);
				} catch (FileNotFoundException e) {
					// No file yet: the cache starts with this download.
				}
			}
			// Only the file's name is stored. The map resolves it against the cache folder, so
			// PATH's own folder is dropped.
			cache.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
			cache.setPersistent(key, true);
			// A newly read map has no status listener, so this change is reported only through the
			// broadcast.
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			cache.write(this, filename);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		final Intent broadcast = new Intent("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra it was given, including KEY and PATH, is sent back.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
