/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info string, so no info
 * dialog appears.
 */
package com.lantavel.mariahcarey.christmas;

import android.widget.Toast;

final class Audioplayer_1578288887_9ad62105b1_b659d260cc$19 implements Runnable {
    final Audioplayer_1578288887_9ad62105b1_b659d260cc audioplayer;

    Audioplayer_1578288887_9ad62105b1_b659d260cc$19(Audioplayer_1578288887_9ad62105b1_b659d260cc audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
