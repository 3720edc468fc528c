/*
 * Robolectric tests that drive AudioCacheService through the controller it hands out on bind. Each
 * intent service the app starts is then run one at a time, so every test spells out the expected
 * order of loader, downloader, saver and updater runs. A local TrackServer supplies the downloads,
 * and a Broadcasts recorder keeps the cache's broadcast actions. Caches registered by file name in
 * the service's static registry outlive a service instance, so tests that register one set it back
 * to null at the end.
 */
package com.dalravik.djsiulremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.dalravik.djsiulremixoffline.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the service's actions and broadcasts; the comparisons below show that
     * actions(CACHE) yields the recorded actions with it removed.
     */
    private static final String CACHE = "com.dalravik.djsiulremixoffline.AudioCache.";
    /**
     * Prefix of intent extra keys such as FILENAME and ONLY_IF_CHANGED.
     */
    private static final String EXTRA = "com.dalravik.djsiulremixoffline.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private TrackServer server;
    private ServiceController<AudioCacheService> serviceController;
    private AudioCacheController controller;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws IOException {
        // Reports external storage as mounted, so code checking Environment's storage state treats
        // it as writable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs AsyncTask work inline on the calling thread, so its effects are visible as soon as
        // the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new TrackServer();
        server.serve("/track.mp3", 200, "audio/mpeg", "an audio track".getBytes());
        broadcasts = new Broadcasts(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED",
                CACHE + "broadcast.LOADED", CACHE + "broadcast.SAVED", CACHE + "broadcast.STATUS_CHANGE");
        controller = startService();
    }

    @After
    public void tearDown() {
        serviceController.destroy();
        server.stop();
    }

    /** Starts and binds the service as a client does. */
    @SuppressWarnings("unchecked")
    private AudioCacheController startService() {
        // Starts with the START action, flags 0 and start id 1; later direct onStartCommand calls
        // use start ids 2 and 3.
        serviceController = Robolectric.buildService(AudioCacheService.class,
                new Intent(CACHE + "action.START")).create().startCommand(0, 1);
        // The bind result is the ServiceBinder whose service is the controller; this unchecked
        // cast is why the method suppresses the warning.
        return ((ServiceBinder<AudioCacheController>) serviceController.get().onBind(new Intent())).getService();
    }

    /** Runs the next service the app started, which must be of the given class. */
    private static void runNext(Class<? extends android.app.IntentService> serviceClass) {
        Intent intent = Broadcasts.nextStarted();
        // Fails when a different service was started first, so each runNext also checks the start
        // order.
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        Broadcasts.handle(serviceClass, intent);
    }

    /** Selects a cache file that does not exist yet, as a screen does on its first start. */
    private void select(String fileName) {
        controller.selectCache(fileName);
        // The file doesn't exist yet, but selecting still starts a loader, which must run before
        // the cache is used.
        runNext(AudioCacheLoader.class);
    }

    private String downloadTrack() {
        String url = server.url("/track.mp3");
        // download must return true and start a FileDownloader, whose intent is run at once.
        assertTrue(controller.download(url));
        runNext(FileDownloader.class);
        return url;
    }

    @Test
    public void downloadEndsCachedBroadcastAndSaved() throws IOException {
        select("tracks.cache");
        String url = downloadTrack();
        // After the downloader ran, the entry is cached and marked DOWNLOADED, and its file holds
        // the served bytes.
        assertTrue(controller.isCached(url));
        assertEquals(CacheStatus.DOWNLOADED, controller.getCacheItem(url).status);
        assertEquals("an audio track", new String(Files.readAllBytes(new File(controller.getCachedPath(url)).toPath())));
        assertTrue(broadcasts.actions(CACHE).contains("broadcast.DOWNLOADED"));
        // A finished download starts a saver; only after the saver runs is SAVED the latest
        // broadcast and the URL listed in the file on disk.
        runNext(AudioCacheSaver.class);
        assertEquals("broadcast.SAVED", broadcasts.actions(CACHE).get(broadcasts.received.size() - 1));
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("tracks.cache"), 10).isCached(url));
    }

    @Test
    public void deleteRemovesTheCachedFileEvenIfTheServiceStopsMeanwhile() {
        select("deleted.cache");
        String url = downloadTrack();
        File file = new File(controller.getCachedPath(url));
        assertTrue(controller.deleteCachedFile(url));
        // Destroys the service right after the delete call, before any background work is run.
        serviceController.destroy();
        // Runs the pending work: the file must be gone and the registered map updated even though
        // the service is destroyed.
        Broadcasts.idle();
        assertFalse(file.exists());
        assertFalse(AudioCacheService.findCache("deleted.cache").isCached(url));
        assertTrue(broadcasts.actions(CACHE).contains("broadcast.DELETED"));
        // Registers null under the name, so this cache doesn't carry into other tests.
        AudioCacheService.registerCache("deleted.cache", null);
    }

    @Test
    public void cancelStopsARunningDownload() throws InterruptedException {
        CountDownLatch gate = new CountDownLatch(1);
        byte[] body = new byte[3 * 1024 * 1024];
        // Serves a 3 MiB body with extra arguments and the gate; the gate is opened only after the
        // cancel and the destroy.
        server.serve("/long.mp3", 200, "audio/mpeg", body, 2 * 1024 * 1024 + 1, gate);
        String url = server.url("/long.mp3");
        controller.download(url);
        Intent download = Broadcasts.nextStarted();
        // Built by hand rather than through runNext, so the cancel intent can reach this same
        // instance while the first download is in progress.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
        Broadcasts fileDownloader = new Broadcasts("com.dalravik.djsiulremixoffline.FileDownloader.broadcast.CANCELLED");
        downloader.get().onStartCommand(download, 0, 1);
        // Polls until the controller reports DOWNLOADING before cancelling.
        Broadcasts.await(() -> controller.getCacheItem(url).status == CacheStatus.DOWNLOADING);

        controller.cancelDownload(url);
        Intent cancel = Broadcasts.nextStarted();
        // Start id 2 carries the cancel, and the downloader must stop itself in response.
        downloader.get().onStartCommand(cancel, 0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        gate.countDown();
        // Waits for two CANCELLED broadcasts, then checks that nothing of the partial download is
        // left.
        Broadcasts.await(() -> fileDownloader.received.size() == 2);
        assertEquals(2, fileDownloader.received.size());
        assertEquals(CacheStatus.CANCELLED, controller.getCacheItem(url).status);
        assertFalse(controller.isCached(url));
        assertFalse(new File(controller.getCachedPath(url)).exists());
    }

    @Test
    public void savedCacheFileLoadsIntoANewService() {
        select("saved.cache");
        controller.setItemFlag("track", true);
        controller.setItemStatus("track", CacheStatus.DOWNLOADED);
        // SAVE_CACHE without a FILENAME extra; the saver it starts must write saved.cache, the
        // cache selected above.
        serviceController.get().onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 2);
        runNext(AudioCacheSaver.class);
        // Clears the static entry, so the new service must read saved.cache from disk, which the
        // LOADED broadcast confirms.
        AudioCacheService.registerCache("saved.cache", null);
        serviceController.destroy();

        controller = startService();
        select("saved.cache");
        assertTrue(controller.isCached("track"));
        assertTrue(broadcasts.actions(CACHE).contains("broadcast.LOADED"));
    }

    @Test
    public void selectCacheSavesTheCurrentOneAndMergesOnTheFirstSelection() {
        AudioCacheMap target = new AudioCacheMap(10, null);
        target.setFlag("kept", true);
        // Registered before selection, so first.cache is found without a loader being started.
        AudioCacheService.registerCache("first.cache", target);
        // Set while no cache is selected; the first selection merges it into the registered map.
        controller.setItemFlag("unnamed", true);
        controller.selectCache("first.cache");
        assertTrue(controller.isCached("kept"));
        assertTrue(controller.isCached("unnamed"));

        // Switching away saves first.cache before loading second.cache, which doesn't hold kept.
        controller.selectCache("second.cache");
        Intent save = Broadcasts.nextStarted();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("first.cache", save.getStringExtra(EXTRA + "FILENAME"));
        runNext(AudioCacheLoader.class);
        assertFalse(controller.hasCacheItem("kept"));
        AudioCacheService.registerCache("first.cache", null);
    }

    @Test
    public void mergeAndDeleteTakesInTheOtherFile() throws IOException {
        select("current.cache");
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFlag("old track", true);
        File oldFile = app.getFileStreamPath("old.cache");
        old.writeTo(oldFile);
        // Merges old.cache into the current cache through a loader, then deletes that file and
        // leaves no registration under its name.
        controller.mergeAndDelete("old.cache");
        runNext(AudioCacheLoader.class);
        assertTrue(controller.isCached("old track"));
        assertFalse(oldFile.exists());
        assertNull(AudioCacheService.findCache("old.cache"));
    }

    @Test
    public void downloadForACacheNoLongerCurrentGoesThroughTheUpdater() throws IOException {
        select("first.cache");
        String url = server.url("/track.mp3");
        controller.download(url);
        Intent download = Broadcasts.nextStarted();
        // Switches caches while the download intent is still unhandled.
        controller.selectCache("later.cache");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        // The download finishes only now, for first.cache, which is no longer selected.
        Broadcasts.handle(FileDownloader.class, download);
        // The updater writes the result into first.cache's file rather than into the current
        // cache, and DOWNLOADED is still broadcast.
        runNext(AudioCacheUpdater.class);
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("first.cache"), 10).isCached(url));
        assertFalse(controller.isCached(url));
        assertTrue(broadcasts.actions(CACHE).contains("broadcast.DOWNLOADED"));
        AudioCacheService.registerCache("first.cache", null);
    }

    @Test
    public void alreadyInCacheOnlyWhileTheFileExists() {
        String url = downloadTrack();
        // A second request for a URL whose file exists only broadcasts ALREADY_IN_CACHE; no
        // service starts and the service leaves the foreground.
        controller.download(url);
        assertEquals("broadcast.ALREADY_IN_CACHE", broadcasts.actions(CACHE).get(broadcasts.received.size() - 1));
        assertNull(Broadcasts.nextStarted());
        assertTrue(shadowOf(serviceController.get()).isForegroundStopped());
        // Once the file is gone, the same URL starts a downloader again.
        new File(controller.getCachedPath(url)).delete();
        controller.download(url);
        assertEquals(FileDownloader.class.getName(), Broadcasts.nextStarted().getComponent().getClassName());
    }

    @Test
    public void saveOnlyIfChangedStartsNoSaverWithoutAChange() {
        Intent save = new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "changes.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // Start id 2: nothing has changed since start, so no saver is started.
        serviceController.get().onStartCommand(save, 0, 2);
        assertNull(Broadcasts.nextStarted());
        // Any item change, here a QUEUED status, marks the cache changed, so the same intent with
        // start id 3 starts a saver.
        controller.setItemStatus("track", CacheStatus.QUEUED);
        serviceController.get().onStartCommand(save, 0, 3);
        assertEquals(AudioCacheSaver.class.getName(), Broadcasts.nextStarted().getComponent().getClassName());
    }

    @Test
    public void evictionPastTheCapacityDeletesTheEldestFile() throws IOException {
        File[] files = new File[3];
        final String[] reported = new String[1];
        // Capacity 2; the listener records the evicted key and whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> reported[0] = key + " " + deleted);
        for (int i = 0; i < 3; i++) {
            files[i] = app.getFileStreamPath("track" + i);
            Files.write(files[i].toPath(), new byte[] {1});
            // Reading 0 before the third insert leaves the order 1, 0; inserting 2 brings the
            // count to 3, so 1 is evicted.
            if (i == 2) {
                map.getItem("0");
            }
            map.setSavePath(String.valueOf(i), files[i].getPath());
        }
        // Lets the deletion work run before the files are checked.
        Broadcasts.idle();
        assertTrue(files[0].exists());
        assertFalse(files[1].exists());
        assertEquals("1 true", reported[0]);
    }
}
