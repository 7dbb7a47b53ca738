/*
 * Routes the result of a metadata fetch for one AudioItem back to the owning activity: a load goes
 * to showTrackInfo, and an error can only record its text.
 */
package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577709440_5a779ebba9DownloadListener implements TrackInfoFetcher.LoadListener {
    final Audioplayer_1577709440_5a779ebba9 activity;
    final AudioItem item;

    Audioplayer_1577709440_5a779ebba9DownloadListener(Audioplayer_1577709440_5a779ebba9 audioplayer_1577709440_5a779ebba9, AudioItem audioItem) {
        this.activity = audioplayer_1577709440_5a779ebba9;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        // Codes other than -3 and -1 are dropped, so lastBadHtml keeps its previous value.
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = str;
        }
    }
}
