// Stand-in for the Google Maps CameraUpdate (no Google Play services here): the camera
// position the map takes when the update is applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	public final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
