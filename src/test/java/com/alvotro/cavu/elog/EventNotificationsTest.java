/*
 * Exercises event notifications end to end against the stub server that setUp starts before each
 * test. A provider load posts or updates notification NOTIF_ID, and an alarm arms the next reload.
 * Tapping the notification opens the event log screen, whose menu changes the refresh interval,
 * the number of entries and the on/off setting. Every check of a notification comes after
 * awaitLoads, so the load it depends on has finished first. Changing the current set to "22" or
 * "23" changes which events the server returns, and so which events count as new.
 */
package com.alvotro.cavu.elog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import com.alvotro.TestSupport;
import com.alvotro.cavu.api371.EventlogListFragment;
import com.alvotro.cavu.api371.NotificationEventLogContainer;
import com.alvotro.cavu.api371.TransitSelector;
import com.alvotro.cavu3.R;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.OneEventInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventNotificationsTest {
	/**
	 * The id both tests read the posted event notification under from the shadow
	 * NotificationManager.
	 */
	private static final int NOTIF_ID = 1234;

	private Context ctx;
	/**
	 * Shadow of the system NotificationManager, fetched afresh in setUp for each test, used to
	 * read what the code under test has posted or cancelled.
	 */
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		// The server must be running before anything logs in or opens a screen, since the code
		// under test queries it.
		TestSupport.startServer();
		ctx = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Waits until the provider's loads are over: each holds the wake lock until it has notified. */
	private static void awaitLoads() throws Exception {
		// Only the most recently created wake lock is checked; waitFor polls until it is no longer
		// held.
		TestSupport.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private static String summary(Notification n) {
		// toString on a missing summary throws, so a notification without summary text fails the
		// test here.
		return n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString();
	}

	private static CharSequence[] lines(Notification n) {
		// The text lines of the notification; the tests check both their count and their content.
		return n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
	}

	@Test
	public void alarmReloadsEventsNotifiesAndTheNotificationOpensTheLog() throws Exception {
		// The controller is kept so the home screen can be paused and resumed later in the test.
		ActivityController<TransitSelector> home = TestSupport.openHome();
		// The user turns event notifications on; the first load answers after that.
		synchronized (GlobalAppContext.getInstance()) {
			// The option is selected while this thread holds the GlobalAppContext monitor, which
			// gives the order the preceding comment describes.
			home.get().onOptionsItemSelected(new RoboMenuItem(4));
		}
		awaitLoads();
		home.pause();
		Notification notification = notifications.getNotification(NOTIF_ID);
		assertEquals("New events", notification.extras.getString(Notification.EXTRA_TITLE));
		// The first load, with nothing shown before, summarises the latest two events rather than
		// counting new ones.
		assertEquals("Last 2 events", summary(notification));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The next reload is armed 15000 ms ahead, the interval in effect before the user picks 60
		// sec below.
		assertEquals(15000, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());
		// Events of the Parking set come into view: the next alarm's reload notifies them.
		GlobalAppContext.getInstance().setCurrentSetObj("22");
		// Firing the alarm starts a reload; the test then waits until a further alarm is armed and
		// for the load to finish before checking the summary.
		alarms.fireAlarm(alarm);
		TestSupport.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
		awaitLoads();
		assertEquals("You have 2 new events", summary(notification));
		// The newest event of the Parking set, 5005, heads the text lines.
		assertEquals("5005 | 104 | 2024-05-01 11:45:30", lines(notification)[0].toString());

		// The user taps the notification.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// The tap opens NotificationEventLogContainer, which the next statements build from this
		// same intent.
		assertEquals(NotificationEventLogContainer.class.getName(), tap.getComponent().getClassName());
		NotificationEventLogContainer log;
		synchronized (GlobalAppContext.getInstance()) {
			// Built under the GlobalAppContext monitor, as the menu selection above was.
			log = Robolectric.buildActivity(NotificationEventLogContainer.class, tap).setup().get();
		}
		final ListView list = ((EventlogListFragment) log.getSupportFragmentManager().findFragmentById(R.id.fragment1)).getListView();
		// The list fills asynchronously; waitFor polls until both events are listed.
		TestSupport.waitFor(() -> list.getCount() == 2);
		awaitLoads();

		log.onOptionsItemSelected(new RoboMenuItem(2)); // refresh interval
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 60 sec
		log.onOptionsItemSelected(new RoboMenuItem(1)); // entries to display
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 5
		// Waits for the loads set off by the two settings changes before the alarm is fired.
		awaitLoads();
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		TestSupport.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
		awaitLoads();
		// With the 60 sec choice the next alarm is 60 × 1000 = 60000 ms ahead.
		assertEquals(60000, alarms.peekNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime());
		SharedPreferences prefs = ctx.getSharedPreferences("prefs", 0);
		assertEquals(5, prefs.getInt("elogsize", 0));
		// The home screen's provider reports the same capacity of 5 that was stored as elogsize,
		// so the setting reaches that provider too.
		assertEquals(5, home.get().getELogDataProvider().getCapacity());

		log.onOptionsItemSelected(new RoboMenuItem(3)); // event notifications: off
		// Turning notifications off finishes the log screen, stores false, leaves the chosen
		// interval of 60 stored and removes the notification.
		assertTrue(log.isFinishing());
		assertEquals(false, prefs.getBoolean("elognotifications", true));
		assertEquals(60, prefs.getInt("elogupdate", 0));
		assertTrue(notifications.getAllNotifications().isEmpty());
		// Back on the home screen the provider is dropped, and the next alarm arms no other.
		home.resume();
		assertNull(home.get().getELogDataProvider());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Idling the main looper lets the fired alarm's work run; afterwards no alarm is
		// scheduled.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void notificationCountsNewEventsAndSoundsUnlessTagged9Or8Or4() throws Exception {
		// This test logs in without opening any screen and drives a provider directly.
		GlobalAppContext app = TestSupport.login();
		// A one-element array lets the listener lambda count MediaPlayer creations, one per sound
		// played.
		final int[] sounds = { 0 };
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> { sounds[0]++; players.add(shadow); });
		// The notification sound is audible and lasts 100 ms.
		((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		// Creating the provider starts a load, which is awaited before checking that nothing was
		// posted.
		ELogAutoPollingDataProvider provider = new ELogAutoPollingDataProvider(null, ctx, true);
		awaitLoads();
		assertTrue(notifications.getAllNotifications().isEmpty()); // notifications were still off
		// From here on, loads post notifications.
		provider.setNotification();

		// Entrance: 5003 (tags 3,7), 5001 (tags 3). Nothing shown before: "Last 2", both listed.
		provider.loadData();
		awaitLoads();
		Notification n = notifications.getNotification(NOTIF_ID);
		assertEquals("Last 2 events", summary(n));
		assertEquals(4, lines(n).length);
		assertEquals("5003 | 102 | 2024-05-01 09:02:45", lines(n)[0].toString());
		assertEquals("   | Person in lobby", lines(n)[1].toString());
		// One player was created, so the first notification played its sound once.
		assertEquals(1, sounds[0]);
		// Once played, the sound's player is released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		// The list is kept to check after the next load that it was not changed.
		List<OneEventInfo> shown = provider.getEvents();

		// Parking: 5005 (tags 8), 5004 (tags 4): new, silent.
		app.setCurrentSetObj("22");
		provider.loadData();
		awaitLoads();
		n = notifications.getNotification(NOTIF_ID);
		assertEquals("You have 2 new events", summary(n));
		// The count stays at 1: tags 8 and 4 keep this notification silent.
		assertEquals(1, sounds[0]);
		// The list taken before this load keeps its events.
		assertEquals(2, shown.size());
		// The user dismisses it; with no newer event nothing is posted again.
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIF_ID);
		provider.loadData();
		// A reload finding the same events posts nothing after the cancel.
		awaitLoads();
		assertTrue(notifications.getAllNotifications().isEmpty());

		// Patrol: 5006 (tags 9): one new, silent.
		app.setCurrentSetObj("23");
		provider.loadData();
		awaitLoads();
		n = notifications.getNotification(NOTIF_ID);
		assertEquals("You have 1 new event", summary(n));
		// One new event gives two lines.
		assertEquals(2, lines(n).length);
		// Tag 9 is silent as well.
		assertEquals(1, sounds[0]);

		provider.clearNotification();
		// clearNotification removes the posted notification.
		assertTrue(notifications.getAllNotifications().isEmpty());
	}
}
