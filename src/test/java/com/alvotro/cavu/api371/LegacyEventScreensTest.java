/*
 * Robolectric tests of EventLogView and NotificationEventLogView, each built from an explicit
 * intent after the home screen is opened against the stub server. firstRowOfListed checks that the
 * screen did not finish itself. It then waits for the expected row count in the android.R.id.list
 * view and returns the first row's event id text for the test to compare.
 */
package com.alvotro.cavu.api371;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotro.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Nothing in the app starts these two screens: they open from an explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class LegacyEventScreensTest {

	private Context ctx;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		ctx = RuntimeEnvironment.getApplication();
	}

	/**
	 * setup() drives create through visible in one call, for screens whose load may finish after
	 * they resume.
	 */
	private static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** Waits until the screen's list shows the events, and returns the first row's event id. */
	private static String firstRowOfListed(Activity screen, int rows) throws Exception {
		assertFalse(screen.isFinishing());
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		TestSupport.waitFor(() -> list.getCount() == rows);
		shadowOf(list).populateItems();
		return ((TextView) list.getChildAt(0).findViewById(R.id.eventId)).getText().toString();
	}

	@Test
	public void eventLogViewListsTheSetOrOneCamera() throws Exception {
		TestSupport.openHome();
		// The first load ends before the screen resumes.
		ActivityController<EventLogView> set = Robolectric.buildActivity(EventLogView.class,
				new Intent(ctx, EventLogView.class).setType("all/set")).create();
		// Waits on EventLogView's static provider while the screen is only created, then finishes
		// its lifecycle: the case where the data arrive before resume.
		TestSupport.waitFor(() -> !EventLogView.elogDataProvider.getEvents().isEmpty());
		set.start().postCreate(null).resume().visible();
		assertEquals("Event ID: 5003", firstRowOfListed(set.get(), 2));
		set.pause();
		// Type all/set lists the set's two events; onecam with objId 104 lists only that camera's
		// one event.
		EventLogView camera = open(EventLogView.class, new Intent(ctx, EventLogView.class).setType("onecam")
				.putExtra("objId", "104")).get();
		assertEquals("Event ID: 5005", firstRowOfListed(camera, 1));
	}

	@Test
	public void notificationEventLogViewListsEventsWhileNotificationsAreOn() throws Exception {
		TransitSelector home = TestSupport.openHome().get();
		home.onOptionsItemSelected(new RoboMenuItem(4)); // the home menu's event notifications item
		NotificationEventLogView view = open(NotificationEventLogView.class,
				new Intent(ctx, NotificationEventLogView.class).setType("any/type")).get();
		assertEquals("Event ID: 5003", firstRowOfListed(view, 2));
		// With events listed, the no-events label stays empty.
		assertEquals("", ((TextView) view.findViewById(R.id.noevents)).getText().toString());
		// The notifications menu item is expected to have stored the elognotifications flag as
		// true.
		assertTrue(ctx.getSharedPreferences("prefs", 0).getBoolean("elognotifications", false));
	}
}
