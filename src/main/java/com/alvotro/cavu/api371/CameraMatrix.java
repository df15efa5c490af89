/*
 * Shows a grid of camera snapshots for the current set. On resume it builds a SnapshotSet with one
 * cell per camera, binds it to the grid and starts a background thread that registers a
 * SnapshotObserver for each device, then re-registers them every TIMEREFRESH ms. Each JPEG that
 * arrives is decoded, scaled and stored in its cell. Snapshot changes post a message to a static
 * handler, which invalidates the grid while matrixRefresh is true. On pause it saves the set,
 * interrupts and joins the thread and detaches the observers. The menu switches sets, opens the
 * map or reloads the data in an AsyncTask, and any exception in a callback is logged and finishes
 * the activity.
 */
package com.alvotro.cavu.api371;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotro.AsynchResultObserver;
import com.alvotro.Result;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.ImageAdapter;
import com.alvotro.utl.OneDevInfo;
import com.alvotro.utl.SnapshotSet;
import com.alvotro.utl.SnapshotSetChangeObserver;
import com.alvotro.utl.SystemDbAdapter;
import com.alvotro.utl.Utl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CameraMatrix extends Activity implements SnapshotSetChangeObserver {

	/**
	 * Column widths in dp. The tablet value is also the pixel height that SnapshotObserver scales
	 * each snapshot to.
	 */
	private static final int GRIDCOLUMNFORPHONE = 90;
	private static final int GRIDCOLUMNFORTABLET = 140;
	private static final String TAG = "CameraMatrix";
	/**
	 * Pause between passes of the background loop that re-registers the observers.
	 */
	private static final long TIMEREFRESH = 5000; //msecond to update all pictures list

	// list of menu entries
	private static final int SELECTSET = Menu.FIRST;
	private static final int SELECTMAP = Menu.FIRST + 1;
	private static final int UPDATE = Menu.FIRST + 2;
	/**
	 * Id of the item that shows the set name; choosing it opens the set list, the same as
	 * SELECTSET.
	 */
	private static final int TITLE = Menu.FIRST - 1;

	private GlobalAppContext appContext;
	private CameraMatrix mContext;
	private ProgressDialog waitToLoad;

	private ArrayList<OneDevInfo> currentCamList;
	private SnapshotSet snapshots;
	/**
	 * Static so the static handler can reach the grid. The grid holds its activity, so onDestroy
	 * lets it go.
	 */
	private static GridView gridview;

	private List<String> devlist;
	private int databaseSystemId;
	/**
	 * Set descriptor read from the database on resume, replaced by a set choice or a reload, and
	 * written back in pauseActivity.
	 */
	private String currentSetObj;
	/**
	 * Redraw gate for onSnapshotSetChange. It starts false, the background loop sets it true after
	 * each pass, opening the set dialog clears it and cancelling the dialog sets it again. It is
	 * volatile because the background thread writes it.
	 */
	private volatile boolean matrixRefresh;

	private Thread background;
	private Menu myMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			createActivity();
		}catch (Exception e) {
			ShowErrorAndFinish(e, "Error in OnCreate");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e(TAG, "onNewIntent");
		try {
			// Only stores the intent. databaseSystemId is read in createActivity, so a new intent
			// does not change it.
			setIntent(intent);
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onNewIntent");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG,"onResume");
		try {
			resumeActivity();
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onResume");
		}
		// The loading dialog from onCreate, GoToMap or a set choice is dismissed after the resume
		// work, even if that work failed.
		if (waitToLoad != null && waitToLoad.isShowing())
			waitToLoad.dismiss();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "onPause");
		try{
			pauseActivity();
		}catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onPause");
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static grid only if it belongs to this instance, because the set dialog and a
		// reload start new CameraMatrix instances that may already have replaced it.
		if (gridview != null && gridview.getContext() == this)
			gridview = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.emptymenu, menu);
			menu.add(Menu.NONE, SELECTSET, 1, getString(R.string.select_set));
			menu.add(Menu.NONE, SELECTMAP, 2, getString(R.string.map));
			menu.add(Menu.NONE, UPDATE, 3, getString(R.string.reload));
			menu.add(0, TITLE, 0, getString(R.string.set)+" : "+appContext.getCurrentSetName()).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			myMenu = menu;
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onCreateOptionsMenu");
		}
		return true;
	}

	// Menu item click
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case TITLE:
			case SELECTSET:
				selectSetFromList();
				break;
			case SELECTMAP:
				GoToMap();
				break;
			case UPDATE:
				updateData();
				break;
			}
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in onCreateOptionsMenu");
		}
		// The superclass result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		super.finish();
	}

	private void createActivity(){
		myMenu = null;

		ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        Bitmap iconBitmap = BitmapFactory.decodeFile(getFilesDir().toString() + "/logo.png");
        if(iconBitmap!=null) actionBar.setIcon(new BitmapDrawable(getResources(), iconBitmap));
        actionBar.show();

		mContext = this;
		Intent intent = getIntent();
		// Defaults to 0 when the intent carries no such extra.
		databaseSystemId = intent.getIntExtra("databaseSysID", 0);
		waitToLoad = ProgressDialog.show(mContext, "", getString(R.string.loading), true);
		setContentView(R.layout.set_img_grid);
		gridview = (GridView) findViewById(R.id.gridview);

		// The column width depends on the device class and is converted from dp to pixels.
		if(Utl.isTabletDevice(mContext))
			gridview.setColumnWidth(Utl.convertDpToPixel(mContext, GRIDCOLUMNFORTABLET));
		else
			gridview.setColumnWidth(Utl.convertDpToPixel(mContext, GRIDCOLUMNFORPHONE));
	}

	private void resumeActivity() throws Exception{
		// Fetched again on every resume. A null context or a null getMc throws below, and the
		// catch in onResume then finishes the activity.
		appContext = GlobalAppContext.getInstance();
		if(appContext!=null && appContext.getMc()!=null)
		{
			RefreshCamMatrix();

			background = new Thread(new Runnable() {
				public void run() {
					try{
						// The first pass registers the observers with update false. Each later
						// pass re-registers them with update true.
						createUpdateBitmapArray(false);

						// The loop ends after pauseActivity interrupts, either when the sleep
						// throws or when the flag is seen at the next check.
						while(!Thread.currentThread().isInterrupted()){
							try {
								createUpdateBitmapArray(true);
								// Redraws are only posted after the first pass inside the loop,
								// because matrixRefresh starts out false.
								matrixRefresh = true;
								Thread.sleep(TIMEREFRESH);
						     } catch (InterruptedException e) {
						    	 break;
						     }
						}
					}catch (Exception e) {
						// Reached off the main thread, so finish() is called from the background
						// thread here.
						ShowErrorAndFinish(e, "thread run exception with null message");
					}
				}
			});
			background.start();
		}
		else throw new Exception("Null content after resume");
	}

	private void RefreshCamMatrix(){
		SystemDbAdapter dbAdapter = new SystemDbAdapter(mContext);
		dbAdapter.open();
		currentSetObj = dbAdapter.getSystemSavedSet(databaseSystemId);
		dbAdapter.close();
		currentCamList = (ArrayList<OneDevInfo>) appContext.getCamerasListForCurrentSet();
		devlist = appContext.getCamerasListObjForCurentSet();
		// One cell per camera in the current set. Registering as observer routes changes to
		// onSnapshotSetChange.
		snapshots = new SnapshotSet(currentCamList.size(), mContext);
		snapshots.addSnapshotSetObserver(this);

		if(snapshots.getList().size()==0){
			TextView emptytext = (TextView) findViewById(R.id.emptyset);
			emptytext.setText("Empty Set");
		}

		gridview.setAdapter(new ImageAdapter(this,snapshots,currentCamList));

		// myMenu is null until the options menu exists. In that case onCreateOptionsMenu sets the
		// title itself.
		if (myMenu!=null) {
			myMenu.getItem(0).setTitle(getString(R.string.set)+" : "+appContext.getCurrentSetName());
		}
	}

	private void pauseActivity(){
		SystemDbAdapter dbAdapter = new SystemDbAdapter(mContext);
		dbAdapter.open();
		// The set is saved to the database and the app context before the refresh thread is
		// stopped.
		dbAdapter.updateSystemSet(databaseSystemId, currentSetObj);
		dbAdapter.close();
		appContext.setCurrentSetObj(currentSetObj);

		if(background!=null)
		{
			background.interrupt();
			try {
				// Waits until the thread has exited. The finally block detaches the observers even
				// if the join is interrupted.
				background.join();
			} catch (InterruptedException e) {
				Log.e(TAG,e.getMessage());
			} finally {
				snapshots.clearSnapshotSetObservers();
			}
			background = null;
		}
	}

	private void updateData(){
		new LongOperation().execute();
	}

	private void GoToMap(){

		try {
			waitToLoad.show();
			Intent goToViewer = new Intent(mContext, GeoViewer.class);
			Bundle b = new Bundle();
			b.putBoolean("allcam", false);
			goToViewer.putExtras(b);
			startActivity(goToViewer);
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Can't open a Map");
		}
	}

	/**
	 * The cell index is the device's position in devlist, so the nth device's snapshot goes to
	 * cell n.
	 */
	private void createUpdateBitmapArray(Boolean update) throws InterruptedException{
		int i = 0;
		for (String device : devlist) {
			SnapshotObserver camObserver = new SnapshotObserver(update,i);
			appContext.getSnapshotAssyncResult(device).setObserver(camObserver);
			i++;
		}
	}

	private void selectSetFromList(){
		// Grid redraws stop while the dialog is open. Cancelling turns them back on, and choosing
		// an item starts a new CameraMatrix.
		matrixRefresh = false;
		int i=0;
		final ArrayList<String> setNameList = new ArrayList<String>();
		final ArrayList<String> sObjList = new ArrayList<String>();
		// The two lists are filled in step, so the clicked index picks the set object that matches
		// the shown name.
		for (Map.Entry<String, String>entry : appContext.getOrderedSetsListForCurrentRole().entrySet()) {
			setNameList.add(i, entry.getKey());
			sObjList.add(i, entry.getValue());
			i++;
		}
		CharSequence[] css = Utl.convertStrToCharSequence(setNameList);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getString(R.string.select_set)+" : ");
		builder.setItems(css, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				try{
					waitToLoad.show();
					Intent i = new Intent(mContext, CameraMatrix.class);
					i.putExtra("updateData", false);
					// Stored before startActivity, so that pauseActivity saves the chosen set to
					// the database and the app context.
					currentSetObj = sObjList.get(item);
					startActivity(i);
					dialog.dismiss();
				}catch (Exception e) {
					dialog.dismiss();
					ShowErrorAndFinish(e,"Error to select from the set list");
				}
				if (waitToLoad != null && waitToLoad.isShowing())
					waitToLoad.dismiss();
	    	}
		});
		AlertDialog alert = builder.create();
		alert.setCancelable(true);
		alert.setCanceledOnTouchOutside(true);
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				matrixRefresh=true;
			}
		});
		alert.show();
	}

	@Override
	public void onSnapshotSetChange() {
		// Posts through the handler, so the grid is invalidated on the handler's thread rather
		// than on the thread that reported the change.
		if(matrixRefresh){
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putBoolean("arrayCreated", matrixRefresh);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	// Redraws the grid when a snapshot change is posted
	private static Handler handler = new Handler() {
         public void handleMessage(Message msg) {
        	 Bundle b = msg.getData();
        	 boolean arrayCreated = b.getBoolean("arrayCreated");
        	 if (arrayCreated) {
	        	 if(gridview!=null) gridview.invalidateViews();
        	 }
        }
	};

	private void ShowErrorAndFinish(Exception e, String errorString){
		if (waitToLoad != null && waitToLoad.isShowing())
			waitToLoad.dismiss();
		// Logs the exception's message, or the caller's text when that message is null.
		if (e.getMessage() != null) Log.e(TAG, e.getMessage());
		else
			Log.e(TAG, errorString);
		finish();
	}

	private class SnapshotObserver implements AsynchResultObserver<byte[]>{

		private int cellNo;

		SnapshotObserver(Boolean refreshing, int cellIndex){
			cellNo = cellIndex;
		}

		public void update(Result<byte[]> jpgSnapshot) {
			// Ignores snapshots for cell indexes beyond the current set and results with a nonzero
			// error.
			if(cellNo<snapshots.getList().size() && jpgSnapshot.error == 0)
				try {
					Bitmap bitmap = BitmapFactory.decodeByteArray(jpgSnapshot.value, 0, jpgSnapshot.value.length);
					// Keeps the aspect ratio at a height of 140: a 640x480 JPEG gives 640*140/480
					// = 186 pixels wide, truncated by integer division.
					int width = bitmap.getWidth() * GRIDCOLUMNFORTABLET / bitmap.getHeight();
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, GRIDCOLUMNFORTABLET, false);
					snapshots.setBitmap(scaledBitmap, cellNo);
				} catch (Exception e) {
					// Bytes that fail to decode give a null bitmap, so the exception is logged and
					// the cell keeps its previous image.
					if(e.getMessage()!=null) Log.e(TAG,e.getMessage());
					else Log.e(TAG,"exception with the null message");
				}
		}
	}

	/**
	 * Rebuilds the main data list off the UI thread, then starts a fresh CameraMatrix with the new
	 * set and the same database id. A toast reports failure.
	 */
	private class LongOperation extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(mContext);
			pd.setMessage(getString(R.string.loading));
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				String roleObj = appContext.getCurrentRoleObj();
				// The rebuilt set replaces currentSetObj, which pauseActivity then saves.
				currentSetObj = appContext.createMainDataList(currentSetObj,roleObj);

				String role= appContext.getCurrentRoleObj();
				Intent i = new Intent(mContext, CameraMatrix.class);
				Bundle b = new Bundle();
				b.putString("role", role);
				b.putInt("databaseSysID", databaseSystemId);
				b.putString("currentSetObj", currentSetObj);
				b.putBoolean("updateData", true);
				i.putExtras(b);
				startActivity(i);
			}catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The result is false only when doInBackground caught an exception.
			if(result!=true)
				Toast.makeText(mContext, getString(R.string.can_not_update_camera_list), Toast.LENGTH_SHORT).show();
			if (pd != null)
				pd.dismiss();
		}
	}
}
