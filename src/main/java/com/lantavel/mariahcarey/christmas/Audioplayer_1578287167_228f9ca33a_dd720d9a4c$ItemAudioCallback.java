/*
 * Download callback bound to one AudioItem: onResult hands the item and result to the owner's
 * static handleDownloadResult, and onStatus records messages as the owner's downloadError.
 */
package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578287167_228f9ca33a_dd720d9a4c$ItemAudioCallback implements Downloader.AudioCallback {
	final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;
	final AudioItem item;

	Audioplayer_1578287167_228f9ca33a_dd720d9a4c$ItemAudioCallback(
			Audioplayer_1578288887_9ad62105b1_b659d260cc audioplayer,
			AudioItem audioItem) {
		this.owner = audioplayer;
		this.item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {
		Audioplayer_1578288887_9ad62105b1_b659d260cc.handleDownloadResult(this.owner,
				this.item, downloadResult);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 are kept; any other code is ignored, and a later matching code
		// overwrites the earlier message.
		if ((code == -3) || (code == -1))
			this.owner.downloadError = message;
	}
}
