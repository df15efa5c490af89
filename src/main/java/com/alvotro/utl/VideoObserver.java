/*
 * Watches the media store and uploads each newly recorded video in the background. On each
 * onChange it can require an active Wi-Fi connection, queries external videos sorted by id, and
 * when the newest id exceeds lastVideoId it wraps the file in a MediaStreamer, records it in an
 * item map and starts an Uploader AsyncTask. The Uploader gets a server URL through
 * GlobalAppContext, streams frames until end of file, failure or cancellation, and mirrors
 * progress and final status into a notification and the item map. uploadList holds every item map;
 * onChange appends to it and close walks it, both under its lock.
 */
package com.alvotro.utl;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.alvotro.MediaStreamer;
import com.alvotro.cavu3.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoObserver extends ContentObserver
{
	private static final String TAG = "VideoObserver";
	private Context mContext = null;
	private Uploader uploader = null;
	
	private GlobalAppContext appContext;
	private List<Map<String, Object>> uploadList;
	
	private String devObjForCurrentSystem;
	/**
	 * Incremented before each use, so uploads get notification ids 1235, 1236 and so on, one
	 * notification each.
	 */
	private int notif_id;
	private NotificationManager notifManager;
	private ConnectivityManager cm;
	/**
	 * Both flags are read when a change is handled, so a new value from the setters applies only
	 * to videos noticed afterwards.
	 */
	private boolean uploadOnWiFiOnly;
	private boolean isNeedToDownscale;
	/** Media store id of the last video taken for upload, -1 before the first. */
	private long lastVideoId = -1;
	
	public VideoObserver(Context context) 
	{
		
		// With a null Handler, onChange is not posted to a looper but runs on the thread that
		// delivers the change.
		super(null);
		mContext = context;
		notif_id = 1234;
		
		uploadOnWiFiOnly = false;
		isNeedToDownscale = false;
		
		appContext = GlobalAppContext.getInstance();
		uploadList = new ArrayList<Map<String, Object>>();
		notifManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	public void close()
	{
		Log.d(TAG, "Trying to close VideoObserver...");

		// Locked because onChange adds to uploadList from another thread. A task still queued or
		// sending is cancelled, and its onCancelled destroys the streamer once the background
		// thread has left it. Other items' streamers are removed and destroyed here, so a later
		// onCancelled for such an item finds nothing left to destroy.
		synchronized(uploadList)
		{
			for (Map<String, Object> item : uploadList)
			{
				Uploader task = (Uploader) item.get("upload_task");
				// cancel(false) never interrupts the worker; it returns false once the task has
				// completed or was already cancelled, and then the streamer is released here.
				if (task != null && task.cancel(false))
					continue;
				MediaStreamer videostreamer = (MediaStreamer) item.remove("streamer");
				if (videostreamer != null)
					videostreamer.destroyFileStreamer();
			}
		}
		
		
		Log.d(TAG, "VideoObserver closed successfully");
	}
	
	public void setUploadOnWiFiOnly(boolean flag)
	{
		uploadOnWiFiOnly = flag;
	}
	
	public void setDownscale(boolean flag)
	{
		isNeedToDownscale = flag;
	}
	
	@Override
	public void onChange(boolean selfChange)
	{
		super.onChange(selfChange);

		String[] projection = new String[]{ MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media._ID };
		MediaStreamer videostreamer = null;
		
		try 
		{
			// The check comes before the query, so a video noticed off Wi-Fi leaves lastVideoId
			// unchanged and can be taken on a later change while it is still the newest.
			if (uploadOnWiFiOnly)
			{
				// check if network is available
				//
				// With no active network the info is null, and nothing is connected.
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				boolean isNetworkConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
				boolean isWiFi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

				if (!isNetworkConnected || !isWiFi)
				{
					Log.i(TAG, "Can't upload: isConnected=" + isNetworkConnected + ", isWiFi=" + isWiFi);
					return;
				}
				else
					Log.i(TAG, "WiFi is connected! Continue uploading...");
			}
			
			Log.d(TAG, "Trying to get new video...");
			
			Cursor cursor = mContext.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				projection, null, null, MediaStore.Video.Media._ID);
		
			if (cursor != null)
			{
				try 
				{
					// Rows are sorted by id, so the last row is the newest video. It is taken only
					// when newer than the last one taken, so a deletion or an edit uploads nothing;
					// columns 0, 1 and 2 follow the projection order, DATA, DATE_TAKEN then _ID.
					if (cursor.moveToLast() && cursor.getLong(2) > lastVideoId)
					{
						// Recorded before the streamer is set up, so a video whose setup throws is
						// not taken again.
						lastVideoId = cursor.getLong(2);
						Calendar cal = Calendar.getInstance();
						// DATE_TAKEN holds epoch milliseconds, formatted here in the default zone,
						// e.g. "2012-09-13 08:05:57".
						cal.setTimeInMillis(cursor.getLong(1));
						Date date = cal.getTime();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String date_str = sdf.format(date);
						Log.d(TAG, "Date taken = " + date_str);
	
						String status = "PENDING";
						Map<String, Object> stream_item_map = new HashMap<String, Object>();
						// stream info filled in by the streamer may override this
						stream_item_map.put("creation_time", date_str);
						HashMap<String, String> streamInfo = new HashMap<String, String>();
						videostreamer = new MediaStreamer();
						videostreamer.initFileStreamer(null, cursor.getString(0), cursor.getLong(1), streamInfo, false, 0);
						// Keys from streamInfo replace those put earlier, such as creation_time,
						// while the keys put after this line override streamInfo.
						stream_item_map.putAll(streamInfo);
						stream_item_map.put("status", status);
						stream_item_map.put("downscale", new Boolean(isNeedToDownscale));
						stream_item_map.put("last_pos", new Long(0));
						stream_item_map.put("streamer", videostreamer);
						stream_item_map.put("progress", 0);
						stream_item_map.put("notification_id", ++notif_id);
						
						// The constructor reads streamer, downscale and notification_id from the
						// map, so they must already be there; a missing downscale or
						// notification_id fails on unboxing.
						Uploader new_uploader = new Uploader(stream_item_map);
						// save AsyncTask
						stream_item_map.put("upload_task", new_uploader);
						// execute runs onPreExecute on the calling thread before returning and
						// doInBackground on AsyncTask's executor, so the task may already be
						// sending when the item joins the list.
						new_uploader.execute();
						
						synchronized(uploadList)
						{
							uploadList.add(stream_item_map);
						}
					}
				}
				finally
				{
					cursor.close();
				}
			}
		}
		catch (SQLiteException ex)
		{
			Log.e(TAG, String.valueOf(ex.getMessage()));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Log.e throws on a null message, so a message-less exception is logged as "null".
			Log.e(TAG, String.valueOf(ex.getMessage()));
			if (videostreamer != null)
				videostreamer.destroyFileStreamer();
		}
	}
	
	class Uploader extends AsyncTask<Void, Long, Void>
	{
		private Map<String, Object> item_info_;
		private MediaStreamer streamer_;
		private Long last_pos_;
		private boolean downscale_;
	    private Notification.Builder notify_builder_;
	    private int n_id_;
	    
		private static final String TAG = "Uploader worker thread";

		public Uploader(Object... params)
		{
			// params[0] must be the item map built in onChange; the cast is unchecked.
			item_info_ = (Map<String, Object>) params[0];
			streamer_ = (MediaStreamer) item_info_.get("streamer");
			downscale_ = (Boolean) item_info_.get("downscale");
			n_id_ = (Integer)item_info_.get("notification_id");
			notify_builder_ = new Notification.Builder(VideoObserver.this.mContext)
		        .setContentTitle("Upload " + item_info_.get("creation_time"))
		        .setAutoCancel(true)
		        .setContentText("Status: RUNNING")
		        .setSmallIcon(R.drawable.fancy_blue_on_black);
			// When the logo file is missing or undecodable, decodeFile returns null and no large
			// icon is set.
			Bitmap bm = BitmapFactory.decodeFile(mContext.getFilesDir().toString() + "/logo.png");
			if( bm != null )
				notify_builder_.setLargeIcon( bm );
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			notify_builder_.setProgress(100, 0, false);
	        notifManager.notify(n_id_, notify_builder_.build());
		}
		
		
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// The device object is cached on the observer and shared by later uploads; it is
				// fetched only while null or empty.
				if (devObjForCurrentSystem == null || devObjForCurrentSystem.isEmpty())
					devObjForCurrentSystem = appContext.getUserDeviceObj(mContext);
				String server = appContext.getLiveMediaUrl(devObjForCurrentSystem, false);
				// uploading
				//
				Log.d(TAG, "Downscale=" + item_info_.get("downscale").toString());
				// A null streamer or a nonzero result from postInitFileStreamer ends the task as
				// cancelled without sending.
				if (streamer_ != null && streamer_.postInitFileStreamer( server, downscale_ ) == 0)
				{
					// The streamer writes the position and the progress in percent into these arrays.
					long[] position = { -1L };
					long[] progress = { 0L };
					int status = 0;
					// Each pass sends one frame and publishes position and percent; the loop ends
					// on any nonzero status or once the task is cancelled, e.g. by close.
					while (!isCancelled())
					{
						status = streamer_.sendFrameThroughFileStreamer(position, progress);
						this.publishProgress(new Long[]{position[0], progress[0]});
						if (status != 0)
							break;
					}
					// anything but -2 (end of file) means the upload did not complete
					if (status != -2)
					{
						// Cancelling makes onCancelled run instead of onPostExecute, marking the
						// item CANCELLED and releasing the streamer.
						cancel(false);
						return null;
					}
					// Only the completed path destroys the streamer here; onPostExecute then just
					// drops it from the map.
					streamer_.destroyFileStreamer();
					return null;
				}
				cancel(false);
				return null;
			}
			catch (InterruptedException e)
			{
				Log.d(TAG, "Interrupted");
				e.printStackTrace();
				cancel(false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if (e.getMessage() != null)
					Log.e(TAG, e.getMessage());
				else
					Log.e(TAG, "NULL Error Message");
				cancel(false);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Long... values)
		{
			super.onProgressUpdate(values);

			last_pos_ = values[0];
			// Values above 100 are clamped, e.g. 137 shows as 100.
			int progress = values[1].intValue();
			final int MAX = 100;
			if (progress > MAX)
				progress = MAX;
			notify_builder_.setProgress(MAX, progress, false);
			notify_builder_.setContentText("Status: RUNNING, progress: " + progress + "%");
			notifManager.notify(n_id_, notify_builder_.build());
			// update current item info
			item_info_.put("progress", progress);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			notify_builder_.setProgress(0, 0, false);
			notify_builder_.setContentText("Status: FINISHED");
			notifManager.notify(n_id_, notify_builder_.build());
			
			item_info_.remove("streamer");
			item_info_.put("status", "FINISHED");
			item_info_.put("playable", "no");
			item_info_.put("show_progress", "no");
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		    Log.d(TAG, "Cancel");
			notify_builder_.setContentText("Status: CANCELLED at " + item_info_.get("progress") + "%");
			notifManager.notify(n_id_, notify_builder_.build());
			
			item_info_.put("scalable", "yes");
			item_info_.put("last_pos", last_pos_);
			item_info_.put("status", "CANCELLED");
			
			MediaStreamer videoStreamer = (MediaStreamer) item_info_.remove("streamer");
			if (videoStreamer != null)
				videoStreamer.destroyFileStreamer();
		}
		
		public long getLastPos()
		{
			// Unboxing throws NullPointerException before the first progress update, while
			// last_pos_ is still null.
			return last_pos_;
		}
	}
}
