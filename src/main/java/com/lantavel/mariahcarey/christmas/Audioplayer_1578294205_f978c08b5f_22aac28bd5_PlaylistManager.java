/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static isLoading, isSaving and isExpanding helpers. The last loaded or expanded playlist is kept
 * in a static field, and the expand and save actions work on it. A cancel intent is caught in
 * onStartCommand on the main thread, which flags the running loader or expander and sets a
 * cancelled flag that later queued loads and expands check.
 */
package com.lantavel.mariahcarey.christmas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578294205_f978c08b5f_22aac28bd5_PlaylistManager extends IntentService {

    public final static String ACTION_LOAD = "com.lantavel.mariahcarey.christmas.Audioplayer_1578294205_f978c08b5f_22aac28bd5.PlaylistManager.action.LOAD";

    public final static String EXTRA_FILENAME = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILENAME";

    /**
     * Written by the worker thread and read by the main thread in onDestroy, hence volatile;
     * broadcastError copies its current name into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader ran last, for loading or for saving, so the main thread can mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only in onStartCommand when a cancel intent arrives; nothing here sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast method
     * can use it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives a single service instance; it is replaced only by the loaded and
     * expanded broadcasts and by setCurrentPlaylist, and it is read by the expand and save
     * actions.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1578294205_f978c08b5f_22aac28bd5_PlaylistManager() {
        super("Audioplayer_1578294205_f978c08b5f_22aac28bd5_PlaylistManager");
    }

    /**
     * The max-age extra is set to 0, which makes loadPlaylist accept the file whatever its age;
     * without it onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578294205_f978c08b5f_22aac28bd5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale file, missing file or IO error. The status field
     * tells which, except after cancel, where it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can cancel the load or read from the
        // main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so time spent loading does not add to the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasError()) {
                    if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: maxAge of one day is 86,400,000 ms, and a file stamped two hours
                    // before now gives fileAge 7,200,000, which is in range, so the playlist is
                    // FRESH; a timestamp later than now gives a negative age and counts as STALE
                    // unless maxAge is 0 or less.
                    final long fileAge = now - loader.timestamp;
                    if ((maxAge <= 0) || (fileAge>=0 && fileAge<=maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent sends the loaded
                        // broadcast and stores the playlist as current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    }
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

    private static final String PREFS_NAME = "com.lantavel.mariahcarey.christmas.Audioplayer_1578294205_f978c08b5f_22aac28bd5.PlaylistManager";

    private static final String SERVICE_STATUS_KEY = "STATUS";

    /**
     * Reads the persisted status rather than a service field, so it works from any component
     * whether or not the service is running; without a stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SERVICE_STATUS_KEY)) {
            String statusName = sharedPreferences.getString(SERVICE_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    private static final String ACTION_PREFIX = "com.lantavel.mariahcarey.christmas.Audioplayer_1578294205_f978c08b5f_22aac28bd5.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static final String BROADCAST_PREFIX = "com.lantavel.mariahcarey.christmas.Audioplayer_1578294205_f978c08b5f_22aac28bd5.PlaylistManager.broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.TITLES_RES_ID";

    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public final static String ACTION_SAVE = "com.lantavel.mariahcarey.christmas.Audioplayer_1578294205_f978c08b5f_22aac28bd5.PlaylistManager.action.SAVE";

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching the
     * loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader from an earlier load, so a cancel or onDestroy now targets this
        // save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(SERVICE_STATUS_KEY, newStatus);
    }

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent().setAction(Audioplayer_1578294205_f978c08b5f_22aac28bd5_PlaylistManager.BROADCAST_PLAYLIST_SAVED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a status read through readStatus right after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, because the broadcast carries status.name() as it is at the
     * moment of sending.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent().setAction(Audioplayer_1578294205_f978c08b5f_22aac28bd5_PlaylistManager.BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATUS, status.name())
                ;
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audioplayer_1578294205_f978c08b5f_22aac28bd5_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expand may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1578294205_f978c08b5f_22aac28bd5_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1578294205_f978c08b5f_22aac28bd5_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when the status is not SAVING, so a save still in
        // progress is not flagged from here.
        if ((status!=PlaylistStatus.SAVING) && (loader!=null) && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander!=null && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
                // When the extra is missing the limit is one day (1000 * 60 * 60 * 24 = 86,400,000
                // ms).
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                // An empty or missing filename fails at once with ERROR_LOADING and no load
                // attempt.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancelled flag is only ever set to true, so once set, every later load
                    // in this service instance that reads no playlist ends here.
                    if (playlist == null && (isCancelled() || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
                        // loader was cancelled.
                        broadcastPlaylistNotLoaded(filename, status);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist from an earlier load or expand; without one
                // the action ends with ERROR_EXPANDING and an error broadcast with neither
                // filename nor id.
                final Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;
                    // Each of the four resource-id extras defaults to 0 when absent and is passed
                    // straight to getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: no filename extra gives null, and !"".equals(null) is true, so with
                    // the boolean set a save is still tried and savePlaylist reports ERROR_SAVING;
                    // an empty filename turns saving off.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A cancel that arrived before this intent was handled stops the expand before
                    // any expander is built.
                    if (isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                                // Carry over the current playlist's properties
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.category = oldPlaylist.category;
                                expander.artwork = oldPlaylist.artwork;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypeNames).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built while cancel
                    // was requested is dropped and reported as CANCELLED_EXPANDING.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist first; the broadcast then makes it
                        // current, and only after that is it saved when asked.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            broadcastPlaylistExpanded(newPlaylist);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save works on the current playlist rather than one carried in the intent;
                // with none, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // True if any load & expand actions in the queue should be cancelled
    private boolean isCancelled() {
        return cancelled;
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued for
     * onHandleIntent, which lets a cancel reach a load or expand that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader!=null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued through the superclass; onHandleIntent then finds
        // nothing to do for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcast = new Intent().setAction(Audioplayer_1578294205_f978c08b5f_22aac28bd5_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED)
                .addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is made current before the broadcast is sent, so receivers that call
        // getCurrentPlaylist see the new one.
        Audioplayer_1578294205_f978c08b5f_22aac28bd5_PlaylistManager.setCurrentPlaylist(playlist);
        if (playlist != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcast = new Intent().setAction(Audioplayer_1578294205_f978c08b5f_22aac28bd5_PlaylistManager.BROADCAST_PLAYLIST_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT);
        Audioplayer_1578294205_f978c08b5f_22aac28bd5_PlaylistManager.setCurrentPlaylist(playlist);
        if (playlist != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename)
                    .putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    /**
     * The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus status) {
        Intent broadcast = new Intent().setAction(Audioplayer_1578294205_f978c08b5f_22aac28bd5_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATUS, status.name())
                .putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

}
