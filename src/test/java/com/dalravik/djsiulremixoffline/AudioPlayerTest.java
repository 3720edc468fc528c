/*
 * Robolectric tests that open each of five player sections as the dashboard would and run every
 * intent service the opening starts. They check the track list, downloading and deleting, and the
 * track info dialog. The cache service is created in each test's setup and bound through the
 * shadow application, so activities that bind it get this instance. Track tags and read failures
 * come from ShadowMediaMetadataRetriever entries keyed by each section's first file path, which
 * the info requests then meet.
 */
package com.dalravik.djsiulremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /**
     * Their simple names prefix the playlist files and the _titles, _files and _activity_title
     * resources.
     */
    private static final List<Class<? extends AudioPlayerActivity>> SECTIONS = Arrays.asList(
            Audioplayer_1598031576_de429b35cf.class, Audioplayer_1598034702_ae1fba94cd.class, Audioplayer_1598035665_45cb7ed34a.class,
            Audioplayer_1598038054_b857dd56da.class, Audioplayer_1598039519_7a4af36c52.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> cacheService;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Class<?> section : SECTIONS) {
            // no playlist of an earlier test stays filed
            AudioService.onPlaylistExpanded(AudioService.findPlaylist(section.getSimpleName()));
        }
        cacheService = Robolectric.buildService(AudioCacheService.class).create();
        // Any bindService to AudioCacheService now receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cacheService.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        cacheService.destroy();
    }

    /** Runs each intent service the app starts, as the system would, until none is left. */
    @SuppressWarnings("unchecked")
    private static void runStartedServices() throws ClassNotFoundException {
        // Idles first, so work queued before the call gets to start its services.
        Broadcasts.idle();
        // Idles again after each handled intent, since one service may start the next, and stops
        // once nothing more was started.
        for (Intent intent; (intent = Broadcasts.nextStarted()) != null; Broadcasts.idle()) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // Started services that aren't IntentServices are taken off the queue but not run.
            if (IntentService.class.isAssignableFrom(service)) {
                Broadcasts.handle((Class<? extends IntentService>) service, intent);
            }
        }
    }

    /** Opens the section as the dashboard does. */
    private <T extends AudioPlayerActivity> T open(Class<T> section) throws ClassNotFoundException {
        // Builds the launch intent from the class name and takes the activity through setup().
        T activity = Robolectric.buildActivity(section, ActivityUtils.createIntent(app, section.getName())).setup().get();
        runStartedServices();
        return activity;
    }

    private static List<String> listedTitles(AudioPlayerActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are AudioItems, and their titles are compared in list order.
            titles.add(((AudioItem) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    private static View row(AudioPlayerActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.track_list);
        // A null convertView makes the adapter build a new row, so the row reflects the state at
        // each call.
        return list.getAdapter().getView(position, null, list);
    }

    private String[] sectionTitles(Class<?> section) {
        // Looks the array up by name at run time: the section's simple name plus _titles.
        return app.getResources().getStringArray(app.getResources().getIdentifier(section.getSimpleName() + "_titles", "array", app.getPackageName()));
    }

    private String firstPath(Class<?> section) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(section.getSimpleName() + "_files", "array", app.getPackageName()))[0];
    }

    @Test
    public void eachSectionListsItsPlaylistOnTheFirstAndSecondOpen() throws ClassNotFoundException {
        for (Class<? extends AudioPlayerActivity> section : SECTIONS) {
            AudioPlayerActivity first = open(section);
            // On the first open, the titles come from the resource arrays, the playlist is saved
            // to a .playlist file, and no playlist stays filed in AudioService.
            assertEquals(Arrays.asList(sectionTitles(section)), listedTitles(first));
            assertTrue(app.getFileStreamPath(section.getSimpleName() + ".playlist").exists());
            assertNull(AudioService.findPlaylist(section.getSimpleName()));

            // The second open lists the same titles, shows the section's _activity_title in the
            // toolbar and leaves the playlist filed.
            AudioPlayerActivity second = open(section);
            assertEquals(Arrays.asList(sectionTitles(section)), listedTitles(second));
            assertEquals(second.getString(second.getResources().getIdentifier(section.getSimpleName() + "_activity_title",
                    "string", app.getPackageName())), second.toolbar.getTitle().toString());
            assertTrue(AudioService.findPlaylist(section.getSimpleName()) != null);
        }
    }

    @Test
    public void downloadReachesTheDownloaderAndDeleteRemovesTheFile() throws IOException, ClassNotFoundException {
        TrackServer server = new TrackServer();
        try {
            server.serve("/track.mp3", 200, "audio/mpeg", "a track".getBytes());
            String section = Audioplayer_1598031576_de429b35cf.class.getSimpleName();
            // Uses the section's simple name as id, so the activity lists this one-track playlist.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(section, "Local");
            // The empty description and type arrays give an empty string for both through
            // PlaylistExpander.
            AudioService.onPlaylistLoaded(expander.addTracks(new String[] {server.url("/track.mp3")}, new String[] {"Local track"},
                    new String[0], new String[0]).build());
            AudioPlayerActivity activity = open(Audioplayer_1598031576_de429b35cf.class);
            assertEquals(Arrays.asList("Local track"), listedTitles(activity));

            // The download button must start the downloader with the track URL in the FROM_URI
            // extra.
            row(activity, 0).findViewById(R.id.track_download).performClick();
            Intent download = Broadcasts.nextStarted();
            assertEquals(server.url("/track.mp3"), download.getStringExtra("com.dalravik.djsiulremixoffline.extra.FROM_URI"));
            Broadcasts.handle(FileDownloader.class, download);
            // Runs the cache services that the finished download started before the row is
            // rebuilt.
            runStartedServices();
            View row = row(activity, 0);
            assertEquals(View.VISIBLE, row.findViewById(R.id.track_downloaded).getVisibility());
            File file = new File(activity.audioCache.getCachedPath(server.url("/track.mp3")));
            assertTrue(file.exists());

            // Deleting runs as background work, hence the idle before the file and the downloaded
            // mark are checked.
            row.findViewById(R.id.track_delete).performClick();
            Broadcasts.idle();
            assertFalse(file.exists());
            assertEquals(View.GONE, row(activity, 0).findViewById(R.id.track_downloaded).getVisibility());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }

    private static String infoText(AudioPlayerActivity activity, int id) {
        return ((TextView) activity.trackInfoView.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheTagsTheMediaFrameworkGives() throws Exception {
        // Checks the four sections after the first.
        for (Class<? extends AudioPlayerActivity> section : SECTIONS.subList(1, 5)) {
            // The shadow keys metadata by data source, built the same way TrackInfoLoader passes
            // it: the path with an empty header map.
            DataSource source = DataSource.toDataSource(firstPath(section), new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Siul");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remixes");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dance");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
            AudioPlayerActivity activity = open(section);
            row(activity, 0).findViewById(R.id.track_info).performClick();
            // The loader runs on its own thread, so the test polls until the dialog shows the
            // filled info layout.
            Broadcasts.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.info_artist) != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(section.getSimpleName(), dialog.isShowing());
            assertEquals(sectionTitles(section)[0], infoText(activity, R.id.info_title));
            assertEquals("DJ Siul", infoText(activity, R.id.info_artist));
            assertEquals("Remixes", infoText(activity, R.id.info_album));
            // The detail line must show either the genre tag or the year tag.
            assertTrue(Arrays.asList("Dance", "2020").contains(infoText(activity, R.id.info_detail)));
            dialog.dismiss();
            // A second row reopens the same dialog with that row's title.
            row(activity, 1).findViewById(R.id.track_info).performClick();
            Broadcasts.await(dialog::isShowing);
            assertEquals(section.getSimpleName(), sectionTitles(section)[1], infoText(activity, R.id.info_title));
            dialog.dismiss();
        }
    }

    @Test
    public void anUnreadableSourceEndsInTheToastAndNoInfo() throws Exception {
        for (Class<? extends AudioPlayerActivity> section : SECTIONS.subList(1, 5)) {
            // Makes opening the source throw, the case TrackInfoLoader reports with status -1.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(firstPath(section), new HashMap<String, String>()),
                    new IllegalArgumentException("unreadable"));
            // Clears toasts from earlier loop passes, so the await below waits for this section's
            // toast.
            ShadowToast.reset();
            AudioPlayerActivity activity = open(section);
            row(activity, 0).findViewById(R.id.track_info).performClick();
            Broadcasts.await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // No dialog is registered under id 2, and the info title stays empty.
            assertNull(shadowOf(activity).getDialogById(2));
            assertEquals("", infoText(activity, R.id.info_title));
        }
    }

    @Test
    public void aTrackWithNoPathTakesTheFallbackAndACancelledRequestCallsNothing() throws Exception {
        Audioplayer_1598039519_7a4af36c52 activity = open(Audioplayer_1598039519_7a4af36c52.class);
        // A track with an empty path fills the info view and shows the dialog at once, with no
        // wait for a loader.
        activity.requestTrackInfo(new AudioItem("No path", "", "", "audio"));
        assertEquals("No path", infoText(activity, R.id.info_title));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        final List<String> calls = new ArrayList<>();
        TrackInfoLoader loader = new TrackInfoLoader(firstPath(Audioplayer_1598039519_7a4af36c52.class), new TrackInfoLoader.Callback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                calls.add("info");
            }

            @Override
            public void onStatus(String message, int code) {
                calls.add("status");
            }
        });
        // Cancelling before run() on the test thread must suppress both callbacks, whatever the
        // source yields.
        loader.cancel();
        loader.run();
        assertTrue(calls.isEmpty());
    }
}
