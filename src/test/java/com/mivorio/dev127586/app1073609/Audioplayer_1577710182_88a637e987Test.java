/*
 * Opens the playlist screen through ScreenHarness on port 48134, serving an RSS feed, an audio
 * file and a stream status page that counts its requests and whose body can be swapped. Setup has
 * no saved playlist, so the screen shows the tracks it expands from the feed. Tests click rows,
 * indicators and menu items and then check the audio service, saved preferences, toasts,
 * track-info dialogs, sharing, ringtone service starts and cache downloads. Expected texts are
 * built from the app's string resources rather than literals.
 */
package com.mivorio.dev127586.app1073609;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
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
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Playlist 6 as the launcher starts it, with its feed, file and stream served on 127.0.0.1:48134. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1577710182_88a637e987Test {
	private static final String P = ScreenHarness.P;
	private static final String WEB = "http://127.0.0.1:48134/";
	/**
	 * The exact bytes served for the audio file; the download test compares the cached file
	 * against them.
	 */
	private static final byte[] AUDIO = "ID3 audio".getBytes();
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Sample podcast</title>"
			+ "<item><title>Episode 1</title><enclosure url=\"" + WEB + "ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
			+ "</channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Incremented on the server's thread, so it is atomic and read once the lookups are done.
	 */
	private final AtomicInteger statusRequests = new AtomicInteger();
	/**
	 * Swapped by the test between lookups and read by the server thread, hence volatile.
	 */
	private volatile String statusPage = "<html><body>12,1,30,100,9,128,Band - Song</body></html>";
	private ScreenHarness<Audioplayer_1577710182_88a637e987> harness;
	private AudioService audio;
	private Audioplayer_1577710182_88a637e987 screen;

	@Before
	public void open() throws Exception {
		harness = new ScreenHarness<>(48134);
		harness.serve("/podcast.xml", "application/rss+xml", FEED.getBytes());
		harness.serve("/audio/sample.mp3", "audio/mpeg", AUDIO);
		// This handler always answers 200; whether the page counts as a status page depends only
		// on its body.
		harness.server.createContext("/7.html", exchange -> {
			statusRequests.incrementAndGet();
			byte[] page = statusPage.getBytes();
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		audio = harness.audio;
		screen = harness.open(Audioplayer_1577710182_88a637e987.class);
		// No saved playlist: the playlist service reports so and the screen has the feed expanded.
		harness.run();
	}

	@After
	public void close() {
		harness.close();
	}

	/** The start of SetRingtoneService among those harness.run() leaves, or null. */
	private Intent ringtoneStart() throws Exception {
		// Returns the first ringtone-service start among those left since the last run, skipping
		// any other services.
		for (Intent intent : harness.run()) {
			if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				return intent;
			}
		}
		return null;
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void opensWithItsTracks() {
		String[] titles = { "Chime", "Sample track", "Live radio", "Episode 1" };
		// The adapter must hold exactly the four expanded rows, with nothing extra past the last
		// checked title.
		assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) harness.row(i)).getText().toString());
		}
	}

	@Test
	public void refreshWhilePlayingKeepsThePlayingEpisodeCurrent() throws Exception {
		harness.assertRefreshKeepsThePlayingEpisode("/podcast.xml", FEED);
	}

	@Test
	public void playsATrackAndPausesIt() throws Exception {
		harness.row(1).performClick();
		harness.run();
		assertEquals(WEB + "audio/sample.mp3", audio.getCurrentItem().uri);
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));

		screen.findViewById(R.id.pause).performClick();
		harness.run();
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
	}

	@Test
	public void shufflesAndRepeats() {
		// The screen stores the shuffle and repeat modes here by enum name, so each click is
		// checked both in the service and in the saved preferences.
		android.content.SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

		// Parallel arrays: click i must show toasts[i] and set modes[i].
		int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		for (int i = 0; i < modes.length; i++) {
			screen.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], audio.getRepeatMode());
			assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
		}
	}

	/** Waits for the track-info dialog and gives its title, artist, stream and description texts. */
	private String trackInfo() throws InterruptedException {
		// Polls for up to 1000 × 20 ms = 20 s until the latest dialog is a shown AlertDialog,
		// which excludes the progress dialog.
		for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()); i++) {
			Thread.sleep(20);
			ScreenHarness.idle();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		StringBuilder texts = new StringBuilder();
		for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text }) {
			TextView text = dialog.findViewById(id);
			// Hidden fields are written as "-" and each field ends with "|".
			texts.append(text.getVisibility() == View.VISIBLE ? text.getText() : "-").append('|');
		}
		// Under Robolectric a shown dialog is prepared only when built: build it anew each time.
		screen.removeDialog(2);
		// Line separators become "/", so "Live radio//Band - Song" reads as the title, a blank
		// line, then the song.
		return texts.toString().replace(System.getProperty("line.separator"), "/");
	}

	@Test
	public void showsTrackInfoForAStreamAndForAFile() throws Exception {
		harness.select(2, 6);
		assertEquals("Live radio//Band - Song|-|" + String.join("/", screen.getString(R.string.metadata_status_online),
				screen.getString(R.string.metadata_current_listeners, 12, 9), screen.getString(R.string.metadata_peak_listeners, 30),
				screen.getString(R.string.metadata_max_listeners, 100), screen.getString(R.string.metadata_bitrate, 128))
				+ "|A live stream.|", trackInfo());

		// A page that isn't a status page is not asked for again for that stream.
		statusPage = "<html><body>Server is down</body></html>";
		harness.select(2, 6);
		assertEquals("Live radio|-|-|A live stream.|", trackInfo());
		harness.select(2, 6);
		assertEquals("Live radio|-|-|A live stream.|", trackInfo());
		assertEquals(2, statusRequests.get());

		// Only the artist is set, so album, year and stream stay hidden; the key is the file URL
		// with an empty header map, as the screen opens it.
		DataSource file = DataSource.toDataSource(WEB + "audio/sample.mp3", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		harness.select(1, 6);
		assertEquals("Sample track|Singer|-|An audio file on a web server.|", trackInfo());

		// Asked with no track, the screen says it can't and closes the progress dialog.
		screen.showDialog(3);
		// The progress dialog is shown first; running the looper finds no track, shows the toast
		// and removes it.
		assertTrue(shadowOf(screen).getDialogById(3).isShowing());
		ScreenHarness.idle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}

	@Test
	public void sharesTheAppOrATrack() {
		// Called directly with a fake menu item; with nothing selected the share text names the
		// app.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), harness.shared());

		harness.select(1, 4);
		assertEquals(screen.getString(R.string.listening_to, "Sample track " + WEB + "audio/sample.mp3"), harness.shared());
	}

	@Test
	public void setsATrackAsASoundOnceItMayAndRefusesAStream() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// Write-settings access is denied first, so confirming opens the system settings screen
		// before any storage request.
		appOps.setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		harness.select(1, 2);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenHarness.idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		appOps.setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// With access allowed, the settings result leads to the storage permission request;
		// granting it starts the ringtone service with the track, a folder and a type of 2.
		shadowOf(screen).receiveResult(settings, 0, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent set = ringtoneStart();
		assertEquals(WEB + "audio/sample.mp3", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertTrue(set.hasExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

		// With storage already granted, choosing the stream reaches the stream check, which
		// refuses it with the alarm-sound toast.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		harness.select(2, 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(ringtoneStart());
	}

	@Test
	public void downloadsATrackThroughTheCacheService() throws Exception {
		harness.select(1, 12);
		harness.run();
		AudioCacheService cache = harness.cache;
		String url = WEB + "audio/sample.mp3";
		// Waits up to 400 × 50 ms = 20 s for the cache entry to reach DOWNLOADED.
		for (int i = 0; i < 400 && cache.getCacheItem(url).state != CacheItem.CacheState.DOWNLOADED; i++) {
			Thread.sleep(50);
			ScreenHarness.idle();
		}
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
		// The cached file must hold exactly the bytes the server sent.
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(cache.getCacheItem(url).fileName)).toPath()));
	}
}
