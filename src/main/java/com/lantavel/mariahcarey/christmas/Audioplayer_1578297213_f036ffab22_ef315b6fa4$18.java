/*
 * Opens info dialog 2 for one audio item using only its title and path, with the other info fields
 * blanked. It first removes dialog 3 and resets the dialog, then sets the fields, updates the
 * dialog, sets infoDialogRequested and refreshes the info state before showing it.
 */
package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578297213_f036ffab22_ef315b6fa4$18 implements Runnable {
	
	final Audioplayer_1578288887_9ad62105b1_b659d260cc outer;
	
	final AudioItem item;
	
	Audioplayer_1578297213_f036ffab22_ef315b6fa4$18(final Audioplayer_1578288887_9ad62105b1_b659d260cc paramAudioPlayer, final AudioItem paramAudioItem) {
		this.outer = paramAudioPlayer;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void run() {
		// Fills the same fields as a null TrackInfo in the InfoCallback.
		this.outer.removeDialog(3);
		Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(this.outer);
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoPath = this.item.path;
		Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(this.outer);
		this.outer.infoDialogRequested = true;
		Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(this.outer);
		// Shown only after infoDialogRequested and refreshInfoState are set.
		this.outer.showDialog(2);
	}
}
