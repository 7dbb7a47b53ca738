package com.mivorio.dev127586.app1073609;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * What the screen tests share: a screen started from its launcher entry, its web tracks served on
 * this machine, and the services it binds and starts, run as a device would run them.
 */
final class ScreenHarness<A extends Activity> {
	static final String P = "com.mivorio.dev127586.app1073609.";

	final Application app = RuntimeEnvironment.getApplication();
	final List<ServiceController<?>> services = new ArrayList<>();
	/** The screen's web server on 127.0.0.1; the test adds its contexts, then calls open. */
	final HttpServer server;
	final AudioService audio;
	final AudioCacheService cache;
	ActivityController<A> controller;
	A screen;

	ScreenHarness(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		audio = bind(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
		cache = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
	}

	/** Serves body at path with its content type. */
	void serve(String path, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	/** Starts the server and the screen from its launcher entry. */
	A open(Class<A> type) {
		server.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(app, type));
		controller = Robolectric.buildActivity(type, launch).setup();
		screen = controller.get();
		return screen;
	}

	/** Ends the screen and the services, forgets the shared cache index and stops the server. */
	void close() {
		controller.pause().stop().destroy();
		for (ServiceController<?> service : services) {
			service.destroy();
		}
		AudioCacheService.registerCache("audio_cache.dat", null);
		server.stop(0);
	}

	/** The service a bind of intent reaches. */
	<S extends Service> S bind(Class<S> type, Intent intent) {
		ServiceController<S> service = Robolectric.buildService(type, intent).create();
		services.add(service);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
				service.get().onBind(intent));
		return service.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the services started, as a device would, until none is left; returns those it doesn't
	 * run: SetRingtoneService and other kinds. The cache service's bind requests are passed over.
	 */
	List<Intent> run() throws Exception {
		List<Intent> others = new ArrayList<>();
		idle();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				audio.onStartCommand(intent, 0, 1);
			} else if (type == AudioCacheService.class) {
				if (intent.getAction() != null) {
					cache.onStartCommand(intent, 0, 1);
				}
			} else if (IntentService.class.isAssignableFrom(type) && type != SetRingtoneService.class) {
				ServiceController<?> service = Robolectric.buildService(type.asSubclass(Service.class), intent).create();
				services.add(service);
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service.get(), intent);
			} else {
				others.add(intent);
			}
			idle();
		}
		return others;
	}

	/**
	 * Plays the feed's episode at row 3, serves the feed at path again with a new episode at its top
	 * and picks Refresh; asserts that the episode that plays stays current, now at row 4.
	 */
	void assertRefreshKeepsThePlayingEpisode(String path, String feed) throws Exception {
		row(3).performClick();
		run();
		server.removeContext(path);
		serve(path, "application/rss+xml", feed.replaceFirst("<item>", "<item><title>New episode</title><enclosure url=\"http://127.0.0.1:"
				+ server.getAddress().getPort() + "/new.mp3\" type=\"audio/mpeg\"/></item><item>").getBytes(StandardCharsets.UTF_8));
		shadowOf(screen).clickMenuItem(R.id.refresh);
		run();
		assertEquals("Episode 1", audio.getNowPlayingText());
		assertEquals(4, audio.getPlaylist().getCurrentIndex());
	}

	/** The text of the share the screen started last, which must be a share. */
	String shared() {
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The row of the track at index. */
	View row(int index) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	/** Long-presses the row at index and picks its context-menu item of group. */
	void select(int index, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
				idle();
				return;
			}
		}
		throw new AssertionError("no item of group " + group);
	}
}
