package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577712016_2977f7a05cTrackInfoCallback implements TrackInfoCallback
{

	final AudioItem item;
	final Audioplayer_1577712016_2977f7a05c activity;
	
	Audioplayer_1577712016_2977f7a05cTrackInfoCallback(Audioplayer_1577712016_2977f7a05c audioplayer_1577712016_2977f7a05c, AudioItem audioitem)
	{
		activity = audioplayer_1577712016_2977f7a05c;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year. The shoutcast text is always blanked.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		// showingTrackInfo is set after the views update, and here prepareTrackInfoDialog runs after
		// it.
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
