package com.mivorio.dev127586.app1073609;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its SHOUTcast server: the page /7.html beside the stream,
 * whose body lists "current listeners,status,peak listeners,max listeners,unique listeners,
 * bitrate,song title", for example "<html><body>12,1,30,100,9,128,Artist - Song</body></html>".
 */
public class TrackInfoFetcher extends TrackInfoTask<String, TrackMetadata> {
	/** The server sent a page that is not a status page. */
	private static final int BAD_HTML = -1;
	/** The server could not be reached. */
	private static final int NO_CONNECTION = -2;
	/** The server answered, but with no status page. */
	private static final int NO_STATUS_PAGE = -3;

	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** Receives the outcome of the lookup on the main thread. */
	public interface LoadListener {
		/** Ends every lookup; metadata is TrackMetadata.empty() after onError. */
		void onLoaded(TrackMetadata metadata);

		/**
		 * No status was read from the stream lastBadHtml: code -1 for a page that isn't a status
		 * page, -3 for a server with none (neither will give one on a retry), -2 for a server out
		 * of reach.
		 */
		void onError(String lastBadHtml, int code);
	}

	private final LoadListener listener;
	private String streamUrl;
	private int error;

	public TrackInfoFetcher(LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		streamUrl = urls[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
			// The server sends the page to browsers only, and the stream to every other client.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = NO_STATUS_PAGE;
					return null;
				}
				Scanner page = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
				error = BAD_HTML;
				return parse(page.hasNext() ? page.next() : "");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = NO_CONNECTION;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (metadata == null) {
			listener.onError(streamUrl, error);
			metadata = TrackMetadata.empty();
		}
		listener.onLoaded(metadata);
	}

	/** Null for a page that isn't a status page. */
	private static TrackMetadata parse(String page) {
		Matcher body = BODY.matcher(page);
		if (!body.find()) {
			return null;
		}
		// The song title is last, and may hold commas itself.
		String[] values = body.group(1).split(",", 7);
		if (values.length < 7) {
			return null;
		}
		try {
			return new TrackMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()),
					Html.fromHtml(values[6]).toString());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
