/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, and reports each
 * outcome through local broadcasts. Every status change goes through setStatus, which updates a
 * volatile field and commits the status name to private shared preferences, so readStatus and the
 * isLoading, isSaving and isExpanding checks work from any component without a service instance.
 * LOAD, EXPAND and SAVE intents are handled in order by onHandleIntent. CANCEL is caught earlier,
 * in onStartCommand on the main thread, where it flags the active loader and expander and stops
 * the service. The static currentPlaylist is set by a successful load or expansion and read by
 * EXPAND and SAVE, so those two need an earlier load or a call to setCurrentPlaylist.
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

public class Audioplayer_1578293420_cfa6c5c524_6518751b96_PlaylistManager extends IntentService
{
    /**
     * Every request action and result action starts with this prefix, which getActionPrefix
     * exposes. Result actions add "broadcast" and then a suffix, so they can never equal a request
     * action.
     */
    private static final String ACTION_BASE = "com.lantavel.mariahcarey.christmas.Audioplayer_1578293420_cfa6c5c524_6518751b96.PlaylistManager.";
    private static final String ACTION_BASE_BROADCAST = (ACTION_BASE + "broadcast");
    private static final String ACTION_LOAD = (ACTION_BASE + "action.LOAD");
    private static final String ACTION_EXPAND = (ACTION_BASE + "action.EXPAND");
    private static final String ACTION_SAVE = (ACTION_BASE + "action.SAVE");
    private static final String ACTION_CANCEL = (ACTION_BASE + "action.CANCEL");
    private static final String ACTION_PLAYLIST_SAVED = (ACTION_BASE_BROADCAST + ".PLAYLIST_SAVED");
    private static final String ACTION_PLAYLIST_LOADED = (ACTION_BASE_BROADCAST + ".PLAYLIST_LOADED");
    private static final String ACTION_PLAYLIST_NOT_LOADED = (ACTION_BASE_BROADCAST + ".PLAYLIST_NOT_LOADED");
    private static final String ACTION_PLAYLIST_EXPANDED = (ACTION_BASE_BROADCAST + ".PLAYLIST_EXPANDED");
    private static final String ACTION_ERROR = (ACTION_BASE_BROADCAST + ".ERROR");
    /**
     * Extras use their own prefix, separate from the actions, so senders and receivers must use
     * these exact keys.
     */
    private static final String EXTRA_FILENAME = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives any one service instance while the process lives. Load and expand
     * write it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it in load and save, while onStartCommand and
     * onDestroy read it on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request, and once set it stays true for this instance, so a later
     * EXPAND on the same instance stops at its cancellation check.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * In-memory copy of the persisted status, read when building error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status;

    public Audioplayer_1578293420_cfa6c5c524_6518751b96_PlaylistManager()
    {
        super("Audioplayer_1578293420_cfa6c5c524_6518751b96_PlaylistManager");
        // Remains UNKNOWN until the first setStatus, so an error broadcast sent before any status
        // change would report UNKNOWN.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Puts a max age of 0, which loadPlaylist treats as no limit, so the one-day default in
     * onHandleIntent applies only to LOAD intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578293420_cfa6c5c524_6518751b96_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load finishes without cancel or error and the file is young
     * enough. Otherwise it returns null and sets a matching status, except on cancellation.
     * Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
     * the limit, so it sets STALE and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader newLoader = loader;
        Playlist playlist = null;
        if (newLoader != null)
        {
            PlaylistStatus failure;
            try
            {
                // The time is taken before load, so a slow load makes the file look slightly
                // younger.
                long now = System.currentTimeMillis();
                // May throw FileNotFoundException or IOException, and each maps to a status in the
                // catch blocks below.
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError())
                {
                    // Age is negative when the saved timestamp lies in the future, and with a
                    // limit set that also counts as stale.
                    long age = now - loader.timestamp;
                    // A non-positive maximum age accepts any saved playlist
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist here, before onHandleIntent stores it as
                    // current and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.hasError())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled loader returns null without setting a status here.
                // onHandleIntent then checks for cancellation itself.
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so it has to be caught first to get
                // its own NOT_FOUND status.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, or UNKNOWN if none was stored. valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
        // The preferences name must match the one in writeStatusPref, or status reads and writes
        // would use different files.
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.lantavel.mariahcarey.christmas.Audioplayer_1578293420_cfa6c5c524_6518751b96.PlaylistManager", Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : fallback;
    }

    public static String getActionPrefix()
    {
        return ACTION_BASE;
    }

    /**
     * Gives callers a way to supply the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
     * broadcast. Success sets SAVED and broadcasts the filename, and an IOException from save also
     * ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saving goes through a loader kept in the field, where onDestroy and onStartCommand
            // can reach it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Because commit is synchronous, the new status is on disk before this returns, and readStatus
     * anywhere sees it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        writeStatusPref("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String key, PlaylistStatus value)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("com.lantavel.mariahcarey.christmas.Audioplayer_1578293420_cfa6c5c524_6518751b96.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit blocks until the write finishes. That is acceptable here because callers
                // run on the worker thread, apart from anything the main thread triggers.
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes in every error broadcast, so receivers can tell which operation
     * failed and how. Filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and isSaving counts it as saving too, so both report true
     * during an expansion.
     */
    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method uses this manager, and onCreate runs before any onHandleIntent
        // call.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is loading or saving is marked cancelled unless the status is SAVING, so a
        // save in progress is left unflagged.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isStarted()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService can pass a null intent when the process is restarted, and such a call does
        // nothing.
        if (intent == null)
            return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is set before the filename is checked, so an empty filename goes through
            // LOADING and then ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after the load returns, so a cancelled load reports
            // CANCELLED_LOADING unless a playlist was read.
            if (playlist == null && (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is stored before the broadcast is sent, so receivers that
                    // call getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }
            // This is reached for STALE, NOT_FOUND and ERROR_LOADING, and the status extra says
            // which one happened.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(notLoadedIntent);
            return;
        }
        if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            if (source == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            boolean saveAfterExpanding = false;
            // All four array resource IDs are needed. An ID of 0 names no resource, and
            // getStringArray throws Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check, so with the flag set savePlaylist later rejects
            // it with ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                saveAfterExpanding = true;
            Playlist expanded;
            // A cancel that arrived before this point stops the expansion before any resources are
            // read.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                expanded = null;
                return;
            } else
            if (source != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // Kept in the field so that onStartCommand and onDestroy can cancel it while
                    // tracks are added.
                    expander = new Playlist.PlaylistExpander(source.id, source.title);
                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander currentExpander = expander;
                        // Metadata is copied from the source playlist, so the expanded playlist
                        // keeps its id, title and descriptive fields.
                        currentExpander.artwork = source.artwork;
                        currentExpander.author = source.author;
                        currentExpander.description = source.description;
                        currentExpander.category = source.category;
                        expanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
            } else
            {
                expanded = null;
            }
            // Cancellation is checked after build, so a cancelled expansion reports
            // CANCELLED_EXPANDING even if build returned a playlist.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // On success the order is EXPANDED, then AudioService, then the current playlist is
            // replaced and broadcast, and last comes the optional save. The save moves the status
            // on to SAVED or ERROR_SAVING.
            if (expanded != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expanded;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    localBroadcastManager.sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding)
                    savePlaylist(expanded, filename);
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if (ACTION_SAVE.equals(action))
        {
            // savePlaylist sets SAVING again, but only once its playlist and filename checks pass.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        // Cancel requests are handled in onStartCommand
    }

    /**
     * This runs on the main thread, not the worker thread, so CANCEL takes effect while a queued
     * job is still running. The super call still queues the cancel intent, and onHandleIntent
     * ignores it because it matches no branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
