/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. The playlist being worked on is held in a static
 * field shared across the process; a successful load or expand replaces it, and a save writes it
 * out. Each change of status is kept both in a field and in private SharedPreferences, so the
 * static status checks work from any component. A cancel intent is handled in onStartCommand,
 * outside the worker queue: it sets a flag and cancels whichever loader or expander is active.
 */
package com.lantavel.mariahcarey.christmas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * getActionPrefix returns this prefix, and every action and broadcast name below is built on
     * it.
     */
    private static final String ACTION_PREFIX = "com.lantavel.mariahcarey.christmas.Audioplayer_1578293941_4d25b2d21c_287bbb9e8f.PlaylistManager.";
    private static final String SHARED_PREFS_NAME = "com.lantavel.mariahcarey.christmas.Audioplayer_1578293941_4d25b2d21c_287bbb9e8f.PlaylistManager";

    private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX          = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use a shorter prefix than actions and broadcasts, so they cannot be built from
     * getActionPrefix().
     */
    private static final String EXTRA_PREFIX            = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.";
    private static final String EXTRA_STATUS            = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME          = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID      = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID     = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * In loadPlaylist a limit of zero turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 0l;

    /**
     * These are written on the worker thread and read by onStartCommand and onDestroy on the main
     * thread. cancelled is set only by a cancel intent and is never cleared in this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Being static, it outlives a service instance and is shared with any caller of
     * getCurrentPlaylist or setCurrentPlaylist in the process.
     */
    private static Playlist currentPlaylist;

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1578293941_4d25b2d21c_287bbb9e8f_PlaylistManager");
    }

    /**
     * The intent carries a max age of zero, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        return intent;
    }

    /**
     * Returns null when the read is cancelled, fails, is stale, is missing or is unreadable. On
     * cancel the status is left as it was; a failed read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in a field so that onStartCommand and onDestroy can mark this load cancelled while
        // it is running.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before the read, so diff measures the playlist's age when the
                // load started.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
                    long savedMillis = playlistStore.timestamp;
                    // Example: with a one-day limit of 86,400,000 ms and a playlist saved two days
                    // earlier, diff is 172,800,000, which is over the limit, so the status becomes
                    // STALE and null is returned. A negative diff, from a timestamp ahead of the
                    // clock, is also STALE unless there is no limit.
                    long diff = now - savedMillis;
                    // A max age of zero or less accepts a playlist of any age
                    if ((maxAgeMillis <= 0) || ((diff >= 0) && (diff <= maxAgeMillis))) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent stores it as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so the result reflects the last setStatus made by any instance,
     * or UNKNOWN if none was ever stored. saveStatus stores name(), which valueOf turns back into
     * the constant; any other string would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFS_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(SHARED_PREFS_STATUS_KEY,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write. Both that case and an
     * IOException end as ERROR_SAVING, with an error broadcast that carries the filename when it
     * is non-null. Success moves the status through SAVING and SAVED and then sends
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean broadcastError = false;

        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            broadcastError = true;
        } else {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError = true;
                }
            }
        }

        if (broadcastError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps two copies. The field supplies EXTRA_STATUS in broadcasts, and the preference is what
     * getStatus reads. commit() writes synchronously, so the new status is stored by the time this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREFS_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so a receiver can tell which step failed, for example
     * ERROR_SAVING or CANCELLED_EXPANDING. The filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving, so while an expand runs isLoading and isSaving
     * both return true.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses this manager, and it is set here before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not touched, so stopping the service does not
        // mark a save in progress as cancelled. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isLoading() || playlistStore.isSaving()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so the static checks report
                // loading for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit, while createLoadIntent always sends zero,
                // which means no limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                boolean error = false;
                Playlist playlist = null;

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    error = true;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load finishes. It can come from the flag
                    // set in onStartCommand, or from a store or expander marked cancelled. A
                    // playlist that was read and handed to AudioService is loaded all the same.
                    if (cancelled && (playlist == null)) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        error = true;
                    } else {
                        if ((playlist == null) && ((playlistStore != null) && playlistStore.isCancelled()
                                || (playlistExpander != null) && playlistExpander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            error = true;
                        }
                    }
                }

                if (!error && (playlist != null)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist is replaced before the broadcast, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;

                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    // An error sends the generic ERROR broadcast. A null result that is not an
                    // error (STALE, NOT_FOUND or ERROR_LOADING set inside loadPlaylist) sends
                    // PLAYLIST_NOT_LOADED with that status.
                    if (error) {
                        broadcastError(filename, null);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set even for bad input; savePlaylist then moves it to SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds; if there is none, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                boolean broadcastError = false;
                String playlistId = null;

                // Expanding works on currentPlaylist, so a load or setCurrentPlaylist has to come
                // first. Without one, the status becomes ERROR_EXPANDING and an error broadcast
                // with no playlist id is sent.
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each of these ids is passed to getStringArray, so each must name a string
                    // array; a missing extra reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a filename of "" never saves. A null filename with the flag set
                    // still calls savePlaylist, which ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(playlist
                                        .id, playlist.title);
                                if (playlistExpander != null) {
                                    String[] files = resources
                                            .getStringArray(filesResId);
                                    String[] titles = resources
                                            .getStringArray(titlesResId);
                                    String[] descs = resources
                                            .getStringArray(descsResId);
                                    String[] types = resources
                                            .getStringArray(typesResId);
                                    // The expander constructor takes only id and title, so the
                                    // other metadata is copied across here.
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.artwork = playlist.artwork;
                                    playlistExpander.category = playlist.category;
                                    playlistExpander.author = playlist.author;
                                    // The arrays go to addTracks in the order files, titles,
                                    // descriptions, types. If resources is null, expanded stays
                                    // null and the request ends as ERROR_EXPANDING.
                                    expanded = playlistExpander
                                            .addTracks(
                                                    files,
                                                    titles, descs, types)
                                            .build();
                                }
                            }
                        }
                    }

                    // A cancel during the build takes priority over a built result, so nothing is
                    // stored, announced or saved.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expanded);

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one, so a later
                            // ACTION_SAVE writes the expanded version too.
                            currentPlaylist = expanded;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);

                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError = true;
                }
                // Set only when there was no current playlist; the other failure paths broadcast
                // directly.
                if (broadcastError) {
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker thread, so a cancel here reaches a load or expand that is in progress. The
            // intent still goes to super and later reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
