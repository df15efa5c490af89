/*
 * Activity that shows a grid of entry points (camera matrix, event log, map) for one system, with
 * options-menu toggles for event-log notifications, auto upload, Wi-Fi-only upload and
 * downscaling. The toggle states sit in static fields mirrored in the "prefs" shared preferences.
 * Resume reloads them and pushes the upload settings into the VideoObserver. Pause writes them
 * back and saves the current role and set to the system database. createActivity must run first,
 * because it sets mPrefs, videoObserver and the progress dialog that later steps use. Any
 * exception from a lifecycle step or toggle ends in ShowErrorAndFinish, which logs it and closes
 * the screen.
 */
package com.alvotro.cavu.api371;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alvotro.cavu.elog.ELogAutoPollingDataProvider;
import com.alvotro.cavu.elog.IELogDataProvider;
import com.alvotro.cavu.elog.IELogDataProviderContext;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.SystemDbAdapter;
import com.alvotro.utl.TransitImgAdp;
import com.alvotro.utl.Utl;
import com.alvotro.utl.VideoObserver;

import java.util.ArrayList;
import java.util.List;

public class TransitSelector extends Activity implements IELogDataProviderContext {
	private static final String TAG = "TransitSelector";
	/**
	 * Grid entries in display order; the click handler matches a tapped cell by its label text
	 * against these same constants.
	 */
	private String[] aryStrings = { Utl.MATRIX, Utl.ELOG, Utl.MAP };
	/**
	 * Ids of the menu items added in code.
	 */
	private static final int EVENTUPDATE=4;
	private static final int AUTOUPLOAD=5;
	private static final int WIFIUPLOAD=6;
	private static final int DOWNSCALE=7;
	/**
	 * Not an id but a position: getItem(ROLEINFO) is the first item of the inflated menu, whose
	 * title shows the role.
	 */
	private static final int ROLEINFO=0;
	/**
	 * Static, so it holds the last created instance. Dialogs, intents and the database adapter are
	 * built from it.
	 */
	private static TransitSelector mContext;
	private static SharedPreferences mPrefs; 
	private ArrayList<String> choises;
	private GridView gridView;
	private Menu myMenu;
	private GlobalAppContext appContext;
	private String currentSetObj;
	private String currentRoleId="";
	private int databaseSystemId;
	  
	/**
	 * Static flags shared by every instance; resumeActivity overwrites them from preferences.
	 */
	private static boolean isNotification = false;
	private static boolean isAutoUpload = false;
	private static boolean isUploadOnWiFiOnly = false;
	private static boolean isNeedToDownscale = false;
	private VideoObserver videoObserver;
	private ProgressDialog waitToLoad;
	/**
	 * Volatile so that a provider replaced or cleared on one thread is seen by others reading it
	 * through getELogDataProvider.
	 */
	volatile IELogDataProvider elogDataProvider;
	
	public static TransitSelector getInstance() { return mContext; }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			ActivityManager manager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
			// Only logs up to ten running tasks whose root activity is in this package; nothing
			// else depends on it.
			List<ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(10);
			for (ActivityManager.RunningTaskInfo info : list) {
				if ( info.baseActivity.flattenToShortString().startsWith("com.alvotro.cavu.api371") ) {
					Log.d(TAG, "------------------");
					Log.d(TAG, "Count: "+info.numActivities);
					Log.d(TAG, "Root: "+info.baseActivity.flattenToShortString());
					Log.d(TAG, "Top: "+info.topActivity.flattenToShortString());
				}
			}
			createActivity();
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Error in OnCreate");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			resumeActivity();
			// When the launching intent carries requestCode DOWNSCALE, the first resume opens
			// UploadManager and drops the extra, so a return from there stays on this screen.
			// NO_HISTORY keeps that screen off the back stack.
			if ( getIntent().getIntExtra("requestCode", 0) == DOWNSCALE ) {
				Intent newIntent = new Intent(mContext, UploadManager.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
						.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(newIntent);
				getIntent().removeExtra("requestCode");
			}
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Can't resume a screen");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			pauseActivity();
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Can't make a pause");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy()");
		// Registered by createActivity or the toggle; the next instance registers its own. It is
		// null when onCreate failed before making it.
		if (videoObserver != null)
			unregisterVideoObserver();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.main, menu);
			
			// Runs each time the menu is built, so a stored "on" starts a new provider then.
			isNotification = mPrefs.getBoolean("elognotifications", false);

			MenuItem mMenuItem = menu.add(0, EVENTUPDATE, menu.size(), getString(R.string.events_notifications));
			mMenuItem.setCheckable(true);
			mMenuItem.setChecked(isNotification);
			if (isNotification) {
				Log.d(TAG, "isNotification==ON, let's schedule alarm...");
				startProvideData();
			}
			mMenuItem = menu.add(0, AUTOUPLOAD, menu.size(), getString(R.string.menu_auto_upload));
			mMenuItem.setCheckable(true);
			mMenuItem.setChecked(mPrefs.getBoolean("autoupload", false));
			mMenuItem = menu.add(0, WIFIUPLOAD, menu.size(), getString(R.string.menu_upload_on_wifi_only));
			mMenuItem.setCheckable(true);
			mMenuItem.setChecked(mPrefs.getBoolean("uploadonwifionly", false));
			mMenuItem = menu.add(0, DOWNSCALE, menu.size(), getString(R.string.menu_downscale));
			mMenuItem.setCheckable(true);
			mMenuItem.setChecked(mPrefs.getBoolean("needdownscale", false));
			
			// Assumes the first item of R.menu.main is the role entry.
			menu.getItem(ROLEINFO).setTitle(getString(R.string.role)+" : "+appContext.getCurrentRoleName());
			myMenu = menu;
		} catch (Exception e) {
			ShowErrorAndFinish(e, "Can't create an Options Menu");
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if ( menu != null ) {
			MenuItem mMenuItem = menu.findItem(EVENTUPDATE);
			isNotification = mPrefs.getBoolean("elognotifications", false);
			// Re-reads the stored flag on every open, so the checkmark follows the preference
			// rather than older menu state.
			if ( mMenuItem.isChecked() != isNotification ) {
				mMenuItem.setChecked(isNotification);
			}
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if ( id == EVENTUPDATE ) {
			try {
				item.setChecked(!item.isChecked());
				// The flag still holds the old state here, so off starts the provider and on stops
				// it, and only then is the flag flipped.
				if (!isNotification) {
					startProvideData();
				} else {
					stopProvideData();
				}
				isNotification = !isNotification;
				// Stored at once, because opening the menu again re-reads the stored value.
				mPrefs.edit().putBoolean("elognotifications", isNotification).commit();
			} catch (Exception e) {
				ShowErrorAndFinish(e, "Can't switch on/off the eventlog notifications");
			}
		} else if ( id == AUTOUPLOAD ) {
			try {
				item.setChecked(!item.isChecked());
				// Unlike notifications, this and the next two flags reach preferences only in
				// pauseActivity.
				isAutoUpload = !isAutoUpload;
				if (isAutoUpload) {
					registerVideoObserver();
				} else {
					unregisterVideoObserver();
				}
			} catch (Exception e) {
				ShowErrorAndFinish(e, "Can't switch on/off an auto upload functionality");
			}
		} else if ( id == WIFIUPLOAD ) {
			try {
				item.setChecked(!item.isChecked());
				isUploadOnWiFiOnly = !isUploadOnWiFiOnly;
				// Needs videoObserver from createActivity; if it is null, the exception closes the
				// screen.
				videoObserver.setUploadOnWiFiOnly(isUploadOnWiFiOnly);
			} catch (Exception e) {
				ShowErrorAndFinish(e, "Can't switch on/off uploading only on WiFi");
			}
		} else if ( id == DOWNSCALE ) {
			try {
				item.setChecked(!item.isChecked());
				isNeedToDownscale = !isNeedToDownscale;
				videoObserver.setDownscale(isNeedToDownscale);
			} catch (Exception e) {
				ShowErrorAndFinish(e, "Can't switch on/off uploading only on WiFi");
			}
		} else if ( id == R.id.info ) {
			try {
				showGeneralInfo(); 
			} catch (Exception e) {
				ShowErrorAndFinish(e, "Can't show the info");
			}
		} else if ( id == R.id.role ) {
			try {
				selectRoleFromList();
			} catch (Exception e) {
				ShowErrorAndFinish(e, "Can't change the role");
			}
		} else if ( id == R.id.system ) {
			// Finishing returns to whichever screen started this one.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private void createActivity() {
		ActionBar bar = getActionBar();
		// Hidden while loading; resumeActivity shows it again.
		bar.hide();
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		Log.d(TAG, "logo path: "+ getFilesDir().toString()+"/logo.png");
		// decodeFile returns null when the file is missing or undecodable, and then the default
		// icon stays.
		Bitmap bmImg = BitmapFactory.decodeFile(getFilesDir().toString()+"/logo.png");
		if ( bmImg != null )
			bar.setIcon(new BitmapDrawable(getResources(), bmImg));

		setContentView(R.layout.transit_selector);

		// Must be set before the dialog and preference calls below, which use it.
		mContext = this;
		waitToLoad = ProgressDialog.show(mContext, "", getString(R.string.loading), true);
		waitToLoad.show();

		// Defaults to 0 when the intent has no system id.
		databaseSystemId = getIntent().getIntExtra("databaseSysID", 0);
		mPrefs = mContext.getSharedPreferences("prefs", MODE_PRIVATE);
		videoObserver = new VideoObserver(mContext);
		// Auto upload stored as on watches the media store from the start, as the toggle does.
		if (mPrefs.getBoolean("autoupload", false))
			registerVideoObserver();
	}
	
	private void resumeActivity() throws Exception {
		appContext = GlobalAppContext.getInstance();
		// Throwing here sends onResume to ShowErrorAndFinish, so the screen closes without global
		// data.
		if ( appContext == null  ||  appContext.getMc() == null ) {
			throw new Exception("Null context after resume");
		}

		isNotification = mPrefs.getBoolean("elognotifications", false);
		isAutoUpload = mPrefs.getBoolean("autoupload", false);
		isUploadOnWiFiOnly = mPrefs.getBoolean("uploadonwifionly", false);
		isNeedToDownscale = mPrefs.getBoolean("needdownscale", false);
		// Pushes the reloaded upload settings into the observer on every resume.
		videoObserver.setUploadOnWiFiOnly(isUploadOnWiFiOnly);
		videoObserver.setDownscale(isNeedToDownscale);

		SystemDbAdapter dbConn = new SystemDbAdapter(mContext);
		dbConn.open();
		// The saved set and role are kept in fields so that pauseActivity writes them back,
		// including a role changed in between.
		currentSetObj = dbConn.getSystemSavedSet(databaseSystemId);
		currentRoleId = dbConn.getSystemSavedRole(databaseSystemId);

		gridView = (GridView) findViewById(R.id.gridview_transit);
		createGridviewAdapter();

		dbConn.close();

		if (myMenu != null)
			myMenu.getItem(ROLEINFO).setTitle(getString(R.string.role)+" : "+appContext.getCurrentRoleName());

		// Only stops the provider. Starting it for a stored "on" happens in onCreateOptionsMenu.
		if (!isNotification) {
			stopProvideData();
		}
		getActionBar().show();
		// Closes the wait dialog from createActivity or from a grid tap that opened another
		// screen.
		if (waitToLoad != null) 
			waitToLoad.dismiss();
	}

	private void showGeneralInfo() {
		String ver="";
		try {
			ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			Log.i(TAG, "Version Name: v" + ver);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Exception Version Name: " + e.getLocalizedMessage());
		}
		Dialog dlgInfo = new Dialog(mContext);
		dlgInfo.setContentView(R.layout.info_dialog);
		dlgInfo.setTitle(getString(R.string.app_name)+(ver.isEmpty()?"":(" v"+ver)));
	    TextView text = (TextView) dlgInfo.findViewById(R.id.info_system);
	    text.setText(appContext.getHost());
	    text = (TextView) dlgInfo.findViewById(R.id.info_user);
		SystemDbAdapter dbConn = new SystemDbAdapter(mContext);
		dbConn.open();
	    text.setText(dbConn.getSystemUserName(databaseSystemId));
		dbConn.close();
		dlgInfo.show();
	}

	private void pauseActivity() {
		// Commits synchronously, so the values are stored before the pause returns.
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("elognotifications", isNotification);
		editor.putBoolean("autoupload", isAutoUpload);
		editor.putBoolean("uploadonwifionly", isUploadOnWiFiOnly);
		editor.putBoolean("needdownscale", isNeedToDownscale);
		editor.commit();

		SystemDbAdapter dbConn = new SystemDbAdapter(mContext);
		dbConn.open();
		dbConn.updateSystemRole(databaseSystemId, currentRoleId);
		dbConn.updateSystemSet(databaseSystemId, currentSetObj);
		dbConn.close();
		// The set id, possibly replaced by a role change, is handed back to the global context.
		appContext.setCurrentSetObj(currentSetObj); 
		waitToLoad.dismiss();
	}

	private void createGridviewAdapter() {
		choises = createArrayList(aryStrings);
		TransitImgAdp tia = new TransitImgAdp(this, choises);
		gridView.setAdapter(tia);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

				// The action is picked by the label text of the tapped cell, not by its position.
				TextView findV = (TextView) view.findViewById(R.id.transit_label);
				String strFrmTV = (String) findV.getText();

				if (strFrmTV.compareTo(Utl.MATRIX) == 0) {
					// Shown before the new screen starts; the next pause or resume dismisses it.
					waitToLoad.show();
					Bundle bundle = new Bundle();
					bundle.putInt("databaseSysID", databaseSystemId);
					startActivity(new Intent(mContext, CameraMatrix.class).putExtras(bundle));
				} 
				else if (strFrmTV.compareTo(Utl.MAP) == 0
						|| strFrmTV.compareTo(Utl.STREAM) == 0) {
					// no screen is opened for these items
				} 
				else if (strFrmTV.compareTo(Utl.ELOG) == 0) {
					waitToLoad.show();
					Intent newIntent = new Intent(mContext, EventlogContainer.class);
					// This type string is all the event log screen is given, so it gets no system
					// id.
					newIntent.setType("all/set");
					startActivity(newIntent);
				}
			}
		});
	}
	
	private void startProvideData() {
		// Every call makes a new provider and replaces the field, which getELogDataProvider then
		// returns.
		elogDataProvider = new ELogAutoPollingDataProvider(null, mContext, true);
		elogDataProvider.setNotification(); 
	}

	private void stopProvideData() {
		// Null-safe, so calling it when notifications were never on does nothing. The notification
		// is cleared before the provider is closed.
		if (elogDataProvider != null) {
			elogDataProvider.clearNotification(); 
			elogDataProvider.close();
			elogDataProvider = null;
		}
	}
	
	private void registerVideoObserver() {
		try {
			// Registered on the application context with notifyForDescendants false, and
			// unregisterVideoObserver uses the same context. An IllegalStateException is
			// swallowed, so the toggle still changes.
			getApplicationContext().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, videoObserver);
			Log.i(TAG, "registered video content observer");
		} catch (IllegalStateException ise) {
		}
	}

	private void unregisterVideoObserver() {
		try {
			getApplicationContext().getContentResolver().unregisterContentObserver(videoObserver);
			Log.i(TAG, "unregistered video content observer");
		} catch (IllegalStateException ise) {
		}
	}

	private void selectRoleFromList() {
		final List<String> roles_list;
		final List<String> roles_ObjId;
		roles_list = appContext.getRolesNameList();
		roles_ObjId = appContext.getRolesObjList();
		// roles_list and roles_ObjId are read as parallel lists: the tapped index picks the name
		// from one and the id from the other.
		CharSequence[] dialogList = Utl.convertStrToCharSequence(roles_list); 
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getString(R.string.select_role)+" : ");
		builder.setItems(dialogList,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						waitToLoad.show();
						currentRoleId = roles_ObjId.get(which);
						try {
							final String current_role_name = roles_list.get(which);
			                // The set is rebuilt off the UI thread. Any failure is swallowed, so
			                // currentSetObj keeps its old value and the wait dialog is still
			                // dismissed.
			                new Thread(new Runnable() {
			                    public void run() {
									try {
										currentSetObj = appContext.createMainDataList(currentSetObj, currentRoleId);
									} catch (Exception e) {
									}
									waitToLoad.dismiss();
			                    }
			                }).start();

							// The role title changes at once, before the background rebuild ends.
							if (myMenu != null) {
								myMenu.getItem(ROLEINFO).setTitle(getString(R.string.role)+" : "+current_role_name);
							}
							dialog.dismiss();
						} catch (Exception e) {
							dialog.dismiss();
							ShowErrorAndFinish(e, "Can't change the role ");
						}
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Canceling without a choice closes any wait dialog that is still open.
				if (waitToLoad != null)
					waitToLoad.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.setCancelable(true);
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	/**
	 * Copies the array in order into a new list for the grid adapter.
	 */
	public ArrayList<String> createArrayList(String[] arySt) {
		ArrayList<String> arrayList = new ArrayList<String>();
		for (String str : arySt) {
			arrayList.add(str);
		}
		return arrayList;
	}

	@Override
	public IELogDataProvider getELogDataProvider() {
		return elogDataProvider;
	}

	private void ShowErrorAndFinish(Exception e, String alternative) {
		// Closes an open wait dialog first so it does not stay on screen after finish.
		if ( waitToLoad != null  &&  waitToLoad.isShowing() ) {
			waitToLoad.dismiss();
		}
		// Logs the exception message, or the given text when the message is null.
		if (e.getMessage() != null)
			Log.e(TAG, e.getMessage());
		else
			Log.e(TAG, alternative);
		finish();
	}

}
