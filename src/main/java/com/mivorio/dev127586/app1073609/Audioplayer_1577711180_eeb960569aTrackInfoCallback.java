/*
 * Copies fetched TrackInfo for one AudioItem into the owner's fields and shows it in dialog 2.
 * Dialog 3 is closed, the old info is reset, and the title and description come from the item.
 */
package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577711180_eeb960569aTrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1577711180_eeb960569a audioplayer;
	final AudioItem item;
	
	Audioplayer_1577711180_eeb960569aTrackInfoCallback(Audioplayer_1577711180_eeb960569a audio, AudioItem item) {
		audioplayer = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo (TrackInfo track) {
		audioplayer.removeDialog(3);
		audioplayer.resetTrackInfo();
		audioplayer.trackInfoTitle = item.title;
		
		// When track is null, artist, album and year become "", so the dialog still opens with the
		// item's title.
		if (track != null) {
			audioplayer.trackInfoArtist = track.artist;
			audioplayer.trackInfoAlbum = track.album;
			audioplayer.trackInfoYear = track.year;
		} else {
			audioplayer.trackInfoArtist = "";
			audioplayer.trackInfoAlbum = "";
			audioplayer.trackInfoYear = "";
		}
		
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		// The views are updated before the dialog is prepared and shown.
		audioplayer.updateTrackInfoViews();
		audioplayer.showingTrackInfo = true;
        audioplayer.prepareTrackInfoDialog();
        
        audioplayer.showDialog(2);
	}
}
