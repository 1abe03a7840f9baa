package com.lantavel.mariahcarey.christmas;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast. The info fields and infoDialogRequested are left untouched.
 */
final class Audioplayer_1578296806_c9c86d2fa7_7c795a0f79$19 implements java.lang.Runnable {
    final com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc owner;

    Audioplayer_1578296806_c9c86d2fa7_7c795a0f79$19(com.lantavel.mariahcarey.christmas.Audioplayer_1578288887_9ad62105b1_b659d260cc owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
