// Stand-in for Android Maps Extensions' Marker (no Google Play services here): a plain
// marker; the stand-in map does not cluster, so a marker is never a cluster.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Marker {
	private LatLng position;
	private final String title;
	private final String snippet;
	private final Object data;
	private BitmapDescriptor icon;
	private int clusterGroup = 0;
	private float anchorU = 0.5f;
	private float anchorV = 1.0f;

	Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		data = options.data;
		icon = options.icon;
	}

	@SuppressWarnings("unchecked")
	public <T> T getData() {
		return (T) data;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void setAnchor(float u, float v) {
		anchorU = u;
		anchorV = v;
	}

	public int getClusterGroup() {
		return clusterGroup;
	}

	public void setClusterGroup(int clusterGroup) {
		this.clusterGroup = clusterGroup;
	}

	public boolean isCluster() {
		return false;
	}

	/** The markers of a cluster; null for a single marker, which every marker here is. */
	public List<Marker> getMarkers() {
		return null;
	}

	public void hideInfoWindow() {
		// No info window is drawn by the stand-in.
	}
}
