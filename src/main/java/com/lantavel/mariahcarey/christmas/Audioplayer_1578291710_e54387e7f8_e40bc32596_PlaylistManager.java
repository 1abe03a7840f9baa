/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. Each status
 * change is kept in a volatile field and in private SharedPreferences, so the static getStatus,
 * isLoading, isExpanding and isSaving can read the last stored status without a service instance.
 * A static current playlist links the steps: a load or expand stores it, and an expand or save
 * reads it. A cancel is acted on in onStartCommand on the main thread, so it can reach a loader or
 * expander the worker is still running.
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

import static com.lantavel.mariahcarey.christmas.PlaylistStatus.*;

public class Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager
		extends IntentService {

	/**
	 * Holds the value last passed to setStatus; onDestroy reads it on the main thread while the
	 * worker thread writes it.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * The loader of the most recent load or save; onStartCommand and onDestroy set its state to
	 * CANCELLED from the main thread while the worker may still be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand; once true, later expand requests on this
	 * instance end as CANCELLED_EXPANDING before any resources are read.
	 */
	private volatile boolean cancelled;
	/**
	 * Key under which setStatus stores the status name; getStatus parses it back with
	 * PlaylistStatus.valueOf, which throws IllegalArgumentException for a string that is not a
	 * constant name.
	 */
	private static final String STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance and a later expand or save intent can reach the
	 * playlist an earlier load stored.
	 */
	static private Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	static final String ACTION_LOAD = "com.lantavel.mariahcarey.christmas.Audioplayer_1578291710_e54387e7f8_e40bc32596.PlaylistManager.action.LOAD";
	static final String ACTION_CANCEL = "com.lantavel.mariahcarey.christmas.Audioplayer_1578291710_e54387e7f8_e40bc32596.PlaylistManager.action.CANCEL";
	static final String ACTION_SAVE = "com.lantavel.mariahcarey.christmas.Audioplayer_1578291710_e54387e7f8_e40bc32596.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.lantavel.mariahcarey.christmas.Audioplayer_1578291710_e54387e7f8_e40bc32596.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILENAME = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILENAME";

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so the file is accepted whatever
	 * its timestamp; an intent without this extra would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static private final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.lantavel.mariahcarey.christmas.Audioplayer_1578291710_e54387e7f8_e40bc32596.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static private final String EXTRA_PLAYLIST_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_BROADCAST_ERROR = "com.lantavel.mariahcarey.christmas.Audioplayer_1578291710_e54387e7f8_e40bc32596.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_STATUS = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.STATUS";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.lantavel.mariahcarey.christmas.Audioplayer_1578291710_e54387e7f8_e40bc32596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_FILES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.lantavel.mariahcarey.christmas.Audioplayer_1578291710_e54387e7f8_e40bc32596.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.lantavel.mariahcarey.christmas.Audioplayer_1578291710_e54387e7f8_e40bc32596.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager() {
		super(Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Reads the same preferences file that saveStatus writes, and returns UNKNOWN when the key has
	 * never been stored.
	 */
	@SuppressWarnings("unused")
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;

		final SharedPreferences preferences = contextWrapper
				.getSharedPreferences("com.lantavel.mariahcarey.christmas.Audioplayer_1578291710_e54387e7f8_e40bc32596.PlaylistManager",
						Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				final String statusName = preferences.getString(
						STATUS, UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	@SuppressWarnings("SameReturnValue")
	public static String getActionPrefix() {
		return "com.lantavel.mariahcarey.christmas.Audioplayer_1578291710_e54387e7f8_e40bc32596.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@SuppressWarnings("WeakerAccess")
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand both return
	 * true.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == SAVING || status == EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone; otherwise a loader that is loading
		// or saving is marked CANCELLED.
		if (status != SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status.
		if (expander != null) {
			if (expander.isRunning() || expander.isStarted()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException ends as ERROR_SAVING with an
	 * error broadcast; success stores SAVED and sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			// Stored in the field before saving so a cancel arriving meanwhile can reach this
			// loader, unless the status is SAVING when onDestroy runs.
			loader = new Playlist.PlaylistLoader(playlist);
			//noinspection ConstantConditions
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, each with its own status. It
	 * also returns null when the loader ends up cancelled or in error, and then leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliSecs) {
		// Stored in the field before load starts so onStartCommand can mark the running load
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Playlist playlist = null;
			try {
				final long nowMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					final long ageMilliSecs = nowMilliSecs - loader.timestamp;
					// Example with a one-day max of 86400000: a file stamped 90000000 ms before
					// now is STALE, and a timestamp later than now gives a negative age, also
					// STALE; a max of 0 skips both tests.
					if (maxAgeMilliSecs > 0L && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(FRESH);
					// AudioService is told of the playlist before onHandleIntent sends the
					// PLAYLIST_LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasError()) {
					setStatus(ERROR_LOADING);
				}
				// For a loader that was cancelled without error this returns null with the status
				// still LOADING, which onHandleIntent turns into CANCELLED_LOADING.
				return playlist;
			} catch (FileNotFoundException fnfe) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Carries the current status name so receivers can tell which failure occurred; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the status is stored before the broadcast that follows each
	 * setStatus.
	 */
	private void saveStatus(String key, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences("com.lantavel.mariahcarey.christmas.Audioplayer_1578291710_e54387e7f8_e40bc32596.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each change is kept in memory for the broadcasts and persisted for the static status
	 * queries.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	/**
	 * Runs on the worker thread, one intent at a time; load, expand and save each store an
	 * in-progress status first and end with a status and broadcast for their outcome.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				final boolean loaded;
				setStatus(LOADING);
				final String filename = intent
						.getStringExtra(Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day when the extra is missing; createLoadIntent puts 0.
				final long maxAgeMilliSecs = intent.getLongExtra(
						Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename skips loading and ends as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel, seen through any of the three flags, overrides a load that read nothing.
					// The flag named cancelled is never cleared, so later intents handled by the
					// same instance that read nothing are reported as cancelled too.
					if (playlist != null || (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))) {
						if (playlist != null) {
							loaded = playlist != null;
							if (loaded) {
								final Intent intent0 = new Intent();
								intent0.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								intent0.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								intent0.putExtra(Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager.EXTRA_FILENAME, filename);
								intent0.putExtra(Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent0);
							}
							return;
						}
						// Reached when nothing was loaded and no cancel was seen, for example with
						// STALE, NOT_FOUND or ERROR_LOADING; the status goes out in the extra so
						// receivers see why.
						final Intent intent2 = new Intent();
						intent2.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager.EXTRA_STATUS, status.name());
						intent2.putExtra(Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent2);
						return;

					}
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is stored before the current playlist is checked, so isLoading and
				// isSaving also report true for the whole expand.
				setStatus(EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					final boolean saveAfterExpanding;
					// Each resource id defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an id that names no array, so all four
					// extras must be supplied.
					final int filesResId = intent
							.getIntExtra(
									Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager.EXTRA_FILES_RES_ID,
									0);
					final int titlesResId = intent
							.getIntExtra(
									Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager.EXTRA_TITLES_RES_ID,
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
									0);
					final String filename = intent
							.getStringExtra(Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager.EXTRA_FILENAME);
					{
						// Saving follows only when the flag extra is true and the filename is not
						// empty; a null filename passes this test and then ends as ERROR_SAVING in
						// savePlaylist.
						saveAfterExpanding = !"".equals(filename)
								&& intent
										.getBooleanExtra(
												Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
												false);
					}
					final Playlist expandedPlaylist;
					if (!cancelled) {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(
										playlist.id,
										playlist.title);
								if (expander != null) {
									final String[] filenames = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									// The artwork, author, description and category are
									// copied from the current playlist before the tracks are
									// expanded.
									expander.artwork = playlist.artwork;
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.category = playlist.category;
									expandedPlaylist = expander.addTracks(
											filenames, titles, descriptions,
											trackTypes).build();
								} else {
									expandedPlaylist = null;
								}
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					}
					// A cancel that reached the expander during addTracks or build overrides the
					// playlist it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// The expanded playlist replaces the current one, so a following save or
					// expand works on it; AudioService hears of it before the broadcast.
					if (expandedPlaylist != null) {
						setStatus(EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						{
							final boolean expanded = expandedPlaylist != null;
							if (expanded) {
								final Intent intent0 = new Intent();
								intent0.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								intent0.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								intent0.putExtra(Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(intent0);
							}
						}
						// The save runs inside this same handler call, after EXPANDED was
						// broadcast, and moves the status on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// No current playlist has been set, so there is nothing to expand.
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				// SAVING is stored before savePlaylist checks its arguments; savePlaylist stores
				// it again when they are valid.
				setStatus(SAVING);
				final String filename = intent
						.getStringExtra(Audioplayer_1578291710_e54387e7f8_e40bc32596_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
				return;
			}
			// The cancel work was already done in onStartCommand when this queued intent arrived,
			// so nothing is left to do here.
			if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Called on the main thread as each intent arrives, before it is queued, which is how a cancel
	 * reaches a load or expand the worker is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancellation of any loader and
				// expander still running.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
