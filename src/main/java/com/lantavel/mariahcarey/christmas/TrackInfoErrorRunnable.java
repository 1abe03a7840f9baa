/*
 * Ends a failed track-info fetch by removing the waiting dialog and showing a long toast saying
 * the info could not be obtained.
 */
package com.lantavel.mariahcarey.christmas;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;
	
	TrackInfoErrorRunnable(Audioplayer_1578288887_9ad62105b1_b659d260cc owner) { 
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// dialog 3 is shown while track info is fetched
		owner.removeDialog(3);				
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
