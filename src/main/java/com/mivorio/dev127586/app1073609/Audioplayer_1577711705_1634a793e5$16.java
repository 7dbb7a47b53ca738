package com.mivorio.dev127586.app1073609;

/**
 * One listener per AudioItem; fetched metadata goes to access$3300 along with that item.
 */
final class Audioplayer_1577711705_1634a793e5$16 implements TrackInfoFetcher.LoadListener {

    final Audioplayer_1577711705_1634a793e5 this$0;

    private final AudioItem item;

    Audioplayer_1577711705_1634a793e5$16(Audioplayer_1577711705_1634a793e5 audioplayer_1577711705_1634a793e5, AudioItem audioitem)
    {
        this.this$0 = audioplayer_1577711705_1634a793e5;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        Audioplayer_1577711705_1634a793e5.access$3300(this.this$0, this.item, trackmetadata);
    }

    @Override
    public final void onTrackError(String s, int i)
    {
        // Only codes -3 and -1 store the message; other codes leave trackInfoError unchanged.
        if (i == -3 || i == -1)
        {
            this$0.trackInfoError = s;
        }
    }
}
