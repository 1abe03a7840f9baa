/*
 * Loads, expands and saves a playlist in an IntentService, handling queued intents one at a time
 * on its worker thread. Each outcome is reported as a local broadcast and as a status persisted to
 * shared preferences. LOAD reads a file through Playlist.PlaylistLoader and may reject it by age.
 * EXPAND builds a new playlist from the static current playlist plus four string-array resources
 * and may then save it, and SAVE writes the current playlist. CANCEL is acted on in onStartCommand
 * on the main thread by setting the volatile flags, loader and expander state that the worker
 * checks. LOAD or setCurrentPlaylist must run before EXPAND or SAVE have a playlist to use.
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

public class Audioplayer_1578297908_82807af79e_44ccd252a0_PlaylistManager extends IntentService
{
	/**
	 * Action strings accepted by onHandleIntent; each starts with getActionPrefix(), which is
	 * PREFS_NAME plus a dot.
	 */
	private static final String LOAD = "com.lantavel.mariahcarey.christmas.Audioplayer_1578297908_82807af79e_44ccd252a0.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.lantavel.mariahcarey.christmas.Audioplayer_1578297908_82807af79e_44ccd252a0.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.lantavel.mariahcarey.christmas.Audioplayer_1578297908_82807af79e_44ccd252a0.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.lantavel.mariahcarey.christmas.Audioplayer_1578297908_82807af79e_44ccd252a0.PlaylistManager.action.CANCEL";

	/**
	 * Outcome broadcasts are sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so
	 * only receivers in this process get them.
	 */
	private static final String PLAYLIST_LOADED = "com.lantavel.mariahcarey.christmas.Audioplayer_1578297908_82807af79e_44ccd252a0.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.lantavel.mariahcarey.christmas.Audioplayer_1578297908_82807af79e_44ccd252a0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.lantavel.mariahcarey.christmas.Audioplayer_1578297908_82807af79e_44ccd252a0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.lantavel.mariahcarey.christmas.Audioplayer_1578297908_82807af79e_44ccd252a0.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.lantavel.mariahcarey.christmas.Audioplayer_1578297908_82807af79e_44ccd252a0.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
	 */
	private static final String EXTRA_FILENAME = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.lantavel.mariahcarey.christmas.Audioplayer_1578297908_82807af79e_44ccd252a0.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Used only when a LOAD intent has no max-age extra; createLoadIntent always sends 0, which
	 * turns the age check off.
	 */
	private static final long MAX_CACHED_FILE_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Static, so it outlives any one service instance; it is set after a successful load or
	 * expansion or through setCurrentPlaylist, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared, so after a cancel this instance reports every
	 * later EXPAND as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Starts as UNKNOWN on each instance; the persisted value is not read back into it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1578297908_82807af79e_44ccd252a0_PlaylistManager() {
		super("Audioplayer_1578297908_82807af79e_44ccd252a0_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent mLoadIntent;

		mLoadIntent = new Intent(LOAD, null, context, Audioplayer_1578297908_82807af79e_44ccd252a0_PlaylistManager.class);
		mLoadIntent.putExtra(EXTRA_FILENAME, filename);
		mLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return mLoadIntent;
	}

	/**
	 * Returns null on cancel, failure, stale file, missing file or IO error. Status is set for
	 * each of these except cancel in load, where it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist.PlaylistLoader mStore;
		Playlist mPlaylist;

		// Stored in the field too, so a CANCEL or onDestroy on the main thread can mark this
		// loader cancelled while load runs.
		mStore = playlistStore = new Playlist.PlaylistLoader();
		mPlaylist = null;
		if (mStore != null)
		{
			try
			{
				// load file and read playlist
				long curTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasError())
				{
					// A cancel leaves the status as it is. onHandleIntent decides between
					// CANCELLED_LOADING and the not-loaded broadcast.
					if (playlistStore.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
					return mPlaylist;
				}

				// a maxAgeMillis of 0 or less disables the age check
				long mElapsedTimeMillis = curTimeMillis - playlistStore.timestamp;
				// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, elapsed
				// exceeds the limit and the result is STALE; a timestamp in the future gives a
				// negative elapsed value and is STALE too.
				if ((maxAgeMillis > 0) && ((mElapsedTimeMillis < 0) || (mElapsedTimeMillis > maxAgeMillis)))
				{
					setStatus(PlaylistStatus.STALE);
					return mPlaylist;
				}

				mPlaylist = playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService learns of the playlist here, before onHandleIntent sends the loaded
				// broadcast.
				AudioService.onPlaylistLoaded(mPlaylist);
			}
			catch (FileNotFoundException ignored)
			{
				// A missing file becomes NOT_FOUND rather than ERROR_LOADING; its catch must come
				// before the IOException one because it is a subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ignored)
			{
				ignored.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return mPlaylist;
	}

	/**
	 * Works from any component without a running service; a missing key gives UNKNOWN, and a
	 * stored name that is no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences mSharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((mSharedPreferences != null) && mSharedPreferences.contains(STATUS))
		{
			String mPreferenceValue = mSharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			mStatus = PlaylistStatus.valueOf(mPreferenceValue);
		}

		return mStatus;
	}

	public static String getActionPrefix()
	{
		return PREFS_NAME + ".";
	}

	/**
	 * Lets a caller supply the playlist that EXPAND and SAVE act on without a prior LOAD.
	 */
	static void setCurrentPlaylist(Playlist mPlaylist)
	{
		currentPlaylist = mPlaylist;
	}

	@Override public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy()
	{
		// The loader is left alone while SAVING, so destruction does not mark a running save
		// cancelled; the expander is cancelled whatever the status.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null))
		{
			if (playlistStore.isLoading() || playlistStore.isSaving())
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isStarted() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOAD.equals(action))
			{
				// Persisted before the filename check, so isLoading reports true for the whole
				// attempt.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_CACHED_FILE_AGE_MILLISECS);
				// A null or empty filename skips loading and reports ERROR_LOADING; a null name
				// leaves the filename extra out of the error broadcast.
				if ((filename != null) && !"".equals(filename))
				{
					Playlist mPlaylist = loadPlaylist(filename, maxAgeMillis);
					// CANCEL is handled on the main thread while this runs, so the flags are
					// checked after loading. Any one of them counts unless a playlist did load.
					if (mPlaylist == null && (cancelled || ((playlistStore != null) && playlistStore.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (mPlaylist != null)
						{
							broadcastPlaylistLoaded(filename, mPlaylist);
						}
						else
						{
							// The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING
							// when load cancelled.
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (EXPAND.equals(action))
			{
				// Persisted even when there is no current playlist; isLoading and isSaving both
				// count EXPANDING as busy.
				setStatus(PlaylistStatus.EXPANDING);

				// get current playlist
				Playlist mPlaylist = Audioplayer_1578297908_82807af79e_44ccd252a0_PlaylistManager.currentPlaylist;
				if (mPlaylist != null)
				{
					String playlistId = mPlaylist.id;

					// read intent extras
					final int filesResId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set savePlaylist is still
					// called and reports ERROR_SAVING.
					final boolean saveAfter = (!"".equals(filename)
											   && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expanded;
					// A cancel that arrived earlier stops expansion before any resources are read.
					if (cancelled)
					{
						expanded = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, mPlaylist.id);
						return;
					}
					else if (mPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(mPlaylist.id, mPlaylist.title);
							if (playlistExpander != null)
							{
								final String[] mFiles = resources.getStringArray(filesResId);
								final String[] mTitles = resources.getStringArray(titlesResId);
								final String[] mDescriptions = resources.getStringArray(descriptionsResId);
								final String[] mTrackTypeNames = resources.getStringArray(trackTypesResId);
								playlistExpander.description = mPlaylist.description;
								playlistExpander.author = mPlaylist.author;
								playlistExpander.category = mPlaylist.category;
								playlistExpander.artwork = mPlaylist.artwork;
								expanded = playlistExpander
									.addTracks(mFiles, mTitles, mDescriptions, mTrackTypeNames).build();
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

					// determine status
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expanded != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist before the broadcast, which
							// also makes it the new currentPlaylist.
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null)
							{
								broadcastPlaylistExpanded(expanded);
							}
							// The status then moves from EXPANDED to SAVING and ends as SAVED or
							// ERROR_SAVING.
							if (saveAfter)
							{
								savePlaylist(expanded, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; null gives ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (CANCEL.equals(action))
			{
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Handled here on the main thread because queued intents run one at a time, so
			// onHandleIntent would see CANCEL only after the running work ended; the intent still
			// goes to super and reaches an empty branch there.
			if (CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist mPlaylist, String filename)
	{
		// Fails at once, with no save attempt, on a null playlist or a null or empty filename.
		if ((mPlaylist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// A later CANCEL marks this saving loader cancelled, but onDestroy skips it because
			// the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(mPlaylist);
			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ignored)
				{
					ignored.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist mPlaylist)
	{
		Intent broadcast;

		broadcast = new Intent();
		broadcast.setAction(PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist becomes currentPlaylist before the broadcast goes out, so receivers can
		// read it through getCurrentPlaylist.
		Audioplayer_1578297908_82807af79e_44ccd252a0_PlaylistManager.currentPlaylist = mPlaylist;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, mPlaylist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist mPlaylist)
	{
		Intent broadcast;

		broadcast = new Intent();
		broadcast.setAction(PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		Audioplayer_1578297908_82807af79e_44ccd252a0_PlaylistManager.currentPlaylist = mPlaylist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, mPlaylist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast;

		broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast;

		broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it stands, so every caller sets the status first; filename and id
		// extras are added only when not null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences mSharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor mEditor;
		if (mSharedPreferences != null)
		{
			mEditor = mSharedPreferences.edit();
			if (mEditor != null)
			{
				mEditor.putString(key, value.name());
				// commit writes synchronously, so the stored status is already written when the
				// matching broadcast is sent.
				mEditor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Reads the persisted status, so the result reflects the last value any instance wrote,
		// even after it was destroyed.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus mStatus = readStatus(contextWrapper);
		return ((mStatus == PlaylistStatus.LOADING) || (mStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus mStatus = readStatus(contextWrapper);
		// EXPANDING counts as saving too; an expansion with saveAfter set does go on to save.
		return ((mStatus == PlaylistStatus.SAVING) || (mStatus == PlaylistStatus.EXPANDING));
	}

}
