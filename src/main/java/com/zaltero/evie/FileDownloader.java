/*
 * Streams the body at FROM_URI into the file at TO_PATH, with an optional Accept header and a list
 * of MIME types to refuse. Receivers get DOWNLOADING first, then PROGRESS with byte counts, then
 * one of DOWNLOADED, CANCELLED or ERROR with a message. The cancelled flag is the only state
 * shared between onDestroy on the main thread and the worker loop.
 */
package com.zaltero.evie;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one URI at a time on its worker thread. Every broadcast it sends carries the extras
 * of the intent that started the download. Stopping the service cancels the running download.
 */
public class FileDownloader extends IntentService {
    private static final long PROGRESS_INTERVAL_MS = 250;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onDestroy writes it on the main thread while the worker thread reads it; it
     * is never cleared.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read blocked on the network is not interrupted: the loop sees the flag only once that
        // read returns.
        cancelled = true;
        super.onDestroy();
    }

    private Intent broadcast(Intent request, String name) {
        Intent intent = new Intent("com.zaltero.evie.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcastError(Intent request, String message) {
        localBroadcastManager.sendBroadcast(
                broadcast(request, "ERROR").putExtra("com.zaltero.evie.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fromURI = request.getStringExtra("com.zaltero.evie.extra.FROM_URI");
        File toFile = new File(request.getStringExtra("com.zaltero.evie.extra.TO_PATH"));
        String accept = request.getStringExtra("com.zaltero.evie.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = request.getStringArrayListExtra("com.zaltero.evie.extra.UNACCEPTABLE_MIME_TYPES");

        // Sent before connecting, so even a request that fails to connect is preceded by
        // DOWNLOADING.
        localBroadcastManager.sendBroadcast(broadcast(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            } // if
            // Codes of 400 and up end the request with an ERROR such as "HTTP 404 Not Found",
            // before the target file is opened.
            int status = connection.getResponseCode();
            if (status >= 400) {
                broadcastError(request, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            } // if
            String contentType = connection.getContentType();
            // Drops parameters, so "audio/mpeg; charset=x" becomes "audio/mpeg"; no header gives
            // an empty string.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(request, "Unacceptable content type " + mimeType);
                return;
            } // if

            // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at 0 makes the first chunk always send PROGRESS; after that one goes out at
            // most every 250 ms, so the last PROGRESS may report fewer bytes than were written.
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                int n;
                while (!cancelled && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = System.currentTimeMillis();
                        localBroadcastManager.sendBroadcast(broadcast(request, "PROGRESS")
                                .putExtra("com.zaltero.evie.extra.PROGRESS_BYTES", done)
                                .putExtra("com.zaltero.evie.extra.TOTAL_BYTES", total));
                    } // if
                } // while
            }
            // Checked after the streams close, so a cancelled download's partial file is deleted
            // only once its output stream is closed.
            if (cancelled) {
                toFile.delete();
                localBroadcastManager.sendBroadcast(broadcast(request, "CANCELLED"));
            } else {
                localBroadcastManager.sendBroadcast(broadcast(request, "DOWNLOADED"));
            } // if
        } catch (IOException ex) {
            toFile.delete();
            broadcastError(request, ex.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            } // if
        }
    }
}
