// Stand-in for Android Maps Extensions' GoogleMap (no Google Play services or map tiles here):
// keeps markers, map type, camera and listeners, and lists the markers' titles in a plain view.
package com.androidmapsextensions;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private ClusteringSettings clusteringSettings;
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnCameraChangeListener onCameraChangeListener;
	private LinearLayout titles;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		showTitles();
		return marker;
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** Without clustering every marker is displayed as itself. */
	public List<Marker> getDisplayedMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setClustering(ClusteringSettings settings) {
		clusteringSettings = settings;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/** Moves the camera at once (no animation) and tells the camera change listener. */
	public void animateCamera(CameraUpdate update) {
		cameraPosition = update.position;
		cameraChanged();
	}

	/** Called by SupportMapFragment when its view is first laid out, as the real map does. */
	void cameraChanged() {
		if (onCameraChangeListener != null)
			onCameraChangeListener.onCameraChange(cameraPosition);
	}

	/** Called by SupportMapFragment with the layout that lists the markers' titles. */
	void setTitlesView(LinearLayout titles) {
		this.titles = titles;
		showTitles();
	}

	private void showTitles() {
		if (titles == null)
			return;
		titles.removeAllViews();
		for (final Marker marker : markers) {
			TextView title = new TextView(titles.getContext());
			title.setText(marker.getTitle());
			title.setPadding(16, 16, 16, 16);
			// Tapping a title stands for tapping the marker and then its info window.
			title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null)
						infoWindowAdapter.getInfoContents(marker);
					if (onInfoWindowClickListener != null)
						onInfoWindowClickListener.onInfoWindowClick(marker);
				}
			});
			titles.addView(title);
		}
	}
}
