/*
 * Handles the alarm broadcast that ELogAutoPollingDataProvider arms. It fetches the current data
 * provider from TransitSelector, reloads its events and asks it to schedule the next poll, so each
 * firing leads to the next one.
 */
package com.alvotro.cavu.elog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alvotro.cavu.api371.TransitSelector;

public class AlarmReceiver extends BroadcastReceiver {
	static volatile IELogDataProvider elogDataProvider;
	private static final String TAG = "AlarmReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    Log.d(TAG, "Received alarm! Action=" + intent.getAction());
	    TransitSelector ts = TransitSelector.getInstance();
	    // Without a selector nothing is reloaded, and since schedule() is not reached no further
	    // alarm is armed.
	    if (ts == null)
	    	return;
	    IELogDataProvider elogDataProvider = ts.getELogDataProvider();
	    if (elogDataProvider != null) {	
	    	elogDataProvider.loadData();
	    	// The alarms armed by schedule() fire once, so this call is what keeps polling going
	    	// after each broadcast.
	    	elogDataProvider.schedule();
	    }
	}
}
