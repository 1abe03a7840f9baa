package com.lantavel.mariahcarey.christmas;

import android.widget.Toast;

final class Audioplayer_1578287167_228f9ca33a_dd720d9a4c$InfoErrorToast implements Runnable {
	final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;

	Audioplayer_1578287167_228f9ca33a_dd720d9a4c$InfoErrorToast(
			Audioplayer_1578288887_9ad62105b1_b659d260cc audioplayer) {
		this.owner = audioplayer;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Dialog 3 is removed first so the toast is not shown
		// behind it.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
