/*
 * Checks the events GlobalAppContext.getEventsList returns from the stub server's demo data. For
 * the current set or a single object, it returns event ids newest first, cut to the given limit,
 * and it drops events of objects the app does not know. The second test writes a changed copy of
 * the demo data into a temporary folder. It then stops the running server and starts one serving
 * that copy, storing it under the "stub.server.running" system property.
 */
package com.alvotro.utl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvotro.Entity;
import com.alvotro.Result;
import com.alvotro.TestSupport;
import com.alvotro.stubs.server.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The events query of GlobalAppContext.getEventsList, as seen in the events it returns. */
@RunWith(RobolectricTestRunner.class)
public class EventsListTest {

	/**
	 * Holds the changed data.json for the second test; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Keeps the returned order, so assertions on the list check ordering as well as membership.
	 */
	private static List<Integer> ids(List<OneEventInfo> events) {
		List<Integer> ids = new ArrayList<Integer>();
		for (OneEventInfo e : events)
			ids.add(e.getEventId());
		return ids;
	}

	@Test
	public void setCamerasOrOneObjectNewestFirstCutToTheLimit() throws Exception {
		TestSupport.startServer();
		GlobalAppContext app = TestSupport.login();
		// Entrance holds cameras 101, 102 and the door 105: the set's query names the cameras only.
		assertEquals(Arrays.asList(5003, 5001), ids(app.getEventsList(ctx, null, 10)));
		// With a limit of 1 only 5003 is left, so the cut is made after sorting newest first.
		assertEquals(Arrays.asList(5003), ids(app.getEventsList(ctx, null, 1)));
		app.setCurrentSetObj("22");
		assertEquals(Arrays.asList(5005, 5004), ids(app.getEventsList(ctx, null, 10)));

		// One object: its events, a non-video object's too (with a placeholder preview).
		List<OneEventInfo> door = app.getEventsList(ctx, "105", 10);
		// The door 105 has one event, 5002, returned although it is no camera.
		assertEquals(Arrays.asList(5002), ids(door));
		assertFalse(door.get(0).getIsItCamera());
		assertNotNull(door.get(0).getPreview());
	}

	@Test
	public void eventsOfObjectsTheAppDoesNotKnowAreSkipped() throws Exception {
		// The demo data plus event 5007 of object 999, which is no object of the server.
		File dir = tmp.newFolder();
		File demo = new File(System.getProperty("stub.data"));
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(demo, "data.json").toPath()), "UTF-8"));
		// The first event is copied through toString into a new object, so changing eventId and
		// objId leaves the original entry intact.
		data.getJSONArray("events").put(new JSONObject(data.getJSONArray("events").getJSONObject(0).toString())
				.put("eventId", "5007").put("objId", "999"));
		Files.write(new File(dir, "data.json").toPath(), data.toString().getBytes("UTF-8"));
		// Replaces the running stand-in the way TestSupport.startServer does.
		Object old = System.getProperties().get("stub.server.running");
		// The old server is stopped before a new one is started on port 443.
		if (old != null)
			((HttpServer) old).stop(0);
		System.getProperties().put("stub.server.running",
				StubServer.start(dir, 443, new File(System.getProperty("stub.keystore")), "changeit"));

		GlobalAppContext app = TestSupport.login();
		Result<Map<String, Entity>> sent = app.getMc().getEvents(app.getCurrentRoleObj(), "{\"filter\":{\"objid\":[\"999\"]}}").get(5000);
		// The raw query does return the one event of object 999, so the empty list below comes
		// from getEventsList dropping it, not from the server.
		assertEquals(1, sent.value.size());
		assertTrue(app.getEventsList(ctx, "999", 10).isEmpty());
	}
}
