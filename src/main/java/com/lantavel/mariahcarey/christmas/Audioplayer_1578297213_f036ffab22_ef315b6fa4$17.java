package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578297213_f036ffab22_ef315b6fa4$17 implements InfoCallback {
	
	final Audioplayer_1578297213_f036ffab22_ef315b6fa4 outer;
	
	final AudioItem item;
	
	Audioplayer_1578297213_f036ffab22_ef315b6fa4$17(final Audioplayer_1578297213_f036ffab22_ef315b6fa4 paramAudioPlayer, final AudioItem paramAudioItem) {
		this.outer = paramAudioPlayer;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void onInfo(final TrackInfo paramTrackInfo) {
		// Runs in this exact order: the info fields are set, then setUiText, then infoLoaded, then
		// setButtons, then dialog 2 is shown.
		this.outer.removeDialog(3);
		this.outer.setToggleButtonEnabled();
		this.outer.infoTitle = this.item.title;
		// With no track info, artist, album and genre are blanked. Title and URL still come from
		// the item.
		if (paramTrackInfo != null) {
			this.outer.infoArtist = paramTrackInfo.artist;
			this.outer.infoAlbum = paramTrackInfo.album;
			this.outer.infoGenre = paramTrackInfo.genre;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
		this.outer.infoComment = "";
		this.outer.infoUrl = this.item.url;
		this.outer.setUiText();
		this.outer.infoLoaded = true;
		this.outer.setButtons();
		this.outer.showDialog(2);
	}
}
