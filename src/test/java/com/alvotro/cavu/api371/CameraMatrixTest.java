/*
 * Drives CameraMatrix against the server that TestSupport starts. setUp logs in, saves the system
 * row with the current set and opens the matrix on that row id. The tests read the grid's tiles
 * through its adapter, run the main looper until the snapshots load, and check the intent that a
 * tapped tile starts. Picking a set and reloading both come back as a start of CameraMatrix
 * itself. deliverNextStart hands that start to the same activity through pause, newIntent and
 * resume.
 */
package com.alvotro.cavu.api371;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvotro.TestSupport;
import com.alvotro.utl.GlobalAppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CameraMatrixTest {

	private ActivityController<CameraMatrix> controller;
	private CameraMatrix matrix;

	/** Logs in, saves the system with its set as SystemList does and opens the matrix as TransitSelector does. */
	@Before
	public void setUp() throws Exception {
		// The server has to be up before the login, because the login loads roles, sets and
		// objects from it at once.
		TestSupport.startServer();
		GlobalAppContext app = TestSupport.login();
		Intent open = new Intent(RuntimeEnvironment.getApplication(), CameraMatrix.class)
				.putExtra("databaseSysID", TestSupport.saveSystem(app, app.getCurrentSetObj()));
		controller = Robolectric.buildActivity(CameraMatrix.class, open).setup();
		matrix = controller.get();
	}

	@After
	public void tearDown() {
		// Pause, stop and destroy run in the order Android uses, which ends the activity's
		// lifecycle before the next test begins.
		controller.pause().stop().destroy();
	}

	private GridView grid() {
		return (GridView) matrix.findViewById(R.id.gridview);
	}

	private String label(int position) {
		// Each call builds a fresh tile from the adapter without a recycled view, so the label
		// reflects the adapter's current data.
		return ((TextView) grid().getAdapter().getView(position, null, grid()).findViewById(R.id.screenshot_text)).getText().toString();
	}

	private Bitmap image(int position) {
		return ((BitmapDrawable) ((ImageView) grid().getAdapter().getView(position, null, grid())
				.findViewById(R.id.screenshot_image)).getDrawable()).getBitmap();
	}

	/** The picked or reloaded matrix comes back to this singleTop activity as Android brings it: pause, onNewIntent, resume. */
	private Intent deliverNextStart() throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the intent queued, so the getNextStartedActivity call below still
				// finds it.
				return shadowOf(matrix).peekNextStartedActivity() != null;
			}
		});
		Intent next = shadowOf(matrix).getNextStartedActivity();
		// The class check fails if any other screen was started before the matrix restarted
		// itself.
		assertEquals(CameraMatrix.class.getName(), next.getComponent().getClassName());
		controller.pause().newIntent(next).resume();
		return next;
	}

	@Test
	public void gridShowsSnapshotsOfTheSetAndTileOpensCamera() throws Exception {
		// Entrance: cameras 101 and 102; the door 105 is no camera and gets no tile.
		assertEquals(2, grid().getAdapter().getCount());
		assertEquals("[CAM-101] Entrance PTZ", label(0));
		assertEquals("[CAM-102] Lobby", label(1));
		// The server's 320x240 snapshots replace the 140x140 loading image, scaled to 140 high.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The 320x240 snapshot scaled to 140 high is 320*140/240 = 186.67 wide, seen as
				// 186. That width tells it apart from the 140x140 loading image, which is why the
				// width and not the height is checked.
				return image(0) != null && image(0).getWidth() == 186 && image(1) != null && image(1).getWidth() == 186;
			}
		});
		assertEquals(140, image(1).getHeight());

		// Tapping the second tile must start OneCameraView for camera 102, with the extras checked
		// below.
		grid().getAdapter().getView(1, null, grid()).performClick();
		Intent camera = shadowOf(matrix).getNextStartedActivity();
		assertEquals(OneCameraView.class.getName(), camera.getComponent().getClassName());
		assertEquals("102", camera.getStringExtra("objId"));
		assertEquals("Lobby", camera.getStringExtra("camName"));
		assertEquals("CAM-102", camera.getStringExtra("camUdId"));
		assertEquals("Av", camera.getStringExtra("credentials"));
		// A missing extra would read as the default 0, so getting 1 shows that the mode was set.
		assertEquals(1, camera.getIntExtra("mode", 0));
	}

	@Test
	public void selectSetSwitchesGridAndReloadKeepsIt() throws Exception {
		// Menu item 1 opens the set picker dialog.
		matrix.onOptionsItemSelected(new RoboMenuItem(1));
		ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The role's sets with cameras, by name.
		assertEquals(3, picker.getItems().length);
		assertEquals("Parking", picker.getItems()[1].toString());
		// Index 1 is Parking, whose id 22 is checked below.
		picker.clickOnItem(1);
		deliverNextStart();
		assertEquals("22", GlobalAppContext.getInstance().getCurrentSetObj());
		assertEquals(2, grid().getAdapter().getCount());
		assertEquals("[CAM-103] Parking gate", label(0));
		assertEquals("[CAM-104] Parking overview", label(1));

		// Menu item 3 reloads the matrix. The restart carries the current set as currentSetObj,
		// and no toast appears.
		matrix.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals("22", deliverNextStart().getStringExtra("currentSetObj"));
		assertNull(ShadowToast.getTextOfLatestToast());
		// The grid still shows the Parking set after the reload.
		assertEquals("[CAM-104] Parking overview", label(1));
	}
}
