/*
 * Runs playlist load, expand and save commands on the IntentService worker thread and reports each
 * outcome as a local broadcast. Progress is kept as a PlaylistStatus in a volatile field and also
 * written to a private SharedPreferences file, so any component can poll it through readStatus and
 * the isLoading/isExpanding/isSaving helpers without a service instance. ACTION_CANCEL is handled
 * in onStartCommand on the main thread, so it can flag the running loader or expander before the
 * queued work finishes. The static currentPlaylist is shared state: a successful load or expansion
 * sets it, and expand and save read it, so an expand needs a prior load or a setCurrentPlaylist
 * call.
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

public class Audioplayer_1578285983_76812d799a_1530122a48_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus; volatile because onStartCommand and onDestroy read it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load or save so the main thread's cancel always targets the operation now
	 * running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by ACTION_CANCEL and not cleared anywhere in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and is shared by every caller of the accessors
	 * below.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1578285983_76812d799a_1530122a48_PlaylistManager() {
		super("Audioplayer_1578285983_76812d799a_1530122a48_PlaylistManager");
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skipped while status is SAVING, so a save in progress is not marked cancelled when the
		// service is torn down.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
		}
		if (expander!=null && (expander.isRunning() || expander.isStarted())) {
			expander.cancel();	
		}
		super.onDestroy();
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works from any context, whether or
	 * not the service is running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Field and preference are updated together; the preference write uses commit(), so readStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatusPreference(STATUS, status);
	}
		
	/**
	 * Returns null when the read is cancelled, fails, finds no file or finds the file stale. If
	 * the loader is cancelled, status stays LOADING; if it reports an error, ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Assigned to the field before load() so a cancel from onStartCommand can reach this
		// loader mid-read.
		loader = new Playlist.PlaylistLoader();
		
		if (loader!=null) {
			try {
				// Taken before the read. Example: maxAge is DAY_IN_MILLIS (86,400,000) and the
				// file's timestamp is two days old, so age is 172,800,000 and the playlist is
				// STALE; a timestamp in the future gives a negative age and is also STALE; maxAge
				// 0 turns the check off.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancel returns null without touching status; onHandleIntent tells it apart
				// from other failures by asking the loader afterwards.
				if (loader.isCancelled() || loader.hasError()) {
					if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				final long age = now - loader.timestamp;
				if (maxAgeMillisecs>0 && (age<0 || age >maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// AudioService is told about the playlist before onHandleIntent stores it as
				// current and broadcasts.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException e) {
				// Caught ahead of IOException because it is a subclass; a missing file is its own
				// status, not a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean ok = false;
		
		// A null or empty filename skips straight to ERROR_SAVING and an error broadcast.
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wrapping the playlist replaces the field, so a cancel now targets this
			// save.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader!=null) {
				try {
					loader.save(this, filename);
					ok = true;
				} catch (final IOException e) {
					e.printStackTrace();
				} 
			}
		}
		
		if (ok) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread for each intent before it is queued; the intent still goes to
		// super, so ACTION_CANCEL also reaches onHandleIntent, where it does nothing.
		if (intent!=null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
			    if (loader!=null) {
			    	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
			    }
			    if (expander!=null) {
			    	expander.cancel();	
			    }
				// Ends the service, which runs onDestroy and its own cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent!=null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than one day counts as stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// Rejected before any loader is created, so the field still points at the previous
				// loader.
				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// A cancellation from any source turns the result into CANCELLED_LOADING, unless
				// a playlist was read.
				if (playlist != null || (!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled()))) {
				   // The NOT_LOADED broadcast carries the status name, e.g. STALE, NOT_FOUND or
				   // ERROR_LOADING, so receivers can tell why nothing was loaded.
				   if (playlist==null) {
						final Intent broadcastIntent = new Intent();
			    	    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			    	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    		broadcastManager.sendBroadcast(broadcastIntent);
				    } else {
				    	if (playlist!=null) {
				    		final Intent broadcastIntent = new Intent();
				    	    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	    // Stored before the broadcast goes out, so a receiver calling
				    	    // getCurrentPlaylist gets this playlist.
				    	    setCurrentPlaylist(playlist);
				    	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    		broadcastManager.sendBroadcast(broadcastIntent);
				    	}
					}
				} else {
					// Reached only when nothing was read and a cancel was seen on the flag, the
					// loader or the expander.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once into a local so a concurrent setCurrentPlaylist cannot change the
				// source mid-expansion.
				final Playlist compressedPlaylist = currentPlaylist;
				
				if (compressedPlaylist==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept for the error broadcasts below, which may run after currentPlaylist has
				// changed.
				final String playlistId = compressedPlaylist.id;
				
				// Each ID is read with getStringArray, so the caller must pass all four as
				// string-array resources; a missing extra defaults to 0.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Needs the extra set to true and a filename that is not empty; a null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist expandedPlaylist = null;
				
				// A cancel already seen stops the expansion before any resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, compressedPlaylist.id);
					return;
				} else if (compressedPlaylist!=null) {
					final Resources res = getResources();
					
					if (res!=null) {
						// Assigned to the field before addTracks so onStartCommand can cancel it
						// while tracks are added.
						expander = new Playlist.PlaylistExpander(
								compressedPlaylist.id, compressedPlaylist.title);
						
						if (expander!=null) {
							final String[] resultFiles = res.getStringArray(filesResID);
							final String[] resultTitles = res.getStringArray(titlesResID);
							final String[] resultDescriptions = res.getStringArray(descriptionsResID);
							final String[] resultTrackTypes = res.getStringArray(trackTypesResID);
							
				    		// Playlist metadata is carried over from the compressed playlist; only
				    		// the tracks come from the resource arrays.
				    		expander.description = compressedPlaylist.description;
				    		expander.artwork = compressedPlaylist.artwork;
				    		expander.author = compressedPlaylist.author;
				    		expander.category = compressedPlaylist.category;
				    		
				    		final Playlist.PlaylistExpander expandedPlaylistExpander = expander.addTracks(resultFiles,
				    				resultTitles, resultDescriptions, resultTrackTypes);
						    expandedPlaylist = expandedPlaylistExpander.build();
						}
					}
				}
				// Checked after addTracks() so that a cancel arriving mid-expansion wins over any
				// result.
				if (expander!=null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist!=null) {
					// AudioService is notified before the broadcast and before the expanded
					// playlist becomes current.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist!=null) {
						final Intent broadcastIntent = new Intent();
			    	    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	    // Replaces the compressed playlist, so a later ACTION_SAVE writes the
			    	    // expanded one.
			    	    setCurrentPlaylist(expandedPlaylist);
			    	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    		broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// Status then moves EXPANDED to SAVING to SAVED or ERROR_SAVING, and a
						// second broadcast follows the EXPANDED one.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid; with invalid ones
				// status goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled by onStartCommand() (see above)
			}
		}
	}

	/**
	 * Sent only after a save returned without an IOException.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends the current status name, so every caller sets the status first; filename and playlist
	 * ID are added only when non-null, and expand errors pass no filename.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename!=null) {
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId!=null) {
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Writes synchronously with commit(), which is what lets readStatus in another component see
	 * each step at once.
	 */
	private void writeStatusPreference(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs!=null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor!=null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been written.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs!=null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	
	// Playlist Loader commands
	public static final String ACTION_PREFIX = "com.lantavel.mariahcarey.christmas.Audioplayer_1578285983_76812d799a_1530122a48.PlaylistManager.";
	/**
	 * These four command actions are private; createLoadIntent builds the only command intent this
	 * class provides.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcast intent actions
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Prefix shared by command and broadcast parameter keys
	private static final String EXTRA_PREFIX = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.";
	
	// Command parameter keys
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	// Broadcast parameter keys
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; 
	/**
	 * Sent with LOADED, EXPANDED and, for expand errors, ERROR broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; 
	
	// Status preference keys
	public static final String STATUS = "STATUS"; 
	
	// Name of the shared preferences file
	private static final String PREFS_NAME = "com.lantavel.mariahcarey.christmas.Audioplayer_1578285983_76812d799a_1530122a48.PlaylistManager";
	
	// Methods
	static Intent createLoadIntent(final Context mContext, final String filename) {
		// Explicit intent for this service; max age 0 turns off the staleness check, so a saved
		// file of any age is accepted.
		final Intent playlistIntent = new Intent(ACTION_LOAD, null, mContext, 
				Audioplayer_1578285983_76812d799a_1530122a48_PlaylistManager.class);
		playlistIntent.putExtra(EXTRA_FILENAME, filename);
		playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return playlistIntent;
	}

}
