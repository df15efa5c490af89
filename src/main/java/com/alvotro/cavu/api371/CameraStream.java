/*
 * Shows a full-screen camera preview and, on a tap, streams preview frames through a
 * MediaStreamer, each tagged with the latest location fix. onCreate builds the layout and looks up
 * the device object. onResume opens the camera, sets the preview size, starts location updates and
 * installs the tap toggle. onPause saves whether streaming was on, stops it, and releases the
 * camera, the streamer and the location updates. startStreaming installs previewCallback, which
 * forwards frames while isRecording is true, and stopStreaming removes it; the location listener
 * writes the coordinate fields that the callback reads.
 */
package com.alvotro.cavu.api371;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotro.MediaStreamer;
import com.alvotro.utl.GlobalAppContext;

import java.util.List;

public class CameraStream extends Activity
{

	public final static int GETCURENTDEVICEOBJ = 0;
	protected final static int STARTSTRIMMING = 1;
	
	private static final String TAG = "CameraStream";
	private String devObjForCurrentSystem;
	private MediaStreamer streamer;
	/**
	 * Fallback preview size, kept when the camera does not list 640x480.
	 */
	private static final int WIDTH = 320;
	private static final int HEIGHT = 240;
	private static final int FRAMERATE = 15;
	/**
	 * True only between a successful startStreaming and the next stopStreaming; the tap listener,
	 * the preview callback and onPause all read it.
	 */
	private boolean isRecording;
	CameraPreview preview;
	Camera camera;
	String fileName;
	Context mContext;
	private TextView info;
	private TextView recording;

	//gps co-ordinates
	private float latitude;
	private float longitude;
	private float altitude;
	private LocationManager myLocationManager;
	private MyLocationListener myLocationListener;
	//retrieve the application context and user id details
	private GlobalAppContext appContext;
	/**
	 * Screen size in pixels, used only in onCreate to scale the preview frame's width.
	 */
	private int fullHeight;
	private int fullWidth;
	private int currentHeight;
	/**
	 * Size actually set on the camera in onResume; startStreaming passes these same values to
	 * initLiveStreamer.
	 */
	private int previewHeight;
	private int previewWidth;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		isRecording = false;
		latitude = 0;
		longitude = 0;
		altitude = 0;
		// One streamer per activity instance; onPause destroys it and each startStreaming
		// initializes it again.
		streamer = new MediaStreamer();

		//set full screen(hide the notification bar)
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.camera_stream);
		info = (TextView) findViewById(R.id.textstream);
		recording = (TextView) findViewById(R.id.rstream);
		recording.setText("");
		preview = new CameraPreview(this, (SurfaceView) findViewById(R.id.camera_surfaceView));
		preview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		FrameLayout frame = (FrameLayout) findViewById(R.id.camera_preview);
		//Set the camera preview dimensions with the screen dimensions
		fullHeight = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getHeight();
		// Only the frame width is set, scaled by currentHeight/fullHeight so the preview keeps the
		// screen's proportions after one text line is subtracted. For example, an 800x480 screen
		// with a 30 px line gives 450 height and width 800*450/480 = 750. Multiplying before
		// dividing keeps the integer ratio from truncating to 0.
		fullWidth = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		//Adjust the height of the preview according to our TextView
		currentHeight = fullHeight - info.getLineHeight();
		//Set the width of the preview according to the parameters calculated above
		frame.getLayoutParams().width = fullWidth * currentHeight / fullHeight;
		frame.addView(preview);
		preview.setKeepScreenOn(true);

		//retrieve the application context and user id details
		appContext = GlobalAppContext.getInstance();
		//retrieve the user device object
		devObjForCurrentSystem = appContext.getUserDeviceObj(CameraStream.this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		//restore information on the state of streaming from the SharedPreferences
		SharedPreferences shareStreamPref = getSharedPreferences("HwidPref", Context.MODE_PRIVATE);
		// The flag saved by onPause only triggers this hint; streaming is not restarted, and the
		// user must tap again.
		if (shareStreamPref.getBoolean("isRecording", false))
		{
			Toast.makeText(mContext, "Streaming was paused due to the context switch. Click on the screen to start streaming", Toast.LENGTH_LONG).show();
		}
		camera = null;
		try
		{
			camera = Camera.open();
		}
		catch (Exception e)
		{
			Log.e("Camera.open()", "Camera is not available: " + e.getMessage());
			Toast.makeText(mContext, "Camera is not available (in use or does not exist): " + e.getMessage(), Toast.LENGTH_LONG).show();
			// Returning here also skips the location setup and the tap listener, so taps do
			// nothing until a later onResume opens the camera.
			return;
		}
		// Camera.open() returns null when the device has no back-facing camera.
		if (camera != null)
		{

			Camera.Parameters parameters = camera.getParameters();
			List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
			previewHeight = HEIGHT;
			previewWidth = WIDTH;
			// Picks 640x480 if the camera lists it; otherwise the 320x240 default stays.
			for (int j = 0; j < supportedPreviewSizes.size(); j++)
			{
				if (supportedPreviewSizes.get(j) != null && supportedPreviewSizes.get(j).height == 480 && supportedPreviewSizes.get(j).width == 640)
				{
					previewHeight = supportedPreviewSizes.get(j).height;
					previewWidth = supportedPreviewSizes.get(j).width;
					break;
				}
			}
			parameters.setPreviewSize(previewWidth, previewHeight);
			parameters.setPreviewFrameRate(FRAMERATE);
			camera.setParameters(parameters);
			// No frames are delivered until startStreaming installs previewCallback.
			camera.setPreviewCallback(null);
			camera.startPreview();
			preview.setCamera(camera);
			try
			{
				myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				final String bestProvider = myLocationManager.getBestProvider(criteria, true);
				myLocationListener = new MyLocationListener();
				// Without a location permission no updates are asked for, and frames carry 0
				// coordinates.
				if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						|| (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
				{
					// Updates come from the best enabled provider for fine accuracy, at most every
					// 15000 ms with no minimum distance. Any exception is only logged, so the
					// preview still works without location.
					myLocationManager.requestLocationUpdates(bestProvider, 15000, 0, myLocationListener);
				}
			}
			catch (Exception e)
			{
				if (e.getMessage() != null)
				{
					Log.e(TAG, e.getMessage());
				}
			}
			//add on click listener
			preview.setOnClickListener(new View.OnClickListener()
			{

				// Each tap toggles streaming according to isRecording.
				public void onClick(View v)
				{
					if (isRecording)
					{
						stopStreaming();
					}
					else
					{
						startStreaming();
					}
				}

			});

		}
		else
		{
			Toast.makeText(mContext, "Camera is unavailable", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();

		//store the streaming state to SharedPreferences to facilitate streaming continuity on system switch or reset etc.
		SharedPreferences shareStreamPref = getSharedPreferences("HwidPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareStreamPref.edit();
		// The state is saved before stopStreaming below resets isRecording to false; in the other
		// order the stored flag would always be false.
		editor.putBoolean("isRecording", isRecording);
		editor.commit();

		if (isRecording)
		{
			stopStreaming();
		}
		if (camera != null)
		{
			// The preview is stopped and detached before release, and the field is nulled, so
			// onResume opens a fresh camera.
			camera.stopPreview();
			preview.setCamera(null);
			camera.release();
			camera = null;
		}
		// Called whether or not streaming was ever started.
		streamer.destroyLiveStreamer();
		info.setOnClickListener(null);
		//location updates are only set up when the camera could be opened
		if (myLocationManager != null && myLocationListener != null)
		{
			myLocationManager.removeUpdates(myLocationListener);
		}
	}

	/**
	 * Runs once per preview frame. Frames are sent only while isRecording is true, with
	 * coordinates of 0 until the first fix. A failed send is logged and the next frame is still
	 * tried.
	 */
	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
	{
		public void onPreviewFrame(byte[] data, Camera cam)
		{
			try
			{
				if (isRecording)
				{
					streamer.sendFrameThroughLiveStreamer(data, latitude, longitude, altitude);
				}
			}
			catch (Exception ex)
			{
				if (ex.getMessage() != null)
				{
					Log.e(TAG, ex.getMessage());
				}
				else
				{
					Log.e(TAG, "NULL Error Message");
				}
			}
		}

	};

	private void startStreaming()
	{

		// The callback is attached before initialization, but frames are ignored until isRecording
		// becomes true. If initialization throws, the callback is removed and isRecording stays
		// false, so the next tap retries.
		camera.setPreviewCallback(previewCallback);
		try
		{
			String publishPath = appContext.getLiveMediaUrl(devObjForCurrentSystem, false);
			streamer.initLiveStreamer(publishPath, previewWidth, previewHeight);
			info.setText("Click on the screen to stop");
			isRecording = true;
			recording.setText("[R]");
		}
		catch (Exception e)
		{
			camera.setPreviewCallback(null);
			if (e.getMessage() != null)
			{
				Log.e(TAG, e.getMessage());
				Toast.makeText(mContext, e.getMessage() + ". Please try again ...", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Log.e(TAG, "NULL Error Message");
				Toast.makeText(mContext, "NULL Error Message", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void stopStreaming()
	{

		// Removing the callback stops frame delivery. The streamer is left as is here, and the
		// next startStreaming calls initLiveStreamer on it again.
		camera.setPreviewCallback(null);
		info.setText("Click on the screen to start");
		isRecording = false;
		recording.setText("");
	}

	private class MyLocationListener implements LocationListener
	{

		/**
		 * Resets the coordinates to 0 so a new onResume does not reuse the previous session's fix.
		 */
		public MyLocationListener()
		{
			latitude = 0;
			longitude = 0;
			altitude = 0;
		}

		public void onLocationChanged(Location location)
		{
			if (location != null)
			{
				// The doubles are narrowed to float, the type the streamer is given.
				latitude = (float) location.getLatitude();
				longitude = (float) location.getLongitude();
				altitude = (float) location.getAltitude();
			}
		}

		public void onProviderDisabled(String provider)
		{
			Toast.makeText(getApplicationContext(), "Gps Disabled", Toast.LENGTH_SHORT).show();
		}

		public void onProviderEnabled(String provider)
		{
			Toast.makeText(getApplicationContext(), "Gps Enabled", Toast.LENGTH_SHORT).show();
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

	}
}
