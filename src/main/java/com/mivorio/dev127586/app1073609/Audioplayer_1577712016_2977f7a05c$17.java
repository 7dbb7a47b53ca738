package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577712016_2977f7a05c$17 implements TrackInfoCallback
{

	final AudioItem item;
	final Audioplayer_1577712016_2977f7a05c this$0;
	
	Audioplayer_1577712016_2977f7a05c$17(Audioplayer_1577712016_2977f7a05c audioplayer_1577712016_2977f7a05c, AudioItem audioitem)
	{
		this$0 = audioplayer_1577712016_2977f7a05c;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year. The shoutcast text is always blanked.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		// showingTrackInfo is set after the views update, and here prepareTrackInfoDialog runs after
		// it.
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
