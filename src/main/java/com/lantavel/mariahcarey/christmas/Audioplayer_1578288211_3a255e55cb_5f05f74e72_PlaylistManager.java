/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * as a local broadcast. Every step also records a PlaylistStatus in SharedPreferences, which the
 * static helpers read back through any ContextWrapper. The static lastPlaylist carries the result
 * of a load or an expand into later EXPAND and SAVE intents, so a load or setLastPlaylist must
 * come before them. CANCEL intents act at once in onStartCommand on the main thread: they flag the
 * instance and cancel the current loader or expander, which run on the worker thread.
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

public class Audioplayer_1578288211_3a255e55cb_5f05f74e72_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built on this prefix; getActionPrefix hands it out.
	 * Extras use the separate EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.lantavel.mariahcarey.christmas.Audioplayer_1578288211_3a255e55cb_5f05f74e72.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.";
	/**
	 * Names the private preferences file; the shown code stores only the STATUS_KEY entry in it.
	 */
	private static final String PREFS_NAME = "com.lantavel.mariahcarey.christmas.Audioplayer_1578288211_3a255e55cb_5f05f74e72.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a single service instance while the process lives. A successful load,
	 * a successful expand and setLastPlaylist write it; EXPAND and SAVE read it.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * These three fields are volatile because onStartCommand and onDestroy write or read them on
	 * the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	private static final String STATUS_KEY = "STATUS";

	/**
	 * In-memory copy of the persisted status; broadcastError reads it for EXTRA_STATUS, so
	 * setStatus must run before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
	 * falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(ACTION_LOAD, null, context,
	        Audioplayer_1578288211_3a255e55cb_5f05f74e72_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

    /**
     * Returns a playlist only when the loader ends with no cancel or error and the age check
     * passes; every other path returns null and leaves a status behind. Example with maxAgeMillis
     * = 86,400,000 (one day): a timestamp 90,000,000 ms old gives ageMillis 90,000,000, which
     * exceeds the limit, so the status is STALE and null is returned. A timestamp later than now
     * gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load(), so time spent loading does not add to the age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader is cancelled or has failed, no exception is thrown. The playlist
                // stays null; a cancel leaves the status at LOADING, a failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasError()) {
                    long ageMillis = currentTimeMillis - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                 setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, not an instance field, so it works without a reference to the
     * service. It returns UNKNOWN when nothing is stored. persistStatus writes name(), which
     * valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code give EXPAND and SAVE a source playlist without going through a load.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
	 * an error broadcast. Wrapping the playlist in a new PlaylistLoader replaces the loader field,
	 * so a later cancel or onDestroy sees this saver.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	/**
	 * commit() writes synchronously, so a readStatus that runs after this returns sees the new
	 * value. Blocking is acceptable on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcasterIntent = new Intent();
        broadcasterIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcasterIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasterIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcasterIntent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and the playlist id are added only when they are non-null, so receivers must
     * allow for either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcasterIntent = new Intent();
        broadcasterIntent.setAction(BROADCAST_ERROR);
        broadcasterIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasterIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcasterIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcasterIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcasterIntent);
    }

    static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * These checks read the stored status, which stays after the service stops until the next
	 * setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
	    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	    PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1578288211_3a255e55cb_5f05f74e72_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1578288211_3a255e55cb_5f05f74e72_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this instance, so no intent can be handled before onCreate
		// has run.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	    // A loader that is loading or saving is marked CANCELLED directly, except while the status
	    // is SAVING, so a save in progress is not cut short.
	    if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
	        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    /**
     * Runs on the worker thread, one intent at a time in arrival order. Each action branch first
     * stores its starting status.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent
                    .getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent
                    .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename ends the load before any file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins unless a playlist was read. The cancelled flag is only ever
                // set to true, so it stays set for the rest of this instance's life.
                if (playlist == null && (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcasterIntent = new Intent();
                        broadcasterIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcasterIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is replaced before the broadcast goes out, so EXPAND and
                        // SAVE intents after this one use the newly loaded playlist.
                        lastPlaylist = playlist;
                        broadcasterIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcasterIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcasterIntent);
                    }
                } else {
                    Intent broadcasterIntent = new Intent();
                    broadcasterIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcasterIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is NOT_FOUND, STALE or ERROR_LOADING, or LOADING when the
                    // loader was cancelled.
                    broadcasterIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcasterIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcasterIntent);
                }
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied once into a local, and the rest of the branch uses
                // only that copy.
                Playlist sourcePlaylist = lastPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String sourcePlaylistId = sourcePlaylist.id;
                Playlist playlist = null;
                // Each id defaults to 0, and getStringArray cannot resolve 0, so callers must
                // supply all four ids for the expand to succeed.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test because "".equals(null) is false; savePlaylist
                // then ends in ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel already received by this instance stops the expand before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expanded playlist keeps the source id and title, and the metadata is
                        // copied from the source.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = sourcePlaylist.description;
                            expander.artwork = sourcePlaylist.artwork;
                            expander.author = sourcePlaylist.author;
                            expander.category = sourcePlaylist.category;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // An expander that was cancelled while building outranks any playlist it produced.
                // Otherwise a null result means ERROR_EXPANDING.
                if (expander == null || !expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The expanded playlist replaces lastPlaylist, so a later SAVE writes the
                        // expanded version, not the loaded one.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcasterIntent = new Intent();
                            broadcasterIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcasterIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            broadcasterIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcasterIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
		    } else if (ACTION_SAVE.equals(action)) {
		        setStatus(PlaylistStatus.SAVING);
                // This is whatever the last load, expand or setLastPlaylist left; if it is null,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			    // Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Setting this flag makes later LOAD and EXPAND intents handled by this instance
			// report a cancel.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The super call is still needed so IntentService queues the intent and returns its start
		// mode; a queued CANCEL then does nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
