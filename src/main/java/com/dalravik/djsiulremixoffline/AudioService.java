package com.dalravik.djsiulremixoffline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, by playlist id, the playlists the app has in use. Nothing in this app plays audio.
 */
public final class AudioService {

    /**
     * A concurrent map, so callers on any thread need no lock.
     */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            playlists.put(playlist.id, playlist);
        }
    }

    /**
     * The expanded playlist replaces the original, so the original is no longer filed.
     */
    static void onPlaylistExpanded(Playlist original) {
        if (original != null && original.id != null) {
            // Removes the entry only if this same playlist is still filed, so a newer one under
            // the id stays.
            playlists.remove(original.id, original);
        }
    }

    static Playlist findPlaylist(String id) {
        return id != null ? playlists.get(id) : null;
    }
}
