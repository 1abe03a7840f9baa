/*
 * Drives the player screen in three strands. On creation it registers for PlaylistManager
 * broadcasts before asking for the saved "playlist"; when that reports PLAYLIST_NOT_LOADED, it
 * starts an expansion from string arrays, and any loaded or expanded playlist is copied into the
 * grid. It also binds AudioCacheService, which stays null until connected, and points it at
 * "playlist.cache"; onStop asks the service to save the index. Taps hand the track URL to a
 * Downloader. Long presses show dialog 3 and read a cached file's tags off the main thread,
 * posting the result back to it. The info dialog's title and text survive configuration changes
 * through infoState.
 */
package com.lantavel.mariahcarey.christmas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: shows the current playlist's tracks in a grid. A tap plays a track from the
 * cache, downloading it first if needed; a long press shows its tags in dialog 2, with dialog 3
 * shown while they are read.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1578288887_9ad62105b1_b659d260cc extends Activity {

    /**
     * The cache index file name is derived from this name by appending ".cache".
     */
    private static final String PLAYLIST_FILENAME = "playlist";
    private static final String EXTRA_PREFIX = "com.lantavel.mariahcarey.christmas.PlaylistManager.extra.";
    private static final String STATE_INFO = "info";
    private static final String STATE_INFO_TITLE = "title";
    private static final String STATE_INFO_TEXT = "text";

    /**
     * Message that handleDownloadResult shows when a download fails.
     */
    String downloadError;
    /**
     * These info fields are composed into infoText by updateInfoDialog and cleared by
     * resetInfoDialog.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean infoDialogRequested;
    /**
     * The message of dialog 2, composed by updateInfoDialog.
     */
    String infoText;
    /**
     * Title and message of dialog 2 as refreshInfoState kept them; saved with the instance state,
     * so the dialog is rebuilt after a configuration change.
     */
    Bundle infoState = new Bundle();

    private final List<AudioItem> tracks = new ArrayList<>();
    private TrackAdapter adapter;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection connection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A host with no service bound (Robolectric's default) connects with a null binder.
            if (binder instanceof LocalBinder) {
                cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
                // The service is pointed at this screen's index file as soon as it is reachable.
                cacheService.setCurrentFile(PLAYLIST_FILENAME + ".cache");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The action strings are built from PlaylistManager's prefix, so they must match the
            // filter built the same way in onCreate.
            if ((PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((PlaylistManager.getActionPrefix() + "broadcast.ERROR").equals(action)) {
                Toast.makeText(context, R.string.playlist_error, Toast.LENGTH_LONG).show();
            } else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                showPlaylist(PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the info dialog's title and text, so a rebuilt dialog 2 shows what it showed
        // before the configuration change.
        if (savedInstanceState != null) {
            infoState = savedInstanceState.getBundle(STATE_INFO);
            infoTitle = infoState.getString(STATE_INFO_TITLE);
            infoText = infoState.getString(STATE_INFO_TEXT);
        }
        setContentView(R.layout.audioplayer);
        final RecyclerView view = (RecyclerView) findViewById(R.id.tracks);
        view.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new TrackAdapter();
        view.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        final IntentFilter filter = new IntentFilter(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request is sent, so a quick reply is not
        // missed.
        broadcastManager.registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

        // BIND_AUTO_CREATE creates the service if needed. cacheService stays null until
        // onServiceConnected runs, so code that uses it must allow for null.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(STATE_INFO, infoState);
    }

    @Override
    protected void onStop() {
        // Writes the cache index while the screen is away.
        startService(new Intent("com.lantavel.mariahcarey.christmas.AudioCache.action.SAVE_CACHE", null,
                this, AudioCacheService.class));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes the receiver registration and the binding made in onCreate.
        broadcastManager.unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog keeps the dialog it built for an id, so dialog 2 is built once with the title
        // and text current at that moment; resetInfoDialog removes it to force a rebuild.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            // Dialog 3 shows a wait message while the tags are read.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Makes the playlist described in resources current and has PlaylistManager fill and save it.
     */
    private void expandPlaylist() {
        final Playlist playlist = new Playlist();
        playlist.id = getString(R.string.playlist_id);
        playlist.title = getString(R.string.playlist_title);
        // The playlist is made current before the EXPAND request is started.
        PlaylistManager.setCurrentPlaylist(playlist);

        final Intent intent = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, PlaylistManager.class);
        // These four extras carry resource ids of string arrays, not the arrays' contents.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // A null playlist empties the grid. The track references are copied into this screen's own
        // list, which the adapter reads.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    void playTrack(AudioItem item) {
        // cacheService may still be null here if the service has not connected yet; it is passed
        // as it is.
        new Downloader(this, cacheService, item.path,
                new Audioplayer_1578288887_9ad62105b1_b659d260cc$16(this, item)).start();
    }

    void showTrackInfo(final AudioItem item) {
        // Dialog 3 is shown before either branch runs.
        showDialog(3);
        // Only a downloaded file can be read for tags; without the service or the file,
        // Audioplayer_1578288887_9ad62105b1_b659d260cc$18 runs at once on the main thread instead.
        if ((cacheService == null) || !cacheService.isCached(item.path)) {
            new Audioplayer_1578288887_9ad62105b1_b659d260cc$18(this, item).run();
            return;
        }
        // The path is looked up here on the main thread, so the background thread never touches
        // cacheService, which can turn null on disconnect.
        final String path = cacheService.getPath(item.path);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Audioplayer_1578288887_9ad62105b1_b659d260cc screen =
                        Audioplayer_1578288887_9ad62105b1_b659d260cc.this;
                final TrackInfo info = new TrackInfo();
                final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // read stays false when setDataSource or a metadata read throws, which selects the
                // failure path below.
                boolean read = false;
                try {
                    retriever.setDataSource(path);
                    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    read = true;
                } catch (final RuntimeException ex) {
                    ex.printStackTrace();
                }
                // The retriever is released whether or not the read succeeded.
                try {
                    retriever.release();
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
                // Both outcomes are posted with runOnUiThread, because dialogs and views may only
                // be touched on the main thread.
                if (read) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Audioplayer_1578288887_9ad62105b1_b659d260cc$17(screen, item).onTrackInfo(info);
                        }
                    });
                } else {
                    runOnUiThread(new Audioplayer_1578288887_9ad62105b1_b659d260cc$19(screen));
                }
            }
        }).start();
    }

    /**
     * Plays the cached file, or shows the message the Downloader reported.
     */
    static void handleDownloadResult(Audioplayer_1578288887_9ad62105b1_b659d260cc screen,
            AudioItem item, DownloadResult result) {
        // On success, the downloaded file's path rather than the track URL goes to AudioService,
        // which replaces any track already playing.
        if (result.success) {
            final Intent intent = new Intent(AudioService.ACTION_PLAY, null, screen, AudioService.class);
            intent.putExtra(AudioService.EXTRA_PATH, result.path);
            screen.startService(intent);
        } else {
            Toast.makeText(screen, screen.downloadError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the info fields and the composed text, and drops dialog 2 so that the next
     * showDialog(2) builds it with the new text.
     */
    static void resetInfoDialog(Audioplayer_1578288887_9ad62105b1_b659d260cc screen) {
        screen.removeDialog(2);
        screen.infoText = null;
        screen.infoTitle = null;
        screen.infoArtist = null;
        screen.infoAlbum = null;
        screen.infoYear = null;
        screen.infoComment = null;
        screen.infoPath = null;
        screen.infoDialogRequested = false;
    }

    /**
     * Composes the message of dialog 2: artist, album, year, comment and path, one per line,
     * leaving out empty ones.
     */
    static void updateInfoDialog(Audioplayer_1578288887_9ad62105b1_b659d260cc screen) {
        final StringBuilder text = new StringBuilder();
        // Example: artist "A", album null, year "", comment "C" and path "/p" give "A\nC\n/p"; the
        // title is never part of the text.
        for (final String line : new String[] { screen.infoArtist, screen.infoAlbum, screen.infoYear,
                screen.infoComment, screen.infoPath }) {
            if ((line != null) && (line.length() > 0)) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(line);
            }
        }
        screen.infoText = text.toString();
    }

    /**
     * Keeps the title and composed text of dialog 2 in the state saved with the instance.
     */
    static void refreshInfoState(Audioplayer_1578288887_9ad62105b1_b659d260cc screen) {
        // Reads infoText as it is now, so it must run after updateInfoDialog for the new text to
        // be saved.
        screen.infoState.putString(STATE_INFO_TITLE, screen.infoTitle);
        screen.infoState.putString(STATE_INFO_TEXT, screen.infoText);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Holders are recycled, so the item is rebound on every bind, and the click handlers
            // read it at click time.
            holder.item = tracks.get(position);
            holder.title.setText(holder.item.title);
            holder.description.setText(holder.item.description);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        final TextView description;
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_title);
            description = (TextView) view.findViewById(R.id.track_description);
            // The listeners are set once per view and act on whatever item the holder holds when
            // the view is tapped.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            playTrack(item);
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(item);
            // Returning true consumes the long press, so no click and no playback follow it.
            return true;
        }
    }
}
