/*
 * Tests UploadManager, which takes videos shared to the app, lists them with size, resolution,
 * duration and status, and uploads them to the logged-in server. TestMediaStore is registered as
 * the MediaStore provider so that shared Uris resolve to temporary clip files. share builds the
 * screen, waits because the list adapter may be set after setup returns, and lays out the rows.
 * Each row's item is a Map; the tests poll its "status" entry while an upload runs.
 */
package com.alvotro.cavu.api371;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotro.Entity;
import com.alvotro.TestMediaStore;
import com.alvotro.TestSupport;
import com.alvotro.utl.GlobalAppContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TestMediaStore store;
	private UploadManager upload;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		// Registering under MediaStore.AUTHORITY sends content queries for media Uris to
		// TestMediaStore.
		store = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
	}

	private ActivityController<UploadManager> share(Intent intent) throws Exception {
		ActivityController<UploadManager> c = Robolectric.buildActivity(UploadManager.class, intent).setup();
		upload = c.get();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return upload.getListAdapter() != null;
			}
		});
		shadowOf(upload.getListView()).populateItems();
		return c;
	}

	private View row(int position) {
		ListView lv = upload.getListView();
		// Takes an adapter position and converts it to a child index.
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	private String text(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	private void waitForStatus(final int position, final String status) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Reads the adapter's Map rather than the row's text, so the wait does not depend
				// on the row being redrawn.
				return status.equals(((Map<?, ?>) upload.getListView().getItemAtPosition(position)).get("status"));
			}
		});
	}

	@Test
	public void sharedVideoIsUploadedToPhonesDeviceObject() throws Exception {
		GlobalAppContext app = TestSupport.login();
		// The clip is 200 * 1024 = 204800 bytes, the size shown below.
		Uri video = store.add(TestMediaStore.clip(tmp, 200 * 1024), 1714550400000L, "1280x720");
		// The 12 s duration shows no zone offset.
		TimeZone zone = TimeZone.getDefault();
		// The default zone is restored in finally so that later tests are not affected.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			share(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, video));
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals("00:00:12.000", text(0, R.id.shared_item_duration));
		assertEquals(1, upload.getListView().getCount());
		assertEquals("204800", text(0, R.id.shared_item_size));
		assertEquals("1280x720", text(0, R.id.shared_item_resolution));
		assertEquals("PENDING", text(0, R.id.shared_item_status));

		// control_btn starts the upload of that row.
		row(0).findViewById(R.id.control_btn).performClick();
		waitForStatus(0, "FINISHED");
		assertEquals("FINISHED", text(0, R.id.shared_item_status));
		// The streamer's progress reaches the row.
		assertEquals(100, ((Map<?, ?>) upload.getListView().getItemAtPosition(0)).get("progress"));
		// A finished row cannot be started again.
		assertFalse(row(0).findViewById(R.id.control_btn).isEnabled());
		// The phone registered itself on the server as a device object.
		String udid = upload.getSharedPreferences(GlobalAppContext.PREFS_NAME, 0).getString("hwid", "");
		boolean found = false;
		for (Entity e : app.getMc().getObjects(null).get(5000).value.values())
			found |= udid.equals(e.attrs.get("UDID"));
		assertTrue(found);
	}

	@Test
	public void severalVideosDropUnreadableOnesAndRowsAndButtonsWork() throws Exception {
		TestSupport.login();
		Uri good = store.add(TestMediaStore.clip(tmp, 100 * 1024), 1714550400000L, "1280x720");
		// This file is never created, so the entry points to a missing file.
		Uri gone = store.add(new File(tmp.getRoot(), "deleted.mp4"), 1714550400000L, "640x480");
		share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(gone, good))));
		// The clip whose file is gone is left out.
		assertEquals(1, upload.getListView().getCount());
		assertEquals("102400", text(0, R.id.shared_item_size));

		// Downscale on swaps in the scaled size and keeps the original; off restores it.
		Map<?, ?> item = (Map<?, ?>) upload.getListView().getItemAtPosition(0);
		// Turning downscale on keeps the first size and resolution under orig_size and orig_res.
		row(0).findViewById(R.id.downscale).performClick();
		assertEquals(Boolean.TRUE, item.get("downscale"));
		assertEquals("102400", item.get("orig_size"));
		assertEquals("1280x720", item.get("orig_res"));
		row(0).findViewById(R.id.downscale).performClick();
		assertEquals(Boolean.FALSE, item.get("downscale"));
		// Turned off again, the row shows the original resolution.
		assertEquals("1280x720", text(0, R.id.shared_item_resolution));

		upload.findViewById(R.id.login).performClick();
		Intent systems = shadowOf(upload).getNextStartedActivity();
		assertEquals(SystemList.class.getName(), systems.getComponent().getClassName());
		// requestCode 7 makes SystemList, and then the home screen, bring this screen back after
		// the login; save for later starts the list without it.
		assertEquals(7, systems.getIntExtra("requestCode", 0));
		upload.findViewById(R.id.save_for_upload_later).performClick();
		systems = shadowOf(upload).getNextStartedActivity();
		assertEquals(SystemList.class.getName(), systems.getComponent().getClassName());
		assertFalse(systems.hasExtra("requestCode"));
		upload.findViewById(R.id.cancel).performClick();
		// Cancel finishes the screen.
		assertTrue(upload.isFinishing());
	}

	@Test
	public void notLoggedInDisablesUploadUntilLogin() throws Exception {
		// nullContent clears the login, so the screen opens logged out.
		GlobalAppContext.getInstance().nullContent();
		Uri video = store.add(TestMediaStore.clip(tmp, 100 * 1024), 1714550400000L, "1280x720");
		Intent intent = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, video);
		ActivityController<UploadManager> c = share(intent);
		assertEquals("You must log in to some system to start upload", ShadowToast.getTextOfLatestToast());
		assertFalse(row(0).findViewById(R.id.control_btn).isEnabled());

		// Logged in through the systems list, the home screen's bare intent brings this screen back.
		TestSupport.login();
		ActivityInfo info = upload.getPackageManager().getActivityInfo(new ComponentName(upload, UploadManager.class), 0);
		// Because of singleTask, a later intent for this activity reaches the running instance;
		// c.newIntent delivers it the same way.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
		c.newIntent(new Intent(upload, UploadManager.class));
		// The new intent makes the screen notice the login and enable the row's button.
		assertEquals("Detected login to '127.0.0.1'", ShadowToast.getTextOfLatestToast());
		assertTrue(row(0).findViewById(R.id.control_btn).isEnabled());
		row(0).findViewById(R.id.control_btn).performClick();
		waitForStatus(0, "FINISHED");

		// Started from the launcher there is no list, and a login's intent only tells of it.
		Robolectric.buildActivity(UploadManager.class, new Intent(Intent.ACTION_MAIN)).setup()
				.newIntent(new Intent(upload, UploadManager.class));
		assertEquals("Detected login to '127.0.0.1'", ShadowToast.getTextOfLatestToast());
	}

	/** An empty list shows the one error, with no empty error for its count of 0. */
	@Test
	public void unsupportedOrEmptyShareClosesScreen() throws Exception {
		TestSupport.login();
		// An image share and an empty video list both end in the same single error.
		Intent[] shares = { new Intent(Intent.ACTION_SEND).setType("image/png"), new Intent(Intent.ACTION_SEND_MULTIPLE)
				.setType("video/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>()) };
		for (Intent intent : shares) {
			// The count taken before each screen lets the check prove that exactly one toast was
			// added.
			final int shown = ShadowToast.shownToastCount();
			upload = Robolectric.buildActivity(UploadManager.class, intent).setup().get();
			TestSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowToast.shownToastCount() > shown && ShadowToast.getTextOfLatestToast() != null;
				}
			});
			assertEquals(shown + 1, ShadowToast.shownToastCount());
			assertEquals("None video parsed (wrong file type?). Please try again...", ShadowToast.getTextOfLatestToast());
			// Running the main looper 2 s ahead lets the screen's pending close take place.
			ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
			assertTrue(upload.isFinishing());
		}
	}
}
