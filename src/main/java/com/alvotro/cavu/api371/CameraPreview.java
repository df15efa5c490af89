package com.alvotro.cavu.api371;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * Shows the preview of a camera on the holder of the given SurfaceView. The preview starts once
 * both the surface exists and a camera is set; setCamera(null) detaches the camera.
 */
public class CameraPreview extends View implements SurfaceHolder.Callback {

	private static final String TAG = "CameraPreview";

	private SurfaceHolder holder;
	private Camera camera;
	private boolean surfaceCreated;

	public CameraPreview(Context context, SurfaceView surfaceView) {
		super(context);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
		if (camera != null && surfaceCreated)
			startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceCreated = true;
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceCreated = false;
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "Can't show the camera preview: " + e.getMessage());
		}
	}
}
