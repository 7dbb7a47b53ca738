/*
 * Forwards a successful metadata lookup, together with the stored track, to the owner activity's
 * showTrackInfo.
 */
package com.mivorio.dev127586.app1073609;

/** Receives the result of a track info lookup for the activity */
final class TrackInfoLoadListener implements TrackInfoFetcher.LoadListener {

    final Audio627561 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio627561 activity, AudioItem track) {
        owner = activity;
        item = track;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String lastBadHtml, int errCode) {
        // Only error codes -3 and -1 keep the returned HTML on the owner; other codes are ignored,
        // and no code shows anything to the user.
        switch (errCode) {
            case -3:
            case -1:
                owner.lastBadHtml = lastBadHtml;
                break;
            default:
                break;
        }
    }
}
