package com.lantavel.mariahcarey.christmas;

/**
 * Fills the owner's track fields from the looked-up info, then shows dialog 2.
 */
final class Audioplayer_1578293420_cfa6c5c524_6518751b96$17 implements InfoCallback {
	final Audioplayer_1578288887_9ad62105b1_b659d260cc owner;
	final AudioItem item;

	Audioplayer_1578293420_cfa6c5c524_6518751b96$17(Audioplayer_1578288887_9ad62105b1_b659d260cc owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(this.owner);
		this.owner.infoTitle = this.item.title;
		// A null info blanks artist, album and year, so the previous track's values do not
		// carry over.
		if(info != null) {
			this.owner.infoArtist = info.artist;
			this.owner.infoAlbum = info.album;
			this.owner.infoYear = info.year;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoYear = "";
		}

		this.owner.infoComment = "";
		this.owner.infoPath = this.item.path;
		Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(this.owner);
		// infoDialogRequested is set before showDialog(2) is called.
		this.owner.infoDialogRequested = true;
		Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(this.owner);
		this.owner.showDialog(2);
	}
}
