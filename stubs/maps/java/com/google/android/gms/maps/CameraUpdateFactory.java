// Stand-in for the Google Maps CameraUpdateFactory (no Google Play services here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(new CameraPosition(latLng, zoom));
	}

	/**
	 * Centres on the bounds. Plain zoom, padding not counted: the level at which the wider of
	 * the two spans fills one 256 px map tile (360 degrees at zoom 0), kept within 2 to 21.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
		if (lngSpan < 0)
			lngSpan += 360.0;
		double span = Math.max(lngSpan, bounds.northeast.latitude - bounds.southwest.latitude);
		double zoom = span > 0 ? Math.log(360.0 / span) / Math.log(2) : 21;
		return newLatLngZoom(bounds.getCenter(), (float) Math.max(2, Math.min(21, zoom)));
	}
}
