package com.mivorio.dev127586.app1073609;

/**
 * Passes a stream status on to the owner together with the AudioItem captured at construction.
 */
final class Audioplayer_1617741871_edbca31f76DownloadListener	implements	TrackInfoFetcher.LoadListener
{
	//	Variable	===============================================================
	final Audioplayer_1617741871_edbca31f76	owner;
	final AudioItem	item;
	
	//	Constructor	===============================================================
	Audioplayer_1617741871_edbca31f76DownloadListener(Audioplayer_1617741871_edbca31f76 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	//	Interface TrackInfoFetcher.LoadListener	==========================================
	@Override
	public final void		onLoaded(TrackMetadata result)
	{
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void		onError(String html, int code)
	{
		// Only codes -3 and -1 keep the returned html in owner.lastBadHtml; all other codes are
		// ignored.
		if	(code == -3 || code == -1)
			owner.lastBadHtml = html;
	}
}
