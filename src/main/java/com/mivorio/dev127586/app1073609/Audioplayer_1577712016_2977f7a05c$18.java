package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577712016_2977f7a05c$18
	implements Runnable
{

	final AudioItem item;
	final Audioplayer_1577712016_2977f7a05c this$0;
	
	Audioplayer_1577712016_2977f7a05c$18(Audioplayer_1577712016_2977f7a05c audioplayer_1577712016_2977f7a05c, AudioItem audioitem)
	{
		this$0 = audioplayer_1577712016_2977f7a05c;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		// This is the fallback with no metadata: title and description come from the item, and the
		// other fields are blanked. prepareTrackInfoDialog runs before the views update.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
