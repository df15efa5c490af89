/*
 * Robolectric tests of the event log screen, opened either from the home grid's Event Log tile for
 * the current set or by an intent of type onecam for one camera. Its rows come from the static
 * EventlogContainer.elogDataProvider, filled from the stub server started in setUp. The tests wait
 * on that provider's events or on the list's row count before reading rows. They also check the
 * dialogs that store refresh period and capacity, and the intents that a row tap and its preview
 * start. A paused and restarted one-camera log must stay open. The default time zone is saved and
 * restored around each test.
 */
package com.alvotro.cavu.api371;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EventlogContainerTest {
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** The screen's first load ends before it resumes; the events must still reach the list. */
	private static EventlogContainer openAfterLoad(Intent open) throws Exception {
		// Only create() runs here, so the load can finish while the screen has not yet started;
		// the remaining lifecycle steps follow once the provider holds events.
		ActivityController<EventlogContainer> c = Robolectric.buildActivity(EventlogContainer.class, open).create();
		TestSupport.waitFor(() -> !EventlogContainer.elogDataProvider.getEvents().isEmpty());
		return c.start().postCreate(null).resume().visible().get();
	}

	private static ListView eventList(EventlogContainer log) {
		return ((EventlogListFragment) log.getSupportFragmentManager().findFragmentById(R.id.fragment1)).getListView();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void eventLogListsNewestEventsOfTheSetAndOpensDetailsAndVideo() throws Exception {
		TransitSelector home = TestSupport.openHome().get();
		GridView tiles = (GridView) home.findViewById(R.id.gridview_transit);
		shadowOf(tiles).populateItems();
		shadowOf(tiles).performItemClick(1);
		EventlogContainer log = openAfterLoad(shadowOf(home).getNextStartedActivity());
		final ListView list = eventList(log);
		TestSupport.waitFor(() -> list.getCount() == 2);
		shadowOf(list).populateItems();
		// Entrance: the events of its cameras 101 and 102, newest first.
		assertEquals("Event ID: 5003", text(list.getChildAt(0), R.id.eventId));
		assertEquals("Device: [CAM-102] Lobby", text(list.getChildAt(0), R.id.eventCamName));
		assertEquals("Event ID: 5001", text(list.getChildAt(1), R.id.eventId));

		log.onOptionsItemSelected(new RoboMenuItem(EventlogContainer.CHANGETIME));
		// Item 3 of the update-time dialog is expected to set a period of 60, and item 0 of the
		// size dialog a capacity of 5, as read back below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		log.onOptionsItemSelected(new RoboMenuItem(EventlogContainer.CHANGESIZE));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Each choice is checked twice: as saved in the prefs file and as applied to the static
		// provider the list reads.
		SharedPreferences prefs = log.getSharedPreferences("prefs", 0);
		assertEquals(60, prefs.getInt("elogupdate", 0));
		assertEquals(5, prefs.getInt("elogsize", 0));
		assertEquals(60, EventlogContainer.elogDataProvider.getUpdatePeriod());
		assertEquals(5, EventlogContainer.elogDataProvider.getCapacity());

		shadowOf(list).performItemClick(0);
		Intent details = shadowOf(log).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), details.getComponent().getClassName());
		// The details intent carries the event's id, object id, camera name and tags as extras.
		assertEquals(5003, details.getIntExtra("EVENTID", 0));
		assertEquals("102", details.getStringExtra("OBJID"));
		assertEquals("[CAM-102] Lobby", details.getStringExtra("CAMNAME"));
		assertEquals("3,7", details.getStringExtra("TAGS"));

		// UTC+1 with summer time on 1 May, the event's day, and not today: the event's own offset counts.
		TimeZone.setDefault(new SimpleTimeZone(3600000, "UTC+1", Calendar.MAY, 1, 0, 0, Calendar.MAY, 2, 0, 0));
		list.getChildAt(0).findViewById(R.id.eventpreview).performClick();
		Intent video = shadowOf(log).getNextStartedActivity();
		assertEquals(OneEventView.class.getName(), video.getComponent().getClassName());
		assertEquals("102", video.getStringExtra("objId"));
		assertEquals("5003", video.getStringExtra("eventNumber"));
		// 09:02:45 on 1 May under UTC+1 with that day's summer time gives hour 7; an offset taken
		// from today would be off by an hour.
		assertEquals(Utl.getTimestampFrom(2024, 4, 1, 7, 2, 45), video.getLongExtra("startTimestamp", 0));
		// The preview asks for a 60-second window starting at the event's time.
		assertEquals(60, video.getLongExtra("endTimestamp", 0) - video.getLongExtra("startTimestamp", 0));
	}

	@Test
	public void oneCameraLogListsOnlyThatCamerasEvents() throws Exception {
		TestSupport.openHome();
		// As OneCameraView's "events of this camera" builds it.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), EventlogContainer.class).setType("onecam")
				.putExtra("objId", "104");
		ActivityController<EventlogContainer> c = Robolectric.buildActivity(EventlogContainer.class, open).setup();
		final ListView list = eventList(c.get());
		// Camera 104 has one event in the stub data, so the list shows one row, event 5005.
		TestSupport.waitFor(() -> list.getCount() == 1);
		shadowOf(list).populateItems();
		assertEquals("Event ID: 5005", text(list.getChildAt(0), R.id.eventId));

		// The user leaves the screen for a while and comes back to it.
		c.pause().stop().restart().start().resume();
		// Coming back through restart must not make the screen finish itself.
		assertFalse(c.get().isFinishing());
	}
}
