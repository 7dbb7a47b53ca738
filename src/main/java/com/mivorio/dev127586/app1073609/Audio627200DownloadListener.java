/*
 * Listener for one AudioItem's track-info fetch. A successful load hands the metadata to the
 * activity for display. Errors with code -3 or -1 store the returned string in lastBadHtml.
 */
package com.mivorio.dev127586.app1073609;

/**
 * Passes the stream status for one AudioItem back to Audio627200.
 */
final class Audio627200DownloadListener implements TrackInfoFetcher.LoadListener
{
    final Audio627200 activity;
    final AudioItem item;

    Audio627200DownloadListener(Audio627200 audio627200, AudioItem audioitem)
    {
        activity = audio627200;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Error codes other than -3 and -1 are ignored.
        if (i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
        }
    }
}
