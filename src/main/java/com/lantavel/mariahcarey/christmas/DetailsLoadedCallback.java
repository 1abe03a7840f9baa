package com.lantavel.mariahcarey.christmas;

final class DetailsLoadedCallback implements InfoCallback {
	final Audioplayer_1578288211_3a255e55cb_5f05f74e72 owner;
	final AudioItem item;
	
	DetailsLoadedCallback(Audioplayer_1578288211_3a255e55cb_5f05f74e72 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDetailsLoaded(TrackInfo trackInfo) {
		// dialog 3 is shown while track info is fetched
		owner.removeDialog(3);
		owner.hideToolbar();
		owner.trackTitle = item.title;
		// A null trackInfo blanks published, subtitle and purchase URL rather than keeping values
		// from an earlier track.
		if (trackInfo != null) {
			owner.trackPublished = trackInfo.published;
			owner.trackSubTitle = trackInfo.subTitle;
			owner.trackPurchaseUrl = trackInfo.purchaseUrl;
		} else {
			owner.trackPublished = "";
			owner.trackSubTitle = "";
			owner.trackPurchaseUrl = "";
		}
		owner.trackInfo = "";
		owner.trackArtistUrl = item.artistUrl;
		// All track fields are assigned before the details dialog is created and shown.
		owner.createTrackDetailsDialog();
							
		owner.showingTrackDetails = true;
		owner.updateToolbarButtons();
		// dialog 2 shows the track details
		owner.showDialog(2);
	}
}
