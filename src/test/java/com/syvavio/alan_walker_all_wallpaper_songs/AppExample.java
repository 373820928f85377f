/*
 * Prints the broadcasts each stage produces and asserts nothing. The cache service is bound,
 * switched to "songs", asked for two downloads from a local HTTP server and then saved. The
 * playlist manager then expands a playlist from the app's resource arrays, saves it, loads it back
 * and prints its tracks. Last, a grid is laid out and its width and span count are printed. The
 * broadcasts list is the state shared across the run: step drains it, so each heading is followed
 * only by what that stage sent.
 */
package com.syvavio.alan_walker_all_wallpaper_songs;

import static com.syvavio.alan_walker_all_wallpaper_songs.Host.CACHE;
import static com.syvavio.alan_walker_all_wallpaper_songs.Host.EXTRA;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app's services in their host, as its screens would use them, and prints every
 * broadcast that comes back. Run with: mvn -q test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppExample
{
    private static final String PLAYLIST = Audioplayer_1583941738_df3a84553a_PlaylistManager.getActionPrefix();
    private static final String PLAYLIST_EXTRA = "com.syvavio.alan_walker_all_wallpaper_songs.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * received collects the intents caught for these actions; step reads it and clears it.
     */
    private final Host.Broadcasts broadcasts = new Host.Broadcasts(
        CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
        CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED",
        CACHE + "broadcast.LOADED", CACHE + "broadcast.CANCELLED", CACHE + "broadcast.ERROR",
        PLAYLIST + "broadcast.PLAYLIST_LOADED", PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED",
        PLAYLIST + "broadcast.PLAYLIST_EXPANDED", PLAYLIST + "broadcast.PLAYLIST_SAVED", PLAYLIST + "broadcast.ERROR");

    private void step(String what) throws Exception
    {
        // Runs the services started so far first, so their broadcasts are already in received when
        // printed.
        Host.runStartedServices();
        System.out.println("== " + what);
        for (Intent intent : broadcasts.received)
        {
            // Starts one past the dot before "broadcast.", so "....broadcast.SAVED" prints as
            // "broadcast.SAVED".
            StringBuilder line = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf(".broadcast.") + 1));
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet())
            {
                // Only the part of each key after its last dot is printed, so
                // "...extra.FILENAME=songs" shows as "FILENAME=songs".
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
            System.out.println("  " + line);
        }
        broadcasts.received.clear();
    }

    @Test
    public void run() throws Exception
    {
        // Makes CacheAccess.isAvailable report the cache folder's storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HttpServer server = Host.serveSongs();

        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        AudioCacheService service = ((ServiceBinder<AudioCacheService>)cache.get().onBind(new Intent())).getService();
        service.switchToCache("songs", false);
        step("switchToCache songs (no file yet)");

        for (String song : new String[] {"/song1.mp3", "/song2.mp3"})
        {
            // Each song is its own start command with flags 0 and start id 1; the URL points at
            // the local server.
            cache.withIntent(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", Host.url(server, song)))
                .startCommand(0, 1);
        }
        step("DOWNLOAD two songs");
        System.out.println("  cache folder " + service.getCachePath());

        cache.withIntent(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "songs")).startCommand(0, 1);
        step("SAVE_CACHE songs");
        // The server is stopped with no delay, after the cache service is destroyed.
        cache.destroy();
        server.stop(0);

        IntentServiceController<Audioplayer_1583941738_df3a84553a_PlaylistManager> playlists =
            Robolectric.buildIntentService(Audioplayer_1583941738_df3a84553a_PlaylistManager.class).create();
        // The current playlist starts with no tracks, with id "alan_walker" and title "All songs".
        Audioplayer_1583941738_df3a84553a_PlaylistManager.setCurrentPlaylist(
            new Playlist.PlaylistExpander("alan_walker", "All songs").build());
        // Host.handle hands the intent to the IntentService instance; the four arrays give each
        // track's file, title, description and type.
        Host.handle(playlists.get(), new Intent(PLAYLIST + "action.EXPAND")
            .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.audioplayer_1583941738_df3a84553a_files)
            .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.audioplayer_1583941738_df3a84553a_titles)
            .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1583941738_df3a84553a_descriptions)
            .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1583941738_df3a84553a_track_types)
            .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true)
            .putExtra(PLAYLIST_EXTRA + "FILENAME", "playlist"));
        step("EXPAND from the app's arrays, then save");

        Host.handle(playlists.get(), Audioplayer_1583941738_df3a84553a_PlaylistManager.createLoadIntent(app, "playlist"));
        step("load playlist");
        // Reads the current playlist after the load step, so these lines show the tracks that were
        // read back.
        for (Playlist.Track track : Audioplayer_1583941738_df3a84553a_PlaylistManager.getCurrentPlaylist().tracks)
        {
            System.out.println("  track " + track.location + " \"" + track.title + "\" " + track.description + " " + track.type);
        }
        playlists.destroy();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(layout);
        activity.setContentView(grid);
        Host.idle();
        // w360dp at xxhdpi (3 px per dp) gives a display 1080 px wide; this prints it beside the
        // grid's own width and span count.
        System.out.println("== grid of 3 requested spans, " + grid.getWidth() + " px wide on a display "
            + DisplayUtils.getDisplayWidth(activity) + " px wide: " + layout.getSpanCount() + " spans");
    }
}
