/*
 * Reports a failed track-info lookup, with the owner as the toast's context and the text taken
 * from the unable_to_get_track_info string resource.
 */
package com.lantavel.mariahcarey.christmas;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast.
 */
final class Audioplayer_1578293420_cfa6c5c524_6518751b96$19 implements Runnable {
	final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;

	Audioplayer_1578293420_cfa6c5c524_6518751b96$19(Audioplayer_1578288887_9ad62105b1_b659d260cc owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
