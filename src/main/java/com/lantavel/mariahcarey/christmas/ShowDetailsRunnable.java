package com.lantavel.mariahcarey.christmas;

/**
 * Shows the details dialog with only title and path; the other fields are cleared so values
 * from an earlier track do not appear.
 */
final class ShowDetailsRunnable implements Runnable {
	final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;
	final AudioItem item;
	
	ShowDetailsRunnable(Audioplayer_1578288887_9ad62105b1_b659d260cc owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
		
	@Override
	public final void run() {
		// dialog 3 is shown while track info is fetched
		owner.removeDialog(3);
		Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(owner);

		owner.infoDialogRequested = true;
		Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(owner);
		// dialog 2 shows the track details
		owner.showDialog(2);
	}
}
