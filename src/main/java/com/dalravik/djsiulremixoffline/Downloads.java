/*
 * Streams an HTTP resource into a file and reports progress. download opens the connection, sends
 * an optional Accept header, rejects statuses outside 2xx and listed MIME types, and reports the
 * content length. It then copies the body in chunks of the listener's buffer size, each filled by
 * fill, and asks the listener after every chunk whether to stop. An unfinished copy deletes the
 * target file, and the connection is disconnected in every case once opened.
 */
package com.dalravik.djsiulremixoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

final class Downloads {

    interface ProgressListener {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long downloadedBytes);
    }

    private Downloads() {
    }

    /**
     * GETs fromUri into toPath. A status outside 2xx or an unacceptable content type is an
     * IOException; a failed or stopped download leaves no file.
     */
    static void download(String fromUri, File toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped and the case is lowered, so "Text/HTML;
                // charset=UTF-8" becomes "text/html"; the collection must therefore hold
                // lower-case types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // An unknown length, reported as -1, reaches the listener as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
                byte[] buffer = new byte[listener.getBufferSize()];
                long downloaded = 0;
                boolean stopped = false;
                int filled;
                // For a non-empty buffer, fill returns 0 only at the end of the stream, which ends
                // the loop; a stop request from the listener ends it after the current chunk is
                // written.
                while (!stopped && (filled = fill(in, buffer)) > 0) {
                    out.write(buffer, 0, filled);
                    downloaded += filled;
                    stopped = listener.onProgress(downloaded);
                }
                // If an exception leaves the loop, this line is skipped and complete stays false,
                // so the finally block deletes the partial file.
                complete = !stopped;
            } finally {
                if (!complete) {
                    toPath.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Reads until the buffer is full or the stream ends; returns the bytes read. */
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int filled = 0;
        int n;
        // A read of -1 ends the loop; short reads repeat until the buffer is full, so for an
        // 8192-byte buffer, reads of 5000 and 3192 return 8192.
        while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) >= 0) {
            filled += n;
        }
        return filled;
    }
}
