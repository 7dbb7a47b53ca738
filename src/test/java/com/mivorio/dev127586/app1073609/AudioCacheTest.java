/*
 * Tests of AudioCacheService and the helper services it starts: FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater. A test starts the cache service, takes the helper's
 * intent from the shadow application's queue of started services, and usually runs its
 * onHandleIntent directly on the test thread. Results come back as local broadcasts: a receiver
 * registered for ACTIONS collects them in received, and await polls that list while idling the
 * main looper. A local HttpServer on a free port serves the track bodies and records each Accept
 * header. Every cache service started through start() is destroyed in tearDown.
 */
package com.mivorio.dev127586.app1073609;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download cache as the screens use it: AudioCacheService with its downloader, loader, saver and updater. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Every action and extra name is prefixed with P; ACTIONS holds only the suffixes of the
	 * broadcasts the receiver must see.
	 */
	private static final String P = "com.mivorio.dev127586.app1073609.";
	private static final String[] ACTIONS = {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
			"AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
			"AudioCache.broadcast.LOADED", "FileDownloader.broadcast.CANCELLED", "AudioCacheUpdater.broadcast.SAVED",
			"AudioCacheUpdater.broadcast.ERROR"};

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Appended on the main thread, because LocalBroadcastManager delivers asynchronous broadcasts
	 * through the main looper, which is why await idles it.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Filled only by the simple serve overload; its size counts the requests that reached such a
	 * path.
	 */
	private final List<String> accepts = new ArrayList<>();
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which serve reads back into each URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : ACTIONS) {
			filter.addAction(P + action);
		}
		// Lets broadcasts that carry the default category match as well as those that carry none.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/** LocalBroadcastManager outlives a test: its receivers go with the services that registered them. */
	@After
	public void tearDown() {
		for (ServiceController<AudioCacheService> service : services) {
			service.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	private ServiceController<AudioCacheService> start(Intent intent) {
		// startId 1 for the first command; later commands on the same controller pass 2 and 3.
		ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
		services.add(service);
		return service;
	}

	private String serve(String path, String type, byte[] body) {
		return serve(path, exchange -> {
			accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	private String serve(String path, HttpHandler handler) {
		server.createContext(path, handler);
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static Intent intent(String action, String extra, String value) {
		// For example, intent("AudioCache.action.DELETE", "FROM_URI", url) gives action P +
		// "AudioCache.action.DELETE" with url under P + "extra.FROM_URI".
		return new Intent(P + action).putExtra(P + "extra." + extra, value);
	}

	/** The next service the code started, which must be of class type. */
	private Intent next(Class<? extends Service> type) {
		// Each call takes one intent off the queue, so the order of calls must match the order in
		// which the services were started.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(app, type), intent.getComponent());
		return intent;
	}

	private static <T extends Service> T create(Class<T> type, Intent intent) {
		// Creates the service but sends no start command; the test calls onHandleIntent itself, so
		// the work runs synchronously on the test thread.
		return Robolectric.buildService(type, intent).create().get();
	}

	/** The last broadcast of action, waiting up to 5 s for background work. */
	private Intent await(String action) throws InterruptedException {
		return await(action, 1);
	}

	/** The last broadcast of action once it has come times times, waiting up to 5 s. */
	private Intent await(String action, int times) throws InterruptedException {
		// Up to 100 rounds of 50 ms, about 5 s, with an idle in each round to deliver pending
		// broadcasts; on timeout it returns null, so each assertNull on await waits the full 5 s.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Intent> matching = new ArrayList<>();
			for (Intent intent : received) {
				if ((P + action).equals(intent.getAction())) {
					matching.add(intent);
				}
			}
			if (matching.size() >= times) {
				return matching.get(matching.size() - 1);
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void downloadLandsInTheCacheOnceAndDeleteRemovesIt() throws Exception {
		byte[] body = "ID3 audio".getBytes("UTF-8");
		String url = serve("/track.mp3", "audio/mpeg", body);
		// This intent is wrapped in a PendingIntent as the AUTOPLAY_INTENT; once the download
		// finishes, the service fires it and it appears as a started service with the PLAY action.
		Intent play = new Intent(P + "audio.action.PLAY").setComponent(new ComponentName(app.getPackageName(), P + "AudioService"));
		Intent download = intent("AudioCache.action.DOWNLOAD", "FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0));
		ServiceController<AudioCacheService> controller = start(download);
		AudioCacheService cache = controller.get();

		Intent fetch = next(FileDownloader.class);
		create(FileDownloader.class, fetch).onHandleIntent(fetch);
		File file = new File(await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertEquals("audio/*", accepts.get(0));
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
		assertTrue(cache.getCacheItem(url).cached);
		assertEquals(file.getPath(), cache.getFilePath(cache.getCacheItem(url).fileName));
		assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());

		// The same URL a second time is answered from the cache: ALREADY_IN_CACHE, no downloader
		// started, and still only one request in accepts.
		controller.withIntent(intent("AudioCache.action.DOWNLOAD", "FROM_URI", url)).startCommand(0, 2);
		assertNotNull(await("AudioCache.broadcast.ALREADY_IN_CACHE"));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(1, accepts.size());

		controller.withIntent(intent("AudioCache.action.DELETE", "FROM_URI", url)).startCommand(0, 3);
		assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(cache.isCached(url));
	}

	@Test
	public void htmlAnswerErrorsCancelStopsAndOfflineStartsNothing() throws Exception {
		String page = serve("/page", "text/html", "<html></html>".getBytes("UTF-8"));
		ServiceController<AudioCacheService> controller = start(intent("AudioCache.action.DOWNLOAD", "FROM_URI", page));
		AudioCacheService cache = controller.get();
		Intent fetch = next(FileDownloader.class);
		create(FileDownloader.class, fetch).onHandleIntent(fetch);
		// The error broadcast names the wrong content type, and no file is left under the page's
		// path.
		assertTrue(await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);
		assertFalse(new File(cache.getFilePath(page)).exists());

		// The server sends part of the track and waits; the cancel reaches the running download.
		final CountDownLatch requested = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		String slow = serve("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Length 0 means a chunked body of unknown length; the handler writes 1000 bytes and
			// then blocks until release, so the cancel arrives mid-download.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[1000]);
			out.flush();
			requested.countDown();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			out.write(new byte[1000]);
			exchange.close();
		});
		// Queues a FileDownloader intent; startCommand hands it to the service's own worker thread
		// instead of the test thread.
		cache.enqueueDownload(slow);
		// The downloader runs it on its own worker thread, as on a device.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, next(FileDownloader.class))
				.create().startCommand(0, 1);
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		// The cancel is a second FileDownloader intent, delivered to the same running service with
		// startId 2.
		cache.cancelDownload(slow);
		downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
		assertNotNull(await("FileDownloader.broadcast.CANCELLED"));
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(slow).state);
		// stopSelf ends the service, and with it what was queued behind the download.
		downloader.destroy();
		release.countDown();
		// The download ends at its next progress report and says so once more.
		assertNotNull(await("FileDownloader.broadcast.CANCELLED", 2));
		assertFalse(new File(cache.getFilePath(slow) + ".part").exists());
		assertFalse(new File(cache.getFilePath(slow)).exists());
		assertNull(await("AudioCache.broadcast.DOWNLOADED"));
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(slow).state);

		// With no active network, enqueueDownload returns false, starts nothing and stops the
		// foreground state.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.enqueueDownload(slow + "?again"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void saveCacheThenLoadCacheGivesTheItemsBack() throws Exception {
		String url = "http://127.0.0.1/saved.mp3";
		ServiceController<AudioCacheService> first = start(new Intent(P + "AudioCache.action.START"));
		// The size, state and flag set here must all come back from the saved file after loading
		// it in a second service.
		first.get().setItemSizeAndStatus(url, 42, CacheItem.CacheState.QUEUED);
		first.get().setItemFlag(url, true);
		first.withIntent(intent("AudioCache.action.SAVE_CACHE", "FILENAME", "saved_cache.dat")).startCommand(0, 2);
		Intent save = next(AudioCacheSaver.class);
		create(AudioCacheSaver.class, save).onHandleIntent(save);
		assertEquals("saved_cache.dat", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
		AudioCacheService.registerCache("saved_cache.dat", null);

		ServiceController<AudioCacheService> second = start(intent("AudioCache.action.LOAD_CACHE", "FILENAME", "saved_cache.dat"));
		Intent load = next(AudioCacheLoader.class);
		create(AudioCacheLoader.class, load).onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();
		second.get().setCurrentFile("saved_cache.dat");
		CacheItem item = second.get().getCacheItem(url);
		assertEquals(CacheItem.CacheState.QUEUED, item.state);
		assertTrue(item.cached);
		assertEquals(42, item.size);

		// The index changed on disk is loaded again by name.
		AudioCacheMap changed = new AudioCacheMap();
		changed.setState("http://127.0.0.1/added.mp3", CacheItem.CacheState.DOWNLOADED);
		// Overwrites the file the second service already loaded; the following LOAD_CACHE must
		// read it again and not reuse what it has in memory.
		changed.save(app, "saved_cache.dat", new CancelableProgress());
		second.withIntent(intent("AudioCache.action.LOAD_CACHE", "FILENAME", "saved_cache.dat")).startCommand(0, 2);
		load = next(AudioCacheLoader.class);
		create(AudioCacheLoader.class, load).onHandleIntent(load);
		assertEquals("saved_cache.dat", await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, second.get().getCacheItem("http://127.0.0.1/added.mp3").state);
	}

	@Test
	public void mergeAndDeleteFoldsAScreenCacheIntoTheSharedOne() throws Exception {
		// A screen's own index file holding a.mp3, to be folded into the shared audio_cache.dat,
		// which holds b.mp3.
		AudioCacheMap screen = new AudioCacheMap();
		screen.setState("http://127.0.0.1/a.mp3", CacheItem.CacheState.DOWNLOADED);
		screen.save(app, "Audio626312_cache.dat", new CancelableProgress());
		ServiceController<AudioCacheService> controller = start(new Intent(P + "AudioCache.action.START"));
		AudioCacheService cache = controller.get();
		cache.setCurrentFile("audio_cache.dat");
		Intent load = next(AudioCacheLoader.class);
		create(AudioCacheLoader.class, load).onHandleIntent(load);
		cache.setItemStatus("http://127.0.0.1/b.mp3", CacheItem.CacheState.QUEUED);

		cache.mergeAndDelete("Audio626312_cache.dat");
		Intent merge = next(AudioCacheLoader.class);
		create(AudioCacheLoader.class, merge).onHandleIntent(merge);
		assertEquals("Audio626312_cache.dat", await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		// The file is deleted after the merge in the background; this polls for up to 5 s until it
		// is gone.
		for (int i = 0; i < 100 && app.getFileStreamPath("Audio626312_cache.dat").exists(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertFalse(app.getFileStreamPath("Audio626312_cache.dat").exists());

		// Saving and reloading the shared file shows that both items survived the merge.
		controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
		Intent save = next(AudioCacheSaver.class);
		create(AudioCacheSaver.class, save).onHandleIntent(save);
		AudioCacheMap shared = new AudioCacheMap();
		shared.load(app, "audio_cache.dat", new CancelableProgress());
		assertEquals(CacheItem.CacheState.DOWNLOADED, shared.getState("http://127.0.0.1/a.mp3"));
		assertEquals(CacheItem.CacheState.QUEUED, shared.getState("http://127.0.0.1/b.mp3"));

		// The merged file is marked as gone and not looked for again.
		cache.mergeAndDelete("Audio626312_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void updaterMarksAKeyDownloadedInAnIndexFile() throws Exception {
		// The index starts with other.mp3 queued; SET_DOWNLOADED must add song.mp3 with its path
		// and keep other.mp3 unchanged.
		AudioCacheMap index = new AudioCacheMap();
		index.setState("http://127.0.0.1/other.mp3", CacheItem.CacheState.QUEUED);
		index.save(app, "updater_cache.dat", new CancelableProgress());
		String path = new File(index.getDirectory(), "song.mp3").getPath();
		Intent set = intent("AudioCacheUpdater.action.SET_DOWNLOADED", "AUDIO_CACHE_FILENAME", "updater_cache.dat")
				.putExtra(P + "extra.KEY", "http://127.0.0.1/song.mp3").putExtra(P + "extra.PATH", path);
		create(AudioCacheUpdater.class, set).onHandleIntent(set);
		assertEquals(path, await("AudioCacheUpdater.broadcast.SAVED").getStringExtra(P + "extra.PATH"));

		AudioCacheMap saved = new AudioCacheMap();
		saved.load(app, "updater_cache.dat", new CancelableProgress());
		assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState("http://127.0.0.1/song.mp3"));
		assertTrue(saved.isCached("http://127.0.0.1/song.mp3"));
		assertEquals(path, saved.getFilePath("http://127.0.0.1/song.mp3"));
		assertEquals(CacheItem.CacheState.QUEUED, saved.getState("http://127.0.0.1/other.mp3"));

		// The same request without PATH must end in the updater's ERROR broadcast.
		Intent noPath = intent("AudioCacheUpdater.action.SET_DOWNLOADED", "AUDIO_CACHE_FILENAME", "updater_cache.dat")
				.putExtra(P + "extra.KEY", "http://127.0.0.1/song.mp3");
		create(AudioCacheUpdater.class, noPath).onHandleIntent(noPath);
		assertNotNull(await("AudioCacheUpdater.broadcast.ERROR"));
	}
}
