/*
 * Shows the configured devices as clustered markers on a map, moves the markers of mobile devices
 * as new position reports arrive, and opens a live video view when a marker's info window or a
 * cluster list row is clicked. createActivity loads the devices into the static devLoc and adds
 * one marker per object, storing a small data map on each marker. resumeActivity starts a thread
 * that posts an empty message to the static handler every TIMEREFRESH ms, and handleMessage then
 * calls updateMobilePositions, which moves, ages or refreshes markers through handleMarker.
 * pauseActivity stops that thread. The static methods share mapView, devLoc, paint, boundsR and
 * the base bitmaps, so setUpPaint and setUpMapView must run in createActivity before any marker is
 * built or refreshed.
 */
package com.alvotro.cavu.api371;

import android.Manifest;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.ListDevMapAdapter;
import com.alvotro.utl.Utl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

public class GeoViewer extends FragmentActivity {

	private final static String TAG = "GeoViewer";

	//Mobile device is update against time every TIMEREFRESH millisec. 
	final private static long TIMEREFRESH = 15000;
	/**
	 * Compared in markerNotUpdated with the ms since a marker last got a newer report. With
	 * refresh ticks every 15000 ms, the first tick after an update sees about 15000 (not over
	 * 20000), and the second sees about 30000, which turns the marker gray.
	 */
	private final static int TIMEINTERVALTOMAKEDYNAMICOLD=20000; //every 20 sec
	/**
	 * Receives the empty messages posted by the background thread and runs one refresh per
	 * message; any exception is only logged, so a failed refresh does not leave handleMessage.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				updateMobilePositions();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage() != null ? e.getMessage()
						: "exception");
			}
		}
	};
	/**
	 * Created and started again on each resumeActivity, and interrupted, joined and set to null in
	 * pauseActivity.
	 */
	private Thread background;

	/**
	 * Reset to false whenever the options menu is built, and flipped by the SELECTSAT item.
	 */
	private boolean isSat;
	/**
	 * Kept so the SELECTSAT item can be removed and re-added with a new label.
	 */
	private Menu  myMenu;
	private ProgressDialog waitToLoad;

	/**
	 * Built in createActivity from every marker position, and only when there is at least one
	 * item; setUpBounds reads it only under that same condition.
	 */
	private LatLngBounds bounds;

	/**
	 * Menu item ids; SELECTSAT, SETUPBOUNDS and FINDDEVICE are also passed as their order, and
	 * onOptionsItemSelected switches on them.
	 */
	private final static int TITLE = 0;
	private final static int SELECTSAT = 1;
	private final static int SETUPBOUNDS = 2;
	private final static int FINDDEVICE  = 4;

	/**
	 * Static so the static refresh methods can reach it; set in setUpMapView.
	 */
	private static GoogleMap mapView;
	private GeoViewer mContext;
	/**
	 * Static so the handler's refresh path can read devices and reports; replaced on each
	 * createActivity.
	 */
	private static TargetItems devLoc;
	private boolean showAllCameras;
	/**
	 * Shared by every icon drawing; setUpPaint makes it dark gray, size 25 and centered, so x is
	 * the horizontal middle of the text.
	 */
	private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Scratch rectangle that receives text bounds before each y offset is computed.
	 */
	private static Rect boundsR = new Rect();
	private GlobalAppContext appContext;
	private String titleSetName;
	/**
	 * Decoded in setUpPaint from the groupgreen, grouporange and groupgray drawables; always
	 * copied before text is drawn, so the decoded bitmaps stay blank.
	 */
	private Bitmap baseStatic;
	private static Bitmap baseDynamicFresh;
	private static Bitmap baseDynamicOld;

	/**
	 * One instance reused for every cluster; its anchor and icon are overwritten on each
	 * getClusterOptions call.
	 */
	private ClusterOptions clusterOptions = new ClusterOptions();

	/**
	 * Applies the latest mobile reports to the map: each marker whose OBJ id is a key of the
	 * mobile report map goes through handleMarker. Markers with no report, such as static devices,
	 * are left untouched, and nothing runs when devLoc has no items.
	 */
	private static void updateMobilePositions() throws Exception {

		// Maps an object id to one report, whose fields are keyed by devLoc.LAT, devLoc.LNG and
		// devLoc.TIME.
		HashMap<String, HashMap<Integer, Double>> mobileDevtreeMap;
		List<Marker> markers = mapView.getMarkers();

		if (devLoc.getItemsArray().size() > 0) {

			mobileDevtreeMap = devLoc.getMobileDevicesGEO();

			for ( Marker markerRef : markers ) {
				HashMap<Integer, Object> data = markerRef.getData();
				String objId  = (String)data.get(ListDevMapAdapter.OBJ);
				HashMap<Integer, Double> geoData;

				if ( mobileDevtreeMap.containsKey(objId)) {
					geoData = mobileDevtreeMap.get(objId);
					
					handleMarker(markerRef, geoData, data);
				}
			}

		}

	}

	/**
	 * Scales the report's TIME by devLoc.getAdjustment and truncates it to long, e.g. 12.7 with an
	 * adjustment of 10 gives 127. It then either moves the marker or, when the report is not
	 * newer, checks whether the marker has gone stale.
	 */
	private static void handleMarker(Marker markerRef,
			HashMap<Integer, Double> geoData, HashMap<Integer, Object> data) {
		long time;
		time = (long)(geoData.get(devLoc.TIME)*devLoc.getAdjustment());

		// A report counts as new when it is later than the marker's own last one. LASTREPORTEDTIME
		// starts at 0 for each marker, so the first report with a positive time moves the marker.
		if (time>(Long)(data.get(ListDevMapAdapter.LASTREPORTEDTIME))) {
			markerUpdated(markerRef, geoData, data, time);
		}
		else {
			// Not newer than the last applied report, so the position stays; only the stale check
			// can change the marker.
			markerNotUpdated(markerRef, data, geoData);
		}
	}


	/**
	 * Turns a marker gray once no newer report has been applied for over
	 * TIMEINTERVALTOMAKEDYNAMICOLD ms. LASTUTCTIME is the local UTC time of the last applied
	 * report or of marker creation. Markers already in MOBILEDEVICEOLD are skipped, so the icon is
	 * not redrawn on every tick.
	 */
	private static void markerNotUpdated(Marker markerRef, HashMap<Integer, Object> data,
			HashMap<Integer, Double> geoData) {
		long lastUTCtime = (Long)data.get(ListDevMapAdapter.LASTUTCTIME);
		long currentUTCtime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
		long diff = currentUTCtime - lastUTCtime;

		if (diff>TIMEINTERVALTOMAKEDYNAMICOLD)  {
			if (!markerOld(markerRef)) {
				// A mutable copy is needed to draw on; the "1" matches the count text that cluster
				// icons show.
				Bitmap b= baseDynamicOld.copy(Bitmap.Config.ARGB_8888, true);
				markerRef.setClusterGroup(Utl.MOBILEDEVICEOLD);

				paint.getTextBounds("1", 0, 1, boundsR);
				float x = baseDynamicOld.getWidth() / 2f;
				// Centers the digit vertically: the bounds top is negative above the baseline, so
				// for height 60, text height 18 and top -18 the baseline is (60-18)/2+18 = 39.
				float y = (baseDynamicOld.getHeight() - boundsR.height()) / 2f - boundsR.top;
				final Canvas cv = new Canvas(b);
				cv.drawText("1", x, y, paint);

				markerRef.setIcon(BitmapDescriptorFactory.fromBitmap(b));
				// Same anchor that setUpMapClustering gives MOBILEDEVICEOLD clusters.
				markerRef.setAnchor(0.2f, 0.2f);
			}
		}
	}

	/**
	 * Moves the marker to the report's position and records both the device time (for the
	 * newer-report test) and the local UTC time, which restarts the stale countdown. A marker that
	 * had turned gray gets back the MOBILEDEVICE group and an orange "1" icon; a fresh marker
	 * keeps its icon.
	 */
	private static void markerUpdated(Marker markerRef,
			HashMap<Integer, Double> geoData, HashMap<Integer, Object> data,
			long time) {
		LatLng position;
		position = checkPosition(geoData);
		markerRef.setPosition(position);
		data.put(ListDevMapAdapter.LASTREPORTEDTIME, time);
		data.put(ListDevMapAdapter.LASTUTCTIME, Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
		if (markerOld(markerRef)) {
			Bitmap b= baseDynamicFresh.copy(Bitmap.Config.ARGB_8888, true);
			markerRef.setClusterGroup(Utl.MOBILEDEVICE);

			paint.getTextBounds("1", 0, 1, boundsR);
			float x = baseDynamicFresh.getWidth() / 2f;
			float y = (baseDynamicFresh.getHeight() - boundsR.height()) / 2f - boundsR.top;
			final Canvas cv = new Canvas(b);
			cv.drawText("1", x, y, paint);

			markerRef.setIcon(BitmapDescriptorFactory.fromBitmap(b));
			// Same anchor that setUpMapClustering gives MOBILEDEVICE clusters.
			markerRef.setAnchor(0.8f, 0.8f);
		}
	}

	/**
	 * True only for markers in the MOBILEDEVICEOLD cluster group.
	 */
	private static boolean markerOld(Marker markerRef) {
		if (markerRef.getClusterGroup()==Utl.MOBILEDEVICEOLD)
			return true;
		else 
			return false;
	}

	private static LatLng checkPosition(HashMap<Integer, Double> geoData) {
		LatLng position;
		double latitude;
		double longitude;
		// LAT and LNG of a report are used directly as latitude and longitude. TIME, read in
		// handleMarker, is the report time.
		latitude  = geoData.get(devLoc.LAT);
		longitude = geoData.get(devLoc.LNG);

		position  = new LatLng(latitude, longitude);
		return position;
	}


	/**
	 * Each lifecycle callback wraps its work so that any exception is logged and the activity
	 * finishes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			this.createActivity();
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in OnCreate");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			this.resumeActivity();
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onResume");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			this.pauseActivity();
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onPause");
		}
	}

	/**
	 * Adds the satellite toggle, show-all and find-device items plus a TITLE item that shows the
	 * current set name in the action bar. The item at index 0 is then disabled and made
	 * non-checkable; myMenu keeps the menu for later label swaps.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		try {
			MenuInflater myInflater = getMenuInflater();
			myInflater.inflate(R.menu.emptymenu, menu);
			isSat = false;
			menu.add(0, SELECTSAT, SELECTSAT, getString(R.string.satelite_on));
			menu.add(0, SETUPBOUNDS, SETUPBOUNDS, getString(R.string.show_all_objects));  
			menu.add(0, FINDDEVICE, FINDDEVICE, getString(R.string.find_device));
			menu.add(0, TITLE, 0, getString(R.string.set) + " : " + titleSetName)
			.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
			MenuItem menuItem = menu.getItem(0);
			menuItem.setCheckable(false);
			menu.getItem(0).setEnabled(false);
			myMenu = menu;
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onCreateOptionsMenu");
		}
		return true;
	}

	/**
	 * SELECTSAT swaps its label before flipping isSat, so the label always names the next action:
	 * switching to satellite leaves satelite_off showing. Every item still goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case SETUPBOUNDS:
			setUpBounds();
			break;

		case FINDDEVICE:
			findDeviceOnMap();
			break;

		case SELECTSAT:
			myMenu.removeItem(SELECTSAT);
			if (isSat) {
				myMenu.add(0, SELECTSAT, SELECTSAT,
						getString(R.string.satelite_on));
			} else {
				myMenu.add(0, SELECTSAT, SELECTSAT,
						getString(R.string.satelite_off));
			}
			isSat = !isSat;
			if (isSat)
				mapView.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			else
				mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the activity. The action bar feature is requested before setContentView, as Android
	 * requires. mContext is set before setUpPaint, which decodes resources through it. The map is
	 * set up before any marker is added. One calendar value c gives every marker the same starting
	 * LASTUTCTIME.
	 */
	private void createActivity() {
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.target_map);
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		mContext = this;

		appContext = GlobalAppContext.getInstance();
		// A missing extras bundle throws here and falls back to false, the same as a missing
		// "allcam" key.
		try {
			showAllCameras = getIntent().getExtras().getBoolean("allcam",
					false);
		} catch (Exception e) {
			showAllCameras = false;
		}

		if (showAllCameras)
			titleSetName = getString(R.string.all_visible_objects);
		else
			titleSetName = appContext.getCurrentSetName();

		setUpPaint();
		setUpMapView();
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

		devLoc = new TargetItems(showAllCameras);

		if (devLoc.getItemsArray().size() > 0) {

			Marker markerRef;
			LatLng position;
			String objId;
			Bitmap b;
			String udid;
			int cluster_group;
			Enumeration<String> allObjects =  devLoc.getItemsArray().keys();

			// Two shared icons are made once: b is orange with "1" for mobile devices, and b1 is
			// green with "1" for static ones. x and y come from baseStatic's size and are used for
			// both.
			b= baseDynamicFresh.copy(Bitmap.Config.ARGB_8888, true);
			Bitmap b1;
			b1= baseStatic.copy(Bitmap.Config.ARGB_8888, true);

			paint.getTextBounds("1", 0, 1, boundsR);
			float x = baseStatic.getWidth() / 2f;
			float y = (baseStatic.getHeight() - boundsR.height()) / 2f - boundsR.top;
			final Canvas cv = new Canvas(b);
			cv.drawText("1", x, y, paint);
			final Canvas cv1 = new Canvas(b1);
			cv1.drawText("1", x, y, paint);

			while (allObjects.hasMoreElements()) {
				objId = allObjects.nextElement();
				// Stored coordinates are scaled, so they are divided by getAdjustment; e.g. 451234
				// with an adjustment of 10000 gives 45.1234.
				double lat = devLoc.getGeoTarget(objId).getLatitude()/devLoc.getAdjustment();
				double lon = devLoc.getGeoTarget(objId).getLongitude()/devLoc.getAdjustment();
				udid = devLoc.getUdid(objId);
				position = new LatLng(lat, lon);
				Bitmap icon = devLoc.isMobileDevice(objId) ? b : b1;
				cluster_group = devLoc.isMobileDevice(objId)? Utl.MOBILEDEVICE:Utl.STATICDEVICE;


				// Marker data layout, read back by casts elsewhere. OBJ holds objId (a String)
				// and UDID holds the UDID. LASTREPORTEDTIME holds the newest device time applied,
				// and LASTUTCTIME the local UTC millis when it was applied.
				HashMap<Integer, Object> elements = new HashMap<Integer, Object>();
				elements.put(ListDevMapAdapter.OBJ,objId);
				elements.put(ListDevMapAdapter.UDID,udid);
				elements.put(ListDevMapAdapter.LASTREPORTEDTIME, (long)0);
				elements.put(ListDevMapAdapter.LASTUTCTIME, c.getTimeInMillis());
				// The title prefix is the UDID in brackets when there is one, otherwise "#" and
				// the object id, e.g. an empty UDID and id "7" give "#7 " before the name.
				String prefix;
				if (udid.length()>0)
					prefix = "[" + udid +"] ";
				else 
					prefix = "#" +  objId +" ";

				MarkerOptions opt = new MarkerOptions().position(position)
						.title(prefix + devLoc.getName(objId))
						.snippet(getString(R.string.click_see_video) + " >>")
						.data(elements)
						.icon(BitmapDescriptorFactory.fromBitmap(icon));
				markerRef = mapView.addMarker(opt);
				devLoc.checkAndAddMarker(objId, opt);
				// The group is what getClusterGroup and markerOld later read, and it picks the
				// icon and anchor of clusters.
				markerRef.setClusterGroup(cluster_group);
				boundsBuilder.include(markerRef.getPosition());
			}
		}

		// LatLngBounds.Builder.build throws when no point was included, so bounds stays null when
		// there are no items.
		if (devLoc.getItemsArray().size() > 0)
			bounds = boundsBuilder.build();
		ActionBar bar = getActionBar();
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		// An optional logo from the app's files directory; when decodeFile returns null the
		// default action bar icon stays.
		String path = getFilesDir().toString() + "/logo.png";
		Bitmap bLogo;
		bLogo = BitmapFactory.decodeFile(path);
		if (bLogo != null) {
			BitmapDrawable bDrawableLogo = new BitmapDrawable(getResources(),
					bLogo);
			bar.setIcon(bDrawableLogo);
		}
		bar.show();
	}

	/**
	 * Reads the OBJ and UDID entries stored on the clicked marker and opens its live video; a
	 * failure is logged and, if it has a message, shown as a toast.
	 */
	private void setUpMapInfoWindowClickListener() {
		mapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker markerRef) {
				try {
					String objId  = (String)((HashMap<Integer, Object>)(markerRef.getData())).get(ListDevMapAdapter.OBJ);
					String udid   = (String)((HashMap<Integer, Object>)(markerRef.getData())).get(ListDevMapAdapter.UDID);
					String camName = devLoc.getName(objId);
					String credentials = devLoc.getCredentials(objId);
					boolean analytic = devLoc.getAnalytic(objId);
					startVideo(camName, udid, objId, credentials, analytic);

				} catch (Exception e) {
					if (e.getMessage() != null) {
						Log.e(TAG, e.getMessage());
						Toast.makeText(mContext, e.getMessage(),
								Toast.LENGTH_SHORT).show();
					} else
						Log.e(TAG, ":(");
				}

			}
		});
	}

	/**
	 * Installs a provider that gives every cluster an icon drawn from its group's base bitmap,
	 * with the marker count as text.
	 */
	private void setUpMapClustering() {
		mapView.setClustering(new ClusteringSettings().clusterOptionsProvider(
				new ClusterOptionsProvider() {

					@Override
					public ClusterOptions getClusterOptions(List<Marker> markers) {
						int markersCount = markers.size();
						Bitmap base;
						BitmapDescriptor clusterIcon ;
						// getBitmap returns a fresh copy, so drawing the count never changes the
						// shared base bitmaps.
						base = getBitmap(getClusterGroup(markers));
						clusterIcon = getIcon(base, markersCount);
						if (getClusterGroup(markers)==Utl.MOBILEDEVICE) 
							clusterOptions.anchor(0.8f, 0.8f);
						else if (getClusterGroup(markers)==Utl.MOBILEDEVICEOLD) 
							clusterOptions.anchor(0.2f, 0.2f);
						else clusterOptions.anchor(0.5f, 0.5f);

						return clusterOptions.icon(clusterIcon);
					}

					// Draws the count centered on the base bitmap, e.g. 12 markers show the text
					// "12".
					private BitmapDescriptor getIcon(Bitmap base,
							int markersCount) {
						String markersCountString = String.valueOf(markersCount);
						paint.getTextBounds(markersCountString, 0, markersCountString.length(), boundsR);
						float x = base.getWidth() / 2f;
						float y = (base.getHeight() - boundsR.height()) / 2f - boundsR.top;
						final Canvas cv = new Canvas(base);
						cv.drawText(markersCountString,x, y, paint);
						return BitmapDescriptorFactory.fromBitmap(base);
					}

					// STATICDEVICE gets green, MOBILEDEVICE orange, and any other group the gray
					// bitmap.
					private Bitmap getBitmap(int clusterGroup) {
						Bitmap b;
						if (clusterGroup==Utl.STATICDEVICE)
							b = baseStatic.copy(Bitmap.Config.ARGB_8888, true);
						else b=clusterGroup==Utl.MOBILEDEVICE?
								baseDynamicFresh.copy(Bitmap.Config.ARGB_8888, true):
									baseDynamicOld.copy(Bitmap.Config.ARGB_8888, true)   ;
								return b;

					}

					/**
					 * Retrieves group of the markers currently into this cluster,
					 * taken from the first marker; STATICDEVICE if the cluster is empty.
					 * @param markers markers currently into this cluster.
					 * @return a group of markers.
					 */
					private int getClusterGroup(List<Marker> markers){
						int cGroup = Utl.STATICDEVICE;
						ListIterator<Marker> mks = markers.listIterator();
						if (mks.hasNext()) {
							cGroup = mks.next().getClusterGroup(); 
						}
						return cGroup;
					}

				}).addMarkersDynamically(true).clusterSize(1000));

	}

	/**
	 * Sets up the shared paint and decodes the three base bitmaps; must run after mContext is set.
	 */
	private void setUpPaint() {
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(25);
		baseStatic      = BitmapFactory.decodeResource(mContext
				.getResources(), R.drawable.groupgreen);
		baseDynamicFresh      = BitmapFactory.decodeResource(mContext
				.getResources(), R.drawable.grouporange);
		baseDynamicOld      = BitmapFactory.decodeResource(mContext
				.getResources(), R.drawable.groupgray);
	}

	/**
	 * Takes the extended map from the R.id.mapview fragment and installs clustering and the info
	 * window click listener once per create; the info window adapter and UI settings are applied
	 * in resumeActivity.
	 */
	private void setUpMapView() {
		SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mapview));
		mapView = mapFragment.getExtendedMap();
		mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		mapView.setMyLocationEnabled(true);
		setUpMapClustering();
		setUpMapInfoWindowClickListener();
	}

	/**
	 * Reapplies map UI settings and starts the refresh thread. The camera listener is new on each
	 * resume, so the first camera change after every resume fits the view with setUpBounds.
	 */
	private void resumeActivity() {

		mapView.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mapView.getUiSettings().setCompassEnabled(true);
		mapView.getUiSettings().setZoomControlsEnabled(true);
		mapView.getUiSettings().setMyLocationButtonEnabled(true);

		mapView.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			boolean firstChange=true;

			@Override
			public void onCameraChange(CameraPosition arg0) {
				// Fit the camera to the devices once the map is first laid out
				if (firstChange) {  
					firstChange=false;
					setUpBounds();
				}
			}


		});

		background = new Thread(new Runnable() {
			@Override
			public void run() {
				// Each loop sleeps TIMEREFRESH ms and then posts one refresh message; an interrupt
				// during sleep ends the loop, so no message follows it.
				while (true && !Thread.currentThread().isInterrupted()) {
					try {
						Thread.sleep(TIMEREFRESH);
						handler.sendEmptyMessage(0);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		});

		background.start();
	}

	/**
	 * Interrupting wakes the sleeping thread, and join waits until its loop has exited, so no new
	 * refresh message is posted once this returns.
	 */
	private void pauseActivity() {
		if (background!=null) {
			background.interrupt();
			try {
				background.join();
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage());
			}
			finally {
				background=null;
			}
		}
	}

	/**
	 * Opens a cancelable dialog that lists devices through ListDevMapAdapter. Group 0 is expanded
	 * when there are static devices, otherwise group 1 when there are dynamic ones.
	 */
	private void findDeviceOnMap() {
		Dialog dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.find_device_layout);
		dialog.setCancelable(true);
		dialog.setTitle(getString(R.string.select_a_device) + " : ");

		ExpandableListView listView = (ExpandableListView) dialog
				.findViewById(R.id.listView);
		listView.setDividerHeight(3);
		listView.setIndicatorBounds(250, 230);
		ListDevMapAdapter listCamInfoAdapter = new ListDevMapAdapter(devLoc,
				mapView, dialog);
		listView.setAdapter(listCamInfoAdapter);
		if (devLoc.getStaticDevTreeMap().size() > 0) {
			listView.expandGroup(0);
		} else if (devLoc.getDynamicDevTreeMap().size() > 0) {
			listView.expandGroup(1);
		}
		dialog.show();
	}

	/**
	 * With items, animates to the marker bounds with 50 px padding. Without items, centers on the
	 * last known location at zoom 9 when one exists and shows the no-devices toast.
	 */
	private void setUpBounds() {



		if (devLoc.getItemsArray().size() > 0) {
			CameraUpdate centerBounds =  CameraUpdateFactory.newLatLngBounds(bounds, 50);
			mapView.animateCamera(centerBounds);
		}
		else {
			// Get LocationManager object from System Service LOCATION_SERVICE
			LocationManager locationManager = (LocationManager) this
					.getSystemService(Context.LOCATION_SERVICE);

			// Create a criteria object to retrieve provider
			Criteria criteria = new Criteria();

			// Get the name of the best provider
			String provider = locationManager.getBestProvider(criteria, true);

			// Without either location permission the method returns early, so no toast is shown.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			// getBestProvider is asked only for enabled providers and can return null, which
			// leaves the camera unmoved.
			Location myLocation = provider != null ? locationManager.getLastKnownLocation(provider) : null;

			if (myLocation != null) {
				// Get latitude of the current location
				double latitude = myLocation.getLatitude();

				// Get longitude of the current location
				double longitude = myLocation.getLongitude();

				// Create a LatLng object for the current location
				LatLng latLng = new LatLng(latitude, longitude);
				mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 9));
			}
			Toast.makeText(mContext, R.string.you_have_no_geo_devices_configured ,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Dismisses the progress dialog if it is showing, logs the message (or the given default),
	 * then finishes.
	 */
	private void ShowErrorAndFinish(Exception e, String defaultEx) {
		if (this.waitToLoad != null && this.waitToLoad.isShowing())
			this.waitToLoad.dismiss();

		if (e.getMessage() != null) {
			Log.e(TAG, e.getMessage());
		} else {
			Log.e(TAG, defaultEx);
		}

		this.finish();
	}

	/**
	 * Opens OneCameraView in LIVEMODE with the device's name, UDID, object id, credentials and
	 * analytic flag as extras.
	 */
	private void startVideo(String camName, String camUdId, String objId,
			String credentials, boolean analytic) {
		Bundle b = new Bundle();
		b.putString("camName", camName);
		b.putString("camUdId", camUdId);
		b.putString("objId", objId);
		b.putString("credentials", credentials);
		b.putBoolean("analytic",analytic);
		b.putInt("mode", Utl.LIVEMODE);
		Intent oneCam = new Intent(this.mContext,
				com.alvotro.cavu.api371.OneCameraView.class);
		oneCam.putExtras(b);
		mContext.startActivity(oneCam);
	}

	/**
	 * getInfoWindow returns null, so the map keeps its default frame and asks getInfoContents for
	 * the inside.
	 */
	private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private List <Marker> markersToShow = new ArrayList<Marker>(); 

		public CustomInfoWindowAdapter() {

		}

		@Override
		public View getInfoContents(Marker markerRef) {
			// A null marker list takes the single-device path, a view with the preview and title.
			// Otherwise the info window is hidden and a dialog lists every marker in the cluster,
			// and null is returned.
			List <Marker> markers = markerRef.getMarkers();

			if (markerRef == null || markers == null) {
				View v1 = getLayoutInflater().inflate(R.layout.camera_map_info, null);
				String title = markerRef.getTitle();
				String objId  = (String)((HashMap<Integer, Object>)(markerRef.getData())).get(ListDevMapAdapter.OBJ);
				Bitmap bm = devLoc.getPreview(objId);
				if (bm != null)
					((ImageView) v1.findViewById(R.id.preview)).setImageBitmap(bm);

				TextView tvTitle = (TextView) v1.findViewById(R.id.cameraObj);
				TextView tvDescription = (TextView) v1.findViewById(R.id.cameraName);

				tvTitle.setText(title);

				tvDescription.setText(getString(R.string.click_see_video) + " >>");
				return v1;
			}
			else {//multiple camera
				markersToShow=markerRef.getMarkers();
				//show list of cameras to choose and show video  in case popup of cameras is clicked
				markerRef.hideInfoWindow();
				Dialog dialogCamList = new Dialog(mContext);
				dialogCamList.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogCamList.setContentView(R.layout.cameragroup_list);
				dialogCamList.setCancelable(true);

				ListView listView =
						(ListView) dialogCamList.findViewById(R.id.camerasgroupslist);

				ListCamInfoAdapter listCamInfoAdapter = new ListCamInfoAdapter(markersToShow,  dialogCamList);

				listView.setAdapter(listCamInfoAdapter);
				dialogCamList.show();
				//end show
				return null;
			}
		}
		@Override
		public View getInfoWindow(Marker markerRef) {
			return null;
		}	
	}

	/**
	 * Lists the markers of a cluster, one row per marker; tapping a row opens its video and always
	 * dismisses the dialog through finally, even when starting the video fails.
	 */
	private class ListCamInfoAdapter extends BaseAdapter {
		private List <Marker> items;
		private Dialog dialog;

		public ListCamInfoAdapter(List <Marker> markers,Dialog dialog) {
			items  =markers;
			this.dialog=dialog;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Marker markerRef = (Marker) getItem(position);
			LayoutInflater infalInflater = (LayoutInflater) 
					mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
			// A new row is inflated on every call; convertView is not reused.
			convertView = infalInflater.inflate(R.layout.camera_map_info, null);
			final String objId  = (String)((HashMap<Integer, Object>)(markerRef.getData())).get(ListDevMapAdapter.OBJ);

			// The row shows the marker title with its prefix, while the video gets the plain
			// device name.
			final String name  = markerRef.getTitle();
			final String camName = devLoc.getName(objId);
			final String credential = devLoc.getCredentials(objId);
			final boolean analytic = devLoc.getAnalytic(objId);
			final String udid = devLoc.getUdid(objId);

			Bitmap bm = devLoc.getPreview(objId);
			if (bm!=null) 
				((ImageView)convertView.findViewById(R.id.preview)).setImageBitmap(bm);
			markerRef.hideInfoWindow();
			TextView cameraObj = (TextView)convertView.findViewById(R.id.cameraObj);
			TextView cameraName = (TextView)convertView.findViewById(R.id.cameraName);

			cameraObj.setText(name);
			cameraName.setText(getString(R.string.click_see_video) + " >>");
			RelativeLayout gotoCam = (RelativeLayout) convertView.findViewById(R.id.gotocam);


			gotoCam.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {

						startVideo(camName,udid,objId,credential,analytic);

					}catch (Exception e) {
						if (e.getMessage() != null) {
							Log.e(TAG, e.getMessage());
							Toast.makeText(mContext, e.getMessage(),
									Toast.LENGTH_SHORT).show();
						}
					}
					finally {
						dialog.dismiss();
					}
				}
			});


			return convertView;
		}
	}
}
