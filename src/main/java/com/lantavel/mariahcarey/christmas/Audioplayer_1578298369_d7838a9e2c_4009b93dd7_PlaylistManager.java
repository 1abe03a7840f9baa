/*
 * Runs playlist load, expand and save jobs as an IntentService: clients send action intents, jobs
 * run one at a time on the worker thread, and results go out as local broadcasts. Each job records
 * its progress through setStatus, which keeps it in a volatile field and in private shared
 * preferences, so readStatus and the isLoading, isExpanding and isSaving checks can read it from
 * any context. A loaded or expanded playlist is kept in the static currentPlaylist, and the expand
 * and save actions work on that, so one must be loaded first. Cancel is handled at once on the
 * main thread in onStartCommand rather than waiting in the queue.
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

import com.lantavel.mariahcarey.christmas.Playlist.PlaylistExpander;
import com.lantavel.mariahcarey.christmas.Playlist.PlaylistLoader;
import com.lantavel.mariahcarey.christmas.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578298369_d7838a9e2c_4009b93dd7_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_PREFIX = "com.lantavel.mariahcarey.christmas.Audioplayer_1578298369_d7838a9e2c_4009b93dd7" + ".PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Broadcast names are built on the action prefix, so every action and broadcast name starts
	 * with getActionPrefix().
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";	
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_PREFIX = "com.lantavel.mariahcarey.christmas" + "." + "PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String SHARED_PREFS = "com.lantavel.mariahcarey.christmas.Audioplayer_1578298369_d7838a9e2c_4009b93dd7" + ".PlaylistManager";
	
	/**
	 * Max age used when a load intent has no max-age extra: one day, 86,400,000 ms.
	 */
	private static final long DEFAULT_EXPIRY_AGE_MS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; the loaded and expanded broadcasts replace it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy and the broadcast helpers read
	 * it; readStatus goes through shared preferences instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Whichever loader or expander the current job made; onStartCommand and onDestroy reach them
	 * from the main thread to cancel a running job.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	/**
	 * Set only by a cancel action and never cleared in this class, so later jobs on the same
	 * instance also see it.
	 */
	private volatile boolean cancelled = false;
	
	public Audioplayer_1578298369_d7838a9e2c_4009b93dd7_PlaylistManager() {
		// IntentService gives this name to its worker thread.
		super("Audioplayer_1578298369_d7838a9e2c_4009b93dd7" + "_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578298369_d7838a9e2c_4009b93dd7_PlaylistManager.class);		
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// Max age 0 turns off the staleness check in loadPlaylist, so a playlist loaded from this
		// intent is accepted however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left running, so a save under way is not cut
		// short when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService queues intents for onHandleIntent one at a time, so a cancel handled
			// there would run only after the job it should stop; here it reaches the running
			// loader and expander at once.
			if (ACTION_CANCEL.equals(action))  {

				cancelled = true;

				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stopSelf leads to onDestroy. The intent is still passed to super below, so it is
				// also queued, and onHandleIntent ignores it there.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
            if (ACTION_LOAD.equals(action))  {
            	setStatus(PlaylistStatus.LOADING);
            	
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// Falls back to one day only when the extra is absent; createLoadIntent always
            	// sets 0.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRY_AGE_MS);     
            	            	
            	// A null or empty name ends with ERROR_LOADING and an error broadcast; the name
            	// goes into it only when not null.
            	if (fileName == null || "".equals(fileName)) {
    				//Playlist has no name
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);
            	} else {          		            		
            		            		
            		Playlist playlist = loadPlaylist(fileName, maxAge);

            		// Checked after the load returns, so a cancelled job reports CANCELLED_LOADING
            		// unless a playlist was read.
            		if (playlist == null && (cancelled || (loader != null && loader.isCancelled()) 
    						|| (expander != null && expander.isCancelled()))) {
    					
    					setStatus(PlaylistStatus.CANCELLED_LOADING);	
        				broadcastError(fileName, null);

            		} else {
            			
            			// Otherwise broadcastPlaylistNotLoaded carries the status loadPlaylist
            			// left, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
            			// why.
            			if (playlist != null) {            				
							broadcastPlaylistLoaded(fileName, playlist);	           												
            			} else {		
            				//Load failed
            				broadcastPlaylistNotLoaded(fileName);
            			}            		
            		}            				
            	}  
            } else if (ACTION_EXPAND.equals(action))  {
            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist playlist = null;
				Resources resources = null;
				String playlistId;

            	// Expanding works on the playlist a previous load or expand stored; without one
            	// the error broadcast carries neither file name nor id.
            	if (currentPlaylist == null) {
            		//Need to load a playlist first
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	} else {	
                    playlistId = currentPlaylist.id;
					// Missing resource ids read as 0; getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test: with the extra true the flag is true, and
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					boolean saveOnceExpanded = (!"".equals(fileName) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
                    
    				// A cancel already received ends the job before any expanding is done.
    				if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, currentPlaylist.id);    						
    					return;
    				} else if (currentPlaylist != null) { 
						resources = getResources();
						if (resources != null) {
							// The expander starts from the current id and title and copies
							// description, artwork, author and category, so the expanded playlist
							// keeps them and gains the tracks from the four resource arrays.
							expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);	
							if (expander != null) {

								String[] fileNames = resources.getStringArray(filesResId);
								String[] fileTitles = resources.getStringArray(titlesResId);
								String[] fileDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypeResId);
						        
								
							    expander.description = currentPlaylist.description;
							    expander.artwork = currentPlaylist.artwork;
							    expander.author = currentPlaylist.author;
							    expander.category = currentPlaylist.category;
							    
							    playlist = expander.addTracks(fileNames, fileTitles, fileDescriptions, trackTypes).build();
							}
						}    					
    				} 
    				
    				// A cancel that arrives during addTracks or build is seen through the expander
    				// and wins over any playlist it returned.
    				if (expander != null && expander.isCancelled()) {
    					//Cancelled job
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);    						    						
    				} else {
    					if (playlist != null) {
    	    				setStatus(PlaylistStatus.EXPANDED);

							// AudioService hears of the new playlist before broadcast receivers
							// do, and the save, if asked for, runs only after both.
							AudioService.onPlaylistExpanded(playlist);

    	    				broadcastPlaylistExpanded(playlist);	    	    				
    	    				if (saveOnceExpanded) {
    	    					savePlaylist(playlist, fileName);
    	    				}
    	    				
    	    			} else {
    	    				//Playlist expand failed
    	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    	    				broadcastError(null, playlistId);
    	    			}
    				}
            	}
            } else if (ACTION_SAVE.equals(action))  {
            	// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action))  {
            	// Cancelling is handled in onStartCommand
            }
		}
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING also counts as loading for callers.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING also counts as saving, since an expand can end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		// Works from any ContextWrapper of the app, even with no service running; UNKNOWN when no
		// status was ever stored, and Enum.valueOf throws if the stored string matches no
		// constant.
		SharedPreferences sharedPrefs = ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);			
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {   	
	    		status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    	}
		}		
		return status;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Both copies change together: the field feeds this instance's broadcasts, the preferences
		// feed readStatus.
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		//Save to shared preferences, so UI can be in right state across switching activity
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);			
		if (sharedPrefs != null) {			
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value once this returns.
				prefsEditor.commit();
			}
		}		
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or in error. The
	 * status set here tells these cases apart.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;

		loader = new PlaylistLoader();

		if (loader != null) {	
			long age = 0L;
			try {
				long now;
								
				// now is read before load, so time spent reading the file does not add to the age.
				now = System.currentTimeMillis();							
				loader.load(this, fileName);

				// A cancelled load without error sets no status here, so it stays LOADING and
				// onHandleIntent then reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasError()) {
					//Not cancelled loading playlist or in error

					age = now - loader.timestamp; //Age of the stored playlist
	    	        // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
	    	        // the limit, so the status is STALE and null is returned; a timestamp later
	    	        // than now gives a negative age, also stale.
	    	        if (maxAge > 0 && (age < 0 || age > maxAge)) {
	    	        	//This is a stale playlist
	    	        	setStatus(PlaylistStatus.STALE);
	    	        } else {	    	        	
	    	        	//Fresh playlist
	    	        	playlist = loader.getPlaylist(this);                     						
	    	
	    				setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist here, while currentPlaylist is only
						// set later, in broadcastPlaylistLoaded.
						AudioService.onPlaylistLoaded(playlist);
	    	        }
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			    	        
	         } catch (FileNotFoundException e) {
		         // FileNotFoundException is an IOException, so it must be caught first to get
		         // NOT_FOUND.
		         setStatus(PlaylistStatus.NOT_FOUND);
	         } catch (IOException e) {
	        	 e.printStackTrace();
	        	 setStatus(PlaylistStatus.ERROR_LOADING);
	         }
		}        	
        return playlist;		
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so a cancel or onDestroy from now on targets this save,
			// not an earlier load.
			loader = new PlaylistLoader(playlist);
			
			if (loader == null) return;
	        try {
		         loader.save(this, fileName);
		         saved = true;
	         } catch (IOException e) {
	        	 e.printStackTrace();
	         }
		}
         
         // A null playlist, a null or empty name, or an IOException all end with ERROR_SAVING and
         // an error broadcast carrying the name.
         if (saved) {
			 setStatus(PlaylistStatus.SAVED);
			 broadcastPlaylistSaved(fileName);
         } else {
        	 //Didn't save the playlist
        	 setStatus(PlaylistStatus.ERROR_SAVING);
        	 broadcastError(fileName, null);
         }		
	}
	
	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
	 * them.
	 */
	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);  
        // Set before sending, so a receiver calling getCurrentPlaylist sees the new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);	
	}
	
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);  
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);	
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {		
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);    
        currentPlaylist = playlist;        
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);					
	}
	
	private void broadcastPlaylistSaved(String fileName) {		
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);  
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);							
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT); 
        // status is the one the caller just set, such as CANCELLED_EXPANDING; name and id are
        // added only when present, so receivers must allow either to be missing.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);					
	}
}
