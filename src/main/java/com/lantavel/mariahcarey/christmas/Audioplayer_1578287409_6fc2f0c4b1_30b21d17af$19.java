/*
 * Removes dialog 3 from its owner activity and shows the unable_to_get_track_info string in a long
 * toast, with the owner as the context.
 */
package com.lantavel.mariahcarey.christmas;

import android.widget.Toast;

final class Audioplayer_1578287409_6fc2f0c4b1_30b21d17af$19 implements Runnable
{
  final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;
  Audioplayer_1578287409_6fc2f0c4b1_30b21d17af$19(Audioplayer_1578288887_9ad62105b1_b659d260cc owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    toast.show();
  }
}
