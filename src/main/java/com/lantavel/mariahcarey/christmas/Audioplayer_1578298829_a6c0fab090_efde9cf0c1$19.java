/*
 * Runnable that removes the activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, using the activity as context.
 */
package com.lantavel.mariahcarey.christmas;

import android.widget.Toast;

final class Audioplayer_1578298829_a6c0fab090_efde9cf0c1$19 implements Runnable {
    final Audioplayer_1578288887_9ad62105b1_b659d260cc outer;

    Audioplayer_1578298829_a6c0fab090_efde9cf0c1$19(Audioplayer_1578288887_9ad62105b1_b659d260cc activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
