/*
 * onStartCommand runs on the main thread for every intent before IntentService queues it for the
 * single worker thread, which is how CANCEL reaches a download that is still running. The worker
 * writes to the .part file and renames it onto TO_PATH only after a full, uncancelled copy, so a
 * failed or cancelled download never leaves a file at TO_PATH. Every broadcast echoes FROM_URI,
 * TO_PATH and AUTOPLAY so receivers can match it to their request.
 */
package com.taldenix.khansaabsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, writing to TO_PATH.part until the
 * download ends. Broadcasts DOWNLOADING, then DOWNLOADED, ERROR (HTTP error, a content type in
 * UNACCEPTABLE_MIME_TYPES, an I/O failure) or CANCELLED. The CANCEL action is acted on in
 * onStartCommand, on the main thread, so it reaches the running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    /**
     * Set only while a download runs; volatile because the main thread reads it and the worker
     * thread writes it.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.taldenix.khansaabsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.taldenix.khansaabsongs.extra.FROM_URI");
            // A CANCEL for another URL, or for a download still waiting in the queue, is ignored,
            // and that queued download later runs normally.
            if (fromUri != null && fromUri.equals(currentUri)) {
                cancelled = true;
            }
        }
        // The CANCEL intent is queued as well; onHandleIntent drops it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.taldenix.khansaabsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.taldenix.khansaabsongs.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.taldenix.khansaabsongs.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.taldenix.khansaabsongs.extra.AUTOPLAY", false);
        File target = new File(toPath);
        // With OVERWRITE false, an existing target counts as success without any request being
        // made.
        if (!intent.getBooleanExtra("com.taldenix.khansaabsongs.extra.OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            return;
        }
        currentUri = fromUri;
        // Reset so that a cancel aimed at an earlier download does not stop this one.
        cancelled = false;
        File partial = new File(toPath + ".part");
        broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Connecting and reading each time out after 15 seconds with an IOException, which
            // ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra("com.taldenix.khansaabsongs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                if (connection.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
                }
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.taldenix.khansaabsongs.extra.UNACCEPTABLE_MIME_TYPES");
                String type = connection.getContentType();
                // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg"; the entries of the list
                // must be lowercase to match.
                String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
                // The result of mkdirs is ignored; a missing folder shows up when FileOutputStream
                // opens the file.
                partial.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[8192];
                    // The flag is checked before each read, so a cancel takes effect within one 8
                    // KiB buffer or one blocking read.
                    for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                }
            } finally {
                // Runs after an exception as well as after a completed copy.
                connection.disconnect();
            }
            if (cancelled) {
                // A cancelled download drops its partial file and is reported as CANCELLED, not as
                // ERROR.
                partial.delete();
                broadcast("CANCELLED", fromUri, toPath, autoplay, null);
            } else if (partial.renameTo(target)) {
                broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            } else {
                // A failed rename takes the ERROR path below, which deletes the partial file.
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException e) {
            // Any IOException removes the partial file and leaves the target as it was.
            partial.delete();
            broadcast("ERROR", fromUri, toPath, autoplay, e.getMessage());
        } finally {
            // Cleared so that a CANCEL arriving after the download cannot match it.
            currentUri = null;
        }
    }

    private void broadcast(String name, String fromUri, String toPath, boolean autoplay, String errorMessage) {
        Intent intent = new Intent("com.taldenix.khansaabsongs.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldenix.khansaabsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.taldenix.khansaabsongs.extra.TO_PATH", toPath);
        intent.putExtra("com.taldenix.khansaabsongs.extra.AUTOPLAY", autoplay);
        if (errorMessage != null) {
            intent.putExtra("com.taldenix.khansaabsongs.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(intent);
    }
}
