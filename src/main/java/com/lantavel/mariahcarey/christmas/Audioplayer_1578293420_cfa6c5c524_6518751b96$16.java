/*
 * Passes a download's final result for one audio item to the owner's static handleDownloadResult,
 * and stores the message of status codes -3 and -1 in the owner's downloadError.
 */
package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578293420_cfa6c5c524_6518751b96$16 implements Downloader.AudioCallback {
	final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;
	final AudioItem item;

	Audioplayer_1578293420_cfa6c5c524_6518751b96$16(Audioplayer_1578288887_9ad62105b1_b659d260cc owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		Audioplayer_1578288887_9ad62105b1_b659d260cc.handleDownloadResult(this.owner, this.item, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Other codes leave downloadError as it was, so an earlier error message stays.
		if(code == -3 || code == -1) {
			this.owner.downloadError = message;
		}

	}
}
