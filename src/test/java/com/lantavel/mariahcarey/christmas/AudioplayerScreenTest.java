/*
 * Drives the player screen under Robolectric the way a user would, with the test playing the
 * system's part. start optionally binds a real AudioCacheService, sets up the activity and waits
 * for its grid. runServices then pumps the main looper, launches each PlaylistManager and
 * FileDownloader the app asks for and records the paths sent to AudioService in played. The
 * screens, services and server lists let the @After tear down everything a test created, and
 * requests counts hits on the local HTTP server so a test can tell a download from a cache hit.
 */
package com.lantavel.mariahcarey.christmas;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player screen as a user drives it, with the test in the system's part: it starts the
 * services the screen asks for, binds a real AudioCacheService and serves the tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreenTest {
    /**
     * Bytes served as /tone.wav; its length is also the declared response length, and the
     * downloaded file must match it byte for byte.
     */
    private static final byte[] TONE = {'R', 'I', 'F', 'F', 1, 2, 3};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    /** The paths AudioService was asked to play. */
    private final List<String> played = new ArrayList<>();
    /**
     * Counts hits on /tone.wav; the cache test expects one request for two taps.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Stays null unless serve() ran, which is why the teardown checks it.
     */
    private HttpServer server;

    @Before
    public void forgetTheCacheOfEarlierTests() {
        // Registering null under the cache name drops any map an earlier test put there with
        // cache(), so a test sees a cache index only if it registers one itself.
        AudioCacheService.registerCache("playlist.cache", null);
    }

    @After
    public void destroyEverythingStarted() {
        // Screens are destroyed first, then services, then the server; stop(0) waits no time for
        // open exchanges.
        for (final ActivityController<?> screen : screens) screen.destroy();
        for (final ServiceController<?> service : services) service.destroy();
        if (server != null) server.stop(0);
    }

    @Test
    public void firstStartShowsTheArraysTracksAndSavesThemForTheNextStartWhichInLandscapeHasMoreColumns()
            throws Exception {
        // Nothing is saved yet, so the grid must show the resource array's titles in order; the
        // save happens in a started PlaylistManager, which only runServices launches.
        final List<String> titles = asList(app.getResources().getStringArray(R.array.playlist_titles));
        final RecyclerView portrait = start(false);
        assertEquals(titles, titles(portrait));
        runServices(() -> PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
        assertTrue(app.getFileStreamPath("playlist").exists());

        // Adds the landscape qualifier for activities built from here on; the portrait grid
        // already has its layout manager, so both span counts can be compared.
        RuntimeEnvironment.setQualifiers("+land");
        final RecyclerView landscape = start(false);
        assertEquals(titles, titles(landscape));
        // The second start reads the file the first one saved, and the status reports FRESH rather
        // than SAVED.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
        assertTrue(columns(landscape) > columns(portrait));
        // Attached again, the grid keeps its columns.
        final int columns = columns(landscape);
        // Detaching and re-adding the grid runs its attach callbacks again; the span count must
        // come out the same.
        final ViewGroup parent = (ViewGroup) landscape.getParent();
        parent.removeView(landscape);
        parent.addView(landscape);
        assertEquals(columns, columns(landscape));
    }

    @Test
    public void tapDownloadsTheTrackAndPlaysIt_thenPlaysItFromTheCache() throws Exception {
        // The saved playlist holds a single track whose path is the local server's URL, so the tap
        // goes through FileDownloader to the server.
        savePlaylist(serve() + "tone.wav");
        final RecyclerView grid = start(true);
        grid.getChildAt(0).performClick();
        runServices(() -> played.size() == 1);
        // The recorded play path must name a file holding exactly the served bytes.
        assertArrayEquals(TONE, Files.readAllBytes(new File(played.get(0)).toPath()));

        grid.getChildAt(0).performClick();
        runServices(() -> played.size() == 2);
        assertEquals(asList(played.get(0), played.get(0)), played);
        // Two equal play paths with a single request show the second tap played the cached file
        // without downloading again.
        assertEquals(1, requests.get());
    }

    @Test
    public void aRefusedOrFailedDownloadShowsItsMessage() throws Exception {
        // No context matches /missing.wav, so the server answers 404.
        savePlaylist(serve() + "missing.wav");
        // With no cache service bound the tap is refused at once, so the toast is checked without
        // running any service.
        start(false).getChildAt(0).performClick();
        assertEquals(app.getString(R.string.download_refused), ShadowToast.getTextOfLatestToast());

        // With the cache service bound the download does start, fails on the 404 and shows a
        // second toast.
        start(true).getChildAt(0).performClick();
        runServices(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOnACachedTrackShowsItsTagsOnceTheyAreRead() throws Exception {
        final String track = app.getResources().getStringArray(R.array.playlist_files)[0];
        // Only the first track is marked downloaded at /cache/tone1.wav; the shadow retriever
        // returns the three tags for that path.
        cache(track, "/cache/tone1.wav");
        ShadowMediaMetadataRetriever.addMetadata("/cache/tone1.wav", METADATA_KEY_ARTIST, "Carol Singers");
        ShadowMediaMetadataRetriever.addMetadata("/cache/tone1.wav", METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata("/cache/tone1.wav", METADATA_KEY_YEAR, "2019");
        final RecyclerView grid = start(true);
        grid.getChildAt(0).performLongClick();
        // Two dialogs are shown in turn: a ProgressDialog while the tags are read, then the info
        // dialog, whose text lists the tags one per line followed by the track path.
        runServices(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertInfo(grid, "Tone 1", "Carol Singers\nTones\n2019\n" + track);
    }

    @Test
    public void longPressShowsTitleAndPathOfAnUncachedTrackAndAToastWhenTheTagsCannotBeRead() throws Exception {
        final String[] files = app.getResources().getStringArray(R.array.playlist_files);
        cache(files[1], "/cache/broken.wav");
        // Reading tags from /cache/broken.wav throws, which the screen must report as a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/cache/broken.wav"),
                new IllegalArgumentException());
        final RecyclerView grid = start(true);
        grid.getChildAt(0).performLongClick();
        // Track 0 is not cached, so its dialog shows just the path as text, with no tag lookup and
        // no service run.
        assertInfo(grid, "Tone 1", files[0]);
        // What the screen keeps for a rebuild is this dialog's title and text.
        final Bundle state = ((Audioplayer_1578288887_9ad62105b1_b659d260cc) grid.getContext()).infoState;
        assertEquals(asList("Tone 1", files[0]), asList(state.getString("title"), state.getString("text")));

        // Track 1 is cached at the broken path, so the tag read fails and a toast appears in place
        // of the info dialog.
        grid.getChildAt(1).performLongClick();
        runServices(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((Activity) grid.getContext()).getDialogById(3));
    }

    /** Starts the screen, bound to a real AudioCacheService or to none, and waits for its grid. */
    private RecyclerView start(boolean bind) throws InterruptedException {
        // Registering the created service's binder makes the activity's bindService to
        // AudioCacheService connect to this instance.
        if (bind) {
            final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
            services.add(cache);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                    cache.get().onBind(null));
        }
        // setup() takes the activity through create, start, resume and visible before the grid is
        // looked up.
        final ActivityController<Audioplayer_1578288887_9ad62105b1_b659d260cc> screen =
                Robolectric.buildActivity(Audioplayer_1578288887_9ad62105b1_b659d260cc.class).setup();
        screens.add(screen);
        final RecyclerView grid = (RecyclerView) screen.get().findViewById(R.id.tracks);
        // The grid fills only once the playlist request the screen started has run, so services
        // are pumped until it has children.
        runServices(() -> grid.getChildCount() > 0);
        return grid;
    }

    /**
     * The system's part, until done (10 s at most): starts each PlaylistManager and FileDownloader
     * request the app made and keeps the path of each AudioService play request.
     */
    private void runServices(BooleanSupplier done) throws InterruptedException {
        // At most 1000 passes, and only empty passes sleep 10 ms, so the bound is about 10 s of
        // idle waiting; on timeout it returns quietly and the caller's next assertion fails.
        for (int wait = 0; !done.getAsBoolean() && (wait < 1000); wait++) {
            // Idling first runs posted callbacks and broadcasts, which may start further services
            // taken below.
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                Thread.sleep(10);
            } else if (AudioService.ACTION_PLAY.equals(intent.getAction())) {
                // Play requests are recorded, not run, so AudioService itself never starts.
                played.add(intent.getStringExtra(AudioService.EXTRA_PATH));
            } else {
                // Other intents are matched by component class name, and those for any other
                // component are dropped; each match gets a new instance started with id 1 and kept
                // for teardown.
                for (final Class<? extends Service> cls : asList(PlaylistManager.class, FileDownloader.class)) {
                    if (cls.getName().equals(intent.getComponent().getClassName())) {
                        services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
                    }
                }
            }
        }
    }

    /** Serves TONE as tone.wav, counting requests, on a free port; returns the base URL. */
    private String serve() throws IOException {
        // Port 0 asks for a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            requests.incrementAndGet();
            // A fixed length equal to TONE's size; closing the exchange ends the response.
            exchange.sendResponseHeaders(200, TONE.length);
            exchange.getResponseBody().write(TONE);
            exchange.close();
        });
        server.start();
        // The base URL ends in a slash so a file name can be appended directly.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Saves the playlist the screen loads: one track, titled by its path. */
    private void savePlaylist(String path) throws IOException {
        final AudioItem track = new AudioItem();
        // Title and path are equal, so the grid's single title is the URL.
        track.title = path;
        track.path = path;
        final Playlist playlist = new Playlist();
        playlist.tracks.add(track);
        // Saved under "playlist", the name the first test checks, so the screen started next loads
        // this one-track list.
        new Playlist.PlaylistLoader(playlist).save(app, "playlist");
    }

    /** Makes the screen's cache index hold the track as downloaded to the path. */
    private static void cache(String track, String path) {
        // No file is written at the path; tag reads depend on what the shadow retriever has
        // registered for it.
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(track, path);
        map.setDownloaded(track, true);
        AudioCacheService.registerCache("playlist.cache", map);
    }

    private static List<String> titles(RecyclerView grid) {
        final List<String> titles = new ArrayList<>();
        // Only attached children are read, so the comparison holds only while every track's view
        // is laid out.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    private static int columns(RecyclerView grid) {
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    /** Dialog 2 shows the title and text, in place of dialog 3 (which the host forgets but leaves shown). */
    private static void assertInfo(RecyclerView grid, String title, String text) {
        // Dialog 3 must no longer be registered with the activity.
        assertNull(shadowOf((Activity) grid.getContext()).getDialogById(3));
        // The latest shown dialog must be the info AlertDialog; its title and message are compared
        // as a pair.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final ShadowAlertDialog info = shadowOf((AlertDialog) dialog);
        assertEquals(asList(title, text), asList(info.getTitle().toString(), info.getMessage().toString()));
    }
}
