package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577710577_dd0c57d073$18 implements Runnable {
	final Audioplayer_1577710577_dd0c57d073 this$0;
	final AudioItem val$item;

	Audioplayer_1577710577_dd0c57d073$18(Audioplayer_1577710577_dd0c57d073 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1577710577_dd0c57d073.clearTrackInfoTask(this$0);
		// Same steps as the no-info path of the TrackInfoCallback, but clearPendingTrackItem runs
		// before the fields are assigned and before showingTrackInfo is set.
		Audioplayer_1577710577_dd0c57d073.clearPendingTrackItem(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audioplayer_1577710577_dd0c57d073.prepareTrackInfoDialog(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
