/*
 * Runs playlist work as an IntentService: loading a saved playlist from a file, expanding the
 * loaded playlist with tracks from string-array resources, and saving it, each reported to the app
 * through local broadcasts. Callers start it with one of the ACTION_ intents and its extras.
 * onHandleIntent handles them one at a time on the service's worker thread, while a cancel intent
 * is caught earlier in onStartCommand on the main thread and flips flags on the running loader or
 * expander. Each status change goes through setStatus, which keeps it in a field and in shared
 * preferences, so the static getStatus and is* checks can read it from any context. The current
 * playlist lives in a static field shared by all instances: load and expand set it just before
 * broadcasting, and expand and save read it.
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

public class Audioplayer_1578290847_cd32a561fd_8837f32b39_PlaylistManager extends IntentService {
    
    /**
     * Prefix for every action and broadcast action name below; extra keys are built from
     * EXTRA_PREFIX instead.
     */
    private static final String   PREFIX                        = "com.lantavel.mariahcarey.christmas.Audioplayer_1578290847_cd32a561fd_8837f32b39.PlaylistManager.";
    private static final String   EXTRA_PREFIX                  = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.";

    /**
     * Key under which setStatus stores the status name in shared preferences and getStatus reads
     * it back.
     */
    static final String           KEY_STATUS                    = "STATUS";
    
    static final String           ACTION_LOAD_PLAYLIST          = PREFIX + "action.LOAD";
    static final String           ACTION_EXPAND_PLAYLIST        = PREFIX + "action.EXPAND";
    static final String           ACTION_SAVE_PLAYLIST          = PREFIX + "action.SAVE";
    /**
     * Handled in onStartCommand rather than onHandleIntent, so it takes effect at once instead of
     * waiting behind the load or expand it is meant to stop.
     */
    static final String           ACTION_CANCEL_LOAD_OR_EXPAND  = PREFIX + "action.CANCEL";
    
    static final String           BROADCAST_PLAYLIST_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String           BROADCAST_PLAYLIST_EXPANDED   = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String           BROADCAST_PLAYLIST_SAVED      = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String           BROADCAST_ERROR               = PREFIX + "broadcast.ERROR";
    /**
     * Sent when a load ends without a playlist and without a cancel; its EXTRA_STATUS holds the
     * status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    static final String           BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    static final String           EXTRA_FILENAME                = EXTRA_PREFIX + "FILENAME";
    /**
     * Maximum age in milliseconds of a saved playlist; zero or less turns the staleness check off,
     * and a missing extra means one day.
     */
    static final String           EXTRA_MAX_AGE                 = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Resource IDs of four string arrays that expansion reads and passes to addTracks as
     * filenames, titles, descriptions and track types.
     */
    static final String           EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "FILES_RES_ID";
    static final String           EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String           EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String           EXTRA_SAVE_AFTERWARDS         = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String           EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String           EXTRA_STATUS                  = EXTRA_PREFIX + "STATUS";
    static final String           EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * Playlist shared by every instance of this service and by callers of getPlaylist and
     * setPlaylist; load and expand replace it, expand and save read it.
     */
    private static Playlist       loadedPlaylist                = null;
    /**
     * Last status set on this instance; volatile because onHandleIntent writes it on the worker
     * thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status                      = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save and expander of the current expansion; onStartCommand and
     * onDestroy reach into them from the main thread to cancel the work.
     */
    private volatile Playlist.PlaylistLoader loader             = null;
    private volatile Playlist.PlaylistExpander expander         = null;
    /**
     * Set by a cancel intent; nothing in this class clears it, so it holds for the rest of this
     * instance's life.
     */
    private volatile boolean      cancelled                     = false;
    private LocalBroadcastManager broadcastManager              = null;

    public static String getActionPrefix() {
        return PREFIX;
    }
    
    public Audioplayer_1578290847_cd32a561fd_8837f32b39_PlaylistManager() {
        super("Audioplayer_1578290847_cd32a561fd_8837f32b39_PlaylistManager");
    }

    /**
     * Sends a max age of 0, which turns off the staleness check in loadPlaylist, so a saved
     * playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(Audioplayer_1578290847_cd32a561fd_8837f32b39_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1578290847_cd32a561fd_8837f32b39_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return loadIntent;
    }

    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }    
    
    /**
     * Reads the status that setStatus persisted to the same preferences file, so it works without
     * a running service; UNKNOWN if nothing was stored. valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextAccessor) {
        PlaylistStatus pstatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextAccessor.getSharedPreferences(
                "com.lantavel.mariahcarey.christmas.Audioplayer_1578290847_cd32a561fd_8837f32b39.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            String statusName = sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            pstatus = PlaylistStatus.valueOf(statusName);
        }
        return pstatus;
    }
    
    static boolean isExpanding(ContextWrapper contextAccessor) {
        PlaylistStatus pstatus = getStatus(contextAccessor);
        return pstatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextAccessor) {
        PlaylistStatus pstatus = getStatus(contextAccessor);
        return pstatus == PlaylistStatus.LOADING || pstatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextAccessor) {
        PlaylistStatus pstatus = getStatus(contextAccessor);
        return pstatus == PlaylistStatus.SAVING || pstatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sends 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                // A missing or empty file name fails at once with status ERROR_LOADING, before any
                // loader is created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Null when the file is stale, missing, unreadable or the load was cancelled;
                    // the branches below tell a cancel apart from the other outcomes.
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    // The cancel flags are set from onStartCommand while the load runs. A cancel
                    // wins unless the load succeeded.
                    if (playlist == null && (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, fileName);
                    } else {
                        // The status set by loadPlaylist travels in this broadcast so receivers
                        // can see why no playlist came back.
                        broadcastPlaylistNotLoaded(fileName);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static playlist, so a load or setPlaylist must
                // have happened first.
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // Callers must pass all four array IDs: a missing extra yields 0, and
                    // getStringArray throws Resources.NotFoundException for an ID that names no
                    // string array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the file name is not the empty string; a
                    // null name passes here and savePlaylist then reports ERROR_SAVING.
                    final boolean saveNow = !"".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTERWARDS, false);
                    final Playlist expandedPlaylist;
                    // A cancel seen before any work starts reports CANCELLED_EXPANDING with the
                    // playlist ID and returns, skipping the result checks below.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist == null) {
                        expandedPlaylist = null;
                    } else {
                        final Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // Stored in the field before addTracks runs so a cancel intent or
                            // onDestroy can call cancel() on it mid-expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(trackTypesResId);
                                // Local copy keeps each following call on the same expander even
                                // if the volatile field is reassigned.
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                // Only the track list comes from the resources; description,
                                // category, author and artwork are carried over from the loaded
                                // playlist.
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
                                playlistExpander.artwork = playlist.artwork;
                                expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, types).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        }
                    }
                    // A cancel that arrives during addTracks is checked before the result is used, so
                    // a cancelled expansion is never published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {                        
                        // Order matters: status is persisted, AudioService is told, the broadcast
                        // sets the static playlist and notifies receivers, and only then is the
                        // file written, so a failed save reports ERROR_SAVING after listeners
                        // already have the expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist, newFilename);
                        if (saveNow) {
                            savePlaylist(expandedPlaylist, newFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever the static playlist holds now; savePlaylist sets SAVING again and
                // handles a null playlist or file name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the cancel intent arrives, so it can stop a load or expand
        // still running on the worker thread instead of queuing behind it.
        if (intent != null && ACTION_CANCEL_LOAD_OR_EXPAND.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Ends the service; onDestroy then cancels any loader or expander that is still
            // active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading or saving is marked cancelled, except when status is
        // SAVING, so a save under way is left to run.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }
 
    /**
     * Puts a fresh loader in the field so a cancel can reach it, loads the file, and returns the
     * playlist only if the load was neither cancelled nor failed and passed the age check. Other
     * outcomes return null, with the status naming the failure except on a cancel, which
     * onHandleIntent reports.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasError()) {
                    // nothing to return
                    if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: maxAge 86,400,000 (one day) and a timestamp two days old give age
                    // 172,800,000, which exceeds it, so the result is STALE and nothing is
                    // returned. A timestamp in the future gives a negative age and is also STALE;
                    // with maxAge 0 neither check applies.
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent broadcasts the
                        // load.
                        AudioService.onPlaylistLoaded(playlist);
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
    
    /**
     * Writes through a new loader held in the field so onDestroy sees it. A null playlist, a null
     * or empty name, or an IOException ends in ERROR_SAVING and an error broadcast; only
     * IOException is caught.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field feeds EXTRA_STATUS in later broadcasts and the persisted copy feeds getStatus, so
     * each caller sets the status before broadcasting.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        persistStatus(KEY_STATUS, newStatus);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.lantavel.mariahcarey.christmas.Audioplayer_1578290847_cd32a561fd_8837f32b39.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    /**
     * Sets the static playlist before sending, so a receiver calling getPlaylist gets this
     * playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist, String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = expandedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status so receivers can tell stale, missing and failed loads apart.
     */
    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS always carries the current status; file name and playlist ID are added only
     * when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
