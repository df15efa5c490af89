/*
 * Covers adding a system from SystemList and connecting to it against the local test server.
 * addSystem fills SystemAddEdit and passes its result back to the list by hand. rowText builds a
 * row straight from the adapter, so it needs no layout. The connect tests, by contrast, call
 * populateItems before clicking row 0. A connect shows the server's banner dialog, and only
 * accepting it starts the home screen.
 */
package com.alvotro.cavu.api371;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotro.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SystemListTest {

	private SystemList list;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		list = Robolectric.buildActivity(SystemList.class).setup().get();
	}

	/** Adds a system through SystemAddEdit as a user does: the add button, the form, save. */
	private void addSystem(String name, String address, String user, String password) {
		list.findViewById(R.id.add_system_button).performClick();
		Intent open = shadowOf(list).getNextStartedActivity();
		SystemAddEdit form = Robolectric.buildActivity(SystemAddEdit.class, open).setup().get();
		((EditText) form.findViewById(R.id.system_name_edit)).setText(name);
		((EditText) form.findViewById(R.id.system_ip_address_edit)).setText(address);
		((EditText) form.findViewById(R.id.system_user_name_edit)).setText(user);
		((EditText) form.findViewById(R.id.system_password_edit)).setText(password);
		form.findViewById(R.id.system_save_button).performClick();
		shadowOf(list).receiveResult(open, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
	}

	private String rowText(int position, int id) {
		ListView lv = list.getListView();
		// getView with a null convertView builds a fresh row, so this works for positions the
		// ListView has not laid out.
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
	}

	@Test
	public void addedSystemIsListedAndBlankNameShowsAddress() {
		// With an empty name, the row shows the address instead.
		addSystem("", "127.0.0.1", "admin", "admin123");
		assertEquals(1, list.getListView().getCount());
		assertEquals("127.0.0.1", rowText(0, R.id.name_tv));
	}

	@Test
	public void tapWithGoodPasswordOpensHomeScreen() throws Exception {
		// Opened by the upload screen's log in button, which asks to be reopened after the login.
		list = Robolectric.buildActivity(SystemList.class, new Intent().putExtra("requestCode", 7)).setup().get();
		addSystem("Demo", "127.0.0.1", "admin", "admin123");
		final ListView lv = list.getListView();
		shadowOf(lv).populateItems();
		// The login runs asynchronously, so the test polls for the banner dialog and finds it by
		// its accept button.
		shadowOf(lv).performItemClick(0);
		// The demo server has a banner: the user accepts it.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.acceptBtn) != null;
			}
		});
		ShadowDialog.getLatestDialog().findViewById(R.id.acceptBtn).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(list).peekNextStartedActivity() != null;
			}
		});
		// The home intent carries the role and passes on the requestCode 7 the list was opened
		// with.
		Intent home = shadowOf(list).getNextStartedActivity();
		assertEquals(TransitSelector.class.getName(), home.getComponent().getClassName());
		assertEquals("11", home.getStringExtra("role"));
		assertEquals(7, home.getIntExtra("requestCode", 0));
	}

	@Test
	public void serverWithoutLogoStillAsksToAcceptTheBanner() throws Exception {
		// The demo data without logo.png: the server answers the logo's address with 404.
		File demo = new File(System.getProperty("stub.data"));
		File data = Files.createTempDirectory("nologo").toFile();
		for (String name : new String[] { "data.json", "banner-small.htm", "banner-large.htm" })
			Files.copy(new File(demo, name).toPath(), new File(data, name).toPath());
		// The property points at the copy only while startServer runs. Restoring it in finally
		// keeps later tests on the full data even if the start throws.
		System.setProperty("stub.data", data.getPath());
		try {
			TestSupport.startServer();
		} finally {
			System.setProperty("stub.data", demo.getPath());
		}
		addSystem("Demo", "127.0.0.1", "admin", "admin123");
		shadowOf(list.getListView()).populateItems();
		shadowOf(list.getListView()).performItemClick(0);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.acceptBtn) != null;
			}
		});
		// The dialog is up but not yet accepted, so no activity has started: the missing logo does
		// not stop the banner from appearing.
		assertNull(shadowOf(list).peekNextStartedActivity());
	}
}
