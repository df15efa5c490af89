/*
 * Checks that getUserDeviceObj maps the UDID stored under "hwid" in GlobalAppContext.PREFS_NAME to
 * a server object. The same UDID gives the same non-empty object, a new UDID gives a different
 * one, and a UDID the server knows gives that object's id.
 */
package com.alvotro.utl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import com.alvotro.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalAppContextDeviceObjTest {

	private final Application phone = RuntimeEnvironment.getApplication();

	private void setUdid(String udid) {
		// commit writes synchronously, so the next getUserDeviceObj call sees the new UDID.
		phone.getSharedPreferences(GlobalAppContext.PREFS_NAME, 0).edit().putString("hwid", udid).commit();
	}

	@Test
	public void sameUdidGivesSameDeviceObjectNewUdidANewOne() throws Exception {
		TestSupport.startServer();
		GlobalAppContext app = TestSupport.login();
		String first = app.getUserDeviceObj(phone);
		assertFalse(first.isEmpty());
		// A repeated call with an unchanged UDID returns the same object.
		assertEquals(first, app.getUserDeviceObj(phone));

		setUdid("OTHER-PHONE");
		String second = app.getUserDeviceObj(phone);
		assertFalse(second.isEmpty());
		assertNotEquals(first, second);

		// A UDID the server already knows names that object.
		setUdid("CAM-101");
		assertEquals("101", app.getUserDeviceObj(phone));
	}
}
