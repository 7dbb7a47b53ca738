/*
 * Drives one playlist screen under Robolectric. A ScreenHarness serves a podcast feed, an audio
 * file and a stream status page on a local port, opens the screen and hands back the AudioService
 * and AudioCacheService the screen is wired to. Each test acts as a user would, through row
 * clicks, context-menu items, the share menu, dialog buttons and activity restarts, then checks
 * the player, the cache, toasts, dialogs and started intents. After every action run() lets the
 * harness carry out what the screen started, and it keeps the SetRingtoneService requests in
 * ringtones. Background lookups and downloads are awaited by sleeping briefly and idling the main
 * looper.
 */
package com.mivorio.dev127586.app1073609;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Playlist 5's screen, started from the launcher, with its web tracks served on its port. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1577710577_dd0c57d073Test {
	/**
	 * Prefix that, joined with names such as SetRingtoneService.AUDIO_ITEM, forms the extra keys
	 * the ringtone intents are read with.
	 */
	private static final String P = ScreenHarness.P;
	/**
	 * Root of the harness's web server; its port must match the one ScreenHarness is built with in
	 * launch, so the track and episode URLs the screen holds resolve to the served paths.
	 */
	private static final String WEB = "http://127.0.0.1:48135/";
	/**
	 * An RSS feed with a single episode; the screen expands it, so its item shows as the fourth
	 * row after the playlist's own three tracks.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Sample podcast</title>"
			+ "<item><title>Episode 1</title><enclosure url=\"" + WEB + "ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
			+ "</channel></rss>";
	/**
	 * Served as the sample track and later compared byte for byte with the file the cache
	 * downloads.
	 */
	private static final byte[] AUDIO = "ID3 sample audio".getBytes(StandardCharsets.UTF_8);

	private final Application app = RuntimeEnvironment.getApplication();
	private ScreenHarness<Audioplayer_1577710577_dd0c57d073> harness;
	private AudioService player;
	private AudioCacheService cache;
	private Audioplayer_1577710577_dd0c57d073 activity;
	/** The sounds the screen asked SetRingtoneService to set. */
	private final List<Intent> ringtones = new ArrayList<>();

	@Before
	public void launch() throws Exception {
		// Port 48135 must match WEB, and each path is registered before the screen opens so that
		// lookups started at launch can find it.
		harness = new ScreenHarness<>(48135);
		harness.serve("/podcast.xml", "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8));
		harness.serve("/audio/sample.mp3", "audio/mpeg", AUDIO);
		// Status page read by the live stream's info lookup; the info test below expects the song
		// text Band - Song under the title and the bitrate 128 from these fields.
		harness.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8));
		player = harness.audio;
		cache = harness.cache;
		// run() follows so that the work the screen started on opening has been carried out before
		// any test looks at its rows.
		activity = harness.open(Audioplayer_1577710577_dd0c57d073.class);
		run();
	}

	@After
	public void finish() {
		harness.close();
	}

	/** Runs what the screen started; keeps the sounds it asked SetRingtoneService to set. */
	private void run() throws Exception {
		// harness.run() returns the intents it left unrun; each must be explicit, because
		// getComponent() is dereferenced without a null check, and only SetRingtoneService ones
		// are kept.
		for (Intent intent : harness.run()) {
			if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
				ringtones.add(intent);
			}
		}
	}

	/** Chooses the row's context-menu item of group, as a long press does; the screen must take it. */
	private void choose(int index, int group) throws Exception {
		// The menu is filled the way a long press fills it, by asking the row view to populate a
		// ContextMenuBuilder; the first item whose group matches is taken.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		harness.row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				// The screen must report the item as handled; run() then carries out what it
				// started, such as the info lookup, a share or a download.
				assertTrue(activity.onContextItemSelected(item));
				run();
				return;
			}
		}
		// Reached only when the row offers no item in that group, so the failure names both the
		// group and the row.
		throw new AssertionError("no group " + group + " on row " + index);
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void opensWithItsTracksTheFeedExpanded() throws Exception {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			titles.add(((TextView) harness.row(i)).getText().toString());
		}
		// The three playlist tracks come first and the feed's single episode follows as row 3.
		assertEquals(Arrays.asList("Chime", "Sample track", "Live radio", "Episode 1"), titles);
		// The screen saves its playlist to app-private files under a name built from the screen's
		// class name.
		assertTrue(app.getFileStreamPath("Audioplayer_1577710577_dd0c57d073_playlist.json").exists());
	}

	@Test
	public void refreshWhilePlayingKeepsThePlayingEpisodeCurrent() throws Exception {
		harness.assertRefreshKeepsThePlayingEpisode("/podcast.xml", FEED);
	}

	@Test
	public void playsATrackAndPausesIt() throws Exception {
		harness.row(1).performClick();
		run();
		// One row click both starts the player and swaps the play button for pause.
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("Sample track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));

		activity.findViewById(R.id.pause).performClick();
		run();
		assertEquals(AudioService.PlaybackState.Paused, player.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void shuffleAndRepeatToggleAndReachThePlayer() throws Exception {
		// Each click flips shuffle and toasts the new state, so two clicks return to sequential.
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

		// Repeat moves to ONE_TRACK, then ALL_TRACKS, then OFF on successive clicks; index i holds
		// the expected toast and mode after click i, so starting from off, three clicks end at off
		// again.
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			activity.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], player.getRepeatMode());
		}
	}

	/** Waits for the track-info dialog that the lookup ends with; returns its text of id. */
	private String info(int id) throws Exception {
		// Waits up to 300 × 20 ms = 6 s, idling the main looper so that posted results are
		// delivered; an earlier dialog that was dismissed does not count, because it is no longer
		// showing.
		for (int i = 0; i < 300 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once the dialog has been found, later calls for other ids return at once, because the
		// same dialog is still showing.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void trackInfoForAStreamAndForAFile() throws Exception {
		// Group 6 asks for track info. Row 2 is the live stream, whose title line combines the row
		// title with the song read from the status page.
		choose(2, 6);
		assertEquals("Live radio\n\nBand - Song", info(R.id.title_text));
		// The bitrate line is formatted from metadata_bitrate with the 128 taken from the status
		// page.
		assertTrue(info(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric prepares a managed dialog only when it creates it; a device prepares it on every show.
		activity.removeDialog(2);

		// The file's tags are registered with the shadow retriever under the track URL and an
		// empty header map before the lookup runs.
		String url = WEB + "audio/sample.mp3";
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// Row 1 is a plain file: the dialog shows its title, then the artist, album and year from
		// the registered tags.
		choose(1, 6);
		assertEquals(Arrays.asList("Sample track", "Singer", "First", "1999"), Arrays.asList(info(R.id.title_text),
				info(R.id.artist_text), info(R.id.album_text), info(R.id.year_text)));
		// A file has no stream status, so that section stays hidden.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception {
		// Group 4 shares one row's title and URL, while the share menu with nothing playing shares
		// the app name instead.
		choose(1, 4);
		assertEquals(activity.getString(R.string.listening_to, "Sample track " + WEB + "audio/sample.mp3"), harness.shared());
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), harness.shared());

		// Once a track is playing, the share menu names that track and appends its URL after the
		// formatted text.
		harness.row(1).performClick();
		run();
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, "Sample track") + " " + WEB + "audio/sample.mp3", harness.shared());
	}

	@Test
	public void setsASoundAfterItsPermissionsButNotALiveStream() throws Exception {
		// External storage is mounted and the write-settings app-op is denied, so confirming the
		// sound dialog first sends the user to the system's write-settings screen for a result.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		// Group 2 on a file asks to set it as a sound, and a confirmation dialog comes first.
		choose(1, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The app-op is allowed before the result arrives, so the screen moves on to requesting
		// storage write permission.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant goes back under the request code the screen used; run() then collects the
		// SetRingtoneService intent.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		run();
		// Exactly one request is expected: it is removed here, and the list must be empty again at
		// the end.
		Intent ringtone = ringtones.remove(0);
		assertEquals(WEB + "audio/sample.mp3", ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertTrue(ringtone.hasExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(2, ringtone.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

		// The same group on the live-stream row only toasts that a live stream can't be set, and
		// it queues no SetRingtoneService intent.
		choose(2, 2);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertTrue(ringtones.isEmpty());
	}

	@Test
	public void downloadsATrackThroughTheCacheThenDeletesIt() throws Exception {
		// Group 11 downloads the track through the cache and plays it; the file, the cache entry
		// and the player are checked as soon as choose returns, with no polling.
		choose(1, 11);
		String url = WEB + "audio/sample.mp3";
		File file = new File(cache.getFilePath(url));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		// The player's current index is the row that was downloaded.
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		assertTrue(cache.getCacheItem(url).cached);

		// Group 19 removes the cached file, and the removal is awaited for up to 100 × 20 ms = 2
		// s.
		choose(1, 19);
		for (int i = 0; i < 100 && cache.isCached(url); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(file.exists());
		assertFalse(cache.isCached(url));

		// Played again without its file, the track streams from the web; started again, the screen
		// syncs the cache with the player.
		harness.row(1).performClick();
		run();
		harness.controller.stop().start();
		run();
		// The STREAMING state is checked only after the restart, polling for up to 100 × 20 ms = 2
		// s.
		for (int i = 0; i < 100 && cache.getCacheItem(url).state != CacheItem.CacheState.STREAMING; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(CacheItem.CacheState.STREAMING, cache.getCacheItem(url).state);
	}
}
