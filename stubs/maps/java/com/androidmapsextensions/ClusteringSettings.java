// Stand-in for Android Maps Extensions' ClusteringSettings (no Google Play services here):
// holds the values; the stand-in map does not cluster.
package com.androidmapsextensions;

public class ClusteringSettings {
	private ClusterOptionsProvider clusterOptionsProvider;
	private boolean addMarkersDynamically;
	private double clusterSize = 180.0;

	public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider provider) {
		clusterOptionsProvider = provider;
		return this;
	}

	public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
		this.addMarkersDynamically = addMarkersDynamically;
		return this;
	}

	public ClusteringSettings clusterSize(double clusterSize) {
		this.clusterSize = clusterSize;
		return this;
	}
}
