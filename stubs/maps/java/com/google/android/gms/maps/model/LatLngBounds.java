// Stand-in for the Google Maps LatLngBounds (no Google Play services here): the box holding
// the points given to its Builder.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	private LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public LatLng getCenter() {
		double lat = (southwest.latitude + northeast.latitude) / 2;
		double west = southwest.longitude;
		double east = northeast.longitude;
		// A box crossing the 180th meridian has west > east.
		return new LatLng(lat, west <= east ? (west + east) / 2 : (west + east + 360.0) / 2);
	}

	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.NaN;
		private double east = Double.NaN;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			double lng = point.longitude;
			if (Double.isNaN(west)) {
				west = lng;
				east = lng;
			} else if (!(west <= east ? west <= lng && lng <= east : west <= lng || lng <= east)) {
				// Like the real one: grow the box on the side that keeps it narrower.
				if ((west - lng + 360.0) % 360.0 < (lng - east + 360.0) % 360.0)
					west = lng;
				else
					east = lng;
			}
			return this;
		}

		public LatLngBounds build() {
			// Like the real one: a Builder given no point has no bounds.
			if (Double.isNaN(west))
				throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
