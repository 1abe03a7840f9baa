package com.lantavel.mariahcarey.christmas;

/**
 * Fills the owner's track fields from the looked-up info, then shows dialog 2.
 */
final class Audioplayer_1578293420_cfa6c5c524_6518751b96$17 implements InfoCallback {
	final Audioplayer_1578293420_cfa6c5c524_6518751b96 owner;
	final AudioItem item;

	Audioplayer_1578293420_cfa6c5c524_6518751b96$17(Audioplayer_1578293420_cfa6c5c524_6518751b96 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		Audioplayer_1578293420_cfa6c5c524_6518751b96.access$5300(this.owner);
		this.owner.trackTitle = this.item.title;
		// A null info blanks artist, album and composer, so the previous track's values do not
		// carry over.
		if(info != null) {
			this.owner.trackArtist = info.artist;
			this.owner.trackAlbum = info.album;
			this.owner.trackComposer = info.composer;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackComposer = "";
		}

		this.owner.trackExtra = "";
		this.owner.trackUrl = this.item.url;
		Audioplayer_1578293420_cfa6c5c524_6518751b96.access$5100(this.owner);
		// dialogReady is set before showDialog(2) is called.
		this.owner.dialogReady = true;
		Audioplayer_1578293420_cfa6c5c524_6518751b96.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
