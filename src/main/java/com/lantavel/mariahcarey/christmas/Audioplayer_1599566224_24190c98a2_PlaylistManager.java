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

/**
 * Loads, expands and saves playlists in the background.
 */
public class Audioplayer_1599566224_24190c98a2_PlaylistManager extends IntentService
{
    /**
     * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile. Only ever set to true here.
     */
    private volatile boolean                   cancelled;
	private volatile Playlist.PlaylistLoader   playlistFile;						// the local playlist file to be loaded or overwritten
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager localBroadcaster;
    
    
    
    //-------------------------------------------------------------------------
    // INTENTS    
    
    
    private static final String APP_PACKAGE = "com.lantavel.mariahcarey.christmas";

    private static final String PACKAGE = APP_PACKAGE + ".Audioplayer_1599566224_24190c98a2";

    /** Name of the shared preferences file that stores the status */
    private static final String PREFS_NAME = PACKAGE + ".PlaylistManager";

    
    /**
     * Builds a LOAD request that accepts the file whatever its age. A LOAD intent without a
     * max-age extra falls back to one day instead.
     */
    static Intent createLoadIntent(
    		Context    context, 
    		String filename)
	{	
        // put the parameters into the intent  	
    	Intent intent = 
    			new Intent(ACTION_LOAD, null, context, Audioplayer_1599566224_24190c98a2_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);			// load without expiry
    	return intent;
	}
	

	private static final String EXTRA_FILENAME            = 
			APP_PACKAGE + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID        = 
			APP_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID       = 
			APP_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			APP_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID  = 
			APP_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID         = 
			APP_PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS             =
            APP_PACKAGE + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
			APP_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS   = 
	        APP_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";  
	
	
    /** The action to take is to load a playlist into memory */
    private static final String ACTION_LOAD   = 
    		PACKAGE + ".PlaylistManager.action.LOAD";  
    
    /** The action to take is to save the current playlist */ 
    private static final String ACTION_SAVE   = 
    		PACKAGE + ".PlaylistManager.action.SAVE";   
    
    private static final String ACTION_EXPAND = 
    		PACKAGE + ".PlaylistManager.action.EXPAND";
    
    /** The action to take is to cancel any operation in progress */ 
    private static final String ACTION_CANCEL = 
    		PACKAGE + ".PlaylistManager.action.CANCEL";
    

    /** Broadcast that is fired when the playlist load fails */
    private static final String BROADCAST_NOT_LOADED   = 
    		PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast fired when a playlist is saved */
    private static final String BROADCAST_SAVED        =
            PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcast that is fired when the playlist load succeeds */
    private static final String BROADCAST_LOADED       = 
    		PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    /** Broadcast fired when an error occurs */
    private static final String BROADCAST_ERROR        = 
            PACKAGE + ".PlaylistManager.broadcast.ERROR";
    
    /** Broadcast fired when the current playlist has been expanded */
    private static final String BROADCAST_EXPANDED     = 
    		PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    
    /**
     * In-memory copy of the status. setStatus also writes it to shared preferences, so the static
     * getters can read it without a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Audioplayer_1599566224_24190c98a2_PlaylistManager() 
	{
	    super("Audioplayer_1599566224_24190c98a2_PlaylistManager");

	}	
	
	
	   
	@Override
	public void onCreate()
	{
	    super.onCreate();
	    localBroadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	
    /**
     * While saving, playlistFile holds the saver rather than a loader, so the loader is not
     * cancelled in that state.
     */
    @Override
    public void onDestroy()
    {
        // if loading or saving, attempt to cancel the loader
        if(status != PlaylistStatus.SAVING 
        		&& playlistFile != null 
        		&& (playlistFile.isLoading() || playlistFile.isSaving()))
        {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        // if running or started, attempt to cancel the expander
        if(playlistExpander != null
        		&& (playlistExpander.isRunning() || playlistExpander.isStarted()))
        {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
	
	
	/**
	 * IntentService runs this on one worker thread, handling queued intents one at a time in
	 * arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// 86400000 ms = 24 * 60 * 60 * 1000. createLoadIntent always overrides this with
            	// 0.
            	long maxAge = 
            			intent.getLongExtra(
            					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	// Null or empty filename is reported as ERROR_LOADING without creating a loader.
            	if(filename == null || "".equals(filename))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, /*playlistId*/ null);
            	}
            	else
            	{
                final Playlist playlist = loadPlaylist(filename, maxAge);
                
                // if loader is cancelled, or if playlist load is cancelled, or if expander is cancelled, then inform user about the cancellation, unless a playlist was loaded
                if(playlist == null && (cancelled 
                		|| (playlistFile != null && playlistFile.isCancelled())
                		|| (playlistExpander != null && playlistExpander.isCancelled())))
                {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, /*playlistId*/ null);
                }
                else if(playlist == null)
                {
                    // notify user that playlist failed to load, and show error message
                	
                	Intent notLoadedIntent = new Intent();
                	notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// Carries whatever status loadPlaylist left behind, for example STALE or
                	// NOT_FOUND.
                	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                	localBroadcaster.sendBroadcast(notLoadedIntent);
                }
                else
                {
                	if(playlist != null)
                	{
                        // notify listeners that playlist has changed 
                		
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                  	    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcaster.sendBroadcast(loadedIntent);  
                	}                    
                }
            	}
            }
            
            
            else if(ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Reads the static field once so that setCurrentPlaylist calls cannot change the
            	// source midway.
            	Playlist sourcePlaylist = currentPlaylist;
            	if(sourcePlaylist == null)
            	{            		
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(/*filename*/ null, /*playlistId*/ null );
            	}
            	else
            	{
                	String playlistId = sourcePlaylist.id;
	            	int filesResId = 
	            			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = 
	            			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = 
	            			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = 
	            			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = 
	            			intent.getStringExtra(EXTRA_FILENAME);
	            	// Saving needs both the flag and a non-empty filename. A null filename passes
	            	// this test, but savePlaylist then reports ERROR_SAVING.
	            	boolean saveAfterExpanding =
	        				!"".equals(filename)
	        				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(/*filename*/ null, sourcePlaylist.id);
						return;
					}
					else if(sourcePlaylist != null)
                	{
            			Resources res = getResources();
            			if(res != null)
            			{
	                        playlistExpander =
	                        		new Playlist.PlaylistExpander(
	                        				sourcePlaylist.id, 
	                        				sourcePlaylist.title);
	                        
	                        if(playlistExpander != null)
	                        {
	                        	String[] urls =
	                        			res.getStringArray(filesResId);
	                    		String[] titles =
	                    				res.getStringArray(titlesResId);  
	                    		String[] descriptions =
	                    				res.getStringArray(descriptionsResId);
	                    		String[] trackTypes =
	                    				res.getStringArray(trackTypesResId);   
	                    		
	                    		// The source playlist's metadata is handed to the expander
	                    		// before addTracks() runs.
	                    		playlistExpander.description = 
	                    				sourcePlaylist.description;
	                    		playlistExpander.artwork = 
	                    				sourcePlaylist.artwork; 
	                    		playlistExpander.author = 
	                    				sourcePlaylist.author; 
	                    		playlistExpander.category = 
	                    				sourcePlaylist.category;
	                    		
	                        	playlist = 
	                        			playlistExpander.addTracks(
	                        							urls, 
	                        							titles, 
	                        							descriptions, 
	                        							trackTypes).build();
	                        }
                		}
                		
                    
                	}
                	
					// Cancellation wins over both success and failure.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(/*filename*/ null, playlistId);
					}
					else if(playlist == null)
	                {
	                    // notify user that expansion failed, and show error message
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(/*filename*/ null, playlistId);
	                }
	                else
	                {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast and before currentPlaylist
						// changes.
						AudioService.onPlaylistExpanded(playlist);
	                    
	                	if(playlist != null)
	                	{
	                        // notify listeners that playlist has changed 
	                		
	                        Intent expandedIntent = new Intent();
	                        expandedIntent.setAction(BROADCAST_EXPANDED);
	                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = playlist;
	                  	    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        localBroadcaster.sendBroadcast(expandedIntent); 
	                	}
						// if the user requested caching, now cache the playlist to a file
						if(saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, so listeners get EXPANDED before
							// SAVED or ERROR.
							savePlaylist(playlist, filename);
						}
	                }
                	
            	}
            	 
            }
            
            
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current. If it is null, savePlaylist reports
            	// ERROR_SAVING.
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
				// cache the current playlist to a file
            	savePlaylist(playlist, filename);
            }
    		
        }
	}


	/**
	 * Runs on the main thread as each intent arrives, so CANCEL can act while the worker is busy
	 * with an earlier intent. The CANCEL intent is still queued, and onHandleIntent ignores it
	 * because no branch matches.
	 */
	@Override
    public int onStartCommand(
    		Intent intent, 
    		int flags, int startId)
    {              	
    	
        // if we get the cancel action, set the cancelled flag
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action))
            {            	
            	cancelled = true;
    	        // cancel any loader in progress
    	        if(playlistFile != null)
    	        {
    	        	playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	        }
    	        // cancel any expander in progress
    	        if(playlistExpander != null)
    	        {
    	        	playlistExpander.cancel();
    	        }
    	        stopSelf();
            }
        }
        

        return super.onStartCommand(intent, flags, startId);
    }
	
	
	/**
	 * Reads the status persisted by setStatus, so it works from any component. valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(
			ContextWrapper context)
	{
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =					// get the shared preferences for this service
        		context.getSharedPreferences(
        			PREFS_NAME,
        			Context.MODE_PRIVATE);	// the shared preferences file can't be accessed by other applications
		if(prefs != null && prefs.contains("STATUS"))
		{
			status =
					// return the enum related to the saved status ('name' value)
					PlaylistStatus.valueOf(
							prefs.getString(
									"STATUS", // read the saved status
									// specify the default value to use if there is no saved status:
									PlaylistStatus.UNKNOWN.name()));
		}		
		return status;
	}
	
	
	/**
	 * Every action and broadcast name starts with this prefix; the extra names do not.
	 */
	public static String getActionPrefix()
	{
		return PACKAGE + ".PlaylistManager.";
	}
	

	// The current working playlist
	private static Playlist currentPlaylist;
	
	
	/**
	 * Set the currently loaded playlist from a static context
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// currentPlaylist is static, so it is shared by all instances and outlives the service.
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Loads the playlist from the given file, unless it is older than the given maximum age.
	 * @param filename	the file that holds the playlist data
	 * @param maxAgeMillis	the maximum age of the file; 0 or less means no limit
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(
			String  filename, 
			long    maxAgeMillis)
	{	
		// Stays null when the load is cancelled, fails, finds a stale file or throws.
		Playlist playlist = null;
        PlaylistStatus statusDetail  = PlaylistStatus.UNKNOWN;
        long now;

		// we create the object
		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile != null)
		{
			try
		    {	
		        // make note of the current time
		        now = System.currentTimeMillis();
			    
				
				// Also refreshes timestamp, which the age check reads.
				playlistFile.load(this, filename);
				
				if(playlistFile.isCancelled() || playlistFile.hasError())
				{
					// playlist was cancelled or failed, so will return null
					if(playlistFile.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
    		        // If the playlist was last modified sufficiently recently
    		        // or maxAge has not been set, then construct the playlist object 
    			    if(maxAgeMillis <= 0
    			    		|| ( 
    			    			(now - playlistFile.timestamp >= 0)
    	                        && (now - playlistFile.timestamp <= maxAgeMillis) ) )
    	            {
    						// Reached when maxAgeMillis ≤ 0, or when the file's age lies between 0
    						// and maxAgeMillis. Example: max age 86400000, file written 2 hours
    						// ago: 7200000 ≤ 86400000, so it is FRESH. A future timestamp gives a
    						// negative age and counts as STALE.
    						playlist = 
    								playlistFile.getPlaylist(this);	
    						
    		                setStatus(PlaylistStatus.FRESH);
    						
    				        AudioService.onPlaylistLoaded(playlist);	   
    	            }
    		        else
    		        {
    		            setStatus(PlaylistStatus.STALE); 
    		        }
    	         }
				// Returning here means the status set at 477 applies only when an exception was
				// caught.
				return playlist;
		      }
		    
		    catch (FileNotFoundException e)
		    {
		        // Must stay above the IOException catch because FileNotFoundException is a
		        // subclass of it.
		        statusDetail = PlaylistStatus.NOT_FOUND; 
		    } 
		    catch (IOException e)
		    {
		    	e.printStackTrace();
		        statusDetail = PlaylistStatus.ERROR_LOADING; 
		    }  
		    
			setStatus(statusDetail);
		}
		
		return playlist;
	}
	
	
	
	/** 
	 * Saves the passed playlist to a file cache
	 * 
	@param playlist	a Playlist object that is to be preserved in file cache
	@param filename	the name of the file that will store the playlist cache
	 */
	private void savePlaylist( 
			Playlist playlist, 
			String filename )
	{	
		if( playlist != null 
				&& filename != null 
				&& !"".equals( filename ))
		{
			setStatus(PlaylistStatus.SAVING);
			// Reuses the playlistFile field for the saver; onDestroy relies on the SAVING status
			// to tell the two apart.
			playlistFile = new Playlist.PlaylistLoader( playlist );
			if( playlistFile != null )
			{				
				try
				{
					playlistFile.save( this, filename );
					setStatus(PlaylistStatus.SAVED);
					
	                // notify listeners that playlist has been saved
	                Intent playlistBroadcast = new Intent();
	                playlistBroadcast.setAction(BROADCAST_SAVED);
	                playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
	                localBroadcaster.sendBroadcast(playlistBroadcast);
					
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}  
			}	
		}
		
		// Reached on a null playlist, a null or empty filename, or a failed save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, /*playlistId*/ null);
	}	
	
	
	/**
	 * The status must be set before broadcastError, which copies it into the broadcast.
	 */
	private void setStatus(PlaylistStatus status)
	{
	    this.status =  status;
	    putStatus("STATUS", status);
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	
	/**
	 * 
	 * @param context
	 * @return true if the saved status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) 
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * 
	 * @param context
	 * @return true if the saved status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status =  getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * 
	 * @param context
	 * @return true if the saved status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status =  getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	private void putStatus(
	        String key, 
			PlaylistStatus status)
	{
        SharedPreferences settings = 
                getSharedPreferences(
                        PREFS_NAME, 
                        Context.MODE_PRIVATE);
	    if(settings != null)
	    {        
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                // commit() writes synchronously on the calling thread, so a getStatus call that
                // follows sees the new value.
                editor.commit();
            }
	    }
	}
	
	
	/**
	 * Broadcasts the current status as an error.
	 * 
	 * @param filename - used for load or save
	 * @param playlistId - used for expand
	 */
	private void broadcastError(
			String filename, 
			String playlistId)
	{
    	// Local broadcasts reach only receivers registered in this process.
    	Intent brdcst = new Intent();
    	brdcst.setAction(BROADCAST_ERROR);
		brdcst.addCategory(Intent.CATEGORY_DEFAULT);
    	brdcst.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null)
    	{
    		brdcst.putExtra(EXTRA_FILENAME, filename);
    	}
    	if(playlistId != null)
    	{
    		brdcst.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		localBroadcaster.sendBroadcast(brdcst);
	}
	    
}
