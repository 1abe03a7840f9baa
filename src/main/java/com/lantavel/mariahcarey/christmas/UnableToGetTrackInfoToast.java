/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the player as its Context.
 */
package com.lantavel.mariahcarey.christmas;

import android.widget.Toast;

final class UnableToGetTrackInfoToast implements Runnable {
  private final Audioplayer_1578288887_9ad62105b1_b659d260cc outer;

  UnableToGetTrackInfoToast(Audioplayer_1578288887_9ad62105b1_b659d260cc outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
