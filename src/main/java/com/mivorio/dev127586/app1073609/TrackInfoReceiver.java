/*
 * Callback that fills the owner's track info fields for one item from a TrackInfo result and then
 * shows dialog 2. Title and description always come from the item, while artist, album and year
 * come from the result; dialog 3 is removed and the fields reset before any are set.
 */
package com.mivorio.dev127586.app1073609;

final class TrackInfoReceiver
implements TrackInfoCallback {

    final Audioplayer_1580566072_19732777a1 owner;

        final AudioItem item;

        TrackInfoReceiver(Audioplayer_1580566072_19732777a1 audioplayer_1580566072_19732777a, AudioItem audioitem)
    {
        super();
        owner = audioplayer_1580566072_19732777a;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audioplayer_1580566072_19732777a1.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with those three fields empty and only the item's
        // title and description shown.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1580566072_19732777a1.prepareTrackInfoDialog(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1580566072_19732777a1.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }

}
