/*
 * Loads a bounded list of events through GlobalAppContext on a background thread and keeps the
 * latest list for readers. After a load it either calls a registered handler or posts a status-bar
 * notification with an optional sound. Both constructors build the notification template, content
 * intent and wake lock, then start an initial load. Each loadData() holds a partial wake lock from
 * the call until its worker thread ends. Notifications need setNotification() first and no handler
 * set; clearNotification() turns them off and resets the new-event count.
 */
package com.alvotro.cavu.elog;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.alvotro.cavu.api371.NotificationEventLogContainer;
import com.alvotro.cavu3.R;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.OneEventInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ELogSimpleDataProvider implements IELogDataProvider {

	/**
	 * A fixed id, so each post replaces the single notification and clearNotification can cancel
	 * it.
	 */
	final int NOTIF_ID = 1234;
	private static final String TAG = "ELogSimpleDataProvider";
	protected String filter = null;
	/**
	 * Maximum events per load, from the "elogsize" preference, default 10.
	 */
	protected int capacity;
	protected List<OneEventInfo> buffer = new ArrayList<OneEventInfo>(); 
	/**
	 * Written by callers and read on each loader thread, hence volatile.
	 */
	protected volatile EventUpdateNotification handler = null;
	private Context mContext = null;
	/**
	 * Id of the newest event already notified; 0 means none yet, so the next notification
	 * summarizes the whole list.
	 */
	private int lastEvent = 0;
	private PendingIntent pIntent;
	private PowerManager.WakeLock wakeLock;
	private NotificationManager notifManager;
	private Notification.Builder mBuilder;
	private boolean notify;
	private GlobalAppContext globalContext;
	
	public ELogSimpleDataProvider(String filter, Context context) {
		setFilter(filter);
		mContext = context;
		capacity = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("elogsize", 10);
		globalContext = GlobalAppContext.getInstance();
		notify = false;
		notifManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE); 
		Intent intent = new Intent(mContext, NotificationEventLogContainer.class);
		intent.setType("all/set");
		// Adding the current time makes this intent's action differ from earlier ones, so
		// getActivity returns a new PendingIntent rather than matching an existing one.
		intent.setAction("com.alvotro.cavu.notification " + Long.toString(System.currentTimeMillis()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		PowerManager powMan = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Wake locks count references by default, so every acquire in loadData must meet the
		// release in the worker's finally block.
		wakeLock = powMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.alvotro.cavu.WakelockTag");
		mBuilder = new Notification.Builder(mContext)
					 .setContentTitle(mContext.getString(R.string.new_events))
					 .setContentText(mContext.getString(R.string.you_have_new_events))
					 .setContentIntent(pIntent)
					 .setSmallIcon(R.drawable.fancy_blue_on_black)
					 .setOngoing(false);
		
		// decodeFile returns null when logo.png is missing or unreadable; the notification then
		// shows only the small icon.
		Bitmap bitmap = BitmapFactory.decodeFile(mContext.getFilesDir().toString()+"/logo.png");
		if (bitmap != null)
			mBuilder.setLargeIcon(bitmap);
		
		// The load runs on its own thread, so events may not be there yet when the constructor
		// returns.
		loadData();
	}
	public ELogSimpleDataProvider(String filter, Context context, boolean DaystoHistory) {
		setFilter(filter);
		mContext = context;
		capacity = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("elogsize", 10);
		globalContext = GlobalAppContext.getInstance();
		notify = false;
		notifManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(mContext, NotificationEventLogContainer.class);
		intent.setType("all/set");
		intent.setAction("com.alvotro.cavu.notification " + Long.toString(System.currentTimeMillis()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		PowerManager powMan = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.alvotro.cavu.WakelockTag");
		mBuilder = new Notification.Builder(mContext)
					 .setContentTitle(mContext.getString(R.string.new_events))
					 .setContentText(mContext.getString(R.string.you_have_new_events))
					 .setContentIntent(pIntent)
					 .setSmallIcon(R.drawable.fancy_blue_on_black)
					 .setOngoing(false);

		Bitmap bitmap = BitmapFactory.decodeFile(mContext.getFilesDir().toString()+"/logo.png");
		if (bitmap != null)
			mBuilder.setLargeIcon(bitmap);

		loadData();
	}
	
	public void setFilter(String filter) {
		this.filter = filter;
	}

	
	public int getCapacity() {
		return capacity;
	}

	
	public void setCapacity(int capacity) {
		this.capacity = capacity;
		// The new capacity takes effect through an immediate reload.
		loadData();
	}

	
	public List<OneEventInfo> getEvents() {
		synchronized (buffer) {
			// A copy: the next load clears the live list before replacing it, and a list returned
			// earlier must keep its events.
			return new ArrayList<OneEventInfo>(buffer);
		}
	}

	
	public void setEventUpdateHandler(EventUpdateNotification handler) {
		this.handler = handler;	
	}

	
	public void loadData() {

		// Locking on the wake lock orders this acquire against the release made on worker threads.
		synchronized (wakeLock) {
			wakeLock.acquire();
		}
		Thread thr = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// If this throws, the buffer keeps its old list and no handler call or
					// notification happens.
					List<OneEventInfo> el = globalContext.getEventsList(mContext, filter, capacity);
					synchronized (buffer) {
						buffer.clear();
						// buffer now refers to the list from getEventsList; later readers lock on
						// this new object.
						buffer = el;								
					}
					// While a handler is set it takes every update, and no notification or sound
					// is produced.
					if (handler != null) {
						handler.onNewEvent();
					} else {
						if (!el.isEmpty() && notify) {		
							if (mContext != null) {
								// The first element is taken as the newest; n is the gap to the
								// last notified id, e.g. lastEvent 40 and newest 45 give n = 5.
								int currentEvent = el.get(0).getEventId();
								int n = currentEvent - lastEvent;
								int listsize = el.size();
								String summaryText = "Last " + listsize + " event" + ((listsize > 1) ? "s" : "");
								// Before any notification (lastEvent 0) the summary gives the list
								// size, e.g. "Last 10 events"; afterwards it gives n.
								if (lastEvent > 0) {
									summaryText = "You have " + n + " new event" + ((n > 1) ? "s" : "");
								}
								// An unchanged newest id means nothing new, so nothing is posted.
								if (currentEvent != lastEvent){
									lastEvent = currentEvent;
									// The cap matters mainly on the first notification: with
									// lastEvent 0 and newest id 45, n is 45 and drops to a list
									// size of, say, 10.
									if (n > el.size())
										n = el.size();
									// InboxStyle needs Jelly Bean; older releases post only the
									// plain title and text.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										Notification.InboxStyle notifInbox = new Notification.InboxStyle();
										notifInbox.setBigContentTitle("EVENTID | OBJID | WHEN | MSG");
										// Two inbox lines per new event: ids and time, then the
										// message.
										for (int i = 0; i < n; i++) {
											notifInbox.addLine(el.get(i).getEventId() + " | " + el.get(i).getObjId() + " | " + el.get(i).getTimeWhen());
											notifInbox.addLine("   | " + el.get(i).getMessage());
										}
										notifInbox.setSummaryText(summaryText);
										mBuilder.setStyle(notifInbox);
									}
									notifManager.notify(NOTIF_ID, mBuilder.build());
									// Play a sound if at least one new event carries none of the tags 9, 8 or 4
									boolean play = false;
									// Tags are split on commas and compared exactly, so " 9" with
									// a leading space does not count as silent.
									loop_n:
									for (int i = 0; i < n; i++){
										String tags = el.get(i).getTags();
										String[] strs = tags.split(",");								
										boolean silent = false;
										for (String tag : strs) {
											if (tag.contentEquals("9") || tag.contentEquals("8") || tag.contentEquals("4")) {
												silent = true;
												break;
											}
										}	
										if (!silent) {
											play = true;
											break loop_n;
										}
									}
									if (play) {
										try {
											playSound(mContext);
										} catch (Exception e) {
											// A sound failure is logged only if it has a message
											// and never stops the notification.
											if (e.getMessage() != null)
												Log.e(TAG, "Fail to play sound: " + e.getMessage());
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// Errors from loading, the handler or the notification all end here.
					Log.e(TAG, "error to get eventlist");
				} finally {
					// Runs in every case, balancing the acquire made before the thread started.
					synchronized (wakeLock) {
						wakeLock.release();				
					}
				}
			}
		});
		thr.start();
	}

	public void playSound(Context context) throws  IllegalArgumentException,  
	    SecurityException,  
	    IllegalStateException,  
	    IOException {  
	
	    // Plays the device's default notification sound.
	    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);  
	    MediaPlayer mediaPlayer = new MediaPlayer(); 
	    mediaPlayer.setDataSource(context, soundUri);  
	    final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);  
	
	    // A muted notification stream means no sound; prepare() runs synchronously before start().
	    // The player is released once the sound has played, or at once when muted.
	    if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {  
	        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);  
	        mediaPlayer.setLooping(false);  
	        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	            public void onCompletion(MediaPlayer mp) {
	                mp.release();
	            }
	        });
	        mediaPlayer.prepare();  
	        mediaPlayer.start();  
	    } else {
	        mediaPlayer.release();
	    }
	} 
	
	public void clearNotification() {
		// With lastEvent back at 0, the next notification reports the list size instead of a
		// new-event count.
		lastEvent = 0;
		notifManager.cancel(NOTIF_ID);
		notify = false;
	}

	
	public void setNotification() {
		notify = true;
	}
	
	public int getUpdatePeriod() {
		Log.e(TAG, "getUpdatePeriod");
		// A fixed 0, since this class does not poll on its own.
		return 0;
	}
	
	public void setUpdatePeriod(long period) throws Exception{
		throw new Exception("setUpdatePeriod: Setting update interval is not supported");
	}

	
	public void close() {
	}
	@Override
	public long getId() {
		return -1;
	}
	/**
	 * Does nothing here, so AlarmReceiver arms no alarm for this class; the polling subclass
	 * overrides it.
	 */
	@Override
	public void schedule() {

	}

}
