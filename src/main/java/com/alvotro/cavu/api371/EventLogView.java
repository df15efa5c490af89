/*
 * Shows a live list of event-log entries in a full-screen activity and lets the user change how
 * often the log is refreshed and how many entries it keeps. onCreate picks or builds an
 * IELogDataProvider from the intent's type, onResume registers this activity as the provider's
 * update target and starts a load, and onPause unregisters it. Each onNewEvent posts a message to
 * the static handler, which copies the provider's events into the static eventLog list that the
 * static adapter displays. Every new instance replaces the list and adapter in createActivity.
 */
package com.alvotro.cavu.api371;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Toast;

import com.alvotro.cavu.elog.ELogAutoPollingDataProvider;
import com.alvotro.cavu.elog.IELogDataProvider;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.ListImageAdapter;
import com.alvotro.utl.OneEventInfo;
import com.alvotro.utl.Utl;

import java.util.ArrayList;
import java.util.List;

public class EventLogView extends Activity implements IELogDataProvider.EventUpdateNotification
{
	private static final String TAG = "EventLogView";
	private TransitSelector parent;
	private Intent intent;
	private String type;
	private EventLogView mContext;
	private GlobalAppContext appContext;
	private ListView listEv;
	protected static EventLogView mContextStatic;
	/**
	 * Shared with the static handler; set in createActivity and closed and cleared by finish only
	 * when this activity built it.
	 */
	static volatile IELogDataProvider elogDataProvider;
	/**
	 * Backing list of the adapter; the handler refills it in place, so the adapter keeps pointing
	 * at the same object.
	 */
	private static List<OneEventInfo> eventLog;
	private static ListImageAdapter adapter;
	/**
	 * Menu item ids; TITLE is also used as that item's order, which puts the host title first.
	 */
	private static final int TITLE = 0;
	private static final int CHANGETIME = 1;
	private static final int CHANGESIZE = 2;
	/**
	 * True when this activity built its own provider rather than borrowing TransitSelector's, so
	 * finish knows whether to close it.
	 */
	private boolean evenlogOnly = false;
	private boolean isError;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			createActivity();
		} 
		catch (Exception e)
		{
			ShowErrorAndFinish(e, "Error in OnCreate");
		}
	}

	/**
	 * Called through EventUpdateNotification once resumeActivity has registered this activity. It
	 * does no list work itself; it passes whether the list view exists and leaves the refresh to
	 * the handler's thread.
	 */
	@Override
	public void onNewEvent()
	{
		try
		{
			if (elogDataProvider!=null)
			{
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putBoolean("listEvNotNull", listEv != null);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}
		catch (Exception e)
		{
			ShowErrorAndFinish(e, "Error in OnNewEvent");
		}
	}

	/**
	 * Refills the event list from the data provider whenever a new-event message arrives.
	 */
	static volatile Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			boolean listEvNotNull = msg.getData().getBoolean("listEvNotNull");
			// Clearing then refilling makes the list mirror getEvents exactly, e.g. 20 old entries
			// and 10 current ones leave 10; with no provider the list ends empty.
			eventLog.clear();
			if (elogDataProvider!=null)
			{
				eventLog.addAll(elogDataProvider.getEvents());
			}
			// The flag was taken when onNewEvent sent the message, not at this point.
			if (listEvNotNull) adapter.notifyDataSetChanged();
		}
	};
	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			resumeActivity();
		}
		catch (Exception e)
		{
			ShowErrorAndFinish(e, "Error in onResume");
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		try 
		{
			menu.add(0, CHANGETIME, 1, getString(R.string.events_refresh_interval));
			menu.add(0, CHANGESIZE, 2, getString(R.string.entries_to_display));
			// Order 0 sorts this item ahead of the two added before it, so getItem(0) below
			// reaches it; it is disabled and only shows which host the events come from.
			menu.add(0, TITLE, 0, getString(R.string.events_on)+" "+(appContext.getHost())).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.getItem(0).setCheckable(false);
			menu.getItem(0).setEnabled(false);
		} 
		catch (Exception e)
		{
			ShowErrorAndFinish(e, "Error in onCreateOptionsMenu");
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case CHANGETIME: 
				ChangeUpdateTime();
				break;
			case CHANGESIZE:
				ChangeSize();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onPause() 
	{
		// Unregistering stops delivery to a paused screen; onResume registers again.
		if (elogDataProvider!=null) elogDataProvider.setEventUpdateHandler(null);
		super.onPause();
	}
	@Override
	public void finish() 
	{
		// A provider borrowed from TransitSelector stays open for its owner; only one built here
		// is closed and dropped.
		if (evenlogOnly && elogDataProvider!=null)
		{
			elogDataProvider.close();
			elogDataProvider=null;
		}
		super.finish();
	}
		
	/**
	 * Sets up the action bar and list view, then chooses the provider from the intent type:
	 * "all/set" reuses TransitSelector's provider when it has one and otherwise builds one with no
	 * object id, "onecam" builds one for the objId extra, and any other non-null type leaves the
	 * static provider as it was.
	 */
	private void createActivity()
	{
		isError = false;
		parent = TransitSelector.getInstance();
		intent = getIntent();
		type = intent.getType();
		mContext = this;
		
		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		
		// A logo.png in app-private storage becomes the bar icon when it can be decoded; otherwise
		// the default icon stays.
		Bitmap image = BitmapFactory.decodeFile(getFilesDir().toString()+"/logo.png");
		if (image != null)
		{
			ab.setIcon(new BitmapDrawable(getResources(), image));
		}
		
		ab.show();
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.events_main);
		listEv = (ListView) findViewById(android.R.id.list);

		mContextStatic=this;
		eventLog = new ArrayList<OneEventInfo>();		
		
		if (type == null) throw new IllegalStateException("Object was not initialised");		
		else if (type.compareTo("all/set") == 0)
		{
			if (parent.getELogDataProvider() == null) 
			{
				evenlogOnly = true;
				elogDataProvider = new ELogAutoPollingDataProvider(null, mContext);
			} else {
				elogDataProvider = parent.getELogDataProvider();
			}
		} else if (type.compareTo("onecam") == 0) 
		{
			evenlogOnly = true;
			String objId = null;
			try
			{
				// With no extras this call throws; the catch logs it and objId stays null, so the
				// provider is built with null, as for "all/set".
				objId = getIntent().getExtras().getString("objId");
			}
			catch (Exception e)
			{
				if (e.getMessage()!=null) Log.e(TAG, e.getMessage());
				else Log.e(TAG,"error to parseInt");
			}
			elogDataProvider = new ELogAutoPollingDataProvider(objId, mContext);
		}
		
		Bundle imageBundle = new Bundle();
		imageBundle.putInt("mode", Utl.EVENTMODE);
		adapter = new ListImageAdapter(mContext, eventLog, -1, imageBundle);
		listEv.setAdapter(adapter);
	}

	private void resumeActivity() throws Exception
	{
		appContext = GlobalAppContext.getInstance();
		// Throwing here sends onResume to ShowErrorAndFinish.
		if ((appContext == null) || (appContext.getMc() == null)) {throw new Exception("Null context after resume");}
		// isError is set when onCreate failed and finish() was called. In that case the provider
		// is not registered. A load that ended before the handler was set reached no one.
		if (!isError) {
			elogDataProvider.setEventUpdateHandler(mContext);
			elogDataProvider.loadData();
		}
	}
	private void ChangeUpdateTime()
	{
		if (elogDataProvider==null) return;
		// Each label's first two characters are parsed as seconds: "5 " fails and the catch falls
		// back to 5, while "15", "30" and "60" parse directly.
		final CharSequence[] items = {"5 " + getString(R.string.sec), "15" + getString(R.string.sec),
									  "30" + getString(R.string.sec), "60" + getString(R.string.sec)};
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.events_refresh_interval) + " : ");
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                try
                {
                	int period = 0;
					try
					{
						period = Integer.valueOf((String)items[item].subSequence(0, 2));
					} 
					catch (Exception e)
					{
						period=5;
						Log.e(TAG, "Events refresh interval");
					}
					// The seconds are multiplied by 1000 before being handed over, e.g. 30 becomes
					// 30000.
					elogDataProvider.setUpdatePeriod(period*1000);
                }
                catch (Exception e)
                {
                	try
                	{
        				Log.e(TAG, "Events refresh interval");
                	} 
                	catch (Exception e2)
                	{
                		
                	}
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
	
	private void ChangeSize()
	{
		if (elogDataProvider==null) return;
		// Labels are plain numbers, so the chosen one parses directly into the capacity, e.g. "20"
		// becomes 20.
		final CharSequence[] items = {"5", "10", "20", "50"};
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.entries_to_display) + " : ");
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                try
                {
					int size = Integer.valueOf((String)items[item]);
					elogDataProvider.setCapacity(size);
                }
                catch (Exception e)
                {
	                try
	                {
	    				Log.e(TAG, "Change size error");
	                } 
	                catch (Exception e2)
	                {
	                		
	                }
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
	/**
	 * Toasts errText, then logs the exception message, or errText when it has none; isError makes
	 * a later onResume skip provider registration.
	 */
	private void ShowErrorAndFinish(Exception e, String errText)
	{
		Toast.makeText(mContext, errText, Toast.LENGTH_LONG).show();
		if (e.getMessage()!=null) Log.e(TAG, e.getMessage());
		else Log.e(TAG,errText);
		isError = true;
		finish();
	}
}
