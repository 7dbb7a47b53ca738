package com.mivorio.dev127586.app1073609;

final class Audioplayer_1577712016_2977f7a05c$18
	implements Runnable
{

	final AudioItem item;
	final Audioplayer_1577712016_2977f7a05c this$0;
	
	Audioplayer_1577712016_2977f7a05c$18(Audioplayer_1577712016_2977f7a05c audioplayer_1577712016_2977f7a05c, AudioItem audioitem)
	{
		this$0 = audioplayer_1577712016_2977f7a05c;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		// This is the fallback with no metadata: title and url come from the item, and the other
		// fields are blanked. resetPlaybackUi runs before the views update.
		this$0.removeDialog(3);
		Audioplayer_1577712016_2977f7a05c.clearTrackInfo(this$0);
		Audioplayer_1577712016_2977f7a05c.resetPlaybackUi(this$0);
		this$0.itemTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackYear = "";
		this$0.itemUrl = item.url;
		Audioplayer_1577712016_2977f7a05c.updateViews(this$0);
		this$0.infoReady = true;
		this$0.showDialog(2);
	}
}
