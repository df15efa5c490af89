/*
 * Lets the user upload videos shared into the app, one list row per video. A background thread
 * reads each shared URI's metadata from MediaStore into a map and prepares a MediaStreamer for it,
 * reporting progress to the UI thread through hCloseOnError. It then binds the maps to rows with a
 * SimpleAdapter and SharedVideoBinder. Thumbnails load in BitmapWorkerTask, which AsyncDrawable
 * ties to its ImageView. The control button starts or cancels an UploadTask, which streams frames
 * and writes its state back into the item's map before redrawing only the affected widgets. The
 * maps in data are the state shared by the loader, the adapter, the click handlers, the tasks and
 * onDestroy.
 */
package com.alvotro.cavu.api371;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotro.MediaStreamer;
import com.alvotro.utl.GlobalAppContext;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Most UI state lives in the item maps rather than in the views. Code changes a map first and then
 * rebinds the visible widgets, so a row that is off screen or scrolling picks up the new values
 * when it is next bound.
 */
public class UploadManager extends ListActivity implements OnClickListener {
    private final static String TAG = "UploadManager";

    private GlobalAppContext appContext;
    /**
     * Built by the loader thread before the adapter exists; after that it is read and changed only
     * on the UI thread. It stays null when the activity starts with ACTION_MAIN or while loading
     * is still running.
     */
    private ArrayList<Map<String, Object>> data;
    ListAdapter adapter;
    ListView mListView;
    /**
     * Created on the UI thread in onCreate, so its messages are handled there even when the loader
     * thread sends them.
     */
    Handler hCloseOnError;
    Button btnLogin, btnUploadLater, btnCancel;
    Context mContext;
    /**
     * Filled by the loader thread; if that fails it stays empty, and UploadTask fetches it again
     * before uploading.
     */
    private String devObjForCurrentSystem = "";
    /**
     * Set by the scroll listener. Views are redrawn directly only while this is SCROLL_STATE_IDLE.
     */
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Queries a single row for imageUri and writes its columns into map, reading them by their
     * index in the projection. It returns false when the resolver gives no cursor or the query
     * throws. If the cursor has no row, it returns true and leaves the map untouched.
     */
    public static boolean fillVideoInfoFromURI(Context context, Uri imageUri,
            Map<String, Object> map) {
        boolean error = false;
        final String[] projection = { //
                MediaStore.Video.Media.DATA, //
                MediaStore.Video.Media.DATE_TAKEN, //
                MediaStore.Video.Media.DURATION, //
                MediaStore.Video.Media.RESOLUTION, //
                MediaStore.Video.Media.LATITUDE, //
                MediaStore.Video.Media.LONGITUDE, //
                MediaStore.Video.Media.MINI_THUMB_MAGIC };

        try {
            Cursor cursor = context.getContentResolver().query(imageUri,
                    projection, null, null, null);
            if (cursor == null)
                return false;
            try {
                if (cursor.moveToFirst()) {
                    // Raw DATE_TAKEN milliseconds; the streamer step later reads this value back
                    // as its start timestamp.
                    map.put("creation_ts", new Long(cursor.getLong(1)));

                    Calendar c = Calendar.getInstance();

                    c.setTimeInMillis(cursor.getLong(1));
                    Date date = c.getTime();
                    // creation_time is formatted in the device's default time zone, before the
                    // formatter is switched to UTC for the duration.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    map.put("creation_time", dateFormat.format(date));

                    // The duration in milliseconds is formatted as a time of day at the epoch. For
                    // example, 83456 ms becomes "00:01:23.456" and dur becomes "00:01:23.456
                    // 83456". Because only the time of day is formatted, durations of a day or
                    // more wrap around.
                    c.setTimeInMillis(cursor.getLong(2));
                    date = c.getTime();
                    // A duration is no clock time, so no zone offset may be added to it.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dateFormat.applyPattern("HH:mm:ss.SSS");
                    String duration = dateFormat.format(date);
                    map.put("duration", duration);
                    map.put("dur", duration + " " + cursor.getLong(2));

                    String resolution = cursor.getString(3);
                    map.put("resolution", resolution);

                    // Latitude and longitude are stored only when both columns hold floats. For a
                    // NULL column both keys are left out, so readers must allow for them being
                    // absent.
                    if (cursor.getType(4) == Cursor.FIELD_TYPE_FLOAT
                            && cursor.getType(5) == Cursor.FIELD_TYPE_FLOAT) {
                        map.put("latitude", new Double(cursor.getDouble(4)));
                        map.put("longitude", new Double(cursor.getDouble(5)));
                    }

                    map.put("thumb_id", new Integer(cursor.getInt(6)));

                    // The path from the DATA column feeds both the streamer and the row's preview,
                    // where it is bound to the thumbnail ImageView.
                    String path = cursor.getString(0);
                    map.put("path", path);
                }
            } finally {
                // Closing the cursor in finally means it is released even when a getter throws;
                // that exception then reaches the catch blocks below.
                cursor.close();
            }
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
            error = true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            error = true;
        }

        return !error;
    }

    /**
     * Returns true when the caller should start a new thumbnail load. It returns false if the
     * view's current task already holds this same path object, which the adapter passes again on
     * each rebind of the row. Any other task on the view is cancelled with interruption. A task
     * that has not reached doInBackground yet has data still null, so it does not count as a
     * match.
     */
    public static boolean cancelPotentialWork(String data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            if (bitmapWorkerTask.data == data) {
                // The same work is already in progress
                return false;
            } else {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Follows ImageView, then its AsyncDrawable, then the weak task reference. It returns null
     * when the view is null, when the drawable was already replaced by a finished thumbnail, or
     * when the task has been garbage collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the buttons, the scroll tracking and the handler, then starts the loader thread.
        // The handler must exist before that thread starts, because the thread posts to it from
        // its first step.
        super.onCreate(savedInstanceState);

        // Logs up to ten running tasks for diagnostics only; nothing reads the result.
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tInfo = am.getRunningTasks(10);
        for (RunningTaskInfo a : tInfo) {
            Log.d(TAG, "------------------");
            Log.d(TAG, "Count: " + a.numActivities);
            Log.d(TAG, "Root: " + a.baseActivity.flattenToShortString());
            Log.d(TAG, "Top: " + a.topActivity.flattenToShortString());
        }

        // Kept so the loader thread and the handler can use the activity as a Context.
        mContext = this;
        appContext = GlobalAppContext.getInstance();

        setContentView(R.layout.shared_main);

        btnLogin = (Button) findViewById(R.id.login);
        btnUploadLater = (Button) findViewById(R.id.save_for_upload_later);
        btnCancel = (Button) findViewById(R.id.cancel);
        btnLogin.setOnClickListener(this);
        btnUploadLater.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        mListView = getListView();
        mListView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });

        // Only shows a notice; loading goes ahead either way, and each row's playable flag is set
        // from the same getMc() check.
        if (appContext.getMc() == null) {
            Toast.makeText(
                    mContext,
                    "You must log in to some system to start upload",
                    Toast.LENGTH_LONG).show();
        }

        hCloseOnError = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "WHAT=" + msg.what);
                // Error happened, close activity
                if (msg.what == 0) {
                    Log.e(TAG, (String) msg.obj);
                    Toast.makeText(mContext, (String) msg.obj,
                            Toast.LENGTH_LONG).show();
                    // The 2000 ms delay keeps the toast on screen before the activity closes.
                    postDelayed(new Runnable() {
                        public void run() {
                            finish();
                        }
                    }, 2000);
                } else {
                    // ListActivity shows the view with android.R.id.empty while the list has no
                    // adapter, so this progress bar is visible only until the adapter is set.
                    ProgressBar pb = (ProgressBar) findViewById(android.R.id.empty);
                    Log.d(TAG, "Progress MAX=" + pb.getMax());
                    // The first message, while the bar is still indeterminate, carries the item
                    // count and becomes the max; later ones give the number of items processed so
                    // far. For three videos the messages are 3, then 1, 2, 3. A what of 0 is
                    // reserved for errors, with the text in obj.
                    if (pb.isIndeterminate()) {
                        pb.setIndeterminate(false);
                        pb.setMax(msg.what);
                    } else
                        pb.setProgress(msg.what);
                }
            }
        };

        String action = getIntent().getAction();

        // When launched as a plain entry point there is no shared content, so no list is loaded
        // and only the buttons work.
        if (Intent.ACTION_MAIN.equals(action))
            return;

        // setListAdapter must run on the UI thread, so the loader thread builds the adapter and
        // then posts this runnable.
        final Runnable UIUpdateThread = new Runnable() {
            public void run() {
                setListAdapter(adapter);
            }
        };

        new Thread(new Runnable() {
            public void run() {
                try {
                    // A failure here is only logged; UploadTask.doInBackground retries when the
                    // value is still empty.
                    devObjForCurrentSystem = appContext
                            .getUserDeviceObj(mContext);
                } catch (Exception e) {
                    if (e.getMessage() != null)
                        Log.e(TAG, e.getMessage());
                    else
                        Log.e(TAG, "NULL Error Message");
                }

                try {
                    Intent intent = getIntent();
                    String action = intent.getAction();
                    String type = intent.getType();
                    Uri imageUri;

                    // A single share is accepted only with a video/ MIME type.
                    if (Intent.ACTION_SEND.equals(action) && type != null
                            && type.startsWith("video/")) {
                        imageUri = (Uri) intent
                                .getParcelableExtra(Intent.EXTRA_STREAM);
                        if (imageUri == null) {
                            hCloseOnError.sendMessage(hCloseOnError
                                    .obtainMessage(0,
                                            "Fail to get video Uri"));
                            return;
                        }
                        Log.d(TAG, "imageUri: " + imageUri.toString());
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        // The boolean result is ignored here, so a failed lookup still adds its
                        // map. A map without creation_ts then fails the streamer step below and is
                        // dropped there.
                        fillVideoInfoFromURI(mContext, imageUri, map);

                        data = new ArrayList<Map<String, Object>>(1);
                        data.add(map);
                    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                            && type != null
                            && (type.startsWith("video/") || type
                                    .startsWith("*/"))) {
                        ArrayList<Uri> imageUris = intent
                                .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        if (imageUris == null) {
                            hCloseOnError.sendMessage(hCloseOnError
                                    .obtainMessage(0,
                                            "Fail to get videos Uri"));
                            return;
                        }
                        Log.d(TAG, "video Uris:");
                        data = new ArrayList<Map<String, Object>>(imageUris
                                .size());
                        for (Uri it : imageUris) {
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            if (fillVideoInfoFromURI(mContext, it, map))
                                data.add(map);
                            Log.d(TAG, "	" + it.toString());
                        }
                    } else {
                        // Unsupported action or type
                        hCloseOnError
                                .sendMessage(hCloseOnError
                                        .obtainMessage(0,
                                                "None video parsed (wrong file type?). Please try again..."));
                        return;
                    }
                    // The count is sent first so the progress bar switches from indeterminate to
                    // counting before items are processed. A count of 0 would read as the error
                    // code, so an empty list is left to the error below.
                    if (!data.isEmpty())
                        hCloseOnError.sendEmptyMessage(data.size());
                    // File streamer initialization; failed items are dropped
                    Iterator<Map<String, Object>> itr = data.iterator();
                    // Counts only the items that succeed, so each survivor's pos equals its index
                    // in data once the loop ends. For example, with three videos where the second
                    // fails, the survivors get pos 0 and 1, the messages are 3, then 1 and 2, and
                    // the bar stops at 2 of 3.
                    int i = 0;
                    while (itr.hasNext()) {

                        Map<String, Object> map = itr.next();

                        MediaStreamer streamer = null;
                        try {
                            // The streamer writes into config, and putAll merges that into the
                            // item. This is the only shown source of keys such as size,
                            // scaled_size and scaled_res, which the list and the downscale toggle
                            // read.
                            HashMap<String, String> config = new HashMap<String, String>();
                            streamer = new MediaStreamer();
                            String path = (String) map.get("path");
                            long startTS = (Long) map.get("creation_ts");
                            streamer.initFileStreamer(null, path, startTS,
                                    config, false, 0);
                            map.putAll(config);
                            map.put("status", "PENDING");

                            // Fixed at load time from getMc(); onNewIntent sets it again when the
                            // activity comes back to the front.
                            if (appContext.getMc() == null)
                                map.put("playable", "no");
                            else
                                map.put("playable", "yes");

                            map.put("scalable", "yes");
                            // The drawable id is both the button image and the state flag: onClick
                            // starts an upload only while the id is ic_media_play.
                            map.put("playing",
                                    android.R.drawable.ic_media_play);

                            // Toggled by the downscale button and read once by each UploadTask
                            // when it is constructed.
                            map.put("downscale", new Boolean(false));

                            map.put("last_pos", new Long(0));
                            map.put("streamer", streamer);
                            // Tasks use pos to find the row on screen, and onPostExecute and
                            // onCancelled never change it.
                            map.put("pos", new Integer(i));

                            map.put("show_progress", "no");
                            map.put("progress", 0);
                            // The pre-increment means a progress message is never 0, which the
                            // handler would read as an error.
                            hCloseOnError.sendEmptyMessage(++i);

                            for (String key : map.keySet()) {
                                Log.d(TAG, "Key ==> Value: " + key + " ==> "
                                        + map.get(key));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            streamer.destroyFileStreamer();
                            itr.remove();
                        }
                    }
                    // Reached when every item failed in the streamer step, or none was collected
                    // at all.
                    if (data.isEmpty()) {
                        hCloseOnError
                                .sendMessage(hCloseOnError
                                        .obtainMessage(0,
                                                "None video parsed (wrong file type?). Please try again..."));
                        return;
                    }

                    // from and to pair up by index. Two keys go to each of control_btn, downscale
                    // and upload_progress, and SharedVideoBinder tells them apart by value. For
                    // values the binder declines, SimpleAdapter's default binding applies, which
                    // for an Integer on an ImageView sets the image resource.
                    String[] from = { "playable", "playing", "scalable",
                            "downscale", "show_progress", "progress",
                            "creation_time", "duration", "resolution",
                            "size", "status", "path" };
                    int[] to = { R.id.control_btn, R.id.control_btn,
                            R.id.downscale, R.id.downscale,
                            R.id.upload_progress, R.id.upload_progress,
                            R.id.shared_item_creation_time,
                            R.id.shared_item_duration,
                            R.id.shared_item_resolution,
                            R.id.shared_item_size, R.id.shared_item_status,
                            R.id.shared_item_video_preview };
                    // fill in the shared_video_item layout
                    adapter = new SimpleAdapter(mContext, data,
                            R.layout.shared_video_item, from, to);
                    ((SimpleAdapter) adapter)
                            .setViewBinder(new SharedVideoBinder());

                    runOnUiThread(UIUpdateThread);
                } catch (Exception e) {
                    e.printStackTrace();
                    hCloseOnError.sendMessage(hCloseOnError.obtainMessage(0,
                            "Fail to load videos"));
                }
            }
        }).start();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when an existing instance is brought to the front again, for example after
        // SystemList. It refreshes the playable flag of each item from the current getMc() state.
        super.onNewIntent(intent);

        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tInfo = am.getRunningTasks(10);
        for (RunningTaskInfo a : tInfo) {
            // Logs only the tasks whose root activity belongs to this package.
            if (a.baseActivity.flattenToShortString().startsWith(
                    "com.alvotro.cavu.api371")) {
                Log.d(TAG, "------------------");
                Log.d(TAG, "Count: " + a.numActivities);
                Log.d(TAG, "Root: " + a.baseActivity.flattenToShortString());
                Log.d(TAG, "Top: " + a.topActivity.flattenToShortString());
            }
        }
        if (appContext.getMc() == null) {
            Toast.makeText(mContext, "Not logged into any system",
                    Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(
                    mContext,
                    "Detected login to '" + appContext.getHost() + "'",
                    Toast.LENGTH_SHORT).show();

        String playableStatus;
        if (appContext.getMc() == null) {
            playableStatus = "no";
        } else {
            playableStatus = "yes";
        }

        // Nothing is loaded when the activity started as a plain entry point, or while the loader
        // has not yet built data.
        if (data == null)
            return;
        int index = 0;
        View view;
        for (Map<String, Object> e : data) {
            int position = index++;
            // A finished item stays disabled, as onPostExecute left it.
            if (!"FINISHED".equals(e.get("status")))
                e.put("playable", playableStatus);
            // While the list scrolls, only the map is updated; the row shows the new flag when it
            // is next bound.
            if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE)
                continue;
            // Only visible rows have child views, and the child index is position minus the first
            // visible position. For example, with first visible 5, position 7 is child 2.
            if (position < mListView.getFirstVisiblePosition()
                    || position > mListView.getLastVisiblePosition())
                continue;
            view = mListView.getChildAt(position
                    - mListView.getFirstVisiblePosition()).findViewById(
                    R.id.control_btn);
            // SimpleAdapter.getView reuses the passed view and looks up each target id inside it.
            // Passing the button alone therefore rebinds only the widget with that id and leaves
            // the rest of the row as it is.
            mListView.getAdapter().getView(position, view, mListView);
        }

    }

    @Override
    protected void onDestroy() {
        // Cancels running uploads with interruption and releases every streamer still held by an
        // item. UploadTask.onPostExecute removes the streamer key after a finished upload, so
        // those streamers are not destroyed twice.
        super.onDestroy();

        Log.d(TAG, "Trying to destroy UploadManager...");

        if (data != null) {
            for (Map<String, Object> map : data) {
                UploadTask task;
                Log.d(TAG, "Trying to stop item's upload_task...");
                task = (UploadTask) map.remove("upload_task");

                // Only a RUNNING task is cancelled; tasks that are pending or already finished are
                // left alone.
                if (task != null && task.getStatus() == Status.RUNNING) {
                    task.cancel(true);
                }
                MediaStreamer streamer = (MediaStreamer) map.remove("streamer");
                if (streamer != null) {
                    streamer.destroyFileStreamer();
                }
            }
        }

        Log.d(TAG, "UploadManager destroyed successfully");
    }

    // Button listener
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.save_for_upload_later:
            // REORDER_TO_FRONT brings an existing SystemList forward instead of stacking a new
            // one, and NO_HISTORY drops it from the stack once the user leaves it.
            startActivity(new Intent(mContext, SystemList.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
            return;
        case R.id.cancel:
            finish();
            return;
        case R.id.login:
            Bundle bundle = new Bundle();
            // Passed as an ordinary extra for SystemList to read. startActivity returns no result
            // to this activity.
            bundle.putInt("requestCode", 7);
            Intent intent = new Intent(mContext, SystemList.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).putExtras(
                            bundle);
            startActivity(intent);
            Log.d(TAG, "here!");
            return;
        case R.id.control_btn:
            // The clicked button sits inside a row, so its position is found from the view, and
            // the adapter item is that row's map.
            int itemPosition = mListView.getPositionForView(v);
            Object listItem = mListView.getItemAtPosition(itemPosition);
            if (listItem == null)
                return;

            @SuppressWarnings("unchecked")
            Map<String, Object> item = (Map<String, Object>) listItem;
            // The play icon means no upload is running, so a new task starts. The task is stored
            // in the item so onDestroy and the next click can find it.
            if (((Integer) item.get("playing")).intValue() == android.R.drawable.ic_media_play) {
                UploadTask task = new UploadTask(listItem);
                task.execute();
                item.put("upload_task", task);
            } else {
                UploadTask task = (UploadTask) item.remove("upload_task");
                // cancel(false) does not interrupt; the frame loop in doInBackground checks
                // isCancelled between frames and then stops.
                task.cancel(false);
            }
            return;
        case R.id.downscale:
            itemPosition = getListView().getPositionForView(v);
            listItem = getListView().getItemAtPosition(itemPosition);
            if (listItem == null)
                return;

            @SuppressWarnings("unchecked")
            HashMap<String, Object> item2 = (HashMap<String, Object>) listItem;
            // Toggles the flag and swaps the shown values. If size is A and scaled_size is B,
            // turning downscaling on stores A as orig_size and shows B; turning it off shows A
            // again. Resolution works the same way through orig_res and scaled_res.
            Boolean isDownscale = new Boolean(!((Boolean) item2
                    .get("downscale")).booleanValue());
            item2.put("downscale", isDownscale);
            if (isDownscale) {
                item2.put("orig_size", item2.get("size"));
                item2.put("orig_res", item2.get("resolution"));
                item2.put("size", item2.get("scaled_size"));
                item2.put("resolution", item2.get("scaled_res"));
            } else {
                item2.put("size", item2.get("orig_size"));
                item2.put("resolution", item2.get("orig_res"));
            }
            // The clicked row is on screen, so its child exists. Only the size and resolution
            // widgets are rebound, with the same partial getView call used in onNewIntent.
            View item2View = mListView.getChildAt(itemPosition
                    - mListView.getFirstVisiblePosition());
            View view = item2View.findViewById(R.id.shared_item_size);
            mListView.getAdapter().getView(itemPosition, view, mListView);
            view = item2View.findViewById(R.id.shared_item_resolution);
            mListView.getAdapter().getView(itemPosition, view, mListView);
            return;
        default:
            return;
        }
    }

    // ListView item listener
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Shows the whole item map as text.
		Toast.makeText(this, l.getItemAtPosition(position).toString(),
				Toast.LENGTH_LONG).show();
	}

    /**
     * Only logs each shared URI; it does nothing when the extra is missing.
     */
    void handleMultipleVideos(Intent intent) {
        ArrayList<Uri> imageUris = intent
                .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            Log.d(TAG, "imageUris:");
            for (Uri it : imageUris) {
                Log.d(TAG, "	" + it.toString());
            }
        }
    }

    /**
     * Returning true tells SimpleAdapter the view is fully bound; returning false lets its default
     * binding run with the same value.
     */
    class SharedVideoBinder implements SimpleAdapter.ViewBinder {

        public boolean setViewValue(View view, Object data,
                String textRepresentation) {
            switch (view.getId()) {
            case R.id.upload_progress:
                // This widget receives two keys: show_progress gives "yes" or "no" and sets
                // visibility, and any other value is the progress Integer.
                if (textRepresentation == "yes") {
                    view.setVisibility(View.VISIBLE);
                } else if (textRepresentation == "no") {
                    view.setVisibility(View.GONE);
                } else {
                    ((ProgressBar) view).setProgress(((Integer) data)
                            .intValue());
                }
                return true;
            case R.id.shared_item_status:
                // Only the text color changes here; returning false below lets SimpleAdapter still
                // set the status text.
                if (textRepresentation == "PENDING") {
                    ((TextView) view).setTextColor(getResources().getColor(
                            R.color.black));
                } else if (textRepresentation == "RUNNING") {
                    ((TextView) view).setTextColor(getResources().getColor(
                            R.color.blue));
                } else if (textRepresentation == "FINISHED") {
                    ((TextView) view).setTextColor(getResources().getColor(
                            R.color.green));
                } else if (textRepresentation == "CANCELLED") {
                    ((TextView) view).setTextColor(getResources().getColor(
                            R.color.red));
                }
                return false;
            case R.id.control_btn:
                // playable "yes" or "no" enables the button, or disables and dims it to 0.2 alpha.
                // The playing icon id is neither, so it falls through to the default binding.
                if (textRepresentation == "yes") {
                    view.setEnabled(true);
                    view.setAlpha(1.0F);
                } else if (textRepresentation == "no") {
                    view.setEnabled(false);
                    view.setAlpha(0.2F);
                } else
                    return false;
                return true;
            case R.id.downscale:
                // scalable "yes" or "no" enables or disables the toggle. The downscale Boolean is
                // neither, so it goes to the default binding.
                if (textRepresentation == "yes") {
                    view.setEnabled(true);
                } else if (textRepresentation == "no") {
                    view.setEnabled(false);
                } else
                    return false;
                return true;
            case R.id.shared_item_video_preview:
                // Binding the preview starts an asynchronous thumbnail load for the item's path.
                loadBitmap((String) data, (ImageView) view);
                return true;
            }
            return false;
        }

    }

    public void loadBitmap(String data, ImageView imageView) {
        // The AsyncDrawable points to the task before the task starts, so a later bind of the same
        // recycled view can find it and cancel it. The null bitmap leaves the view blank until the
        // thumbnail arrives.
        if (cancelPotentialWork(data, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(
                    this.getResources(), null, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(data);
        }
    }

    /*
     * Keeps only a weak reference to the ImageView and checks in
     * onPostExecute() that the view is still bound to this task. If not then
     * onPostExecute() does nothing.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Set only in doInBackground; cancelPotentialWork reads it to detect a repeated request
         * for the same path.
         */
        private String data;
        /**
         * A weak reference, so a pending load does not keep a recycled or destroyed view alive.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            data = params[0];
            // Runs off the UI thread and may return null when no thumbnail can be made, in which
            // case onPostExecute sets nothing.
            return ThumbnailUtils.createVideoThumbnail(data,
                    MediaStore.Video.Thumbnails.MICRO_KIND);
        }

        @Override
        protected void onPostExecute(Bitmap thumb) {
            if (isCancelled()) {
                thumb = null;
            }

            if (imageViewReference != null && thumb != null) {
                final ImageView imageView = imageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                // The thumbnail is applied only if the view's drawable still points to this task.
                // For example, if the row was rebound to another video while this one was loading,
                // the view's drawable points to the newer task and this result is dropped.
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(thumb);
                }
            }
        }
    }

    static class AsyncDrawable extends BitmapDrawable {
        /**
         * A weak reference to the task, so a finished or cancelled task can be collected while its
         * placeholder drawable is still on the view.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
                    bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves nothing beyond the default state; the call is only logged.
        super.onSaveInstanceState(savedInstanceState);

        Log.e(TAG, "onSaveInstanceState()");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores nothing beyond the default state; the call is only logged.
        super.onRestoreInstanceState(savedInstanceState);

        Log.e(TAG, "onSaveInstanceState()");
    }

    /**
     * Uploads one item. onPreExecute marks the row as running, doInBackground streams frames, and
     * the UI-thread callbacks write progress and the final state into the item map before
     * redrawing the visible widgets. AsyncTask calls onCancelled instead of onPostExecute once
     * cancel has been called, so only a normal end marks the item FINISHED.
     */
    class UploadTask extends AsyncTask<Void, Long, Void> {
        private static final String TAG = "Upload worker thread";

        /**
         * The item's own map from data, shared with the adapter, so every change made here shows
         * when the row is next bound.
         */
        private Map<String, Object> item_info_;
        private MediaStreamer streamer_;
        private boolean downscale_;
        /**
         * Null until the first progress update.
         */
        private Long last_pos_;

        /**
         * args[0] must be an item map holding streamer and downscale. downscale is read once here,
         * so toggling it after the upload starts has no effect on this task.
         */
        public UploadTask(Object... args) {
            @SuppressWarnings("unchecked")
            Map<String, Object> item = (Map<String, Object>) args[0];
            item_info_ = item;
            streamer_ = (MediaStreamer) item.get("streamer");
            downscale_ = ((Boolean) item.get("downscale")).booleanValue();
        }

        @SuppressWarnings("static-access")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            item_info_.put("playing",
                    new Integer(android.R.drawable.ic_media_pause));
            // scalable "no" disables the downscale toggle while the upload runs.
            item_info_.put("scalable", "no");

            item_info_.put("status", "RUNNING");
            item_info_.put("show_progress", "yes");

            // The map already holds the new state, so skipping the redraw while scrolling or off
            // screen only delays what the row shows.
            if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE)
                return;
            int itemPosition = ((Integer) item_info_.get("pos")).intValue();
            if (itemPosition < mListView.getFirstVisiblePosition()
                    || itemPosition > mListView.getLastVisiblePosition())
                return;

            View v = mListView.getChildAt(
                    itemPosition - mListView.getFirstVisiblePosition())
                    .findViewById(R.id.shared_item_status);
            mListView.getAdapter().getView(itemPosition, v, mListView);

            v = mListView.getChildAt(
                    itemPosition - mListView.getFirstVisiblePosition())
                    .findViewById(R.id.downscale);
            mListView.getAdapter().getView(itemPosition, v, mListView);

            v = mListView.getChildAt(
                    itemPosition - mListView.getFirstVisiblePosition())
                    .findViewById(R.id.control_btn);
            mListView.getAdapter().getView(itemPosition, v, mListView);

            v = mListView.getChildAt(
                    itemPosition - mListView.getFirstVisiblePosition())
                    .findViewById(R.id.upload_progress);
            mListView.getAdapter().getView(itemPosition, v, mListView);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Retries the device lookup when the loader thread's attempt failed.
                if (devObjForCurrentSystem.isEmpty()) {
                    devObjForCurrentSystem = appContext
                            .getUserDeviceObj(mContext);
                }
                String liveTs = appContext.getLiveMediaUrl(
                        devObjForCurrentSystem, false);
                Log.d(TAG,
                        "Downscale="
                                + item_info_.get("downscale").toString());

                int status;
                // A missing streamer or a nonzero status from postInitFileStreamer skips
                // streaming, and the task ends as cancelled.
                if (streamer_ != null
                        && (status = streamer_.postInitFileStreamer(liveTs,
                                downscale_)) == 0) {
                    // The streamer writes the input position and the progress into these arrays.
                    long[] position = { -1L };
                    long[] progress = { 0L };
                    // One frame is sent per iteration. Progress is published on every pass,
                    // including the last, before the status is checked.
                    while (!isCancelled()) {
                        status = streamer_
                                .sendFrameThroughFileStreamer(position, progress);
                        publishProgress(position[0], progress[0]);
                        if (status != 0)
                            break;
                    }
                    // -2 ends the upload normally, anything else counts as cancelled
                    if (status != -2)
                        cancel(false);
                    else
                        streamer_.destroyFileStreamer();
                    return null;
                }
                cancel(false);
                return null;
            } catch (java.lang.InterruptedException e) {
                Log.d(TAG, "Interrupted");
                e.printStackTrace();
                cancel(false);
            } catch (Exception e) {
                if (e.getMessage() != null)
                    Log.e(TAG, e.getMessage());
                else
                    Log.e(TAG, "NULL Error Message");
                cancel(false);
            }

            return null;
        }

        /**
         * Runs on the UI thread. progress[0] is the streamer's position and progress[1] is the
         * value shown on the row's progress bar.
         */
        protected void onProgressUpdate(Long... progress) {
            super.onProgressUpdate(progress);
            last_pos_ = progress[0];

            item_info_.put("progress", progress[1].intValue());

            if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE)
                return;
            int itemPosition = ((Integer) item_info_.get("pos")).intValue();
            if (itemPosition < mListView.getFirstVisiblePosition()
                    || itemPosition > mListView.getLastVisiblePosition())
                return;
            View v = mListView.getChildAt(
                    itemPosition - mListView.getFirstVisiblePosition())
                    .findViewById(R.id.upload_progress);
            mListView.getAdapter().getView(itemPosition, v, mListView);
        }

        /**
         * Reached only after the normal end with status -2. The streamer was already destroyed
         * there, so its key is removed and onDestroy skips it. playable "no" keeps the button
         * disabled, and onNewIntent does not re-enable finished items.
         */
        protected void onPostExecute(Void res) {
            super.onPostExecute(res);
            item_info_.remove("streamer");

            item_info_.put("playing", android.R.drawable.ic_media_play);
            item_info_.put("status", "FINISHED");
            item_info_.put("playable", "no");
            item_info_.put("show_progress", "no");

            if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE)
                return;
            int itemPosition = ((Integer) item_info_.get("pos")).intValue();
            if (itemPosition < mListView.getFirstVisiblePosition()
                    || itemPosition > mListView.getLastVisiblePosition())
                return;
            View v = mListView.getChildAt(
                    itemPosition - mListView.getFirstVisiblePosition())
                    .findViewById(R.id.shared_item_status);
            mListView.getAdapter().getView(itemPosition, v, mListView);

            v = mListView.getChildAt(
                    itemPosition - mListView.getFirstVisiblePosition())
                    .findViewById(R.id.control_btn);
            mListView.getAdapter().getView(itemPosition, v, mListView);

            v = mListView.getChildAt(
                    itemPosition - mListView.getFirstVisiblePosition())
                    .findViewById(R.id.upload_progress);
            mListView.getAdapter().getView(itemPosition, v, mListView);
        }

        /**
         * Leaves the streamer in the map, so a later click can start a new task on it. It
         * re-enables the downscale toggle and records the last position. show_progress is not
         * reset, so the bar stays with its last value.
         */
        protected void onCancelled() {
            super.onCancelled();
            Log.d(TAG, "Cancel");

            item_info_.put("playing", android.R.drawable.ic_media_play);
            item_info_.put("scalable", "yes");
            item_info_.put("last_pos", last_pos_);
            item_info_.put("status", "CANCELLED");

            if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE)
                return;
            int itemPosition = ((Integer) item_info_.get("pos")).intValue();
            if (itemPosition < mListView.getFirstVisiblePosition()
                    || itemPosition > mListView.getLastVisiblePosition())
                return;
            View v = mListView.getChildAt(
                    itemPosition - mListView.getFirstVisiblePosition())
                    .findViewById(R.id.shared_item_status);
            mListView.getAdapter().getView(itemPosition, v, mListView);

            v = mListView.getChildAt(
                    itemPosition - mListView.getFirstVisiblePosition())
                    .findViewById(R.id.downscale);
            mListView.getAdapter().getView(itemPosition, v, mListView);

            v = mListView.getChildAt(
                    itemPosition - mListView.getFirstVisiblePosition())
                    .findViewById(R.id.control_btn);
            mListView.getAdapter().getView(itemPosition, v, mListView);
        }

        /**
         * The last input position the streamer reported through onProgressUpdate.
         */
        public long getLastPos() {
            return last_pos_;
        }

    };
}
