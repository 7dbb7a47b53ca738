/*
 * Checks the track-info lookups by running each task against local sources and listening to what
 * it reports. A live-stream lookup is run by TrackInfoFetcher against a server on an ephemeral
 * port, which hands an HTML status page only to browser agents. Tag lookups read tags that the
 * shadowed MediaMetadataRetriever was given for a descriptor or URL. All listeners append to one
 * list, heard, in call order, and await drives each task until it finishes.
 */
package com.mivorio.dev127586.app1073609;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The track-info lookups: a live stream's status page and a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Every server started, so stopServers can stop them after each test.
	 */
	private final List<HttpServer> servers = new ArrayList<>();
	/** What the listeners heard, in order. */
	private final List<Object> heard = new ArrayList<>();

	/**
	 * An error adds two entries, the stream URL and a code, so a failed fetch that then reports
	 * empty metadata leaves three.
	 */
	private final TrackInfoFetcher.LoadListener loadListener = new TrackInfoFetcher.LoadListener() {
		@Override
		public void onLoaded(TrackMetadata metadata) {
			heard.add(metadata);
		}

		@Override
		public void onError(String lastBadHtml, int code) {
			heard.add(lastBadHtml);
			heard.add(code);
		}
	};

	private final TrackInfoCallback tagListener = new TrackInfoCallback() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			heard.add(info);
		}
	};

	@After
	public void stopServers() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	/** A stream server on 127.0.0.1 that serves page as /7.html to browsers, or none for null. */
	private String streamUrl(final String page) throws IOException {
		// Port 0 lets the system choose a free port; it is read back into the returned URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		if (page != null) {
			server.createContext("/7.html", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					// Only an agent starting with "Mozilla" gets the page; any other request gets
					// "ICY 200 OK" instead.
					String agent = exchange.getRequestHeaders().getFirst("User-Agent");
					byte[] body = (agent.startsWith("Mozilla") ? page : "ICY 200 OK").getBytes("UTF-8");
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
			});
		}
		server.start();
		servers.add(server);
		// The fetcher is handed this stream URL, yet the page comes from /7.html on the same host,
		// as the first test shows.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	private static void await(AsyncTask<?, ?, ?> task) throws InterruptedException {
		// Polls at most 500 × 10 ms, about five seconds, idling the main looper each time so
		// results posted there reach the listeners; on timeout it returns quietly and the
		// assertions fail.
		for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private List<Object> fetch(String url) throws InterruptedException {
		heard.clear();
		TrackInfoFetcher fetcher = new TrackInfoFetcher(loadListener);
		fetcher.execute(url);
		await(fetcher);
		// Returns heard itself, not a copy.
		return heard;
	}

	@Test
	public void statusPageGivesTheStreamsStatus() throws Exception {
		// Comma-separated fields map in order: 12 current listeners, status 1, peak 30, maximum
		// 100, unique 9, bitrate 128. The rest, with its commas and the &amp; unescaped, is the
		// song title.
		fetch(streamUrl("<html><head></head><body>12,1,30,100,9,128,Artist &amp; Band - Song, Part 1</body></html>"));
		assertEquals(1, heard.size());
		TrackMetadata metadata = (TrackMetadata) heard.get(0);
		assertEquals(12, metadata.currentListeners);
		assertEquals(1, metadata.status);
		assertEquals(30, metadata.peakListeners);
		assertEquals(100, metadata.maxListeners);
		assertEquals(9, metadata.uniqueListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Artist & Band - Song, Part 1", metadata.getSongTitle());
	}

	@Test
	public void failedLookupsReportTheStreamAndACodeThenEndEmpty() throws Exception {
		String badPage = streamUrl("<html><body>Server is down</body></html>");
		// A page without the fields gives code -1, and each failure is followed by one empty
		// TrackMetadata.
		assertEquals(Arrays.<Object>asList(badPage, -1, TrackMetadata.empty()), fetch(badPage));
		String noPage = streamUrl(null);
		// No /7.html context, so the page request is answered 404, giving code -3.
		assertEquals(Arrays.<Object>asList(noPage, -3, TrackMetadata.empty()), fetch(noPage));
		String dead = streamUrl(null);
		// Stopped and taken out of the list so stopServers doesn't stop it twice; the unreachable
		// host gives code -2.
		servers.remove(servers.size() - 1).stop(0);
		assertEquals(Arrays.<Object>asList(dead, -2, TrackMetadata.empty()), fetch(dead));
	}

	/** Registers the tags a file at source holds, as a device would read them. */
	private static void tag(DataSource source, String title, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	private TrackInfo tagsOf(TrackInfoTask<?, ?> task) throws InterruptedException {
		await(task);
		// Each task reports exactly once; removing the entry leaves heard empty for the next task.
		assertEquals(1, heard.size());
		return (TrackInfo) heard.remove(0);
	}

	@Test
	public void assetAndRemoteTagsArriveAsTrackInfo() throws Exception {
		// The temporary file only supplies a real descriptor. The tags come from the shadow, keyed
		// by that descriptor with offset 0 and length 4096, the same as the AssetFileDescriptor's.
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 4096);
		tag(DataSource.toDataSource(asset.getFileDescriptor(), 0, 4096), "Tune", "Singer", "First", "1999");
		AssetInfoTask assetTask = new AssetInfoTask(tagListener);
		assetTask.execute(asset);
		TrackInfo info = tagsOf(assetTask);
		assertEquals(Arrays.asList("Tune", "Singer", "First", "1999"),
				Arrays.asList(info.title, info.artist, info.album, info.year));

		String url = "http://localhost/music/b.mp3";
		// The remote key is the URL with an empty header map.
		tag(DataSource.toDataSource(url, new HashMap<String, String>()), "Song", "Band", "Second", "2004");
		RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
		remoteTask.execute(url);
		info = tagsOf(remoteTask);
		assertEquals(Arrays.asList("Song", "Band", "Second", "2004"),
				Arrays.asList(info.title, info.artist, info.album, info.year));

		// A file the platform can't read still ends the lookup, without tags.
		String broken = "http://localhost/music/broken.mp3";
		// The retriever throws for this source; the task still calls back once, with null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
		remoteTask = new RemoteInfoTask(tagListener);
		remoteTask.execute(broken);
		assertNull(tagsOf(remoteTask));
	}
}
