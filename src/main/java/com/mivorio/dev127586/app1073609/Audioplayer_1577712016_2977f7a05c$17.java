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
		Audioplayer_1577712016_2977f7a05c.clearTrackInfo(this$0);
		this$0.itemTitle = item.title;
		// A null trackInfo blanks artist, album and genre. The year is always blanked.
		if (trackInfo != null)
		{
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackGenre = trackInfo.genre;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackYear = "";
		this$0.itemUrl = item.url;
		Audioplayer_1577712016_2977f7a05c.updateViews(this$0);
		// infoReady is set after the views update, and here resetPlaybackUi runs after it.
		this$0.infoReady = true;
		Audioplayer_1577712016_2977f7a05c.resetPlaybackUi(this$0);
		this$0.showDialog(2);
	}
}
