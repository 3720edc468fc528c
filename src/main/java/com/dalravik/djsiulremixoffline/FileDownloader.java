/*
 * An IntentService that handles one download request per queued intent on its worker thread. It
 * reports the start, progress, completion, cancellation or failure through local broadcasts that
 * carry the request's own extras. Cancel intents are acted on at once in onStartCommand on the
 * main thread. They set the volatile cancelled flag and the current progress listener's flag, and
 * onProgress hands that flag back to the download. downloadUri and timestamp record the request in
 * progress, so a cancel can be matched against it before it takes effect.
 */
package com.dalravik.djsiulremixoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads a file and reports its progress
 * through local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * ACTION_CANCEL is the only incoming action checked; the other five are actions of outgoing
     * broadcasts.
     */
    private static final String ACTION_CANCEL = "com.dalravik.djsiulremixoffline.FileDownloader.action.CANCEL";
    private static final String ACTION_DOWNLOADED = "com.dalravik.djsiulremixoffline.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_DOWNLOADING = "com.dalravik.djsiulremixoffline.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_CANCELLED = "com.dalravik.djsiulremixoffline.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.dalravik.djsiulremixoffline.FileDownloader.broadcast.ERROR";
    private static final String ACTION_PROGRESS = "com.dalravik.djsiulremixoffline.FileDownloader.broadcast.PROGRESS";

    /**
     * FROM_URI, and TO_PATH where used, are written after the caller's extras are copied, so they
     * override any values the caller sent under the same keys.
     */
    private static final String EXTRA_FROM_URI = "com.dalravik.djsiulremixoffline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dalravik.djsiulremixoffline.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.dalravik.djsiulremixoffline.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalravik.djsiulremixoffline.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.dalravik.djsiulremixoffline.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.dalravik.djsiulremixoffline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.dalravik.djsiulremixoffline.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.dalravik.djsiulremixoffline.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.dalravik.djsiulremixoffline.extra.TIMESTAMP";
    /**
     * Volatile because onHandleIntent writes these fields on the worker thread while
     * onStartCommand reads them on the main thread.
     */
    private volatile long timestamp;
    private volatile String downloadUri;
    /**
     * Replaced for each download, so a cancel or onDestroy reaches only the listener of the latest
     * download.
     */
    DownloadProgressListener progressListener;
    private volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent is delivered, since every broadcast helper relies on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags cancellation so that a download still running sees it through the listener's
        // onProgress.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A zero on either side disables the check. Otherwise the cancel must not be
                    // older than the running request: cancel 150 against running 100 passes, while
                    // cancel 50 against running 100 fails and leaves that download alone.
                    final boolean timestampValid = ts == 0 || timestamp == 0 || ts >= timestamp;
                    // A null uri cancels whatever is running, and an empty uri cancels nothing.
                    // Any other uri must equal downloadUri and pass the timestamp check.
                    if (uri == null || (uri.length() > 0 && uri.equals(downloadUri) && timestampValid)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(downloadUri, intent);
                        // stopSelf ends the service, which leads to onDestroy setting the same
                        // flags again.
                        stopSelf();
                    }
                }
            }
        }
        // Cancel intents still go to the superclass, so they are queued and later reach
        // onHandleIntent, which skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Already acted on in onStartCommand.
            return;
        }
        downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Recorded before the download starts, so a cancel arriving during the transfer can be
        // matched against this request.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String pathName = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (downloadUri != null && pathName != null) {
            final File toPath = downloadFile(downloadUri, pathName, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so a cancelled request broadcasts CANCELLED even if a
            // path came back. A null path means downloadFile has already sent an error, so nothing
            // more is sent here.
            if (cancelled) {
                broadcastCancelled(downloadUri, intent);
            } else {
                if (toPath != null) {
                    broadcastDownloaded(downloadUri, toPath.getAbsolutePath(), intent);
                }
            }
        } else {
            // The broadcast URI may be null here when FROM_URI was missing.
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returns the target file even when it already existed and overwrite is false; in that case no
     * download runs and the caller still reports DOWNLOADED. Returns null after an IOException,
     * once the error broadcast is sent. The IllegalArgumentException propagates out of
     * onHandleIntent.
     */
    private File downloadFile(String fromUri, String pathName, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File toPath = null;
        if (fromUri != null && pathName != null) {
            toPath = new File(pathName);
            if (toPath.isDirectory()) {
                // The name is guessed from the source URI.
                final String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
                // guessFileName is given no content disposition and no MIME type, so only the URI
                // shapes the name; for example, a URI ending in /song.mp3 gives song.mp3.
                if (guessedFileName != null) {
                    toPath = new File(toPath, guessedFileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // For example, with overwrite false and the file present, the download and the
            // DOWNLOADING broadcast are skipped.
            if (overwrite || toPath.exists() == false) {
                final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // WIFI_MODE_FULL keeps the Wi-Fi radio fully active while the lock is held.
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally undoes the
                        // acquire. A failed acquire is caught, and isHeld then keeps release from
                        // being called.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    final String absoluteToPath = toPath.getAbsolutePath();
                    final Intent progressIntent = new Intent();
                    progressIntent.setAction(ACTION_DOWNLOADING);
                    progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // Copies the caller's extras so that receivers can tell which request the
                        // broadcast belongs to.
                        progressIntent.putExtras(intent.getExtras());
                    }
                    progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    progressIntent.putExtra(EXTRA_TO_PATH, absoluteToPath);
                    localBroadcastManager.sendBroadcast(progressIntent);
                    // Created before the transfer starts, so a cancel arriving during it can set
                    // this listener's flag. The listener gets a copy of the request intent for its
                    // progress broadcasts.
                    progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
                    Downloads.download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, progressListener);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), intent);
                    toPath = null;
                } finally {
                    // Runs after success, after an IOException and after any other exception
                    // thrown during the transfer.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return toPath;
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        // Builds a DOWNLOADED broadcast with the default category, copies the request's extras,
        // then sets the source URI and final path.
        final Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        // Same shape as broadcastDownloaded, but the action is ERROR and the message goes in
        // EXTRA_ERROR_MESSAGE, which may be null when the exception carried no message.
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        // Carries only the source URI on top of the copied extras; onStartCommand may pass a null
        // downloadUri when nothing had started.
        final Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Non-static, so its broadcasts use the service's localBroadcastManager. Its cancelled field
     * is set from the main thread while the download reads it through onProgress.
     */
    final class DownloadProgressListener implements Downloads.ProgressListener {

        boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Takes the larger of 5% of the total and 2 MiB. A total of 104,857,600 bytes gives
            // 5,242,880. A total of 10 MiB gives 524,288, so 2,097,152 is used, as it also is
            // while the total is still 0.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, progress broadcasts stop, and the returned true tells the caller
            // that cancellation was requested.
            if (cancelled == false) {
                broadcastProgress(fromUri, downloadedBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        /**
         * Carries totalBytes as last set by setTotalBytes, which is 0 before the first call.
         */
        private void broadcastProgress(String downloadUri, long downloadedBytes, long totalBytes, Intent originalIntent) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, downloadUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            localBroadcastManager.sendBroadcast(intent);
        }

    }

}
