/*
 * Robolectric tests of the event details screen, reached the way a user gets there: the home
 * grid's Event Log tile opens the event log, and the intent from a tapped row builds
 * DetailActivity. Each test runs against the stub server started in setUp. After acknowledge and
 * clear are submitted, the tests read that server's event tags back. The tests change the JVM's
 * default time zone, so the zone is saved when the test object is built and put back after each
 * test.
 */
package com.alvotro.cavu.api371;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotro.Result;
import com.alvotro.TestSupport;
import com.alvotro.stubs.server.StubServer;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.Utl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EventDetailsFragmentTest {
	/**
	 * Read when the test instance is built, before any test changes the default, so tearDown can
	 * restore it. The default is process-wide and would otherwise leak into later tests.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** The home screen's Event Log tile, then a tap on the row of the list: the intent of DetailActivity. */
	private static Intent tapEventRow(TransitSelector home, int row, int rows) throws Exception {
		GridView tiles = (GridView) home.findViewById(R.id.gridview_transit);
		// The grid's item views exist only after populateItems, and performItemClick needs them.
		shadowOf(tiles).populateItems();
		shadowOf(tiles).performItemClick(1);
		EventlogContainer log;
		// The list's load waits until the screen has resumed, as with a real network.
		synchronized (GlobalAppContext.getInstance()) {
			// setup() runs the whole create-to-visible lifecycle while the lock is still held.
			log = Robolectric.buildActivity(EventlogContainer.class, shadowOf(home).getNextStartedActivity()).setup().get();
		}
		final ListView list = ((EventlogListFragment) log.getSupportFragmentManager().findFragmentById(R.id.fragment1)).getListView();
		// rows is the count the caller expects from the stub data; clicking before the list holds
		// them would pick a missing row.
		TestSupport.waitFor(() -> list.getCount() == rows);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		return shadowOf(log).getNextStartedActivity();
	}

	private static String text(DetailActivity details, int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	@Test
	public void detailsShowTheEventAndSubmitAcknowledgeAndClear() throws Exception {
		// Row 0 of the two rows listed for the default set is event 5003, as the title check
		// confirms.
		DetailActivity details = Robolectric.buildActivity(DetailActivity.class, tapEventRow(TestSupport.openHome().get(), 0, 2)).setup().get();
		assertEquals(" Event ID : 5003", text(details, R.id.eventTitle));
		assertEquals("Device: [CAM-102] Lobby", text(details, R.id.eventCamName));
		assertEquals("Time: 2024-05-01 09:02:45", text(details, R.id.eventStartTime));
		assertEquals("System message: Person in lobby", text(details, R.id.eventSysMsgLong));
		assertEquals(Color.parseColor("#80C0FF"), ((ColorDrawable) details.findViewById(R.id.eventDetails).getBackground()).getColor());
		ImageView preview = (ImageView) details.findViewById(R.id.videopreview);
		assertNotNull(preview.getDrawable());
		// UTC+1 with summer time on 1 May, the event's day, and not today: the event's own offset counts.
		TimeZone.setDefault(new SimpleTimeZone(3600000, "UTC+1", Calendar.MAY, 1, 0, 0, Calendar.MAY, 2, 0, 0));
		preview.performClick();
		Intent video = shadowOf(details).getNextStartedActivity();
		assertEquals(OneEventView.class.getName(), video.getComponent().getClassName());
		assertEquals("102", video.getStringExtra("objId"));
		// Shown as 09:02:45, the event under UTC+1 plus the hour of summer time in force on 1 May
		// gives hour 7 here; today's plain +1 offset would give hour 8 instead.
		assertEquals(Utl.getTimestampFrom(2024, 4, 1, 7, 2, 45), video.getLongExtra("startTimestamp", 0));

		// Tags 3,7: both buttons; each submits its action to the server.
		Button ack = (Button) details.findViewById(R.id.acknowledge);
		Button clear = (Button) details.findViewById(R.id.clear);
		ack.performClick();
		// Acknowledge turns tag 3 into 4 on the server, and clear then turns 7 into 8; each button
		// is disabled once its action has gone through.
		TestSupport.waitFor(() -> "4,7".equals(StubServer.eventTags("5003")));
		assertFalse(ack.isEnabled());
		clear.performClick();
		TestSupport.waitFor(() -> "4,8".equals(StubServer.eventTags("5003")));
		assertFalse(clear.isEnabled());
	}

	@Test
	public void doneActionShowsDisabledAndServerRefusesAckWithoutTag3() throws Exception {
		TransitSelector home = TestSupport.openHome().get();
		GlobalAppContext app = GlobalAppContext.getInstance();
		// Switches the current set before the log opens, so the list shows that set's events
		// instead of the default set's.
		app.setCurrentSetObj("22");
		// Parking: 5005 (tags 8), 5004 (tags 4).
		DetailActivity details = Robolectric.buildActivity(DetailActivity.class, tapEventRow(home, 1, 2)).setup().get();
		assertEquals(" Event ID : 5004", text(details, R.id.eventTitle));
		Button ack = (Button) details.findViewById(R.id.acknowledge);
		assertEquals(View.VISIBLE, ack.getVisibility());
		assertFalse(ack.isEnabled());
		assertEquals("Acknowledged", ack.getText().toString());
		assertEquals(View.GONE, details.findViewById(R.id.clear).getVisibility());

		// Sends the same ack straight through the media client, bypassing the disabled button; the
		// server answers with an error and leaves the tags at 4.
		Result<String> again = app.getMc().submitAction(5004, "ack", app.getCurrentRoleObj(), "{}").get(5000);
		assertNotEquals(0, again.error);
		assertEquals("4", StubServer.eventTags("5004"));
	}
}
