/*
 * Removes dialog 3, then shows a long toast saying that the track info could not be obtained.
 */
package com.lantavel.mariahcarey.christmas;

import android.widget.Toast;

final class Audioplayer_1599566224_24190c98a2$19
  implements Runnable
{
  final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;
  
  Audioplayer_1599566224_24190c98a2$19(Audioplayer_1578288887_9ad62105b1_b659d260cc player)
  {
    owner = player;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
