/*
 * Robolectric tests of AudioService's play and stop commands against ShadowMediaPlayer. Before
 * records every MediaPlayer the service creates, in creation order. It gives /a.mp3 and /b.mp3 a
 * 1000 ms duration and makes /bad.mp3 throw when set as a source. Tests send ACTION_PLAY or
 * ACTION_STOP intents and read each player's shadow state by its creation index.
 */
package com.lantavel.mariahcarey.christmas;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /** Every player the service creates, in order. */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void playTheHostsPart() {
        // The listener is static and is set again before each test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The host knows each playable file's duration (1 s) and fails on an unplayable one.
        for (final String path : new String[] {"/a.mp3", "/b.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.addException(DataSource.toDataSource("/bad.mp3"), new IOException("unplayable"));
    }

    @Test
    public void playsTheGivenFileInPlaceOfAnyOtherAndStopsOnRequest() {
        final ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        play(service, "/a.mp3");
        play(service, "/b.mp3");
        // The first player reached END, so playing b.mp3 released a's player and created a new one
        // instead of reusing it.
        assertEquals(asList(END, STARTED), asList(state(0), state(1)));
        assertEquals(DataSource.toDataSource("/b.mp3"), shadowOf(players.get(1)).getDataSource());
        service.withIntent(new Intent(AudioService.ACTION_STOP)).startCommand(0, 3);
        assertEquals(END, state(1));
        // Besides releasing the player, the stop command must stop the service itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stopsItselfWhenTheTrackEndsOrCannotBePlayed() {
        final AudioService ended = play(Robolectric.buildService(AudioService.class).create(), "/a.mp3").get();
        assertEquals(STARTED, state(0));
        // Advancing the main looper by the 1000 ms duration lets the track complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(END, state(0));
        assertTrue(shadowOf(ended).isStoppedBySelf());

        final AudioService failed = play(Robolectric.buildService(AudioService.class).create(), "/bad.mp3").get();
        // Index 1 because the players list spans both services in this test.
        assertEquals(END, state(1));
        assertTrue(shadowOf(failed).isStoppedBySelf());
    }

    /**
     * Start id 1 on every call; returns the controller so calls can chain.
     */
    private static ServiceController<AudioService> play(ServiceController<AudioService> service, String path) {
        return service.withIntent(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PATH, path))
                .startCommand(0, 1);
    }

    /**
     * The index counts players across the whole test, not per service.
     */
    private ShadowMediaPlayer.State state(int player) {
        return shadowOf(players.get(player)).getState();
    }
}
