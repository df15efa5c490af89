/*
 * Shows one grid cell per device in a shared device list. Each cell gets a label built from the
 * device's udid or the start of its objId plus its name, a bitmap from the snapshot set at the
 * same position, and a click listener. The listener captures the device's fields when the cell is
 * built. On click it starts the single-camera screen in live mode with those fields as extras. Any
 * exception while building a cell or starting the screen finishes the hosting activity, so the
 * context passed in must be an Activity.
 */
package com.alvotro.utl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotro.cavu.api371.OneCameraView;
import com.alvotro.cavu3.R;

import java.util.ArrayList;

/**
 * Grid adapter that shows a snapshot and a label for each camera
 */
public class ImageAdapter extends BaseAdapter {
	private Context mContext; //context of caller
	private SnapshotSet snapShots; 
	/**
	 * Static, so every instance shares one list and each new adapter replaces it for all others.
	 */
	private static ArrayList<OneDevInfo> currentCamList;
	private static final String TAG = "ImageAdapter";
	private static final int LIVEMODE = 1;
	
	public ImageAdapter(Context c, SnapshotSet snapShots, 
												ArrayList<OneDevInfo> curCamList) {
		mContext = c;
		this.snapShots = snapShots;
		currentCamList = curCamList;
	}
	
	@Override
	public int getCount() {
		return currentCamList.size();
	}
	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the device object.
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
    //method that creates views with snapshots and description
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(mContext);
		// A new row is inflated on every call; convertView is not reused.
		View v = li.inflate(R.layout.grid_item, null);
		OneDevInfo oneDev;
		try {
			oneDev = currentCamList.get(position);
			
			TextView snapshot_text = (TextView) v.findViewById(R.id.screenshot_text);
			String udid = oneDev.getUdid().trim();
			// Example: udid "12" gives "[12] ", while an empty udid and objId "a1b2c3" give "#a1b2
			// ". An objId shorter than four characters throws here and lands in the catch below.
			String camLabel = (udid.length() > 0) ? "[" + udid + "] " : "#" 
									+ oneDev.getObjId().substring(0,4) + " ";
			camLabel = camLabel.concat(oneDev.getName());
			snapshot_text.setText(camLabel);
			ImageView snapshot_image = (ImageView)v.findViewById(R.id.screenshot_image);
			v.setOnClickListener(new GridClickListener(oneDev.getUdid(), 
					oneDev.getName(), oneDev.getObjId(), oneDev.getCredentials(), 
					oneDev.getAnalytic()));
			// Snapshots are read by the same index as the device, so the snapshot set must be in
			// the same order as the device list.
			snapshot_image.setImageBitmap(snapShots.getElement(position));
		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				Log.e(TAG, ex.getMessage());
			}
			((Activity)mContext).finish();
		}
		return v;
	}
	
	/**
	 * Inner class that extends View.OnClickListener. Method onClick sets 
	 * intent for calling camera in small view
	 */
	private class GridClickListener implements View.OnClickListener {
		private String udId;
		private String name;
		private String objId;
		private String credentials;
		private boolean analytic;
		
		public GridClickListener(String udId, String name, 
					String objId, String credentials, boolean analytic) {
			this.udId = udId;
			this.name = name;
			this.objId = objId;
			this.credentials = credentials;
			this.analytic = analytic;
		}

		@Override
		public void onClick(View view) {
			//Intent is used to switch from one activity(gridView) to another(one camera)
			Bundle extras = null;
			try {
				extras = new Bundle();	
				extras.putString("camName", name);
				extras.putString("camUdId", udId);
				extras.putString("objId", objId);
				// LIVEMODE (1) tells the camera screen to open live video.
				extras.putInt("mode", LIVEMODE);
				extras.putString("credentials", credentials);
				extras.putBoolean("analytic", analytic);
				Intent intent = new Intent(view.getContext(), OneCameraView.class);
				//Set activity with extras
				mContext.startActivity(intent.putExtras(extras));
			} catch(Exception ex) {
				if (ex.getMessage() != null) {
					Log.e(TAG, ex.getMessage());
					Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_SHORT).show();
				} 
				((Activity)mContext).finish();
			}
		}
	}
}
