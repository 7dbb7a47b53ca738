/*
 * Opens dialog 2 for an item without fetched metadata. After dialog 3 is removed and the state is
 * reset, the dialog is prepared, the fields are filled from the item with the rest left blank, and
 * the views refresh.
 */
package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577711180_eeb960569aTrackInfoRunnable implements Runnable {
	final Audioplayer_1577711180_eeb960569a audioplayer;
	final AudioItem item;
	
	Audioplayer_1577711180_eeb960569aTrackInfoRunnable(Audioplayer_1577711180_eeb960569a audio, AudioItem item) {
		audioplayer = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
        audioplayer.resetTrackInfo();
        audioplayer.prepareTrackInfoDialog();
        audioplayer.trackInfoTitle = item.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;
        audioplayer.updateTrackInfoViews();
        // Set only once the views show the new values, right before showDialog(2).
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
	}
}
