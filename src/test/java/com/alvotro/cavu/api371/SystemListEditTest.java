/*
 * Exercises SystemList's editing paths (add, edit, cancel, make default, delete, and tapping a
 * row) by clicking through its screens under Robolectric. The form helper takes the intent the
 * list has just started and drives SystemAddEdit with it. It then passes the form's result back by
 * hand with receiveResult. After every change the helpers call populateItems, so that rows can be
 * read by child index. Context-menu actions long-press a visible child and click the dialog entry
 * whose MenuItem id matches.
 */
package com.alvotro.cavu.api371;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alvotro.TestSupport;
import com.alvotro.utl.SystemDbAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SystemListEditTest {

	private SystemList list;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		list = Robolectric.buildActivity(SystemList.class).setup().get();
	}

	/** Opens SystemAddEdit with the intent the list started, fills the given fields (null leaves one as is), saves or cancels. */
	private SystemAddEdit form(String name, String address, String user, String password, boolean save) {
		// getNextStartedActivity removes the intent from the queue, so each form call uses up the
		// one launch that the preceding click made.
		Intent open = shadowOf(list).getNextStartedActivity();
		SystemAddEdit form = Robolectric.buildActivity(SystemAddEdit.class, open).setup().get();
		String[] values = { name, address, user, password };
		int[] ids = { R.id.system_name_edit, R.id.system_ip_address_edit, R.id.system_user_name_edit, R.id.system_password_edit };
		// A null value skips its field, so an edit keeps what the form loaded from the stored
		// system; the first test relies on this.
		for (int i = 0; i < ids.length; i++)
			if (values[i] != null)
				((EditText) form.findViewById(ids[i])).setText(values[i]);
		// Cancel also hands a result back, so the list's handling of a cancelled form goes through
		// the same path.
		form.findViewById(save ? R.id.system_save_button : R.id.system_cancel_button).performClick();
		shadowOf(list).receiveResult(open, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		// populateItems lays out the children, so getChildAt and rowName see the refreshed data.
		shadowOf(list.getListView()).populateItems();
		return form;
	}

	private void addSystem(String name, String password) {
		list.findViewById(R.id.add_system_button).performClick();
		form(name, "127.0.0.1", "admin", password, true);
	}

	private String rowName(int position) {
		return ((TextView) list.getListView().getChildAt(position).findViewById(R.id.name_tv)).getText().toString();
	}

	/** Long-presses the row shown at this child index (its position while the list is not scrolled) and picks the context menu entry with that id. */
	private void contextMenu(int position, int itemId) {
		list.getListView().getChildAt(position).performLongClick();
		// The long press shows the context menu as an AlertDialog whose adapter holds MenuItem
		// objects.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		// If no entry matches, nothing is clicked, and the list stays as it was without a failure
		// here.
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getItemId() == itemId)
				shadowOf(menu).clickOnItem(i);
		shadowOf(list.getListView()).populateItems();
	}

	@Test
	public void editMakeDefaultAndDeleteChangeTheRows() {
		addSystem("First", "admin123");
		addSystem("Second", "admin123");
		list.findViewById(R.id.add_system_button).performClick();
		// This form is cancelled, so the count stays at the two saved systems.
		form("Third", "127.0.0.2", "x", "y", false);
		assertEquals(2, list.getListView().getCount());

		contextMenu(0, SystemList.EDIT_SYSTEM_ID);
		// Only the name changes; the address and user keep the stored values, as the next two
		// asserts check.
		SystemAddEdit edit = form("First edited", null, null, null, true);
		assertEquals("127.0.0.1", ((EditText) edit.findViewById(R.id.system_ip_address_edit)).getText().toString());
		assertEquals("admin", ((EditText) edit.findViewById(R.id.system_user_name_edit)).getText().toString());
		assertEquals(2, list.getListView().getCount());
		assertEquals("First edited", rowName(0));

		contextMenu(1, SystemList.MAKE_DEFAULT_ID);
		// The row's item id is the stored system id, and make default saves it under
		// defaultSystemId.
		int secondId = (int) list.getListView().getItemIdAtPosition(1);
		assertEquals(secondId, list.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("defaultSystemId", -1));
		// A rating of 1 marks the default row; every other row shows 0.
		assertEquals(1f, ((RatingBar) list.getListView().getChildAt(1).findViewById(R.id.defaultStar)).getRating(), 0f);
		assertEquals(0f, ((RatingBar) list.getListView().getChildAt(0).findViewById(R.id.defaultStar)).getRating(), 0f);

		// Deleting row 0 leaves "Second", which moves up to position 0.
		contextMenu(0, SystemList.DELETE_SYSTEM_ID);
		assertEquals(1, list.getListView().getCount());
		assertEquals("Second", rowName(0));
	}

	/** Scrolls the list so that the row at this position is the first one shown, as a user's swipe does. */
	private void scrollTo(int position) {
		list.getListView().setSelection(position);
		// setSelection takes effect only once the main looper runs the pending layout, hence the
		// idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The star of the row at this position, which must be shown. */
	private float star(int position) {
		ListView lv = list.getListView();
		// getChildAt counts from the first visible row, so the position is offset by
		// getFirstVisiblePosition: after scrollTo(12), star(13) reads child 1.
		return ((RatingBar) lv.getChildAt(position - lv.getFirstVisiblePosition()).findViewById(R.id.defaultStar)).getRating();
	}

	@Test
	public void makeDefaultOnAScrolledListSavesAndStarsTheChosenRow() {
		// Twenty systems are written straight to the database, and a new list activity is built so
		// that it opens with enough rows to scroll.
		SystemDbAdapter db = new SystemDbAdapter(list).open();
		for (int i = 0; i < 20; i++)
			db.addSystem("S" + i, "127.0.0.1", "admin", "admin123");
		db.close();
		list = Robolectric.buildActivity(SystemList.class).setup().get();
		ListView lv = list.getListView();
		SharedPreferences prefs = list.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Rows 12 to 15 are shown (the default, row 0, is off screen); the second of them becomes the default.
		scrollTo(12);
		// contextMenu takes a child index, so after scrolling to 12, child 1 is row 13.
		contextMenu(1, SystemList.MAKE_DEFAULT_ID);
		// Scrolling again after the action lays the list out afresh, so the star is read from a
		// rebound row.
		scrollTo(12);
		assertEquals((int) lv.getItemIdAtPosition(13), prefs.getInt("defaultSystemId", -1));
		assertEquals(1f, star(13), 0f);
		// Back at the top, with the default (row 13) off screen, row 2 becomes the default.
		scrollTo(0);
		contextMenu(2, SystemList.MAKE_DEFAULT_ID);
		scrollTo(0);
		assertEquals((int) lv.getItemIdAtPosition(2), prefs.getInt("defaultSystemId", -1));
		assertEquals(1f, star(2), 0f);
	}

	@Test
	public void cancelledAddInSelectModeLeavesTheEmptyList() {
		// Started to pick a system with none saved, the list opens the add screen once; the user cancels it.
		ActivityController<SystemList> started = Robolectric.buildActivity(SystemList.class,
				new Intent().putExtra("requestCode", SystemList.START_SELECT_SYSTEM)).setup();
		list = started.get();
		// Pausing the list mirrors its being covered by the add screen; the resume after the
		// cancelled form must not start that screen a second time.
		started.pause();
		form(null, null, null, null, false);
		started.resume();
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(0, list.getListView().getCount());
	}

	@Test
	public void tapWithWrongPasswordShowsCanNotConnect() throws Exception {
		addSystem("Demo", "wrong");
		ListView lv = list.getListView();
		// The click connects with the wrong password. The banner dialog comes first, and the
		// failure toast follows only after it is accepted.
		shadowOf(lv).performItemClick(0);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.acceptBtn) != null;
			}
		});
		ShadowDialog.getLatestDialog().findViewById(R.id.acceptBtn).performClick();
		// The message is the string resource with the system's name appended directly.
		final String expected = list.getString(R.string.can_not_connect_to_the_system) + "Demo";
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}
