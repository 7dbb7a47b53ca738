/*
 * Passes a track-info load's result for one AudioItem back to its Audio627203 screen.
 */
package com.mivorio.dev127586.app1073609;

final class Audio627203DownloadListener implements TrackInfoFetcher.LoadListener {
    final Audio627203 owner;
    final AudioItem item;

    Audio627203DownloadListener(Audio627203 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        Audio627203.showTrackInfo(owner, item, metadata);
    }

    @Override
    public final void onError(String data, int statusCode) {
        // Only codes -3 and -1 store the response text; any other code leaves lastBadHtml
        // unchanged.
        if ((statusCode == -3) || (statusCode == -1)) {
            this.owner.lastBadHtml = data;
        }
    }
}
