package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578287167_228f9ca33a_dd720d9a4c$ItemInfoCallback implements InfoCallback {
	final Audioplayer_1578287167_228f9ca33a_dd720d9a4c owner;
	final AudioItem item;

	Audioplayer_1578287167_228f9ca33a_dd720d9a4c$ItemInfoCallback(
			Audioplayer_1578287167_228f9ca33a_dd720d9a4c audioplayer,
			AudioItem audioItem) {
		this.owner = audioplayer;
		this.item = audioItem;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Audioplayer_1578287167_228f9ca33a_dd720d9a4c.access$5300(this.owner);
		this.owner.detailName = this.item.name;

		if (trackInfo != null) {
			this.owner.detailPrimary = trackInfo.primary;
			this.owner.detailSecondary = trackInfo.secondary;
			this.owner.detailExtra = trackInfo.extra;
		} else {
			this.owner.detailPrimary = "";
			this.owner.detailSecondary = "";
			this.owner.detailExtra = "";
		}
		this.owner.detailNote = "";
		this.owner.detailLocation = this.item.location;

		Audioplayer_1578287167_228f9ca33a_dd720d9a4c.access$5100(this.owner);
		this.owner.detailsShown = true;
		Audioplayer_1578287167_228f9ca33a_dd720d9a4c.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
