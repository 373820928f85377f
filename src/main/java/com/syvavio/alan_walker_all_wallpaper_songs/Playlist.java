/*
 * Playlists come from two places. A PlaylistLoader reads a private JSON file into its json field,
 * and the Playlist(loader, context) constructor then copies the fields and tracks out of it. A
 * PlaylistExpander collects tracks into a private playlist and fills in its other details on
 * build. toJson is the write side of the same format, used by save, with a timestamp added. The
 * loader and expander keep a volatile state, so another thread can set CANCELLED while load or
 * expand runs and the loop stops at its next check.
 */
package com.syvavio.alan_walker_all_wallpaper_songs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks. PlaylistLoader reads and writes it as JSON in the app's
 * private files; PlaylistExpander builds one from arrays of track details.
 */
public class Playlist
{
    public String id;
    public String title;
    public String creator;
    public String location;
    public String info;
    public String image;
    public final List<Track> tracks = new ArrayList<>();

    public static final class Track
    {
        public final String location;
        public final String title;
        public final String description;
        public final String type;

        Track(String location, String title, String description, String type)
        {
            this.location = location;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist()
    {
    }

    /**
     * The playlist that a finished load read.
     */
    public Playlist(PlaylistLoader loader, Context context)
    {
        // Precondition: load has completed, since json is set only by a successful load and is
        // null otherwise.
        JSONObject json = loader.json;

        // Missing keys become null rather than an empty string, which matches toJson leaving out
        // null fields.
        id = json.optString("id", null);
        title = json.optString("title", null);
        creator = json.optString("creator", null);
        location = json.optString("location", null);
        info = json.optString("info", null);
        image = json.optString("image", null);

        // A file without a tracks array gives a playlist with no tracks.
        JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); i++)
        {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("location", null), track.optString("title", null),
                track.optString("description", null), track.optString("type", null)));
        }
    }

    /**
     * With org.json, putting a null value removes the key, so null details and track fields are
     * simply absent from the file.
     */
    private JSONObject toJson(long timestamp) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        json.put("id", id);
        json.put("title", title);
        json.put("creator", creator);
        json.put("location", location);
        json.put("info", info);
        json.put("image", image);

        // Tracks are written in list order, so a load gives them back in the same order.
        JSONArray array = new JSONArray();
        for (Track track : tracks)
        {
            JSONObject item = new JSONObject();
            item.put("location", track.location);
            item.put("title", track.title);
            item.put("description", track.description);
            item.put("type", track.type);
            array.put(item);
        }
        json.put("tracks", array);

        return json;
    }

    /**
     * Loads a playlist from, or saves one to, a private file of the app. timestamp is the time the
     * file was saved.
     */
    public static final class PlaylistLoader
    {
        public enum LoadState
        {
            PENDING,
            RUNNING,
            COMPLETE,
            CANCELLED,
            FAILED
        }

        public volatile LoadState state = LoadState.PENDING;
        /**
         * Set by load from the file's timestamp and by save to the time of writing.
         */
        public long timestamp;

        /**
         * Read by save; a loader built with no playlist can only load.
         */
        private final Playlist playlist;
        /**
         * Assigned only after the whole file is parsed and its timestamp read, so a failed or
         * cancelled read leaves it unchanged.
         */
        private JSONObject json;

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the file; stops, leaving nothing read, when the state is set to CANCELLED meanwhile.
         * Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException
        {
            // A loader cancelled before it starts returns without throwing and stays CANCELLED.
            if (isCancelled())
            {
                return;
            }
            state = LoadState.RUNNING;

            try (InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) >= 0)
                {
                    // Checked after each read of up to 8192 bytes; returning here closes the file
                    // and leaves json unset.
                    if (isCancelled())
                    {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }

                JSONObject read = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp is refused with FAILED, and because this comes first
                // json stays unset.
                timestamp = read.getLong("timestamp");
                json = read;
            }
            catch (JSONException e)
            {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            catch (IOException e)
            {
                // FileNotFoundException passes through unchanged, so a caller can tell a missing
                // file from an unreadable one.
                state = LoadState.FAILED;
                throw e;
            }

            // A cancel that arrives after parsing keeps CANCELLED, although json and timestamp are
            // already set.
            if (!isCancelled())
            {
                state = LoadState.COMPLETE;
            }
        }

        /**
         * Writes the playlist with the current time.
         */
        public void save(Context context, String filename) throws IOException
        {
            // Save does not check for cancellation and overwrites any earlier state.
            state = LoadState.RUNNING;
            timestamp = System.currentTimeMillis();

            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                out.write(playlist.toJson(timestamp).toString().getBytes("UTF-8"));
            }
            catch (JSONException | IOException e)
            {
                state = LoadState.FAILED;
                // Unlike load, every failure is wrapped, including a missing file.
                throw new IOException("Unable to save playlist file " + filename, e);
            }

            state = LoadState.COMPLETE;
        }
    }

    /**
     * Builds a playlist with the given details and one track for each file it is given.
     */
    public static final class PlaylistExpander
    {
        public enum ExpandState
        {
            PENDING,
            RUNNING,
            COMPLETE,
            CANCELLED
        }

        public volatile ExpandState state = ExpandState.PENDING;
        public String creator;
        public String location;
        public String info;
        public String image;

        /**
         * Made once: build returns this same instance each time, so later expand calls add to a
         * playlist already handed out.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title)
        {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index; stops
         * when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes)
        {
            if (isCancelled())
            {
                return this;
            }
            state = ExpandState.RUNNING;

            // titles, descriptions and trackTypes need at least files.length entries; with 3 files
            // and 2 titles, two tracks are added and i = 2 throws.
            for (int i = 0; i < files.length; i++)
            {
                if (isCancelled())
                {
                    return this;
                }
                // Appends, so calling expand twice with the same arrays gives each track twice.
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }

            if (!isCancelled())
            {
                state = ExpandState.COMPLETE;
            }
            return this;
        }

        /**
         * Copies the detail fields as they are now; changes made after this call need another
         * build.
         */
        public Playlist build()
        {
            playlist.creator = creator;
            playlist.location = location;
            playlist.info = info;
            playlist.image = image;
            return playlist;
        }

        /**
         * May be called from another thread; a running expand stops before its next track.
         */
        public void cancel()
        {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpandState.CANCELLED;
        }
    }
}
