/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.lantavel.mariahcarey.christmas;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1578288887_9ad62105b1_b659d260cc outer;

    AudioplayerActivity$19(Audioplayer_1578288887_9ad62105b1_b659d260cc audioplayer)
    {
        // The player serves as both the toast's context and the dialog's owner.
        outer = audioplayer;
    }
}
