/*
 * Runs FileDownloader as an intent service against a local TrackServer and records its local
 * broadcasts by action, with the shared prefix stripped. Most tests hand it one intent on the test
 * thread, then compare the DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR sequence and the
 * file left at the target path. The cancel test instead starts the service through onStartCommand
 * so the download runs on its worker while cancels arrive.
 */
package com.dalravik.djsiulremixoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String PREFIX = "com.dalravik.djsiulremixoffline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.dalravik.djsiulremixoffline.extra.";

    private final TrackServer server = new TrackServer();
    /**
     * Registered when the test instance is built, before any service runs; JUnit builds a fresh
     * instance per test, so each list starts empty.
     */
    private final Broadcasts broadcasts = new Broadcasts(PREFIX + "DOWNLOADING", PREFIX + "PROGRESS", PREFIX + "DOWNLOADED",
            PREFIX + "CANCELLED", PREFIX + "ERROR");
    private final File toPath = new File(RuntimeEnvironment.getApplication().getFilesDir(), "track.mp3");

    /**
     * Java requires every constructor to declare the checked exceptions its field initializers can
     * throw.
     */
    public FileDownloaderTest() throws IOException {
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent download(String path) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", server.url(path))
                .putExtra(EXTRA + "TO_PATH", toPath.getPath())
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "tracks.cache")
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    @Test
    public void downloadsTheFileAndReportsItsProgress() throws IOException {
        byte[] body = "an audio track".getBytes("UTF-8");
        server.serve("/track.mp3", 200, "audio/mpeg", body);
        Broadcasts.handle(FileDownloader.class, download("/track.mp3"));
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts.actions(PREFIX));
        assertEquals(toPath.getPath(), broadcasts.last().getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("tracks.cache", broadcasts.last().getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        // Index 1 is the single PROGRESS broadcast; for this 14-byte body it reports all 14 bytes
        // at once.
        assertEquals(body.length, broadcasts.received.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertArrayEquals(body, Files.readAllBytes(toPath.toPath()));

        // Into a folder, the file takes its name from the address.
        toPath.delete();
        // Given the parent folder, the file is named after the address's last segment, track.mp3,
        // so it lands on the same path as before.
        Broadcasts.handle(FileDownloader.class, download("/track.mp3").putExtra(EXTRA + "TO_PATH", toPath.getParent()));
        assertEquals(toPath.getPath(), broadcasts.last().getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(toPath.toPath()));
    }

    @Test
    public void unacceptableTypesAndFailedRequestsEndInErrorWithNoFile() {
        server.serve("/page", 200, "text/html; charset=utf-8", "<html/>".getBytes());
        server.serve("/missing.mp3", 404, "audio/mpeg", "gone".getBytes());
        Broadcasts.handle(FileDownloader.class, download("/page"));
        Broadcasts.handle(FileDownloader.class, download("/missing.mp3"));
        // The page's type carries a charset parameter yet is still rejected, and the 404 fails
        // despite its audio type; each attempt reports DOWNLOADING first.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), broadcasts.actions(PREFIX));
        assertFalse(toPath.exists());
    }

    @Test
    public void withoutOverwriteAnExistingFileIsKept() throws IOException {
        server.serve("/track.mp3", 200, "audio/mpeg", "new".getBytes());
        Files.write(toPath.toPath(), "old".getBytes());
        Broadcasts.handle(FileDownloader.class, download("/track.mp3").putExtra(EXTRA + "OVERWRITE", false));
        // With OVERWRITE false and the file present, only DOWNLOADED is reported, with no
        // DOWNLOADING before it, and the old bytes stay.
        assertEquals(Arrays.asList("DOWNLOADED"), broadcasts.actions(PREFIX));
        assertArrayEquals("old".getBytes(), Files.readAllBytes(toPath.toPath()));
    }

    @Test
    public void cancelOfAnotherUriOrAnOlderRequestIsIgnored() throws InterruptedException {
        CountDownLatch gate = new CountDownLatch(1);
        byte[] body = new byte[3 * 1024 * 1024];
        // The latch and a byte count just over 2 MiB are given to the server so the transfer holds
        // partway until the gate opens, keeping the download running while the cancels arrive.
        server.serve("/track.mp3", 200, "audio/mpeg", body, 2 * 1024 * 1024 + 1, gate);
        Intent download = download("/track.mp3").putExtra(EXTRA + "TIMESTAMP", 2000L);
        IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, download).create();
        FileDownloader downloader = controller.get();
        // onStartCommand queues the intent for the IntentService's worker thread, unlike
        // Broadcasts.handle, which runs it on the test thread.
        downloader.onStartCommand(download, 0, 1);
        // Waits for DOWNLOADING and the first PROGRESS, so the download is in flight before any
        // cancel.
        Broadcasts.await(() -> broadcasts.received.size() == 2);

        Intent cancel = new Intent("com.dalravik.djsiulremixoffline.FileDownloader.action.CANCEL");
        // A cancel for another address is ignored, and so is one stamped 1000, older than the
        // download's 2000.
        downloader.onStartCommand(new Intent(cancel).putExtra(EXTRA + "FROM_URI", server.url("/other.mp3")), 0, 2);
        downloader.onStartCommand(new Intent(cancel).putExtra(EXTRA + "FROM_URI", server.url("/track.mp3"))
                .putExtra(EXTRA + "TIMESTAMP", 1000L), 0, 3);
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS"), broadcasts.actions(PREFIX));
        downloader.onStartCommand(new Intent(cancel).putExtra(EXTRA + "FROM_URI", server.url("/track.mp3"))
                .putExtra(EXTRA + "TIMESTAMP", 3000L), 0, 4);
        // A cancel stamped 3000, newer than the download, ends it with CANCELLED.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "CANCELLED"), broadcasts.actions(PREFIX));
        // The service is destroyed and only then the gate opened; waiting for a fourth broadcast
        // lets the worker finish before the file check.
        controller.destroy();
        gate.countDown();
        Broadcasts.await(() -> broadcasts.received.size() == 4);
        assertFalse(toPath.exists());
        // An ignored cancel, handled in its turn, reports nothing.
        Broadcasts.handle(FileDownloader.class, new Intent(cancel).putExtra(EXTRA + "FROM_URI", server.url("/other.mp3")));
        assertEquals(4, broadcasts.received.size());
    }
}
