/*
 * Callers start the service with action intents (createLoadIntent builds the load one), and
 * onHandleIntent dispatches each one by its action, while cancel requests are caught earlier in
 * onStartCommand. A load reads a file through a PlaylistLoader and, on success, becomes the static
 * currentPlaylist. An expand builds a larger playlist from that one plus four string-array
 * resources and may then chain a save; a save writes currentPlaylist to a file. Expand and save
 * therefore need a prior successful load or setCurrentPlaylist call, otherwise they end in
 * ERROR_EXPANDING or ERROR_SAVING. Each outcome also goes out as a local broadcast whose extras
 * carry the filename, playlist id or status name, and AudioService is told directly about loaded
 * and expanded playlists.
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
import java.util.concurrent.TimeUnit;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread. Each
 * step's status is stored in shared preferences, so the static is* checks can read it without a
 * live service.
 */
public class Audioplayer_1578298829_a6c0fab090_efde9cf0c1_PlaylistManager
  extends IntentService
{
  /**
   * The prefix ends with a dot, so every action and broadcast name below is the prefix followed
   * directly by its suffix.
   */
  private static final String ACTION_PREFIX = getActionPrefix();
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
  private static final String EXTRA_FILENAME = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * 86,400,000 ms, used only when a load intent lacks the max-age extra; createLoadIntent always
   * puts 0, which turns the age check off.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = TimeUnit.DAYS.toMillis(1L);
  /**
   * Drops the trailing dot of the prefix to form the preferences file name; it reads
   * ACTION_PREFIX, so this line must stay below that field's declaration or it would see null
   * during static initialisation.
   */
  private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
  private static final String SHARED_PREF_STATUS = "STATUS";
  /**
   * Static, so the playlist outlives this service instance and is what expand and save work on.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
   * while onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * In-memory copy of the stored status; broadcastError and the not-loaded broadcast read it for
   * their status extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1578298829_a6c0fab090_efde9cf0c1_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audioplayer_1578298829_a6c0fab090_efde9cf0c1_PlaylistManager");
  }
  
  /**
   * Always carries the current status name so receivers can tell which step failed; the filename
   * and id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * With a max age of 0, loadPlaylist skips the staleness check, so any readable file is accepted
   * however old it is.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578298829_a6c0fab090_efde9cf0c1_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Returns UNKNOWN when nothing is stored. PlaylistStatus.valueOf throws IllegalArgumentException if the
   * stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    // The literal key must match SHARED_PREF_STATUS, which setStatus writes under.
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return savedStatus;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
   * checks return true.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = getStatus(wrapper);
    return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = getStatus(wrapper);
    return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns null when the playlist is stale, missing or unreadable, with STALE, NOT_FOUND or
   * ERROR_LOADING stored. It also returns null when the loader has an error, storing
   * ERROR_LOADING, or is cancelled, leaving the status as it was.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // Stored in the field before loading so a cancel from onStartCommand or onDestroy can reach
    // this loader.
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // Time is taken before load runs; with maxAge 86,400,000 and a file stamped 90,000,000 ms
        // before now, age exceeds the limit and STALE is stored.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if ((!loader.hasError()) && (!loader.isCancelled()))
        {
          // A positive maximum age rejects files older than it, or with a modification time in the future
          long age = now - loader.timestamp;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is notified here, before onHandleIntent sets currentPlaylist and sends
          // the loaded broadcast.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (loader.hasError())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // This catch must come before the IOException one, since FileNotFoundException is its
        // subclass.
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }
  
  /**
   * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
   * broadcast without touching the loader.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field; onDestroy does not cancel it while the status is SAVING, so a
      // save in progress is left to finish.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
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
    // Reached on invalid arguments or when save throws IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void saveStatusPref(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so a getStatus call made right after setStatus returns
        // already reads the new value.
        editor.commit();
      }
    }
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Every status change goes through here, keeping the field and the stored preference in step.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    saveStatusPref(SHARED_PREF_STATUS, newStatus);
  }
  
  public static String getActionPrefix()
  {
    return "com.lantavel.mariahcarey.christmas.Audioplayer_1578298829_a6c0fab090_efde9cf0c1" + ".PlaylistManager.";
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast helpers depend on this manager; onCreate runs before any intent reaches
    // onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // Cancels a loader that is loading or saving unless the status is SAVING, then cancels an
    // expander that is started or running.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading()) || (loader.isSaving()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isStarted()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent is ignored and leaves the stored status unchanged.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      // LOADING is stored before the filename is checked, so a missing filename still passes
      // through LOADING before ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
      if ((filename != null) && (!"".equals(filename)))
      {
        Playlist playlist = loadPlaylist(filename, maxAge);
        // A cancel flag, a cancelled loader or a cancelled expander turns an outcome without a
        // playlist into CANCELLED_LOADING instead of a not-loaded broadcast.
        if (playlist != null || ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))))
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is set before the broadcast so receivers calling getCurrentPlaylist
            // see the new playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
            return;
          }
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          // The status extra holds whatever loadPlaylist stored, such as STALE, NOT_FOUND or
          // ERROR_LOADING.
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // A null or empty filename ends here without creating a loader.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(filename, null);
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works from whatever playlist was last loaded, expanded or set.
      Playlist source = currentPlaylist;
      if (source != null)
      {
        String playlistId = source.id;
        boolean saveAfterExpanding = false;
        // Missing extras default to 0, which names no resource, so getStringArray below throws
        // unless all four ids are supplied.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this check; savePlaylist then rejects it and stores ERROR_SAVING
        // after the expanded broadcast.
        if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
          saveAfterExpanding = true;
        }
        Playlist expanded;
        // A cancel that arrived before this point stops the expand before any resources are read.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          expanded = null;
          return;
        }
        else if (source != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Stored in the field so onStartCommand and onDestroy can cancel it while the tracks
            // are being added; the source's metadata is copied onto it below.
            expander = new Playlist.PlaylistExpander(source.id, source.title);
            if (expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander playlistExpander = expander;
              playlistExpander.description = source.description;
              playlistExpander.artwork = source.artwork;
              playlistExpander.author = source.author;
              playlistExpander.category = source.category;
              expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
        }
        else
        {
          expanded = null;
        }
        // A cancel during the build wins over any result, so the expanded playlist is dropped and
        // currentPlaylist is left unchanged.
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          // Order: status, AudioService, currentPlaylist, broadcast, then the optional save, which
          // moves the status on to SAVING and then SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expanded;
          expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
          broadcastManager.sendBroadcast(expandedIntent);
          if (saveAfterExpanding) {
            savePlaylist(expanded, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      // No current playlist to expand, so the error broadcast carries neither a filename nor an
      // id.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if (ACTION_SAVE.equals(action))
    {
      // SAVING is set here and again inside savePlaylist; it writes currentPlaylist, whatever it
      // is at this moment.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }
    // ACTION_CANCEL is handled in onStartCommand
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread, so the flags reach a load or expand already running on the worker
    // thread; cancelled stays true for the rest of this instance.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf ends the service, so onDestroy also runs its cancellation checks.
      stopSelf();
    }
    // The cancel intent is still passed on and queued; onHandleIntent matches no branch for it and
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
