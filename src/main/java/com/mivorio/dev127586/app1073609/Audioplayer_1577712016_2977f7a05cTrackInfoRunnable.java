package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577712016_2977f7a05cTrackInfoRunnable
	implements Runnable
{

	final AudioItem item;
	final Audioplayer_1577712016_2977f7a05c activity;
	
	Audioplayer_1577712016_2977f7a05cTrackInfoRunnable(Audioplayer_1577712016_2977f7a05c audioplayer_1577712016_2977f7a05c, AudioItem audioitem)
	{
		activity = audioplayer_1577712016_2977f7a05c;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		// This is the fallback with no metadata: title and description come from the item, and the
		// other fields are blanked. prepareTrackInfoDialog runs before the views update.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
