/*
 * Download callback bound to one player and one audio item: results go to the player's static
 * handleDownloadResult together with that player and item, and status messages are kept in the
 * player's downloadError for the two error codes checked.
 */
package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578297213_f036ffab22_ef315b6fa4$16 implements Downloader.AudioCallback {
	
	final Audioplayer_1578288887_9ad62105b1_b659d260cc outer;
	
	final AudioItem item;
	
	Audioplayer_1578297213_f036ffab22_ef315b6fa4$16(final Audioplayer_1578288887_9ad62105b1_b659d260cc paramAudioPlayer, final AudioItem paramAudioItem) {
		this.outer = paramAudioPlayer;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void onResult(final DownloadResult paramDownloadResult) {
		// handleDownloadResult is static, so the player is passed in explicitly.
		Audioplayer_1578288887_9ad62105b1_b659d260cc.handleDownloadResult(this.outer, this.item, paramDownloadResult);
	}
	
	@Override
	public final void onStatus(final String message, final int code) {
		// Only these two codes update downloadError; all other codes are ignored.
		if (code == -3 || code == -1) {
			this.outer.downloadError = message;
		}
	}
}
