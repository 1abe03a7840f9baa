/*
 * Fills the owner's track-info fields from an AudioItem alone, with title and path from the item
 * and artist, album, year and comment empty, then shows dialog 2. Dialog 3 is removed and the info
 * state reset first, and infoDialogRequested is set before refreshInfoState runs.
 */
package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578287167_228f9ca33a_dd720d9a4c$ApplyItemRunnable implements Runnable {
	final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;
	final AudioItem item;

	Audioplayer_1578287167_228f9ca33a_dd720d9a4c$ApplyItemRunnable(
			Audioplayer_1578288887_9ad62105b1_b659d260cc audioplayer,
			AudioItem audioItem) {
		this.owner = audioplayer;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(this.owner);
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoYear = "";
		this.owner.infoComment = "";
		this.owner.infoPath = this.item.path;
		Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(this.owner);
		this.owner.infoDialogRequested = true;
		Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(this.owner);
		this.owner.showDialog(2);
	}
}
