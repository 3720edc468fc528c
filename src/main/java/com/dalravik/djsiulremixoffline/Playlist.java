/*
 * A Playlist is an immutable value, because its track list is copied and wrapped read-only at
 * construction. PlaylistLoader moves a shared state field from PENDING to RUNNING and then to
 * FINISHED or FAILED. Once CANCELLED is set from any thread, moveTo never leaves it. Reading needs
 * open() before read(): read() only hands back what open() parsed or what the constructor was
 * given. save() writes that playlist as JSON. PlaylistExpander uses the same states to assemble a
 * playlist from parallel resource arrays.
 */
package com.dalravik.djsiulremixoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks, in order. It is read from and saved to a JSON file in the app's
 * files folder by PlaylistLoader, and built from resource arrays by PlaylistExpander.
 */
public class Playlist {

    public final String id;
    public final String title;
    public final String description;
    public final String artwork;
    public final String author;
    public final String genre;
    public final List<AudioItem> tracks;

    Playlist(String id, String title, String description, String artwork, String author, String genre, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.artwork = artwork;
        this.author = author;
        this.genre = genre;
        // Copying first keeps later changes to the caller's list out of this playlist, and the
        // wrapper rejects any change made through tracks.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Reads a playlist file (open, then read) or saves a playlist (save). Another thread may set
     * state to CANCELLED; the work then stops.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED written by another thread is seen by the read loop and by the
         * checks in open().
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The opened file's last-modified time, in milliseconds. */
        public long timestamp;
        /**
         * Null with the no-argument constructor until open() parses a file; set by the second
         * constructor for save().
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Every transition goes through here, so a step that finishes after a cancel can't
         * overwrite CANCELLED.
         */
        private void moveTo(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        /**
         * Opens the named file of the app's files folder and parses it; a file that is not a
         * playlist leaves hasFailed() true.
         */
        public void open(Context context, String filename) throws IOException {
            File file = context.getFileStreamPath(filename);
            // A missing path or a directory throws before any state change, leaving the loader
            // PENDING.
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            moveTo(LoaderState.RUNNING);
            // Stored even when the load is later cancelled or fails to parse.
            timestamp = file.lastModified();
            // The buffer is sized to the whole file, so the loop below reads until it is full, the
            // stream ends or a cancel arrives.
            byte[] data = new byte[(int) file.length()];
            try (InputStream in = new FileInputStream(file)) {
                int read = 0;
                // A single read may return fewer bytes than asked, so the offset advances by each
                // count; for example, a 10-byte file read as 6 and then 4 fills data in two
                // passes.
                while (read < data.length && !isCancelled()) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            }
            // A cancelled load returns with playlist unchanged, and no parse is tried.
            if (isCancelled()) {
                return;
            }
            try {
                // Malformed JSON, an object lacking tracks or id, or a non-object track throws
                // JSONException and sets FAILED; on success the state stays RUNNING until read().
                playlist = fromJson(new JSONObject(new String(data, StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
            }
        }

        /**
         * Does no I/O: it moves to FINISHED and returns whatever open() parsed or the constructor
         * was given.
         */
        public Playlist read(Context context) {
            moveTo(LoaderState.FINISHED);
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.RUNNING);
            // MODE_PRIVATE without append replaces any earlier file of that name in the app's
            // files folder.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                // FINISHED is set only after the write returned; an IOException from opening or
                // writing propagates with the state left RUNNING.
                moveTo(LoaderState.FINISHED);
            } catch (JSONException e) {
                // A serialization failure is marked FAILED and rethrown wrapped, so callers handle
                // only IOException.
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Each track becomes an object with four string keys, in list order; JSONObject.put drops
         * a key whose value is null.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("path", item.path).put("type", item.type));
            }
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("artwork", playlist.artwork)
                    .put("author", playlist.author).put("genre", playlist.genre).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("tracks");
            List<AudioItem> tracks = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.getJSONObject(i);
                // optString with a null fallback turns an absent key back into null, so null
                // fields dropped by toJson round-trip as null.
                tracks.add(new AudioItem(track.optString("title", null), track.optString("description", null),
                        track.optString("path", null), track.optString("type", null)));
            }
            // At playlist level only id is required; the other five fields may be absent.
            return new Playlist(json.getString("id"), json.optString("title", null), json.optString("description", null),
                    json.optString("artwork", null), json.optString("author", null), json.optString("genre", null), tracks);
        }
    }

    /**
     * Builds a playlist with the given id and title, its other fields, and the tracks added from
     * parallel arrays.
     */
    public static class PlaylistExpander {

        public final String id;
        public String title;
        public String description;
        public String artwork;
        public String author;
        public String genre;
        /**
         * Collects tracks across any number of addTracks calls; the Playlist constructor copies
         * them at build().
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile, so cancel() from another thread stops the add loop and makes build() return
         * null.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per file, with the title, description and type of the same index ("" where
         * an array is shorter).
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel that came first is kept rather than overwritten by RUNNING.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // files alone sets the count: 3 files with 2 titles gives titles t0, t1 and an empty
            // one. A cancel mid-loop keeps the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], at(trackTypes, i)));
            }
            return this;
        }

        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /** The playlist, or null when the expansion was cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // An expander with no tracks added still builds, giving an empty playlist.
            state = PlaylistLoader.LoaderState.FINISHED;
            return new Playlist(id, title, description, artwork, author, genre, tracks);
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
