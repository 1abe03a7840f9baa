/*
 * Runs the player screen once against locally served tracks as a manual demo: it binds a real
 * AudioCacheService, pumps the host loop until the grid fills, taps the first track, waits for the
 * play request and draws the window into a PNG. runHost launches the requested PlaylistManager and
 * FileDownloader services and stores the play intent in play, which start then reads.
 */
package com.lantavel.mariahcarey.christmas;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the player screen in its host, Robolectric, with the tracks served by stubs/serve.sh:
 * prints the tracks it shows, taps the first one, prints the file AudioService is asked to play
 * and saves a screenshot in target/screenshot.png. Not a test: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Last AudioService play intent seen by runHost; null until the tap leads to a play request.
     */
    private Intent play;

    @Test
    public void start() throws Exception {
        final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(null));
        final ActivityController<Audioplayer_1578288887_9ad62105b1_b659d260cc> screen =
                Robolectric.buildActivity(Audioplayer_1578288887_9ad62105b1_b659d260cc.class).setup();
        final RecyclerView grid = (RecyclerView) screen.get().findViewById(R.id.tracks);
        // The grid fills only after the started PlaylistManager has run, so the host loop is
        // pumped first.
        runHost(() -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("Track: " + ((TextView) grid.getChildAt(i).findViewById(R.id.track_title)).getText());
        }

        grid.getChildAt(0).performClick();
        runHost(() -> play != null);
        // Stays null after the 30 s bound if the tracks could not be fetched.
        assertNotNull("Nothing played: is stubs/serve.sh running?", play);
        System.out.println("AudioService plays: " + play.getStringExtra(AudioService.EXTRA_PATH));

        final View window = screen.get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes the draw
        // produce real pixels.
        final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its target directory must already
        // exist.
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        screen.destroy();
        cache.destroy();
    }

    /**
     * The host's part, until done (30 s at most): starts each PlaylistManager and FileDownloader
     * request the app makes and keeps its request to AudioService.
     */
    private void runHost(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 passes, sleeping 10 ms only on empty ones; unlike a test it never fails here,
        // leaving that to the assertion after it.
        for (int wait = 0; !done.getAsBoolean() && (wait < 3000); wait++) {
            // Idling first runs posted callbacks that may start further services.
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                Thread.sleep(10);
            } else if (AudioService.ACTION_PLAY.equals(intent.getAction())) {
                play = intent;
            } else if (PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                start(PlaylistManager.class, intent);
            } else if (FileDownloader.class.getName().equals(intent.getComponent().getClassName())) {
                // Intents for any other component are dropped.
                start(FileDownloader.class, intent);
            }
        }
    }

    private static void start(Class<? extends Service> service, Intent intent) {
        // Each request gets a fresh instance started with id 1, which is not destroyed afterwards.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }
}
