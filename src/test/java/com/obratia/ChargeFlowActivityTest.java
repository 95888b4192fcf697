/*
 * Drives the launcher page under Robolectric. Each test builds ChargeFlowActivity, taps an image
 * button with real touch events and reads back which activity the tap started. The StatRecorder
 * rule serves a local statistics endpoint, so a test can wait for a tap's statistics request as a
 * query string. It can also show that no request was sent, when connectivity is removed before the
 * activity is built and the timed poll comes back null.
 */
package com.obratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageButton;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChargeFlowActivityTest
{
	@Rule
	public StatRecorder stats = new StatRecorder();

	/** Presses and releases the button, checking its image after each, and returns the activity it opens. */
	private String tap(Activity activity, int id, int pressedImage, int releasedImage)
	{
		ImageButton button = (ImageButton) activity.findViewById(id);
		// The down and up events share one point inside the button, with event times 0 and 10, so
		// together they read as a single short press; the image is checked between them because
		// the pressed drawable must show before the release.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(pressedImage, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(releasedImage, shadowOf(button.getDrawable()).getCreatedFromResId());
		// Idling the main looper runs work the tap posted, so the started activity is recorded
		// before it is read; getNextStartedActivity consumes it, so each tap returns only its own
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void buttonsShowPressedImagesOpenTheirPagesAndSendStatistics() throws Exception
	{
		Activity activity = Robolectric.buildActivity(ChargeFlowActivity.class).setup().get();

		assertEquals(MilliEmulatorShell.class.getName(),
				tap(activity, R.id.play, R.drawable.zzz_play_button_down, R.drawable.zzz_play_button_up));
		assertTrue(stats.next(5000).startsWith("button=8&refappid=&"));
		assertEquals(MoreGameActivity.class.getName(),
				tap(activity, R.id.more_games, R.drawable.zzz_more_games_down, R.drawable.zzz_more_games_up));
		assertTrue(stats.next(5000).startsWith("button=9&refappid=&"));
	}

	@Test
	public void withoutNetworkNoStatisticsAreSent() throws Exception
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Set before the activity is built, so the activity sees no active network from its start.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity activity = Robolectric.buildActivity(ChargeFlowActivity.class).setup().get();

		assertEquals(MilliEmulatorShell.class.getName(),
				tap(activity, R.id.play, R.drawable.zzz_play_button_down, R.drawable.zzz_play_button_up));
		// The one-second wait only bounds the test; null means no query reached the recorder in
		// that time.
		assertNull(stats.next(1000));
	}
}
