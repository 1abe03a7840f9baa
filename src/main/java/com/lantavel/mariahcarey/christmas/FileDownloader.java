/*
 * onStartCommand, on the main thread, queues each request or applies a CANCEL under the queue
 * lock, and starts one worker thread when none exists. The worker takes requests one at a time and
 * marks each current, and download checks cancelCurrent between chunks. The final cancel check and
 * the rename share the lock with CANCEL, which settles the race between them. When the worker
 * finds the queue empty, it clears itself and calls stopSelf with the newest start id, so a start
 * arriving after that keeps the service running.
 */
package com.lantavel.mariahcarey.christmas;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on a worker thread, in the order
 * asked. The data goes to TO_PATH + ".part", which is renamed to TO_PATH once complete, so a file
 * appears at TO_PATH only whole. Each step is broadcast through LocalBroadcastManager with the
 * request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. CANCEL with
 * FROM_URI drops the queued requests for that URI and stops its running download; each replies
 * CANCELLED and leaves no file.
 */
public class FileDownloader extends Service {

    /**
     * The requests not yet started; also the lock for current, cancelCurrent, worker and
     * lastStartId.
     */
    private final ArrayDeque<Intent> queue = new ArrayDeque<>();
    /**
     * The request the worker is downloading, or null between requests; CANCEL compares its
     * FROM_URI.
     */
    private Intent current;
    /**
     * Volatile so the read loop sees a CANCEL without taking the lock; reset to false each time
     * the worker takes a request.
     */
    private volatile boolean cancelCurrent;
    private Thread worker;
    /**
     * The newest start id, passed to stopSelf so an older id cannot stop a service that has been
     * started since.
     */
    private int lastStartId;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (queue) {
            // Recorded for CANCEL as well as for downloads, since both are starts the final
            // stopSelf must cover.
            lastStartId = startId;
            // intent is not null-checked; START_NOT_STICKY below means the system does not restart
            // this service with a null intent.
            if ("com.lantavel.mariahcarey.christmas.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                String uri = intent.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FROM_URI");
                if (uri != null) {
                    // Queued requests for the URI are removed before they start, each with its own
                    // CANCELLED reply, so every request still gets one final broadcast.
                    Iterator<Intent> iterator = queue.iterator();
                    while (iterator.hasNext()) {
                        Intent request = iterator.next();
                        if (uri.equals(request.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FROM_URI"))) {
                            iterator.remove();
                            broadcastManager.sendBroadcast(reply(
                                    "com.lantavel.mariahcarey.christmas.FileDownloader.broadcast.CANCELLED", request));
                        }
                    }
                    if (current != null && uri.equals(current.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FROM_URI"))) {
                        // Only flags the running download; download notices this between reads and
                        // sends CANCELLED itself.
                        cancelCurrent = true;
                    }
                }
            } else {
                // Any intent that is not CANCEL counts as a download request; FROM_URI and TO_PATH
                // are not looked at until download runs.
                queue.add(intent);
            }
            if (worker == null) {
                if (queue.isEmpty()) {
                    stopSelf(startId);
                } else {
                    // Created under the lock, so two starts cannot both see worker as null and
                    // start two threads.
                    worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            downloadAll();
                        }
                    }, "FileDownloader");
                    worker.start();
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs on the worker thread until the queue is empty, then stops the service unless a newer
     * start has come in.
     */
    private void downloadAll() {
        while (true) {
            Intent request;
            synchronized (queue) {
                request = queue.poll();
                current = request;
                // Reset for each request, so a CANCEL aimed at the previous download cannot cancel
                // this one.
                cancelCurrent = false;
                if (request == null) {
                    // Cleared under the same lock onStartCommand uses, so a request queued after
                    // this poll starts a fresh worker instead of waiting forever.
                    worker = null;
                    stopSelf(lastStartId);
                    return;
                }
            }
            download(request);
        }
    }

    private void download(Intent request) {
        String uri = request.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FROM_URI");
        String path = request.getStringExtra("com.lantavel.mariahcarey.christmas.extra.TO_PATH");
        broadcastManager.sendBroadcast(reply(
                "com.lantavel.mariahcarey.christmas.FileDownloader.broadcast.DOWNLOADING", request));
        File partFile = new File(path + ".part");
        String error = null;
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // 30,000 ms each to connect and between reads; a timeout throws an IOException that
            // becomes the error.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.lantavel.mariahcarey.christmas.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 2xx succeeds; a 404, for example, gives the error "HTTP 404 for" followed by
            // the URI.
            int code = connection.getResponseCode();
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // "text/html; charset=utf-8" gives "text/html"
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
            }
            // Compared against the trimmed lower-case type, so the list should hold lower-case
            // types without parameters; a missing content type leaves mimeType null, which matches
            // only a null entry.
            ArrayList<String> unacceptable =
                    request.getStringArrayListExtra("com.lantavel.mariahcarey.christmas.extra.UNACCEPTABLE_MIME_TYPES");
            if (code < 200 || code > 299) {
                error = "HTTP " + code + " for " + uri;
            } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                error = "Unacceptable content type " + mimeType + " for " + uri;
            } else {
                // -1 when the server sends no length
                long totalBytes = connection.getContentLength();
                input = connection.getInputStream();
                output = new FileOutputStream(partFile);
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long lastProgressTime = 0;
                int count;
                // cancelCurrent is tested before every read, so a CANCEL stops the transfer after
                // at most one more read, which the 30,000 ms read timeout bounds.
                while (!cancelCurrent && (count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    // The first chunk is always reported, then at most one PROGRESS each 500 ms.
                    // System.nanoTime, as SystemClock stands still under Robolectric.
                    long now = System.nanoTime() / 1000000;
                    if (progressBytes == 0 || now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = reply(
                                "com.lantavel.mariahcarey.christmas.FileDownloader.broadcast.PROGRESS", request);
                        // PROGRESS_BYTES includes the chunk just written, e.g. 8192 after a first
                        // full buffer, because progressBytes itself is only updated after the
                        // report.
                        progress.putExtra("com.lantavel.mariahcarey.christmas.extra.PROGRESS_BYTES", progressBytes + count);
                        progress.putExtra("com.lantavel.mariahcarey.christmas.extra.TOTAL_BYTES", totalBytes);
                        broadcastManager.sendBroadcast(progress);
                    }
                    progressBytes += count;
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            // Both streams are closed before the rename below; a close failure is kept only when
            // nothing failed earlier, so the first error is the one reported.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                if (error == null) {
                    error = e.toString();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        boolean cancelled;
        synchronized (queue) {
            // Decided under the lock, so a CANCEL either comes in time and no file appears, or
            // comes after the rename and changes nothing.
            cancelled = cancelCurrent;
            // renameTo runs only for a complete, uncancelled download; when it fails, the part
            // file stays behind for the delete below.
            if (!cancelled && error == null && !partFile.renameTo(new File(path))) {
                error = "Unable to rename " + partFile + " to " + path;
            }
        }
        // Always runs: after a successful rename nothing is left at the part path and this does
        // nothing; otherwise it drops the partial or unused data.
        partFile.delete();
        // Cancellation wins over an error, so a cancelled download that also failed reports only
        // CANCELLED.
        if (cancelled) {
            broadcastManager.sendBroadcast(reply(
                    "com.lantavel.mariahcarey.christmas.FileDownloader.broadcast.CANCELLED", request));
        } else if (error != null) {
            Intent result = reply("com.lantavel.mariahcarey.christmas.FileDownloader.broadcast.ERROR", request);
            result.putExtra("com.lantavel.mariahcarey.christmas.extra.ERROR_MESSAGE", error);
            broadcastManager.sendBroadcast(result);
        } else {
            broadcastManager.sendBroadcast(reply(
                    "com.lantavel.mariahcarey.christmas.FileDownloader.broadcast.DOWNLOADED", request));
        }
    }

    /**
     * A broadcast with the given action carrying the request's extras named in the class comment.
     */
    private static Intent reply(String action, Intent request) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lantavel.mariahcarey.christmas.extra.FROM_URI",
                request.getStringExtra("com.lantavel.mariahcarey.christmas.extra.FROM_URI"));
        result.putExtra("com.lantavel.mariahcarey.christmas.extra.TO_PATH",
                request.getStringExtra("com.lantavel.mariahcarey.christmas.extra.TO_PATH"));
        result.putExtra("com.lantavel.mariahcarey.christmas.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.lantavel.mariahcarey.christmas.extra.AUDIO_CACHE_FILENAME"));
        result.putExtra("com.lantavel.mariahcarey.christmas.extra.AUTOPLAY",
                request.getBooleanExtra("com.lantavel.mariahcarey.christmas.extra.AUTOPLAY", false));
        Parcelable autoplayIntent =
                request.getParcelableExtra("com.lantavel.mariahcarey.christmas.extra.AUTOPLAY_INTENT");
        result.putExtra("com.lantavel.mariahcarey.christmas.extra.AUTOPLAY_INTENT", autoplayIntent);
        return result;
    }
}
