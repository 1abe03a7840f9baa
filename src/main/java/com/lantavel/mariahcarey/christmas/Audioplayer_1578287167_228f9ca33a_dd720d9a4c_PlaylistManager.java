/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast whose action starts with the prefix below. Each
 * step records a PlaylistStatus both in memory and in private SharedPreferences, so the static
 * helpers such as isLoading can read it from any context. The current playlist is kept in a static
 * field: a successful load or expansion replaces it, and EXPAND and SAVE read it. A CANCEL intent
 * is acted on in onStartCommand on the main thread, where it sets flags that the worker checks
 * once a load or expansion returns, and then stops the service.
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

public class Audioplayer_1578287167_228f9ca33a_dd720d9a4c_PlaylistManager extends IntentService {
  /**
   * Every action and broadcast name is built from this prefix, so senders and receivers must use
   * the same string or their intents will not match.
   */
  public static String getActionPrefix()
  {
    return "com.lantavel.mariahcarey.christmas.Audioplayer_1578287167_228f9ca33a_dd720d9a4c.PlaylistManager.";
  }

  /**
   * Static, so it outlives the service instance between intents; broadcastLoaded and
   * broadcastExpanded write it before they broadcast, and EXPAND and SAVE read it.
   */
  private static Playlist loadedPlaylist = null;

  /**
   * These fields are written by the worker thread in onHandleIntent and by onStartCommand and
   * onDestroy on the main thread, so volatile makes each write visible to the other thread.
   */
  private volatile Playlist.PlaylistLoader playlistStorage = null;
  private volatile Playlist.PlaylistExpander expander = null;
  private volatile boolean cancelled = false;
  /**
   * In-memory copy of the last status written; broadcastError and the not-loaded broadcast read
   * this field rather than the preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set in onCreate, so every broadcast helper relies on onCreate having run first.
   */
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1578287167_228f9ca33a_dd720d9a4c_PlaylistManager()
  {
    super("Audioplayer_1578287167_228f9ca33a_dd720d9a4c_PlaylistManager");
  }

  /**
   * Creates an intent that asks this service to load the playlist stored in the given file.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(context, Audioplayer_1578287167_228f9ca33a_dd720d9a4c_PlaylistManager.class);
    intent.setAction(getActionPrefix() +"action.LOAD");
    intent.putExtra("com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 makes loadPlaylist accept the file whatever its age; an intent without this
    // extra falls back to one day in onHandleIntent.
    intent.putExtra("com.lantavel.mariahcarey.christmas.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
    return intent;
  }

  /**
   * Returns null when the file is missing, stale, unreadable, or its load was cancelled or
   * failed. In that last case the status stays as the caller set it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;

    if ((playlistStorage = new Playlist.PlaylistLoader()) != null)
    {
      try
      {
        // The time is taken before the load, so time spent reading does not add to the age.
        long nowMillis = System.currentTimeMillis();

        playlistStorage.load(this, filename);

        // A cancelled load that has no error sets no status here, so status stays LOADING and
        // onHandleIntent decides from the cancel flags.
        if (!playlistStorage.isCancelled() && !playlistStorage.hasError())
        {
          // Example: a timestamp 5,000 ms before nowMillis gives an age of 5,000, which is
          // accepted when maxAgeMillis is 0 or at least 5,000. A timestamp in the future gives a
          // negative age, which counts as stale unless maxAgeMillis is 0 or less.
          long playlistAgeMillis = nowMillis - playlistStorage.timestamp;

          if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis))
          {
            playlist = playlistStorage.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService hears about the playlist here, before onHandleIntent sends the
            // PLAYLIST_LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (playlistStorage.hasError())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException extends IOException, so it has to be caught first; otherwise a
        // missing file would be reported as ERROR_LOADING instead of NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = contextWrapper.getSharedPreferences(
        "com.lantavel.mariahcarey.christmas.Audioplayer_1578287167_228f9ca33a_dd720d9a4c.PlaylistManager", MODE_PRIVATE);

    if (prefs != null && prefs.contains("STATUS"))
    {
      // A status name stored by writeStatus is turned back into the enum; when the key is absent,
      // the method returns UNKNOWN.
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static void setLoadedPlaylist(Playlist loadedPlaylist)
  {
    Audioplayer_1578287167_228f9ca33a_dd720d9a4c_PlaylistManager.loadedPlaylist = loadedPlaylist;
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  /**
   * EXPANDING counts as both loading and saving, so during an expansion isExpanding, isLoading and
   * isSaving all return true.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);

    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);

    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  private void setStatus(PlaylistStatus status)
  {
    // Memory is updated before the preferences, and commit writes synchronously, so a readStatus
    // call made after this returns sees the new value.
    this.status = status;
    writeStatus("STATUS", status);
  }

  private void writeStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(
        "com.lantavel.mariahcarey.christmas.Audioplayer_1578287167_228f9ca33a_dd720d9a4c.PlaylistManager", MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error broadcast
    // that carries no playlist id.
    if (playlist == null || filename == null || "".equals(filename))
    {

      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);

      // Replacing the loader used for loading means a cancel from onStartCommand targets this
      // save, while onDestroy leaves it alone because status is SAVING.
      playlistStorage = new Playlist.PlaylistLoader(playlist);

      if (playlistStorage == null) return;

      try
      {
        playlistStorage.save(this, filename);

        setStatus(PlaylistStatus.SAVED);

        broadcastSaved(filename);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While saving, the write is left to finish; otherwise an active load or save is marked
    // CANCELLED, and an expander that has started or is running is cancelled.
    if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isLoading() || playlistStorage.isSaving()))
    {
      playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isStarted() || expander.isRunning()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      // Actions are compared against full prefixed names; an intent with any other action does
      // nothing.
      if ((getActionPrefix() +"action.LOAD").equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra("com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILENAME");
        // Defaults to one day only when the extra is missing; createLoadIntent always sets it to
        // 0.
        final long maxAgeMillis = intent.getLongExtra("com.lantavel.mariahcarey.christmas.PlaylistManager.extra.MAX_AGE_MILLISECS",
            DateUtils.DAY_IN_MILLIS);

        if ((filename != null) && !"".equals(filename))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // Cancellation is checked after the load returns, so a cancel that arrived during
          // reading wins unless a playlist was read.
          if (playlist == null && (cancelled ||
              (playlistStorage != null && playlistStorage.isCancelled()) ||
              (expander != null && expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            broadcastError(filename, null);
          }
          else
            if (playlist != null)
            {
              broadcastLoaded(filename, playlist);
            }
            else
            {
              // Sent when nothing was returned and no cancel was detected, so receivers can tell a
              // stale, missing or unreadable file from an error broadcast.
              Intent localIntent =
                  new Intent();
              // The Intent contains the custom broadcast action for this app
              localIntent.setAction(getActionPrefix() +"broadcast.PLAYLIST_NOT_LOADED");
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Status here is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if the file
              // read was cancelled.
              localIntent.putExtra("com.lantavel.mariahcarey.christmas.PlaylistManager.extra.STATUS", status.name());
              localIntent.putExtra("com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILENAME", filename);
              // Broadcasts the Intent
              broadcastManager.sendBroadcast(localIntent);
            }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);

        }
      }
      else if ((getActionPrefix() +"action.EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Reads the static playlist once into a local, so a setLoadedPlaylist call during the
        // expansion cannot change which playlist is used.
        final Playlist playlist = loadedPlaylist;

        if (playlist != null)
        {
          final String playlistId = playlist.id;

          final int filesResId = intent.getIntExtra("com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.lantavel.mariahcarey.christmas.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.lantavel.mariahcarey.christmas.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.lantavel.mariahcarey.christmas.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILENAME");
          // An empty filename turns saving off whatever the flag says; a null filename passes this
          // check and is then rejected by savePlaylist as ERROR_SAVING.
          final boolean saveAfterExpanding =
              "".equals(filename) ? false : intent.getBooleanExtra("com.lantavel.mariahcarey.christmas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          Playlist expandedPlaylist = null;

          // A cancel that arrived before the expansion starts returns at once, and no expander is
          // created.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            // keep the id and title of the playlist being expanded
            // but take the files, titles, descriptions and track types from the resource arrays passed in

            Resources resources = getResources();

            if (resources != null)
            {
              if ((expander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descs = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                Playlist.PlaylistExpander currentExpander = expander;
                currentExpander.author = playlist.author;
                currentExpander.description = playlist.description;
                currentExpander.category = playlist.category;
                currentExpander.artwork = playlist.artwork;
                // The result takes its id, title, author, description, category and artwork from
                // the source playlist, and its tracks from four string arrays read from resources.
                expandedPlaylist = currentExpander.addTracks(files, titles, descs, trackTypes).build();
              }
            }
          }

          // A cancel during addTracks or build takes priority here, so the expanded result is
          // discarded even if build returned one.
          if ((expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // broadcast the newly expanded playlist before attempting to save it
            AudioService.onPlaylistExpanded(expandedPlaylist);

            // broadcastExpanded also makes the expanded playlist the static current one, so a
            // later SAVE intent writes it.
            broadcastExpanded(expandedPlaylist);

            if (saveAfterExpanding)
            {
              // The save runs only after EXPANDED has been broadcast, and it sends its own SAVED
              // or ERROR broadcast.
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(null, playlistId);
          }
        }
        else // playlist expansion requested but no current playlist
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, null);
        }
      }
      else if ((getActionPrefix() +"action.SAVE").equals(action))
      {
        setStatus(PlaylistStatus.SAVING);

        // If no playlist has been loaded or set, this is null and savePlaylist reports
        // ERROR_SAVING.
        final Playlist playlist = loadedPlaylist;
        final String filename = intent.getStringExtra("com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILENAME");

        savePlaylist(playlist, filename);
      }
      else if ((getActionPrefix() +"action.CANCEL").equals(action))
      {
        // do nothing - cancel flag has already been set in onStartCommand
      }
    }
  }

  private void broadcastSaved(String filename)
  {
    Intent localIntent =
        new Intent();
    // The Intent contains the custom broadcast action for this app
    localIntent.setAction((getActionPrefix() +"broadcast.PLAYLIST_SAVED"));
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILENAME", filename);
    // Broadcasts the Intent
    broadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent localIntent =
        new Intent();
    // The Intent contains the custom broadcast action for this app
    localIntent.setAction((getActionPrefix() +"broadcast.ERROR"));
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Puts the status into the Intent
    localIntent.putExtra("com.lantavel.mariahcarey.christmas.PlaylistManager.extra.STATUS", status.name());
    // Filename and playlist id are added only when non-null, so receivers must expect either extra
    // to be missing.
    if (filename != null) localIntent.putExtra("com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) localIntent.putExtra("com.lantavel.mariahcarey.christmas.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    // Broadcasts the Intent
    broadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastExpanded(Playlist expandedPlaylist)
  {
    if (expandedPlaylist != null)
    {
      Intent localIntent =
          new Intent();
      // The Intent contains the custom broadcast action for this app
      localIntent.setAction((getActionPrefix() +"broadcast.PLAYLIST_EXPANDED"));
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The static playlist is set before the broadcast, so a receiver that calls
      // getLoadedPlaylist gets the expanded one.
      Audioplayer_1578287167_228f9ca33a_dd720d9a4c_PlaylistManager.loadedPlaylist = expandedPlaylist;
      localIntent.putExtra("com.lantavel.mariahcarey.christmas.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
      // Broadcasts the Intent
      broadcastManager.sendBroadcast(localIntent);
    }
  }

  private void broadcastLoaded(String filename, Playlist playlist)
  {
    if (playlist != null)
    {
      Intent localIntent =
          new Intent();
      localIntent.setAction(getActionPrefix() +"broadcast.PLAYLIST_LOADED");
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, so receivers of PLAYLIST_LOADED can call getLoadedPlaylist and get
      // this playlist.
      Audioplayer_1578287167_228f9ca33a_dd720d9a4c_PlaylistManager.loadedPlaylist = playlist;
      localIntent.putExtra("com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILENAME", filename);
      localIntent.putExtra("com.lantavel.mariahcarey.christmas.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(localIntent);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      // IntentService runs queued intents one at a time on its worker, so a cancel handled only in
      // onHandleIntent would wait for the current work to finish; setting the flags here lets the
      // running work see them.
      if ((getActionPrefix() +"action.CANCEL").equals(action))
      {
        cancelled = true;

        if (playlistStorage != null)
        {
          playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null)
        {
          expander.cancel();
        }

        // The CANCEL intent still goes to super.onStartCommand below and is queued, but its
        // onHandleIntent branch does nothing.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
