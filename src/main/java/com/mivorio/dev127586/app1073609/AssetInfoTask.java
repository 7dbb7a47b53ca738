package com.mivorio.dev127586.app1073609;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset through its file descriptor, which it closes once read. */
public class AssetInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

	public AssetInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) {
		try {
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		} finally {
			// The retriever needs the descriptor no longer once the call returns.
			try {
				asset.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
