/*
 * Drives the Audio626300 screen under Robolectric against a local HTTP server on port 48130. The
 * server serves an RSS feed, a sample MP3 body and a status page at /7.html that a test can
 * change. open() registers those responses, opens the screen through the harness and runs the
 * services it started, and close() shuts the harness down after each test. Each test clicks rows,
 * buttons or menu items, then calls harness.run() so the started services do their work, and only
 * then asserts on AudioService, AudioCacheService, toasts, dialogs, shared preferences and files.
 * The track-info test depends on trackInfo() waiting for the screen's lookup task before it reads
 * the dialog.
 */
package com.mivorio.dev127586.app1073609;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Audio626300 as a user meets it, its web tracks served on the port its track arrays name. */
@RunWith(RobolectricTestRunner.class)
public class Audio626300Test {
	private static final String P = ScreenHarness.P;
	private static final String SAMPLE = "http://127.0.0.1:48130/audio/sample.mp3";
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Sample podcast</title>"
			+ "<item><title>Episode 1</title><enclosure url=\"http://127.0.0.1:48130/ep1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>";
	private static final String NL = System.getProperty("line.separator");

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Written by the test thread and read by the server's handler thread, hence volatile; null
	 * makes the handler answer 404. The seven comma-separated values fill TrackMetadata in its
	 * constructor order: 12 current listeners, status 1, 30 peak, 100 max, 9 unique, 128 kbit/s
	 * and the song title "Tune".
	 */
	private volatile String statusPage = "<html><body>12,1,30,100,9,128,Tune</body></html>";
	private ScreenHarness<Audio626300> harness;
	private AudioService audio;
	private AudioCacheService cache;
	private Audio626300 screen;

	@Before
	public void open() throws Exception {
		harness = new ScreenHarness<>(48130);
		harness.serve("/podcast.xml", "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8));
		harness.serve("/audio/sample.mp3", "audio/mpeg", "ID3 audio".getBytes(StandardCharsets.UTF_8));
		// The handler reads statusPage once into page, so the status code and the body agree even
		// if a test changes the field mid-request. Length 0 makes HttpExchange send a chunked
		// body, and -1 sends none.
		harness.server.createContext("/7.html", exchange -> {
			String page = statusPage;
			exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? 0 : -1);
			if (page != null) {
				exchange.getResponseBody().write(page.getBytes(StandardCharsets.UTF_8));
			}
			exchange.close();
		});
		audio = harness.audio;
		cache = harness.cache;
		screen = harness.open(Audio626300.class);
		// Runs whatever services the screen started while being created, so every test begins from
		// a loaded playlist.
		harness.run();
	}

	@After
	public void close() {
		harness.close();
	}

	/** Waits for the track-info lookup; returns dialog 2's title, shoutcast and description, or null. */
	private List<String> trackInfo() throws Exception {
		// Polls at most 250 times with a 20 ms sleep, about five seconds, until the screen clears
		// trackInfoTask. Each pass idles the main looper so that results posted there are
		// delivered. The extra idle afterwards flushes anything posted just as the task cleared.
		for (int i = 0; i < 250 && screen.trackInfoTask != null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The lookup must leave no dialog with id 3 behind, whether or not it shows dialog 2.
		assertNull(shadowOf(screen).getDialogById(3));
		Dialog dialog = shadowOf(screen).getDialogById(2);
		// A lookup that shows nothing, as for a stream whose status page answers 404, yields null
		// rather than a list.
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		List<String> texts = new ArrayList<>();
		for (int id : new int[] { R.id.title_text, R.id.shoutcast_text, R.id.description_text }) {
			TextView text = dialog.findViewById(id);
			// A hidden view is recorded as null, so one list comparison checks both visibility and
			// text.
			texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
		}
		dialog.dismiss();
		// Robolectric prepares a dialog only when it builds it: the next lookup gets a new one.
		screen.removeDialog(2);
		return texts;
	}

	@Test
	public void opensWithItsTracksAndTheFeedsEpisodes() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			rows.add(((TextView) harness.row(i)).getText().toString());
		}
		assertEquals(Arrays.asList("Chime", "Sample track", "Live radio", "Episode 1"), rows);
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		// Opening the screen saves its playlist as this JSON file in the app's files directory.
		assertTrue(new File(app.getFilesDir(), "Audio626300_playlist.json").exists());
	}

	@Test
	public void refreshWhilePlayingKeepsThePlayingEpisodeCurrent() throws Exception {
		harness.assertRefreshKeepsThePlayingEpisode("/podcast.xml", FEED);
	}

	@Test
	public void playsATrackAndPausesIt() throws Exception {
		// Row 1 is "Sample track". The click only asks the service to play, so playback starts
		// during harness.run().
		harness.row(1).performClick();
		harness.run();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals("Sample track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		harness.run();
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void shuffleAndRepeatButtonsSetAndKeepTheModes() {
		// A single shuffle click sets SHUFFLE, shows a toast and stores the mode name under
		// PLAYLIST_MODE in the screen's preferences.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));

		List<Playlist.RepeatMode> modes = new ArrayList<>();
		// Each click moves the repeat mode one step: ONE_TRACK, then ALL_TRACKS, then back to OFF.
		// The last mode is also saved under REPEAT_MODE.
		for (int i = 0; i < 3; i++) {
			screen.findViewById(R.id.indicator_repeat).performClick();
			modes.add(audio.getRepeatMode());
		}
		assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF), modes);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoShowsAStreamsStatusAndAFilesTitleAndDescription() throws Exception {
		// Group 6 opens track info for the long-pressed row. For the stream, the title is the row
		// title followed by two line separators and the status page's song title.
		harness.select(2, 6);
		assertEquals(Arrays.asList("Live radio" + NL + NL + "Tune", "Stream is online" + NL + "Listeners: 12 (9 unique)" + NL
				+ "Peak listeners: 30" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps", "A live stream."), trackInfo());

		// A stream with no status page: the progress dialog goes, and nothing is shown.
		statusPage = null;
		// The handler now answers 404, so the lookup ends without a dialog and trackInfo() returns
		// null.
		harness.select(2, 6);
		assertNull(trackInfo());

		// Even with an artist tag registered for the sample URL, this screen's dialog keeps the
		// artist view hidden, since trackInfo() asserts GONE. A file also has no stream status, so
		// that entry is null.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SAMPLE, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		harness.select(1, 6);
		assertEquals(Arrays.asList("Sample track", null, "An audio file on a web server."), trackInfo());
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception {
		// With no row chosen and nothing playing, the share text names only the app.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Audio Player", harness.shared());

		// Group 4 shares the long-pressed row: its title followed by its URL.
		harness.select(1, 4);
		assertEquals("Listening to Sample track " + SAMPLE, harness.shared());

		// After row 0 plays, the share menu names the playing Chime track without any URL.
		harness.row(0).performClick();
		harness.run();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Chime", harness.shared());
	}

	@Test
	public void setASoundPassesItsPermissionStepsAndStartsTheRingtoneService() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = app.getSystemService(AppOpsManager.class);
		// With the write-settings op set to errored, group 2 first shows a rationale dialog. Its
		// positive button then starts the system settings screen for a result.
		ops.setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		harness.select(1, 2);
		AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

		// The op is allowed before the result comes back. The screen then asks for
		// external-storage write permission, and granting it leads to exactly one started service.
		ops.setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		List<Intent> started = harness.run();
		assertEquals(1, started.size());
		Intent set = started.get(0);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(SAMPLE, ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertTrue(set.hasExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		// Group 2 asks for the notification sound type.
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

		// Group 3 on the live stream only toasts, and no service is started.
		harness.select(2, 3);
		assertEquals("A live stream can't be set as the " + screen.getString(R.string.alarm_sound) + ".",
				ShadowToast.getTextOfLatestToast());
		assertTrue(harness.run().isEmpty());
	}

	@Test
	public void downloadsATrackThroughTheCacheServiceAndPlaysIt() throws Exception {
		// Group 11 asks the cache service to download the row, and the download runs inside
		// harness.run().
		harness.select(1, 11);
		harness.run();
		// Kept in the shared index, which the screen's binding of the service selected.
		CacheItem item = AudioCacheService.getCache("audio_cache.dat").getCacheItem(SAMPLE);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(new File(cache.getFilePath(item.fileName)).exists());
		assertSame(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals("Sample track", audio.getNowPlayingText());
		// played from the downloaded file
		assertFalse(audio.isStreaming());
	}
}
