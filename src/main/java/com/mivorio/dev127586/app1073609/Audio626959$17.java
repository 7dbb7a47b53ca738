package com.mivorio.dev127586.app1073609;

final class Audio626959$17 implements TrackInfoCallback {
    final Audio626959 val$audio;
    final AudioItem val$item;

    Audio626959$17(Audio626959 paramAudio, AudioItem paramAudioItem) {
        this.val$audio = paramAudio;
        this.val$item = paramAudioItem;
        return;
    }

    /**
     * Removes dialog 3, fills the track info fields and shows dialog 2. The title and description
     * always come from the item.
     */
    @Override 
    public void onTrackInfo(TrackInfo info) {
        this.val$audio.removeDialog(3);
        this.val$audio.resetTrackInfoState();
        this.val$audio.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.val$audio.trackInfoArtist = info.artist;
            this.val$audio.trackInfoAlbum = info.album;
            this.val$audio.trackInfoYear = info.year;
        } else {
            // Null info gives empty strings rather than nulls, and the shoutcast field is always
            // cleared.
            this.val$audio.trackInfoArtist = "";
            this.val$audio.trackInfoAlbum = "";
            this.val$audio.trackInfoYear = "";
        }
        this.val$audio.trackInfoShoutcast = "";
        this.val$audio.trackInfoDescription = this.val$item.description;
        this.val$audio.prepareTrackInfoDialog();
        this.val$audio.showingTrackInfo = true;
        this.val$audio.refreshTrackInfoDisplay();
        this.val$audio.showDialog(2);
        return;
    }
}
