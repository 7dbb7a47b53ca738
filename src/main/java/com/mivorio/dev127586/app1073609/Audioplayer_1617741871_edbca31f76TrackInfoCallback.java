/*
 * Shows fetched TrackInfo for one AudioItem in dialog 2. It closes dialog 3, resets the owner's
 * track info, and fills the title and description from the item and the rest from tinfo. It then
 * updates the views and opens the dialog.
 */
package com.mivorio.dev127586.app1073609;

final class Audioplayer_1617741871_edbca31f76TrackInfoCallback	implements	TrackInfoCallback
{
	//	Variable	===============================================================
	final Audioplayer_1617741871_edbca31f76	owner;
	final AudioItem	item;
	
	//	Constructor	===============================================================
	Audioplayer_1617741871_edbca31f76TrackInfoCallback(Audioplayer_1617741871_edbca31f76 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	//	Interface TrackInfoCallback	===========================================
	@Override
	public final void		onTrackInfo(TrackInfo tinfo)
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// When tinfo is null, artist, album and year become "", so the dialog opens with only the
		// title and description.
		if	(tinfo != null)
		{
			owner.trackInfoArtist = tinfo.artist;
			owner.trackInfoAlbum = tinfo.album;
			owner.trackInfoYear = tinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// showingTrackInfo is set after the views update and before prepareTrackInfoDialog and
		// showDialog(2).
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
