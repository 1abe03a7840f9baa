/*
 * Binds one owner and one AudioItem to the downloader's callback interface. Results go to the
 * owner class's static handler together with both references. Accepted status messages are written
 * to the owner's downloadError field.
 */
package com.lantavel.mariahcarey.christmas;

/**
 * Forwards download results for one item to owner; error messages with codes other than -3 or -1
 * are dropped.
 */
final class TrackDownloadCallback implements Downloader.AudioCallback {
	final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;
	final AudioItem item;
	
	TrackDownloadCallback(Audioplayer_1578288887_9ad62105b1_b659d260cc owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		Audioplayer_1578288887_9ad62105b1_b659d260cc.handleDownloadResult(owner, item, result);
	}
	
	@Override
	public final void onStatus(String message, int code) {
		// only codes -3 and -1 keep the message
		if (code == -3 || 
		    code == -1)  {						    	
			// Each accepted message replaces the one stored before it.
			owner.downloadError = message;
		}
	}
}
