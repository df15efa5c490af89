package com.alvotro.cavu.api371;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alvotro.TestSupport;
import com.alvotro.utl.ListDevMapAdapter;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class GeoViewerTest {

	private static final int SELECTSAT = 1, SETUPBOUNDS = 2, FINDDEVICE = 4;
	private static final double EPS = 1e-6;

	private ActivityController<GeoViewer> controller;
	private GeoViewer map;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	/** Logs in, opens the camera matrix of a system whose saved set is the given one and picks Map in its menu. */
	private void openMap(String set) throws Exception {
		ActivityController<CameraMatrix> matrix = Robolectric.buildActivity(CameraMatrix.class,
				new Intent().putExtra("databaseSysID", TestSupport.saveSystem(TestSupport.login(), set))).setup();
		matrix.get().onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 1));
		Intent open = shadowOf(matrix.get()).getNextStartedActivity();
		// The matrix leaves the screen, which makes its set the current one.
		matrix.pause();
		controller = Robolectric.buildActivity(GeoViewer.class, open).setup();
		map = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		// Stops the map's 15 s refresh thread.
		if (controller != null)
			controller.pause();
	}

	private GoogleMap googleMap() {
		return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapview)).getExtendedMap();
	}

	/** The marker titles the stand-in map view lists. */
	private ViewGroup titles() {
		return (ViewGroup) ((ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.mapview).getView()).getChildAt(0);
	}

	private Menu menu() {
		map.invalidateOptionsMenu();
		return shadowOf(map).getOptionsMenu();
	}

	/** Opens the find device dialog and returns its list. */
	private ExpandableListView findDevice() {
		map.onOptionsItemSelected(menu().findItem(FINDDEVICE));
		return (ExpandableListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
	}

	private static void assertAt(double lat, double lng, LatLng p) {
		assertEquals(lat, p.latitude, EPS);
		assertEquals(lng, p.longitude, EPS);
	}

	@Test
	public void mapOfSetShowsGeoCameraAndOpensItsVideo() throws Exception {
		openMap("21");
		GoogleMap gm = googleMap();
		// Entrance: 101 is calibrated, 102 is not, 105 is no camera.
		assertEquals(1, titles().getChildCount());
		assertEquals("[CAM-101] Entrance PTZ", ((TextView) titles().getChildAt(0)).getText().toString());
		assertAt(40.7128, -74.006, gm.getMarkers().get(0).getPosition());
		// Laid out, the map fits its markers.
		assertAt(40.7128, -74.006, gm.getCameraPosition().target);

		map.onOptionsItemSelected(menu().findItem(SELECTSAT));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, (int) (Integer) ReflectionHelpers.getField(gm, "mapType"));
		assertEquals(map.getString(R.string.satelite_off), menu().findItem(SELECTSAT).getTitle().toString());
		map.onOptionsItemSelected(menu().findItem(SELECTSAT));
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, (int) (Integer) ReflectionHelpers.getField(gm, "mapType"));

		// The user pans away; show all brings the camera back.
		gm.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 10), 5));
		map.onOptionsItemSelected(menu().findItem(SETUPBOUNDS));
		assertAt(40.7128, -74.006, gm.getCameraPosition().target);

		// Find device: the static group lists the camera; picking it centres the map on it, zoom kept.
		gm.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 10), 5));
		ExpandableListView list = findDevice();
		assertTrue(list.isGroupExpanded(0));
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(1));
		View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
		assertEquals("[CAM-101] Entrance PTZ", ((TextView) row.findViewById(R.id.name)).getText().toString());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The marker's id is matched by its text, not by being the list's own String object.
		((HashMap<Integer, Object>) gm.getMarkers().get(0).getData()).put(0, new String("101"));
		row.performClick();
		assertAt(40.7128, -74.006, gm.getCameraPosition().target);
		assertEquals(5f, gm.getCameraPosition().zoom, 0f);
		assertFalse(dialog.isShowing());

		titles().getChildAt(0).performClick();
		Intent video = shadowOf(map).getNextStartedActivity();
		assertEquals(OneCameraView.class.getName(), video.getComponent().getClassName());
		assertEquals("101", video.getStringExtra("objId"));
		assertEquals("Entrance PTZ", video.getStringExtra("camName"));
		assertEquals("CAM-101", video.getStringExtra("camUdId"));
		assertEquals("AvP", video.getStringExtra("credentials"));
		assertTrue(video.getBooleanExtra("analytic", false));
		assertEquals(1, video.getIntExtra("mode", 0));
	}

	@Test
	public void mobileDeviceFollowsServerPositionEvery15Seconds() throws Exception {
		openMap("23");
		final Marker phone = googleMap().getMarkers().get(0);
		assertEquals("[PHONE-106] Patrol phone", phone.getTitle());
		assertAt(40.7125, -74.0071, phone.getPosition());
		assertEquals(1, phone.getClusterGroup());
		// Only mobile devices: the dialog opens the dynamic group.
		ExpandableListView list = findDevice();
		assertFalse(list.isGroupExpanded(0));
		assertTrue(list.isGroupExpanded(1));
		assertEquals("[PHONE-106]Patrol phone", list.getExpandableListAdapter().getChild(1, 0));
		ShadowDialog.getLatestDialog().dismiss();

		// Moved off its place, the marker is put at the server's report by the next tick (15 s).
		phone.setPosition(new LatLng(0, 0));
		long end = System.currentTimeMillis() + 40000;
		while ((Long) ((HashMap<?, ?>) phone.getData()).get(ListDevMapAdapter.LASTREPORTEDTIME) == 0L) {
			assertTrue("no tick in time", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(1714550400000000L, ((HashMap<?, ?>) phone.getData()).get(ListDevMapAdapter.LASTREPORTEDTIME));
		assertAt(40.7125, -74.0071, phone.getPosition());

		// A second mobile device's first report, older than the phone's, moves its marker too.
		HashMap<Integer, Object> data = new HashMap<Integer, Object>();
		data.put(0, "107");
		data.put(ListDevMapAdapter.LASTREPORTEDTIME, 0L);
		data.put(ListDevMapAdapter.LASTUTCTIME, System.currentTimeMillis());
		Marker car = googleMap().addMarker(new MarkerOptions().position(new LatLng(0, 0)).data(data));
		HashMap<Integer, Double> report = new HashMap<Integer, Double>();
		report.put(1, 40.7);
		report.put(2, -74.1);
		report.put(4, 1714550300.0);
		ReflectionHelpers.callStaticMethod(GeoViewer.class, "handleMarker", ClassParameter.from(Marker.class, car),
				ClassParameter.from(HashMap.class, report), ClassParameter.from(HashMap.class, data));
		assertAt(40.7, -74.1, car.getPosition());
	}

	@Test
	public void setWithoutGeoDevicesShowsToast() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		openMap("");
		assertEquals(0, googleMap().getMarkers().size());
		assertEquals(map.getString(R.string.you_have_no_geo_devices_configured), ShadowToast.getTextOfLatestToast());
		assertFalse(map.isFinishing());
	}
}
