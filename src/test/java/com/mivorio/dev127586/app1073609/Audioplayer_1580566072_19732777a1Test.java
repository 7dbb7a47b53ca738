package com.mivorio.dev127586.app1073609;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Playlist 1 as a user meets it: started from the launcher, its web tracks served on 127.0.0.1:48136. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1580566072_19732777a1Test {
	private static final String P = "com.mivorio.dev127586.app1073609.";
	private static final String WEB = "http://127.0.0.1:48136/";
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Sample podcast</title>"
			+ "<item><title>Episode 1</title><description>The first</description>"
			+ "<enclosure url=\"" + WEB + "ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item></channel></rss>";
	private static final String NL = System.getProperty("line.separator");

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> sounds = new ArrayList<>();
	private final List<ServiceController<?>> services = new ArrayList<>();
	private HttpServer server;
	private ActivityController<Audioplayer_1580566072_19732777a1> controller;
	private Audioplayer_1580566072_19732777a1 screen;
	private AudioService audio;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 48136), 0);
		serve("/podcast.xml", FEED);
		serve("/audio/sample.mp3", "ID3 audio");
		serve("/7.html", "<html><body>12,1,30,100,9,128,Tune</body></html>");
		server.start();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent bindAudio = new Intent(P + "audio.action.START", null, app, AudioService.class);
		audio = (AudioService) ((ServiceBinder<?>) bind(bindAudio, AudioService.class)).serviceRef.get();
		cache = (AudioCacheService) ((ServiceBinder<?>) bind(new Intent(app, AudioCacheService.class),
				AudioCacheService.class)).serviceRef.get();

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(app, Audioplayer_1580566072_19732777a1.class));
		controller = Robolectric.buildActivity(Audioplayer_1580566072_19732777a1.class, launch).setup();
		screen = controller.get();
		runServices();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		for (ServiceController<?> service : services) {
			service.destroy();
		}
		AudioCacheService.registerCache("audio_cache.dat", null);
		server.stop(0);
	}

	private void serve(String path, String body) {
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
	}

	private IBinder bind(Intent intent, Class<? extends android.app.Service> type) {
		ServiceController<?> service = Robolectric.buildService(type, intent).create();
		services.add(service);
		IBinder binder = service.get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
		return binder;
	}

	/** Runs what the screen started, as the system would, until nothing is left. */
	private void runServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			String type = intent.getComponent().getClassName();
			if (type.equals(Audioplayer_1580566072_19732777a1_PlaylistManager.class.getName())) {
				Robolectric.buildService(Audioplayer_1580566072_19732777a1_PlaylistManager.class, intent).create().get()
						.onHandleIntent(intent);
			} else if (type.equals(AudioService.class.getName()) && intent.getAction() != null) {
				audio.onStartCommand(intent, 0, 1);
			} else if (type.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
				cache.onStartCommand(intent, 0, 1);
			} else if (type.equals(FileDownloader.class.getName())) {
				Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
			} else if (type.equals(SetRingtoneService.class.getName())) {
				sounds.add(intent);
			}
		}
	}

	private View row(int index) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list.getLayoutManager().findViewByPosition(index);
	}

	/** Picks the row's context-menu item of group (1-3 sounds, 4 share, 6 info, 11 download and play). */
	private void contextMenu(int index, int group) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
			}
		}
		runServices();
	}

	private String title(int index) {
		return ((AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(index)).title;
	}

	/** The text of dialog 2 once the lookup has shown it; null for a hidden section. */
	private String dialogText(int textId) throws Exception {
		for (int i = 0; i < 250 && !screen.showingTrackInfo; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		TextView text = ShadowDialog.getLatestDialog().findViewById(textId);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	private void closeDialog() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
		assertEquals("Playlist 1", screen.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void playsATrackAndPausesIt() throws Exception {
		row(1).performClick();
		runServices();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals("Sample track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		runServices();
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shufflesAndCyclesRepeat() {
		screen.findViewById(R.id.indicator_shuffle).performClick();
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
		assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
				+ "Max listeners: 100" + NL + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
		closeDialog();

		DataSource file = DataSource.toDataSource(WEB + "audio/sample.mp3", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Second");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");
		contextMenu(1, 6);
		assertEquals("Band", dialogText(R.id.artist_text));
		assertEquals("Second", dialogText(R.id.album_text));
		assertEquals("2004", dialogText(R.id.year_text));
		assertEquals("Sample track", dialogText(R.id.title_text));
		assertEquals(null, dialogText(R.id.shoutcast_text));
		closeDialog();
		contextMenu(0, 6);
		assertEquals("A short chime played from the app's assets.", dialogText(R.id.description_text));
		assertEquals(null, dialogText(R.id.artist_text));
		closeDialog();
		// With no track asked about, the lookup says it can't.
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

		// A stream without a status page is remembered; its info then shows at once, without status.
		server.removeContext("/7.html");
		contextMenu(2, 6);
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
		assertEquals("Listening to Audio Player", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		contextMenu(1, 4);
		assertEquals("Listening to Sample track " + WEB + "audio/sample.mp3",
				shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setsASoundAfterItsPermissionStepsButNotALiveStream() throws Exception {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode("android:write_settings", android.os.Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		contextMenu(1, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode("android:write_settings", android.os.Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(screen).receiveResult(settings, 0, null);
		runServices();
		Intent set = sounds.remove(0);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(WEB + "audio/sample.mp3", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		assertTrue(set.hasExtra(P + "SetRingtoneService.AUDIO_FOLDER"));

		contextMenu(2, 3);
		assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
		assertTrue(sounds.isEmpty());
	}

	@Test
	public void downloadsATrackThroughTheCacheAndPlaysIt() throws Exception {
		contextMenu(1, 11);
		String url = WEB + "audio/sample.mp3";
		for (int i = 0; i < 250 && cache.getCacheItem(url).state != CacheItem.CacheState.DOWNLOADED; i++) {
			Thread.sleep(20);
			runServices();
		}
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
		File file = new File(cache.getFilePath(cache.getCacheItem(url).fileName));
		assertEquals("ID3 audio", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals("Sample track", audio.getCurrentItem().title);

		// Back on the screen after the file went missing, its cache check no longer counts it as kept.
		assertTrue(cache.getCacheItem(url).cached);
		file.delete();
		controller.pause().stop().restart().start().resume();
		for (int i = 0; i < 250 && cache.getCacheItem(url).cached; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(cache.getCacheItem(url).cached);
	}
}
