package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577709440_5a779ebba9$16 implements TrackInfoFetcher.LoadListener {
    final /* synthetic */ Audioplayer_1577709440_5a779ebba9 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1577709440_5a779ebba9$16(Audioplayer_1577709440_5a779ebba9 audioplayer_1577709440_5a779ebba9, AudioItem audioItem) {
        this.this$0 = audioplayer_1577709440_5a779ebba9;
        this.val$item = audioItem;
    }

    /**
     * Shows the fetched metadata for the item captured at construction.
     */
    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.val$item, trackMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        // Only failure codes -3 and -1 keep the returned text in lastBadHtml; all other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
