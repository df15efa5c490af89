// Stand-in for Android Maps Extensions' ClusterOptionsProvider (no Google Play services here).
package com.androidmapsextensions;

import java.util.List;

public interface ClusterOptionsProvider {
	ClusterOptions getClusterOptions(List<Marker> markers);
}
