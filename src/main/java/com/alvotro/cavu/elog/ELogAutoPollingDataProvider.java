/*
 * Extends the simple provider with periodic polling through AlarmManager. The period comes from
 * the "elogupdate" preference in seconds and is kept in milliseconds. Each constructor arms a
 * one-shot alarm aimed at AlarmReceiver, which reloads and calls schedule() again, so polling runs
 * as a chain of single alarms. The superclass constructor runs first and has already started a
 * load.
 */
package com.alvotro.cavu.elog;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

public class ELogAutoPollingDataProvider extends ELogSimpleDataProvider {
	
	private long updateInterval;
	private AlarmManager am;
	private PendingIntent pIntent;
	private Intent intent;
	@SuppressWarnings("unused")
	private static final String TAG = "ELogAutoPollingDataProvider";
	
	public ELogAutoPollingDataProvider(String filter, Context context) {
		super(filter, context);
		// The default of 15 seconds becomes 15000 ms here.
		updateInterval = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("elogupdate", 15) * 1000;
		am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		intent = new Intent(context, AlarmReceiver.class).setAction("com.alvotro.cavu.alarm");
		// Request code 0 with an equal intent gives the same PendingIntent each time, so each new
		// alarm replaces the pending one instead of adding another.
		pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		schedule();
	}
	public ELogAutoPollingDataProvider(String filter, Context context, boolean DaystoHistory) {
		super(filter, context, DaystoHistory);
		updateInterval = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("elogupdate", 15) * 1000;
		am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		intent = new Intent(context, AlarmReceiver.class).setAction("com.alvotro.cavu.alarm");
		pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		schedule();
	}
	/**
	 * Cancels any pending alarm and sets a repeating one that fires at once, then every
	 * updateInterval ms.
	 */
	private void restart() {
		am.cancel(pIntent);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME,  SystemClock.elapsedRealtime(), updateInterval, pIntent);
	}
	
	/* (non-Javadoc)
	 * @see com.alvotro.cavu.elog.ELogSimpleDataProvider#schedule()
	 */
	@SuppressLint("NewApi")
	@Override
	public void schedule() {
		// From KitKat on, set() may be deferred and batched, so setExact keeps the interval;
		// ELAPSED_REALTIME alarms do not wake a sleeping device.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + updateInterval, pIntent);
		}
		else {
			am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + updateInterval, pIntent);
		}
	}
	
	public int getUpdatePeriod() {
		// Integer division back to seconds, e.g. 15000 ms gives 15.
		return (int) (updateInterval / 1000);
	}
	
	/**
	 * The value goes into the millisecond field unchanged and is first used when schedule() next
	 * arms an alarm.
	 */
	public void setUpdatePeriod(long period) throws Exception {
		updateInterval = period;
	}
	
	public void close() {
	}
}
