/*
 * Holds a playlist's fields and its ordered AudioItem tracks, with two helpers that produce one.
 * PlaylistLoader turns a private app file into a Playlist with load, or writes the one it holds
 * with save. It tracks progress in a state field that other threads can poll or set to CANCELLED.
 * PlaylistExpander gathers tracks from parallel arrays through addTracks. Its build then copies
 * the remaining metadata onto the same Playlist instance and returns it.
 */
package com.lantavel.mariahcarey.christmas;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader keeps it in a JSON file in the app's files folder,
 * PlaylistExpander builds it from the resource arrays.
 */
class Playlist {
    String id;
    String title;
    String description;
    String artwork;
    String author;
    String category;
    /**
     * Created with the playlist and never replaced; load and addTracks append to it in file or
     * array order.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Loads or saves one playlist file. The file is a JSON object holding the time it was saved
     * ("timestamp", milliseconds), the playlist's fields and its "tracks" array of objects with
     * "title", "path", "description" and "trackType". A null field is left out.
     */
    static class PlaylistLoader {

        enum LoaderState { IDLE, LOADING, SAVING, ERROR, CANCELLED }

        /**
         * Set to CANCELLED from another thread; load and save leave that state as it is.
         */
        volatile LoaderState state = LoaderState.IDLE;
        /**
         * When the file was saved, in milliseconds.
         */
        long timestamp;
        /**
         * Set by the one-argument constructor or replaced by a successful load; a failed load
         * keeps the earlier value.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Content that does not parse throws nothing: hasError() then returns true.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         */
        void load(Context context, String filename) throws IOException {
            // Entering LOADING first lets the finally block tell whether a cancel arrived during
            // the load.
            state = LoaderState.LOADING;
            // Stays false unless every step up to the timestamp succeeds, so the finally block
            // records ERROR for a JSON failure and also for an IOException leaving the method.
            boolean loaded = false;
            try {
                final StringBuilder text = new StringBuilder();
                // A missing file throws FileNotFoundException, which passes out of the method
                // because only JSONException is caught.
                final InputStream in = context.openFileInput(filename);
                try {
                    final Reader reader = new InputStreamReader(in, "UTF-8");
                    final char[] buffer = new char[4096];
                    int count;
                    // read returns -1 at end of stream; only count characters are appended,
                    // because the buffer's tail can still hold data from an earlier pass.
                    while ((count = reader.read(buffer)) != -1) {
                        text.append(buffer, 0, count);
                    }
                } finally {
                    // Closed in finally so the stream is released even when a read throws; closing
                    // it also ends the reader built on it.
                    in.close();
                }

                final JSONObject json = new JSONObject(text.toString());
                final Playlist result = new Playlist();
                // A null fallback keeps an absent key null, matching save, which leaves null
                // fields out of the file.
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.artwork = json.optString("artwork", null);
                result.author = json.optString("author", null);
                result.category = json.optString("category", null);
                // getJSONArray throws when "tracks" is missing or not an array, so such a file
                // ends in ERROR rather than giving an empty playlist.
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    final AudioItem item = new AudioItem();
                    item.title = track.optString("title", null);
                    item.path = track.optString("path", null);
                    item.description = track.optString("description", null);
                    item.trackType = track.optString("trackType", null);
                    result.tracks.add(item);
                }
                // Read after the tracks; a missing or non-numeric timestamp fails the whole load
                // and leaves both playlist and timestamp unchanged.
                timestamp = json.getLong("timestamp");
                // Assigned only after every field has parsed, so getPlaylist never returns a
                // half-built result.
                playlist = result;
                loaded = true;
            } catch (final JSONException ex) {
                // The failure is only printed here; callers learn of it through hasError.
                ex.printStackTrace();
            } finally {
                // A CANCELLED set by another thread during the load is kept instead of being
                // overwritten with IDLE or ERROR.
                if (state == LoaderState.LOADING) {
                    state = loaded ? LoaderState.IDLE : LoaderState.ERROR;
                }
            }
        }

        void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            boolean saved = false;
            try {
                // One clock reading is written to the file and stored in the field, so timestamp
                // matches what a later load of this file reads back.
                final long now = System.currentTimeMillis();
                final JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                final JSONArray tracks = new JSONArray();
                for (final AudioItem item : playlist.tracks) {
                    final JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("path", item.path);
                    track.put("description", item.description);
                    track.put("trackType", item.trackType);
                    tracks.put(track);
                }
                json.put("tracks", tracks);

                // MODE_PRIVATE creates the file or truncates an existing one, readable only by
                // this app.
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Updated only after the bytes are written and the stream closed.
                timestamp = now;
                saved = true;
            } catch (final JSONException ex) {
                // Wrapping lets callers handle one exception type; saved stays false, so the state
                // ends at ERROR unless cancelled.
                throw new IOException(ex);
            } finally {
                if (state == LoaderState.SAVING) {
                    state = saved ? LoaderState.IDLE : LoaderState.ERROR;
                }
            }
        }

        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasError() {
            return state == LoaderState.ERROR;
        }

        /**
         * The playlist loaded last, or the one given to the constructor.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }
    }

    /**
     * Builds a playlist from the resource arrays, one track per file. A cancel stops addTracks
     * before its next track.
     */
    static class PlaylistExpander {
        String description;
        String artwork;
        String author;
        String category;
        /**
         * The one instance build returns: every addTracks call appends after earlier ones, and
         * repeated build calls return this same object.
         */
        private final Playlist playlist = new Playlist();
        /**
         * True from the start of addTracks until build.
         */
        private volatile boolean started;
        /**
         * True while addTracks adds tracks.
         */
        private volatile boolean running;
        /**
         * Set by cancel and never cleared, so any later addTracks call adds nothing.
         */
        private volatile boolean cancelled;

        /**
         * id and title are fixed here; the other metadata fields are copied in only by build.
         */
        PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * A title, description or type missing from a shorter array is "".
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // started is set before running, so a poller that sees running also sees started.
            started = true;
            running = true;
            // The cancel flag is checked before each track, so a track already begun is still
            // added. files sets the count: with 3 files and 2 titles, the third track gets the
            // title "".
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                final AudioItem item = new AudioItem();
                item.path = files[i];
                item.title = (i < titles.length) ? titles[i] : "";
                item.description = (i < descriptions.length) ? descriptions[i] : "";
                item.trackType = (i < trackTypes.length) ? trackTypes[i] : "";
                playlist.tracks.add(item);
            }
            // Cleared whether the loop finished or a cancel cut it short; isCancelled tells the
            // two apart.
            running = false;
            return this;
        }

        Playlist build() {
            // Copies the metadata fields as they stand now; a field changed after build reaches
            // the playlist only if build is called again.
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            // Reset to false here even if addTracks never ran.
            started = false;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }
    }
}
