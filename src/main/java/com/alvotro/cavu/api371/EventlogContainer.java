/*
 * Shows the event log through an EventlogListFragment inside a FragmentActivity, choosing a narrow
 * or wide layout, and lets the user set the refresh interval and entry count, which are also
 * stored in shared preferences. createActivity picks the provider from the intent type; onResume
 * registers this activity with it and starts a load, and onPause unregisters it and records its
 * capacity and period. onNewEvent posts to the static handler, which copies the provider's events
 * into the static eventLog and hands them to the fragment. The period in seconds survives
 * recreation through the saved instance state and is applied to the provider as milliseconds when
 * the screen is built.
 */
package com.alvotro.cavu.api371;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.alvotro.cavu.elog.ELogAutoPollingDataProvider;
import com.alvotro.cavu.elog.IELogDataProvider;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.OneEventInfo;
import com.alvotro.utl.Utl;

import java.util.ArrayList;

public class EventlogContainer extends FragmentActivity implements IELogDataProvider.EventUpdateNotification {
	/**
	 * Entry count and refresh period in seconds, defaulting to 10 and 15; copied from the provider
	 * in onPause and written to the saved state.
	 */
	private int mCapacity;
	private int mUpdatePeriod;

	private static final String TAG = "EventlogContainer";
	private EventlogContainer mContext;
	private boolean evenlogOnly = false; 
	static volatile IELogDataProvider elogDataProvider;
	private static ArrayList<OneEventInfo> eventLog;	
	private static EventlogListFragment fragment;
	/**
	 * Menu ids, each also used as its item's order, so the title sorts first, then entry count,
	 * then refresh interval.
	 */
	static final int TITLE = 0;
	static final int CHANGETIME = 2;
	static final int CHANGESIZE = 1;
	private GlobalAppContext appContext;
	private boolean isError;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			mCapacity=10;mUpdatePeriod=15;
			mContext=this;
			// Saved values only replace the defaults when positive, so a stored 0 keeps 10 and 15.
			if (savedInstanceState != null){
				int val = savedInstanceState.getInt("capacity",10);
				if (val>0) mCapacity=val;
				val = savedInstanceState.getInt("updatePeriod",15);
				if (val>0) mUpdatePeriod = val;
			}
			createActivity();
		}
		catch (Exception e){
			ShowErrorAndFinish(e, "Error in OnCreate");
		}
	}
	@Override 
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    if(outState != null){
	    	outState.putInt("capacity", mCapacity);
	    	outState.putInt("updatePeriod", mUpdatePeriod);
	    }
	}
	@Override
	protected void onResume() {
		super.onResume();
		try {
			appContext = GlobalAppContext.getInstance();
			if ((appContext == null) || (appContext.getMc() == null)) {
				throw new Exception("Null context after resume");
			}
			if (!isError) {
				elogDataProvider.setEventUpdateHandler(mContext);
				// A load that ended before the handler was set reached no one.
				elogDataProvider.loadData();
			}
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onResume");
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); // переопределяем старый intent на новый
    }

	@Override
	protected void onPause() {
		super.onPause();
		if (elogDataProvider!=null){
			// Copying the provider's current settings lets onSaveInstanceState, when it runs after
			// this, store them.
			mCapacity = elogDataProvider.getCapacity();
			mUpdatePeriod = elogDataProvider.getUpdatePeriod();
			elogDataProvider.setEventUpdateHandler(null);
			// When the screen is finishing and the fragment's check returns false, the provider is
			// closed and dropped here. Otherwise onResume goes on with it, and onDestroy closes it.
			if (isFinishing() && !fragment.ifNeedSetToNullEventlogProvider()){
				elogDataProvider.close();
				elogDataProvider=null;
			}
		}
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Closes whichever provider is still held at this point, whether built here or taken from
		// TransitSelector.
		if (elogDataProvider!=null){
			elogDataProvider.close();
			elogDataProvider=null;
		}
	}
	@Override
	public void finish() {
		// Only a provider this activity built is closed here, and the fragment is told to drop its
		// current detail view at the same time.
		super.finish();
		if (evenlogOnly && elogDataProvider!=null)
		{
			elogDataProvider.close();
			elogDataProvider=null;
			if (fragment!=null) fragment.setCurrentEventDetailViewToNull();
		}
	}

	/**
	 * Builds the action bar, picks the provider from the intent type ("all/set" reuses
	 * TransitSelector's provider or builds one without an object id, "onecam" builds one for the
	 * objId extra), applies the stored period, then inflates the layout and gives the fragment the
	 * empty static list.
	 */
	private void createActivity() throws Exception{
		isError = false;
		TransitSelector parent = TransitSelector.getInstance();
		String type = getIntent().getType();
		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_CUSTOM);
		Bitmap image = BitmapFactory.decodeFile(getFilesDir().toString()
				+ "/logo.png");
		if (image != null) {
			ab.setIcon(new BitmapDrawable(getResources(), image));
		}
		
		ab.show();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		eventLog = new ArrayList<OneEventInfo>();

		if (type == null) {
			throw new IllegalStateException("Object was not initialised");
		} else if (type.compareTo("all/set") == 0) {
			if (parent.getELogDataProvider() == null) {
				evenlogOnly = true;
				elogDataProvider = new ELogAutoPollingDataProvider(null, mContext);
			} else {
				elogDataProvider = parent.getELogDataProvider();
			}
		} else if (type.compareTo("onecam") == 0) {
			evenlogOnly = true;
			String objId = null;
			try {
				// Missing extras make this throw; objId then stays null.
				objId = getIntent().getExtras().getString("objId");
			} catch (Exception e) {
				if (e.getMessage() != null)
					Log.e(TAG, e.getMessage());
				else
					Log.e(TAG, "error to parseInt");
			}
			elogDataProvider = new ELogAutoPollingDataProvider(objId, mContext);
		}
		// mUpdatePeriod is in seconds, e.g. the default 15 becomes 15000.
		elogDataProvider.setUpdatePeriod(mUpdatePeriod * 1000);
		Bundle imageBundle = new Bundle();
		imageBundle
				.putInt("mode", Utl.EVENTMODE);
		
		Configuration orientation = getResources().getConfiguration();
		
		// wide layout only on tablets in landscape
		if (!Utl.isTabletDevice(this) || orientation.orientation!=Configuration.ORIENTATION_LANDSCAPE) 
			setContentView(R.layout.fragment_activity_narrow);
		else setContentView(R.layout.fragment_activity_wide);
		
		// Both layouts hold the list fragment under fragment1; it can only be looked up after
		// setContentView has inflated it.
		fragment=(EventlogListFragment)getSupportFragmentManager().findFragmentById(R.id.fragment1);
		fragment.setAdapter(mContext,eventLog,-1, imageBundle);	        
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		try {
			menu.add(0, CHANGETIME, 2, getString(R.string.events_refresh_interval));
			menu.add(0, CHANGESIZE, 1, getString(R.string.entries_to_display));
			// getItem(0) below reaches this title because its order 0 puts it first; it is
			// disabled and only names the host.
			menu.add(0, TITLE, 0, getString(R.string.events_on) + " " + (appContext.getHost()))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.getItem(0).setCheckable(false);
			menu.getItem(0).setEnabled(false);
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onCreateOptionsMenu");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CHANGETIME:
			ChangeUpdateTime();
			break;
		case CHANGESIZE:
			ChangeSize();
			break;
		}
		// The disabled title and any other id fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}
	private void ChangeUpdateTime() {
		if (elogDataProvider == null) return;
		// Each label's first two characters are read back as the number of seconds, which is why
		// the 5 entry is padded with a leading space.
		final CharSequence[] items = { " 5" + getString(R.string.sec),
				"15" + getString(R.string.sec), "30" + getString(R.string.sec),
				"60" + getString(R.string.sec) };
		int checkedItem=0;
		SharedPreferences mPrefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		int period = mPrefs.getInt("elogupdate",15); 
		// A stored 5 never equals " 5". checkedItem then stays 0, which is that entry anyway.
		for(int i = 0; i < items.length; i++) if(items[i].subSequence(0,2).equals(String.valueOf(period))){
			checkedItem=i;
			break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getString(R.string.events_refresh_interval) + " : ");
		builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				try {
					int period = 0;
					try {
						// " 5" does not parse, since Integer.valueOf rejects the space, and the
						// catch sets 5; "15", "30" and "60" parse directly. Either way 5 ends up
						// as 5000.
						period = Integer.valueOf(((String) items[item].subSequence(0, 2)));
					} catch (Exception e) {
						period = 5;
						Log.e(TAG, "Events refresh interval");
					}
					elogDataProvider.setUpdatePeriod(period * 1000);
					// The choice is saved in seconds under elogupdate, which is what the
					// checked-item loop above compares against when the dialog next opens.
					SharedPreferences mPrefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefEditor = mPrefs.edit();
					prefEditor.putInt("elogupdate", period);
					prefEditor.commit();
				} catch (Exception e) {
					try {
						Log.e(TAG, "Events refresh interval");
					} catch (Exception e2) {

					}
				} finally {
					dialog.dismiss();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.setCancelable(true);
		alert.setCanceledOnTouchOutside(true);
		alert.show();

	}
	private void ChangeSize() {
		if (elogDataProvider == null) return;
		final CharSequence[] items = { "5", "10", "20", "50" };
		// no matching entry leaves the index past the end of the list
		int checkedItem=items.length;
		SharedPreferences mPrefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Stored entry count, default 10. Values outside the list leave checkedItem past the end.
		int size = mPrefs.getInt("elogsize",10);
		for(int i = 0; i < items.length; i++) if(items[i].equals(String.valueOf(size))){
			checkedItem=i;
			break;
		}
	
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getString(R.string.entries_to_display) + " : ");
		builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				try {
					// Labels are bare numbers, so "50" gives a capacity of 50; the same value is
					// stored under elogsize for the next dialog's checked entry.
					int size = Integer.valueOf(((String) items[item]));
					elogDataProvider.setCapacity(size);
					SharedPreferences mPrefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefEditor = mPrefs.edit();
					prefEditor.putInt("elogsize", size);
					prefEditor.commit();
				} catch (Exception e) {
					Log.e(TAG, "Change size error");
				} finally {
					dialog.dismiss();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.setCancelable(true);
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	
	}
	/**
	 * Only logs, using errText when the exception has no message; isError then makes onResume skip
	 * the provider.
	 */
	private void ShowErrorAndFinish(Exception e, String errText) {
		if (e.getMessage() != null) {
			Log.e(TAG,e.getMessage());
		} else
			Log.e(TAG, errText);
		isError = true;
		finish();
	}
	static volatile Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The flag reflects whether the fragment's list view existed when onNewEvent sent the
			// message.
			boolean listEvNotNull = msg.getData().getBoolean("listEvNotNull");
			// The list is cleared even when the provider is gone, and the fragment is only updated
			// when both the provider and the list view were present.
			eventLog.clear();
			if (elogDataProvider!=null) {
				eventLog.addAll(elogDataProvider.getEvents());
				if (listEvNotNull){
					fragment.adapterChanged(eventLog);
				}
			}
		}
	};

	@Override
	public void onNewEvent() {
		try {
			if (elogDataProvider != null) {
				Message msg = new Message();
				Bundle data = new Bundle();
				// Reading the fragment's list view here, on the caller's thread, fixes the flag
				// before the handler runs.
				data.putBoolean("listEvNotNull", fragment.getRootListView() != null);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in OnNewEvent");
		}
	}

}
