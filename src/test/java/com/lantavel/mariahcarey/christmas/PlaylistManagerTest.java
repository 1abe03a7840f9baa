/*
 * Checks PlaylistManager and each of its copies by feeding one service instance a series of
 * request intents and collecting the local broadcasts it answers with. send registers a receiver
 * for the five broadcast names under a given prefix, starts the intents with ids 1 to n, waits
 * until the worker has stopped the service with id n and then idles the main looper so queued
 * broadcasts are delivered. The current playlist is static and shared, so each test sets it before
 * sending, and playlists are saved to and loaded from the app's files directory.
 */
package com.lantavel.mariahcarey.christmas;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The playlist service as the screen drives it: requests go in as intents, results come back as
 * local broadcasts, written here as "NAME KEY=value ..." with the extras sorted by key.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are the prefix plus "action." and a name, broadcasts the prefix plus "broadcast."
     * and a name, while extra keys use EXTRA for every copy.
     */
    private static final String PACKAGE = "com.lantavel.mariahcarey.christmas.";
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    private static final String PREFIX = PACKAGE + "Audioplayer_1578288887_9ad62105b1_b659d260cc.PlaylistManager.";
    /**
     * Each class here answers under the prefix of its own screen, derived in
     * everyCopyExpandsSavesAndLoadsUnderItsOwnPrefix.
     */
    private static final Class<?>[] COPIES = {
        PlaylistManager.class,
        AudioplayerPlaylistManager.class,
        Audioplayer_1578285983_76812d799a_1530122a48_PlaylistManager.class,
        Audioplayer_1578287167_228f9ca33a_dd720d9a4c_PlaylistManager.class,
        Audioplayer_1578287409_6fc2f0c4b1_30b21d17af_PlaylistManager.class,
        Audioplayer_1578288211_3a255e55cb_5f05f74e72_PlaylistManager.class,
        Audioplayer_1578290847_cd32a561fd_8837f32b39_PlaylistManager.class,
        Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager.class,
        Audioplayer_1578293420_cfa6c5c524_6518751b96_PlaylistManager.class,
        Audioplayer_1578294205_f978c08b5f_22aac28bd5_PlaylistManager.class,
        Audioplayer_1578296806_c9c86d2fa7_7c795a0f79_PlaylistManager.class,
        Audioplayer_1578297213_f036ffab22_ef315b6fa4_PlaylistManager.class,
        Audioplayer_1578297908_82807af79e_44ccd252a0_PlaylistManager.class,
        Audioplayer_1578298369_d7838a9e2c_4009b93dd7_PlaylistManager.class,
        Audioplayer_1578298829_a6c0fab090_efde9cf0c1_PlaylistManager.class,
        Audioplayer_1599566224_24190c98a2_PlaylistManager.class,
    };

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void expandBuildsTheCurrentPlaylistFromTheArraysAndSavesIt() throws Exception {
        // The current playlist starts with an id and no tracks; expanding fills its tracks from
        // the four arrays and, since SAVE_AFTER_EXPANDING is set, writes it to xmas.json.
        PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals(asList("PLAYLIST_EXPANDED PLAYLIST_ID=xmas", "PLAYLIST_SAVED FILENAME=xmas.json"),
                send(PlaylistManager.class, PREFIX, expand(PREFIX, "xmas.json")));
        assertTracks(PlaylistManager.getCurrentPlaylist());
        // Same instance, so AudioService's static field points at the expanded playlist itself.
        assertSame(PlaylistManager.getCurrentPlaylist(), playing());
        assertTrue(app.getFileStreamPath("xmas.json").exists());
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist());
        send(PlaylistManager.class, PREFIX, expand(PREFIX, "xmas.json"));
        // Clearing the current playlist makes the load take its tracks from the file alone.
        PlaylistManager.setCurrentPlaylist(null);
        // Extras are sorted by key, so FILENAME comes before PLAYLIST_ID.
        assertEquals(asList("PLAYLIST_LOADED FILENAME=xmas.json PLAYLIST_ID=xmas"),
                send(PlaylistManager.class, PREFIX, PlaylistManager.createLoadIntent(app, "xmas.json")));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
        assertTracks(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadReportsAStaleMissingOrCorruptFileAsNotLoaded() throws Exception {
        // old.json parses but carries a timestamp of 1, which the 60000 ms maximum age below makes
        // STALE; bad.json stops mid-object and cannot be parsed.
        write("old.json", "{\"timestamp\":1,\"id\":\"old\",\"tracks\":[]}");
        write("bad.json", "{\"timestamp\":");
        final Playlist current = playlist();
        PlaylistManager.setCurrentPlaylist(current);
        // Only the first load carries a maximum age, and none.json was never written.
        assertEquals(asList("PLAYLIST_NOT_LOADED FILENAME=old.json STATUS=STALE",
                        "PLAYLIST_NOT_LOADED FILENAME=none.json STATUS=NOT_FOUND",
                        "PLAYLIST_NOT_LOADED FILENAME=bad.json STATUS=ERROR_LOADING"),
                send(PlaylistManager.class, PREFIX,
                        PlaylistManager.createLoadIntent(app, "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L),
                        PlaylistManager.createLoadIntent(app, "none.json"),
                        PlaylistManager.createLoadIntent(app, "bad.json")));
        // Failed loads leave the current playlist untouched and end with nothing in progress.
        assertSame(current, PlaylistManager.getCurrentPlaylist());
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void requestsWithoutPlaylistOrFilenameFail() throws Exception {
        PlaylistManager.setCurrentPlaylist(null);
        // SAVE with no playlist fails and still reports its file; EXPAND with no current playlist
        // fails without a file extra; LOAD without FILENAME fails too.
        assertEquals(asList("ERROR FILENAME=xmas.json STATUS=ERROR_SAVING", "ERROR STATUS=ERROR_EXPANDING",
                        "ERROR STATUS=ERROR_LOADING"),
                send(PlaylistManager.class, PREFIX,
                        new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "xmas.json"),
                        expand(PREFIX, "xmas.json"), new Intent(PREFIX + "action.LOAD")));
        // The status is the one left by the last failed request.
        assertEquals(PlaylistStatus.ERROR_LOADING, PlaylistManager.getStatus(app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void cancelTurnsTheNextLoadAndExpandIntoCancelled() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist());
        // One CANCEL turns both following requests into cancellations: the load reports its file,
        // the expand its playlist id.
        assertEquals(asList("ERROR FILENAME=xmas.json STATUS=CANCELLED_LOADING",
                        "ERROR PLAYLIST_ID=xmas STATUS=CANCELLED_EXPANDING"),
                send(PlaylistManager.class, PREFIX, new Intent(PREFIX + "action.CANCEL"),
                        PlaylistManager.createLoadIntent(app, "xmas.json"), expand(PREFIX, "xmas.json")));
        // The cancelled expand writes nothing.
        assertFalse(app.getFileStreamPath("xmas.json").exists());
    }

    /**
     * A copy that answers under another screen's prefix, calls the wrong model member, hands
     * AudioService other than the expanded playlist or leaves a corrupt load LOADING fails here.
     */
    @Test
    public void everyCopyExpandsSavesAndLoadsUnderItsOwnPrefix() throws Exception {
        for (final Class<?> copy : COPIES) {
            final String name = copy.getSimpleName();
            // The two plain names map to fixed screens; any other copy's screen is its simple name
            // without "_PlaylistManager".
            final String screen = (copy == PlaylistManager.class) ? "Audioplayer_1578288887_9ad62105b1_b659d260cc"
                    : (copy == AudioplayerPlaylistManager.class) ? "Audioplayer_1578293941_4d25b2d21c_287bbb9e8f"
                    : name.replace("_PlaylistManager", "");
            final String prefix = PACKAGE + screen + ".PlaylistManager.";
            // A file per copy, so no copy loads what another saved.
            final String file = name + ".json";
            // The copies name their current-playlist accessors differently.
            Method get = null;
            Method set = null;
            // A static no-argument method returning Playlist is taken as the getter and a static
            // one taking only a Playlist as the setter; if several match the last one wins, and if
            // none does the invoke below throws NullPointerException.
            for (final Method m : copy.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && (m.getReturnType() == Playlist.class)
                        && (m.getParameterTypes().length == 0)) get = m;
                if (Modifier.isStatic(m.getModifiers())
                        && Arrays.equals(m.getParameterTypes(), new Class<?>[] {Playlist.class})) set = m;
            }
            set.invoke(null, playlist());
            // The copy's name is the assertion message, so a failure names the copy.
            assertEquals(name, asList("PLAYLIST_EXPANDED PLAYLIST_ID=xmas", "PLAYLIST_SAVED FILENAME=" + file),
                    send(copy, prefix, expand(prefix, file)));
            assertTracks(playing());
            // The cast passes a single null argument; a bare null would be read as a null argument
            // array.
            set.invoke(null, (Object) null);
            final Intent load = (Intent) copy.getDeclaredMethod("createLoadIntent", Context.class, String.class)
                    .invoke(null, app, file);
            assertEquals(name, asList("PLAYLIST_LOADED FILENAME=" + file + " PLAYLIST_ID=xmas"),
                    send(copy, prefix, load));
            assertTracks((Playlist) get.invoke(null));
            // Overwriting the saved file with cut-off JSON makes the same load intent fail with
            // ERROR_LOADING.
            write(file, "{\"timestamp\":");
            assertEquals(name, asList("PLAYLIST_NOT_LOADED FILENAME=" + file + " STATUS=ERROR_LOADING"),
                    send(copy, prefix, load));
        }
    }

    private static Playlist playlist() {
        final Playlist playlist = new Playlist();
        playlist.id = "xmas";
        playlist.title = "Christmas";
        return playlist;
    }

    /** The playlist AudioService plays from. */
    private static Playlist playing() throws Exception {
        // get(null) works only because the field is static; setAccessible opens it despite its
        // access modifier.
        final Field playlist = AudioService.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        return (Playlist) playlist.get(null);
    }

    private static Intent expand(String prefix, String filename) {
        // The four array resource ids go under the keys every copy reads, with saving after the
        // expand to the given file.
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** One track per file of the arrays, in order. */
    private void assertTracks(Playlist playlist) {
        final Resources res = app.getResources();
        final String[] files = res.getStringArray(R.array.playlist_files);
        final String[] titles = res.getStringArray(R.array.playlist_titles);
        final String[] descriptions = res.getStringArray(R.array.playlist_descriptions);
        final String[] types = res.getStringArray(R.array.playlist_track_types);
        // Guards against an empty array letting the loop check nothing; the other arrays must be
        // at least as long as files or the loop throws.
        assertTrue(files.length > 0);
        assertEquals(files.length, playlist.tracks.size());
        for (int i = 0; i < files.length; i++) {
            final AudioItem track = playlist.tracks.get(i);
            assertEquals(asList(files[i], titles[i], descriptions[i], types[i]),
                    asList(track.path, track.title, track.description, track.trackType));
        }
    }

    private void write(String filename, String text) throws Exception {
        // MODE_PRIVATE replaces earlier content, so the file holds exactly the given text.
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Starts one instance of the service with the intents in turn and returns the broadcasts
     * under the prefix once its worker thread has handled them all (waiting at most 10 s).
     */
    private List<String> send(Class<?> service, final String prefix, Intent... intents) throws Exception {
        final List<String> received = new ArrayList<>();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, prefix + "broadcast.PLAYLIST_SAVED" with extra EXTRA + "FILENAME" =
                // "xmas.json" becomes "PLAYLIST_SAVED FILENAME=xmas.json".
                final StringBuilder text = new StringBuilder(intent.getAction().replace(prefix + "broadcast.", ""));
                // A TreeSet yields the keys sorted, so the text does not depend on bundle order.
                for (final String key : new TreeSet<>(intent.getExtras().keySet())) {
                    text.append(' ').append(key.replace(EXTRA, "")).append('=').append(intent.getExtras().get(key));
                }
                received.add(text.toString());
            }
        };
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these five names under this prefix are collected, so a copy answering under another
        // prefix yields an empty list.
        for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(receiver, filter);
        final ServiceController<? extends Service> controller =
                Robolectric.buildService(service.asSubclass(Service.class)).create();
        for (int i = 0; i < intents.length; i++) {
            // Start ids run 1 to n, so the last handled request stops the service with id n.
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // The worker thread stops the service with each request's id once it has handled it.
        for (int wait = 0; (shadowOf(controller.get()).getStopSelfId() < intents.length) && (wait < 1000); wait++) {
            Thread.sleep(10);
        }
        // LocalBroadcastManager delivers through the main looper, so it must be idled before the
        // results are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering afterwards keeps this receiver from collecting a later send's broadcasts.
        controller.destroy();
        broadcasts.unregisterReceiver(receiver);
        return received;
    }
}
