package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578297213_f036ffab22_ef315b6fa4$17 implements InfoCallback {
	
	final Audioplayer_1578288887_9ad62105b1_b659d260cc outer;
	
	final AudioItem item;
	
	Audioplayer_1578297213_f036ffab22_ef315b6fa4$17(final Audioplayer_1578288887_9ad62105b1_b659d260cc paramAudioPlayer, final AudioItem paramAudioItem) {
		this.outer = paramAudioPlayer;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo paramTrackInfo) {
		// Runs in this exact order: the info fields are set, then updateInfoDialog, then infoDialogRequested, then
		// refreshInfoState, then dialog 2 is shown.
		this.outer.removeDialog(3);
		Audioplayer_1578288887_9ad62105b1_b659d260cc.resetInfoDialog(this.outer);
		this.outer.infoTitle = this.item.title;
		// With no track info, artist, album and year are blanked. Title and path still come from
		// the item.
		if (paramTrackInfo != null) {
			this.outer.infoArtist = paramTrackInfo.artist;
			this.outer.infoAlbum = paramTrackInfo.album;
			this.outer.infoYear = paramTrackInfo.year;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoComment = "";
		this.outer.infoPath = this.item.path;
		Audioplayer_1578288887_9ad62105b1_b659d260cc.updateInfoDialog(this.outer);
		this.outer.infoDialogRequested = true;
		Audioplayer_1578288887_9ad62105b1_b659d260cc.refreshInfoState(this.outer);
		this.outer.showDialog(2);
	}
}
