/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, using only its
 * owner as context.
 */
package com.lantavel.mariahcarey.christmas;

import android.widget.Toast;

final class AudioPlayerActivity$19 implements Runnable
{
    final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;

    AudioPlayerActivity$19(final Audioplayer_1578288887_9ad62105b1_b659d260cc owner1)
    {
        owner = owner1;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
