package com.lantavel.mariahcarey.christmas;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final AudioplayerActivity outer;

    AudioplayerActivity$19(AudioplayerActivity audioplayer)
    {
        outer = audioplayer;
    }
}
