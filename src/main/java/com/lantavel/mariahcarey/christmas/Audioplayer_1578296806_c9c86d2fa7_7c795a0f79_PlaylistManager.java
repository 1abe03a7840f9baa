/*
 * Runs playlist jobs for the player as an IntentService: LOAD, EXPAND and SAVE intents are handled
 * one at a time on the worker thread, while CANCEL is acted on in onStartCommand on the main
 * thread. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND builds a new
 * playlist from the static current playlist plus four string-array resources, and can then save
 * it. SAVE writes the current playlist. Every status change goes to a field and to private
 * SharedPreferences, so the static readers can query it from any ContextWrapper, and outcomes go
 * out as local broadcasts that also set the static current playlist.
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

public class Audioplayer_1578296806_c9c86d2fa7_7c795a0f79_PlaylistManager extends IntentService {

	/**
	 * Root of every action and broadcast name below; getActionPrefix hands it to receivers so they
	 * can match these broadcasts.
	 */
	private static final String PREFIX_ACTION = "com.lantavel.mariahcarey.christmas.Audioplayer_1578296806_c9c86d2fa7_7c795a0f79.PlaylistManager.";

	/**
	 * Preferences file shared by saveStatus and the static readStatus, so the status written by
	 * the worker can be read from outside the service.
	 */
	private static final String PREFERENCES_NAME = "com.lantavel.mariahcarey.christmas.Audioplayer_1578296806_c9c86d2fa7_7c795a0f79.PlaylistManager";

	private static final String PREF_NAME_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save, and the expander by each expansion, so a cancel reaches
	 * whichever one is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static so it outlives this service instance; it is set by the loaded and expanded broadcasts
	 * and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_LOAD = PREFIX_ACTION + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX_ACTION + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX_ACTION + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX_ACTION + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED =
		PREFIX_ACTION + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		PREFIX_ACTION + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		PREFIX_ACTION + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PREFIX_ACTION + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR =
		PREFIX_ACTION + "broadcast.ERROR";
	/**
	 * Extra keys use a shorter prefix than PREFIX_ACTION, so senders must use these constants
	 * rather than build names from getActionPrefix.
	 */
	private static final String EXTRA_FILENAME =
		"com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
		"com.lantavel.mariahcarey.christmas.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
		"com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.lantavel.mariahcarey.christmas.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.lantavel.mariahcarey.christmas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.lantavel.mariahcarey.christmas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS =
		"com.lantavel.mariahcarey.christmas.PlaylistManager.extra.STATUS";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.lantavel.mariahcarey.christmas.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.lantavel.mariahcarey.christmas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audioplayer_1578296806_c9c86d2fa7_7c795a0f79_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audioplayer_1578296806_c9c86d2fa7_7c795a0f79_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any intent is handled, and every broadcast method
		// uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A save that is in progress is not marked cancelled when the service is destroyed; loads
		// and saves under any other status are.
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isLoading() ||
			loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isStarted() ||
			expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(final Intent intent, final int flags,
		final int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// the worker is still busy. The cancelled flag is never reset, so any later EXPAND, or LOAD
		// that reads nothing, on this instance reports cancellation.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// If there is a loader, stop it
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// If there is an expander, stop it
				if (expander != null) {
					expander.cancel();
				}
				// Stop service
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, so it also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing; createLoadIntent sends 0, which
				// skips the age check.
				final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty name gives ERROR_LOADING; broadcastError drops a null filename
				// from the broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename,
						maxAgeMillis);
					// Checked after the blocking load, so a cancel wins unless a playlist did
					// load. An expander left over from an earlier EXPAND also counts.
					if (playlist == null && (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
					else {
						// The broadcast carries whatever status loadPlaylist left: STALE,
						// NOT_FOUND, ERROR_LOADING, or still LOADING if the loader was cancelled.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist made current by an earlier LOAD or EXPAND; without one
				// it reports ERROR_EXPANDING at once.
				final Playlist playlistBeforeExpansion = getCurrentPlaylist();
				Playlist playlist = null;
				String playlistId = null;
				if (playlistBeforeExpansion != null) {
					playlistId = playlistBeforeExpansion.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Resources resources;
				String[] filesResArr;
				String[] titlesResArr;
				String[] descriptionsResArr;
				String[] trackTypesResArr;
				// Each missing id defaults to 0, which is not a resource id, so getStringArray
				// throws Resources.NotFoundException; callers must send all four ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
					0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
					0);
				final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns the save off here; a null one still passes, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !("".equals(filename)) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrived before this point stops the job before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (playlistBeforeExpansion != null) {
					resources = getResources();
					if (resources != null) {
						// Initialize the expander
						expander = new Playlist.PlaylistExpander(
							playlistBeforeExpansion.id,
							playlistBeforeExpansion.title);
						if (expander != null) {
							filesResArr = resources.getStringArray(filesResId);
							titlesResArr = resources.getStringArray(
								titlesResId);
							descriptionsResArr = resources.getStringArray(
								descriptionsResId);
							trackTypesResArr = resources.getStringArray(
								trackTypesResId);
							// The expander starts from the current playlist's details, and addTracks
							// receives the resource arrays.
							expander.description = playlistBeforeExpansion.description;
							expander.artwork = playlistBeforeExpansion.artwork;
							expander.author = playlistBeforeExpansion.author;
							expander.category = playlistBeforeExpansion.category;
							// Create a new playlist with the expanded data
							playlist = expander
								.addTracks(filesResArr, titlesResArr,
								descriptionsResArr, trackTypesResArr)
								.build();
						}
					}
				}
				// If the expansion has been cancelled
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				// Else if expanded
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The broadcast below makes the expanded one current, so a following save
					// writes the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					if (saveAfterExpanding) {
						// Saved only after the expanded broadcast, so the file holds the playlist
						// that receivers were just told about.
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; with no current playlist or no filename it ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}


	/**
	 * Keeps the field and the persisted value in step; setStatus is the only place either is
	 * changed.
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus(PREF_NAME_STATUS, playlistStatus);
	}


	/**
	 * Succeeds only with a playlist and a non-empty filename; every other path, including an
	 * IOException from save, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so onDestroy and CANCEL can see it, though onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Returns a playlist only when it loads without error and is fresh; each outcome leaves its
	 * own status. Example: maxAgeMillis is one day (86400000) and the file was stamped two days
	 * ago, so age is 172800000, which is above the limit, giving STALE and null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		long age;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the time spent loading is not counted in the age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader has not been cancelled and has no error
				if (!loader.isCancelled() && !loader.hasError()) {
					age = (currentTimeMillis - loader.timestamp);
					// A negative age means a timestamp in the future; that is also treated as
					// STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the loaded broadcast makes it
						// current.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Return playlist or null
		return playlist;
	}


	private void broadcastPlaylistLoaded(final String filename,
		final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// This side effect is how a LOAD feeds later EXPAND and SAVE jobs.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(final String filename) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
	}


	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent as the enum name so receivers can turn it back with PlaylistStatus.valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}


	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow for either
	 * extra being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	private void saveStatus(final String preferenceName,
		final PlaylistStatus status) {
		final SharedPreferences preferences = this.getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor preferencesEditor = preferences
				.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(preferenceName, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows.
				preferencesEditor.commit();
			}
		}
	}


	/**
	 * Gives UNKNOWN until a status has been stored; the value under this key is written only by
	 * saveStatus, always as an enum name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper
			.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_NAME_STATUS)) {
			status = PlaylistStatus.valueOf(
				preferences.getString(PREF_NAME_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// Counts EXPANDING as loading as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}


	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// Counts EXPANDING as saving as well.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Max age 0 means a load started through this intent never reports STALE.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(
			Audioplayer_1578296806_c9c86d2fa7_7c795a0f79_PlaylistManager.ACTION_LOAD,
			null, context,
			Audioplayer_1578296806_c9c86d2fa7_7c795a0f79_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}


	public static String getActionPrefix() {
		return Audioplayer_1578296806_c9c86d2fa7_7c795a0f79_PlaylistManager.PREFIX_ACTION;
	}


	/**
	 * Plain static access; it is set from the worker thread and read without synchronization.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audioplayer_1578296806_c9c86d2fa7_7c795a0f79_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
}
