package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577712016_2977f7a05cDownloadListener implements TrackInfoFetcher.LoadListener
{

	final AudioItem item;
	final Audioplayer_1577712016_2977f7a05c activity;
	
	Audioplayer_1577712016_2977f7a05cDownloadListener(Audioplayer_1577712016_2977f7a05c audioplayer_1577712016_2977f7a05c, AudioItem audioitem)
	{
		activity = audioplayer_1577712016_2977f7a05c;
		item = audioitem;
	}

	@Override
	public final void onLoaded(TrackMetadata trackMetadata)
	{
		activity.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String url, int returnCode)
	{
		// Only result codes -3 and -1 store the url in lastBadHtml. Any other code leaves it
		// unchanged.
		if (returnCode == -3 || returnCode == -1)
			activity.lastBadHtml = url;
	}
}
