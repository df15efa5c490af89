/*
 * Checks which objects TargetItems places on the map and where, using the logged-in test server's
 * data. setUp logs in, registers the phone as a device object and loads the main data list before
 * any TargetItems is built. With true, the items cover every mapped device; with false, they
 * follow the current set chosen through setCurrentSetObj. GEO reports refresh the positions of
 * mobile devices.
 */
package com.alvotro.cavu.api371;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvotro.TestSupport;
import com.alvotro.utl.GlobalAppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class TargetItemsTest {

	private GlobalAppContext app;
	private String phone;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		app = TestSupport.login();
		// The phone registers itself as a mobile device (calibration dynamic) that has reported no position yet.
		phone = app.getUserDeviceObj(RuntimeEnvironment.getApplication());
		app.createMainDataList("", "");
	}

	@Test
	public void onlyCalibratedCamerasAndMobileDevicesWithPositionAreMapped() {
		TargetItems all = new TargetItems(true);
		// 102 and 104 are not calibrated, 105 is no camera, the phone is at 0,0.
		assertEquals(new HashSet<String>(Arrays.asList("101", "103", "106")), all.getItemsArray().keySet());
		assertTrue(app.isVideoDev(phone));
		// Calibration 3: the device record's position, in millionths of a degree.
		assertEquals(40712800, all.getGeoTarget("101").getLatitude());
		assertEquals(-74006000, all.getGeoTarget("101").getLongitude());
		assertFalse(all.isMobileDevice("101"));
		// Calibration 1: the position the server's GEO call reports.
		assertEquals(40712500, all.getGeoTarget("106").getLatitude());
		assertEquals(-74007100, all.getGeoTarget("106").getLongitude());
		assertTrue(all.isMobileDevice("106"));
		Map<String, String> fixed = new TreeMap<String, String>();
		fixed.put("Entrance PTZ", "101");
		fixed.put("Parking gate", "103");
		assertEquals(fixed, all.getStaticDevTreeMap());
		assertEquals(Collections.singletonMap("Patrol phone", "106"), all.getDynamicDevTreeMap());

		app.setCurrentSetObj("22");
		// After switching to set 22, only 103 remains.
		assertEquals(Collections.singleton("103"), new TargetItems(false).getItemsArray().keySet());
	}

	@Test
	public void mobilePositionsRefreshFromGeoAndUnknownObjectsAreAbsent() {
		// Only 106 has a GEO report: the phone has none yet and 999 is unknown, so neither gets an
		// entry.
		assertEquals(Collections.singleton("106"), app.getMobileDevicesGEO(new String[] {"106", phone, "999"}).keySet());
		assertTrue(app.getMobileDeviceGEO("999").isEmpty());

		app.setCurrentSetObj("23");
		TargetItems patrol = new TargetItems(false);
		// Moving 106 to 0,0 first shows that getMobileDevicesGEO writes the fresh report back into
		// the target, which the last two asserts check.
		patrol.setGeoTarget("106", 0, 0);
		HashMap<String, HashMap<Integer, Double>> reports = patrol.getMobileDevicesGEO();
		assertEquals(Collections.singleton("106"), reports.keySet());
		HashMap<Integer, Double> r = reports.get("106");
		// The report holds degrees as doubles, while getGeoTarget holds millionths: 40.7125
		// becomes 40712500.
		assertEquals(40.7125, r.get(patrol.LAT), 1e-9);
		assertEquals(-74.0071, r.get(patrol.LNG), 1e-9);
		assertEquals(12.5, r.get(patrol.ALT), 1e-9);
		// Microseconds on the wire, whole seconds here.
		assertEquals(1714550400.0, r.get(patrol.TIME), 0);
		assertEquals(40712500, patrol.getGeoTarget("106").getLatitude());
		assertEquals(-74007100, patrol.getGeoTarget("106").getLongitude());
	}
}
