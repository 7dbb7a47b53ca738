package com.mivorio.dev127586.app1073609;

/**
 * One listener per AudioItem; fetched metadata goes to showTrackInfo along with that item.
 */
final class Audioplayer_1577711705_1634a793e5DownloadListener implements TrackInfoFetcher.LoadListener {

    final Audioplayer_1577711705_1634a793e5 activity;

    private final AudioItem item;

    Audioplayer_1577711705_1634a793e5DownloadListener(Audioplayer_1577711705_1634a793e5 audioplayer_1577711705_1634a793e5, AudioItem audioitem)
    {
        this.activity = audioplayer_1577711705_1634a793e5;
        this.item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        this.activity.showTrackInfo(this.item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message; other codes leave lastBadHtml unchanged.
        if (i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
        }
    }
}
