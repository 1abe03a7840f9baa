/*
 * Owns at most one MediaPlayer at a time: each PLAY request releases the current player before
 * creating, preparing and starting a new one. Both completion and a failed prepare release the
 * player and stop the service. The static playlist is set through onPlaylistLoaded and
 * onPlaylistExpanded, independently of any running instance. Binding is not supported.
 */
package com.lantavel.mariahcarey.christmas;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Started service that plays one audio file with MediaPlayer and stops when it ends. ACTION_PLAY
 * plays the file at EXTRA_PATH in place of any other; ACTION_STOP stops playing and the service.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {

    static final String ACTION_PLAY = "com.lantavel.mariahcarey.christmas.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.lantavel.mariahcarey.christmas.AudioService.action.STOP";
    static final String EXTRA_PATH = "com.lantavel.mariahcarey.christmas.extra.PATH";

    /**
     * The playlist the service plays from. Static, so PlaylistManager can set it while no
     * instance runs.
     */
    private static Playlist playlist;
    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing.
        final String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            releasePlayer();
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                // prepare() is synchronous, so playback starts only once the source is ready; a
                // source that cannot be opened lands in the catch.
                player.prepare();
                player.start();
            } catch (final IOException ex) {
                ex.printStackTrace();
                releasePlayer();
                stopSelf();
            }
        } else if (ACTION_STOP.equals(action)) {
            releasePlayer();
            stopSelf();
        }
        // START_NOT_STICKY means a killed service is not recreated, so playback does not resume on
        // its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        releasePlayer();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void releasePlayer() {
        // The null check makes release safe to repeat, since completion, STOP and onDestroy can
        // all reach it for the same player.
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
