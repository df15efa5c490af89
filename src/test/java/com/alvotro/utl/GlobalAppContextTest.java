/*
 * Tests GlobalAppContext against the stub server: role and set fallback in createMainDataList,
 * object kinds and PTZ marking, refused logins, and device positions. demoData reads the demo
 * data.json, and restart writes a changed copy to the temporary folder and swaps in a server
 * serving it. restart stops the server stored under "stub.server.running"; setUp starts one before
 * each test, so there is one to stop.
 */
package com.alvotro.utl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvotro.MediaClient;
import com.alvotro.TestSupport;
import com.alvotro.stubs.server.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GlobalAppContextTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	/** The demo data, to be changed and then served by restart. */
	private JSONObject demoData() throws Exception {
		File data = new File(System.getProperty("stub.data"));
		return new JSONObject(new String(Files.readAllBytes(new File(data, "data.json").toPath()), "UTF-8"));
	}

	/** Restarts the stand-in server on the given data. */
	private void restart(JSONObject json) throws Exception {
		// The file is written before the old server is stopped, so the new server finds its data
		// on start.
		Files.write(new File(tmp.getRoot(), "data.json").toPath(), json.toString().getBytes("UTF-8"));
		((HttpServer) System.getProperties().get("stub.server.running")).stop(0);
		System.getProperties().put("stub.server.running", StubServer.start(tmp.getRoot(), 443,
				new File(System.getProperty("stub.keystore")), "changeit"));
	}

	@Test
	public void unknownRoleFallsBackToLastRoleAndDropsTheSetKnownRoleKeepsIt() throws Exception {
		// The demo data with admin's roles in the order 12, 11, so that the last role has more than one set.
		JSONObject json = demoData();
		// With roles in the order 12, 11, role 11 is the last one.
		json.getJSONObject("users").getJSONObject("admin").put("roles", new JSONArray(Arrays.asList("12", "11")));
		restart(json);

		GlobalAppContext app = GlobalAppContext.getInstance();
		app.setMc(TestSupport.HOST, "admin", "admin123", (short) 443, true, 15L);
		// With the unknown role 99, role 11 is used and set 22 is dropped in favour of 21, though
		// 22 belongs to role 11 as the next call shows.
		assertEquals("21", app.createMainDataList("22", "99"));
		assertEquals("11", app.getCurrentRoleObj());
		assertEquals("22", app.createMainDataList("22", "11"));
		assertEquals("11", app.getCurrentRoleObj());
		// For role 12 the result is 21, and the current role becomes 12.
		assertEquals("21", app.createMainDataList("22", "12"));
		assertEquals("12", app.getCurrentRoleObj());
	}

	@Test
	public void subtypeSortsVideoObjectsAndPositionControlMarksPtz() throws Exception {
		GlobalAppContext app = TestSupport.login();
		assertFalse(app.isVideoDev("105"));
		// Object 105 is not a video object but still counts as present in the event log.
		assertTrue(app.isDevPresentInEventlog("105"));
		assertTrue(app.isVideoDev("106"));
		app.setCurrentSetObj("21");
		// Set 21's cameras come back in the order 101, 102.
		assertEquals(Arrays.asList("101", "102"), app.getCamerasListObjForCurentSet());
		assertTrue(app.isPTZDev("101"));
		assertFalse(app.isPTZDev("102"));
		assertFalse(app.isPTZDev("105"));
	}

	@Test
	public void refusedLoginKeepsPreviousClientAndCallsNeedASession() throws Exception {
		GlobalAppContext app = TestSupport.login();
		MediaClient before = app.getMc();
		try {
			// A wrong password must throw; reaching fail means the login was accepted.
			app.setMc("localhost", "admin", "wrong", (short) 443, true, 15L);
			fail("login with a wrong password accepted");
		} catch (Exception expected) {
		}
		// After the refused login the same client instance and host are kept.
		assertSame(before, app.getMc());
		assertEquals(TestSupport.HOST, app.getHost());
		assertEquals(0, app.getMc().getRoles().get(20000).error);
		// The logged-in client's role query succeeds (error 0), while a new client that never
		// logged in gets a non-zero error.
		assertNotEquals(0, new MediaClient(TestSupport.HOST, (short) 443, true, 15L).getRoles().get(20000).error);
	}

	@Test
	public void mobileDevicePositionIsParsedFromTheServersJson() throws Exception {
		GlobalAppContext app = TestSupport.login();
		Map<String, String> pos = app.getMobileDeviceGEO("106");
		assertEquals("40.7125", pos.get("lat"));
		assertEquals("-74.0071", pos.get("lng"));
		// The position time is returned as the server's string, unconverted.
		assertEquals("1714550400000000", pos.get("time"));
		assertTrue(app.getMobileDeviceGEO("102").isEmpty());
	}

	@Test
	public void devicePositionWithoutValuesGivesEmptyCoordinates() throws Exception {
		// 102 has an empty position; 106 keeps its own.
		JSONObject json = demoData();
		// Object 102's position is replaced by an empty JSON object.
		json.getJSONObject("positions").put("102", new JSONObject());
		restart(json);
		GlobalAppContext app = TestSupport.login();
		assertTrue(app.getMobileDeviceGEO("102").isEmpty());
		// The batch lookup gives one map per id; 102's empty map leaves 106's coordinates intact.
		Map<String, HashMap<String, String>> all = app.getMobileDevicesGEO(new String[] {"106", "102"});
		assertTrue(all.get("102").isEmpty());
		assertEquals("40.7125", all.get("106").get("lat"));
	}
}
