package com.alvotro.utl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VideoObserverTest {

	private static final int AUTOUPLOAD = 5, WIFIUPLOAD = 6;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private TestMediaStore store;
	private TransitSelector home;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		store = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
		home = TestSupport.openHome().get();
	}

	/** The camera app records a clip: a new row in the media store, which tells its observers. */
	private void record(int size, long taken) throws Exception {
		store.add(TestMediaStore.clip(tmp, size), taken, null);
		app.getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private void waitForStatus(final int id, final String status) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return notification(id) != null && status.equals(notification(id).extras.getString(Notification.EXTRA_TEXT));
			}
		});
	}

	@Test
	public void newVideoIsUploadedWhileAutoUploadIsOn() throws Exception {
		home.onOptionsItemSelected(new RoboMenuItem(AUTOUPLOAD));
		record(200 * 1024, 1714550400000L);
		waitForStatus(1235, "Status: FINISHED");
	}

	@Test
	public void wifiOnlyWaitsForWifiAndOffStopsUploads() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		home.onOptionsItemSelected(new RoboMenuItem(AUTOUPLOAD));
		home.onOptionsItemSelected(new RoboMenuItem(WIFIUPLOAD));
		record(64 * 1024, 1714550400000L);
		assertNull(notification(1235));

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		record(64 * 1024, 1714550460000L);
		waitForStatus(1235, "Status: FINISHED");

		// Auto upload off: a new clip stays on the phone.
		home.onOptionsItemSelected(new RoboMenuItem(AUTOUPLOAD));
		record(64 * 1024, 1714550520000L);
		assertNull(notification(1236));
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}
