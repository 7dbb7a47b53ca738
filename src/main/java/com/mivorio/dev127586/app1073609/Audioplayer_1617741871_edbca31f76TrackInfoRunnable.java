package com.mivorio.dev127586.app1073609;

/**
 * Shows the item's own title and description with every other field blank. Unlike the
 * TrackInfoCallback, prepareTrackInfoDialog runs before the fields are filled.
 */
final class Audioplayer_1617741871_edbca31f76TrackInfoRunnable	implements	Runnable
{
	//	Variable	===============================================================
	final Audioplayer_1617741871_edbca31f76	owner;
	final AudioItem	item;
	
	//	Constructor	===============================================================
	Audioplayer_1617741871_edbca31f76TrackInfoRunnable(Audioplayer_1617741871_edbca31f76 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	//	Interface Runnable	=======================================================
	@Override
	public final void		run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
