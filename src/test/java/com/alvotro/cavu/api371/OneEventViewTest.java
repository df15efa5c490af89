/*
 * Drives OneEventView under Robolectric against the local test server, logged in before each test.
 * The open helper builds the screen with the extras for one event's clip; the tests then read its
 * labels or, through reflection, its private player. tearDown pauses, stops and destroys the
 * controller that the last open call stored, so each test must call open before it ends.
 */
package com.alvotro.cavu.api371;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.alvotro.MediaPlayer;
import com.alvotro.TestSupport;
import com.alvotro.utl.Utl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OneEventViewTest {

	private ActivityController<OneEventView> controller;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		TestSupport.login();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/** Opens the event video with the extras the event list and the details pane give it. */
	private OneEventView open(String objId, String eventNumber, long start, long end) {
		Bundle b = new Bundle();
		b.putInt("mode", 3);
		b.putLong("startTimestamp", start);
		b.putLong("endTimestamp", end);
		b.putString("eventNumber", eventNumber);
		b.putString("objId", objId);
		// setup() runs create, start and resume, so the labels are filled before the helper
		// returns.
		controller = Robolectric.buildActivity(OneEventView.class,
				new Intent(RuntimeEnvironment.getApplication(), OneEventView.class).putExtras(b)).setup();
		return controller.get();
	}

	private String text(OneEventView view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void playsTheEventsClipFromItsStart() throws Exception {
		// Event 5001 of camera 101: 2024-05-01 08:15:00, 30 s (times in UTC).
		final long start = Utl.getTimestampFrom(2024, 4, 1, 8, 15, 0);
		final long end = Utl.getTimestampTo(2024, 4, 1, 8, 15, 0, 0, 0, 30);
		OneEventView view = open("101", "5001", start, end);
		assertEquals("Event ID: 5001", text(view, R.id.event_video_number));
		// While the clip can be played, the info label stays empty; the failing case below fills
		// it with the not-available text.
		assertEquals("", text(view, R.id.event_video_info));
		// The player is read by its field name, so renaming that field in OneEventView breaks this
		// test at run time rather than at compile time.
		final MediaPlayer player = ReflectionHelpers.getField(view, "player");
		// Playback moves on asynchronously, so the test polls until the player's time has passed
		// the clip's start.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return player.getTimeSecond() > start;
			}
		});
		// Frames move on from the clip's start and stay within it.
		assertTrue(player.getTimeSecond() <= end);
	}

	@Test
	public void failingVideoUrlShowsNotAvailable() {
		// Nothing waits here: the not-available text must already be set once setup has resumed
		// the screen.
		OneEventView view = open("999", "5001", 1714551300L, 1714551330L);
		assertEquals(view.getString(R.string.video_is_not_available), text(view, R.id.event_video_info));
	}
}
