/*
 * A successful LOAD or EXPAND stores its playlist in the static currentPlaylist, which later
 * EXPAND and SAVE intents read, so a LOAD or a setCurrentPlaylist call must come before them. The
 * loader and expander fields hold the objects the worker thread is using, so CANCEL (handled on
 * the main thread in onStartCommand) and onDestroy can stop a job midway. Every step goes through
 * setStatus, which updates the volatile field and commits the same value to private preferences.
 * Each failure sets its status before broadcastError sends it. Callers outside the service read
 * progress only through readStatus and its helpers.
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

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Results go out as local broadcasts, and every status change is also written to shared
 * preferences so other components can read it through readStatus.
 */
public class Audioplayer_1578297213_f036ffab22_ef315b6fa4_PlaylistManager extends IntentService {
    //
    // Constant
    //
    private static final String TAG = "Audioplayer_1578297213_f036ffab22_ef315b6fa4_PlaylistManager";
    /**
     * Used only to build the extra names; actions, broadcasts and the preference file use the
     * longer prefixes below.
     */
    private static final String PACKAGE_NAME = "com.lantavel.mariahcarey.christmas";
    /**
     * Ends in a dot, so every action and broadcast name is this prefix plus a suffix;
     * getActionPrefix hands it out.
     */
    private static final String ACTION_PREFIX = "com.lantavel.mariahcarey.christmas.Audioplayer_1578297213_f036ffab22_ef315b6fa4.PlaylistManager.";
    /**
     * readStatus opens this same file, so renaming it makes earlier stored status unreadable and
     * readStatus falls back to UNKNOWN.
     */
    private static final String PREF_NAME = "com.lantavel.mariahcarey.christmas.Audioplayer_1578297213_f036ffab22_ef315b6fa4.PlaylistManager";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Sent when a LOAD that was not cancelled ends without a playlist, for example with STALE,
     * NOT_FOUND or ERROR_LOADING from loadPlaylist.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Carries EXTRA_STATUS with the failure, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when
     * known.
     */
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Boolean, false when absent; together with a non-empty EXTRA_FILENAME it makes a successful
     * EXPAND save the result to that file.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Key inside PREF_NAME whose value is a PlaylistStatus name.
     */
    private final static String PREF_STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private final static long MILLISECS_IN_A_DAY = 24l * 60l * 60l * 1000l;
    /**
     * Private, so only createLoadIntent sets it. A load intent without it falls back to one day; a
     * value of 0 or less accepts any age.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static long DEFAULT_MAX_PLAYLIST_CACHE_AGE_MILLISECS = MILLISECS_IN_A_DAY;

    //
    // Fields
    //
    private volatile boolean cancelled;
    /**
     * The expander and loader are volatile because onStartCommand and onDestroy read them on the
     * main thread while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced by every load and every save, so it always refers to the most recent of either.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept equal to the stored value by setStatus; broadcastError, the NOT_LOADED broadcast and
     * onDestroy read this field rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so the worker never
     * finds it null.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static so the playlist outlives this service between intents; EXPAND and SAVE both read it.
     */
    private static Playlist currentPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a write in progress is not cut off.
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is still loading or saving is marked, so a finished one keeps its
            // final state.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL reaches work already
        // running on the worker thread. The CANCEL intent is still queued and does nothing in
        // onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancelled is set only here and never cleared on this instance; onHandleIntent
                // reads it after a load and before an expand builds anything.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist toSave, String fileName) {
        // A missing playlist or a null or empty name fails at once with ERROR_SAVING, and the
        // error broadcast carries the name only when it is not null.
        if (toSave == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field before saving so CANCEL can reach it; onDestroy leaves it alone
            // because status is SAVING.
            loader = new Playlist.PlaylistLoader(toSave);
            if (loader != null) {
                try {
                    // SAVED and its broadcast follow only when save returns; an IOException from
                    // it becomes ERROR_SAVING with an error broadcast instead.
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so readStatus from another component sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(PREF_STATUS, newStatus);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        // Same file and mode as readStatus, so both sides see one value.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // name() is stored, so renaming a PlaylistStatus constant leaves stored values
                // that valueOf in readStatus no longer recognizes.
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status current at call time, so callers set the error status before calling
        // this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Absent values are left out rather than put as null, so receivers can test hasExtra to
        // see whether a file or id was known.
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null when the file is missing, unreadable or too old, or the loader fails or is
     * cancelled; status records which. With maxCacheAge 86,400,000 and a file 90,000,000 ms old,
     * the result is STALE and no playlist is built.
     */
    private Playlist loadPlaylist(String fileName, long maxCacheAge) {
        Playlist playlist = null;
        // A new loader for each load, stored in the field so CANCEL can mark it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so read time does not count toward the age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled loader without an error sets no status here; LOADING stays until
                // onHandleIntent replaces it with CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = currentTime - loader.timestamp;
                    // A negative age, meaning a timestamp in the future, counts as stale unless
                    // the age check is off.
                    if (maxCacheAge <= 0 || (age >= 0 && age <= maxCacheAge)) {
                        // The age bound is inclusive: with the one-day default, an age of exactly
                        // 86,400,000 is still FRESH and 86,400,001 is STALE.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before this returns, so it has the playlist before
                        // onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException fnf) {
                // This catch must stay ahead of the IOException one, since FileNotFoundException
                // is its subclass; NOT_FOUND lets NOT_LOADED receivers tell a missing file from a
                // read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * IntentService names its worker thread after this string.
     */
    public Audioplayer_1578297213_f036ffab22_ef315b6fa4_PlaylistManager() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding is true for the whole load, even for a
                // filename that is rejected just below.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_CACHE_AGE_MILLISECS);
                // A bad filename never reaches loadPlaylist, so the loader field keeps whatever
                // the previous job left in it.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loading, so a cancelled load that read no playlist leaves
                    // currentPlaylist unchanged.
                    if (playlist == null && (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist get
                            // this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // Receivers get only the id and filename; the playlist itself is read
                            // through getCurrentPlaylist.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else  {
                        // Sent instead of BROADCAST_ERROR, so a stale or missing cache reaches a
                        // different action than cancellation or a bad filename.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers read the status to tell stale, missing and unreadable files
                        // apart.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // isExpanding and the other helpers report EXPANDING from here until the outcome
                // below, or ERROR_EXPANDING at once when no playlist is current.
                setStatus(PlaylistStatus.EXPANDING);
                // Needs a playlist from a successful LOAD or setCurrentPlaylist; otherwise the
                // result is ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String sourcePlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // These ids must name string-array resources; the default is 0.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveTo = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null one is passed on for savePlaylist
                    // to reject as ERROR_SAVING.
                    boolean saveAfter = !"".equals(saveTo) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read; the return skips the checks below,
                    // which would otherwise test the expander left by an earlier job.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before addTracks and build run, so CANCEL from
                            // the main thread can reach it mid-expand.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // getStringArray throws Resources.NotFoundException for an id that
                                // names no string-array resource, and 0, the default when an extra
                                // is absent, names none.
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] track_types = res.getStringArray(track_types_res_id);
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.artwork = playlist.artwork;
                                expander.description = playlist.description;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, track_types)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if it produced a playlist. Errors carry the source
                    // id because there may be no expanded playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expanded playlist before the broadcast goes
                        // out, as with a load.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers and later SAVE intents
                            // see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so receivers get EXPANDED first and
                        // then SAVED or ERROR.
                        if (saveAfter) {
                            // savePlaylist sets SAVING itself, so the stored status goes EXPANDED,
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, saveTo);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now: the loaded playlist, the expanded one,
                // or one set through setCurrentPlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called; being static, it
     * outlives a destroyed and recreated service while the process lives.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets another component supply the playlist that EXPAND and SAVE use, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Max age 0 turns off the age check, so a cached playlist loads however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578297213_f036ffab22_ef315b6fa4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0l is a long, so getLongExtra finds it; an int 0 would not be read as a long, and the
        // one-day default would apply instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * These read the persisted status, not the field, so they work from any context while the
     * service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reports the last status written; LOADING or EXPANDING stays stored until a later step
        // writes another, even across process restarts.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when nothing has been stored. persistStatus stores name(), which valueOf maps
     * back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for a stored string that names no constant;
            // getString's default is never used, since contains was checked first.
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        // Lets other classes build names that match this service's actions and broadcasts.
        return ACTION_PREFIX;
    }

}
