package com.lantavel.mariahcarey.christmas;

final class Audioplayer_1578287167_228f9ca33a_dd720d9a4c$ApplyItemRunnable implements Runnable {
	final Audioplayer_1578287167_228f9ca33a_dd720d9a4c owner;
	final AudioItem item;

	Audioplayer_1578287167_228f9ca33a_dd720d9a4c$ApplyItemRunnable(
			Audioplayer_1578287167_228f9ca33a_dd720d9a4c audioplayer,
			AudioItem audioItem) {
		this.owner = audioplayer;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audioplayer_1578287167_228f9ca33a_dd720d9a4c.access$5300(this.owner);
		Audioplayer_1578287167_228f9ca33a_dd720d9a4c.access$5500(this.owner);
		this.owner.detailName = this.item.name;
		this.owner.detailPrimary = "";
		this.owner.detailSecondary = "";
		this.owner.detailExtra = "";
		this.owner.detailNote = "";
		this.owner.detailLocation = this.item.location;
		Audioplayer_1578287167_228f9ca33a_dd720d9a4c.access$5100(this.owner);
		this.owner.detailsShown = true;
		this.owner.showDialog(2);
	}
}
