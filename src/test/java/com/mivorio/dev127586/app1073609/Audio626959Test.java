/*
 * Tests Audio626959, the launcher's playlist 12, against a local HTTP server on port 48132. The
 * server serves a feed, a sample MP3 body and a status page at /7.html whose hits are counted.
 * Every test runs started services through run(), which keeps all the intents harness.run()
 * returns in ringtones. This lets one test check how many ringtone requests were made across
 * several picks. info() opens track info through pick(), waits out the progress dialog, reads and
 * dismisses dialog 2 and removes it so the next lookup prepares it again. The download test also
 * restarts the screen offline and after deleting the file to check what the cache service reports.
 */
package com.mivorio.dev127586.app1073609;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio626959 (playlist 12) as the launcher starts it, its web tracks served on the port its arrays name. */
@RunWith(RobolectricTestRunner.class)
public class Audio626959Test {
	private static final String P = ScreenHarness.P;
	private static final String WEB = "http://127.0.0.1:48132/";
	private static final String NL = System.getProperty("line.separator");
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Samples</title>"
			+ "<item><title>Episode 1</title><description>The first</description>"
			+ "<enclosure url=\"" + WEB + "ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item></channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> ringtones = new ArrayList<>();
	/**
	 * The values fill TrackMetadata in constructor order: 12 current listeners, status 1, 30 peak,
	 * 100 max, 9 unique, 128 kbit/s and the song title "Tune".
	 */
	private volatile String statusPage = "<html><body>12,1,30,100,9,128,Tune</body></html>";
	/**
	 * Counts requests to /7.html, so a test can show that a page without status values is fetched
	 * only once.
	 */
	private volatile int statusHits;
	private ScreenHarness<Audio626959> harness;
	private AudioService audio;
	private Audio626959 activity;

	@Before
	public void launch() throws Exception {
		harness = new ScreenHarness<>(48132);
		harness.serve("/podcast.xml", "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8));
		harness.serve("/audio/sample.mp3", "audio/mpeg", "ID3 sample".getBytes(StandardCharsets.UTF_8));
		harness.server.createContext("/7.html", exchange -> {
			statusHits++;
			byte[] page = statusPage.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		audio = harness.audio;
		activity = harness.open(Audio626959.class);
		// Uses run() instead of harness.run() so that intents started while the screen opens are
		// kept as well.
		run();
	}

	@After
	public void finish() {
		harness.close();
	}

	/** Runs what the screen started; keeps the ringtone requests, which the harness leaves. */
	private void run() throws Exception {
		// Everything harness.run() returns is added, so ringtones holds each intent seen since
		// launch, not only ringtone requests.
		ringtones.addAll(harness.run());
	}

	/** A long press on the track's row, then a tap on the menu item of group. */
	private void pick(int track, int group) throws Exception {
		harness.select(track, group);
		run();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void opensWithItsTracksTheFeedExpanded() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			rows.add(((TextView) harness.row(i)).getText().toString());
		}
		assertEquals(Arrays.asList("Chime", "Sample track", "Live radio", "Episode 1"), rows);
		assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void refreshWhilePlayingKeepsThePlayingEpisodeCurrent() throws Exception {
		harness.assertRefreshKeepsThePlayingEpisode("/podcast.xml", FEED);
	}

	@Test
	public void playsATrackAndPausesIt() throws Exception {
		// Row 1 plays the served sample. Once the services run, the service's current item is its
		// URL and the play button is hidden.
		harness.row(1).performClick();
		run();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals(WEB + "audio/sample.mp3", audio.getCurrentItem().uri);
		assertEquals("Sample track", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
		assertFalse(shown(activity, R.id.play));

		activity.findViewById(R.id.pause).performClick();
		run();
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		assertFalse(shown(activity, R.id.pause));
	}

	@Test
	public void shuffleAndRepeatButtonsSetTheModes() {
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		List<String> repeats = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			activity.findViewById(R.id.indicator_repeat).performClick();
			repeats.add(audio.getRepeatMode() + ": " + ShadowToast.getTextOfLatestToast());
		}
		assertEquals(Arrays.asList("ONE_TRACK: Repeating the current song", "ALL_TRACKS: Repeating all songs",
				"OFF: Repeat is off"), repeats);
		// A second shuffle click turns the mode back to SEQUENTIAL.
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
	}

	/** Track info of the track: dialog 2's title, artist, album, year, stream and description (null: hidden). */
	private List<String> info(int track) throws Exception {
		pick(track, 6);
		// Waits at most 500 × 10 ms while the latest dialog is a ProgressDialog, idling the main
		// looper so the lookup's result reaches the screen.
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<String> texts = new ArrayList<>();
		// The title is read whatever its visibility. The other views give null when hidden.
		texts.add(((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text }) {
			TextView view = dialog.findViewById(id);
			texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
		}
		dialog.dismiss();
		// Robolectric prepares a managed dialog only when it builds it; a device prepares it each time.
		activity.removeDialog(2);
		return texts;
	}

	@Test
	public void trackInfoShowsAStreamsStatusAndAFilesTags() throws Exception {
		// The stream shows its title with the status page's song title after two line separators,
		// and the status values as text. Artist, album and year stay hidden.
		assertEquals(Arrays.asList("Live radio" + NL + NL + "Tune", null, null, null, "Stream is online" + NL
				+ "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps",
				"A live stream."), info(2));

		// A stream whose server gives no status page is asked once.
		statusPage = "<html><body>Server is down</body></html>";
		// After the page loses its status values, two lookups show the same bare result. Only the
		// first of them fetches the page, so the count is 2: one good request and one bad.
		List<String> bare = Arrays.asList("Live radio", null, null, null, null, "A live stream.");
		assertEquals(bare, info(2));
		assertEquals(bare, info(2));
		assertEquals(2, statusHits);

		// With tags registered for the sample URL, this screen keeps the row title "Sample track"
		// but shows the artist, album and year tags.
		DataSource file = DataSource.toDataSource(WEB + "audio/sample.mp3");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Second");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");
		assertEquals(Arrays.asList("Sample track", "Band", "Second", "2004", null, "An audio file on a web server."), info(1));
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception {
		// The tags are set on the adapter's item and appear as "(album, artist, year)" in that
		// row's share text. Sharing the now-playing track after the click leaves them out.
		AudioItem item = (AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(1);
		item.artist = "Band";
		item.album = "Second";
		item.year = "2004";
		pick(1, 4);
		assertEquals("Listening to Sample track (Second, Band, 2004) " + WEB + "audio/sample.mp3", harness.shared());

		harness.row(1).performClick();
		run();
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Sample track " + WEB + "audio/sample.mp3", harness.shared());
	}

	@Test
	public void setsASoundOnceAllowedToWriteSettingsAndStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = app.getSystemService(AppOpsManager.class);
		// The errored write-settings op makes pick(0, 2) show a rationale first. Its positive
		// button starts the write-settings screen for a result, with P minus its last character as
		// the package.
		ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		pick(0, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("package:" + P.substring(0, P.length() - 1), settings.getDataString());

		// Once the op is allowed and the result arrives, the screen requests storage permission
		// with code 2. Granting it starts a ringtone service for the Chime asset "chime.ogg" with
		// sound type 2.
		ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		activity.onRequestPermissionsResult(2, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
				new int[] { PackageManager.PERMISSION_GRANTED });
		run();
		// Exactly one ringtone request has been kept since launch.
		assertEquals(1, ringtones.size());
		Intent set = ringtones.get(0);
		assertEquals("chime.ogg", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		assertTrue(set.hasExtra(P + "SetRingtoneService.AUDIO_FOLDER"));

		// Group 3 on the live stream toasts, and the count of kept intents stays at one.
		pick(2, 3);
		assertEquals("A live stream can't be set as the " + app.getString(R.string.alarm_sound) + ".",
				ShadowToast.getTextOfLatestToast());
		assertEquals(1, ringtones.size());
	}

	@Test
	public void downloadsATrackThroughTheCacheServiceWhichForgetsAFileGone() throws Exception {
		String uri = WEB + "audio/sample.mp3";
		// pick() runs the download, so the item is already DOWNLOADED without polling. Its file
		// holds the served body.
		pick(1, 12);
		AudioCacheService service = harness.cache;
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
		File file = new File(service.getFilePath(service.getCacheItem(uri).fileName));
		assertEquals("ID3 sample", new String(Files.readAllBytes(file.toPath()), "UTF-8"));

		// Offline, back on the screen, the downloaded file still counts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With no active network and storage mounted, the controller stops and restarts the
		// screen. The loop ends early only if the item stops counting as cached, so the assertion
		// gives the service about a second to wrongly drop it.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		harness.controller.stop().restart();
		run();
		for (int i = 0; i < 100 && service.isCached(uri); i++) {
			Thread.sleep(10);
		}
		assertTrue(service.isCached(uri));

		// Back on the screen, the cache is checked against the files there.
		file.delete();
		harness.controller.stop().restart();
		run();
		for (int i = 0; i < 500 && service.isCached(uri); i++) {
			Thread.sleep(10);
		}
		assertFalse(service.isCached(uri));
	}
}
