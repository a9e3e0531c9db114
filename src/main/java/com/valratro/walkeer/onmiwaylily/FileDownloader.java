/*
 * Each start intent is counted in onStartCommand on the main thread, then handled in order on the
 * IntentService worker. There, download streams the body to a part file and broadcasts the outcome
 * locally. The active map and cancelled set are shared by both threads, and every access holds the
 * lock on active. A CANCEL marks a uri only while it has requests counted. The worker checks that
 * mark before connecting, before each read and after the stream closes.
 */
package com.valratro.walkeer.onmiwaylily;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time: the body goes to TO_PATH + ".part", which
 * is renamed to TO_PATH when complete. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR, each carrying the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Broadcast action names; result copies all of the request's extras into each one, so a
     * receiver can match a broadcast to its FROM_URI and TO_PATH.
     */
    private static final String CANCEL = "com.valratro.walkeer.onmiwaylily.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.valratro.walkeer.onmiwaylily.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.valratro.walkeer.onmiwaylily.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.valratro.walkeer.onmiwaylily.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.valratro.walkeer.onmiwaylily.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.valratro.walkeer.onmiwaylily.FileDownloader.broadcast.ERROR";

    /**
     * PROGRESS is broadcast at most this often.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Uris queued or downloading, with their number of requests. Guards itself and cancelled.
     */
    private final Map<String, Integer> active = new HashMap<>();
    /**
     * Uris with a pending CANCEL. An entry stays until the uri's count reaches zero, so it also
     * cancels other requests for that uri still counted. For example, with two queued requests,
     * both end as CANCELLED.
     */
    private final Set<String> cancelled = new HashSet<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread, so a CANCEL takes effect while the worker is busy: it flags the uri
     * if it is queued or downloading. The CANCEL is still queued (the worker ignores it) so the
     * service stops only after its last start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(AudioCacheService.FROM_URI);
        synchronized (active) {
            if (CANCEL.equals(intent.getAction())) {
                // A CANCEL for a uri with no counted request is dropped, so it cannot cancel a
                // request started afterwards.
                if (active.containsKey(uri)) cancelled.add(uri);
            } else {
                Integer count = active.get(uri);
                // Example: two starts for the same uri before either finishes leave a count of 2;
                // each onHandleIntent subtracts one.
                active.put(uri, (count == null) ? 1 : count + 1);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL.equals(intent.getAction())) return;
        String uri = intent.getStringExtra(AudioCacheService.FROM_URI);
        try {
            download(intent, uri);
        } finally {
            synchronized (active) {
                // The entry exists because onStartCommand counted this request; the finally keeps
                // the count right even if download throws an unchecked exception.
                int count = active.get(uri) - 1;
                if (count > 0) {
                    active.put(uri, count);
                } else {
                    active.remove(uri);
                    cancelled.remove(uri);
                }
            }
        }
    }

    private void download(Intent request, String uri) {
        // A request cancelled while queued ends here when its turn comes.
        if (isCancelled(uri)) {
            send(result(BROADCAST_CANCELLED, request));
            return;
        }
        String toPath = request.getStringExtra(AudioCacheService.TO_PATH);
        // The body is written beside the destination and renamed only after a complete,
        // uncancelled read, so toPath receives no partial body from this method.
        File partFile = new File(toPath + ".part");
        send(result(BROADCAST_DOWNLOADING, request));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(AudioCacheService.ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 ends as ERROR before the part file is created; a 404
            // gives "HTTP 404 " followed by the server's reason phrase.
            if (code < 200 || code >= 300) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable =
                    request.getStringArrayListExtra(AudioCacheService.UNACCEPTABLE_MIME_TYPES);
            // Only the media type, stripped of parameters and lowercased, is compared; a missing
            // Content-Type or a missing list lets the body through.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(mimeTypeOf(contentType))) {
                sendError(request, "Unacceptable content type " + contentType);
                return;
            }
            // 0 when the length is unknown
            long total = Math.max(connection.getContentLength(), 0);
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    long nextProgressTime = 0;
                    int n;
                    // Cancellation is checked before each read, so at most one more buffer of up
                    // to 8192 bytes is written after a CANCEL arrives.
                    while (!isCancelled(uri) && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        long now = SystemClock.elapsedRealtime();
                        // nextProgressTime starts at 0, so the first buffer always broadcasts
                        // PROGRESS; after that, reads at t, t+200 and t+600 ms broadcast only at t
                        // and t+600.
                        if (now >= nextProgressTime) {
                            nextProgressTime = now + PROGRESS_INTERVAL_MS;
                            Intent progress = result(BROADCAST_PROGRESS, request);
                            progress.putExtra(AudioCacheService.PROGRESS_BYTES, bytes);
                            progress.putExtra(AudioCacheService.TOTAL_BYTES, total);
                            send(progress);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // A cancel seen after the loop discards the partial file instead of renaming it, so a
            // stopped download reports CANCELLED, not DOWNLOADED.
            if (isCancelled(uri)) {
                partFile.delete();
                send(result(BROADCAST_CANCELLED, request));
                return;
            }
            // A failed rename becomes an IOException, so the catch below deletes the part file and
            // broadcasts ERROR.
            if (!partFile.renameTo(new File(toPath)))
                throw new IOException("Unable to rename " + partFile.getPath() + " to " + toPath);
            send(result(BROADCAST_DOWNLOADED, request));
        } catch (IOException ex) {
            partFile.delete();
            sendError(request, ex.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private boolean isCancelled(String uri) {
        synchronized (active) {
            return cancelled.contains(uri);
        }
    }

    /**
     * "text/html; charset=UTF-8" gives "text/html".
     */
    private static String mimeTypeOf(String contentType) {
        int pos = contentType.indexOf(';');
        if (pos >= 0) contentType = contentType.substring(0, pos);
        return contentType.trim().toLowerCase(Locale.US);
    }

    private Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        // Each result carries CATEGORY_DEFAULT, so a receiver's filter must accept that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent intent = result(BROADCAST_ERROR, request);
        intent.putExtra(AudioCacheService.ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
