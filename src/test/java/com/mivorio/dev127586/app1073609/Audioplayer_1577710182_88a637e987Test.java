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
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Playlist 6 as the launcher starts it, with its feed, file and stream served on 127.0.0.1:48134. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1577710182_88a637e987Test {
	private static final String P = "com.mivorio.dev127586.app1073609.";
	private static final String WEB = "http://127.0.0.1:48134/";
	private static final byte[] AUDIO = "ID3 audio".getBytes();
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Sample podcast</title>"
			+ "<item><title>Episode 1</title><enclosure url=\"" + WEB + "ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
			+ "</channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	private final AtomicInteger statusRequests = new AtomicInteger();
	private volatile String statusPage = "<html><body>12,1,30,100,9,128,Band - Song</body></html>";
	private HttpServer server;
	private ServiceController<AudioService> audioController;
	private ServiceController<AudioCacheService> cacheController;
	private ActivityController<Audioplayer_1577710182_88a637e987> controller;
	private Audioplayer_1577710182_88a637e987 screen;

	private void serve(String path, String type, byte[] body) {
		server.createContext(path, exchange -> {
			if (path.equals("/7.html")) {
				statusRequests.incrementAndGet();
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body != null ? body.length : statusPage.length());
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body != null ? body : statusPage.getBytes());
			}
		});
	}

	@Before
	public void open() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 48134), 0);
		serve("/podcast.xml", "application/rss+xml", FEED.getBytes());
		serve("/audio/sample.mp3", "audio/mpeg", AUDIO);
		serve("/7.html", "text/html", null);
		server.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));

		// The services the screen binds hand it their binders, as on a device.
		Intent bindAudio = new Intent(P + "audio.action.START", null, app, AudioService.class);
		audioController = Robolectric.buildService(AudioService.class, bindAudio).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio,
				new ComponentName(app, AudioService.class), audioController.get().onBind(bindAudio));
		Intent bindCache = new Intent(app, AudioCacheService.class);
		cacheController = Robolectric.buildService(AudioCacheService.class, bindCache).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
				new ComponentName(app, AudioCacheService.class), cacheController.get().onBind(bindCache));

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(app, Audioplayer_1577710182_88a637e987.class));
		controller = Robolectric.buildActivity(Audioplayer_1577710182_88a637e987.class, launch).setup();
		screen = controller.get();
		idle();
		// No saved playlist: the playlist service reports so and the screen has the feed expanded.
		runPlaylistService();
		runPlaylistService();
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
		cacheController.destroy();
		audioController.destroy();
		AudioCacheService.registerCache("audio_cache.dat", null);
		server.stop(0);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next service the screen started of this type, passing over the others. */
	private Intent next(Class<?> type) {
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (intent != null && !intent.getComponent().getClassName().equals(type.getName()));
		return intent;
	}

	private void runPlaylistService() {
		Intent intent = next(Audioplayer_1577710182_88a637e987_PlaylistManager.class);
		Robolectric.buildService(Audioplayer_1577710182_88a637e987_PlaylistManager.class, intent).create().get()
				.onHandleIntent(intent);
		idle();
	}

	private void deliverToAudioService() {
		audioController.get().onStartCommand(next(AudioService.class), 0, 1);
		idle();
	}

	private View row(int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 3000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Picks the row's long-press menu item of the given group. */
	private void longPress(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no item of group " + group);
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void opensWithItsTracks() {
		String[] titles = { "Chime", "Sample track", "Live radio", "Episode 1" };
		assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(i)).getText().toString());
		}
	}

	@Test
	public void playsATrackAndPausesIt() {
		row(1).performClick();
		deliverToAudioService();
		assertEquals(WEB + "audio/sample.mp3", audioController.get().getCurrentItem().uri);
		assertEquals(AudioService.PlaybackState.Playing, audioController.get().getState());
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));

		screen.findViewById(R.id.pause).performClick();
		deliverToAudioService();
		assertEquals(AudioService.PlaybackState.Paused, audioController.get().getState());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
	}

	@Test
	public void shufflesAndRepeats() {
		android.content.SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

		int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		for (int i = 0; i < modes.length; i++) {
			screen.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], audioController.get().getRepeatMode());
			assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
		}
	}

	/** Waits for the track-info dialog and gives its title, artist, stream and description texts. */
	private String trackInfo() throws InterruptedException {
		for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()); i++) {
			Thread.sleep(20);
			idle();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		StringBuilder texts = new StringBuilder();
		for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text }) {
			TextView text = dialog.findViewById(id);
			texts.append(text.getVisibility() == View.VISIBLE ? text.getText() : "-").append('|');
		}
		// Under Robolectric a shown dialog is prepared only when built: build it anew each time.
		screen.removeDialog(2);
		return texts.toString().replace(System.getProperty("line.separator"), "/");
	}

	@Test
	public void showsTrackInfoForAStreamAndForAFile() throws Exception {
		longPress(2, 6);
		assertEquals("Live radio//Band - Song|-|" + String.join("/", screen.getString(R.string.metadata_status_online),
				screen.getString(R.string.metadata_current_listeners, 12, 9), screen.getString(R.string.metadata_peak_listeners, 30),
				screen.getString(R.string.metadata_max_listeners, 100), screen.getString(R.string.metadata_bitrate, 128))
				+ "|A live stream.|", trackInfo());

		// A page that isn't a status page is not asked for again for that stream.
		statusPage = "<html><body>Server is down</body></html>";
		longPress(2, 6);
		assertEquals("Live radio|-|-|A live stream.|", trackInfo());
		longPress(2, 6);
		assertEquals("Live radio|-|-|A live stream.|", trackInfo());
		assertEquals(2, statusRequests.get());

		DataSource file = DataSource.toDataSource(WEB + "audio/sample.mp3", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		longPress(1, 6);
		assertEquals("Sample track|Singer|-|An audio file on a web server.|", trackInfo());

		// Asked with no track, the screen says it can't and closes the progress dialog.
		screen.showDialog(3);
		assertTrue(shadowOf(screen).getDialogById(3).isShowing());
		idle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}

	@Test
	public void sharesTheAppOrATrack() {
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
				send.getStringExtra(Intent.EXTRA_TEXT));

		longPress(1, 4);
		assertEquals(screen.getString(R.string.listening_to, "Sample track " + WEB + "audio/sample.mp3"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setsATrackAsASoundOnceItMayAndRefusesAStream() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		appOps.setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		longPress(1, 2);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		appOps.setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, 0, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent set = next(SetRingtoneService.class);
		assertEquals(WEB + "audio/sample.mp3", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertTrue(set.hasExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		longPress(2, 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(next(SetRingtoneService.class));
	}

	@Test
	public void downloadsATrackThroughTheCacheService() throws Exception {
		longPress(1, 12);
		Intent fetch = next(FileDownloader.class);
		Robolectric.buildIntentService(FileDownloader.class, fetch).create().get().onHandleIntent(fetch);
		AudioCacheService cache = cacheController.get();
		String url = WEB + "audio/sample.mp3";
		for (int i = 0; i < 400 && cache.getCacheItem(url).state != CacheItem.CacheState.DOWNLOADED; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(cache.getCacheItem(url).fileName)).toPath()));
	}
}
