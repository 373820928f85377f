/*
 * Keeps a map of downloaded audio files keyed by source URI, starts downloads through
 * FileDownloader, and writes or reads that map through the AudioCacheSaver and AudioCacheLoader
 * services, all coordinated by local broadcasts. onCreate registers four receivers, and each
 * result they get updates cacheMap, pendingDownloads and activeDownloads before going out again
 * under an AudioCache.broadcast action. While started downloads are counted, the service runs in
 * the foreground with a progress notification. When the count drops to zero, it saves if anything
 * changed and leaves the foreground. Named maps sit in a static registry so the saver and loader
 * can reach them by file name, and switchToCache changes which map is current.
 */
package com.syvavio.alan_walker_all_wallpaper_songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
	/**
	 * Built on first use and then reused, so progress updates and the foreground notification
	 * share one builder and keep the same title, icon and flags.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
  	/**
  	 * URIs handed to the downloader or reported as downloading. The set is created by addPending
  	 * and set back to null whenever it empties, so isPending checks for null before using it.
  	 */
  	private Set<String> pendingDownloads;
  	/**
  	 * Number of downloads that put the service in the foreground. showForeground raises it and the
  	 * end-of-download handlers lower it. It is clamped at zero, and reaching zero triggers
  	 * saveIfChanged and stopForeground.
  	 */
  	private int activeDownloads;
	/**
	 * Name of the map file in use. It is "" until switchToCache sets it, and an empty name makes
	 * SAVE_CACHE without FILENAME, LOAD_CACHE without FILENAME and saveIfChanged do nothing.
	 */
	String currentName;
	/**
	 * Name of the load in flight. loadCache will not start a second load of the same name, and
	 * loader results for any other name are ignored (except a plain LOADED for currentName and the
	 * MERGE_AND_DELETE paths).
	 */
	private String loadingName;
	/**
	 * Name of the save in flight. startSaver will not start a second save of the same name, and
	 * saver results whose FILENAME differs from it are ignored.
	 */
	private String savingName;
	/**
	 * Name to load once the current save ends. Each saver result handler (saved, cancelled or
	 * error) loads it and then clears it, and loadCache clears it when it starts a load of that
	 * name.
	 */
	private String queuedName;
	/**
	 * Shared by every instance and created lazily as a ConcurrentHashMap. It lets code that has
	 * only a file name, such as the saver, reach the live map through findCache.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * The map in use. onDestroy sets it to null, which is why the public accessors check for null
	 * and return empty values.
	 */
	AudioCacheMap cacheMap;
	/**
	 * A change counts as unsaved while lastChangeTime is greater than lastSaveTime. Both values
	 * are wall-clock milliseconds, so a clock set backwards can hide a change. A confirmed save
	 * sets lastSaveTime to saveStartTime, the time that save started.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Stamped in startSaver just before the saver starts. Example: a change at 1000, a save
	 * starting at 2000, another change at 2500 and SAVED arriving at 3000 give lastSaveTime 2000,
	 * so 2500 > 2000 and hasChanged stays true for the later change.
	 */
	private long saveStartTime;
	/**
	 * Each receiver is registered once in onCreate (a null check stops a second registration) and
	 * is unregistered and set to null in onDestroy.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager broadcastManager;
	/**
	 * Optional extra listener. statusListener calls it after sending its broadcast, reading it
	 * into a local first so a change to the field between the check and the call has no effect.
	 */
	private StatusListener listener;
	/**
	 * Given to every map this service creates or adopts, so delete results from any current map
	 * become DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.CacheMapListener deleteListener;
	/**
	 * Installed on each map that becomes current. It is attached in onCreate, after
	 * broadcastManager exists, because it sends through broadcastManager.
	 */
	private StatusListener statusListener;
    
	/**
		Create an instance of the service.
	*/
	public AudioCacheService() {
		currentName = "";
		queuedName = "";
	
		// Turns the map's delete outcome into a DELETED broadcast, or into an ERROR broadcast
		// carrying a localized message built from the path.
		deleteListener = new AudioCacheMap.CacheMapListener() {
			@Override
			public final void onFileDeleted(String uri, String path, boolean success) {
				if (success) {
					broadcastDeleted(uri, path);
				} else {
					broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
				}
			}
		};
		cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
		statusListener = new StatusListener() {
			@Override
			public final void onStatusChanged(final String fileName, final CacheItem.Status status) {
				// Every status change marks the cache as unsaved, and hasChanged compares this
				// stamp with lastSaveTime.
				lastChangeTime = System.currentTimeMillis(); 

				final Intent intent = new Intent();
				intent.setAction("com.syvavio.alan_walker_all_wallpaper_songs.AudioCache.broadcast.STATUS_CHANGE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.STATUS", status.name());
				intent.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FILE", fileName);
				broadcastManager.sendBroadcast(intent);

				StatusListener l = listener;
				if (l != null) {
					l.onStatusChanged(fileName, status);
				}
			}
		};
	}

	/**
	 * Capacity passed to every AudioCacheMap this service creates, whether in the constructor,
	 * onCreate or switchToCache.
	 */
	static int defaultCapacity() {
		return 1024;
	}

	/**
	 * Each call raises the counter by one and posts the notification under the same id, so
	 * repeated downloads replace one notification rather than adding more.
	 */
	private void showForeground(final Notification note) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, note); 
	}

	/**
	 * Uses the "audio_cache" channel that onCreate creates on Android O and later. Ongoing plus
	 * alert-once lets PROGRESS updates refresh the text without alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	/**
	 * The set ignores duplicates, so adding a URI both in download and on the DOWNLOADING
	 * broadcast leaves a single entry.
	 */
	private void addPending(final String uri) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(uri);
	}

	/**
	 * A null or empty name is ignored, a null cache removes the entry for that name, and any other
	 * cache replaces whatever was registered under the name.
	 */
	public static void registerCache(final String name, final AudioCacheMap cache) {
		if (name != null && name.length() > 0) {
			if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(name, cache);
				} else {
					cacheMaps.remove(name);
				}
			}
		}
	}

	/**
	 * Sets the boolean "notfound_" + name in the private "AudioCacheService" preferences. apply
	 * writes it in the background, and an empty or null name writes nothing.
	 */
	private static void markNotFound(Context context, String name) {
		if (name != null && name.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + name, true);
					editor.apply();
				}
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Obtained first because the receiver registrations below and the status listener both
		// send or register through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Notification channels exist only from Android O on. The channel is low importance,
		// hidden on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel nc = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			nc.setShowBadge(false);
			nc.enableLights(false);
			nc.enableVibration(false);
		 	notificationManager.createNotificationChannel(nc);
		}

		// The constructor has already made a map, so a new one is made only when the field is null
		// or holds the EMPTY sentinel.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
		}

		cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
        	final IntentFilter filter = new IntentFilter("com.syvavio.alan_walker_all_wallpaper_songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.syvavio.alan_walker_all_wallpaper_songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.syvavio.alan_walker_all_wallpaper_songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.syvavio.alan_walker_all_wallpaper_songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.syvavio.alan_walker_all_wallpaper_songs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
				// Cleared when the receiver is registered, so no stale in-flight name blocks the
				// first startSaver.
				savingName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
				// Cleared for the same reason, so the first loadCache call is not refused.
				loadingName = "";
            }
        }
		
		if (updaterReceiver == null) {
        	final IntentFilter filter = new IntentFilter("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Dispatches on the action. START does nothing beyond starting the service, and an action
		// matching none of the names is ignored.
		final String action = intent.getAction();
		if (!action.equals("com.syvavio.alan_walker_all_wallpaper_songs.AudioCache.action.START")) {
			if (action.equals("com.syvavio.alan_walker_all_wallpaper_songs.AudioCache.action.SAVE_CACHE")) {
				// With no FILENAME extra, the save falls back to currentName. If both are empty,
				// startSaver receives a null or empty name and does nothing.
				String name = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FILENAME");
				if (name == null || name.length() == 0) {
					if (currentName != null && currentName.length() > 0) name = currentName;
				}
				final boolean onlyIfChanged = intent.getBooleanExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.ONLY_IF_CHANGED", false);
				// With ONLY_IF_CHANGED set, the save is skipped when no status has changed since
				// the start of the last confirmed save.
				if (!onlyIfChanged || hasChanged()) requestSave(name);
			} else if (action.equals("com.syvavio.alan_walker_all_wallpaper_songs.AudioCache.action.LOAD_CACHE")) {
				String name = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FILENAME");
				if (name == null || name.length() == 0) {
					// Uses the same fallback as SAVE_CACHE, and loadCache ignores a name that is
					// still empty.
					if (currentName != null && currentName.length() > 0) name = currentName;
				}
				loadCache(name);
			} else if (action.equals("com.syvavio.alan_walker_all_wallpaper_songs.AudioCache.action.SET_ITEM")) {
			} else if (action.equals("com.syvavio.alan_walker_all_wallpaper_songs.AudioCache.action.DOWNLOAD")) {
				// AUTOPLAY_INTENT may be absent, in which case download receives null and the
				// downloader gets no autoplay intent.
				final String uri = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FROM_URI");
				final boolean overwrite = intent.getBooleanExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.OVERWRITE", false);
				final boolean autoplay = intent.getBooleanExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.AUTOPLAY", false);
				final PendingIntent pendingIntent = intent.getParcelableExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.AUTOPLAY_INTENT");
			  	download(uri, overwrite, autoplay, pendingIntent);
			} else if (action.equals("com.syvavio.alan_walker_all_wallpaper_songs.AudioCache.action.DELETE")) {
				final String uri = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FROM_URI");
			  	deleteCache(uri);
			}
		}

		// START_NOT_STICKY means the system does not restart the service on its own after killing
		// it.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind gets a new ServiceBinder constructed with this service.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onDestroy() {
        // Receivers go first, so no result broadcast can change state while the service is
        // shutting down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingName = "";
		}

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingName = "";
		}
		
		if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The save is started before cacheMap is cleared because startSaver needs the map and
		// registers it under currentName, where the saver can still find it afterwards.
		saveIfChanged();

		// The map stays in the static registry, so its listeners are removed to stop it calling
		// back into this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
		
	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}
	
	@Override
	public void onTaskRemoved(final Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
		Download the file at [uri] to the cache folder. Returns true if the URI is accepted for download, is already being downloaded, or is already downloaded.
	*/
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
		if (isPending(uri)) {
			return true;
		}

		if (cacheMap != null && uri != null && uri.length() > 0) {
			if (!overwrite) {
				if (cacheMap.isCached(uri)) {
					final String fp = cacheMap.getFilePath(uri);
					if ((new File(fp)).exists()) {
						// Already downloaded, no need to download again.
						cacheMap.setStatus(uri, CacheItem.Status.READY);
						broadcastAlreadyCached(uri, fp);
						return true;
					}
				} 
			}
		   
			if (CacheAccess.isAvailable()) {
				cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

				(new File(cacheMap.getCachePath())).mkdirs();

				// The new name must be set before getFilePath is read for TO_PATH, because the
				// path is built from the name stored in the map.
				final String tmpName = cacheMap.createFileName(uri);
				cacheMap.setFileName(uri, tmpName);

				final Intent downloader = new Intent(this, FileDownloader.class);
				downloader.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FROM_URI", uri);
				downloader.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.TO_PATH", cacheMap.getFilePath(uri));
				downloader.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.ACCEPT_HEADER", "audio/*");
				downloader.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.AUTOPLAY", autoplay);
				// The current map's name travels with the download and comes back in every
				// downloader broadcast, where it decides isCurrent.
				downloader.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.AUDIO_CACHE_FILENAME", currentName);
				downloader.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.TIMESTAMP", System.currentTimeMillis());

				if (pendingIntent != null) {
					downloader.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.AUTOPLAY_INTENT", pendingIntent);
				}
				
				// The downloader is always told not to overwrite. The overwrite parameter only
				// decides whether the cached-file check above is skipped.
				downloader.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.OVERWRITE", false);
				final ArrayList<String> mimeTypes = new ArrayList<String>();
				// An HTML response is listed as unacceptable, so a page returned in place of audio
				// is not taken as a download.
				mimeTypes.add("text/html");
				downloader.putStringArrayListExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

				// The service goes to the foreground, raising activeDownloads, only for a download
				// that is started. The downloader's last broadcast for the uri lowers it again.
				final Notification note = getNotificationBuilder()
					.setContentText("")
					.build();
				showForeground(note);

				startService(downloader);

				// Marked pending after the downloader starts, so a second call for the same URI
				// returns true without starting another download.
				addPending(uri);
				return true;
			}
		}

		return false;
	}

	/**
		Add the file at the specified [uri] to the download queue.
	*/
	public final boolean queueDownload(final String uri) {
		// Same as download with no overwrite, no autoplay and no autoplay intent.
		return download(uri, false, false, null);
	}

	/**
		Delete the file at [uri].
		Returns true if the file is in the cache and the request is accepted. If the file exists, the FileDeleteTask posts a result callback and the outcome is broadcast.
	*/
	public final boolean deleteCache(final String uri) {
		if (cacheMap != null && uri != null && uri.length() > 0 && CacheAccess.isAvailable() &&
			cacheMap.isCached(uri)) {
			final String fp = cacheMap.getFilePath(uri);

			if (fp != null && fp.length() > 0) {
				if (new File(fp).exists()) {
					// The callback runs later and uses cacheMap when it fires. If switchToCache
					// has run in the meantime, the status update lands in the newer map; after
					// onDestroy there is no map, and only the broadcast goes out.
					final FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onComplete(final boolean deleted) {
							if (deleted) {
								if (cacheMap != null) {
									cacheMap.setPersistent(uri, false); // no longer persistent
									cacheMap.setStatus(uri, CacheItem.Status.READY); // Allow file to be re-downloaded.
								}
								broadcastDeleted(uri, fp);
							} else {
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, fp));
							}
						}
					});
					
					// The task receives the path as its only argument and reports back through
					// onComplete.
					fdt.execute(new String[] {fp});
				} else {
					// The file is already gone, so the entry is reset right away and no DELETED
					// broadcast is sent.
					cacheMap.setPersistent(uri, false); // no longer persistent
					cacheMap.setStatus(uri, CacheItem.Status.READY); // Allow file to be re-downloaded.
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Like the other accessors below, this forwards to the current map and falls back to an empty
	 * value (here CacheItem.empty()) once onDestroy has set cacheMap to null.
	 */
	public final CacheItem getItem(final String uri) {
		if (cacheMap != null) {
			return cacheMap.getItem(uri);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(final String uri) {
		if (cacheMap != null) {
			return cacheMap.hasItem(uri);
		}
		return false;
	}

	public final void setStatus(final String uri, final CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(uri, status);
		}
	}

	public final void setProgress(final String uri, final int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(uri, progress);
		}
	}

	public final void setProgressState(final String uri, final int progress, final CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setProgressAndStatus(uri, progress, status);
		}
	}

	public final void setPersistent(final String uri, final boolean persistent) {
		if (cacheMap != null) {
			cacheMap.setPersistent(uri, persistent);
		}
	}

	public final boolean isCached(final String uri) {
		if (cacheMap != null) {
			return cacheMap.isCached(uri);
		}
		return false;
	}

	public final String getFilePath(final String uri) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(uri);
		}
		return "";
	}

	public final String getFileName(final String uri) {
		if (cacheMap != null) {
			return cacheMap.getFileName(uri);
		}
		return "";
	}

	public final String getCachePath() {
		if (cacheMap != null) {
			return cacheMap.getCachePath();
		}
		return "";
	}

	/**
	 * Saves the current map under currentName only if a status changed after the last confirmed
	 * save started. startSaver's own checks can still skip it.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSaver(currentName, cacheMap);
		}
	}
	
	/**
	 * The map is registered under the file name before the saver starts, because the saver
	 * receives only the FILENAME extra. A save for a different name replaces savingName, so only
	 * results for the newest name are acted on.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingName)) {
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			intent.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FILENAME", filename);
			savingName = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	final void requestSave(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * Returns null for a null or empty name, when nothing has been registered yet, or when the
	 * name has no entry.
	 */
	public static AudioCacheMap findCache(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Only the file name is sent. The result comes back to AudioCacheLoaderReceiver, which matches
	 * it against loadingName or currentName.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingName)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FILENAME", filename);
			loadingName = filename;
			startService(intent);
			// A load now in flight for the queued name makes the queued entry redundant, so it is
			// cleared.
			if (filename.equals(queuedName)) queuedName = "";
		}
	}

	final boolean isPending(String uri) {
		// The null check on uri is needed because ArraySet.contains would otherwise be asked about
		// null.
		return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri)); 
	}

	private void broadcastAlreadyCached(String uri, String fp) {
		final Intent intent = new Intent();
		intent.setAction("com.syvavio.alan_walker_all_wallpaper_songs.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FROM_URI", uri);
		intent.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.TO_PATH", fp);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends FILE as "" with no ERROR_MESSAGE, unlike broadcastErrorMessage, which names the URI
	 * and gives a message.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.syvavio.alan_walker_all_wallpaper_songs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastErrorMessage(String uri, String msg) {
		final Intent intent = new Intent();
		intent.setAction("com.syvavio.alan_walker_all_wallpaper_songs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.ERROR_MESSAGE", msg);
		intent.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String uri, final String fp) {
		final Intent intent = new Intent();
		intent.setAction("com.syvavio.alan_walker_all_wallpaper_songs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FROM_URI", uri);
		intent.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.TO_PATH", fp);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String uri, final String fp) {
		final Intent intent = new Intent();
		intent.setAction("com.syvavio.alan_walker_all_wallpaper_songs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FROM_URI", uri);
		intent.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.TO_PATH", fp);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.syvavio.alan_walker_all_wallpaper_songs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast a message indicating that loading or saving of the audio cache has been cancelled.
	 * @param filename The file that was being loaded or saved.
	 */
	final void broadcastCancelled(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.syvavio.alan_walker_all_wallpaper_songs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private boolean hasChanged() {
		// Both fields default to 0, so a fresh service reports no change until the first status
		// change.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * With no registered map for the name, an empty map becomes current, is registered, and a load
	 * is started; copyItems is ignored on that path, and the loaded data arrives later through
	 * LOADED. Otherwise the registered map takes over this service's listeners, may take the
	 * current items, and becomes current. currentName changes in both cases.
	 */
	final void switchToCache(String filename, boolean copyItems) {
		AudioCacheMap targetCache = findCache(filename);
		if (targetCache == null) {
			cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
			cacheMap.statusListener = statusListener;
			registerCache(filename, cacheMap);
			loadCache(filename);
		} else {
			targetCache.deleteListener = deleteListener;
			targetCache.statusListener = statusListener;
			if (copyItems && cacheMap != null && targetCache != cacheMap) targetCache.merge(cacheMap); // add any items not already in the cache.
			cacheMap = targetCache;
		}
		currentName = filename;
	}

	/**
	 * Each of the three results acts only when FILENAME matches savingName. It then clears
	 * savingName and starts any queued load, so a load waits until the save has ended.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
			if ("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FILENAME");
				if (filename != null && filename.equals(savingName)) {
					// Confirms the save only up to the moment it started, so changes made during
					// the save still count as unsaved.
					lastSaveTime = saveStartTime;
					final Intent saved = new Intent();
					saved.setAction("com.syvavio.alan_walker_all_wallpaper_songs.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(saved);
					savingName = "";
					if (queuedName != null && queuedName.length() > 0) {
						loadCache(queuedName);
						queuedName = "";
					}
				}
			} else if ("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FILENAME");
				if (filename != null && filename.equals(savingName)) {
					broadcastCancelled(filename);
					savingName = "";
					if (queuedName != null && queuedName.length() > 0) {
						loadCache(queuedName);
						queuedName = "";
					}
				}
			} else if ("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FILENAME");
				if (filename != null && filename.equals(savingName)) {
					broadcastError();
					savingName = "";
					if (queuedName != null && queuedName.length() > 0) {
						loadCache(queuedName);
						queuedName = "";
					}
				}
			}
        }
    }
	
	/**
	 * Handle the LOADED, FILE_NOT_FOUND, CANCELLED, and ERROR broadcast messages sent by the AudioCacheLoader.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
			if ("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// MERGE_AND_DELETE folds another name's cache into the current one. The loaded
					// map takes the current items, becomes current, and is registered under
					// currentName. Its file is then deleted, it is marked not found, and its old
					// registry entry is removed. Nothing happens if the name is the current one or
					// has no registered map.
					if (intent.getBooleanExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.MERGE_AND_DELETE", false)) {
						boolean deleted = false;
						if (filename.length() > 0 && !filename.equals(currentName)) {
							// Merge the loaded audio cache map into the current one and delete its file.
							AudioCacheMap targetCache = findCache(filename);
							if (targetCache != null) {
								targetCache.deleteListener = deleteListener;
								targetCache.statusListener = statusListener;
								if (targetCache != cacheMap && cacheMap != null) targetCache.merge(cacheMap); // add any items not already in the cache.
								cacheMap = targetCache;
								// Registering the merged map under currentName makes the next save
								// of the current name write the merged content.
								registerCache(currentName, cacheMap);

								// getFileStreamPath resolves the name inside the app's private
								// files folder, where the map file is looked for.
								final File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									// The delete result is ignored, and the not-found mark is set
									// whether or not the file goes away.
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onComplete(final boolean deleted) {
										}
									}).execute(new String[] {path});
								} 
								
								// Mark file as not found, so we no longer try to load it.
								markNotFound(AudioCacheService.this, filename);

								if (filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}

								deleted = true;
							}
						}
						
						if (deleted) {
							// Marking a change means the merged map will be saved under
							// currentName by the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A plain load is applied only when it is for the current name. A late
						// load for a name switched away from is dropped, and loadingName is
						// cleared so that a later load of that name can start.
						if (filename.equals(currentName)) {
							// Copy the current items into the loaded cache.
							switchToCache(filename, true);
							
							// Clear the queued name, since this cache is now loaded.
							if (filename.equals(queuedName)) queuedName = "";
							
							// Mark the cache as changed.
							lastChangeTime = System.currentTimeMillis();
							
							// Broadcast that cache loaded.
							broadcastLoaded(filename);
							loadingName = "";
						} else if (filename.equals(loadingName)) {
							loadingName = "";
						}
					}
				}
			} else if ("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FILENAME");
				// Only a cancel for the load in flight is passed on, and it clears loadingName.
				if (filename != null && filename.equals(loadingName)) {
					broadcastCancelled(filename);
					loadingName = "";
				}
			} else if ("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FILENAME");
				// For a merge-and-delete load, a missing file is only recorded. For a plain load
				// in flight, it is reported as a generic ERROR.
				if (intent.getBooleanExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.MERGE_AND_DELETE", false)) {

					// Mark file as not found, so we no longer try to load it.
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingName)) {
						broadcastError();
						loadingName = "";
					}
				}
			} else if ("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FILENAME");
				// Errors from merge-and-delete loads are dropped without a broadcast, and other
				// errors are reported only for the load in flight.
				if (!intent.getBooleanExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingName)) {
						broadcastError();
						loadingName = "";
					}
				}
			} 
        }
    }

	/**
	 * Handle the SAVED, CANCELLED, and ERROR broadcast messages sent by the AudioCacheUpdater.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
		}
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// The updater confirms that a download was written into a cache that is not current.
			// Autoplay is fired if asked for, and DOWNLOADED is broadcast either way. Only a URI
			// still pending also clears its entry and lowers the download count.
			if ("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.KEY");
				if (uri != null && uri.length() > 0) {
					final String localPath = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.PATH");

					// Check if we should start autoplay.
                    if (intent.getBooleanExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // caught, so autoplay is skipped without affecting the rest of the
                                // handling.
                                pendingIntent.send();
                            } catch (android.app.PendingIntent.CanceledException cex) {
                            }
                        }
                    }
		
					if (isPending(uri)) {
						if (pendingDownloads != null && uri != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(uri, localPath);
						
						--activeDownloads;
						// Clamping keeps the counter at zero. stopForeground(true) also removes
						// the download notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(uri, localPath);
					}
				}
			} else if ("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// A cancelled or failed update sends no broadcast of its own. It only releases the
				// pending entry and the download count.
				String uri = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPending(uri)) {
						if (pendingDownloads != null && uri != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPending(uri)) {
						if (pendingDownloads != null && uri != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
    }

	/**
	 * Handle the DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED, and ERROR broadcast messages sent by the FileDownloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // isCurrent is true when the download was started while the same map name was current.
            // Events for another name are still handled when the current map already holds the
            // URI.
            final String filename = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = (filename != null && filename.equals(currentName)); 

			if ("com.syvavio.alan_walker_all_wallpaper_songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
                	final String fp = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.TO_PATH");
                    // The URI is added to pending here too, so a download started elsewhere is
                    // still tracked until its last broadcast.
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);

                    addPending(uri);

					// Download is starting -- broadcast this.
					final Intent downloading = new Intent();
					downloading.setAction("com.syvavio.alan_walker_all_wallpaper_songs.AudioCache.broadcast.DOWNLOADING");
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FROM_URI", uri);
					downloading.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.TO_PATH", fp);
					broadcastManager.sendBroadcast(downloading);
                }
            } 
			if ("com.syvavio.alan_walker_all_wallpaper_songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
					if (isCurrent || cacheMap.hasItem(uri)) {
						// Update so we can persist this cache map to disk.
						final String fp = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.TO_PATH");
						cacheMap.setPersistent(uri, true);
						// Persistent plus DOWNLOADED marks the entry for saving, and the status
						// change stamps lastChangeTime so the next save includes it.
						cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

						// Check if we should start autoplay.
						if (intent.getBooleanExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.AUTOPLAY", false)) {
							final PendingIntent pendingIntent = intent.getParcelableExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (android.app.PendingIntent.CanceledException cex) {
								}
							}
						}
	
						// Computed before the URI leaves the pending set, because isPending would
						// then be false. Example: a download started for the current name leaves
						// the count at 1, then DOWNLOADED lowers it to 0, which starts the save
						// and leaves the foreground.
						boolean countedAsActive = (isCurrent || isPending(uri));
						if (pendingDownloads != null && uri != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// The DOWNLOADED broadcast goes out whether or not this download raised
						// activeDownloads. Only the counter decrement depends on countedAsActive.
						broadcastDownloaded(uri, fp);
						if (countedAsActive) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download for another cache name is sent to AudioCacheUpdater with action
					// SET_DOWNLOADED so that named cache records it. This needs the name, the URI
					// and the path to be non-empty.
					if (!isCurrent) {
						final String fp = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && fp != null && !fp.isEmpty()) {
							/* Save to non-current cache. */
							final Intent updater = new Intent("com.syvavio.alan_walker_all_wallpaper_songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// All of the downloader's extras are copied, including AUTOPLAY and
							// AUTOPLAY_INTENT. This lets the updater's SAVED broadcast start
							// autoplay for a cache that is not current, unless the current map
							// holds the uri and autoplay was already sent above.
							if (intent != null) updater.putExtras(intent.getExtras());
							if (cacheMap.hasItem(uri)) updater.removeExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.AUTOPLAY");
							updater.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.AUDIO_CACHE_FILENAME", filename);
							updater.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.KEY", uri);
							updater.putExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.PATH", fp);
							// The updater reports back through the AudioCacheUpdater broadcasts
							// handled by AudioCacheUpdaterReceiver.
							ContextCompat.startForegroundService(AudioCacheService.this, updater);
						}
					}
				}
            } else if ("com.syvavio.alan_walker_all_wallpaper_songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
                    final long count = intent.getLongExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.TOTAL_BYTES", 0);
                    final String fp = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.TO_PATH");
                    // The notification shows only the file name. For example, "/x/cache/a1.mp3"
                    // gives "a1.mp3", a path with no separator is shown whole, and a null path
                    // shows "".
                    String name = "";
					if (fp != null) {
                    	name = fp;
                        int n = name.lastIndexOf('/');
                        if (n < 0) n = name.lastIndexOf('\\');
                        if (n >= 0) name = name.substring(n + 1);
                    }
                    final Notification note = getNotificationBuilder()
                        .setContentText(name)
                        .setProgress((int)total, (int)count, false)
                        .build();
                    // Posting under the foreground notification's id updates that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, note);
                }
            } else if ("com.syvavio.alan_walker_all_wallpaper_songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
                	// A cancel sets the status and then releases the pending entry and the count
                	// in the same way as DOWNLOADED, but sends no broadcast of its own.
                	cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
					boolean countedAsActive = (isCurrent || isPending(uri));
					if (pendingDownloads != null && uri != null) {
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
				
					if (countedAsActive) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
            } else if ("com.syvavio.alan_walker_all_wallpaper_songs.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
					cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                    final String msg = intent.getStringExtra("com.syvavio.alan_walker_all_wallpaper_songs.extra.ERROR_MESSAGE");
                    // An empty or missing message falls back to the generic ERROR broadcast with
                    // no message.
                    if (msg != null && msg.length() > 0) {
                    	broadcastErrorMessage(uri, msg);
                    } else {
                        broadcastError();
                    }
					// Checked before removal for the same reason as in DOWNLOADED, so a failed
					// download still lowers the count and can end the foreground state.
					boolean countedAsActive = (isCurrent || isPending(uri));
					if (pendingDownloads != null && uri != null) {
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					
					if (countedAsActive) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
            } 
        }
    }
}
