/*
 * Closes dialog 3 and tells the user, with a long toast, that track info could not be got.
 */
package com.lantavel.mariahcarey.christmas;

import android.widget.Toast;

final class Audioplayer_1578297213_f036ffab22_ef315b6fa4$19 implements Runnable {
	
	final Audioplayer_1578288887_9ad62105b1_b659d260cc outer;
	
	Audioplayer_1578297213_f036ffab22_ef315b6fa4$19(final Audioplayer_1578288887_9ad62105b1_b659d260cc paramAudioPlayer) {
		this.outer = paramAudioPlayer;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
