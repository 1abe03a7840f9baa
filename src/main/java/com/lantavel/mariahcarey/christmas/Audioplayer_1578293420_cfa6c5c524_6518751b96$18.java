package com.lantavel.mariahcarey.christmas;

/**
 * Used when no track info is available. It blanks every detail field except title and URL, then
 * shows dialog 2.
 */
final class Audioplayer_1578293420_cfa6c5c524_6518751b96$18 implements Runnable {
	final Audioplayer_1578293420_cfa6c5c524_6518751b96 owner;
	final AudioItem item;

	Audioplayer_1578293420_cfa6c5c524_6518751b96$18(Audioplayer_1578293420_cfa6c5c524_6518751b96 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audioplayer_1578293420_cfa6c5c524_6518751b96.access$5300(this.owner);
		Audioplayer_1578293420_cfa6c5c524_6518751b96.access$5500(this.owner);
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackComposer = "";
		this.owner.trackExtra = "";
		this.owner.trackUrl = this.item.url;
		Audioplayer_1578293420_cfa6c5c524_6518751b96.access$5100(this.owner);
		this.owner.dialogReady = true;
		this.owner.showDialog(2);
	}
}
