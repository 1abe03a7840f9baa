/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.lantavel.mariahcarey.christmas;

import android.widget.Toast;

final class Audioplayer_1578293941_4d25b2d21c_287bbb9e8f$19
    implements Runnable
{

    final Audioplayer_1578288887_9ad62105b1_b659d260cc activity;

    Audioplayer_1578293941_4d25b2d21c_287bbb9e8f$19(Audioplayer_1578288887_9ad62105b1_b659d260cc activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
