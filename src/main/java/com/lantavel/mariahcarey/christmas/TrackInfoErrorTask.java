/*
 * When run, removes the activity's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.lantavel.mariahcarey.christmas;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1578288887_9ad62105b1_b659d260cc activity;

    TrackInfoErrorTask(Audioplayer_1578288887_9ad62105b1_b659d260cc activity) {
        super();

        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed here, as the success paths also do before showing their result.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
