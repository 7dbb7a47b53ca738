package com.mivorio.dev127586.app1073609;

/**
 * Shows dialog 2 with only the item's title and description, and blank artist, album and year.
 */
final class Audio626959$18 implements Runnable {
    final Audio626959 val$audio;
    final AudioItem val$item;

    Audio626959$18(Audio626959 paramAudio, AudioItem paramAudioItem) {
        this.val$audio = paramAudio;
        this.val$item = paramAudioItem;
        return;
    }

    @Override 
    public void run() {
        this.val$audio.removeDialog(3);
        this.val$audio.resetTrackInfoState();
        // Here the display is refreshed before the fields are filled, unlike the callback that
        // refreshes after.
        this.val$audio.refreshTrackInfoDisplay();
        this.val$audio.trackInfoTitle = this.val$item.title;
        this.val$audio.trackInfoArtist = "";
        this.val$audio.trackInfoAlbum = "";
        this.val$audio.trackInfoYear = "";
        this.val$audio.trackInfoShoutcast = "";
        this.val$audio.trackInfoDescription = this.val$item.description;
        this.val$audio.prepareTrackInfoDialog();
        this.val$audio.showingTrackInfo = true;
        this.val$audio.showDialog(2);
        return;
    }
}
