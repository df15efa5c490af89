/*
 * Checks CameraStream's camera preview and its streaming toggle under Robolectric's shadow camera.
 * setUp starts the server, logs in and grants phone-state, camera and location permissions before
 * the activity is built. Each tap on the preview flips streaming: when it is on, the screen shows
 * [R] and a preview callback is set on the camera; when it is off, both are cleared. The tests
 * read the shown texts and the shadow camera's preview display and callback field.
 */
package com.alvotro.cavu.api371;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.alvotro.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraStreamTest {

	private ActivityController<CameraStream> controller;
	private CameraStream stream;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		TestSupport.login();
		// The permissions are granted before buildActivity, so the activity sees them from its
		// first lifecycle call.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		controller = Robolectric.buildActivity(CameraStream.class).setup();
		stream = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private String text(int id) {
		return ((TextView) stream.findViewById(id)).getText().toString();
	}

	@Test
	public void previewShowsCameraAndTapStartsAndStopsStreaming() throws Exception {
		ShadowCamera camera = shadowOf(stream.camera);
		assertTrue(camera.isPreviewing());
		// Once the surface exists the preview is shown on it.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) stream.findViewById(R.id.camera_surfaceView))
				.getFakeSurfaceHolder();
		// Calling every registered callback by hand makes the surface appear to each listener of
		// the holder.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		assertSame(holder, camera.getPreviewDisplay());

		stream.preview.performClick();
		assertEquals("[R]", text(R.id.rstream));
		assertEquals("Click on the screen to stop", text(R.id.textstream));
		// previewCallback is a private field of the shadow, read by reflection; a non-null value
		// means frames are handed on while streaming.
		assertNotNull(ReflectionHelpers.getField(camera, "previewCallback"));
		// 320*240*3/2 = 115200 bytes is one 320x240 frame at 12 bits per pixel, the size of an
		// NV21 preview frame.
		camera.invokePreviewCallback(new byte[320 * 240 * 3 / 2]);

		stream.preview.performClick();
		assertEquals("", text(R.id.rstream));
		assertEquals("Click on the screen to start", text(R.id.textstream));
		// Stopping removes the callback, so no more frames are handed on.
		assertNull(ReflectionHelpers.getField(camera, "previewCallback"));
	}

	@Test
	public void pauseWhileStreamingStopsItAndResumeAsksForATap() {
		stream.preview.performClick();
		controller.pause().resume();
		// Only the prefix of the toast is checked, so the rest of its wording may change.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Streaming was paused"));
		assertEquals("", text(R.id.rstream));
		// The preview comes back after resume, but streaming does not.
		assertTrue(shadowOf(stream.camera).isPreviewing());
		stream.preview.performClick();
		assertEquals("[R]", text(R.id.rstream));
	}

	@Test
	public void withoutLocationPermissionPreviewIsOfASupportedSizeAndTapStreams() {
		// A camera that takes 640x480 pictures but previews at 320x240 only; the screen opened anew
		// without location permission.
		Camera.Parameters parameters = stream.camera.getParameters();
		ShadowCamera.ShadowParameters sizes = Shadow.extract(parameters);
		// The supported preview sizes are reset and 320x240 is added, which leaves it as the only
		// size on offer.
		sizes.initSupportedPreviewSizes();
		sizes.addSupportedPreviewSize(320, 240);
		// The first screen is ended so that the new one is built from scratch, with location
		// permission denied.
		controller.pause().stop().destroy();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		controller = Robolectric.buildActivity(CameraStream.class).setup();
		stream = controller.get();
		// A 320x240 preview shows that the size came from the supported list and not from the
		// 640x480 picture size.
		assertEquals(320, parameters.getPreviewSize().width);
		assertEquals(240, parameters.getPreviewSize().height);
		stream.preview.performClick();
		assertEquals("[R]", text(R.id.rstream));
	}
}
