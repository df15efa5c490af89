/*
 * Shows a live event log for the host held in the global app context, fed by an event-log data
 * provider taken from the TransitSelector instance. Creation applies the saved size and refresh
 * interval to the provider and hands one shared event list to a list fragment. Each resume
 * registers the activity for new-event callbacks and each pause removes it. A callback only posts
 * to a static handler, which refills the shared list from the provider and tells the fragment.
 * Menu items change the size or interval, saved under "prefs", or switch notifications off, which
 * closes the provider and ends the activity.
 */
package com.alvotro.cavu.api371;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import com.alvotro.cavu.elog.IELogDataProvider;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.OneEventInfo;
import com.alvotro.utl.Utl;

import java.util.ArrayList;
import java.util.List;

public class NotificationEventLogContainer extends FragmentActivity implements IELogDataProvider.EventUpdateNotification
{

	/**
	 * Static so the static handler can reach the fragment set up by the latest createActivity; it
	 * must be assigned before a refresh message is handled while a provider is set.
	 */
	private static EventlogListFragment		          fragment;
	private NotificationEventLogContainer	          mContext;
	private ProgressDialog					          waitToLoad;
	private GlobalAppContext						 appContext;
	/**
	 * Set by ShowErrorAndFinish; while true, resumeActivity neither registers for callbacks nor
	 * requests a refresh.
	 */
	private boolean									  isError;
	private Intent									   intent;
	private TransitSelector							   parent;

	private final static int TITLE = 0;
	private final static int CHANGESIZE = 1;
	private final static int CHANGETIME = 2;
	private final static int EVENTUPDATE = 3;
	
	private final static String TAG = "ElogContainer";
	
	/**
	 * Shared by the activity and the static handler; set in createActivity and set to null by
	 * NotifyOff, after which the handler only empties the list, and onNewEvent and both settings
	 * dialogs do nothing.
	 */
	static volatile IELogDataProvider elogDataProvider;

	// ArrayList for storing events
	private static List<OneEventInfo>	eventLog;
	
	/**
	 * The message content is ignored: every message empties the list and, if a provider is set,
	 * refills it with the provider's current events and passes the same list to the fragment, so
	 * the fragment always gets a full snapshot.
	 */
	static volatile Handler		handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			eventLog.clear();
			if (elogDataProvider != null)
			{
				eventLog.addAll(elogDataProvider.getEvents());
				fragment.adapterChanged((ArrayList<OneEventInfo>)eventLog);
			}
		};
	};
	
	
	/**
	 * Any exception during setup, including a missing intent type, is logged and ends the activity
	 * through ShowErrorAndFinish.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			mContext = this;
			createActivity();
		} catch (Exception e)
		{
			ShowErrorAndFinish(e, "Error in OnCreate");
		}
	}

	/**
	 * new event arrived
	 */
	public void onNewEvent()
	{
		// Called by the provider while this activity is registered; it only posts an empty
		// message, so the list is rebuilt on the handler's thread rather than the caller's.
		if (elogDataProvider != null)
			handler.sendEmptyMessage(0);
	}

	/**
	 * Runs after onCreate and again after every pause, so the provider registration dropped in
	 * onPause is restored here.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			resumeActivity();
		} catch (Exception e)
		{
			ShowErrorAndFinish(e, "Error in onResume");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	/**
	 * Create a menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		try
		{

			// Placement follows the order arguments, not the call order: title 0, size 1, interval
			// 2, notifications 3.
			menu.add(Menu.NONE, CHANGETIME, 2, getString(R.string.events_refresh_interval));
			menu.add(Menu.NONE, CHANGESIZE, 1, getString(R.string.entries_to_display));
			
			SharedPreferences prefs = parent.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			// The notifications item appears only while the saved flag is on and always starts
			// checked; choosing it turns the flag off.
			if (prefs.getBoolean("elognotifications", false))
			{
				MenuItem mi = menu.add(Menu.NONE, EVENTUPDATE, 3,getString(R.string.events_notifications));
				mi.setCheckable(true);
				mi.setChecked(true);
			}
			
			
			MenuItem mi;
			mi = menu.add(Menu.NONE, TITLE, 0, getString(R.string.events_on)	+ " "+appContext.getHost());
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			// Items are kept sorted by their order argument, so index 0, the TITLE constant reused
			// as an index, is the title item, which becomes a fixed label.
			menu.getItem(TITLE).setCheckable(false);
			menu.getItem(TITLE).setEnabled(false);
			
		} catch (Exception e)
		{
			ShowErrorAndFinish(e, "Error in onCreateOptionsMenu");
		}
		return true;
	}

	/**
	 * Handle selection of a menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			// TITLE is disabled and not handled here; every choice still reaches the superclass.
			case CHANGESIZE:
				ChangeSize();
				break;
			case CHANGETIME:
				ChangeUpdateTime();
				break;
			case EVENTUPDATE:
				try
				{
					// A failure is only logged, and the activity stays open because NotifyOff
					// finishes it only as its last step.
					NotifyOff();
				} catch (Exception e)
				{
					Log.e(TAG, "Notiffy OFF error");
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		Log.e(TAG, "onPause");
		// Stops new-event callbacks while the activity is not in front; resumeActivity registers
		// it again.
		if(elogDataProvider != null) elogDataProvider.setEventUpdateHandler(null);
		super.onPause();
	}


	/**
	 * 
	 * loads all needed activity resources
	 * 
	 * @throws Exception
	 */
	private void createActivity() throws Exception
	{
		isError = false;
		this.parent = TransitSelector.getInstance();
		this.intent = getIntent();
		// A null intent type is treated as an uninitialised launch and ends in the
		// IllegalStateException below.
		String type = this.intent.getType();

		// Fullscreen window
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		appContext = GlobalAppContext.getInstance();
		ActionBar bar = getActionBar();

		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE|ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_SHOW_CUSTOM);
		String fname = this.getFilesDir().toString() + "/logo.png";
		Bitmap icon = BitmapFactory.decodeFile(fname);
		if (icon != null)
		{
			bar.setIcon(new BitmapDrawable(getResources(), icon));
		}
		bar.show();
		
		// init eventLog
		eventLog = new ArrayList<OneEventInfo>();
		// The list is replaced, not cleared, on each creation; the fragment and the static handler
		// both work on this one instance.
		if (type != null)
		{
			this.elogDataProvider = parent.getELogDataProvider();
			SharedPreferences prefs = parent.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			elogDataProvider.setCapacity(prefs.getInt("elogsize", 10));
			// The saved interval is in seconds and is multiplied by 1000 for the provider, so the
			// default 30 becomes 30000.
			elogDataProvider.setUpdatePeriod(prefs.getInt("elogupdate", 30)*1000);

			Bundle flags = new Bundle();
			flags.putInt("mode", Utl.EVENTMODE);
			Configuration config = getResources().getConfiguration();
			
			// A landscape tablet gets the wide layout, anything else the narrow one; either must
			// hold the fragment with id fragment1, which can only be found after setContentView.
			if (Utl.isTabletDevice(this) && config.orientation==Configuration.ORIENTATION_LANDSCAPE)
				setContentView(R.layout.fragment_activity_wide);
			else
				setContentView(R.layout.fragment_activity_narrow);
			
			fragment = (EventlogListFragment)getSupportFragmentManager().findFragmentById(R.id.fragment1);
			// Gives the fragment the same list the handler refills, so later refreshes reach it
			// through adapterChanged.
			fragment.setAdapter(mContext, (ArrayList<OneEventInfo>)eventLog, -1, flags);
		}
		else
		// show plugin init error
		{
			throw new IllegalStateException("Object was not initialised");
		}
	}

	/**
	 * Resumes re-sets the notification handler and refreshes the UI
	 */
	private void resumeActivity() throws Exception
	{
		appContext = GlobalAppContext.getInstance();
		// Without a global context or its getMc value the activity cannot go on, so this ends it
		// through onResume's catch.
		if ((appContext == null) || (appContext.getMc() == null))
		{
			throw new Exception("Null context after resume");
		}
		if (!isError)
		{
			elogDataProvider.setEventUpdateHandler(this);
			// The handler never reads this bundle; the message only forces an immediate refresh
			// instead of waiting for the next provider event.
			Message msg = new Message();
			Bundle mBundle = new Bundle();
			mBundle.putBoolean("My Key", true);
			msg.setData(mBundle);
			handler.sendMessage(msg);
		}
		if (waitToLoad != null)
		{
			waitToLoad.dismiss();
		}
		waitToLoad = null;
	}
	
	/**
	 * Clears the saved notifications flag and stores the provider's current capacity and update
	 * period, then clears the provider's notification, closes it and drops the static reference
	 * before finishing the activity.
	 */
	private void NotifyOff()
	{
		SharedPreferences prefs = parent.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("elognotifications", false);
		editor.putInt("elogsize", elogDataProvider.getCapacity());
		editor.putInt("elogupdate", elogDataProvider.getUpdatePeriod());
		editor.commit();
		if (elogDataProvider != null)
		{
			elogDataProvider.clearNotification();
			elogDataProvider.close();
		    elogDataProvider = null;
		}
		super.finish();
	}
	
	/**
	 * To change updating time interval
	 */
	private void ChangeUpdateTime()
	{
		// Without a provider, for instance after NotifyOff, this menu choice does nothing.
		if (elogDataProvider!=null) 
		{
			final CharSequence[] items = { " 5"+getString(R.string.sec),
										   "15"+getString(R.string.sec),
										   "30"+getString(R.string.sec),
										   "60"+getString(R.string.sec)
									       };
	
			SharedPreferences prefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			// The same default as the provider's period in createActivity.
			int updatetime = prefs.getInt("elogupdate", 30);
			int selected = 0;

			// Looks for the row whose first two characters equal the saved seconds, e.g. 30
			// matches "30" at index 2; no match leaves selected at 4, which is reset to the first
			// row.
			for (CharSequence item : items)
			{
				if (item.subSequence(0, 2).equals(String.valueOf(updatetime)))
					break;
				selected++;
			}
			if (selected >= items.length)
			{
				selected = 0;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(getString(R.string.events_refresh_interval)+" : ");
	
			builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					try
					{
						int updatetime;
						try
						{
							// Parses the first two characters of the chosen label, e.g. "15" gives
							// 15 and a period of 15000; anything that does not parse falls back to
							// 5 seconds.
							updatetime = Integer.valueOf((String) items[item].subSequence(0, 2));
						} catch (Exception e)
						{
							Log.e(TAG, "Events refresh interval");
							updatetime = 5;
						}

						elogDataProvider.setUpdatePeriod(updatetime * 1000);
						SharedPreferences prefs = parent.getSharedPreferences("prefs", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("elogupdate", updatetime);
						editor.commit();
						
					}
					catch (Exception e)
					{
						// A failure while applying or saving ends the activity; the finally block
						// still closes the dialog.
						ShowErrorAndFinish(e,"Eventlog time interval update error");
					}
					finally
					{
						dialog.dismiss();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.setCancelable(true);
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		}
	}


	/**
	 * To change elog size
	 */
	private void ChangeSize()
	{
		if (elogDataProvider!=null) 
		{
			final CharSequence[] items = { "5", "10", "20", "50" };
	
			SharedPreferences prefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			int currentsize = prefs.getInt("elogsize", 10);
			int selected = 0;
	
			// Preselects the row equal to the saved size, e.g. a saved 20 gives index 2.
			for (CharSequence item : items)
			{
				if (item.equals(String.valueOf(currentsize)))
					break;
				selected++;
			}
	
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(getString(R.string.entries_to_display)+" : ");
	
			builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					try
					{
						// The labels are plain numbers, so the chosen one parses directly, e.g.
						// "50" sets capacity 50 and saves it.
						int newsize = Integer.valueOf((String) items[item]);
						elogDataProvider.setCapacity(newsize);
						SharedPreferences prefs = parent.getSharedPreferences("prefs", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("elogsize", newsize);
						editor.commit();
						
					}
					catch (Exception e)
					{
						ShowErrorAndFinish(e,"Eventlog size change error");
					}
					finally
					{
						dialog.dismiss();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.setCancelable(true);
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		}
	}

	/**
	 * Logs the error and finishes the activity
	 * 
	 * @param e
	 *            exception
	 * @param msgIfNoExeption
	 *            message if the exception has none
	 */
	private void ShowErrorAndFinish(Exception e, String msgIfNoExeption)
	{

		// Uses the exception's own message when it has one, otherwise the caller's text; either
		// way the error flag is set before finishing.
		if (e.getMessage() != null)
		{
			Log.e(TAG, e.getMessage());
		}
		else
		{
			Log.e(TAG, msgIfNoExeption);
		}
		isError = true;
		finish();
	}
}
