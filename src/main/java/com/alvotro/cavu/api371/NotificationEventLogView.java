/*
 * Shows a live event log for the host held in the global app context in a plain ListView, fed by
 * an event-log data provider taken from the TransitSelector instance. Creation applies the saved
 * size and refresh interval to the provider, binds a list adapter to a static event list and saves
 * the notifications flag as on. Each resume registers the activity for new-event callbacks and
 * each pause removes it; a callback only posts to a static handler, which refills the list and
 * refreshes the adapter and the empty-list label. Menu items change the size or interval, or
 * switch notifications off, which closes the provider and ends the activity.
 */
package com.alvotro.cavu.api371;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotro.cavu.elog.IELogDataProvider;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.ListImageAdapter;
import com.alvotro.utl.OneEventInfo;
import com.alvotro.utl.Utl;

import java.util.ArrayList;
import java.util.List;

public class NotificationEventLogView extends Activity implements IELogDataProvider.EventUpdateNotification
{

	/**
	 * Static so the static handler can notify it; it wraps the same list object that the handler
	 * refills.
	 */
	private static ListImageAdapter	adapter;
	private NotificationEventLogView	mContext;
	/**
	 * Static copy of the most recently created instance, used by the static handler to find the
	 * no-events label.
	 */
	private static NotificationEventLogView	mContextStatic;
	private ProgressDialog waitToLoad;
	private String	type;
	private GlobalAppContext	appContext;
	private boolean isError;
	private Intent			intent;
	private TransitSelector	parent;

	private final static int TITLE = 0;
	private final static int CHANGESIZE = 1;
	private final static int CHANGETIME = 2;
	
	private final static int EVENTUPDATE = 3;

	/**
	 * Also the handler's sign that the view is ready: the adapter and label are refreshed only
	 * when this is set.
	 */
	private static ListView			listEv;
	private final static String TAG = "NotificationELogView";
	/**
	 * Shared with the static handler; set in createActivity and set to null by NotifyOff, after
	 * which callbacks and both settings dialogs are skipped.
	 */
	static volatile IELogDataProvider elogDataProvider;
	
	// ArrayList for storing events
	private static List<OneEventInfo>	eventLog;

	/**
	 * Whatever the message holds, the list is emptied and refilled from the provider; the adapter
	 * is then told of the change and the label shows "No events" for an empty list and nothing
	 * otherwise.
	 */
	static volatile Handler		handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			eventLog.clear();
			if (elogDataProvider != null)
			{
				eventLog.addAll(elogDataProvider.getEvents());
				if (listEv!=null) 
				{
					adapter.notifyDataSetChanged();
				
					TextView nodata = (TextView) mContextStatic.findViewById(R.id.noevents);	
					if (eventLog.size()==0) nodata.setText("No events");
					else nodata.setText("");
				}
			}
		};
	};
	/**
	 * Loading all needed activity resources
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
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
		// Only posts a message, so the list and views are updated on the handler's thread, not on
		// the thread the provider calls from.
		if (elogDataProvider != null)
			handler.sendEmptyMessage(0);
	}

	/**
	 * get event list updated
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

	/**
	 * Create a menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		try
		{
			MenuItem mi;

			// Placement follows the order arguments: title 0, size 1, interval 2, notifications 3.
			menu.add(Menu.NONE, CHANGETIME, 2, getString(R.string.events_refresh_interval));
			menu.add(Menu.NONE, CHANGESIZE, 1, getString(R.string.entries_to_display));

			// Always shown and starts unchecked; choosing it turns notifications off.
			mi = menu.add(Menu.NONE, EVENTUPDATE, 3, getString(R.string.events_notifications));
			mi.setCheckable(true);
			mi.setChecked(false);
			
			mi = menu.add(Menu.NONE, TITLE, 0, getString(R.string.events_on) + " "+appContext.getHost());
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			// Items are sorted by order, so index 0 is the title item added with order 0; it
			// becomes a fixed label.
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
			case CHANGESIZE:
				ChangeSize();
				break;
			case CHANGETIME:
				ChangeUpdateTime();
				break;
			case EVENTUPDATE:
				try
				{
					// Failures are only logged; the activity finishes only if NotifyOff runs to
					// its end.
					NotifyOff();
				} catch (Exception e)
				{
					Log.e(TAG, "Notify OFF error");
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		// Stops new-event callbacks while the activity is not in front; resumeActivity restores
		// them.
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
		parent = TransitSelector.getInstance();
		intent = getIntent();
		// A null type is taken as an uninitialised launch and leads to the IllegalStateException
		// below.
		this.type = intent.getType();

		// Fullscreen window
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		appContext = GlobalAppContext.getInstance();
		ActionBar bar = getActionBar();
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE|ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_SHOW_CUSTOM);
		String fname = getFilesDir().toString() + "/logo.png";
		Bitmap icon = BitmapFactory.decodeFile(fname);
		if (icon != null)
		{
			bar.setIcon(new BitmapDrawable(getResources(), icon));
		}
		bar.show();
		setContentView(R.layout.events_main);
		// Must be set before the static handler runs, since that field decides whether the view is
		// refreshed.
		listEv = (ListView) findViewById(android.R.id.list);
		mContext = this;
		mContextStatic = this;	
		
		// init eventLog
		eventLog = new ArrayList<OneEventInfo>();
		if (type != null)
		{
			elogDataProvider = parent.getELogDataProvider();
			SharedPreferences prefs = parent.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			// Defaults are 15 entries and 30 seconds; the interval is multiplied by 1000 for the
			// provider, so 30 becomes 30000.
			elogDataProvider.setCapacity(prefs.getInt("elogsize", 15));
			elogDataProvider.setUpdatePeriod(prefs.getInt("elogupdate", 30)*1000);

			Bundle flags = new Bundle();
			flags.putInt("mode", Utl.EVENTMODE);
			// The adapter gets the same list the handler refills, so notifyDataSetChanged is
			// enough to show new events.
			adapter = new ListImageAdapter(mContext, eventLog,-1, flags);
			listEv.setAdapter(adapter);
			SharedPreferences.Editor editor = parent.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
			// Opening this view records notifications as on; NotifyOff records them as off.
			editor.putBoolean("elognotifications", true);
			editor.commit();
		}
		else
		// show plugin init error
		{
			throw new IllegalStateException("Object was not initialised");
		}
	}

	private void resumeActivity() throws Exception
	{
		appContext = GlobalAppContext.getInstance();
		// A missing global context or getMc value ends the activity through onResume's catch.
		if ((appContext == null) || (appContext.getMc() == null))
		{
			throw new Exception("Null context after resume");
		}
		if (!isError)
		{
			elogDataProvider.setEventUpdateHandler(this);
			// The bundle is not read by the handler; sending any message triggers an immediate
			// refresh.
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
	 * Saves the flag as off along with the provider's current capacity and update period, then
	 * clears the provider's notification, closes it and drops the static reference before
	 * finishing.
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
		// Nothing happens without a provider, as after NotifyOff.
		if (elogDataProvider!=null) 
		{
			final CharSequence[] items = { "5 "+getString(R.string.sec),
										   "15 "+getString(R.string.sec),
										   "30 "+getString(R.string.sec),
										   "60 "+getString(R.string.sec)
									       };

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(getString(R.string.events_refresh_interval)+" : ");
	
			// A plain item list with no preselected row; a tap calls the listener at once.
			builder.setItems(items ,new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					try
					{
						int updatetime;
						try
						{
							// Takes the first two characters of the tapped label, e.g. "15 ..."
							// gives 15 and a period of 15000; anything that does not parse falls
							// back to 5 seconds.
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
						// Errors end the activity; the finally block closes the dialog in every
						// case.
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

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(getString(R.string.entries_to_display)+" : ");
	
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					try
					{
						// Labels are plain numbers, e.g. "20" sets capacity 20 and saves it; the
						// dialog is closed on both the success and the error path.
						int newsize = Integer.valueOf((String) items[item]);
						elogDataProvider.setCapacity(newsize);
						dialog.dismiss();
						SharedPreferences prefs = parent.getSharedPreferences("prefs", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("elogsize", newsize);
						editor.commit();
							
					}
					catch (Exception e)
					{
						dialog.dismiss();
						ShowErrorAndFinish(e,"Eventlog size change error");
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

		// Uses the exception's message when it has one, otherwise the caller's text, then sets the
		// error flag so a later resume skips registration, and finishes.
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
