/*
 * Opens the playlist screen through ScreenHarness, which runs a local HTTP server on port 48133
 * and exposes the bound audio and cache services. Setup serves an RSS feed, an audio file and a
 * stream status page, opens the screen and runs the harness so the feed is fetched. The tests
 * click rows, buttons and menu items, then read the resulting service state, toasts, dialogs and
 * started services. They record every request to the served paths in order, and the status page's
 * response code can be changed between steps.
 */
package com.mivorio.dev127586.app1073609;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Playlist 8 as a user has it, started from its launcher entry; its web tracks are served here. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1577709440_5a779ebba9Test {
	private static final String P = ScreenHarness.P;
	private static final String WEB = "http://127.0.0.1:48133/";
	/**
	 * A feed with a single item; its title becomes the fourth row and its enclosure points back at
	 * the local server.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Sample podcast</title>"
			+ "<item><title>Episode 1</title><enclosure url=\"" + WEB + "ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/>"
			+ "</item></channel></rss>";
	/**
	 * The track-info dialog joins its lines with the platform line separator, so the expected
	 * texts are built with it.
	 */
	private static final String NL = System.getProperty("line.separator");

	/**
	 * Paths in the order the server was asked for them; the tests compare it to prove a page was
	 * or wasn't fetched again.
	 */
	private final List<String> requests = new ArrayList<>();
	/**
	 * Written by the test and read on the server's thread, hence volatile.
	 */
	private volatile int statusPage = 200;
	private ScreenHarness<Audioplayer_1577709440_5a779ebba9> harness;
	private Application app;
	private AudioService audio;
	private AudioCacheService cache;
	private Audioplayer_1577709440_5a779ebba9 screen;

	/** Serves body at path, noting each request; the status page answers with statusPage. */
	private void serve(String path, String body) {
		harness.server.createContext(path, exchange -> {
			requests.add(path);
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// Only the status page answers with the adjustable code; every other path answers 200.
			int code = path.equals("/7.html") ? statusPage : 200;
			// A length of -1 tells the HTTP server there is no body, so a non-200 answer sends
			// headers only.
			exchange.sendResponseHeaders(code, code == 200 ? bytes.length : -1);
			if (code == 200) {
				exchange.getResponseBody().write(bytes);
			}
			exchange.close();
		});
	}

	@Before
	public void open() throws Exception {
		harness = new ScreenHarness<>(48133);
		app = harness.app;
		serve("/podcast.xml", FEED);
		harness.serve("/audio/sample.mp3", "audio/mpeg", "ID3 audio".getBytes(StandardCharsets.UTF_8));
		// The comma fields are read back by the info test as 12 listeners, 30 peak, 100 max, 9
		// unique and 128 kbps, followed by the song now playing.
		serve("/7.html", "<html><body>12,1,30,100,9,128,Artist - Song</body></html>");
		audio = harness.audio;
		cache = harness.cache;
		screen = harness.open(Audioplayer_1577709440_5a779ebba9.class);
		// Lets the screen fetch the feed and start its services before any test step.
		harness.run();
	}

	@After
	public void close() {
		harness.close();
	}

	/** Ends the screen and starts it again with the intent it had. */
	private void reopen() {
		// Takes the old activity through its full shutdown before building a new one from the same
		// intent, so the new one starts from saved state.
		harness.controller.pause().stop().destroy();
		harness.controller = Robolectric.buildActivity(Audioplayer_1577709440_5a779ebba9.class, screen.getIntent()).setup();
		harness.screen = harness.controller.get();
		screen = harness.screen;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** Track info for a row: dialog 2's title, artist, album, year, stream and description; null when hidden. */
	private List<String> info(int index) throws Exception {
		harness.select(index, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Polls for up to 300 × 20 ms = 6 s while the latest dialog is the progress dialog or not
		// yet shown; the lookup runs on a background request.
		for (int i = 0; i < 300 && (dialog instanceof ProgressDialog || !dialog.isShowing()); i++) {
			Thread.sleep(20);
			ScreenHarness.idle();
			dialog = ShadowDialog.getLatestDialog();
		}
		List<String> texts = new ArrayList<>();
		for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
				R.id.shoutcast_text, R.id.description_text }) {
			View view = dialog.findViewById(id);
			// A hidden field yields null, so the expected lists mark hidden rows with null.
			texts.add(view.getVisibility() == View.VISIBLE ? text(view) : null);
		}
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Robolectric prepares a managed dialog only when it builds it; a device does on every show.
		screen.removeDialog(2);
		// Runs the dismissal and removal before the next info call.
		ScreenHarness.idle();
		return texts;
	}

	@Test
	public void opensWithItsTracksThenLoadsTheSavedPlaylist() throws Exception {
		assertEquals(Arrays.asList("Chime", "Sample track", "Live radio", "Episode 1"),
				Arrays.asList(text(harness.row(0)), text(harness.row(1)), text(harness.row(2)), text(harness.row(3))));
		// Opening the screen fetches only the feed; the audio file and the status page are not
		// requested.
		assertEquals(Arrays.asList("/podcast.xml"), requests);
		// After a restart the saved playlist supplies the episode row, and the request count
		// staying at 1 shows the feed was not fetched again.
		reopen();
		harness.run();
		assertEquals("Episode 1", text(harness.row(3)));
		assertEquals(1, requests.size());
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
		assertEquals("Sample track", text(screen.findViewById(R.id.track_title)));
		// While playing, the play button is gone and pause is shown; pausing swaps them back.
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		harness.run();
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void shuffleAndRepeatToggleAndReachThePlayer() throws Exception {
		harness.row(1).performClick();
		harness.run();
		View shuffle = screen.findViewById(R.id.indicator_shuffle);
		shuffle.performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		shuffle.performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

		View repeat = screen.findViewById(R.id.indicator_repeat);
		List<String> steps = new ArrayList<>();
		// Three clicks walk repeat through ONE_TRACK, ALL_TRACKS and OFF, each with its own toast.
		for (int i = 0; i < 3; i++) {
			repeat.performClick();
			steps.add(ShadowToast.getTextOfLatestToast() + ": " + audio.getRepeatMode());
		}
		assertEquals(Arrays.asList("Repeating the current song: ONE_TRACK", "Repeating all songs: ALL_TRACKS",
				"Repeat is off: OFF"), steps);
		// The menu item sets ALL_TRACKS directly, whatever the current mode is after the cycle.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
	}

	@Test
	public void trackInfoForAStreamAndForAFile() throws Exception {
		// With the status page online, the title gains the current song after a blank line,
		// artist, album and year are hidden, and the stream field lists the page's figures.
		assertEquals(Arrays.asList("Live radio" + NL + NL + "Artist - Song", null, null, null, "Stream is online" + NL
				+ "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps",
				"A live stream."), info(2));
		// A stream with no status page shows its own details and is not asked again.
		statusPage = 404;
		List<String> plain = Arrays.asList("Live radio", null, null, null, null, "A live stream.");
		assertEquals(plain, info(2));
		assertEquals(WEB + "live", screen.lastBadHtml);
		assertEquals(plain, info(2));
		assertEquals(Arrays.asList("/podcast.xml", "/7.html", "/7.html"), requests);

		// The metadata must be keyed to the same data source the screen uses: the file URL with an
		// empty header map.
		DataSource file = DataSource.toDataSource(WEB + "audio/sample.mp3", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Second");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");
		assertEquals(Arrays.asList("Sample track", "Band", "Second", "2004", null, "An audio file on a web server."), info(1));

		// Progress dialog shown with no track to look up
		screen.showDialog(3);
		ScreenHarness.idle();
		// With no track chosen, the progress dialog is removed and a toast explains it.
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesARowOrWhatIsPlaying() throws Exception {
		harness.select(0, 4);
		// The first row's share text has no URL after the title, while the web track's share text
		// includes its address.
		assertEquals("Listening to Chime", harness.shared());
		harness.select(1, 4);
		assertEquals("Listening to Sample track " + WEB + "audio/sample.mp3", harness.shared());
		shadowOf(screen).clickMenuItem(R.id.share);
		// With nothing playing, the share menu item names the app label.
		assertEquals("Listening to " + app.getString(app.getApplicationInfo().labelRes), harness.shared());
		harness.row(2).performClick();
		harness.run();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Live radio " + WEB + "live", harness.shared());
	}

	@Test
	public void setsASoundAfterItsPermissionSteps() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(AppOpsManager.class);
		// Write-settings access is denied first, so confirming the choice sends the user to the
		// settings screen for this package.
		appOps.setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		harness.select(1, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenHarness.idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());

		appOps.setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Once access is allowed and the settings result arrives, the screen asks for storage
		// permission with request code 2.
		shadowOf(screen).receiveResult(settings, 0, null);
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		screen.onRequestPermissionsResult(2, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, new int[] { 0 });
		// harness.run returns the services started meanwhile; the first is the ringtone service,
		// carrying the track, a folder and a type of 2.
		Intent set = harness.run().get(0);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(WEB + "audio/sample.mp3", set.<AudioItem>getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM").uri);
		assertTrue(set.hasExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

		// A stream is refused with a toast and no service is started.
		harness.select(2, 3);
		assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
		assertTrue(harness.run().isEmpty());
	}

	@Test
	public void downloadsATrackThroughTheCacheAndPlaysIt() throws Exception {
		harness.select(1, 11);
		harness.run();
		String url = WEB + "audio/sample.mp3";
		// Waits up to 100 × 20 ms = 2 s for the download to finish and playback to start.
		for (int i = 0; i < 100 && audio.getState() != AudioService.PlaybackState.Playing; i++) {
			Thread.sleep(20);
			harness.run();
		}
		assertTrue(cache.isCached(url));
		File file = new File(cache.getFilePath(cache.getCacheItem(url).fileName));
		assertTrue(file.exists());
		assertEquals("Sample track", audio.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());

		// Back on the screen with the file gone, the screen's cache check drops its mark.
		assertTrue(file.delete());
		// A full pause, stop, restart and resume cycle triggers the screen's cache check; the loop
		// then waits up to 2 s for the cache entry to be dropped.
		harness.controller.pause().stop().restart().resume();
		for (int i = 0; i < 100 && cache.isCached(url); i++) {
			Thread.sleep(20);
			harness.run();
		}
		assertFalse(cache.isCached(url));
	}
}
