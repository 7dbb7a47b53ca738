package com.mivorio.dev127586.app1073609;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri), what it is called and what kind of track it is.
 * Screens keep the item they are showing across a restart, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, named in a playlist's track-types array by its lower-case name
	 * ("asset", "remote_file", "live_stream", "podcast").
	 */
	public enum Type {
		/** a file among the app's assets, in the playlist's folder */
		ASSET,
		/** an audio file on a web server; it may be downloaded to the cache */
		REMOTE_FILE,
		/** a live stream; it has no end and can't be downloaded */
		LIVE_STREAM,
		/** a podcast feed (RSS); expanding the playlist turns it into its episodes */
		PODCAST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** Whether the track stands for other tracks that only what its URL serves can tell. */
		public boolean isExpandable() {
			return this == PODCAST;
		}

		public static Type of(String word) {
			return valueOf(word.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.REMOTE_FILE);

	public String uri;
	public String title;
	public String description;
	public Type type;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The item that stands for no track; it is the same as no other item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isDownloadable() {
		return type == Type.REMOTE_FILE;
	}

	/** Whether the uri is a web address that can be shared. */
	public boolean isWebLink() {
		return type != Type.ASSET;
	}

	/** Same track: same location, title and kind. */
	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title)
				&& type == other.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
