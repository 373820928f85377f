package com.syvavio.alan_walker_all_wallpaper_songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the example: runs each service that the app starts with
 * the intent it was started with, runs the main thread's queue, and records local broadcasts.
 */
final class Host {
	static final String EXTRA = "com.syvavio.alan_walker_all_wallpaper_songs.extra.";
	static final String CACHE = "com.syvavio.alan_walker_all_wallpaper_songs.AudioCache.";

	/**
	 * Runs everything already posted to the main looper, such as local broadcast deliveries.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread's queue until done holds, giving background work up to five seconds. */
	static void idleUntil(final BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 10 ms give five seconds; if done never holds it returns quietly, and the
		// caller's asserts fail.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	/** Runs every service started so far, and those they start, each as Android would. */
	static void runStartedServices() throws Exception {
		// Runs posted work first, so that services started from it are queued.
		idle();
		Intent next;
		// Services started by a running service are picked up by this same loop.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			final Class<? extends IntentService> type =
				Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
			final IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(type, next).create();
			// Runs on the test thread, so the work is finished when this returns.
			handle(controller.get(), next);
			controller.destroy();
			idle();
		}
	}

	/** Hands the intent to the service's worker, as IntentService does on its own thread. */
	static void handle(final IntentService service, final Intent intent) throws Exception {
		// Found by reflection because onHandleIntent is protected.
		final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
	}

	/**
	 * Serves two songs, /song1.mp3 and /song2.mp3, as audio/mpeg on 127.0.0.1, and /page.mp3 as an
	 * HTML page, as a site does in place of a song that is gone.
	 */
	static HttpServer serveSongs() throws Exception {
		// Port 0 takes any free port; url reads the real one back.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			final boolean page = path.equals("/page.mp3");
			final byte[] body = (page ? "<html>gone</html>" : "ID3 song " + path).getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
			// A fixed length, so the client reads exactly the body's bytes.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static String url(final HttpServer server, final String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Records the local broadcasts of the given actions. */
	static final class Broadcasts extends BroadcastReceiver {
		final List<Intent> received = new ArrayList<Intent>();

		Broadcasts(final String... actions) {
			final IntentFilter filter = new IntentFilter();
			for (final String action : actions) filter.addAction(action);
			// Without it, broadcasts that carry CATEGORY_DEFAULT would not match this filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			received.add(intent);
		}

		/**
		 * Keeps the order of arrival.
		 */
		List<Intent> of(final String action) {
			final List<Intent> found = new ArrayList<Intent>();
			for (final Intent intent : received) {
				if (action.equals(intent.getAction())) found.add(intent);
			}
			return found;
		}

		void stop() {
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
		}
	}
}
