/*
 * Holds one device's ids, name, location, credential string, position-control flag, calibration
 * value, coordinates, analytic flag and the objIds of its associated devices. Each permission
 * getter searches the credential string for one case-sensitive letter. The associated list is
 * parsed from a comma-separated string with the device's own objId removed.
 */
package com.alvotro.utl;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class OneDevInfo {
	private String objid;
	private String udid;
	private String name;
	private String location;
	/**
	 * Letters are checked case-sensitively: "p" for getPtz, "P" for getPtzP, "L" for live, "A" for
	 * archive and "v" for the event log; e.g. "LA" grants only live and archive.
	 */
	private String credentials;  //PpLAv
	private boolean positionctl; 
	private int calibrated;
	private double latitude;
	private double longitude;
	private boolean analytic;
	private List<String> associatedDev;
		
	public OneDevInfo() {
		objid  = "";
		udid = "";
		name = ""; 
		location = "";
		credentials = "";
		positionctl = false;
		// Calibrated defaults to STATICDEVICE and the coordinates default to 0.0 when the device is built
		// empty.
		setCalibrated(Utl.STATICDEVICE);
		setLatitude(0.0);
		setLongitude(0.0);
		analytic = false;
		
		associatedDev = new ArrayList<String>();
	}
	public OneDevInfo(String objid, String name, String location, String udid,
			String credentials, boolean positionctl, int calibrated,
			double latitude, double longitude, boolean analytic, String list) {
		this.objid = objid;
		this.udid = udid;
		this.name = name;
		this.location = location;
		this.credentials = credentials;
		this.positionctl = positionctl; 
		setCalibrated(calibrated);
		setLatitude(latitude);
		setLongitude(longitude);
		this.analytic = analytic;
		addAssocDev(objid, list);
	}
	
	/**
	 * Builds a fresh list on each call, so setAssociatedDev replaces the list rather than
	 * appending to it. Example: objId "7" with list "3, 7,9" loses its spaces to "3,7,9" and
	 * yields "3" and "9"; an empty string yields an empty list.
	 */
	private void addAssocDev(String objId, String list) {
		associatedDev = new ArrayList<String>();
		String ids = list.replaceAll(" +", "");
		if (ids.length() > 0) {
			String [] obj = ids.split(",");
			for (int i = 0; i < obj.length; i++) {
				try {
					if (objId.compareTo(obj[i].trim()) != 0) {
						associatedDev.add(obj[i]);
					}
				} catch (Exception ex) {
					Log.e("OneDevInfo",ex.getMessage());
				}
			}
		}
	}
	
	public String getObjId() {
		return objid;
	}
	
	public boolean getAnalytic() {
		return analytic;
	}
	
	public String getUdid() {
		return udid;
	}
	
	public String getName() {
		return name;
	}
	
	public String getLocation() {
		return location;
	}
	
	public boolean getPtz() {
		return Pattern.compile("p").matcher(credentials).find();
	}
	
	public boolean getPtzP() {
		return Pattern.compile("P").matcher(credentials).find();
	}
	
	public boolean getLive() {
		return Pattern.compile("L").matcher(credentials).find();
	}
	
	public boolean getArchive() {
		return Pattern.compile("A").matcher(credentials).find();
	}
	
	public boolean getEventlog() {
		return Pattern.compile("v").matcher(credentials).find();
	}
	
	public String getCredentials() {
		return credentials;
	}
	

	public int getCalibrated() {
		return calibrated;
	}

	public void setCalibrated(int calibrated) {
		this.calibrated = calibrated;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean getPositionctl() {
		return positionctl;
	}

	/**
	 * Returns the internal list itself, so changes made by a caller change this device's list.
	 */
	public List<String> getAssociatedDev() {
		return associatedDev;	
	}
	
	public void setAssociatedDev(String list) {
		addAssocDev(objid, list);
	}
}
