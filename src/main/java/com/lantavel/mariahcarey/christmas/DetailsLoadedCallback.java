package com.lantavel.mariahcarey.christmas;

final class DetailsLoadedCallback implements InfoCallback {
	final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;
	final AudioItem item;
	
	DetailsLoadedCallback(Audioplayer_1578288887_9ad62105b1_b659d260cc owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3 is shown while track info is fetched
		owner.removeDialog(3);
		Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(owner);
		owner.infoTitle = item.title;
		// A null trackInfo blanks artist, album and year rather than keeping values
		// from an earlier track.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoPath = item.path;
		// All track fields are assigned before the info dialog is updated and shown.
		Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(owner);
							
		owner.infoDialogRequested = true;
		Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(owner);
		// dialog 2 shows the track details
		owner.showDialog(2);
	}
}
