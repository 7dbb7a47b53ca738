/*
 * Hands a track-info load's result for one AudioItem to its Audio626959 screen.
 */
package com.mivorio.dev127586.app1073609;

final class Audio626959DownloadListener implements TrackInfoFetcher.LoadListener {
    final Audio626959 activity;
    final AudioItem item;

    Audio626959DownloadListener(Audio626959 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override 
    public void onError(String html, int error) {
        // Keep the response for error codes -1 and -3
        if(error == -1 || error == -3)
            this.activity.lastBadHtml = html;
    }

    @Override 
    public void onLoaded(TrackMetadata data) {
        // The item captured at construction goes along with the data, so the data is shown for the
        // track this listener was made for.
        this.activity.showStreamInfo(this.item, data);
    }
}
