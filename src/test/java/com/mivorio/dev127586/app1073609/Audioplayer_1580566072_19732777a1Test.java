/*
 * Exercises a second playlist screen through the same ScreenHarness on its own port, covering
 * launch, playback, track info, sharing, setting a sound and downloading. setUp mounts external
 * storage, serves a one-episode feed, a small audio file and a stream status page, then opens the
 * screen and runs what it started. Tests act through row clicks and through context-menu groups
 * via contextMenu, which returns the intents the harness left unrun so that sound requests can be
 * inspected. Waits for background work poll the main looper with short sleeps. closeDialog removes
 * the managed info dialog so that the next lookup builds a fresh one.
 */
package com.mivorio.dev127586.app1073609;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

/** Playlist 1 as a user meets it: started from the launcher, its web tracks served on 127.0.0.1:48136. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1580566072_19732777a1Test {
	/**
	 * Prefix of the extra keys read from SetRingtoneService intents.
	 */
	private static final String P = ScreenHarness.P;
	/**
	 * Must match the port ScreenHarness is built with in setUp, so that the served paths resolve.
	 */
	private static final String WEB = "http://127.0.0.1:48136/";
	/**
	 * A single episode, with a description, which becomes row 3.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Sample podcast</title>"
			+ "<item><title>Episode 1</title><description>The first</description>"
			+ "<enclosure url=\"" + WEB + "ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item></channel></rss>";
	/**
	 * The expected multi-line dialog texts are joined with the platform line separator.
	 */
	private static final String NL = System.getProperty("line.separator");

	private final Application app = RuntimeEnvironment.getApplication();
	private ScreenHarness<Audioplayer_1580566072_19732777a1> harness;
	private Audioplayer_1580566072_19732777a1 screen;
	private AudioService audio;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// Storage is mounted before the screen opens, so every test starts with it available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		harness = new ScreenHarness<>(48136);
		harness.serve("/podcast.xml", "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8));
		harness.serve("/audio/sample.mp3", "audio/mpeg", "ID3 audio".getBytes(StandardCharsets.UTF_8));
		// Status page for the live stream; as showsTrackInfoForAStreamAndAFile asserts, its fields
		// come back as the listener, peak, max, unique and bitrate lines and the song Tune.
		harness.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Tune</body></html>".getBytes(StandardCharsets.UTF_8));
		audio = harness.audio;
		cache = harness.cache;
		screen = harness.open(Audioplayer_1580566072_19732777a1.class);
		harness.run();
	}

	@After
	public void tearDown() {
		harness.close();
	}

	/**
	 * Picks the row's context-menu item of group (1-3 sounds, 4 share, 6 info, 11 download and play)
	 * and runs what it started; returns the intents left unrun, SetRingtoneService among them.
	 */
	private List<Intent> contextMenu(int index, int group) throws Exception {
		harness.select(index, group);
		return harness.run();
	}

	private String title(int index) {
		// Reads the title from the adapter's AudioItem rather than from the row view's text.
		return ((AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(index)).title;
	}

	/** The text of dialog 2 once the lookup has shown it; null for a hidden section. */
	private String dialogText(int textId) throws Exception {
		// Polls up to 250 × 20 ms = 5 s for the screen's showingTrackInfo flag, idling the main
		// looper so that the lookup's result is delivered.
		for (int i = 0; i < 250 && !screen.showingTrackInfo; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		TextView text = ShadowDialog.getLatestDialog().findViewById(textId);
		// A hidden section yields null, so tests assert that a section is absent with
		// assertEquals(null, ...).
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	private void closeDialog() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the click's dismissal run before the dialog is removed.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric prepares a managed dialog only when it builds it; a device does so on every show.
		screen.removeDialog(2);
	}

	@Test
	public void opensWithItsTracksAndTheFeedsEpisodes() {
		assertEquals("Chime", title(0));
		assertEquals("Sample track", title(1));
		assertEquals("Live radio", title(2));
		assertEquals("Episode 1", title(3));
		// The action bar carries the playlist's name.
		assertEquals("Playlist 1", screen.getSupportActionBar().getTitle().toString());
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
		assertEquals("Sample track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		harness.run();
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shufflesAndCyclesRepeat() {
		screen.findViewById(R.id.indicator_shuffle).performClick();
		// The toast texts are compared as literals, which ties these checks to the
		// default-language strings.
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
		View repeat = screen.findViewById(R.id.indicator_repeat);
		repeat.performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		repeat.performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		repeat.performClick();
		assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
	}

	@Test
	public void showsTrackInfoForAStreamAndAFile() throws Exception {
		contextMenu(2, 6);
		assertEquals("Live radio" + NL + NL + "Tune", dialogText(R.id.title_text));
		// From the status fields 12, 30, 100, 9 and 128 the lines read: listeners 12 with 9
		// unique, peak 30, max 100, bitrate 128 kbps.
		assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
				+ "Max listeners: 100" + NL + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
		closeDialog();

		DataSource file = DataSource.toDataSource(WEB + "audio/sample.mp3", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Second");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");
		contextMenu(1, 6);
		// The artist, album and year come from the shadow retriever entries registered above.
		assertEquals("Band", dialogText(R.id.artist_text));
		assertEquals("Second", dialogText(R.id.album_text));
		assertEquals("2004", dialogText(R.id.year_text));
		assertEquals("Sample track", dialogText(R.id.title_text));
		assertEquals(null, dialogText(R.id.shoutcast_text));
		closeDialog();
		// The chime has no tags, so only its description shows and the artist section is hidden.
		contextMenu(0, 6);
		assertEquals("A short chime played from the app's assets.", dialogText(R.id.description_text));
		assertEquals(null, dialogText(R.id.artist_text));
		closeDialog();
		// With no track asked about, the lookup says it can't.
		screen.showDialog(3);
		// Idling after showDialog(3) delivers the failure toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

		// A stream without a status page is remembered; its info then shows at once, without status.
		harness.server.removeContext("/7.html");
		contextMenu(2, 6);
		// Polls up to 250 × 20 ms = 5 s for lastBadHtml to be set once the status page can no
		// longer be fetched.
		for (int i = 0; i < 250 && screen.lastBadHtml == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(WEB + "live", screen.lastBadHtml);
		ShadowDialog.getLatestDialog().cancel();
		contextMenu(2, 6);
		assertEquals(null, dialogText(R.id.shoutcast_text));
	}

	@Test
	public void sharesTheAppOrATrackWithItsLink() throws Exception {
		shadowOf(screen).clickMenuItem(R.id.share);
		// With nothing playing, the share menu shares the app name.
		assertEquals("Listening to Audio Player", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		contextMenu(1, 4);
		assertEquals("Listening to Sample track " + WEB + "audio/sample.mp3",
				shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setsASoundAfterItsPermissionStepsButNotALiveStream() throws Exception {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// The write-settings app-op is denied through the shadow under its raw operation name, so
		// confirming the sound leads to the system settings screen first.
		shadowOf(appOps).setMode("android:write_settings", android.os.Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		// Group 2 on a file opens a confirmation dialog, and the intents returned so far are kept
		// in sounds.
		List<Intent> sounds = contextMenu(1, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode("android:write_settings", android.os.Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		// Storage permission is granted before the settings result arrives, and the test delivers
		// no permission result; the SetRingtoneService intent still follows.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Result code 0 is Activity.RESULT_CANCELED, yet the screen goes on, as the assertions
		// below show.
		shadowOf(screen).receiveResult(settings, 0, null);
		sounds.addAll(harness.run());
		// The first collected intent must be the ringtone request; removing it lets the final
		// isEmpty check prove that no other intent was left.
		Intent set = sounds.remove(0);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(WEB + "audio/sample.mp3", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		assertTrue(set.hasExtra(P + "SetRingtoneService.AUDIO_FOLDER"));

		// Group 3 on the live stream only toasts that a stream can't be the alarm sound.
		sounds.addAll(contextMenu(2, 3));
		assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
		assertTrue(sounds.isEmpty());
	}

	@Test
	public void downloadsATrackThroughTheCacheAndPlaysIt() throws Exception {
		contextMenu(1, 11);
		String url = WEB + "audio/sample.mp3";
		// Polls up to 250 × 20 ms = 5 s, running the harness each time so that the download's
		// queued work proceeds.
		for (int i = 0; i < 250 && cache.getCacheItem(url).state != CacheItem.CacheState.DOWNLOADED; i++) {
			Thread.sleep(20);
			harness.run();
		}
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
		// The cache stores the download under the entry's fileName, which getFilePath turns into a
		// path.
		File file = new File(cache.getFilePath(cache.getCacheItem(url).fileName));
		assertEquals("ID3 audio", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals("Sample track", audio.getCurrentItem().title);

		// Back on the screen after the file went missing, its cache check no longer counts it as kept.
		assertTrue(cache.getCacheItem(url).cached);
		file.delete();
		// The full lifecycle sequence brings the screen back to the foreground, after which cached
		// is polled for up to 250 × 20 ms = 5 s.
		harness.controller.pause().stop().restart().start().resume();
		for (int i = 0; i < 250 && cache.getCacheItem(url).cached; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(cache.getCacheItem(url).cached);
	}
}
