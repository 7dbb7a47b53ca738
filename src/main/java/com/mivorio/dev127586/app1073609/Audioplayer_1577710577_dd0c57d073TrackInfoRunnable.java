package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577710577_dd0c57d073TrackInfoRunnable implements Runnable {
	final Audioplayer_1577710577_dd0c57d073 activity;
	final AudioItem item;

	Audioplayer_1577710577_dd0c57d073TrackInfoRunnable(Audioplayer_1577710577_dd0c57d073 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audioplayer_1577710577_dd0c57d073.clearTrackInfoTask(activity);
		// Same steps as the no-info path of the TrackInfoCallback, but clearPendingTrackItem runs
		// before the fields are assigned and before showingTrackInfo is set.
		Audioplayer_1577710577_dd0c57d073.clearPendingTrackItem(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audioplayer_1577710577_dd0c57d073.prepareTrackInfoDialog(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
