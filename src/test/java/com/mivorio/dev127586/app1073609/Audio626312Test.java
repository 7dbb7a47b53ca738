/*
 * Tests the screen that the launcher opens as "Playlist 13" (Audio626312) against a local HTTP
 * server on port 48131. The server serves a feed, a fixed MP3 body and a status page at /7.html.
 * The status handler counts requests, so the tests can show that a stream whose page holds no
 * status is recorded in the screen's lastBadHtml and is not fetched again. openScreen() and
 * closeScreen() open and close the harness around each test. Tests trigger rows and menu groups,
 * then run the started services before asserting. The helpers ringtone() and trackInfo() pick the
 * ringtone request out of the started intents and read the info dialog once the progress dialog is
 * gone.
 */
package com.mivorio.dev127586.app1073609;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Playlist 13 as the launcher starts it, with its web tracks served on the port its arrays name. */
@RunWith(RobolectricTestRunner.class)
public class Audio626312Test {
	private static final String P = ScreenHarness.P;
	private static final String WEB = "http://127.0.0.1:48131/";
	private static final String NL = System.getProperty("line.separator");
	private static final byte[] AUDIO = "ID3 sample audio".getBytes();
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Sample podcast</title>"
			+ "<item><title>Episode 1</title><description>The first</description>"
			+ "<enclosure url=\"" + WEB + "ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item></channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	private final AtomicInteger statusRequests = new AtomicInteger();
	/**
	 * The status values fill TrackMetadata in constructor order: 12 current listeners, status 1,
	 * 30 peak, 100 max, 9 unique, 128 kbit/s and the song title "Artist - Song".
	 */
	private volatile String statusPage = "<html><body>12,1,30,100,9,128,Artist - Song</body></html>";
	private ScreenHarness<Audio626312> harness;
	private AudioService audio;
	private AudioCacheService cache;
	private Audio626312 activity;

	@Before
	public void openScreen() throws Exception {
		harness = new ScreenHarness<>(48131);
		harness.serve("/podcast.xml", "text/html", FEED.getBytes());
		harness.serve("/audio/sample.mp3", "audio/mpeg", AUDIO);
		// Each request increments statusRequests before answering 200 with a body of fixed length.
		// try-with-resources closes the response stream, which ends the exchange. statusPage must
		// not be null here, since getBytes is called on it.
		harness.server.createContext("/7.html", exchange -> {
			statusRequests.incrementAndGet();
			byte[] body = statusPage.getBytes();
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		audio = harness.audio;
		cache = harness.cache;
		activity = harness.open(Audio626312.class);
		// Nothing is saved yet: the playlist service's load fails, and the screen has the arrays expanded.
		harness.run();
	}

	@After
	public void closeScreen() {
		harness.close();
	}

	/** Runs the services started; returns the ringtone service's request among those not run, or null. */
	private Intent ringtone() throws Exception {
		// Returns the first SetRingtoneService intent among those the harness ran past. If there
		// is none, it returns null, so a caller can check that nothing was requested.
		for (Intent intent : harness.run()) {
			if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				return intent;
			}
		}
		return null;
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void opensWithItsTracks() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			titles.add(((TextView) harness.row(i)).getText().toString());
		}
		assertEquals(Arrays.asList("Chime", "Sample track", "Live radio", "Episode 1"), titles);
		assertEquals("Playlist 13", activity.getSupportActionBar().getTitle());
	}

	@Test
	public void refreshWhilePlayingKeepsThePlayingEpisodeCurrent() throws Exception {
		harness.assertRefreshKeepsThePlayingEpisode("/podcast.xml", FEED);
	}

	@Test
	public void playsATrackAndPausesIt() throws Exception {
		harness.row(1).performClick();
		harness.run();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals("Sample track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		activity.findViewById(R.id.pause).performClick();
		harness.run();
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void shuffleAndRepeatChangeTheServicesPlaylistAndAreKept() {
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", toast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		for (String says : new String[] { "Repeating the current song", "Repeating all songs", "Repeat is off",
				"Repeating the current song" }) {
			activity.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(says, toast());
		}
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		assertEquals("ONE_TRACK", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
	}

	/** Dialog 2, once the lookup has shown it: title, artist, album, year, stream and description. */
	private static List<String> trackInfo() throws InterruptedException {
		// Waits at most 250 × 20 ms while the latest dialog is still a ProgressDialog, idling the
		// main looper each pass so the lookup's result is delivered. The dialog is neither
		// dismissed nor removed here, so each caller calls removeDialog(2) before the next lookup.
		for (int i = 0; i < 250 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
			Thread.sleep(20);
			ScreenHarness.idle();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		List<String> texts = new ArrayList<>();
		for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
				R.id.description_text }) {
			TextView text = dialog.findViewById(id);
			texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
		}
		return texts;
	}

	@Test
	public void trackInfoShowsAStreamsStatusAndAFilesTags() throws Exception {
		harness.select(2, 6);
		// The title gets two line separators and the song title, and the stream text lists the
		// status values. The artist, album and year views stay hidden for the stream.
		assertEquals(Arrays.asList("Live radio" + NL + NL + "Artist - Song", null, null, null, "Stream is online" + NL
				+ "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps",
				"A live stream."), trackInfo());
		// Robolectric prepares a managed dialog only when it builds it (a device does so on every show).
		activity.removeDialog(2);
		// A server whose page is no status page is remembered, and not asked again.
		statusPage = "<html><body>Server is down</body></html>";
		// The "Server is down" page holds no status values, so only the row title shows and the
		// stream view is hidden. The stream's URL is kept in lastBadHtml.
		harness.select(2, 6);
		assertEquals(Arrays.asList("Live radio", null, null, null, null, "A live stream."), trackInfo());
		assertEquals(WEB + "live", activity.lastBadHtml);
		activity.removeDialog(2);
		// A third lookup makes no request: two hits in total, one for the good page and one for
		// the bad.
		harness.select(2, 6);
		assertEquals("Live radio", trackInfo().get(0));
		assertEquals(2, statusRequests.get());
		activity.removeDialog(2);

		// These tags are registered for the sample's URL. In this screen the title tag replaces
		// the row title, and artist, album and year become visible.
		DataSource file = DataSource.toDataSource(WEB + "audio/sample.mp3");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged song");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		harness.select(1, 6);
		assertEquals(Arrays.asList("Tagged song", "Band", "Album", "2001", null, "An audio file on a web server."),
				trackInfo());
		activity.removeDialog(2);
		// The asset holds no tags: its title and description show.
		harness.select(0, 6);
		assertEquals(Arrays.asList("Chime", null, null, null, null, "A short chime played from the app's assets."),
				trackInfo());
	}

	@Test
	public void sharesARowsTrackOrWhatPlays() throws Exception {
		// Share with no row chosen and nothing playing names only the app.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Audio Player", harness.shared());
		// Tags set directly on adapter item 1 appear in that row's share text in the order album,
		// artist, year. The share of what is playing after the click carries the title and URL but
		// no tags.
		AudioItem item = (AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(1);
		item.album = "Album";
		item.artist = "Band";
		item.year = "2001";
		harness.select(1, 4);
		assertEquals("Listening to Sample track (Album, Band, 2001) " + WEB + "audio/sample.mp3", harness.shared());
		harness.row(1).performClick();
		harness.run();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Sample track " + WEB + "audio/sample.mp3", harness.shared());
	}

	@Test
	public void setsASoundOnceAllowedButNoLiveStream() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		// The errored write-settings op makes group 2 show a rationale dialog. Its positive button
		// opens the write-settings screen for this package, which is P without its last character.
		appOps.setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		harness.select(1, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenHarness.idle();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		assertEquals("package:" + P.substring(0, P.length() - 1), settings.getDataString());
		// The op is allowed before the result arrives, and result code 0 still leads to a storage
		// permission request with request code 2.
		appOps.setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, 0, null);
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		// Granting the permission starts the ringtone service for the sample, with sound type 2
		// for group 2.
		Intent set = ringtone();
		assertEquals(WEB + "audio/sample.mp3", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertTrue(set.hasExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));

		// Group 3 on the live stream only toasts, and the services run afterwards contain no
		// ringtone request.
		harness.select(2, 3);
		assertEquals("A live stream can't be set as the alarm sound.", toast());
		assertNull(ringtone());
	}

	@Test
	public void downloadsATrackThroughTheCacheService() throws Exception {
		String uri = WEB + "audio/sample.mp3";
		// Group 12 starts the download here. The loop then polls at most 100 × 50 ms until the
		// cache reports DOWNLOADED. The stored file must hold exactly the served bytes.
		harness.select(1, 12);
		harness.run();
		for (int i = 0; i < 100 && cache.getCacheItem(uri).state != CacheItem.CacheState.DOWNLOADED; i++) {
			Thread.sleep(50);
			ScreenHarness.idle();
		}
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
	}
}
