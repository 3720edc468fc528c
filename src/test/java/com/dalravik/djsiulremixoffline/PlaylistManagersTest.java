/*
 * Puts each of the five playlist manager services, which take EXPAND, SAVE, LOAD and CANCEL
 * intents and answer with local broadcasts, through the same scenarios. Playlists are seeded
 * through each manager's static setter, expanded from the section's resource arrays, saved to and
 * loaded from app files. The tests check the broadcast actions, the STATUS extra, the tracks
 * against the arrays and the manager's static status. All managers share one extra prefix while
 * each action prefix comes from the manager's own static getter, whose name differs between
 * managers. Requests run on the test thread through Broadcasts.handle, or, for cancels, through
 * onStartCommand before handleIntent.
 */
package com.dalravik.djsiulremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * All five managers read their extras under this one prefix, while their actions each use the
     * manager's own prefix.
     */
    private static final String EXTRA = "com.dalravik.djsiulremixoffline.PlaylistManager.extra.";

    private final Application context = RuntimeEnvironment.getApplication();

    private static Playlist empty(String id) {
        // The title, "Title of " plus the id, is what assertSectionTracks expects, so a playlist
        // must keep it through expanding, saving and loading.
        return new Playlist.PlaylistExpander(id, "Title of " + id).build();
    }

    private Intent expandIntent(Class<?> manager, String prefix, String section, String filename) {
        Resources res = context.getResources();
        // Each array id is looked up by name as the section plus a suffix such as _files, giving 0
        // when no such array exists; SAVE_AFTER_EXPANDING makes one request yield both the
        // expanded and the saved broadcasts.
        return new Intent(prefix + "action.EXPAND", null, context, manager)
                .putExtra(EXTRA + "FILES_RES_ID", res.getIdentifier(section + "_files", "array", context.getPackageName()))
                .putExtra(EXTRA + "TITLES_RES_ID", res.getIdentifier(section + "_titles", "array", context.getPackageName()))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res.getIdentifier(section + "_descriptions", "array", context.getPackageName()))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res.getIdentifier(section + "_track_types", "array", context.getPackageName()))
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Broadcasts listen(String prefix) {
        // The five result actions the tests assert on; a receiver records only from its
        // registration on, so it must exist before the request it observes.
        return new Broadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    /**
     * EXPAND of the seeded current playlist with save after, then LOAD of the saved file; the
     * caller clears the current playlist in between through its manager's setter.
     */
    private <T extends IntentService> void expandThenLoad(Class<T> manager, String prefix, String section, Runnable clear, Intent load) {
        Broadcasts broadcasts = listen(prefix);
        Broadcasts.handle(manager, expandIntent(manager, prefix, section, section + ".json"));
        // Clearing the current playlist between the two requests means PLAYLIST_LOADED and the
        // track check can only pass if the playlist was read back from the saved file.
        clear.run();
        Broadcasts.handle(manager, load);
        // actions() idles the main looper first, which delivers the local broadcasts still queued
        // from both requests.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED", "broadcast.PLAYLIST_LOADED"), broadcasts.actions(prefix));
        assertEquals(section, broadcasts.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    private void assertSectionTracks(String section, Playlist playlist) {
        Resources res = context.getResources();
        String[] files = res.getStringArray(res.getIdentifier(section + "_files", "array", context.getPackageName()));
        String[] titles = res.getStringArray(res.getIdentifier(section + "_titles", "array", context.getPackageName()));
        String[] descriptions = res.getStringArray(res.getIdentifier(section + "_descriptions", "array", context.getPackageName()));
        String[] types = res.getStringArray(res.getIdentifier(section + "_track_types", "array", context.getPackageName()));
        assertEquals("Title of " + section, playlist.title);
        List<AudioItem> tracks = playlist.tracks;
        // Tracks must match the four resource arrays index by index, so track i takes the i-th
        // file, title, description and type.
        assertEquals(files.length, tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], tracks.get(i).path);
            assertEquals(titles[i], tracks.get(i).title);
            assertEquals(descriptions[i], tracks.get(i).description);
            assertEquals(types[i], tracks.get(i).type);
        }
        // Identity, not equality: the loaded playlist must be the very instance AudioService
        // returns for the section's id.
        assertTrue(AudioService.findPlaylist(section) == playlist);
    }

    @Test
    public void manager1598031576ExpandsSavesAndLoads() {
        String section = "Audioplayer_1598031576_de429b35cf";
        // Seeds an empty playlist whose id is the section name, the id the load broadcast must
        // later report.
        Audioplayer_1598031576_de429b35cf_PlaylistManager.setCurrentPlaylist(empty(section));
        expandThenLoad(Audioplayer_1598031576_de429b35cf_PlaylistManager.class, Audioplayer_1598031576_de429b35cf_PlaylistManager.getPrefix(), section,
                () -> Audioplayer_1598031576_de429b35cf_PlaylistManager.setCurrentPlaylist(null),
                Audioplayer_1598031576_de429b35cf_PlaylistManager.createLoadIntent(context, section + ".json"));
        assertSectionTracks(section, Audioplayer_1598031576_de429b35cf_PlaylistManager.getCurrentPlaylist());
        // After the load the status is FRESH and the manager reports no work in progress.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1598031576_de429b35cf_PlaylistManager.loadStatus(context));
        assertFalse(Audioplayer_1598031576_de429b35cf_PlaylistManager.isLoading(context));
    }

    @Test
    public void manager1598034702ExpandsSavesAndLoads() {
        String section = "Audioplayer_1598034702_ae1fba94cd";
        // This manager's setter, getter, prefix getter and status methods are named differently
        // from the first manager's, but the steps are the same.
        Audioplayer_1598034702_ae1fba94cd_PlaylistManager.setLoadedPlaylist(empty(section));
        expandThenLoad(Audioplayer_1598034702_ae1fba94cd_PlaylistManager.class, Audioplayer_1598034702_ae1fba94cd_PlaylistManager.getActionPrefix(), section,
                () -> Audioplayer_1598034702_ae1fba94cd_PlaylistManager.setLoadedPlaylist(null),
                Audioplayer_1598034702_ae1fba94cd_PlaylistManager.createLoadIntent(context, section + ".json"));
        assertSectionTracks(section, Audioplayer_1598034702_ae1fba94cd_PlaylistManager.getLoadedPlaylist());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1598034702_ae1fba94cd_PlaylistManager.readStatus(context));
        assertFalse(Audioplayer_1598034702_ae1fba94cd_PlaylistManager.isSaving(context));
    }

    @Test
    public void manager1598035665ExpandsSavesAndLoads() {
        String section = "Audioplayer_1598035665_45cb7ed34a";
        Audioplayer_1598035665_45cb7ed34a_PlaylistManager.setLoadedPlaylist(empty(section));
        expandThenLoad(Audioplayer_1598035665_45cb7ed34a_PlaylistManager.class, Audioplayer_1598035665_45cb7ed34a_PlaylistManager.getActionPrefix(), section,
                () -> Audioplayer_1598035665_45cb7ed34a_PlaylistManager.setLoadedPlaylist(null),
                Audioplayer_1598035665_45cb7ed34a_PlaylistManager.createLoadIntent(context, section + ".json"));
        assertSectionTracks(section, Audioplayer_1598035665_45cb7ed34a_PlaylistManager.getLoadedPlaylist());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1598035665_45cb7ed34a_PlaylistManager.getStatus(context));
        assertFalse(Audioplayer_1598035665_45cb7ed34a_PlaylistManager.isLoadingOrExpanding(context));
    }

    @Test
    public void manager1598038054ExpandsSavesAndLoads() {
        String section = "Audioplayer_1598038054_b857dd56da";
        Audioplayer_1598038054_b857dd56da_PlaylistManager.setCurrentPlaylist(empty(section));
        expandThenLoad(Audioplayer_1598038054_b857dd56da_PlaylistManager.class, Audioplayer_1598038054_b857dd56da_PlaylistManager.getPrefix(), section,
                () -> Audioplayer_1598038054_b857dd56da_PlaylistManager.setCurrentPlaylist(null),
                Audioplayer_1598038054_b857dd56da_PlaylistManager.createLoadIntent(context, section + ".json"));
        assertSectionTracks(section, Audioplayer_1598038054_b857dd56da_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1598038054_b857dd56da_PlaylistManager.readStatus(context));
        assertFalse(Audioplayer_1598038054_b857dd56da_PlaylistManager.isExpanding(context));
    }

    @Test
    public void manager1598039519ExpandsSavesAndLoads() {
        String section = "Audioplayer_1598039519_7a4af36c52";
        Audioplayer_1598039519_7a4af36c52_PlaylistManager.setCurrentPlaylist(empty(section));
        expandThenLoad(Audioplayer_1598039519_7a4af36c52_PlaylistManager.class, Audioplayer_1598039519_7a4af36c52_PlaylistManager.getPackagePrefix(), section,
                () -> Audioplayer_1598039519_7a4af36c52_PlaylistManager.setCurrentPlaylist(null),
                Audioplayer_1598039519_7a4af36c52_PlaylistManager.createLoadIntent(context, section + ".json"));
        assertSectionTracks(section, Audioplayer_1598039519_7a4af36c52_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1598039519_7a4af36c52_PlaylistManager.getStatus(context));
        assertFalse(Audioplayer_1598039519_7a4af36c52_PlaylistManager.isSavingOrExpanding(context));
    }

    private void write(String filename, String text) throws IOException {
        // Mode 0 is MODE_PRIVATE, which replaces any earlier content of the file in the app's
        // files folder.
        try (FileOutputStream out = context.openFileOutput(filename, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void loadWithoutAPlaylistIsNotLoaded() throws IOException {
        String prefix = Audioplayer_1598034702_ae1fba94cd_PlaylistManager.getActionPrefix();
        Broadcasts broadcasts = listen(prefix);
        Broadcasts.handle(Audioplayer_1598034702_ae1fba94cd_PlaylistManager.class,
                Audioplayer_1598034702_ae1fba94cd_PlaylistManager.createLoadIntent(context, "missing.json"));
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED"), broadcasts.actions(prefix));
        assertEquals("NOT_FOUND", broadcasts.last().getStringExtra(EXTRA + "STATUS"));

        // A file that is not a playlist fails to open and is not loaded either, in any manager.
        write("broken.json", "not a playlist");
        for (Map.Entry<Class<? extends IntentService>, String> manager : managers().entrySet()) {
            // A new receiver per manager, so each list holds only the broadcasts under that
            // manager's prefix from this point on.
            broadcasts = listen(manager.getValue());
            Broadcasts.handle(manager.getKey(), loadIntent(manager.getKey(), manager.getValue(), "broken.json"));
            assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED"), broadcasts.actions(manager.getValue()));
            assertEquals("ERROR_LOADING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
        }
    }

    /** The five managers, each with its prefix. */
    private static Map<Class<? extends IntentService>, String> managers() {
        // LinkedHashMap keeps insertion order, so the managers always run in this order.
        Map<Class<? extends IntentService>, String> managers = new LinkedHashMap<>();
        managers.put(Audioplayer_1598031576_de429b35cf_PlaylistManager.class, Audioplayer_1598031576_de429b35cf_PlaylistManager.getPrefix());
        managers.put(Audioplayer_1598034702_ae1fba94cd_PlaylistManager.class, Audioplayer_1598034702_ae1fba94cd_PlaylistManager.getActionPrefix());
        managers.put(Audioplayer_1598035665_45cb7ed34a_PlaylistManager.class, Audioplayer_1598035665_45cb7ed34a_PlaylistManager.getActionPrefix());
        managers.put(Audioplayer_1598038054_b857dd56da_PlaylistManager.class, Audioplayer_1598038054_b857dd56da_PlaylistManager.getPrefix());
        managers.put(Audioplayer_1598039519_7a4af36c52_PlaylistManager.class, Audioplayer_1598039519_7a4af36c52_PlaylistManager.getPackagePrefix());
        return managers;
    }

    private Intent loadIntent(Class<?> manager, String prefix, String filename) {
        // Builds the LOAD request from the prefix alone, so one helper serves every manager in the
        // map, and sets MAX_AGE_MILLISECS to 0.
        return new Intent(prefix + "action.LOAD", null, context, manager).putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
    }

    @Test
    public void cancelBeforeAnExpandEndsItCancelledWithOneError() throws IOException {
        // A minimal playlist file with id seed and no tracks; loading it first gives each manager
        // a current playlist, so the expand that follows does not fail for lack of one, as it does
        // in the ERROR_EXPANDING case below.
        write("seed.json", "{\"id\":\"seed\",\"tracks\":[]}");
        for (Map.Entry<Class<? extends IntentService>, String> manager : managers().entrySet()) {
            String prefix = manager.getValue();
            Broadcasts.handle(manager.getKey(), loadIntent(manager.getKey(), prefix, "seed.json"));
            // Listening starts after the seed load so its broadcasts stay out of the list.
            Broadcasts broadcasts = listen(prefix);
            // The section is the class's simple name minus _PlaylistManager:
            // Audioplayer_1598031576_de429b35cf_PlaylistManager gives
            // Audioplayer_1598031576_de429b35cf.
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager.getKey(),
                    expandIntent(manager.getKey(), prefix, manager.getKey().getSimpleName().replace("_PlaylistManager", ""), "x.json")).create();
            // The cancel goes in through onStartCommand before handleIntent runs the expand, so
            // the expand starts with the cancel already delivered.
            controller.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            controller.handleIntent();
            // Exactly one broadcast: the cancelled expand reports a single ERROR and neither
            // PLAYLIST_EXPANDED nor PLAYLIST_SAVED.
            assertEquals(Arrays.asList("broadcast.ERROR"), broadcasts.actions(prefix));
            assertEquals("CANCELLED_EXPANDING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void loadOfAFileOlderThanTheDefaultDayIsStale() throws IOException {
        String prefix = Audioplayer_1598035665_45cb7ed34a_PlaylistManager.getActionPrefix();
        write("old.json", "{\"id\":\"old\",\"tracks\":[]}");
        File file = context.getFileStreamPath("old.json");
        // Two days back is 2 * 86,400,000 = 172,800,000 ms before now; setLastModified returns
        // false if the time is not applied, so its result is asserted.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        Broadcasts broadcasts = listen(prefix);
        Intent load = Audioplayer_1598035665_45cb7ed34a_PlaylistManager.createLoadIntent(context, "old.json");
        // Without MAX_AGE_MILLISECS the manager falls back to its default age, which a file two
        // days old exceeds.
        load.removeExtra(EXTRA + "MAX_AGE_MILLISECS");
        Broadcasts.handle(Audioplayer_1598035665_45cb7ed34a_PlaylistManager.class, load);
        assertEquals("STALE", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
        // The STALE result is kept as the manager's status, not only reported in the broadcast.
        assertEquals(PlaylistStatus.STALE, Audioplayer_1598035665_45cb7ed34a_PlaylistManager.getStatus(context));
    }

    @Test
    public void requestsWithoutWhatTheyNeedEndInErrors() {
        String prefix = Audioplayer_1598038054_b857dd56da_PlaylistManager.getPrefix();
        Broadcasts broadcasts = listen(prefix);
        Broadcasts.handle(Audioplayer_1598038054_b857dd56da_PlaylistManager.class,
                Audioplayer_1598038054_b857dd56da_PlaylistManager.createLoadIntent(context, ""));
        assertEquals("broadcast.ERROR", broadcasts.actions(prefix).get(0));
        assertEquals("ERROR_LOADING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));

        // With no current playlist, EXPAND has nothing to fill and ends in ERROR_EXPANDING.
        Audioplayer_1598038054_b857dd56da_PlaylistManager.setCurrentPlaylist(null);
        Broadcasts.handle(Audioplayer_1598038054_b857dd56da_PlaylistManager.class,
                expandIntent(Audioplayer_1598038054_b857dd56da_PlaylistManager.class, prefix, "Audioplayer_1598038054_b857dd56da", "x.json"));
        assertEquals("ERROR_EXPANDING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));

        // The SAVE intent needs no component because Broadcasts.handle creates the service class
        // directly; with the playlist still null it ends in ERROR_SAVING.
        Broadcasts.handle(Audioplayer_1598038054_b857dd56da_PlaylistManager.class,
                new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "x.json"));
        assertEquals("ERROR_SAVING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
        // Neither the failed expand nor the failed save may leave x.json behind.
        assertFalse(context.getFileStreamPath("x.json").exists());
    }

    @Test
    public void cancelDuringALoadEndsItCancelled() {
        String section = "Audioplayer_1598039519_7a4af36c52";
        String prefix = Audioplayer_1598039519_7a4af36c52_PlaylistManager.getPackagePrefix();
        Audioplayer_1598039519_7a4af36c52_PlaylistManager.setCurrentPlaylist(empty(section));
        // Saves the empty seeded playlist so that saved.json exists and the later load has a real
        // file to read.
        Broadcasts.handle(Audioplayer_1598039519_7a4af36c52_PlaylistManager.class,
                new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        Broadcasts broadcasts = listen(prefix);
        Intent load = Audioplayer_1598039519_7a4af36c52_PlaylistManager.createLoadIntent(context, "saved.json");
        IntentServiceController<Audioplayer_1598039519_7a4af36c52_PlaylistManager> controller =
                Robolectric.buildIntentService(Audioplayer_1598039519_7a4af36c52_PlaylistManager.class, load).create();
        // As in the expand case, the cancel goes in through onStartCommand before handleIntent
        // starts the load, which then ends with a single ERROR carrying CANCELLED_LOADING.
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        controller.handleIntent();
        assertEquals(Arrays.asList("broadcast.ERROR"), broadcasts.actions(prefix));
        assertEquals("CANCELLED_LOADING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
    }
}
