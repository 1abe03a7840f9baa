package com.lantavel.mariahcarey.christmas;

/**
 * Routes download results to the owning activity.
 */
final class Audioplayer_1578293420_cfa6c5c524_6518751b96$16 implements Downloader.DownloadListener {
	final Audioplayer_1578293420_cfa6c5c524_6518751b96 owner;
	final AudioItem item;

	Audioplayer_1578293420_cfa6c5c524_6518751b96$16(Audioplayer_1578293420_cfa6c5c524_6518751b96 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackResult(TrackResult result) {
		Audioplayer_1578293420_cfa6c5c524_6518751b96.access$3300(this.owner, this.item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 record the message. Other error codes are ignored.
		if(code == -3 || code == -1) {
			this.owner.errorMessage = message;
		}

	}
}
