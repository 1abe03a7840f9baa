/*
 * The fields are written in a fixed order: dialog 3 is removed and the dialog reset before title,
 * path and blanks are set, and updateInfoDialog runs only after all of them.
 */
package com.lantavel.mariahcarey.christmas;

/**
 * Used when no track info is available. It blanks every detail field except title and path, then
 * shows dialog 2.
 */
final class Audioplayer_1578293420_cfa6c5c524_6518751b96$18 implements Runnable {
	final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;
	final AudioItem item;

	Audioplayer_1578293420_cfa6c5c524_6518751b96$18(Audioplayer_1578288887_9ad62105b1_b659d260cc owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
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
		// The request flag is raised before refreshInfoState and showDialog(2) run, the same order
		// the track-info callback uses.
		this.owner.infoDialogRequested = true;
		Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(this.owner);
		this.owner.showDialog(2);
	}
}
