/*
 * Robolectric tests of AudioCacheService through its intents, binder methods and local broadcasts,
 * using a real HTTP server on a free local port. Each test builds a service with service(), sends
 * requests, then calls pump until a condition on the recorded events or on an item's status holds.
 * It then checks the broadcast order, the files on disk and the cache index. A per-test UUID
 * prefixes every URI and cache filename. After destroys every service, unregisters the receiver,
 * releases a stalled response and stops the server.
 */
package com.lantavel.mariahcarey.christmas;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The cache service as a client drives it: requests go in as intents or through the bound
 * binder, the system's part (starting the services it asks for) is played by {@link #pump}, and
 * its local broadcasts are written here as "NAME [STATUS] [FILENAME]". Tracks come from a server
 * on 127.0.0.1; a path ending in .html is served as text/html, 404.wav is missing, and stall.wav
 * stops half-way until {@link #release} is counted down.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PACKAGE = "com.lantavel.mariahcarey.christmas.";
    private static final String EXTRA = PACKAGE + "extra.";
    /**
     * Random bytes from a fixed seed, so every run serves the same content and a cached file can
     * be compared byte for byte.
     */
    private static final byte[] BYTES = new byte[20000];

    static {
        new Random(1).nextBytes(BYTES);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
    /** Unique per test: the static cache registry and the cache directory outlive a test. */
    private final String id = UUID.randomUUID().toString();
    /**
     * Broadcasts heard, in arrival order; tests clear it between phases so each assertion sees
     * only its own step.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Services built by service(), kept so After can destroy them.
     */
    private final List<ServiceController<? extends Service>> created = new ArrayList<>();
    /**
     * Services started by pump, keyed by class name, so a later start intent for the same class
     * reaches the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Counts every request the server gets, so a test can show a cached file was not fetched
     * again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds a stall.wav response at its halfway point until counted down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * A cached pool lets a stalled response run beside other requests instead of blocking them.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final IntentFilter filter = new IntentFilter();
    /**
     * Last download notification, read each time a PROGRESS broadcast arrives.
     */
    private Notification progress;
    private HttpServer server;
    private String base;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A PROGRESS broadcast is never added to events; it only refreshes progress.
            if (action.endsWith("PROGRESS")) {
                // The service has just turned this broadcast into its notification.
                progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                return;
            }
            // Keeps the action's last segment and appends the STATUS and FILENAME extras when
            // present: STATUS_CHANGE with STATUS QUEUED becomes "STATUS_CHANGE QUEUED", and SAVED
            // with FILENAME x becomes "SAVED x".
            String text = action.substring(action.lastIndexOf('.') + 1);
            for (final String extra : new String[] {"STATUS", "FILENAME"}) {
                if (intent.hasExtra(EXTRA + extra)) text += " " + intent.getStringExtra(EXTRA + extra);
            }
            events.add(text);
        }
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, read back below when building base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            final String path = exchange.getRequestURI().getPath();
            if (path.endsWith("404.wav")) {
                // Length -1 sends the 404 headers with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            // The full length is declared up front, so a client that has only half the bytes can
            // tell the body is incomplete.
            exchange.sendResponseHeaders(200, BYTES.length);
            final OutputStream body = exchange.getResponseBody();
            // Half the body is sent and flushed before any stall, so the client already has data
            // while stall.wav waits.
            body.write(BYTES, 0, BYTES.length / 2);
            body.flush();
            try {
                // await returns false after 10 s instead of throwing, so the rest is sent either
                // way.
                if (path.endsWith("stall.wav")) release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            body.write(BYTES, BYTES.length / 2, BYTES.length - BYTES.length / 2);
            exchange.close();
        });
        server.start();
        // The UUID path segment keeps each test's URIs apart from those of earlier tests.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + id + "/";
        // Lets the filter also match broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(PACKAGE + "FileDownloader.broadcast.PROGRESS");
        for (final String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "STATUS_CHANGE", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PACKAGE + "AudioCache.broadcast." + name);
        }
    }

    /** Every service a test made is destroyed, so none of its receivers hears a later test. */
    @After
    public void destroyServices() {
        for (final ServiceController<? extends Service> controller : created) controller.destroy();
        for (final ServiceController<? extends Service> controller : running.values()) controller.destroy();
        broadcasts.unregisterReceiver(receiver);
        // Delivers anything still queued on the main looper before the next test.
        shadowOf(Looper.getMainLooper()).idle();
        // Frees a handler thread still stalled on stall.wav so stopping the server does not wait
        // on it.
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    @Test
    public void downloadCachesTheServedFileOnceAndSendsTheAutoplayIntent() throws Exception {
        final AudioCacheService service = service();
        final String uri = base + "tone.wav";
        // The assertion below expects this pending broadcast to be the first one the app sent.
        final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(intent("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        // Starts whatever services the cache asks for and delivers broadcasts until DOWNLOADED is
        // heard.
        pump(() -> events.contains("DOWNLOADED"));
        assertEquals(asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), events);
        final File file = new File(service.getPath(uri));
        assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        // The notification names the cached file and takes its maximum from the declared length of
        // 20000 bytes.
        assertEquals(file.getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(BYTES.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        events.clear();
        // Same uri again, now cached.
        service.onStartCommand(intent("DOWNLOAD", uri), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events);
        // No service start was requested for a file already cached.
        assertNull(shadowOf(app).getNextStartedService());
        // Nothing downloads, so nothing holds the foreground notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        // One request in total: the second DOWNLOAD was answered from the cache.
        assertEquals(1, requests.get());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final AudioCacheService service = service();
        final String uri = base + "tone.wav";
        service.onStartCommand(intent("DOWNLOAD", uri), 0, 1);
        pump(() -> events.contains("DOWNLOADED"));
        // Taken before deleting, since the check below needs the path the download wrote.
        final File file = new File(service.getPath(uri));
        events.clear();
        service.onStartCommand(intent("DELETE", uri), 0, 2);
        pump(() -> events.contains("DELETED"));
        assertEquals(asList("STATUS_CHANGE READY", "DELETED"), events);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedIndexIsKnownToANewServiceAndSwitchingFilesSavesTheOldOne() throws Exception {
        final AudioCacheService service = service();
        final String first = id + "-a";
        service.setCurrentFile(first);
        pump(() -> events.contains("ERROR")); // the new file is not there yet
        // Marks key k1 downloaded in the current index; the key does not have to be a uri.
        service.setDownloaded("k1", true);
        // SAVE_CACHE writes the current index to its file, whose name comes back in the SAVED
        // broadcast.
        service.onStartCommand(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE"), 0, 1);
        pump(() -> events.contains("SAVED " + first));
        assertTrue(app.getFileStreamPath(first).exists());

        // k2 exists only in memory until the file switch below saves the first index.
        service.setDownloaded("k2", true);
        events.clear();
        service.setCurrentFile(id + "-b");
        pump(() -> events.contains("SAVED " + first));
        // A fresh service can only know k1 and k2 from the saved file.
        final AudioCacheService reopened = reopen(first);
        assertTrue(reopened.isCached("k1"));
        assertTrue(reopened.isCached("k2"));
    }

    @Test
    public void preloadMergesAnotherIndexDeletesItsFileAndRemembersAMissingOne() throws Exception {
        final String other = id + "-other";
        final String missing = id + "-missing";
        // Another index written to a private file before any service exists.
        final AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setDownloaded("theirs", true);
        stored.save(app, other);
        final AudioCacheService service = service();
        service.setDownloaded("mine", true);
        // One loader answers in order, so the missing file is known once the other is loaded.
        service.preload(missing);
        service.preload(other);
        // Done only once the other index is loaded and its file is gone, since the merge deletes
        // it.
        pump(() -> events.contains("LOADED " + other) && !app.getFileStreamPath(other).exists());
        assertTrue(service.isCached("theirs"));
        assertTrue(service.isCached("mine"));
        // Preloading both again must start no service: the merged file is gone and the missing one
        // is remembered.
        service.preload(missing);
        service.preload(other);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        final AudioCacheService service = service();
        final String first = id + "-a";
        final String uri = base + "stall.wav";
        service.setCurrentFile(first);
        service.onStartCommand(intent("DOWNLOAD", uri), 0, 1);
        // Waits until stall.wav is transferring under the first cache file.
        pump(() -> service.getItem(uri).status == CacheItem.Status.DOWNLOADING);
        // Switching files while the download runs saves the first index.
        service.setCurrentFile(id + "-b");
        pump(() -> events.contains("SAVED " + first));
        // Only now does the server send the second half.
        release.countDown();
        pump(() -> events.contains("DOWNLOADED"));
        // The finished download is recorded in the index it began under, not in the current one.
        assertFalse(service.isCached(uri));
        assertTrue(reopen(first).isCached(uri));
    }

    @Test
    public void refusedMissingAndCancelledDownloadsLeaveNoFile() throws Exception {
        final AudioCacheService service = service();
        // One served as text/html, one answered 404, and one that stalls until released.
        final List<String> uris = asList(base + "page.html", base + "404.wav", base + "stall.wav");
        for (final String uri : uris) service.onStartCommand(intent("DOWNLOAD", uri), 0, 1);
        pump(() -> service.getItem(uris.get(2)).status == CacheItem.Status.DOWNLOADING);
        service.cancelDownload(uris.get(2));
        pump(() -> true); // the downloader has the cancel before the server goes on
        release.countDown();
        pump(() -> service.getItem(uris.get(2)).status == CacheItem.Status.CANCELLED);
        // Two ERROR broadcasts, for the html refusal and the 404; the cancelled download ends in
        // CANCELLED instead.
        assertEquals(2, Collections.frequency(events, "ERROR"));
        for (final String uri : uris) {
            // Neither a finished file nor a .part file may remain for any of the three.
            assertFalse(uri, new File(service.getPath(uri)).exists());
            assertFalse(uri, new File(service.getPath(uri) + ".part").exists());
        }
        assertEquals(asList(CacheItem.Status.ERROR, CacheItem.Status.ERROR), asList(
                service.getItem(uris.get(0)).status, service.getItem(uris.get(1)).status));
    }

    private static Intent intent(String action, String uri) {
        // The uri travels in the FROM_URI extra under the package's extra prefix.
        return new Intent(PACKAGE + "AudioCache.action." + action).putExtra(EXTRA + "FROM_URI", uri);
    }

    /** A created service, as its binder hands it to a client; the test hears it from now on. */
    @SuppressWarnings("unchecked")
    private AudioCacheService service() {
        // create() runs onCreate only; tests send commands by calling onStartCommand themselves.
        final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        created.add(controller);
        // Registered after the service, so a PROGRESS reaches the service first.
        broadcasts.unregisterReceiver(receiver);
        broadcasts.registerReceiver(receiver, filter);
        // The cast holds because the service returns a LocalBinder, whose getService gives the
        // service object itself.
        return ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class)))
                .getService();
    }

    /** A new service given the file, as in a new process (nothing registered), once it has loaded it. */
    private AudioCacheService reopen(String filename) throws Exception {
        // Clearing the static registry entry makes the new service read the file from disk.
        AudioCacheService.registerCache(filename, null);
        events.clear();
        final AudioCacheService service = service();
        service.setCurrentFile(filename);
        pump(() -> events.contains("LOADED " + filename));
        return service;
    }

    /**
     * Plays the system's part until done holds (10 s at most): delivers the local broadcasts and
     * starts each service asked for, one instance per class as Android keeps it while it runs.
     */
    private void pump(Callable<Boolean> done) throws Exception {
        // Sleeps 5 ms between rounds; the deadline is checked only after done returns false, so a
        // condition that already holds returns at once.
        for (final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); ; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each popped start request is handled before the next is read, so services started
            // from within a command are handled in the same round.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                final String name = next.getComponent().getClassName();
                // An already running class gets the new intent on its existing instance, so its
                // state carries across commands.
                if (!running.containsKey(name)) {
                    running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                }
                running.get(name).withIntent(next).startCommand(0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.call()) return;
            // On timeout the message lists every event heard, showing where the flow stopped.
            assertTrue("timed out; heard " + events, System.nanoTime() < end);
        }
    }
}
