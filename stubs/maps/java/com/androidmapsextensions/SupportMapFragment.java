// Stand-in for Android Maps Extensions' SupportMapFragment (no Google Play services or map
// tiles here): a plain scrolling list of the markers' titles instead of a drawn map.
package com.androidmapsextensions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	public GoogleMap getExtendedMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView view = new ScrollView(getActivity()) {
			private boolean laidOut;

			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				super.onLayout(changed, l, t, r, b);
				if (!laidOut) {
					laidOut = true;
					map.cameraChanged();
				}
			}
		};
		LinearLayout titles = new LinearLayout(getActivity());
		titles.setOrientation(LinearLayout.VERTICAL);
		view.addView(titles);
		map.setTitlesView(titles);
		return view;
	}
}
