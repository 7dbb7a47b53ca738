/*
 * Passes a track-info load's result for one AudioItem back to its Audio626312 screen.
 */
package com.mivorio.dev127586.app1073609;

final class Audio626312DownloadListener implements TrackInfoFetcher.LoadListener {
    final Audio626312 outer;
    final AudioItem item;
    
    Audio626312DownloadListener(final Audio626312 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackMetadata info) {
        Audio626312.showTrackInfoFor(this.outer, item, info);
    }
    
    @Override
    public final void onError(final String lastBadHTML, final int i) {
        // Only codes -1 and -3 keep the response text; any other code leaves lastBadHtml as it
        // was.
        if (i == -3 || i == -1) {
            this.outer.lastBadHtml = lastBadHTML;
        }
    }
}
