/*
 * Runs the track-info helper classes of seven partial screens against one AudioItem, each on a
 * screen that Robolectric builds and sets up. Each row of SCREENS holds, by index, the screen at
 * 0, then its stream-status listener, tag callback, no-tags runnable and error runnable at 1 to 4.
 * helper builds a helper reflectively from the screen and, for most helpers, the item. Each test
 * then reads track-info dialog 2 through dialogTexts, or checks the screen's fields and toasts.
 * Every assertion carries the screen's class name, so a failure names the screen it came from.
 */
package com.mivorio.dev127586.app1073609;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The track-info helpers of the seven partial screens, each on a screen Robolectric builds. */
@RunWith(RobolectricTestRunner.class)
public class PartialScreensTest {

	/** Each screen with its stream-status, tag, no-tags and error helpers. */
	private static final Class<?>[][] SCREENS = {
			{ Audio627200.class, Audio627200DownloadListener.class, Audio627200TrackInfoCallback.class,
					Audio627200TrackInfoRunnable.class, Audio627200ErrorRunnable.class },
			{ Audio627561.class, TrackInfoLoadListener.class, TrackInfoCallbackListener.class, ShowTrackInfoTask.class,
					TrackInfoErrorTask.class },
			{ Audioplayer_1577709790_47d1214aa7.class, Audioplayer_1577709790_47d1214aa7DownloadListener.class,
					Audioplayer_1577709790_47d1214aa7TrackInfoCallback.class, Audioplayer_1577709790_47d1214aa7TrackInfoRunnable.class,
					Audioplayer_1577709790_47d1214aa7ErrorRunnable.class },
			{ Audioplayer_1577711180_eeb960569a.class, Audioplayer_1577711180_eeb960569aDownloadListener.class,
					Audioplayer_1577711180_eeb960569aTrackInfoCallback.class, Audioplayer_1577711180_eeb960569aTrackInfoRunnable.class,
					Audioplayer_1577711180_eeb960569aErrorRunnable.class },
			{ Audioplayer_1577711705_1634a793e5.class, Audioplayer_1577711705_1634a793e5DownloadListener.class,
					Audioplayer_1577711705_1634a793e5TrackInfoCallback.class, Audioplayer_1577711705_1634a793e5TrackInfoRunnable.class,
					Audioplayer_1577711705_1634a793e5ErrorRunnable.class },
			{ Audioplayer_1577712016_2977f7a05c.class, Audioplayer_1577712016_2977f7a05cDownloadListener.class,
					Audioplayer_1577712016_2977f7a05cTrackInfoCallback.class, Audioplayer_1577712016_2977f7a05cTrackInfoRunnable.class,
					Audioplayer_1577712016_2977f7a05cErrorRunnable.class },
			{ Audioplayer_1617741871_edbca31f76.class, Audioplayer_1617741871_edbca31f76DownloadListener.class,
					Audioplayer_1617741871_edbca31f76TrackInfoCallback.class, Audioplayer_1617741871_edbca31f76TrackInfoRunnable.class,
					Audioplayer_1617741871_edbca31f76ErrorRunnable.class },
	};
	/**
	 * The expected multi-line texts are joined with the platform line separator.
	 */
	private static final String NL = System.getProperty("line.separator");

	/**
	 * A remote file with a title and a description; its uri is also the key for the shadow
	 * retriever's tags.
	 */
	private final AudioItem item = new AudioItem("http://localhost/music/a.mp3", "Morning", "Played at dawn",
			AudioItem.Type.REMOTE_FILE);

	private static TrackInfoActivity screen(Class<?>[] row) {
		// The first column must be a TrackInfoActivity subclass, and setup() takes the activity
		// through create, start and resume.
		return Robolectric.buildActivity(row[0].asSubclass(TrackInfoActivity.class)).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static <T> T helper(Class<?> type, Object... args) throws Exception {
		// Takes the first declared constructor, so each helper class must have exactly one, with
		// parameters matching args, because reflection returns several in no set order.
		return (T) type.getDeclaredConstructors()[0].newInstance(args);
	}

	/** Dialog 2's title, artist, album, year, stream and description; null for a hidden section. */
	private static List<String> dialogTexts() {
		// Fails unless the latest dialog is showing, and for each section the heading and line
		// views must share the text view's visibility.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		List<String> texts = new ArrayList<>();
		texts.add(((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		int[][] sections = { { R.id.artist_heading, R.id.artist_line, R.id.artist_text },
				{ R.id.album_heading, R.id.album_line, R.id.album_text }, { R.id.year_heading, R.id.year_line, R.id.year_text },
				{ R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
				{ R.id.description_heading, R.id.description_line, R.id.description_text } };
		for (int[] ids : sections) {
			TextView text = (TextView) dialog.findViewById(ids[2]);
			assertEquals(text.getVisibility(), dialog.findViewById(ids[0]).getVisibility());
			assertEquals(text.getVisibility(), dialog.findViewById(ids[1]).getVisibility());
			// The result has six entries: the title, then artist, album, year, stream and
			// description, in that order.
			texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
		}
		return texts;
	}

	@Test
	public void tagsShowTheItemsTitleWithTheFilesTags() throws Exception {
		DataSource file = DataSource.toDataSource(item.uri);
		// A METADATA_KEY_TITLE tag is registered as well, yet the expected title is the item's own
		// Morning, not Song.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Second");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");
		for (Class<?>[] row : SCREENS) {
			TrackInfoActivity screen = screen(row);
			RemoteInfoTask task = new RemoteInfoTask(PartialScreensTest.<TrackInfoCallback>helper(row[2], screen, item));
			// The task runs as an AsyncTask and is polled for up to 500 × 10 ms = 5 s until
			// FINISHED, idling the main looper so that the callback can show the dialog.
			task.execute(item.uri);
			for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(row[0].getName(), Arrays.asList("Morning", "Band", "Second", "2004", null, "Played at dawn"),
					dialogTexts());
			// Along with the dialog, the callback sets showingTrackInfo.
			assertTrue(screen.showingTrackInfo);
		}
	}

	@Test
	public void streamStatusShowsTheSongListenersAndBitrate() throws Exception {
		for (Class<?>[] row : SCREENS) {
			TrackInfoFetcher.LoadListener listener = helper(row[1], screen(row), item);
			// The values go straight to the listener; the expected dialog puts the song Tune under
			// the item title after two line separators and hides artist, album and year.
			listener.onLoaded(new TrackMetadata(12, 1, 30, 100, 9, 128, "Tune"));
			assertEquals(row[0].getName(), Arrays.asList("Morning" + NL + NL + "Tune", null, null, null,
					"Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
							+ "Max listeners: 100" + NL + "Bitrate: 128 kbps", "Played at dawn"), dialogTexts());
		}
	}

	@Test
	public void streamWithNoStatusPageIsRecordedButOneOutOfReachIsNot() throws Exception {
		for (Class<?>[] row : SCREENS) {
			TrackInfoActivity screen = screen(row);
			TrackInfoFetcher.LoadListener listener = helper(row[1], screen, item);
			// Only the first call's URL may end up in lastBadHtml; the second call, with its other
			// code, must not replace it.
			listener.onError("http://localhost/live", -3);
			listener.onError("http://localhost/other", -2);
			assertEquals(row[0].getName(), "http://localhost/live", screen.lastBadHtml);
		}
	}

	@Test
	public void withoutTagsOnlyTitleAndDescriptionShow() throws Exception {
		for (Class<?>[] row : SCREENS) {
			TrackInfoActivity screen = screen(row);
			// An earlier track's info, in a dialog already built
			screen.trackInfoArtist = "Old band";
			// Dialog 2 is built and shown first while an artist from an earlier track is still
			// set, so the no-tags runnable must hide what the built dialog already holds.
			screen.showDialog(2);
			// Afterwards every tag section is expected hidden, leaving only the title and the
			// description.
			PartialScreensTest.<Runnable>helper(row[3], screen, item).run();
			assertEquals(row[0].getName(), Arrays.asList("Morning", null, null, null, null, "Played at dawn"),
					dialogTexts());
		}
	}

	@Test
	public void failureClosesTheProgressDialogAndSaysSo() throws Exception {
		for (int i = 0; i < SCREENS.length; i++) {
			TrackInfoActivity screen = screen(SCREENS[i]);
			// Dialog 3 is the progress dialog shown while a lookup runs.
			screen.showDialog(3);
			assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
			// The error runnable is built from the screen alone.
			PartialScreensTest.<Runnable>helper(SCREENS[i][4], screen).run();
			// Robolectric's removeDialog forgets the dialog without dismissing it.
			assertNull(SCREENS[i][0].getName(), shadowOf(screen).getDialogById(3));
			// Toasts add up over the loop, so after screen i exactly i + 1 have been shown, one
			// for each screen.
			assertEquals(i + 1, ShadowToast.shownToastCount());
			assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		}
	}
}
