package com.lantavel.mariahcarey.christmas;

/**
 * Shows the details dialog with only title and artist URL; the other fields are cleared so values
 * from an earlier track do not appear.
 */
final class ShowDetailsRunnable implements Runnable {
	final Audioplayer_1578288211_3a255e55cb_5f05f74e72 owner;
	final AudioItem item;
	
	ShowDetailsRunnable(Audioplayer_1578288211_3a255e55cb_5f05f74e72 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
		
	@Override
	public final void run() {
		// dialog 3 is shown while track info is fetched
		owner.removeDialog(3);
		owner.hideToolbar();
		owner.updateToolbarButtons();
		owner.trackTitle = item.title;
		owner.trackPublished = "";
		owner.trackSubTitle = "";
		owner.trackPurchaseUrl = "";
		owner.trackInfo = "";
		owner.trackArtistUrl = item.artistUrl;
		owner.createTrackDetailsDialog();

		owner.showingTrackDetails = true;
		// dialog 2 shows the track details
		owner.showDialog(2);
	}
}
