/*
 * Handles one download per intent on the worker thread. It refuses an existing target unless
 * OVERWRITE is set, opens the connection with an optional Accept header, and rejects non-2xx codes
 * and listed content types. It then streams the body to the file while sending throttled progress.
 * Every broadcast is built from the request intent, so receivers get back whatever extras the
 * caller put in, and a cancelled or failed download deletes the target.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, broadcasting DOWNLOADING, PROGRESS, DOWNLOADED, ERROR
 * or CANCELLED under FileDownloader.broadcast, each with every extra of the request.
 */
public class FileDownloader extends CacheWorkerService {
    private static final String EXTRA_PREFIX = "com.cymevo.halseywithoutmeofflinemp3.extra.";
    private static final String BROADCAST_PREFIX = "com.cymevo.halseywithoutmeofflinemp3.FileDownloader.broadcast.";

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName(), false);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final File to = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // With OVERWRITE false or absent, an existing file stops the request before any network
        // access.
        if (to.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            broadcastError(intent, "File already exists: " + to);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"))
                    .openConnection();
            final String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any 2xx code passes. Codes such as 301 or 404 give an ERROR whose message holds the
            // code and the reason text.
            if (code / 100 != 2) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, so "text/html; charset=UTF-8" is checked as
            // text/html. List entries must be lowercase to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(intent, "Unacceptable content type: " + type);
                return;
            }
            broadcast(BROADCAST_PREFIX + "DOWNLOADING", intent);
            // an unknown length is sent as 0, which shows no progress bar
            final long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Starts at 0, so the first chunk always reports progress; after that at most one
            // PROGRESS is sent per 250 ms.
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                final byte[] buffer = new byte[8192];
                // cancelled is checked before each read, so a cancel takes effect at the next
                // chunk of up to 8192 bytes.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    final long now = System.currentTimeMillis();
                    if (now - reported >= 250) {
                        broadcastProgress(intent, done, total);
                        reported = now;
                    }
                }
            }
            if (cancelled) {
                to.delete();
                broadcast(BROADCAST_PREFIX + "CANCELLED", intent);
            } else {
                // A final PROGRESS with the complete byte count always goes out before DOWNLOADED,
                // whatever the throttle allowed.
                broadcastProgress(intent, done, total);
                broadcast(BROADCAST_PREFIX + "DOWNLOADED", intent);
            }
        } catch (final IOException e) {
            // The target path is deleted for every IOException, including one thrown before the
            // output file was opened.
            to.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(final Intent request, final long done, final long total) {
        // Copies the request so the added extras stay off the caller's intent.
        final Intent i = new Intent(request);
        i.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
        i.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
        broadcast(BROADCAST_PREFIX + "PROGRESS", i);
    }

    private void broadcastError(final Intent request, final String message) {
        final Intent i = new Intent(request);
        i.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(BROADCAST_PREFIX + "ERROR", i);
    }
}
