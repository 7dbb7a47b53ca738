/*
 * Checks small app components that work without a playlist screen. These are a RecyclerView that
 * drops its adapter when detached, a grid layout manager that picks its column count from its
 * width, a preference whose title may wrap, the media-button receiver's declaration, and the Glide
 * setup read from the manifest. attachedRoot gives views a real window by making a FrameLayout the
 * content of a bare activity. emptyAdapter supplies a zero-item adapter wherever only the presence
 * of an adapter matters.
 */
package com.mivorio.dev127586.app1073609;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** The small components that need no screen, each as the app puts it to work. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

	/**
	 * Views added under this root are attached to a window, so their attach and detach callbacks
	 * fire when they are added or removed.
	 */
	private static FrameLayout attachedRoot() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		return root;
	}

	/**
	 * It has zero items, so nothing is ever bound; tests check only whether an adapter is set.
	 */
	private static RecyclerView.Adapter<RecyclerView.ViewHolder> emptyAdapter() {
		return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 0;
			}
		};
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
		FrameLayout root = attachedRoot();
		DetachingRecyclerView recycler = new DetachingRecyclerView(root.getContext());
		root.addView(recycler);
		recycler.setAdapter(emptyAdapter());
		assertNotNull(recycler.getAdapter());

		// Removing the view detaches it from the window, which must clear its adapter.
		root.removeView(recycler);
		assertNull(recycler.getAdapter());
	}

	@Test
	public void columnGridLayoutManagerPicksColumnsFromItsWidth() {
		FrameLayout root = attachedRoot();
		Context context = root.getContext();
		int idealWidth = ThemeUtils.getIdealGridWidth(context);

		// Laid out already: 2 ideal columns on 5/3 of the ideal width fit best as 3 (see computeSpanCount).
		RecyclerView wide = new RecyclerView(context);
		root.addView(wide);
		wide.layout(0, 0, idealWidth * 5 / 3, 100);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
		wide.setLayoutManager(manager);
		assertEquals(3, manager.getSpanCount());

		// Not laid out yet: the count stays until the first layout pass, which recomputes it once.
		RecyclerView unmeasured = new RecyclerView(context);
		root.addView(unmeasured);
		ColumnGridLayoutManager waiting = new ColumnGridLayoutManager(context, 2);
		unmeasured.setLayoutManager(waiting);
		assertEquals(2, waiting.getSpanCount());
		// Dispatching the global-layout callback triggers the single recomputation, after which
		// twice the ideal width yields 4 columns.
		unmeasured.layout(0, 0, idealWidth * 2, 100);
		unmeasured.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(4, waiting.getSpanCount());

		// Detached: the count no longer follows the width.
		root.removeView(wide);
		// Once detached, computeSpanCount returns the count it is given, 3 here.
		assertEquals(3, manager.computeSpanCount(3));
	}

	@Test
	public void customCheckboxPreferenceLetsItsTitleWrap() {
		Context context = RuntimeEnvironment.getApplication();
		LinearLayout row = new LinearLayout(context);
		TextView title = new TextView(context);
		title.setId(android.R.id.title);
		// setSingleLine limits the title to one line, so binding must raise maxLines to
		// Integer.MAX_VALUE.
		title.setSingleLine(true);
		row.addView(title);

		new CustomCheckboxPreference(context).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
		assertEquals(Integer.MAX_VALUE, title.getMaxLines());
	}

	@Test
	public void audioIntentReceiverIsDeclaredAndIgnoresWhatItReceives() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName(context, AudioIntentReceiver.class);
		// The receiver is declared in the manifest and is not exported.
		assertFalse(context.getPackageManager().getReceiverInfo(name, 0).exported);

		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(name);
		// The check passes as long as onReceive returns without throwing for a media-button
		// intent.
		new AudioIntentReceiver().onReceive(context, intent);
	}

	@Test
	public void glideSetUpFromTheManifestDecodesArgb8888() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// Glide.get builds the instance from the manifest setup; getDecodeFormat is then read
		// reflectively, with access checks turned off.
		Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
		format.setAccessible(true);
		assertSame(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
	}
}
