package com.lantavel.mariahcarey.christmas;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class UnableToGetTrackInfoToast implements Runnable {
  private final Audioplayer_1578298369_d7838a9e2c_4009b93dd7 outer;

  UnableToGetTrackInfoToast(Audioplayer_1578298369_d7838a9e2c_4009b93dd7 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
