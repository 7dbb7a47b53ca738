/*
 * Passes a metadata fetch result for the AudioItem captured at construction to the owning
 * activity. A load is shown through showTrackInfo, and an error with status -3 or -1 stores its
 * string in lastBadHtml.
 */
package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577711180_eeb960569aDownloadListener implements TrackInfoFetcher.LoadListener {
    final Audioplayer_1577711180_eeb960569a audioplayer;
	final AudioItem item;
	
	Audioplayer_1577711180_eeb960569aDownloadListener(Audioplayer_1577711180_eeb960569a print, AudioItem item) {
		audioplayer = print;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackMetadata trackMetadata){
		audioplayer.showTrackInfo(item, trackMetadata);
	}
	
	@Override
	public final void onError(String url, int status) {
		if ((status == -3) || (status == -1))
        {
            audioplayer.lastBadHtml = url;
        }
	}
}
