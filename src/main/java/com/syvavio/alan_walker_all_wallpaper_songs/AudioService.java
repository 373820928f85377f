package com.syvavio.alan_walker_all_wallpaper_songs;

/**
 * Keeps the playlist that playback is to use. Playback itself is not part of this code: the
 * playlist manager hands this the playlist it loaded or expanded.
 */
public class AudioService
{
    /**
     * volatile, so a playlist set on the manager's thread is seen by every other thread.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }
}
