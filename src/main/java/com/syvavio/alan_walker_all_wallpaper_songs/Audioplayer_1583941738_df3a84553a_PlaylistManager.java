/*
 * Loads, expands and saves a playlist on an IntentService worker thread, keeps the latest result
 * in the static currentPlaylist and reports each outcome through local broadcasts. LOAD reads a
 * named file through a Playlist.PlaylistLoader and can reject it as too old. EXPAND builds a new
 * playlist from currentPlaylist plus four string-array resources and can then save it. SAVE writes
 * currentPlaylist to a file. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, which the static readStatus helpers read from other components. CANCEL is
 * caught in onStartCommand on the main thread, so it can flag work that the worker thread is
 * already doing.
 */
package com.syvavio.alan_walker_all_wallpaper_songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583941738_df3a84553a_PlaylistManager extends IntentService
{
    private static final String PACKAGE_NAME =
        "com.syvavio.alan_walker_all_wallpaper_songs";
    private static final String COMPONENT_NAME = "Audioplayer_1583941738_df3a84553a";

    /**
     * PREFS_NAME is both the SharedPreferences file name and the base of every action and
     * broadcast name, so ACTION_LOAD is PREFS_NAME followed by ".action.LOAD".
     */
    private static final String PREFS_NAME = PACKAGE_NAME + "." +
        COMPONENT_NAME + ".PlaylistManager";

    private static final String ACTION_PREFIX = PREFS_NAME + ".";

    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX +
        "broadcast.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Extras use a different prefix from actions: the package plus ".PlaylistManager.extra.",
     * without the component name, so EXTRA_FILENAME ends in "PlaylistManager.extra.FILENAME".
     */
    private static final String EXTRA_PREFIX = PACKAGE_NAME + "." +
        "PlaylistManager" + ".extra.";

    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        BROADCAST_ACTION_PREFIX + "ERROR";

    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * loader and expander hold the in-progress work so that CANCEL and onDestroy, running on the
     * main thread, can mark it cancelled; savePlaylist also reuses the loader field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This in-memory copy of the last status is what the broadcasts put in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance; EXPAND and
     * SAVE both read it.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file from this intent is
     * accepted whatever its timestamp; a LOAD intent without the extra gets a one-day limit
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
            ACTION_LOAD, null, context, Audioplayer_1583941738_df3a84553a_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1583941738_df3a84553a_PlaylistManager()
    {
        super(Audioplayer_1583941738_df3a84553a_PlaylistManager.class.getSimpleName());
    }

    // Broadcasts are sent through a local broadcast manager, so they stay within the app
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During a save the loader field holds the save's loader, so it is not marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                // Only unfinished loads are marked; a load that has completed or failed keeps its
                // state.
                if (loader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
                    loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null)
        {
            if (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Each branch sets its status first, so readStatus callers see LOADING, EXPANDING
                // or SAVING while the work runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

                final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                Playlist loadedPlaylist = null;

                // A missing or empty filename reports ERROR_LOADING without creating a loader.
                if ((filename != null) &&
                     !"".equals(filename) )
                {
                    loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after the load returns, so even a loaded playlist is
                    // dropped: it is reported as CANCELLED_LOADING and currentPlaylist is not
                    // replaced.
                    if (cancelled                                    ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    else
                    {
                        // A null result carries its reason in the status: STALE, NOT_FOUND or
                        // ERROR_LOADING from loadPlaylist, or still LOADING when the loader ended
                        // in FAILED without throwing.
                        if (loadedPlaylist != null)
                        {
                            broadcastPlaylistLoaded(filename, loadedPlaylist);
                        }
                        else
                        {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // A snapshot of the shared playlist; a successful broadcast later replaces
                // currentPlaylist with the expanded one.
                Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                    String playlistId = playlist.id;

                    // Callers must supply all four resource ids; a missing extra reads as 0, which
                    // is not a usable resource id.
                    int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterExpanding = false;

                    // A null filename also passes this test, so saving can be requested;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Resources res = null;
                    Playlist expandedPlaylist;

                    // When cancelled, the expansion is skipped and the error is sent here; the
                    // result checks below then send nothing more, because cancelled is still true
                    // and expandedPlaylist is null.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                        expandedPlaylist = null;
                    }
                    else if (playlist != null)
                    {
                        res = getResources();

                        if (res != null)
                        {
                            // Construct the PlaylistExpander
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Only id and title go through the constructor; the remaining
                                // metadata is copied so that the expanded playlist keeps the
                                // source playlist's creator, location, info and image.
                                expander.creator = playlist.creator;
                                expander.location = playlist.location;
                                expander.info = playlist.info;
                                expander.image = playlist.image;

                                expandedPlaylist = expander.expand
                                (files, titles, descriptions, trackTypes)
                                    .build();
                            }
                            else
                            {
                                expandedPlaylist = null;
                            }
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }

                    // A cancelled expander takes precedence: the result is discarded even if
                    // build() returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The service is told about the expanded playlist before the broadcast
                        // switches currentPlaylist to it.
                        AudioService.onPlaylistExpanded
                            (expandedPlaylist);

                        broadcastPlaylistExpanded(expandedPlaylist);

                        // The save runs on the same worker thread after the broadcast, so the
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // Nothing has been loaded yet, so the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds when this intent is handled; a null
                // playlist or a missing name ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so CANCEL
     * takes effect at once instead of waiting behind the current work. The CANCEL intent is still
     * passed to super, and its handler in onHandleIntent does nothing. After stopSelf, onDestroy
     * also marks any unfinished work as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores a fresh loader in the field so that cancellation can reach it. Returns the playlist
     * only when the load was not cancelled, did not fail and is not stale, and sets the matching
     * status for each outcome.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The age is measured from the moment the request started. With maxAge of one day
                // (86,400,000 ms), a file stamped 90,000,000 ms before beginTime is STALE. A
                // timestamp later than beginTime gives a negative age and is also rejected.
                long beginTime = System.currentTimeMillis();

                loader.load
                    (this, filename);

                if (!loader.isCancelled()              &&
                    loader.state != Playlist.PlaylistLoader.LoadState.FAILED )
                {
                    long age = beginTime - loader.timestamp;

                    if (maxAge > 0L &&
                        (age < 0 ||
                         age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    else
                    {
                        // AudioService learns of the new playlist here, before onHandleIntent
                        // broadcasts it and sets currentPlaylist.
                        playlist = new Playlist(loader, this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded
                            (playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every failure falls through to the single ERROR_SAVING broadcast at the end, which carries
     * the filename even when it is null or empty. The SAVING status set here keeps onDestroy from
     * cancelling the loader.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) &&
            (filename != null) &&
            !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is replaced by one that wraps the playlist to be saved.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save
                    (this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the broadcasts, and the stored copy is what readStatus and its helpers see.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before the following
                // broadcast goes out.
                edit.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // Together with broadcastPlaylistExpanded, this is where a result becomes
            // currentPlaylist, just before listeners are told.
            currentPlaylist = playlist;

            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers use EXTRA_STATUS to tell a stale playlist from a missing file or a read error.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is always sent; the filename and playlist id are added only when known, so
        // receivers must check whether they are present.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN until a status has been stored; otherwise the stored enum name is turned
     * back into a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null &&
            prefs.contains(PREF_KEY_STATUS))
        {
            String stringStatus =
                prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(stringStatus);
        }

        return status;
    }

    /**
     * Expanding also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return
          status == PlaylistStatus.LOADING ||
          status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return
          status == PlaylistStatus.SAVING ||
          status == PlaylistStatus.EXPANDING;
    }
}
