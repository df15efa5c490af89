package com.alvotro.cavu.api371;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.widget.TextView;

import com.alvotro.MediaClient;
import com.alvotro.TestSupport;
import com.alvotro.stubs.server.StubServer;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.OneDevInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OneCameraViewTest {

	private GlobalAppContext app;
	private final List<ActivityController<OneCameraView>> opened = new ArrayList<ActivityController<OneCameraView>>();

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		app = TestSupport.login();
	}

	@After
	public void tearDown() {
		for (ActivityController<OneCameraView> c : opened)
			c.pause().stop().destroy();
	}

	/** Opens the camera with the extras a tile of the matrix (ImageAdapter) gives it. */
	private ActivityController<OneCameraView> open(String objId) {
		for (OneDevInfo d : app.getAllCamerasForSystem()) {
			if (d.getObjId().equals(objId)) {
				Intent tile = new Intent(RuntimeEnvironment.getApplication(), OneCameraView.class)
						.putExtra("camName", d.getName()).putExtra("camUdId", d.getUdid()).putExtra("objId", objId)
						.putExtra("mode", 1).putExtra("credentials", d.getCredentials()).putExtra("analytic", d.getAnalytic());
				ActivityController<OneCameraView> c = Robolectric.buildActivity(OneCameraView.class, tile).setup();
				opened.add(c);
				return c;
			}
		}
		throw new AssertionError("no camera " + objId);
	}

	/**
	 * Waits for the clock to show a frame time from fromMs to toMs (a message of the stream before
	 * may still show its time first); fails when it does not come.
	 */
	private void waitForClockWithin(final OneCameraView view, final long fromMs, final long toMs) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				long shown = clock(view);
				return shown >= fromMs && shown <= toMs;
			}
		});
	}

	/** The time the clock shows in ms, 0 while it is empty. */
	private static long clock(OneCameraView view) throws Exception {
		String text = ((TextView) view.findViewById(R.id.onecam_text_clock)).getText().toString();
		return text.isEmpty() ? 0 : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text).getTime();
	}

	private List<Integer> menuIds(OneCameraView view) {
		view.invalidateOptionsMenu();
		Menu menu = shadowOf(view).getOptionsMenu();
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < menu.size(); i++)
			ids.add(menu.getItem(i).getItemId());
		return ids;
	}

	@Test
	public void liveClockShowsFrameTimeAndArchiveDialogPlaysFromChosenStart() throws Exception {
		ActivityController<OneCameraView> c = open("101");
		OneCameraView view = c.get();
		long now = System.currentTimeMillis();
		waitForClockWithin(view, now - 60000, now + 60000);

		view.onOptionsItemSelected(new RoboMenuItem(2));
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.button_5min).performClick();
		Intent archive = shadowOf(view).getNextStartedActivity();
		long start = archive.getLongExtra("startTimestamp", 0);
		assertEquals(2, archive.getIntExtra("mode", 0));
		assertEquals(300, archive.getLongExtra("endTimestamp", 0) - start);
		// The dialog is prefilled with now minus 15 minutes (whole minutes).
		assertTrue(now / 1000 - start >= 14 * 60 && now / 1000 - start <= 16 * 60);
		// singleTop: Android pauses the screen, hands it the intent and resumes it.
		c.pause().newIntent(archive).resume();
		waitForClockWithin(view, start * 1000, (start + 300) * 1000);

		// Paused 3 s or more into the archive, the screen resumes from there, not from its start.
		waitForClockWithin(view, (start + 3) * 1000, (start + 300) * 1000);
		c.pause().resume();
		waitForClockWithin(view, 1, Long.MAX_VALUE);
		assertTrue(clock(view) >= (start + 3) * 1000);
	}

	/** Gives the clock handler a tick with the player's time in archive mode. */
	private static void tick(long timeMs, boolean upd) {
		Message tick = new Message();
		Bundle b = new Bundle();
		b.putBoolean("upd", upd);
		b.putBoolean("alreadyInit", true);
		b.putInt("currentMode", 2);
		b.putLong("startTime", timeMs);
		tick.setData(b);
		OneCameraView.handler.handleMessage(tick);
	}

	@Test
	public void shortStallsInAnArchiveDoNotStopThePlayer() throws Exception {
		ActivityController<OneCameraView> c = open("101");
		// Paused, the screen's own clock thread sends no ticks.
		c.pause();
		TextView info = (TextView) c.get().findViewById(R.id.onecam_player_info);
		// Three times the video stands for four ticks (one repeat each) and then goes on.
		long t = 1000000000000L;
		for (int i = 0; i < 12; i++)
			tick(t + (i / 4) * 1000, i == 0);
		assertEquals("", info.getText().toString());
		// Standing for six ticks (three repeats in a row) stops it.
		for (int i = 0; i < 6; i++)
			tick(t + 5000, false);
		assertEquals(c.get().getString(R.string.player_stopped), info.getText().toString());
	}

	@Test
	public void menuFollowsCredentialsAndEventsOpenThisCamerasLog() throws Exception {
		OneCameraView ptz = open("101").get();
		assertTrue(menuIds(ptz).containsAll(Arrays.asList(1, 2, 3, 4)));
		ptz.onOptionsItemSelected(new RoboMenuItem(3));
		Intent events = shadowOf(ptz).getNextStartedActivity();
		assertEquals(EventlogContainer.class.getName(), events.getComponent().getClassName());
		assertEquals("onecam", events.getType());
		assertEquals("101", events.getStringExtra("objId"));

		// 103: credential "v" only and no PTZ: no archive, no PTZ item, and a long press on the video refuses PTZ.
		OneCameraView fixed = open("103").get();
		List<Integer> ids = menuIds(fixed);
		assertTrue(ids.contains(3));
		assertFalse(ids.contains(2));
		assertFalse(ids.contains(4));
		fixed.findViewById(R.id.onecam_layout).performLongClick();
		assertEquals(fixed.getString(R.string.ptz_not_avalable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ptzPanelMovesZoomsAndGoesToSavedPreset() throws Exception {
		OneCameraView view = open("101").get();
		view.onOptionsItemSelected(new RoboMenuItem(4));
		Dialog panel = ShadowDialog.getLatestDialog();
		panel.findViewById(R.id.ptzleft).performClick();
		panel.findViewById(R.id.ptzzoomin).performClick();
		panel.findViewById(R.id.ptzpreset3).performLongClick();
		assertEquals(view.getString(R.string.preset_was_saved), ShadowToast.getTextOfLatestToast());
		panel.findViewById(R.id.ptzpreset3).performClick();
		assertEquals(Arrays.asList("101 step move=left", "101 step zoom=in", "101 preset save=3", "101 preset goto=3"),
				new ArrayList<String>(StubServer.PTZ_COMMANDS));
	}

	@Test
	public void serverRefusalsReachTheAppAsErrors() throws Exception {
		MediaClient mc = app.getMc();
		// A fixed camera takes no PTZ command; the app's step call records nothing.
		app.stepPtzLeft("102");
		assertNotEquals(0, mc.performPTZCommand("102", "step", "move=left").get(5000).error);
		// Going to a preset needs it saved first.
		assertNotEquals(0, mc.performPTZCommand("101", "preset", "goto=7").get(5000).error);
		app.savePtzPreset("101", 7);
		assertEquals(0, mc.performPTZCommand("101", "preset", "goto=7").get(5000).error);
		assertEquals(Arrays.asList("101 preset save=7", "101 preset goto=7"), new ArrayList<String>(StubServer.PTZ_COMMANDS));
		// Snapshots and videos of an unknown object are errors; a known camera's snapshot decodes.
		assertNotNull(app.getSnapshot("101", "2024-05-01 08:15:00"));
		try {
			app.getSnapshot("999", "0");
			fail("snapshot of an unknown object");
		} catch (Exception expected) {
		}
		try {
			app.getLiveMediaUrl("999", false);
			fail("video of an unknown object");
		} catch (Exception expected) {
		}
	}
}
