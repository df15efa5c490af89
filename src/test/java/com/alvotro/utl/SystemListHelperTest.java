/*
 * Tests SystemListHelper.update, which reconciles the current and default system ids stored in
 * "prefs" with the rows the list view shows. Valid ids are kept. An unknown current id falls back
 * to the default, a deleted default falls back to the first row, and an empty table gives
 * SystemDbAdapter.INVALID for both. The update helper binds a fresh cursor each call, so the
 * helper sees rows left after deletions.
 */
package com.alvotro.utl;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemListHelperTest {

	private final Application ctx = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the helper stores its ids in, read back after each update.
	 */
	private final SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);

	/** Lists the stored systems as SystemList does, then reconciles the ids; returns {current, default} as stored. */
	private int[] update(SystemDbAdapter db, SystemListHelper helper, ListView lv) {
		// A new adapter over a fresh cursor on every call, since the helper works from the list
		// view's rows and not from the database.
		lv.setAdapter(new SimpleCursorAdapter(ctx, android.R.layout.simple_list_item_1, db.fetchAllSystems(),
				new String[] { "name" }, new int[] { android.R.id.text1 }, 0));
		helper.update();
		return new int[] { prefs.getInt("currentSystemId", 0), prefs.getInt("defaultSystemId", 0) };
	}

	@Test
	public void updateKeepsValidIdsAndFallsBackToDefaultThenFirstRow() {
		SystemDbAdapter db = new SystemDbAdapter(ctx).open();
		// The three rows get ids 1, 2 and 3, which the assertions rely on.
		for (String name : new String[] { "A", "B", "C" })
			db.addSystem(name, "127.0.0.1", "admin", "admin123");
		ListView lv = new ListView(ctx);
		SystemListHelper helper = new SystemListHelper(lv);
		helper.setCurrentSystemId(3);
		helper.setDefaultSystemId(2);
		int[] ids = update(db, helper, lv);
		assertEquals(3, ids[0]);
		assertEquals(2, ids[1]);

		helper.setCurrentSystemId(9);
		// Id 9 matches no row, so current falls back to the default, 2.
		assertEquals(2, update(db, helper, lv)[0]);

		db.deleteSystem(2);
		ids = update(db, helper, lv);
		// With row 2 gone, both the current and the default id fall back to the first row, 1.
		assertEquals(1, ids[0]);
		assertEquals(1, ids[1]);

		db.deleteSystem(1);
		db.deleteSystem(3);
		ids = update(db, helper, lv);
		assertEquals(SystemDbAdapter.INVALID, ids[0]);
		assertEquals(SystemDbAdapter.INVALID, ids[1]);

		// Ids of deleted rows are not reused: the next system gets 4.
		db.addSystem("D", "127.0.0.1", "admin", "admin123");
		ids = update(db, helper, lv);
		// The new row gets id 4, which becomes both current and default.
		assertEquals(4, ids[0]);
		assertEquals(4, ids[1]);
		db.close();
	}
}
