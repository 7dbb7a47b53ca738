/*
 * Delivers the outcome of a metadata fetch for one AudioItem to the owning activity. A load goes
 * to the static showTrackInfo with the activity and the item, and an error with code -3 or -1 is
 * kept in lastBadHtml.
 */
package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577710577_dd0c57d073DownloadListener implements TrackInfoFetcher.LoadListener {
	final Audioplayer_1577710577_dd0c57d073 activity;
	final AudioItem item;

	Audioplayer_1577710577_dd0c57d073DownloadListener(Audioplayer_1577710577_dd0c57d073 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata)
	{
		Audioplayer_1577710577_dd0c57d073.showTrackInfo(activity, item, metadata);
	}

	@Override
	public final void onError(String response, int errorCode)
	{
		if ((-3 == errorCode) || (-1 == errorCode))
			activity.lastBadHtml = response;
	}
}
