/*
 * Drives the playback service under Robolectric and checks the broadcasts it sends as it plays a
 * two-track playlist. Setup gives both track URLs a fake ten-second duration, registers a local
 * receiver that turns each broadcast into a short string in the shared events list, builds the
 * playlist and binds the service to reach its instance. Each step then calls onStartCommand with
 * an action intent, advances the main looper clock and compares the recorded events with the
 * expected order. The events list is cleared before each action, so each comparison covers only
 * that action's broadcasts.
 */
package com.mivorio.dev127586.app1073609;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The playback service, started and bound as the screens do, playing a playlist of two tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Prefix shared by the service's action, broadcast and extra names; each full name is this
	 * prefix plus a suffix.
	 */
	private static final String P = "com.mivorio.dev127586.app1073609.";
	private static final String ONE = "http://127.0.0.1/one.mp3";
	private static final String TWO = "http://127.0.0.1/two.mp3";

	private final Context context = RuntimeEnvironment.getApplication();
	/* the broadcasts received, shortened: "Playing", "position 4000", "text Two", "track 1" */
	private final List<String> events = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bindWithAPlaylist() {
		// MediaInfo takes a duration and a preparation delay: each track lasts 10000 ms and
		// prepares at once, so advancing the clock by 10000 ms reaches the end of a track.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(10000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(10000, 0));
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.POSITION_CHANGED");
		filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction(P + "broadcast.TRACK_CHANGED");
		// Every category of a broadcast must be in the filter for it to match, so this lets
		// broadcasts that carry the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String action = intent.getAction();
				// NOW_PLAYING_TEXT_CHANGED does not end with STATE_CHANGED, so the checks cannot
				// overlap; anything left over is TRACK_CHANGED, and -1 marks a missing index.
				if (action.endsWith("STATE_CHANGED")) {
					events.add(intent.getStringExtra(P + "extra.STATE"));
				} else if (action.endsWith("POSITION_CHANGED")) {
					events.add("position " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
				} else if (action.endsWith("TEXT_CHANGED")) {
					events.add("text " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
				} else {
					events.add("track " + intent.getIntExtra(P + "extra.TRACK_INDEX", -1));
				}
			}
		}, filter);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		// Gives the playlist an id; the other-playlist test relies on a play intent whose id
		// differs from this one.
		expander.id = "test/playlist";
		// Parallel arrays, one entry per track: URI, title, an empty string, then a type.
		playlist = expander.expand(new String[] { ONE, TWO }, new String[] { "One", "Two" },
				new String[] { "", "" }, new String[] { "remote_file", "remote_file" }).build();

		Intent bind = new Intent(P + "audio.action.START", null, context, AudioService.class);
		// Calls onBind directly on the created service and casts the result, because the binder's
		// serviceRef is the only route to the service instance.
		ServiceBinder<?> binder = (ServiceBinder<?>) Robolectric.buildService(AudioService.class, bind).create().get().onBind(bind);
		service = (AudioService) binder.serviceRef.get();
		// The playlist must be set before any play action, since every send picks its tracks from
		// it.
		service.setPlaylist(playlist);
	}

	/** Sends an action as a screen does and lets the main looper run for the time given. */
	private String send(String action, int track, long millis) {
		events.clear();
		Intent intent = new Intent(action, null, context, AudioService.class);
		// Passing -1 leaves out the track extra, so the service picks the track itself (next,
		// previous, resume or stop).
		if (track != -1) {
			intent.putExtra(P + "extra.TRACK_INDEX", track);
		}
		service.onStartCommand(intent, 0, 1);
		// idleFor also advances the looper clock, so delayed messages run; a millis of 0 runs only
		// what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return events.toString();
	}

	@Test
	public void playsPausesSeeksSkipsAndStops() {
		// Playing track 0 broadcasts the track index, then its title, then the two state changes,
		// in that order.
		assertEquals("[track 0, text One, Preparing, Playing]", send(service.getPlayAction(), 0, 0));
		assertEquals("One", service.getNowPlayingText());
		assertEquals(10000, service.getDuration());

		// After 1000 ms of track 0, Next moves to index 1 and starts it from preparation again.
		assertEquals("[track 1, text Two, Preparing, Playing]", send(service.getNextAction(), -1, 1000));
		assertSame(playlist.getItem(1), service.getCurrentItem());

		assertEquals("[Paused]", send(service.getPauseAction(), -1, 0));
		// The seek is made while paused and delivered by a plain idle; events are not cleared, so
		// the earlier Paused stays at the head of the list.
		service.seekTo(4000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Paused, position 4000]", events.toString());
		// Play with the index of the paused track only resumes it: no track or text broadcast, and
		// the 4000 ms position is kept.
		assertEquals("[Playing]", send(service.getPlayAction(), 1, 0));
		assertEquals(4000, service.getCurrentPosition());

		assertEquals("[track 0, text One, Preparing, Playing]", send(service.getPreviousAction(), -1, 0));
		assertEquals("[Stopped]", send(service.getStopAction(), -1, 0));
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());

		// After a stop, the next track starts at its beginning, not where the stopped one was.
		send(service.getPlayAction(), -1, 1000);
		// Stopping after 1000 ms of playback leaves a position behind, which the following Next
		// must not carry over.
		send(service.getStopAction(), -1, 0);
		send(service.getNextAction(), -1, 0);
		assertEquals(0, service.getCurrentPosition());
	}

	@Test
	public void atTheEndOfATrackRepeatsItWrapsOrStops() {
		// Each block plays a track, then clears the events and advances exactly one duration
		// (10000 ms) so only the end-of-track handling is recorded.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 0, 0);
		events.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertEquals("[track 0, text One, Preparing, Playing]", events.toString());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Starting on index 1, the last track, shows that ALL_TRACKS wraps around to index 0.
		send(service.getPlayAction(), 1, 0);
		events.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertEquals("[track 0, text One, Preparing, Playing]", events.toString());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat OFF, the end of the last track stops playback and starts no other track.
		send(service.getPlayAction(), 1, 0);
		events.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertEquals("[Stopped]", events.toString());
	}

	@Test
	public void aTrackOfAnotherPlaylistPlaysOnceItsPlaylistServiceHasLoadedIt() {
		// The play intent names a different playlist and carries this load intent as a
		// PendingIntent; the service is expected to start the load intent, not to play yet.
		Intent load = Audio627203_PlaylistManager.createLoadIntent(context, "Audio627203_playlist.json");
		Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", "other/playlist")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
		service.onStartCommand(play, 0, 1);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(started);
		assertEquals(load.getAction(), started.getAction());

		Playlist other = new Playlist.PlaylistExpander("other/playlist", "Other").expand(new String[] { TWO, ONE },
				new String[] { "Two", "One" }, new String[] { "", "" }, new String[] { "remote_file", "remote_file" }).build();
		// Hands the loaded playlist to the service through its static callback; index 1 of this
		// playlist is "One", so the requested track plays once the looper runs.
		AudioService.onPlaylistLoaded(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(other, service.getPlaylist());
		assertEquals("One", service.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}
}
