/*
 * Robolectric tests that drive Audio627203 through ScreenHarness: each test opens the screen from
 * the launcher, drains its background work with harness.run(), and then acts on rows, menu items,
 * dialogs and services. A local HTTP handler serves the podcast feed, the stream status page and
 * any .mp3 body. It reads the volatile feed and status fields on each request, so a test can
 * change what the next request returns. Helpers turn row and dialog views into plain string lists
 * so that assertions compare whole screens at once.
 */
package com.mivorio.dev127586.app1073609;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The first audio screen as it starts from the launcher, with its playback, cache and playlist
 * services; its web tracks (feed, file, stream status page) are served on the port its arrays name.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio627203Test {
	/**
	 * Taken from the harness so that the preference file name and the intent actions built here
	 * carry the same prefix as the app's.
	 */
	private static final String P = ScreenHarness.P;
	/**
	 * The port must match the ScreenHarness(48127) in setUp, or the screen's requests reach
	 * nothing.
	 */
	private static final String WEB = "http://127.0.0.1:48127/";
	/**
	 * The expected track-info texts are joined with the platform line separator, as the dialog
	 * shows them.
	 */
	private static final String NL = System.getProperty("line.separator");
	/**
	 * The first %s is the episode title and the second is the file path under WEB.
	 */
	private static final String EPISODE = "<item><title>%s</title><enclosure url=\"" + WEB + "%s\" type=\"audio/mpeg\"/></item>";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counts only requests for /7.html, so a test can prove the status page was not fetched again.
	 */
	private final AtomicInteger statusRequests = new AtomicInteger();
	/**
	 * Volatile because the server thread reads it while the test thread replaces it; Episode 2
	 * comes first, which is the order the rows show.
	 */
	private volatile String feed = String.format(EPISODE, "Episode 2", "ep2.mp3") + String.format(EPISODE, "Episode 1", "ep1.mp3");
	/**
	 * Going by the info assertion, 12, 30, 100, 9 and 128 come back as listeners, peak, max,
	 * unique and bitrate, and Tune as the current song; null makes /7.html answer 404.
	 */
	private volatile String status = "<html><body>12,1,30,100,9,128,Tune</body></html>";
	private ScreenHarness<Audio627203> harness;
	private Audio627203 screen;
	private AudioService audio;
	private AudioCacheService cache;

	@Before
	public void openFromTheLauncher() throws Exception {
		// The handler must be in place before open(), because the screen fetches its tracks as
		// soon as it starts.
		harness = new ScreenHarness<>(48127);
		harness.server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/7.html")) {
				statusRequests.incrementAndGet();
			}
			// /podcast.xml wraps the current feed in an rss channel, /7.html returns status unless
			// it is null, any .mp3 returns a fixed body, and every other path gets an empty body.
			byte[] body = (path.equals("/podcast.xml") ? "<rss><channel>" + feed + "</channel></rss>"
					: path.equals("/7.html") && status != null ? status : path.endsWith(".mp3") ? "ID3 audio" : "").getBytes(StandardCharsets.UTF_8);
			// An empty body gets 404 with length -1, meaning no body, for example /7.html once
			// status is null.
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		audio = harness.audio;
		cache = harness.cache;
		// run() afterwards lets the feed download finish, so every test starts with all five rows
		// listed.
		screen = harness.open(Audio627203.class);
		harness.run();
	}

	@After
	public void close() {
		harness.close();
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	/** Runs the sound settings the screen started, which harness.run() leaves to the test. */
	private void setSounds(List<Intent> started) throws Exception {
		// Only SetRingtoneService intents are run; onHandleIntent is protected, so it is reached
		// by reflection, and idling the main looper delivers what the service posts back.
		for (Intent intent : started) {
			if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
				ServiceController<SetRingtoneService> service = Robolectric.buildService(SetRingtoneService.class, intent).create();
				harness.services.add(service);
				Method handle = SetRingtoneService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service.get(), intent);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	private String titles() {
		List<String> titles = new ArrayList<>();
		// Reads each row's view as a TextView, so every row the adapter reports must already be
		// bound.
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			titles.add(((TextView) harness.row(i)).getText().toString());
		}
		return titles.toString();
	}

	@Test
	public void showsItsTracksAndRefreshExpandsThemAgain() throws Exception {
		// The three fixed tracks come first, then the feed episodes in feed order.
		assertEquals("[Chime, Sample track, Live radio, Episode 2, Episode 1]", titles());
		// Row 3 is Episode 2; it is played before the refresh so the test can check that it stays
		// current afterwards.
		harness.row(3).performClick();
		harness.run();
		// The new episode is prepended, so the server returns it first on the next feed request.
		feed = String.format(EPISODE, "Episode 3", "ep3.mp3") + feed;
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		harness.run();
		assertEquals("[Chime, Sample track, Live radio, Episode 3, Episode 2, Episode 1]", titles());
		// The episode that plays stays current.
		assertEquals("Episode 2", audio.getNowPlayingText());
		// Episode 3 is inserted at index 3 and pushes Episode 2 from 3 to 4.
		assertEquals(4, audio.getPlaylist().getCurrentIndex());
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		harness.run();
	}

	/** Asks for a row's track info and waits for the lookup to end. */
	private void lookUp(int index) throws InterruptedException {
		harness.select(index, 6);
		// Polls for up to 250 × 20 ms = 5 s while progress dialog 3 is still open; each idle runs
		// the results the lookup posted to the main looper.
		for (int i = 0; i < 250 && shadowOf(screen).getDialogById(3) != null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Dialog 2's title, artist, album, year, stream and description (null: hidden). */
	private List<String> texts() {
		Dialog dialog = shadowOf(screen).getDialogById(2);
		// Failing here means the dialog closed, instead of reading stale views from a dismissed
		// one.
		assertTrue(dialog.isShowing());
		List<String> texts = new ArrayList<>();
		for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
				R.id.description_text }) {
			TextView text = (TextView) dialog.findViewById(id);
			// Any view that is not VISIBLE counts as hidden and maps to null, so the expected
			// lists spell hidden fields as null.
			texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
		}
		return texts;
	}

	/** Track info for a row, closed with its button once read. */
	private List<String> info(int index) throws InterruptedException {
		lookUp(index);
		List<String> texts = texts();
		((AlertDialog) shadowOf(screen).getDialogById(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric prepares a dialog only when it builds it, a device at every showDialog.
		screen.removeDialog(2);
		return texts;
	}

	@Test
	public void aTappedTrackPlaysPausesBlinksSkipsAndSeeks() throws Exception {
		harness.row(1).performClick();
		harness.run();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals("Sample track 0:00 0:05", text(R.id.track_title) + " " + text(R.id.time_current) + " " + text(R.id.time_total));
		assertEquals(View.GONE, visibility(R.id.play));
		// Advancing the main looper clock by 2 s lets the progress updates run, so the elapsed
		// time shows 0:02.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		assertEquals(View.GONE, visibility(R.id.pause));
		// The time blinks while paused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, visibility(R.id.time_current));

		click(R.id.next);
		assertEquals("Live radio", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Sample track", text(R.id.track_title));
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Progress is in milliseconds, so 3000 seeks to 3 s; fromUser is true, which is the case
		// the listener acts on.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, audio.getCurrentPosition() / 1000);
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() throws Exception {
		// The playlist and repeat modes are saved under P + "AudioActivity".
		SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on SHUFFLE", ShadowToast.getTextOfLatestToast() + " " + prefs.getString("PLAYLIST_MODE", ""));
		// The repeat indicator cycles through its modes; the second click lands on ALL_TRACKS.
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs ALL_TRACKS", ShadowToast.getTextOfLatestToast() + " " + prefs.getString("REPEAT_MODE", ""));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

		// The menu items write the same preference keys as the indicator buttons.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("SEQUENTIAL ONE_TRACK", prefs.getString("PLAYLIST_MODE", "") + " " + prefs.getString("REPEAT_MODE", ""));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
	}

	@Test
	public void trackInfoShowsWhatWasFoundAndANoItemLookupSaysSo() throws Exception {
		// Row 2 is the live stream: its title is followed by two line separators and the current
		// song from the status page, and the stream text is built from the status fields.
		assertEquals(Arrays.asList("Live radio" + NL + NL + "Tune", null, null, null, "Stream is online" + NL
				+ "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps",
				"A live stream."), info(2));
		// A stream with no status page is not asked again.
		status = null;
		// With the status page answering 404, the stream lines are hidden and the title has no
		// song.
		List<String> bare = Arrays.asList("Live radio", null, null, null, null, "A live stream.");
		assertEquals(bare, info(2));
		// The count taken after one failed lookup must stay the same through the next lookup.
		int asked = statusRequests.get();
		assertEquals(bare, info(2));
		assertEquals(asked, statusRequests.get());

		assertEquals(Arrays.asList("Chime", null, null, null, null, "A short chime played from the app's assets."), info(0));
		// The retriever shadow returns metadata keyed by data source, so the key must be built
		// from exactly the URL the screen passes in.
		DataSource file = DataSource.toDataSource(WEB + "audio/sample.mp3", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Second");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");
		assertEquals(Arrays.asList("Sample track", "Band", "Second", "2004", null, "An audio file on a web server."), info(1));

		// Progress dialog 3 with no item to look up (as a restart can bring it back): closed, with a toast.
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesWhatIsPlayingAndATrack() throws Exception {
		harness.row(1).performClick();
		harness.run();
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND + " Listening to Sample track " + WEB + "audio/sample.mp3",
				sent.getAction() + " " + sent.getStringExtra(Intent.EXTRA_TEXT));
		AudioItem chime = (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(0);
		// The item fields are changed in place, so the share text shows the artist and year in
		// parentheses.
		chime.artist = "Ann";
		chime.year = "2004";
		harness.select(0, 4);
		assertEquals("Listening to Chime (Ann, 2004)", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The media store, as far as setting a sound needs it: the row inserted, its bytes, its type. */
	public static class MediaStoreProvider extends ContentProvider {
		ContentValues row;
		/**
		 * openFile opens this one file for any URI, so the bytes written for the sound can be
		 * measured afterwards.
		 */
		final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sound");

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			row = values;
			// Id 7 makes the inserted URI end in /7, which the ringtone assertion expects.
			return ContentUris.withAppendedId(uri, 7);
		}

		@Override
		public String getType(Uri uri) {
			return row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// parseMode turns a mode string such as "w" into ParcelFileDescriptor flags.
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void setsASoundThroughBothPermissionStepsButNotALiveStream() throws Exception {
		MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Without this mapping, MimeTypeMap knows no type for chime.ogg.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// Denying write_settings makes the screen first send the user to
		// ACTION_MANAGE_WRITE_SETTINGS, which is the first permission step.
		appOps.setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		harness.select(0, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The setting is allowed before the result is delivered, so the screen moves on to ask for
		// storage, the second step, under request code 1.
		appOps.setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		shadowOf(app).grantPermissions(storage);
		screen.onRequestPermissionsResult(1, storage, new int[] { PackageManager.PERMISSION_GRANTED });
		// run() returns the intents started; setSounds then runs the ringtone service on them.
		setSounds(harness.run());
		assertEquals(Uri.parse("content://media/external/audio/media/7"),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals("Ringtones chime.ogg true false", store.row.get(MediaStore.MediaColumns.RELATIVE_PATH) + " "
				+ store.row.get(MediaStore.MediaColumns.DISPLAY_NAME) + " " + store.row.get(MediaStore.Audio.AudioColumns.IS_RINGTONE)
				+ " " + store.row.get(MediaStore.Audio.AudioColumns.IS_ALARM));
		// The asset and the written file must have the same length, so the whole chime was copied.
		assertEquals(app.getAssets().openFd("chime.ogg").getLength(), store.file.length());

		// Row 2 is the live stream; asking for it as an alarm gives a toast and starts no service.
		harness.select(2, 3);
		assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadsCancelsAndDeletesATrackThroughTheCacheService() throws Exception {
		String uri = WEB + "audio/sample.mp3";
		// run() completes the download against the local server, which answers "ID3 audio" for
		// .mp3 paths.
		harness.select(1, 12);
		harness.run();
		CacheItem item = cache.getCacheItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		File file = new File(cache.getFilePath(item.fileName));
		assertEquals("ID3 audio", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		harness.select(3, 12);
		harness.select(3, 13);
		// Of the two services started, the first is the download of Episode 2 and is skipped; the
		// second is the cancel.
		shadowOf(app).getNextStartedService();
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(P + "FileDownloader.action.CANCEL " + WEB + "ep2.mp3",
				cancel.getAction() + " " + cancel.getStringExtra(P + "extra.FROM_URI"));

		harness.select(1, 19);
		// The delete runs in the background; this polls for up to 5 s until the file is gone.
		for (int i = 0; i < 250 && file.exists(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void aRotationKeepsThePlayingTrackAndTheInfoShown() throws Exception {
		harness.row(1).performClick();
		harness.run();
		lookUp(2);
		List<String> shown = texts();
		harness.controller.recreate();
		// harness.screen is updated too, so the harness helpers act on the recreated activity.
		screen = harness.screen = harness.controller.get();
		harness.run();
		assertEquals("Sample track", text(R.id.track_title));
		assertEquals("[Chime, Sample track, Live radio, Episode 2, Episode 1]", titles());
		// The system shows again the dialog that was open (Robolectric's activity leaves that to the test).
		screen.showDialog(2);
		assertEquals(shown, texts());
	}
}
