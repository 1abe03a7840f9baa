/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and announces each
 * outcome with a local broadcast. Every status change is written both to a volatile field and to
 * private SharedPreferences, so other components can poll progress through readStatus and the is*
 * helpers. A load reads a serialized playlist through Playlist.PlaylistLoader, checks its age and
 * publishes it as the static currentPlaylist. An expand builds a new playlist from currentPlaylist
 * plus string arrays named by resource ids, and may then save it. ACTION_CANCEL is handled in
 * onStartCommand on the main thread, which flags the live loader and expander that the worker
 * checks after each step.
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
 * Service class that handles various Playlist operations,
 * including load, expand and save operations.
 * <p>
 * PlaylistManager runs these operations in the background and reports
 * their results through local broadcast events.
 * </p>
 * <p>
 * PlaylistManager has one Static member, {@link #currentPlaylist}, 
 * which can be referenced via {@link #getCurrentPlaylist()}.
 * </p>
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 *
 */
public class Audioplayer_1578287409_6fc2f0c4b1_30b21d17af_PlaylistManager extends IntentService {

	/**
	 * SharedPreferences file that holds the status; getActionPrefix also builds its prefix from
	 * this name.
	 */
	private static final String PREFS_NAME = "com.lantavel.mariahcarey.christmas.Audioplayer_1578287409_6fc2f0c4b1_30b21d17af.PlaylistManager";
	/**
	 * Key under which the name() of the last PlaylistStatus is stored.
	 */
	private static final String PREFS_STATUS = "STATUS";
	
	public static final String ACTION_LOAD_PLAYLIST = "com.lantavel.mariahcarey.christmas.Audioplayer_1578287409_6fc2f0c4b1_30b21d17af.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.lantavel.mariahcarey.christmas.Audioplayer_1578287409_6fc2f0c4b1_30b21d17af.PlaylistManager.action.EXPAND";	
	public static final String ACTION_SAVE_PLAYLIST = "com.lantavel.mariahcarey.christmas.Audioplayer_1578287409_6fc2f0c4b1_30b21d17af.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.lantavel.mariahcarey.christmas.Audioplayer_1578287409_6fc2f0c4b1_30b21d17af.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.lantavel.mariahcarey.christmas.Audioplayer_1578287409_6fc2f0c4b1_30b21d17af.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lantavel.mariahcarey.christmas.Audioplayer_1578287409_6fc2f0c4b1_30b21d17af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lantavel.mariahcarey.christmas.Audioplayer_1578287409_6fc2f0c4b1_30b21d17af.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.lantavel.mariahcarey.christmas.Audioplayer_1578287409_6fc2f0c4b1_30b21d17af.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.lantavel.mariahcarey.christmas.Audioplayer_1578287409_6fc2f0c4b1_30b21d17af.PlaylistManager.broadcast.ERROR";
	/**
	 * Extras read by onHandleIntent; the private ones can be referenced by name only inside this
	 * class.
	 */
	private static final String EXTRA_FILENAME = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a single service instance; expand and save read it, and only
	 * successful loads and expansions replace it here.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; used only when a load intent lacks the max-age extra,
	 * which createLoadIntent always sets to 0.
	 */
	private final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // one day.
	
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread; nothing shown resets it for this instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Kept in step with the stored preference by setStatus, and copied into EXTRA_STATUS of error
	 * and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Held in fields so onStartCommand and onDestroy can cancel whichever operation is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Null until onCreate runs, so every broadcast depends on onCreate having happened first.
	 */
	private LocalBroadcastManager broadcastManager;	
	
	public Audioplayer_1578287409_6fc2f0c4b1_30b21d17af_PlaylistManager() {
		// Name given to the IntentService worker thread.
		super("Audioplayer_1578287409_6fc2f0c4b1_30b21d17af_PlaylistManager");
	}
	
	/**
	 * Creates an Intent to call this service to load a serialized Playlist. 
	 * @see com.lantavel.mariahcarey.christmas.Playlist.PlaylistLoader#load(Context, String)
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1578287409_6fc2f0c4b1_30b21d17af_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		// A max age of 0 loads saved playlists regardless of their age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a serialized Playlist. When maxAge is positive, a Playlist
	 * older than maxAge is rejected as stale.
	 */
	private Playlist loadPlaylist(String playListFile, long maxAge) {		
		// A new loader replaces any earlier one, so a cancel request reaches this load.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;		
		if (loader != null) {
			try {
				// Taken before the read, so the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();				
				loader.load(this, playListFile);
				if (!loader.isCancelled() && !loader.hasError()) {					
					long age = now - loader.timestamp;
					// maxAge <= 0 accepts any age. age >= 0 rejects a playlist stamped in the
					// future. Example: maxAge 86,400,000 and timestamp two hours before now gives
					// age 7,200,000, which is accepted.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						// FRESH is stored and AudioService is told before the caller publishes
						// currentPlaylist and broadcasts.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// loaded playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					// A loader that was only cancelled leaves status at LOADING and returns null;
					// onHandleIntent then reports CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fex) {
				// Kept apart from other I/O failures so the not-loaded broadcast can tell a
				// missing file from a failed read.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Read the last known status 
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// Returned when the preference has never been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored string must be a PlaylistStatus constant name, since valueOf throws
			// otherwise; putStatus writes only name() values.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * Returns the preferences name followed by a dot.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the stored status rather than the field, so any component with a ContextWrapper can
	 * ask, even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus lastStatus = readStatus(wrapper);
		return lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus lastStatus = readStatus(wrapper);
		return lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING;
	}
	
	
	private void savePlaylist(Playlist playlist, String playlistFile) {
		// A save before any playlist exists, or with a null or empty file name, ends with
		// ERROR_SAVING and an error broadcast.
		if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a new loader that performs the write.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, playlistFile);
				// SAVED is stored before the broadcast, so receivers calling readStatus see the
				// final state.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistFile);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFile, null);
			}
		}	
	}
	
	/**
	 * Every status change goes through here so the field and the preference agree.
	 */
	private void setStatus(PlaylistStatus toSet) {
		status = toSet;
		putStatus(PREFS_STATUS, toSet);
	}
	
	private void broadcastSaved(String playlistFile) {
		Intent playlistEvent = new Intent();
		playlistEvent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistEvent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistEvent.putExtra(EXTRA_FILENAME, playlistFile);
		broadcastManager.sendBroadcast(playlistEvent);			
	}
	
	private void putStatus(String prefKey, PlaylistStatus sval) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, sval.name());
				// commit writes synchronously, so a readStatus call right after this returns the
				// new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String playlistFile, String playlistId) {
		Intent errorEvent = new Intent();
		errorEvent.setAction(BROADCAST_ERROR);
		errorEvent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, which names the failed or cancelled operation.
		errorEvent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null) {
			errorEvent.putExtra(EXTRA_FILENAME, playlistFile);
		}
		if (playlistId != null) {
			errorEvent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorEvent);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader still working is marked cancelled, except when the stored status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			// A running or started expander is cancelled when the service goes away.
			if (expander.isRunning() || expander.isStarted()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Handles the load, expand and save actions and broadcasts their results.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);				
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// A load intent without the max-age extra falls back to the one-day default.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS); 
				if (playlistFile != null && !"".equals(playlistFile)) {
					final Playlist playlist = loadPlaylist(playlistFile,  maxAge);
					// Checked before anything is published, so a cancelled load that built no
					// playlist never replaces currentPlaylist or sends PLAYLIST_LOADED.
					if (playlist == null && (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent playlistEvent = new Intent();
							playlistEvent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistEvent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast is sent, so
							// receivers calling getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							playlistEvent.putExtra(EXTRA_FILENAME, playlistFile);
							playlistEvent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistEvent);
						}
					} else {
						// Sent when the load was not cancelled but produced nothing, for example
						// NOT_FOUND, STALE or ERROR_LOADING.
						Intent playlistEvent = new Intent();
						playlistEvent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistEvent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistEvent.putExtra(EXTRA_STATUS, status.name()); // reason for not loading e.g. file is not found or is too old
						playlistEvent.putExtra(EXTRA_FILENAME, playlistFile);
						broadcastManager.sendBroadcast(playlistEvent);			
					}
					return;
				} else {
					// A null or empty file name never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
					return;
				}
			}
			if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);				
				// Copied into a local so the whole expansion works from one source playlist.
				final Playlist sourcePlaylist = currentPlaylist;
				final String sourcePlaylistId = sourcePlaylist != null ? sourcePlaylist.id : null;
								
				if (sourcePlaylist != null) {
					// Each id is passed straight to getStringArray, so all four must name
					// string-array resources.
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only if the extra is true and the file name is not empty; a
					// null name passes this test but savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(playlistFile) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// A cancel that arrived before expansion started ends the job before any
					// expander is built.
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field so a cancel arriving during addTracks can
								// reach it.
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {									
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] files = res.getStringArray(filesResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);									
									// Metadata is copied from the source; the tracks come from the
									// resource arrays.
									expander.description = sourcePlaylist.description;
									expander.artwork = sourcePlaylist.artwork;
									expander.author = sourcePlaylist.author;
									expander.category = sourcePlaylist.category;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();							
								}
							}
						} 
					}
					// An expander that reports cancelled here ends the expansion, and the built
					// playlist is discarded.
					if (expander != null) {						
						if (expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, sourcePlaylistId);
							return;
						}						
					}
					if (playlist != null) {
						// EXPANDED is stored and AudioService is told before currentPlaylist is
						// replaced and the broadcast goes out.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent playlistEvent = new Intent();
							playlistEvent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistEvent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistEvent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistEvent);
						}
						if (save) {
							// The status then moves on through SAVING to SAVED or ERROR_SAVING,
							// each with its own broadcast.
							savePlaylist(playlist, playlistFile);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}						
				} else {
					// There is nothing to expand until a playlist has been loaded or set.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again itself, or ERROR_SAVING if currentPlaylist or the
				// file name is missing.
				setStatus(PlaylistStatus.SAVING);				
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, playlistFile);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel can
			// stop the job the worker is running now.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels any running loader
				// or expander.
				stopSelf();
			}
		}
		// super queues every intent, cancel included, for onHandleIntent, where a cancel does
		// nothing more.
		return super.onStartCommand(intent, flags, startId);
	}

}
