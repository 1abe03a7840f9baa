package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578297213_f036ffab22_ef315b6fa4$18 implements Runnable {
	
	final Audioplayer_1578297213_f036ffab22_ef315b6fa4 outer;
	
	final AudioItem item;
	
	Audioplayer_1578297213_f036ffab22_ef315b6fa4$18(final Audioplayer_1578297213_f036ffab22_ef315b6fa4 paramAudioPlayer, final AudioItem paramAudioItem) {
		this.outer = paramAudioPlayer;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void run() {
		// Fills the same fields as a null TrackInfo in the InfoCallback, but setButtons runs here
		// before infoLoaded becomes true.
		this.outer.removeDialog(3);
		this.outer.setToggleButtonEnabled();
		this.outer.setButtons();
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoUrl = this.item.url;
		this.outer.setUiText();
		this.outer.infoLoaded = true;
		this.outer.showDialog(2);
	}
}
