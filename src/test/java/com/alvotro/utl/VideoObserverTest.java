package com.alvotro.utl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VideoObserverTest {

	private static final int AUTOUPLOAD = 5, WIFIUPLOAD = 6;

	/** The phone's media store: the video collection content://media/external/video/media. */
	public static class MediaStoreProvider extends ContentProvider {
		final List<Object[]> rows = new ArrayList<Object[]>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_TAKEN});
			for (Object[] row : rows)
				c.addRow(row);
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private MediaStoreProvider store;
	private TransitSelector home;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		TestSupport.login();
		SystemDbAdapter db = new SystemDbAdapter(app).open();
		long id = db.addSystem("Demo", TestSupport.HOST, "admin", "admin123");
		db.updateSystemRole(id, "11");
		db.updateSystemSet(id, "21");
		db.close();
		home = Robolectric.buildActivity(TransitSelector.class, new Intent().putExtra("databaseSysID", (int) id)
				.putExtra("updateData", true).putExtra("role", "11").putExtra("set", "21")).setup().get();
	}

	/** The camera app records a clip: a new row in the media store, which tells its observers. */
	private void record(int size, long taken) throws Exception {
		File f = tmp.newFile();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		store.rows.add(new Object[] {f.getPath(), taken});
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
