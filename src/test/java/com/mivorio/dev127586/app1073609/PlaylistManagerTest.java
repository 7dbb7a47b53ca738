/*
 * Runs each playlist service's request handler directly on the test thread and checks the local
 * broadcasts it sends. Each service instance is built by Robolectric and its onHandleIntent is
 * called by reflection. A receiver gathers the broadcasts, and handle reduces each to "ACTION
 * STATUS ID". A local HTTP server answers /podcast.xml with one RSS feed, with its response status
 * set by feedStatus. The first test's steps share the playlist file and the service's current
 * playlist, so their order matters: the first load finds no file, expand writes one, and later
 * loads read it back.
 */
package com.mivorio.dev127586.app1073609;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist services load, expand and save a screen's playlist. Audio627203's is tried on every
 * path; the other 14 on the main one. The feed track of Audio627203's arrays is served here, on the
 * port the arrays name.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Package prefix from which every service's action, broadcast and preferences names are built,
	 * together with the stem of the service's class name.
	 */
	private static final String P = "com.mivorio.dev127586.app1073609.";
	/**
	 * Extras use this one prefix for every service, unlike actions and broadcasts, which carry the
	 * service's own stem.
	 */
	private static final String EXTRA = P + "PlaylistManager.extra.";
	private static final String FILE = "playlist.json";
	private static final String ID = "Audio627203/playlist_10";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; a file back-dated by 2 × DAY exceeds this maximum age.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * The feed has three items; the middle one has no enclosure, and the expected playlist keeps
	 * only ep2 and ep1, in feed order. The channel's description, link, author and image URL
	 * reappear as the loaded playlist's fields.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?>"
			+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
			+ "<title>Sample podcast</title><link>http://127.0.0.1:48127/</link>"
			+ "<description>Talk about samples</description><itunes:author>Sam Ple</itunes:author>"
			+ "<image><url>http://127.0.0.1:48127/cover.png</url><title>cover</title><link>x</link></image>"
			+ "<item><title>Episode 2</title><description>The second</description>"
			+ "<enclosure url=\"http://127.0.0.1:48127/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
			+ "<item><title>A post without audio</title></item>"
			+ "<item><title>Episode 1</title><description>The first</description>"
			+ "<enclosure url=\"http://127.0.0.1:48127/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
			+ "</channel></rss>";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast any receiver registered by listen hears, in arrival order; handle clears it
	 * before each request.
	 */
	private final List<Intent> received = new ArrayList<>();
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread sets it.
	 */
	private volatile int feedStatus = 200;

	@Before
	public void serveFeed() throws Exception {
		// Fixed port, since the feed URLs in FEED and the resource arrays name 48127; stopServer
		// frees it so the next test's @Before can bind again.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 48127), 0);
		server.createContext("/podcast.xml", exchange -> {
			byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
			// With feedStatus 404 the same body still goes out; only the status differs.
			exchange.sendResponseHeaders(feedStatus, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * For Audio627203_PlaylistManager this gives
	 * "com.mivorio.dev127586.app1073609.Audio627203.PlaylistManager."
	 */
	private String prefix(Class<?> service) {
		return P + service.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
	}

	/**
	 * Each call registers one more receiver and none is ever unregistered; in the loop test every
	 * service has its own action names, so each broadcast still reaches only its own receiver.
	 */
	private void listen(Class<?> service) {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix(service) + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	private Intent request(Class<?> service, String action, String filename) {
		// Explicit intent with no data; a null filename, as in the cancel request, still puts the
		// FILENAME extra, with a null value.
		return new Intent(prefix(service) + "action." + action, null, context, service)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	private Intent load(Class<?> service, String filename, long maxAge) {
		return request(service, "LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expand(Class<?> service, String filename) {
		// Every service is given Audio627203's four arrays, so all 15 expand the same tracks and
		// the same feed. Saving after expanding is what adds the PLAYLIST_SAVED broadcast.
		return request(service, "EXPAND", filename)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio627203_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio627203_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio627203_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio627203_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Runs one request through the service as its worker thread does; returns its broadcasts. */
	private List<String> handle(Class<? extends IntentService> service, Intent intent) throws Exception {
		return handle(service, null, intent);
	}

	/** As handle, with a request the service takes first on the main thread, such as a cancel. */
	private List<String> handle(Class<? extends IntentService> service, Intent first, Intent intent) throws Exception {
		received.clear();
		// create runs onCreate only; the request is not queued for the service's worker, and
		// instead is handled by the direct call below.
		IntentService instance = Robolectric.buildService(service, intent).create().get();
		if (first != null) {
			// Goes through onStartCommand before the request itself is handled, so the service
			// sees it first.
			instance.onStartCommand(first, 0, 1);
		}
		// getDeclaredMethod looks only at the concrete class, so each service passed here must
		// declare onHandleIntent itself, or NoSuchMethodException is thrown.
		Method onHandleIntent = service.getDeclaredMethod("onHandleIntent", Intent.class);
		// onHandleIntent is protected, so reflection needs access granted.
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(instance, intent);
		// LocalBroadcastManager delivers through the main looper, so nothing reaches received
		// until it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		for (Intent broadcast : received) {
			// Strips the prefix and "broadcast.":
			// "...Audio627203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" becomes
			// "PLAYLIST_NOT_LOADED", and with STATUS "NOT_FOUND" the entry is "PLAYLIST_NOT_LOADED
			// NOT_FOUND".
			String action = broadcast.getAction().substring(prefix(service).length() + "broadcast.".length());
			String status = broadcast.getStringExtra(EXTRA + "STATUS");
			String id = broadcast.getStringExtra(EXTRA + "PLAYLIST_ID");
			// Absent extras are left out, so a save broadcast carrying neither reads just
			// "PLAYLIST_SAVED".
			actions.add(action + (status != null ? " " + status : "") + (id != null ? " " + id : ""));
		}
		return actions;
	}

	private static Playlist template(String id) {
		// Only the id is set; EXPAND fills the resulting playlist with tracks.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.id = id;
		return expander.build();
	}

	private static String uris(Playlist playlist) {
		StringBuilder uris = new StringBuilder();
		for (int i = 0; i < playlist.size(); i++) {
			// Removes the local server's address, so feed episodes read "ep2.mp3" while other URIs
			// stay whole; trim drops the trailing space, and an empty playlist gives "".
			uris.append(playlist.getItem(i).uri.replace("http://127.0.0.1:48127/", "")).append(' ');
		}
		return uris.toString().trim();
	}

	@Test
	public void expandsLoadsAndSavesAPlaylistAndKeepsItsStatus() throws Exception {
		Class<Audio627203_PlaylistManager> pm = Audio627203_PlaylistManager.class;
		listen(pm);

		// No file has been written yet, so the load reports NOT_FOUND and the service stores that
		// status.
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", handle(pm, load(pm, FILE, DAY)).toString());
		assertEquals(PlaylistStatus.NOT_FOUND, Audio627203_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

		// As the screen expands: its template becomes the current playlist, then EXPAND and save.
		Audio627203_PlaylistManager.setCurrentPlaylist(template(ID));
		// The expanded broadcast carries the playlist id; the saved one carries neither id nor
		// status.
		assertEquals("[PLAYLIST_EXPANDED " + ID + ", PLAYLIST_SAVED]", handle(pm, expand(pm, FILE)).toString());
		Playlist expanded = Audio627203_PlaylistManager.getCurrentPlaylist();
		// Five items: the two feed episodes with audio come last, "Episode 1" at index 4, and
		// index 2 is a live stream.
		assertEquals("chime.ogg audio/sample.mp3 live ep2.mp3 ep1.mp3", uris(expanded));
		assertEquals(AudioItem.Type.LIVE_STREAM, expanded.getItem(2).type);
		assertEquals("Episode 1", expanded.getItem(4).title);
		assertEquals("The first", expanded.getItem(4).description);
		assertEquals(PlaylistStatus.SAVED, Audio627203_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

		// A fresh file is read back, the feed's details with it.
		assertEquals("[PLAYLIST_LOADED " + ID + "]", handle(pm, load(pm, FILE, DAY)).toString());
		Playlist loaded = Audio627203_PlaylistManager.getCurrentPlaylist();
		// Loading puts a new playlist object in place of the expanded one, though with the same
		// URIs.
		assertNotSame(expanded, loaded);
		assertEquals(uris(expanded), uris(loaded));
		assertEquals(AudioItem.Type.ASSET, loaded.getItem(0).type);
		assertEquals("Talk about samples|http://127.0.0.1:48127/|Sam Ple|http://127.0.0.1:48127/cover.png",
				loaded.description + "|" + loaded.link + "|" + loaded.author + "|" + loaded.image);
		assertEquals(PlaylistStatus.FRESH, Audio627203_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

		assertEquals("[PLAYLIST_SAVED]", handle(pm, request(pm, "SAVE", "copy.json")).toString());
		// The service's own createLoadIntent gives a request that loads the copy just as the
		// test's load helper does.
		assertEquals("[PLAYLIST_LOADED " + ID + "]", handle(pm, Audio627203_PlaylistManager.createLoadIntent(context, "copy.json")).toString());

		// Older than the age allowed: stale (an age of 0 allows any).
		File file = context.getFileStreamPath(FILE);
		// Back-dates the file two days; 2 × DAY > DAY, so the next load reports STALE, while
		// maxAge 0 loads the same file.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
		assertEquals("[PLAYLIST_NOT_LOADED STALE]", handle(pm, load(pm, FILE, DAY)).toString());
		assertEquals("[PLAYLIST_LOADED " + ID + "]", handle(pm, load(pm, FILE, 0)).toString());

		// An empty filename makes both save and load fail; the failed load leaves ERROR_LOADING as
		// the stored status.
		assertEquals("[ERROR ERROR_SAVING]", handle(pm, request(pm, "SAVE", "")).toString());
		assertEquals("[ERROR ERROR_LOADING]", handle(pm, load(pm, "", DAY)).toString());
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio627203_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void aFeedThatCantBeHadLeavesThePlaylistUnexpanded() throws Exception {
		Class<Audio627203_PlaylistManager> pm = Audio627203_PlaylistManager.class;
		listen(pm);
		// Every fetch of the feed now answers 404.
		feedStatus = 404;
		Audio627203_PlaylistManager.setCurrentPlaylist(template(ID));
		assertEquals("[ERROR ERROR_EXPANDING " + ID + "]", handle(pm, expand(pm, FILE)).toString());
		// No file appears, so expansion stopped before the save it was asked for.
		assertTrue(!context.getFileStreamPath(FILE).exists());
	}

	@Test
	public void everyPlaylistServiceLoadsExpandsAndSaves() throws Exception {
		// The 14 services other than Audio627203; each gets only the main path.
		Class<?>[] services = { Audio626300_PlaylistManager.class, Audio626312_PlaylistManager.class,
				Audio626959_PlaylistManager.class, Audio627200_PlaylistManager.class,
				Audio627561_PlaylistManager.class, Audioplayer_1577709440_5a779ebba9_PlaylistManager.class,
				Audioplayer_1577709790_47d1214aa7_PlaylistManager.class,
				Audioplayer_1577710182_88a637e987_PlaylistManager.class,
				Audioplayer_1577710577_dd0c57d073_PlaylistManager.class,
				Audioplayer_1577711180_eeb960569a_PlaylistManager.class,
				Audioplayer_1577711705_1634a793e5_PlaylistManager.class,
				Audioplayer_1577712016_2977f7a05c_PlaylistManager.class,
				Audioplayer_1580566072_19732777a1_PlaylistManager.class,
				Audioplayer_1617741871_edbca31f76_PlaylistManager.class };
		for (Class<?> service : services) {
			@SuppressWarnings("unchecked")
			Class<? extends IntentService> pm = (Class<? extends IntentService>) service;
			// Each service has its own id and file, so no run reads a file another wrote.
			String id = service.getSimpleName() + "/playlist";
			String file = service.getSimpleName() + ".json";
			// Seeds the file directly, so the first LOAD finds the template.
			new Playlist.PlaylistLoader(template(id)).save(context, file);
			listen(pm);

			assertEquals(service.getSimpleName(), "[PLAYLIST_LOADED " + id + "]", handle(pm, load(pm, file, DAY)).toString());
			assertEquals(service.getSimpleName(), "[PLAYLIST_EXPANDED " + id + ", PLAYLIST_SAVED]", handle(pm, expand(pm, file)).toString());
			assertEquals(service.getSimpleName(), "[PLAYLIST_LOADED " + id + "]", handle(pm, load(pm, file, DAY)).toString());

			// Reads the saved file apart from any service, so the check covers what is on disk.
			Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
			saved.load(context, file);
			assertEquals(service.getSimpleName(), "chime.ogg audio/sample.mp3 live ep2.mp3 ep1.mp3", uris(saved.getPlaylist(context)));
			// Each service's preferences are named after its prefix without the trailing dot, for
			// example "com.mivorio.dev127586.app1073609.Audio626300.PlaylistManager", and hold the
			// status under STATUS.
			assertEquals(service.getSimpleName(), "FRESH", context.getSharedPreferences(prefix(pm).replaceAll("\\.$", ""),
					Context.MODE_PRIVATE).getString("STATUS", null));

			// A cancel that comes before the expansion is reported once, as a cancel.
			List<String> cancelled = handle(pm, request(pm, "CANCEL", null), expand(pm, file));
			// Exactly one broadcast, and the stored status below names the cancel.
			assertEquals(service.getSimpleName(), 1, cancelled.size());
			assertTrue(service.getSimpleName(), cancelled.get(0).startsWith("ERROR"));
			assertEquals(service.getSimpleName(), "CANCELLED_EXPANDING", context.getSharedPreferences(prefix(pm).replaceAll("\\.$", ""),
					Context.MODE_PRIVATE).getString("STATUS", null));
		}
	}
}
