/*
 * Builds a two-group expandable list, Static and Dynamic, from the name-to-objId tree maps of a
 * TargetItems, so each group's rows come out sorted by device name. Row labels and their objIds
 * are kept in parallel lists with matching indexes, and a row's click listener uses its position
 * to find the objId. On click the listener finds the matching marker among those shown on the map
 * and animates the camera to it at the current zoom. It then dismisses the dialog that holds the
 * list.
 */
package com.alvotro.utl;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.alvotro.cavu.api371.TargetItems;
import com.alvotro.cavu3.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ListDevMapAdapter extends BaseExpandableListAdapter {
	private ArrayList<String> parentItems;
	/**
	 * The outer index is the group position (STATICPOS or DYNAMICPOS), and the inner lists hold
	 * the row labels shown for that group.
	 */
	private ArrayList<ArrayList<String>> children =
            new ArrayList<ArrayList<String>>();
	private TargetItems targetItems;
	private GoogleMap mapV;
	private Dialog dialog;
	private ArrayList<String> child;
	
	private TreeMap<String, String> statDevMap;
	private TreeMap<String, String> dynDevMap;
	/**
	 * statDevObjs and dynDevObjs hold each row's objId at the same index as its label in children.
	 */
	private ArrayList<String> statDevObjs;
	private ArrayList<String> dynDevObjs;
	
	public static final int OBJ = 0;
	private static final int STATICPOS = 0;
	private static final int DYNAMICPOS = 1;

	public static final Integer LASTREPORTEDTIME = 1;
	public static final Integer LASTUTCTIME = 2;
	public static final Integer UDID = 3;
	
	public ListDevMapAdapter(final TargetItems targetItems,
			final GoogleMap mapV, Dialog dialog) {
		this.targetItems = targetItems;
		this.mapV = mapV;
		this.dialog = dialog;
		// The casts need the maps to really be TreeMap instances, else ClassCastException;
		// iterating a TreeMap yields its keys in sorted order.
		statDevMap = (TreeMap<String, String>) targetItems.getStaticDevTreeMap();
		dynDevMap = (TreeMap<String, String>) targetItems.getDynamicDevTreeMap();
		parentItems = new ArrayList<String>();
		parentItems.add(STATICPOS, "Static"); 
		parentItems.add(DYNAMICPOS, "Dynamic");
		
		// index always equals the list's current size, so add(index, ...) appends.
		int index = 0;
		ArrayList<String> child = new ArrayList<String>();
		statDevObjs = new ArrayList<String>();
		dynDevObjs = new ArrayList<String>();
		
		for (Map.Entry<String, String> devNameObj : statDevMap.entrySet()) {
			String devName = devNameObj.getKey();
			String devObjId = devNameObj.getValue(); 
			// Example: udid "12" and name "Gate" give "[12] Gate"; an empty udid with objId "abc"
			// gives "#abc Gate", using the full objId.
			String label = (targetItems.getUdid(devObjId).length() > 0) ? 
														"[" + targetItems.getUdid(devObjId) + "] " : "#" +  
														devObjId + " ";
			child.add(index, label + devName);
			statDevObjs.add(index, devObjId);
			index++;
		}
		children.add(STATICPOS, child);
		
		index = 0;
		child = new ArrayList<String>();
		for (Map.Entry<String, String> devNameObj : dynDevMap.entrySet()) {
			String devName = devNameObj.getKey();
			String devObjId = devNameObj.getValue(); 
			// Dynamic labels always use the bracketed udid with no space, e.g. "[12]Truck", or
			// "[]Truck" when the udid is empty.
			child.add(index, "[" + targetItems.getUdid(devObjId) + 
															"]" + devName);
			dynDevObjs.add(index, devObjId);
			index++;
		}
		
		children.add(DYNAMICPOS, child); 
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, 
			final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = ((LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.listrow_details, null);
		}
		// Overwrites the child field on every bind; the constructor used a local variable of the
		// same name.
		child = children.get(groupPosition);
		TextView tv = (TextView) convertView.findViewById(R.id.name);
		tv.setText(child.get(childPosition));
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String objId = null;
				// The group position picks which parallel objId list the row index reads from.
				if (groupPosition == STATICPOS) {
					objId = statDevObjs.get(childPosition);		
				} else if (groupPosition == DYNAMICPOS) {
					objId = dynDevObjs.get(childPosition);
				}
				TargetItems.GeoTarget target = targetItems.getGeoTarget(objId);
				// Dividing by getAdjustment brings the stored coordinates to the scale of the
				// marker positions they are compared with below.
				double latitude = target.getLatitude() / targetItems.getAdjustment();  //Correct the actual position of it
				double longitude = target.getLongitude() / targetItems.getAdjustment();  //Correct the actual position of it
				Marker targetMark = null;
				boolean isIt = false;
				for (Marker mkm : mapV.getDisplayedMarkers()) {
					// Markers inside a cluster can only be matched by position; a single marker is
					// matched by the objId stored under data key OBJ.
					if (mkm.isCluster()) {
						for (Marker marker : mkm.getMarkers()) {
							if (minDiff(marker.getPosition().latitude, latitude)
									&& minDiff(marker.getPosition().longitude, longitude)) {
								isIt = true;
								targetMark = marker;
								break;
							}
						}
					} else {	
						HashMap<Integer, String> markerInfo = mkm.getData();
						String markerObjId = markerInfo.get(OBJ);
						if (objId.equals(markerObjId)) {  
							isIt = true;
							targetMark = mkm;
						}
					}
					// Stops scanning displayed markers as soon as a cluster member or single
					// marker matched.
					if (isIt) 
						break;
				}
				
				// The camera keeps its current zoom and only moves to the marker's position.
				if (isIt && targetMark != null ) {  
					mapV.animateCamera(CameraUpdateFactory.newLatLngZoom(
														targetMark.getPosition(), 
												mapV.getCameraPosition().zoom));
				} 
				// The dialog is dismissed whether or not a marker was found.
				dialog.dismiss();
			}
			
			// True only when both values share a sign and differ by at most 1e-7. For example,
			// 10.0 and 10.00000005 match, while 0.00000005 and -0.00000003 do not, although they
			// are only 8e-8 apart.
			private boolean minDiff(final double arg1, final double arg2 ) {
				final double eps_ = 0.0000001; 
				return ((arg1 >= 0.0 && arg2 >= 0.0) || (arg1 < 0.0 && arg2 < 0.0))
						&& (Math.abs(arg1 - arg2) <= eps_);
			}
		});
		return convertView;
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		if (children.get(groupPosition) == null)
			return 0;
		return children.get(groupPosition).size();
	}
	@Override
	public Object getGroup(int groupPosition) {
		return parentItems.get(groupPosition);
	}
	@Override
	public int getGroupCount() {
		return parentItems.size();
	}
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inf = (LayoutInflater) parent.getContext()
									.getSystemService(
											Context.LAYOUT_INFLATER_SERVICE);
			convertView = inf.inflate(R.layout.expand_list_row, null);
		}
		// The expand_list_row layout's root must be a CheckedTextView; its check state mirrors
		// whether the group is expanded.
		CheckedTextView tv = (CheckedTextView) convertView;
		tv.setText(parentItems.get(groupPosition));
		tv.setChecked(isExpanded);
		return convertView;
	}
	@Override
	public boolean hasStableIds() {
		// Ids are positions, which stay stable because the lists are filled only in the
		// constructor.
		return true;
	}
	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		// Row clicks are handled by the listener set on each child view, not by list selection.
		return false;
	}
}
