/*
 * A section without track info: it hands the base activity its title and playlist resource ids and
 * sends each playlist hook to static methods of its own playlist manager, which keeps the current
 * playlist. Its files are named after the class, with .playlist and .cache added.
 */
package com.dalravik.djsiulremixoffline;

import android.content.Intent;

public class Audioplayer_1598031576_de429b35cf extends AudioPlayerActivity {

    public Audioplayer_1598031576_de429b35cf() {
        // In the order the base constructor takes: title string, then the files, titles,
        // descriptions and track types arrays.
        super(R.string.Audioplayer_1598031576_de429b35cf_activity_title, R.array.Audioplayer_1598031576_de429b35cf_files,
                R.array.Audioplayer_1598031576_de429b35cf_titles, R.array.Audioplayer_1598031576_de429b35cf_descriptions,
                R.array.Audioplayer_1598031576_de429b35cf_track_types);
    }

    @Override
    protected Class<?> getPlaylistManager() {
        return Audioplayer_1598031576_de429b35cf_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Audioplayer_1598031576_de429b35cf_PlaylistManager.getPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1598031576_de429b35cf_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1598031576_de429b35cf_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1598031576_de429b35cf_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
