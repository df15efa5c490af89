// Stand-in for Android Maps Extensions' ClusterOptions (no Google Play services here): holds
// the values; the stand-in map does not cluster.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class ClusterOptions {
	private float anchorU = 0.5f;
	private float anchorV = 1.0f;
	private BitmapDescriptor icon;

	public ClusterOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public ClusterOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
