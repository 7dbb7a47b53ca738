package com.mivorio.dev127586.app1073609;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with its current track, the order the tracks play in and the shuffle
 * and repeat modes. A screen builds it from its four track arrays (PlaylistExpander); a playlist
 * service expands the tracks that stand for others, such as a podcast feed, and keeps the result in
 * a file (PlaylistLoader).
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the current track moves on: the listener asked, or the track came to its end. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** Where a playlist comes from: AUTOMATIC is built by the app from its track arrays. */
	public enum PlaylistSource { AUTOMATIC }

	public String id;
	public String title;
	/** the assets folder of the asset tracks (none: the track names are asset paths) */
	public String folder;
	public PlaylistSource source;
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** the player's state, kept by the screen that shows the list */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/* What a feed tells about itself (description, link, author, image), and the other details a
	 * playlist service carries over to the playlist it expands (PlaylistExpander). */
	public String description;
	public String author;
	public String link;
	public String image;
	public String album;
	public String genre;
	public String year;
	public String copyright;
	public String mediaType;
	public String tracksPath;
	public String[] tracks;
	public String[] titles;
	public String[] descriptions;
	public String[] types;

	private final List<AudioItem> items = new ArrayList<>();
	/* the shuffled play order, as indexes into items */
	private final List<Integer> order = new ArrayList<>();
	private int currentIndex = -1;

	void add(AudioItem item) {
		order.add(items.size());
		items.add(item);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The key the download cache knows the track at this index by. */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** @return the current track's index, or -1 if there is none */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Whether the other list is this playlist, maybe loaded or expanded again (same id). */
	public boolean isSameList(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** Whether the other is this very object. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && order.equals(other.order);
	}

	/** Called before playlists are compared. A playlist shares no state with other lists, so
	 * there is nothing to bring up to date. */
	public static void checkConsistency() {
	}

	/** Draws a new play order for shuffle mode; the current track stays current and plays first. */
	public void shuffle() {
		Collections.shuffle(order);
		if (currentIndex != -1) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	private int playPosition() {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
	}

	private int indexAt(int playPosition) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(playPosition) : playPosition;
	}

	/**
	 * Moves to the next track in play order. A track that came to its end plays again when one
	 * track repeats; after the last track the list starts over, unless the last track came to its
	 * end and repeat is off.
	 *
	 * @return false when there is no next track to play
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		int position = playPosition() + 1;
		if (position >= items.size()) {
			if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Moves to the previous track in play order; before the first comes the last. */
	public void previous() {
		if (!items.isEmpty()) {
			int position = playPosition() - 1;
			currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
		}
	}

	/**
	 * Whether the playlist of these track arrays must be expanded: whether one of its tracks is of
	 * a kind that stands for others (a podcast feed).
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			if (AudioItem.Type.of(types[i]).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id).put("title", title).put("folder", folder).put("ownerClassName", ownerClassName);
		json.put("source", source != null ? source.name() : null);
		json.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name());
		json.put("description", description).put("author", author).put("link", link).put("image", image);
		JSONArray list = new JSONArray();
		for (AudioItem item : items) {
			list.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("type", item.type.name()));
		}
		return json.put("items", list);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		playlist.id = json.optString("id", null);
		playlist.title = json.optString("title", null);
		playlist.folder = json.optString("folder", null);
		playlist.ownerClassName = json.optString("ownerClassName", null);
		playlist.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.description = json.optString("description", null);
		playlist.author = json.optString("author", null);
		playlist.link = json.optString("link", null);
		playlist.image = json.optString("image", null);
		JSONArray list = json.getJSONArray("items");
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			playlist.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
					item.optString("description", null), AudioItem.Type.valueOf(item.getString("type"))));
		}
		return playlist;
	}

	/**
	 * Reads a playlist from one of the app's files, or writes one to it; the file's timestamp is
	 * when it was written. A playlist service cancels it by setting its state to CANCELLED.
	 */
	public static class PlaylistLoader {

		/** Where a load, save or expansion is. */
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;
		/** when the file was written, in milliseconds since the epoch */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		/** A loader that saves this playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** @throws java.io.FileNotFoundException if there is no such file */
		public void load(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			boolean done = false;
			try (InputStream in = context.openFileInput(filename)) {
				timestamp = context.getFileStreamPath(filename).lastModified();
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					text.write(buffer, 0, n);
				}
				playlist = fromJson(new JSONObject(text.toString("UTF-8")));
				done = true;
			} catch (JSONException e) {
				throw new IOException(filename + ": not a playlist", e);
			} finally {
				if (state == LoadState.RUNNING) {
					state = done ? LoadState.DONE : LoadState.FAILED;
				}
			}
		}

		/** @return the playlist loaded */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			boolean done = false;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(playlist.toJson().toString().getBytes("UTF-8"));
				done = true;
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				if (state == LoadState.RUNNING) {
					state = done ? LoadState.DONE : LoadState.FAILED;
				}
			}
			timestamp = context.getFileStreamPath(filename).lastModified();
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}
	}

	/**
	 * Builds a playlist, itself, from the four parallel track arrays (files, titles, descriptions,
	 * types). Expanding fetches what an expandable track's URL serves: a podcast feed gives its
	 * episodes as tracks and its description, link, author and image to the playlist.
	 */
	public static class PlaylistExpander extends Playlist {

		private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
		private static final int TIMEOUT_MILLIS = 15000;

		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

		/** For a screen, which sets the id and builds the playlist itself. */
		public PlaylistExpander(Context context) {
		}

		/** For a playlist service, which expands the playlist with this id and title. */
		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds the tracks of the four arrays, which must hold no expandable track (no fetching here). */
		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/** Adds the tracks, each expandable one replaced by the tracks its URL serves. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == PlaylistLoader.LoadState.PENDING) {
				state = PlaylistLoader.LoadState.RUNNING;
				try {
					for (int i = 0; i < files.length && state == PlaylistLoader.LoadState.RUNNING; i++) {
						AudioItem.Type type = AudioItem.Type.of(types[i]);
						if (type.isExpandable()) {
							readFeed(files[i]);
						} else {
							add(new AudioItem(files[i], titles[i], descriptions[i], type));
						}
					}
					if (state == PlaylistLoader.LoadState.RUNNING) {
						state = PlaylistLoader.LoadState.DONE;
					}
				} catch (IOException | XmlPullParserException e) {
					e.printStackTrace();
					state = PlaylistLoader.LoadState.FAILED;
				}
			}
			return this;
		}

		/* Reads an RSS feed: each item with an enclosure is an episode, and the channel's
		 * description, link, itunes:author and image (or itunes:image) describe the playlist. */
		private void readFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(url + ": HTTP " + connection.getResponseCode());
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(connection.getInputStream(), null);
				AudioItem episode = null;
				boolean inImage = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
						&& state == PlaylistLoader.LoadState.RUNNING; event = parser.next()) {
					String name = parser.getName();
					boolean plain = "".equals(parser.getNamespace());
					if (event == XmlPullParser.END_TAG && plain && "item".equals(name)) {
						if (episode.uri != null) {
							add(episode);
						}
						episode = null;
					} else if (event == XmlPullParser.END_TAG && plain && "image".equals(name)) {
						inImage = false;
					} else if (event != XmlPullParser.START_TAG) {
						continue;
					} else if (episode != null) {
						if (plain && "title".equals(name)) {
							episode.title = parser.nextText();
						} else if (plain && "description".equals(name)) {
							episode.description = parser.nextText();
						} else if (plain && "enclosure".equals(name)) {
							episode.uri = parser.getAttributeValue(null, "url");
						}
					} else if (plain && "item".equals(name)) {
						episode = new AudioItem(null, null, null, AudioItem.Type.REMOTE_FILE);
					} else if (plain && "image".equals(name)) {
						inImage = true;
					} else if (inImage) {
						if (plain && "url".equals(name)) {
							image = parser.nextText();
						}
					} else if (ITUNES.equals(parser.getNamespace()) && "image".equals(name)) {
						image = parser.getAttributeValue(null, "href");
					} else if (ITUNES.equals(parser.getNamespace()) && "author".equals(name)) {
						author = parser.nextText();
					} else if (plain && "description".equals(name)) {
						description = parser.nextText();
					} else if (plain && "link".equals(name)) {
						link = parser.nextText();
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** @return the playlist, or null if expanding failed or was cancelled */
		public Playlist build() {
			if (state == PlaylistLoader.LoadState.FAILED || state == PlaylistLoader.LoadState.CANCELLED) {
				return null;
			}
			return this;
		}

		public void cancel() {
			state = PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		}
	}
}
