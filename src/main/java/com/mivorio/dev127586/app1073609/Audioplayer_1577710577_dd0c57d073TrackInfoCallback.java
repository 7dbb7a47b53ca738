/*
 * Fills the owner's track-info fields for one AudioItem from a fetched TrackInfo, then opens
 * dialog 2, after closing dialog 3 and clearing the track-info task.
 */
package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577710577_dd0c57d073TrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1577710577_dd0c57d073 activity;
	final AudioItem item;

	Audioplayer_1577710577_dd0c57d073TrackInfoCallback(Audioplayer_1577710577_dd0c57d073 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Audioplayer_1577710577_dd0c57d073.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year as "" rather than
		// null.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audioplayer_1577710577_dd0c57d073.prepareTrackInfoDialog(activity);
		activity.showingTrackInfo = true;
		// clearPendingTrackItem runs after showingTrackInfo is set and just before showDialog(2).
		Audioplayer_1577710577_dd0c57d073.clearPendingTrackItem(activity);
		activity.showDialog(2);
	}
}
