package com.syvavio.alan_walker_all_wallpaper_songs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file, in the foreground, and broadcasts
 * SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA = "com.syvavio.alan_walker_all_wallpaper_songs.extra.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The ongoing notification, on the audio cache channel, shown while a cache file is written. */
	static Notification notification(final Context context) {
		// Uses the channel id "audio_cache". This method does not create the channel.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setOngoing(true)
			.setShowWhen(false)
			.build();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;
		// AudioCacheUpdater uses the same id, so the two share one notification.
		startForeground(R.id.audio_cache_notification, notification(this));
		final String filename = intent.getStringExtra(EXTRA + "FILENAME");
		// Null when no map is registered under this name. That case ends in ERROR.
		final AudioCacheMap cache = AudioCacheService.findCache(filename);
		String result = "ERROR";
		if (cache != null) {
			try {
				// write holds the map's lock, so other updates to the map wait until the file is
				// written.
				cache.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		// Also removes the notification. It runs after the broadcast, on every path.
		stopForeground(true);
	}
}
