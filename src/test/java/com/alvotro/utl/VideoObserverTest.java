/*
 * Tests automatic upload of new videos. A row added to a TestMediaStore registered under
 * MediaStore.AUTHORITY, followed by a change notification, stands for a recorded clip. The home
 * screen's observer then uploads it and posts one notification per upload, 1235 and then 1236,
 * whose text ends as "Status: FINISHED". The options are home menu items that toggle, and network
 * state is set through the ConnectivityManager shadow.
 */
package com.alvotro.utl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.util.Log;

import com.alvotro.TestMediaStore;
import com.alvotro.TestSupport;
import com.alvotro.cavu.api371.TransitSelector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VideoObserverTest {

	/**
	 * Home menu item ids; selecting one toggles its option, as the last test does to turn auto
	 * upload off.
	 */
	private static final int AUTOUPLOAD = 5, WIFIUPLOAD = 6;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private TestMediaStore store;
	private TransitSelector home;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		// Queries for MediaStore.AUTHORITY now reach the TestMediaStore, whose rows the tests add.
		store = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
		home = TestSupport.openHome().get();
	}

	/** The camera app records a clip: a new row in the media store, which tells its observers. */
	private void record(int size, long taken) throws Exception {
		// The clip file is created in the temporary folder; taken is the capture time in
		// milliseconds.
		store.add(TestMediaStore.clip(tmp, size), taken, null);
		// Observers of the external video URI are told about the change explicitly after the row
		// is added.
		app.getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private void waitForStatus(final int id, final String status) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// notification(id) is null until posted, so it is checked before its text is read.
				return notification(id) != null && status.equals(notification(id).extras.getString(Notification.EXTRA_TEXT));
			}
		});
	}

	@Test
	public void newVideoIsUploadedWhileAutoUploadIsOn() throws Exception {
		home.onOptionsItemSelected(new RoboMenuItem(AUTOUPLOAD));
		record(200 * 1024, 1714550400000L);
		waitForStatus(1235, "Status: FINISHED");
		// A change with no newer video (an edit, a deletion) uploads nothing; the next clip is uploaded.
		app.getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
		// Checked at once without waiting: a change with no newer clip posts no second upload
		// notification.
		assertNull(notification(1236));
		// Taken 60000 ms after the first clip, so it counts as newer.
		record(64 * 1024, 1714550460000L);
		waitForStatus(1236, "Status: FINISHED");
	}

	/** Auto upload stored as on works after a restart, and a destroyed home screen's observer is gone. */
	@Test
	public void storedAutoUploadWatchesFromStartUntilDestroy() throws Exception {
		// Stored before a new home screen is opened, which reads it at start.
		home.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("autoupload", true).commit();
		ActivityController<TransitSelector> restarted = TestSupport.openHome();
		record(64 * 1024, 1714550400000L);
		waitForStatus(1235, "Status: FINISHED");
		// After destroy the observer is gone, so the next clip posts nothing.
		restarted.pause().stop().destroy();
		record(64 * 1024, 1714550460000L);
		assertNull(notification(1236));
	}

	@Test
	public void wifiOnlyWaitsForWifiAndOffStopsUploads() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		home.onOptionsItemSelected(new RoboMenuItem(AUTOUPLOAD));
		home.onOptionsItemSelected(new RoboMenuItem(WIFIUPLOAD));
		// No network at all is no error.
		shadowOf(cm).setActiveNetworkInfo(null);
		record(64 * 1024, 1714550400000L);
		// With no active network the observer logs no error under its tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VideoObserver"))
			assertNotEquals(Log.ERROR, item.type);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		record(64 * 1024, 1714550400000L);
		// On a mobile network the clip is not uploaded.
		assertNull(notification(1235));

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Taken 60000 ms later than the earlier clips, so on WiFi this one counts as new and is
		// uploaded.
		record(64 * 1024, 1714550460000L);
		waitForStatus(1235, "Status: FINISHED");

		// Auto upload off: a new clip stays on the phone.
		home.onOptionsItemSelected(new RoboMenuItem(AUTOUPLOAD));
		record(64 * 1024, 1714550520000L);
		assertNull(notification(1236));
		// Only the one upload notification, 1235, exists at the end.
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}
