/*
 * Robolectric tests drive AudioCacheService in two ways: through start intents handled by
 * onStartCommand, and through the instance returned by its binder. Songs are fetched from a local
 * HTTP server set up by Host.serveSongs. Services started along the way are queued, not run, until
 * a test calls Host.runStartedServices, so each test picks the moment that loaders, downloaders
 * and savers do their work. Local broadcasts are checked through one Host.Broadcasts receiver.
 * That receiver is registered before the service is created, so broadcasts sent while the service
 * is created are recorded too.
 */
package com.syvavio.alan_walker_all_wallpaper_songs;

import static com.syvavio.alan_walker_all_wallpaper_songs.Host.CACHE;
import static com.syvavio.alan_walker_all_wallpaper_songs.Host.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * Holds every local broadcast of the seven cache actions received since setUp, in the order it
	 * arrived.
	 */
	private Host.Broadcasts broadcasts;

	@Before
	public void setUp() throws Exception {
		// Storage is set to mounted before the service is created, so the service starts under the
		// state a device with storage available reports.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The server listens on a free port chosen by the system, so tests build their URLs with
		// Host.url.
		server = Host.serveSongs();
		broadcasts = new Host.Broadcasts(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
			CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED",
			CACHE + "broadcast.LOADED", CACHE + "broadcast.STATUS_CHANGE");
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = bind(controller);
	}

	@After
	public void tearDown() {
		// Teardown undoes setUp in reverse. The receiver is unregistered first so it no longer
		// records broadcasts. Then the service is destroyed, and the server stops without waiting
		// for open exchanges.
		broadcasts.stop();
		controller.destroy();
		server.stop(0);
	}

	@SuppressWarnings("unchecked")
	private static AudioCacheService bind(final ServiceController<AudioCacheService> controller) {
		// The cast is unchecked because the type argument of ServiceBinder is erased at run time.
		return ((ServiceBinder<AudioCacheService>)controller.get().onBind(new Intent())).getService();
	}

	private void start(final String action, final String uri) {
		// startCommand runs onStartCommand on the test thread with flags 0 and start id 1. Any
		// service that onStartCommand starts stays queued.
		controller.withIntent(new Intent(CACHE + "action." + action).putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 1);
	}

	/**
	 * The first runStartedServices lets the switch to the named cache finish before the download
	 * is requested. The second one runs the downloader.
	 */
	private String download(final String name, final String path) throws Exception {
		service.switchToCache(name, false);
		Host.runStartedServices();
		final String uri = Host.url(server, path);
		start("DOWNLOAD", uri);
		Host.runStartedServices();
		return uri;
	}

	/**
	 * Keeps the broadcast order, so a song downloaded normally gives [QUEUED, DOWNLOADING,
	 * DOWNLOADED].
	 */
	private static List<String> statuses(final List<Intent> changes, final String uri) {
		final List<String> found = new ArrayList<String>();
		for (final Intent change : changes) {
			if (uri.equals(change.getStringExtra(EXTRA + "FILE"))) found.add(change.getStringExtra(EXTRA + "STATUS"));
		}
		return found;
	}

	@Test
	public void downloadsSongsIntoTheCurrentCacheAndSavesIt() throws Exception {
		service.switchToCache("songs", false);
		Host.runStartedServices();
		final String first = Host.url(server, "/song1.mp3");
		final String second = Host.url(server, "/song2.mp3");
		final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		controller.withIntent(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", first)
			.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
		assertTrue(service.queueDownload(second));
		assertTrue(service.queueDownload(second));
		// Exactly two started services means the repeated queueDownload of the same URI returned
		// true without starting a third.
		assertEquals(2, shadowOf(app).getAllStartedServices().size());
		assertFalse(shadowOf(controller.get()).isForegroundStopped());

		// This one call runs both downloads and every service they start, including the one behind
		// the SAVED broadcast.
		Host.runStartedServices();

		for (final String uri : new String[] {first, second}) {
			final String path = service.getFilePath(uri);
			assertTrue(path.startsWith(service.getCachePath()));
			assertTrue(new File(path).exists());
			assertTrue(service.isCached(uri));
			assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
			assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(broadcasts.of(CACHE + "broadcast.STATUS_CHANGE"), uri));
		}
		final List<Intent> downloaded = broadcasts.of(CACHE + "broadcast.DOWNLOADED");
		assertEquals(2, downloaded.size());
		assertEquals(first, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(service.getFilePath(first), downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
		// The PendingIntent goes through the application, not the local manager. It is the first
		// global broadcast because only the first song asked for autoplay.
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertEquals("songs", broadcasts.of(CACHE + "broadcast.SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
		// The saved map is kept as a file named after the cache in the app's private files
		// directory.
		assertTrue(app.getFileStreamPath("songs").exists());
		assertTrue(shadowOf(controller.get()).isForegroundStopped());

		// A song already in the cache is not fetched again and does not bring the service back to the foreground.
		start("DOWNLOAD", first);
		assertEquals(first, broadcasts.of(CACHE + "broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}

	@Test
	public void pageInPlaceOfSongIsAnError() throws Exception {
		final String uri = download("pages", "/page.mp3");

		// The index is 1 because switching to a cache with no saved file already gave one ERROR.
		// savesAndLoadsNamedCache counts that same error.
		final Intent error = broadcasts.of(CACHE + "broadcast.ERROR").get(1);
		assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}

	@Test
	public void deletesCachedSong() throws Exception {
		final String uri = download("deleting", "/song1.mp3");
		final String path = service.getFilePath(uri);

		start("DELETE", uri);
		// The delete ends on another thread, so the test polls for up to five seconds for the
		// DELETED broadcast.
		Host.idleUntil(() -> !broadcasts.of(CACHE + "broadcast.DELETED").isEmpty());

		assertEquals(path, broadcasts.of(CACHE + "broadcast.DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		// The item stays in the map, set back to READY, rather than being removed. A second delete
		// then returns false.
		assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
		assertFalse(service.deleteCache(uri));
	}

	@Test
	public void savesAndLoadsNamedCache() throws Exception {
		final String uri = download("saved", "/song1.mp3");
		final String fileName = service.getFileName(uri);
		controller.withIntent(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
		// Nothing changed since the save the download made, so ONLY_IF_CHANGED starts no saver.
		assertNull(shadowOf(app).getNextStartedService());
		controller.withIntent(new Intent(CACHE + "action.SAVE_CACHE")).startCommand(0, 1);
		Host.runStartedServices();
		assertEquals(2, broadcasts.of(CACHE + "broadcast.SAVED").size());

		// A change made while the saver runs is still unsaved once that save is confirmed.
		controller.withIntent(new Intent(CACHE + "action.SAVE_CACHE")).startCommand(0, 1);
		// The pause puts the status change at a later clock time than the save request, so the
		// confirmed save does not cover it.
		Thread.sleep(5);
		service.setStatus(uri, CacheItem.Status.DOWNLOADED);
		Host.runStartedServices();
		assertEquals(3, broadcasts.of(CACHE + "broadcast.SAVED").size());
		controller.withIntent(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
		Host.runStartedServices();
		assertEquals(4, broadcasts.of(CACHE + "broadcast.SAVED").size());

		// Another run of the app forgets the map it held, then loads the file.
		controller.destroy();
		// Passing null clears the map registered under this name on the class. Without this, the
		// new instance could reuse the old map instead of reading the file.
		AudioCacheService.registerCache("saved", null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = bind(controller);
		service.switchToCache("saved", false);
		Host.runStartedServices();
		assertEquals("saved", broadcasts.of(CACHE + "broadcast.LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached(uri));
		assertEquals(fileName, service.getFileName(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);

		controller.withIntent(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing")).startCommand(0, 1);
		Host.runStartedServices();
		// Loading a missing file sends no LOADED broadcast but a second ERROR. The first ERROR
		// came from switching to "saved" before it had been written.
		assertEquals(1, broadcasts.of(CACHE + "broadcast.LOADED").size());
		assertEquals(2, broadcasts.of(CACHE + "broadcast.ERROR").size());
	}

	@Test
	public void mergesOldCacheFileAndDeletesIt() throws Exception {
		// Capacity 4 with no delete listener. The map is written under the name "old" before the
		// current cache exists.
		final AudioCacheMap old = new AudioCacheMap(4, null);
		old.setFileName("http://old/song.mp3", "old.mp3");
		old.setPersistent("http://old/song.mp3", true);
		old.write(app, "old");
		final String uri = download("merged", "/song1.mp3");

		final Intent loader = new Intent(app, AudioCacheLoader.class)
			.putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true);
		app.startService(loader);
		Host.runStartedServices();
		// The loader removes the file off the main thread, so the test waits up to five seconds
		// for it to go.
		Host.idleUntil(() -> !app.getFileStreamPath("old").exists());

		assertEquals("old", broadcasts.of(CACHE + "broadcast.LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached("http://old/song.mp3"));
		assertTrue(service.isCached(uri));
		assertFalse(app.getFileStreamPath("old").exists());
		assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
		// After a merge with delete, "old" is no longer registered, and a not-found flag for it is
		// kept in preferences.
		assertNull(AudioCacheService.findCache("old"));
	}

	@Test
	public void recordsDownloadThatEndsAfterItsCacheIsLeft() throws Exception {
		service.switchToCache("first", false);
		Host.runStartedServices();
		final String uri = Host.url(server, "/song2.mp3");
		final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		assertTrue(service.download(uri, false, true, autoplay));
		// The downloader intent is taken from the queue without being run, so the cache switch
		// happens before the download starts. It is then started again unchanged.
		final Intent downloader = shadowOf(app).getNextStartedService();
		service.switchToCache("second", false);
		app.startService(downloader);
		Host.runStartedServices();

		assertFalse(service.hasItem(uri));
		// The finished download must land in the saved file of the cache it was asked for,
		// "first", not in the current map.
		final AudioCacheMap first = new AudioCacheMap(4, null);
		first.read(app, "first");
		assertTrue(first.isCached(uri));
		assertTrue(new File(first.getFilePath(uri)).exists());
		assertEquals(uri, broadcasts.of(CACHE + "broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}

	@Test
	public void dropsLeastRecentlyUsedItemPastCapacityWithItsFile() throws Exception {
		// Capacity drops to 2 while the service's delete listener is kept, so evictions still send
		// DELETED or ERROR broadcasts.
		service.cacheMap = new AudioCacheMap(2, service.cacheMap.deleteListener);
		new File(service.getCachePath()).mkdirs();
		for (final String uri : new String[] {"http://host/a.mp3", "http://host/b.mp3"}) {
			service.cacheMap.setFileName(uri, service.cacheMap.createFileName(uri));
		}
		final File a = new File(service.getFilePath("http://host/a.mp3"));
		final File b = new File(service.getFilePath("http://host/b.mp3"));
		assertTrue(a.getName().endsWith(".mp3") && a.createNewFile());
		// Making b a directory with a file in it makes deleting it fail, which gives the error
		// checked below.
		assertTrue(b.mkdir() && new File(b, "busy").createNewFile());
		// Touching a here leaves b as the least recently used of the two.
		service.getItem("http://host/a.mp3");

		// A third item goes past capacity 2 and b is dropped. Idle runs the main looper so the
		// listener's broadcast is delivered.
		service.setStatus("http://host/c.mp3", CacheItem.Status.QUEUED);
		Host.idle();
		assertFalse(service.hasItem("http://host/b.mp3"));
		assertEquals("Unable to delete " + b, broadcasts.of(CACHE + "broadcast.ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));

		// Now a is least recent, since c came after it, so d evicts a and its file is deleted.
		service.setStatus("http://host/d.mp3", CacheItem.Status.QUEUED);
		Host.idle();
		assertFalse(service.hasItem("http://host/a.mp3"));
		assertFalse(a.exists());
		assertEquals("http://host/a.mp3", broadcasts.of(CACHE + "broadcast.DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(service.hasItem("http://host/c.mp3") && service.hasItem("http://host/d.mp3"));
	}
}
