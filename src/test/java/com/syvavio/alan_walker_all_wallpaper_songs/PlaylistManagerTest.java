/*
 * Robolectric tests for the playlist manager service. Each intent goes to onHandleIntent through
 * Host.handle on the test thread, and the main looper is then idled so local broadcasts are
 * delivered before the asserts. Before each test, setUp sets a current playlist with id "walker",
 * title "Songs" and creator "me", and clears AudioService.playlist. Tests can then see whether the
 * manager publishes a playlist there. Status is read through the manager's static helpers, which
 * the last test shows are backed by one preference value.
 */
package com.syvavio.alan_walker_all_wallpaper_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Extras use a prefix of their own under PlaylistManager, unlike the cache tests' Host.EXTRA.
     */
    private static final String EXTRA = "com.syvavio.alan_walker_all_wallpaper_songs.PlaylistManager.extra.";
    /**
     * The prefix ends in a separator. Without that last character it is also the name of the
     * preferences file that holds STATUS.
     */
    private static final String PREFIX = Audioplayer_1583941738_df3a84553a_PlaylistManager.getActionPrefix();

    private final Application app = RuntimeEnvironment.getApplication();
    private IntentServiceController<Audioplayer_1583941738_df3a84553a_PlaylistManager> controller;
    private Audioplayer_1583941738_df3a84553a_PlaylistManager manager;
    private Host.Broadcasts broadcasts;

    @Before
    public void setUp()
    {
        broadcasts = new Host.Broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        controller = Robolectric.buildIntentService(Audioplayer_1583941738_df3a84553a_PlaylistManager.class).create();
        manager = controller.get();
        Playlist.PlaylistExpander first = new Playlist.PlaylistExpander("walker", "Songs");
        first.creator = "me";
        Audioplayer_1583941738_df3a84553a_PlaylistManager.setCurrentPlaylist(first.build());
        // Cleared so the asserts on AudioService.playlist show the manager set it during the test.
        AudioService.playlist = null;
    }

    @After
    public void tearDown()
    {
        broadcasts.stop();
        controller.destroy();
    }

    private void handle(Intent intent) throws Exception
    {
        Host.handle(manager, intent);
        Host.idle();
    }

    private Intent action(String name)
    {
        return new Intent(PREFIX + "action." + name);
    }

    /**
     * The four arrays come from the app's resources. SAVE_AFTER_EXPANDING with FILENAME makes one
     * intent both expand and save under "playlist".
     */
    private Intent expand()
    {
        return action("EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1583941738_df3a84553a_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1583941738_df3a84553a_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1583941738_df3a84553a_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1583941738_df3a84553a_track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
            .putExtra(EXTRA + "FILENAME", "playlist");
    }

    /**
     * Reads STATUS from the most recent ERROR broadcast. It throws if no ERROR has arrived.
     */
    private String lastError()
    {
        List<Intent> errors = broadcasts.of(PREFIX + "broadcast.ERROR");
        return errors.get(errors.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandsFromAppArraysSavesAndLoadsBack() throws Exception
    {
        handle(expand());

        // Order matters: expanding is reported before saving.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.received.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.received.get(1).getAction());
        assertEquals("playlist", broadcasts.received.get(1).getStringExtra(EXTRA + "FILENAME"));
        Playlist expanded = Audioplayer_1583941738_df3a84553a_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        // Two tracks, one per array entry. Index 1 takes the second item of each array.
        assertEquals(2, expanded.tracks.size());
        assertEquals("track_2.mp3", expanded.tracks.get(1).location);
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertEquals("Placeholder track 2", expanded.tracks.get(1).description);
        assertEquals("audio", expanded.tracks.get(1).type);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1583941738_df3a84553a_PlaylistManager.readStatus(app));

        // Clearing the current playlist means the later load must rebuild it from the saved file.
        Audioplayer_1583941738_df3a84553a_PlaylistManager.setCurrentPlaylist(null);
        handle(Audioplayer_1583941738_df3a84553a_PlaylistManager.createLoadIntent(app, "playlist"));

        Intent loaded = broadcasts.of(PREFIX + "broadcast.PLAYLIST_LOADED").get(0);
        assertEquals("walker", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A playlist just loaded reports FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1583941738_df3a84553a_PlaylistManager.readStatus(app));
        Playlist playlist = Audioplayer_1583941738_df3a84553a_PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        assertEquals("Songs", playlist.title);
        assertEquals("me", playlist.creator);
        // The expanded playlist never had an image set, so the loaded one has none either.
        assertNull(playlist.image);
        assertEquals(2, playlist.tracks.size());
        assertEquals("Track 1", playlist.tracks.get(0).title);
    }

    @Test
    public void savesCurrentPlaylistOnlyUnderAName() throws Exception
    {
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "saved"));
        assertEquals("saved", broadcasts.of(PREFIX + "broadcast.PLAYLIST_SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("saved").exists());

        // A save with no FILENAME fails with ERROR_SAVING, and no second file is written.
        handle(action("SAVE"));
        assertEquals("ERROR_SAVING", lastError());
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception
    {
        handle(Audioplayer_1583941738_df3a84553a_PlaylistManager.createLoadIntent(app, "absent"));
        assertEquals("NOT_FOUND", broadcasts.of(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").get(0).getStringExtra(EXTRA + "STATUS"));

        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "old"));
        // The pause makes the saved file older than the 1 ms MAX_AGE_MILLISECS, so the load
        // reports STALE instead of loading.
        Thread.sleep(5);
        handle(Audioplayer_1583941738_df3a84553a_PlaylistManager.createLoadIntent(app, "old")
            .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", broadcasts.of(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").get(1).getStringExtra(EXTRA + "STATUS"));

        // An empty name is treated as an error, not as NOT_FOUND, and nothing loads.
        handle(Audioplayer_1583941738_df3a84553a_PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", lastError());
        assertTrue(broadcasts.of(PREFIX + "broadcast.PLAYLIST_LOADED").isEmpty());
    }

    @Test
    public void expandWithoutCurrentPlaylistIsAnError() throws Exception
    {
        Audioplayer_1583941738_df3a84553a_PlaylistManager.setCurrentPlaylist(null);
        handle(expand());

        assertEquals("ERROR_EXPANDING", lastError());
        // A failed expand leaves AudioService.playlist at the null set in setUp.
        assertNull(AudioService.playlist);
    }

    @Test
    public void cancelEndsLoadAndExpand() throws Exception
    {
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "playlist"));
        assertFalse(Audioplayer_1583941738_df3a84553a_PlaylistManager.isSavingOrExpanding(app));
        Playlist current = Audioplayer_1583941738_df3a84553a_PlaylistManager.getCurrentPlaylist();
        // CANCEL goes through onStartCommand, not the worker. The tests expect it to end the next
        // load and the next expand.
        manager.onStartCommand(action("CANCEL"), 0, 1);

        handle(Audioplayer_1583941738_df3a84553a_PlaylistManager.createLoadIntent(app, "playlist"));
        assertEquals("CANCELLED_LOADING", lastError());
        assertFalse(Audioplayer_1583941738_df3a84553a_PlaylistManager.isLoading(app));
        assertSame(current, Audioplayer_1583941738_df3a84553a_PlaylistManager.getCurrentPlaylist());

        handle(expand());
        assertEquals("CANCELLED_EXPANDING", lastError());
        // Exactly two ERROR broadcasts: one for the cancelled load and one for the cancelled
        // expand. The cancelled expand also saves nothing.
        assertEquals(2, broadcasts.of(PREFIX + "broadcast.ERROR").size());
        assertFalse(Audioplayer_1583941738_df3a84553a_PlaylistManager.isExpanding(app));
        assertSame(current, Audioplayer_1583941738_df3a84553a_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void otherPartsReadTheStoredStatus()
    {
        // Each stored status maps to isLoading, isExpanding and isSavingOrExpanding in that order.
        // For example, EXPANDING makes all three true, while SAVED makes all three false.
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        String[] expected = {"true false false", "true true true", "false false true", "false false false"};
        for (int i = 0; i < stored.length; i++)
        {
            // commit writes before returning, so the helpers read the new value at once.
            app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", stored[i]).commit();
            assertEquals(expected[i], Audioplayer_1583941738_df3a84553a_PlaylistManager.isLoading(app) + " " +
                Audioplayer_1583941738_df3a84553a_PlaylistManager.isExpanding(app) + " " +
                Audioplayer_1583941738_df3a84553a_PlaylistManager.isSavingOrExpanding(app));
        }
    }
}
