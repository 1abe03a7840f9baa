/*
 * Runs playlist requests on an IntentService worker thread, one at a time in arrival order. LOAD
 * reads a saved playlist and checks its age. EXPAND builds a new playlist from the current one
 * plus tracks named by string-array resources, and may then save it. SAVE writes the current
 * playlist, and CANCEL is acted on at once in onStartCommand. Loaded or expanded playlists go to
 * AudioService and into the static currentPlaylist, and every outcome is sent as a local
 * broadcast. Each step records a PlaylistStatus both in memory and in shared preferences, so the
 * static getStatus helpers can read it without the service instance.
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

public class PlaylistManager
extends IntentService
{
	/**
	 * Shared-preferences file holding the status under the key STATUS; setStatus writes it and the
	 * static getters read it.
	 */
	private static final String PREFS_NAME = "com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.PlaylistManager";
	private static final String PREFIX = "com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.PlaylistManager.";
	private static final String ACTION_LOAD = "com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static, so it outlives any one service instance. Successful LOAD and EXPAND requests replace
	 * it, and other code can read or set it through the static accessors. While it is null, EXPAND
	 * and SAVE end in errors.
	 */
	private static Playlist currentPlaylist;
        
        // Loader or saver and expander of the request being handled
        private volatile Playlist.PlaylistLoader loader;
        /**
         * Volatile because onStartCommand and onDestroy run on the main thread, while
         * onHandleIntent uses these on the worker thread. Each keeps the last request's object
         * until a later request replaces it.
         */
        private volatile Playlist.PlaylistExpander expander;
        
	/**
	 * onDestroy reads this field, and broadcastError and the NOT_LOADED broadcast send its name,
	 * so the status must be set before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // current playlist status

	/**
	 * Assigned in onCreate, before any intent is handled; local broadcasts stay inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;

        /**
         * Nothing resets this flag, so every later expand, or load that reads no playlist, handled
         * by the same instance is reported as cancelled.
         */
        private volatile boolean cancelled; // Set once a cancel request arrives
        
        public PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super ("Audioplayer_1578288887_9ad62105b1_b659d260cc_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist
	 * 
	 * @param context
	 *            Context used to build the intent
	 * @param filename
	 *            Filename of playlist to load
	 * @return New intent
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// The intent names this service class explicitly, so starting a service with it delivers
		// ACTION_LOAD here.
		final Intent result = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
                
		result.putExtra(EXTRA_FILENAME, filename);
		// Maximum age of the saved playlist; 0 turns the age check off
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread, so it only flags the loader and expander. onHandleIntent checks
	 * isCancelled on them after its load and build calls return.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel an unfinished load unless a save is under way
		if ((PlaylistStatus.SAVING != status) && (loader != null)
				&& (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

		// Cancel an expansion that is still in progress
		if ((expander != null) && (expander.isStarted()
				|| expander.isRunning()))
                        expander.cancel();

		super.onDestroy();
	}

	/**
	 * Dispatches on the intent action. Each branch sets a starting status, does its work, sets a
	 * final status and broadcasts the outcome. An expand that is followed by a save broadcasts
	 * once for each step.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		String filename;

		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Persisted first, so isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
                                
                                // Maximum age of the saved playlist
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				// A null or empty filename skips loading and reports ERROR_LOADING through
				// broadcastError. A null filename then leaves EXTRA_FILENAME out of that
				// broadcast.
				if ((filename != null) && !"".equals(filename))
				{
					// Cancellation is checked after loading returns. A playlist that was read is
					// loaded all the same, since loadPlaylist has already passed it to
					// AudioService.
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);
                                        // If a cancel request has already been processed then stop here
                                        if (playlist == null && (cancelled || ((loader != null) && loader.isCancelled())
                                             || ((expander != null) && expander.isCancelled())))
                                        {
                                            // Reached when nothing was read and a cancel is
                                            // visible. That cancel can come from the flag, from
                                            // the loader's state, or from a cancelled expander
                                            // left over from an earlier EXPAND.
                                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                                            // Send a generic error message           
					    broadcastError(filename, null);
                                            
                                        }
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory("android.intent.category.DEFAULT");

							// Stored before sending, because LocalBroadcastManager delivers later
							// on the main thread. Receivers that call getCurrentPlaylist therefore
							// get this playlist.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Report that the playlist was not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						// The status here can be STALE, NOT_FOUND or ERROR_LOADING. It stays
						// LOADING when the loader was cancelled, because loadPlaylist sets
						// nothing in that case.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Send a generic error message
					broadcastError(filename, null);                                            
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Persisted first, so isExpanding, isLoadingOrExpanding and isSavingOrExpanding
				// all report true until a final status replaces it.
				setStatus(PlaylistStatus.EXPANDING);
                                
				// Expansion builds on the playlist from the last successful load or expansion, or
				// on one set through setCurrentPlaylist. With none, the outer else reports
				// ERROR_EXPANDING with neither filename nor id.
				final Playlist playlist = getCurrentPlaylist();
                                if (playlist != null)
                                {
                                String playlistId = playlist.id;
                                
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);

                                Playlist newPlaylist = null;
                                
                                filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean write = false;

				// Saving follows only when the extra asks for it and the filename is not empty. A
				// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				write = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
                                
                                /* If a cancel request has already been processed then
                                 * stop here
                                 */
                                if (cancelled)
                                {
					// A CANCEL already seen stops the request before any resources are read, and
					// the error carries the playlist id.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
                                else if (playlist != null)
                                {
                                    final Resources resources = getResources();

                                    if (resources != null)
                                    {
                                        // Replaces any expander from an earlier request, so
                                        // cancels from now on reach this one. It starts from the
                                        // current playlist's id and title.
                                        expander = new Playlist.PlaylistExpander(
                                                        playlist.id, playlist.title);

                                        if (expander != null)
                                        {

                                            // The four arrays go to addTracks in the order files,
                                            // titles, descriptions, track types.
                                            final String[] filenames = resources.getStringArray(filesResId);
                                            final String[] titles = resources.getStringArray(titlesResId);
                                            final String[] descriptions = resources
                                                                    .getStringArray(descriptionsResId);
                                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                            // Set some common playlist fields
                                            expander.description = playlist.description;
                                            expander.artwork = playlist.artwork;
                                            expander.author = playlist.author;
                                            expander.category = playlist.category;

                                            newPlaylist = expander.addTracks(filenames, titles,
                                                            descriptions, trackTypes).build();

                                        }
                                    }
                                }

				// A cancel that arrives while tracks are being added wins over a built playlist.
				// newPlaylist is then dropped and CANCELLED_EXPANDING is reported.
				if ((expander != null)
						&& (expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null)
				{
					// AudioService is told before the broadcast is sent and before any save.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					
					if (newPlaylist != null)
					{
						// Send a broadcast indicating the
						// results of the expansion
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent
								.addCategory("android.intent.category.DEFAULT");

						// Set before sending, for the same reason as in the load branch.
						currentPlaylist = newPlaylist;							

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// savePlaylist moves the status on to SAVING and then SAVED or ERROR_SAVING.
					// After a save-after-expand, the stored status is therefore no longer
					// EXPANDED, and a second broadcast reports the save.
					if (write)
						savePlaylist(newPlaylist, filename);
				}
				else
				{
					// newPlaylist stays null here only when getResources returned null or build
					// returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
                                }
                                else
                                {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                                }
			}
			else if (ACTION_SAVE.equals(action))
			{
				// The status is set here and set again inside savePlaylist when its inputs are
				// valid. With no current playlist or no filename, savePlaylist goes straight to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						 intent.getStringExtra(EXTRA_FILENAME));
                        }
                        else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
        
	/**
	 * Runs on the main thread for each startService call, before the intent is queued. A CANCEL
	 * therefore takes effect at once instead of waiting behind the request being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
                                expander.cancel();

			// The CANCEL intent is still passed to super and queued, and onHandleIntent does
			// nothing with it.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Lets other code replace the playlist that EXPAND and SAVE work from.
	 */
	static void setCurrentPlaylist(final Playlist newCurrentPlaylist)
	{
		currentPlaylist = newCurrentPlaylist;
	}
        
	/**
	 * Returns a playlist only when it loaded without error or cancel and passed the age check;
	 * otherwise it returns null. A cancel alone sets no status, and a cancel together with an
	 * error counts as ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist result = null;

		// Stored in the field so that onStartCommand and onDestroy can cancel this load.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				final long ageMillisecs;

				// Time at which loading started
				final long startLoadTime = System.currentTimeMillis();

				loader.load(this, filename);

                                if (loader.isCancelled() || loader.hasError())
                                {
                                    if (loader.hasError())
                                            setStatus(PlaylistStatus.ERROR_LOADING);
                                }
                                else
                                {                                    
                                    // Measured from when loading began, so the time spent reading
                                    // does not count toward the age.
                                    ageMillisecs = startLoadTime - loader.timestamp;

                                    // Example: with maxAgeMillisecs 86,400,000 and a playlist
                                    // saved 90,000,000 ms before loading started, the status is
                                    // STALE. A negative age, from a timestamp after the start
                                    // time, is stale too. A maxAgeMillisecs of 0 skips the check
                                    // whatever the age.
                                    if ((maxAgeMillisecs > 0)
                                                    && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
                                    {
                                            // The saved playlist is too old
                                            setStatus(PlaylistStatus.STALE);
                                    }
                                    else
                                    {
                                            result = loader.getPlaylist(this);
                                            setStatus(PlaylistStatus.FRESH);
                                            // AudioService receives the playlist here, before
                                            // onHandleIntent stores or broadcasts it.
                                            AudioService.onPlaylistLoaded(result);
                                    }
                                }
			}
			catch (final FileNotFoundException ex)
			{
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
        
	/**
	 * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED. A null playlist, a
	 * null or empty filename, or an IOException all end in ERROR_SAVING and a broadcastError
	 * carrying the filename.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename)
	{
		final Playlist playlist = playlistToSave;

		if ((playlist != null) && (filename != null)
				&& !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so while the status is SAVING, onDestroy leaves this
			// loader running.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this,
							filename);

					setStatus(PlaylistStatus.SAVED);

					// Send a broadcast indicating the results of saving
					// the playlist
					broadcastSaved(filename);

					// Returning here skips the failure path below.
					return;
				}
				catch (final IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		// Send a generic error message
		broadcastError(filename, null);
	}
        
	/**
	 * Reads the status stored by setStatus, or UNKNOWN if none was ever saved. Stored values are
	 * PlaylistStatus names, so valueOf maps them back. A name that is not a constant would make
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences playlistPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if ((playlistPrefs != null) && playlistPrefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(playlistPrefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}     
        
        /**
         * commit writes synchronously before returning, and its boolean result is ignored.
         */
        private void saveStatus(String key, PlaylistStatus status)
	{
                final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                
		if ((prefs != null)) 
                {
                    SharedPreferences.Editor edit = prefs.edit();
                    
                    if (edit != null)
                    { 
                        edit.putString(key, status.name());
                    
                    	// Commit the edits!
                        edit.commit();
                    }
                }
                
	}
        
	/**
	 * Updates the in-memory copy and then the stored one, so both hold the same value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		// Broadcast the results of the playlist request
                broadcastManager.sendBroadcast(broadcastIntent);
	}        

	/**
	 * Carries the current status in EXTRA_STATUS, so callers set the failure status first. The
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Send a generic error message
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra(EXTRA_STATUS,
				status.name());
		// In case a filename is known
		if (filename != null)
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		// In case a playlist id is known
		if (playlistId != null)
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		// Broadcast the results of the playlist request
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the stored status rather than a service instance, so they work from any
	 * ContextWrapper and reflect the last status written.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = PlaylistManager.getStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = PlaylistManager.getStatus(context);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = PlaylistManager.getStatus(context);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Every ACTION_ and BROADCAST_ name starts with this prefix, while the EXTRA_ keys use a
	 * different one.
	 */
	public static String getActionPrefix()
	{
		return PREFIX;
	}
}
