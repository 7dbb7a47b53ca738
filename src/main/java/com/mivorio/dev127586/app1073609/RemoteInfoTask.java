package com.mivorio.dev127586.app1073609;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file from its URL. */
public class RemoteInfoTask extends TrackInfoTask.TagTask<String> {

	public RemoteInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url) {
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
