package com.lantavel.mariahcarey.christmas;

/**
 * Forwards download results for one item to owner; error messages with codes other than -3 or -1
 * are dropped.
 */
final class TrackInfoCallback implements AudioDownloader.AudioCallback {
	final Audioplayer_1578288211_3a255e55cb_5f05f74e72 owner;
	final AudioItem item;
	
	TrackInfoCallback(Audioplayer_1578288211_3a255e55cb_5f05f74e72 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void handleTrackResult(DownloadResult result) {
		owner.handleTrackResult(item, result);
	}
	
	@Override
	public final void setErrorMessage(String s, int i) {
		// only codes -3 and -1 keep the message
		if (i == -3 || 
		    i == -1)  {						    	
			owner.errorMessage = s;
		}
	}
}
