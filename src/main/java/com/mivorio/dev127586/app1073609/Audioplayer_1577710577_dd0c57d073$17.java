package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577710577_dd0c57d073$17 implements TrackInfoCallback {
	final Audioplayer_1577710577_dd0c57d073 this$0;
	final AudioItem val$item;

	Audioplayer_1577710577_dd0c57d073$17(Audioplayer_1577710577_dd0c57d073 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Audioplayer_1577710577_dd0c57d073.clearTrackInfoTask(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null trackInfo blanks artist, album and year, so nothing from an earlier track is
		// shown.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared, whether or not trackInfo was found.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audioplayer_1577710577_dd0c57d073.prepareTrackInfoDialog(this$0);
		// Set after all track-info fields are assigned, just before dialog 2 is shown.
		this$0.showingTrackInfo = true;
		Audioplayer_1577710577_dd0c57d073.clearPendingTrackItem(this$0);
		this$0.showDialog(2);
	}
}
