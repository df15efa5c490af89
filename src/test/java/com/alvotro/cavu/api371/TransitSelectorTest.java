/*
 * Tests the home screen TransitSelector, which TestSupport.openHome opens after a login. The tests
 * drive its tile grid, options menu and dialogs directly, using a RoboMenu filled by
 * onCreateOptionsMenu. Stored flags are changed between pause and resume, and stored values are
 * read back after a pause. These are the points where the screen loads and saves them.
 */
package com.alvotro.cavu.api371;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.alvotro.TestSupport;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.SystemDbAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TransitSelectorTest {

	private ActivityController<TransitSelector> controller;
	private TransitSelector home;
	private long sysId;

	/** Logs in and opens the home screen with the extras SystemList's connect builds, the role and set stored as it stores them. */
	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		controller = TestSupport.openHome();
		home = controller.get();
		// This is the row id of the saved system, used later to read the role stored for it.
		sysId = home.getIntent().getIntExtra("databaseSysID", 0);
	}

	private Menu createMenu() {
		Menu menu = new RoboMenu(home);
		// The test keeps this menu instance, so later title checks show how the screen updates it.
		home.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void tilesInfoRoleAndBackToSystems() throws Exception {
		GridView grid = (GridView) home.findViewById(R.id.gridview_transit);
		assertEquals(3, grid.getAdapter().getCount());
		String[] labels = { "Cameras", "Event Log", "Map" };
		String[] opens = { CameraMatrix.class.getName(), EventlogContainer.class.getName(), null };
		for (int i = 0; i < 3; i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			assertEquals(labels[i], ((TextView) tile.findViewById(R.id.transit_label)).getText().toString());
			// Only the Map tile is disabled, and clicking it starts nothing, which is why opens
			// holds null for it.
			assertEquals(i != 2, tile.findViewById(R.id.transit_grid_item).isEnabled());
			grid.performItemClick(tile, i, 0);
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(opens[i], started == null ? null : started.getComponent().getClassName());
			// A tile recycled from another position shows this one.
			tile = grid.getAdapter().getView(i, grid.getAdapter().getView(2 - i, null, grid), grid);
			assertEquals(labels[i], ((TextView) tile.findViewById(R.id.transit_label)).getText().toString());
			assertEquals(i != 2, tile.findViewById(R.id.transit_grid_item).isEnabled());
		}

		Menu menu = createMenu();
		// Item 0's title shows the current role, here Administrators after the login.
		assertEquals(home.getString(R.string.role) + " : Administrators", menu.getItem(0).getTitle().toString());
		home.onOptionsItemSelected(new RoboMenuItem(R.id.info));
		Dialog info = ShadowDialog.getLatestDialog();
		// The info dialog shows the host and user of the current login.
		assertEquals(TestSupport.HOST, ((TextView) info.findViewById(R.id.info_system)).getText().toString());
		assertEquals("admin", ((TextView) info.findViewById(R.id.info_user)).getText().toString());

		home.onOptionsItemSelected(new RoboMenuItem(R.id.role));
		AlertDialog roles = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Guards", roles.getListView().getAdapter().getItem(1).toString());
		shadowOf(roles).clickOnItem(1);
		// The title changes as soon as Guards is picked, before the reload finishes.
		assertEquals(home.getString(R.string.role) + " : Guards", menu.getItem(0).getTitle().toString());
		// The data are reloaded off the UI thread behind the progress dialog.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getShownDialogs still lists dialogs that have been dismissed, so isShowing
				// decides when the reload is done.
				for (Dialog d : ShadowDialog.getShownDialogs())
					if (d instanceof ProgressDialog && d.isShowing())
						return false;
				return true;
			}
		});
		assertEquals("12", GlobalAppContext.getInstance().getCurrentRoleObj());
		assertEquals(1, GlobalAppContext.getInstance().getOrderedSetsListForCurrentRole().size());
		controller.pause();
		// The chosen role is saved against the system row, "12" for Guards.
		SystemDbAdapter db = new SystemDbAdapter(home).open();
		assertEquals("12", db.getSystemSavedRole(sysId));
		db.close();
		// A resume keeps the label.
		controller.resume();
		assertEquals(home.getString(R.string.role) + " : Guards", menu.getItem(0).getTitle().toString());

		home.onOptionsItemSelected(new RoboMenuItem(R.id.system));
		// The system item finishes the home screen.
		assertTrue(home.isFinishing());
	}

	/** Opening the menu finds the notifications item by its id; the upload items show the stored flags, switch and are stored. */
	@Test
	public void menuChecksFollowStoredFlagsAndToggle() {
		SharedPreferences prefs = home.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		controller.pause();
		// autoupload is set while the screen is paused, so the resume loads it.
		prefs.edit().putBoolean("autoupload", true).commit();
		controller.resume();
		Menu menu = createMenu();
		assertEquals(7, menu.size());
		assertFalse(menu.findItem(4).isChecked());
		prefs.edit().putBoolean("elognotifications", true).commit();
		// onMenuOpened rereads elognotifications, so a value stored after the menu was built shows
		// when it opens.
		home.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
		assertTrue(menu.findItem(4).isChecked());
		// Switched off, it stays off when the menu opens again.
		home.onOptionsItemSelected(menu.findItem(4));
		home.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
		assertFalse(menu.findItem(4).isChecked());
		// Only item 5 starts checked, from the stored autoupload; each click flips its item, so 5
		// ends off and 6 and 7 end on.
		for (int id = 5; id <= 7; id++) {
			assertEquals(id == 5, menu.findItem(id).isChecked());
			home.onOptionsItemSelected(menu.findItem(id));
			assertEquals(id != 5, menu.findItem(id).isChecked());
		}
		controller.pause();
		// After the pause the flipped values are stored: autoupload and notifications off, the
		// other two on.
		assertFalse(prefs.getBoolean("autoupload", true));
		assertTrue(prefs.getBoolean("uploadonwifionly", false));
		assertTrue(prefs.getBoolean("needdownscale", false));
		assertFalse(prefs.getBoolean("elognotifications", true));
	}

	/** Opened after UploadManager's login, the home screen opens that screen once, not on every resume. */
	@Test
	public void uploadLoginOpensUploadScreenOnce() {
		ActivityController<TransitSelector> c = Robolectric.buildActivity(TransitSelector.class,
				new Intent(home.getIntent()).putExtra("requestCode", 7)).setup();
		// Because of requestCode 7, setup starts UploadManager.
		assertEquals(UploadManager.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		c.pause().resume();
		// A later resume starts nothing more.
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}
}
