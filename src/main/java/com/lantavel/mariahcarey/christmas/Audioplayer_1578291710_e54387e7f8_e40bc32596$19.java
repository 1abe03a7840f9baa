/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained, using the
 * player as the toast's context.
 */
package com.lantavel.mariahcarey.christmas;

import android.widget.Toast;

final class Audioplayer_1578291710_e54387e7f8_e40bc32596$19 implements Runnable {
    final Audioplayer_1578288887_9ad62105b1_b659d260cc player;

    Audioplayer_1578291710_e54387e7f8_e40bc32596$19(Audioplayer_1578288887_9ad62105b1_b659d260cc audioplayer) {
        this.player = audioplayer;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
