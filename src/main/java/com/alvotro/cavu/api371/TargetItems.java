/*
 * Builds a table of camera records from the global app context, keeping only static or mobile
 * devices whose position is not 0,0. Coordinates are stored as ints scaled by ADJUSTMENT. The key
 * set of mobileDevMarkerOptions marks which records are mobile, and isMobileDevice and both
 * tree-map builders read it. getMobileDevicesGEO fetches fresh positions for the ids in
 * mobileDevArr and writes them into the stored GeoTarget objects through setGeoTarget. Every
 * accessor reads a fixed slot of a record's list.
 */
package com.alvotro.cavu.api371;

import android.graphics.Bitmap;
import android.util.Log;

import com.androidmapsextensions.MarkerOptions;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.OneDevInfo;
import com.alvotro.utl.Utl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

public class TargetItems {
	private static final String TAG = "TargetItems";
    /**
     * Keys of the inner maps returned by getMobileDevicesGEO, which stores its values under 1 to
     * 4 in this order.
     */
    public final int LAT = 1, LNG = 2, ALT = 3, TIME = 4;
    /**
     * Fixed-point factor for coordinates: 48.123456 * 1000000 = 48123456, and the int cast drops
     * any further fraction. getMobileDevicesGEO also divides the time value by it.
     */
    private final int ADJUSTMENT = 1000000; 
    
	public class GeoTarget {

		private int latitude;
		private int longitude;

		public GeoTarget(int latitude, int longitude) {
			this.setLatitude(latitude);
			this.setLongitude(longitude);
		}

		public int getLatitude() {
			return latitude;
		}

		public void setLatitude(int latitude) {
			this.latitude = latitude;
		}

		public int getLongitude() {
			return longitude;
		}

		public void setLongitude(int longitude) {
			this.longitude = longitude;
		}

	}
	
	private GlobalAppContext appContext;
	/**
	 * Keyed by device object id; each list holds 0 name, 1 udid, 2 GeoTarget, 3 analytic flag, 4
	 * credentials, 5 preview bitmap, which starts as null.
	 */
	private Hashtable<String, ArrayList<Object>> itemsArray;
	private ArrayList<String> mobileDevArr;
	/**
	 * Keys mark the mobile devices, and each value stays null until checkAndAddMarker stores
	 * options for that id.
	 */
	private HashMap<String, MarkerOptions> mobileDevMarkerOptions;	

	/**
	 * True loads every camera of the system, false only the current set; both results are cast to
	 * ArrayList.
	 */
	public TargetItems(boolean useList) {
		appContext = GlobalAppContext.getInstance();

		itemsArray = new Hashtable<String, ArrayList<Object>>();

		ArrayList<OneDevInfo> listToProcess;
		if (useList)
			listToProcess = (ArrayList<OneDevInfo>) appContext.getAllCamerasForSystem();
		else
			listToProcess = (ArrayList<OneDevInfo>) appContext.getCamerasListForCurrentSet();

		// Both mobile collections must exist before fillHashTable, which adds to them.
		mobileDevArr = new ArrayList<String>();
		mobileDevMarkerOptions = new HashMap<String, MarkerOptions>();
		fillHashTable(listToProcess);
	}

	private void fillHashTable(ArrayList<OneDevInfo> list) {
		for (OneDevInfo dev : list) {
			// Devices with any other calibrated value get no record.
			if ( dev.getCalibrated() == Utl.STATICDEVICE || dev.getCalibrated() == Utl.MOBILEDEVICE ) {
				ArrayList<Object> arr = new ArrayList<Object>();
	
				int lat = 0;
				int lng = 0;
				if ( dev.getCalibrated() == Utl.STATICDEVICE ) {
					lat = (int)(dev.getLatitude()*ADJUSTMENT);
					lng = (int)(dev.getLongitude()*ADJUSTMENT);
				} else if ( dev.getCalibrated() == Utl.MOBILEDEVICE ) {
					// If the fetch or a parse fails, the coordinate not yet parsed keeps 0, and
					// the exception is logged only when it has a message.
					try {
						HashMap<String, String> values = appContext.getMobileDeviceGEO(dev.getObjId());
						String valueStr = values.get("lat");
						if ( valueStr != null ) {
							lat = (int)(Double.parseDouble(valueStr)*ADJUSTMENT);
						}
						valueStr = values.get("lng");
						if ( valueStr != null ) {
							lng = (int)(Double.parseDouble(valueStr)*ADJUSTMENT);
						}
					} catch (Exception e) {
						if (e.getMessage() != null)
							Log.e(TAG, e.getMessage());
					}
					// A device whose lookup gives 0,0 is neither marked mobile nor stored; a lat
					// alone that is nonzero is enough to keep it.
					if ( lat != 0  ||  lng != 0 ) {
						mobileDevArr.add(dev.getObjId());
						mobileDevMarkerOptions.put(dev.getObjId(), null);
					}
				}
				
				// A later device with the same object id replaces the earlier record.
				if ( lat != 0  ||  lng != 0 ) {
					arr.add(0, dev.getName());
					arr.add(1, dev.getUdid());
					arr.add(2, new GeoTarget(lat, lng));
					arr.add(3, dev.getAnalytic());
					arr.add(4, dev.getCredentials());
					arr.add(5, null);
					itemsArray.put(dev.getObjId(), arr);
				}
			}
		}
	}

	public Hashtable<String, ArrayList<Object>> getItemsArray() {
		return itemsArray;
	}

	/**
	 * Each accessor expects a stored id: for an unknown one, Hashtable.get returns null and the
	 * call throws NullPointerException.
	 */
	public String getName(String devObjId) {
		return (String) itemsArray.get(devObjId).get(0);
	}

	public String getUdid(String devObjId) {
		return (String) itemsArray.get(devObjId).get(1);
	}

	public boolean getAnalytic(String devObjId) {
		return (Boolean) itemsArray.get(devObjId).get(3);
	}

	public String getCredentials(String devObjId) {
		return (String) itemsArray.get(devObjId).get(4);
	}

	public GeoTarget getGeoTarget(String devObjId) {
		return (GeoTarget) itemsArray.get(devObjId).get(2);
	}

	public Bitmap getPreview(String devObjId) {
		return (Bitmap) itemsArray.get(devObjId).get(5);
	}

	/**
	 * Returns object id to a map keyed LAT, LNG, ALT and TIME. Any missing or unparsable value
	 * becomes 0, because parseDouble and parseLong throw on null or bad text and the catch sets 0.
	 */
	public HashMap<String, HashMap<Integer, Double>> getMobileDevicesGEO() {
		HashMap<String, HashMap<Integer, Double>> ret = new HashMap<String, HashMap<Integer, Double>>();
		String[] strArr = new String[mobileDevArr.size()];
		for ( int i=0; i < mobileDevArr.size(); i++ )
			strArr[i] = mobileDevArr.get(i);
		HashMap<String, HashMap<String, String>> values = appContext.getMobileDevicesGEO(strArr);
		for (HashMap.Entry<String, HashMap<String, String>> entry : values.entrySet()) {
		    String key = entry.getKey();
		    HashMap<String, String> value = entry.getValue();
		    
			String valueStr = value.get("lat");
			double lat;
			try {
				lat = Double.parseDouble(valueStr); 
			} catch (Exception e) {
				lat=0;
			}
			
			valueStr = value.get("lng");
			double lng;
			try {
				lng = Double.parseDouble(valueStr); 
			} catch (Exception e) {
				lng=0;
			}
			
			valueStr = value.get("alt");
			double alt;
			try {
				alt = Double.parseDouble(valueStr); 
			} catch (Exception e) {
				alt=0;
			}
			
			valueStr = value.get("time");
			double time;
			try {
				// This is long division, so the fraction is lost before widening: 1500000 /
				// 1000000 gives 1.0.
				time = Long.parseLong(valueStr)/ADJUSTMENT; 
			} catch (Exception e) {
				time=0;
			}
			
			// Updates the shared GeoTarget in place, so later getGeoTarget calls see the new
			// position. Each returned key must be a stored id, or get(2) is called on null.
			setGeoTarget(key, (int)(lat*ADJUSTMENT), (int)(lng*ADJUSTMENT));
			HashMap<Integer, Double> val = new HashMap<Integer, Double>();
			val.put(LAT, lat); val.put(LNG, lng); val.put(ALT, alt); val.put(TIME, time);
			ret.put(key, val);
		}
		return ret;
	}

	public void setGeoTarget(String devObjId, int latitude, int longitude) {
		GeoTarget target = (GeoTarget) itemsArray.get(devObjId).get(2);
		target.setLatitude(latitude);
		target.setLongitude(longitude);
	}

	public boolean isMobileDevice(String devObjId) {
		return mobileDevMarkerOptions.containsKey(devObjId);
	}

	/**
	 * Ids not marked mobile are ignored, so this never adds a mobile device.
	 */
	public void checkAndAddMarker(String devObjId, MarkerOptions markerOptions) {
		if ( mobileDevMarkerOptions.containsKey(devObjId) ) {
			mobileDevMarkerOptions.put(devObjId, markerOptions);
		}
	}
	
	/**
	 * Maps name to object id, sorted by name. If two devices share a name, only the last one met
	 * in Hashtable order is kept.
	 */
	public Map<String, String> getStaticDevTreeMap() {
		Map<String, String> treeMap = new TreeMap<String, String>();
		for (HashMap.Entry<String, ArrayList<Object>> entry : itemsArray.entrySet()) {
		    String devObjId = entry.getKey();
		    String camera = (String) entry.getValue().get(0);
			if ( ! mobileDevMarkerOptions.containsKey(devObjId) ) {
				treeMap.put(camera, devObjId);
			}
		}
		return treeMap;
	}
	
	public Map<String, String> getDynamicDevTreeMap() {
		Map<String, String> treeMap = new TreeMap<String, String>();
		for (HashMap.Entry<String, ArrayList<Object>> entry : itemsArray.entrySet()) {
		    String devObjId = entry.getKey();
		    String camera = (String) entry.getValue().get(0);
			if ( mobileDevMarkerOptions.containsKey(devObjId) ) {
				treeMap.put(camera, devObjId);
			}
		}
		return treeMap;
	}
	
	/**
	 * Widened to 1000000.0.
	 */
	public double getAdjustment() {
		return ADJUSTMENT;
	}
	
}
