/*
 * Receives the result of a track metadata fetch for one item: on success it hands the metadata to
 * the owner's showTrackInfo, and on error it keeps the report text only for status codes -3 and
 * -1.
 */
package com.mivorio.dev127586.app1073609;

final class MetadataDownloadListener
implements TrackInfoFetcher.LoadListener {

    final Audioplayer_1580566072_19732777a1 owner;

        final AudioItem item;

        MetadataDownloadListener(Audioplayer_1580566072_19732777a1 audioplayer_1580566072_19732777a, AudioItem audioitem)
    {
        super();
        owner = audioplayer_1580566072_19732777a;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata result) {
        Audioplayer_1580566072_19732777a1.showTrackInfo(owner, item, result);
    }

    @Override
    public final void onError(String report, int statusCode)
    {
        if (statusCode == -3 || statusCode == -1)
            owner.lastBadHtml = report;
    }

}
