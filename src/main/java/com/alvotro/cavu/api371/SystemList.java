/*
 * Lists saved systems from a local database, lets the user add, edit, delete or mark a default
 * through a sub-screen and a context menu, and connects to a tapped system. A tap reads that row's
 * address and credentials, then an AsyncTask fetches the server's logo and a banner page over
 * HTTPS, caches the logo in app storage and shows it in the action bar. If a banner was read, a
 * full-screen accept/decline dialog must be accepted before connecting; otherwise the connection
 * starts at once. The connection runs on a plain thread that fills the shared GlobalAppContext,
 * saves the returned role and set back to the database, and opens TransitSelector. A progress
 * dialog opened by the task stays up until that thread ends or the user declines.
 */
package com.alvotro.cavu.api371;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.SystemCursorAdapter;
import com.alvotro.utl.SystemDbAdapter;
import com.alvotro.utl.SystemListHelper;
import com.alvotro.utl.Utl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class SystemList extends ListActivity {

	/**
	 * These IDs serve as context-menu item IDs, as startActivityForResult request codes and as
	 * values of the "requestCode" extra; onActivityResult switches on ADD_SYSTEM_ID and
	 * EDIT_SYSTEM_ID to choose between insert and update.
	 */
	public static final int ADD_SYSTEM_ID = Menu.FIRST;
	public static final int MAKE_DEFAULT_ID = Menu.FIRST + 1;
	public static final int EDIT_SYSTEM_ID = Menu.FIRST + 2;
	public static final int DELETE_SYSTEM_ID = Menu.FIRST + 3;
	public static final int SELECT_SYSTEM = Menu.FIRST + 4;
	/**
	 * When the launching intent carries this request code and the list is empty, onResume opens
	 * the add screen.
	 */
	public static final int START_SELECT_SYSTEM = Menu.FIRST + 5;

	private SystemCursorAdapter systems;

	private SystemDbAdapter sysDbHelper;

	private Cursor systemCursor;

	/**
	 * Used two ways: appended to a system's address to download its logo, and reduced to its file
	 * name to find the cached copy in getFilesDir(), which onPostExecute writes as "logo.png".
	 */
	public static final String LOGO_PATH = "/sdi/global/img/logo.png";
	
	public static final String BANNERPHONE="/usr/banner-small.htm";
	public static final String BANNERIPAD="/usr/banner-large.htm";
	
	private SystemListHelper mSystemListHelper;
	/**
	 * Static, so every instance shares it; it is assigned in onCreate from the private "prefs"
	 * file, where the "currentSystemId" key is read.
	 */
	private static SharedPreferences mPrefs;

	private SystemList mContext;

	private int mRequestCode;
	/**
	 * Fallback when no "requestCode" extra is present, and the value onResume resets the request
	 * code to.
	 */
	public static final int DEFAULT = Menu.NONE;

	public int mCurrentSystemPosition;
	public int mCurrentSystemId;
	private ListView mListView;

	private static final String TAG = "SystemList";
	
	/**
	 * A tap connects only while the adapter's finish flag is true; a tap that arrives while it is
	 * false does nothing but set it back to true, so the next tap connects.
	 */
	AdapterView.OnItemClickListener onSystemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			if (systems.getFinishActivity()) {
				mSystemListHelper.updateCurrentSystemPosition(position);
				// The ID is read from preferences after the helper is given the tapped position;
				// -1, returned when the key is absent, skips the connection.
				int currentSystemId = mPrefs.getInt("currentSystemId", -1);
				if (currentSystemId != -1) {

					String name = (String) ((TextView) v.findViewById(R.id.name_tv))
							.getText();
					if (name.trim().length() == 0) {
						name = (String) ((TextView) v.findViewById(R.id.ip_address_tv))
								.getText();
					}

					try {
						// Lookup failures are only logged, with a fixed text when the exception
						// has no message; nothing is shown to the user here.
						tryToConnect(currentSystemId);
					} catch (Exception e1) {
						if (e1.getMessage() != null) {
							Log.e(TAG, e1.getMessage());
						}else {
							Log.e(TAG, "Exception");
						}
					}
				}
			} else {
				systems.setFinishActivity(true);
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
       
        // Logs tasks whose root activity is in this package, looking at no more than ten tasks;
        // the result only reaches the debug log and changes nothing on screen.
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(10);
        for(ActivityManager.RunningTaskInfo task : taskList){
        	if(task.baseActivity.flattenToShortString().startsWith("com.alvotro.cavu.api371")){
        		Log.d(TAG, "------------------");
        		Log.d(TAG, "Count: " + task.numActivities);
                Log.d(TAG, "Root: " + task.baseActivity.flattenToShortString());
                Log.d(TAG, "Top: " + task.topActivity.flattenToShortString());
        	}
        }

		setContentView(R.layout.system_list);
		mContext = this;

		mPrefs = mContext.getSharedPreferences("prefs",
				Context.MODE_PRIVATE);


		mCurrentSystemId = mPrefs.getInt("currentSystemId", -1);

		sysDbHelper = new SystemDbAdapter(this);

		mRequestCode = getIntent().getIntExtra("requestCode", DEFAULT);

		// The database is opened and closed without a query here; onResume reopens it before
		// fillData, so list queries run only after onResume.
		sysDbHelper.open();

		mListView = getListView();
		mSystemListHelper = new SystemListHelper(mListView);
		registerForContextMenu(mListView);

		sysDbHelper.close();
		
		ActionBar ab = getActionBar();
		
		// Show the custom action bar view together with the Home icon and title.
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
		
		// Only the file name of LOGO_PATH is used, so this loads the logo a previous connection
		// saved into app storage; with no cached file decodeFile returns null and the default icon
		// stays.
		File file = new File(LOGO_PATH);
		Log.d(TAG, "logo path: " + getFilesDir().toString() + "/" + file.getName() );
		Bitmap bmp = BitmapFactory.decodeFile(getFilesDir().toString() + "/" + file.getName());
		if (bmp != null) {
			ab.setIcon(new BitmapDrawable(getResources(), bmp));
		}
		
		ab.show();
	 
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent()");
		// Only the request code is taken from the new intent; onResume, which follows, can then
		// act on a new START_SELECT_SYSTEM.
		mRequestCode = intent.getIntExtra("requestCode", DEFAULT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The database must be open before fillData queries it, and the click listener is set
		// again on every resume.
		sysDbHelper.open();
		fillData();
		mListView.setOnItemClickListener(onSystemClick);

		// mRequestCode is reset here, so the add screen opens once per start in select mode and a
		// return from a cancelled add shows the empty list.
		if (mRequestCode == START_SELECT_SYSTEM
				&& mListView.getCount() == 0) {
			mRequestCode = DEFAULT;
			Intent openSystem;

			openSystem = new Intent(this, SystemAddEdit.class);
			Bundle extras = new Bundle();
			extras.putInt("requestCode", ADD_SYSTEM_ID);
			openSystem.putExtras(extras);
			startActivityForResult(openSystem, ADD_SYSTEM_ID);
		}
	}

	@Override
	protected void onDestroy() {
		// The cursor is closed before the database it came from.
		if (systemCursor != null) {
			systemCursor.close();
		}
		if (sysDbHelper != null) {
			sysDbHelper.close();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the UI thread because the task's constructor shows a progress dialog. Returns the
	 * stored name, or "" when no row matches curId and no task starts; the caller ignores the
	 * returned value.
	 */
	private String tryToConnect(final int curId) throws Exception {
		String ipaddr = "", username = "", password = "", sysName = "";
		Cursor sys = sysDbHelper.fetchSystem(curId);

		if (sys.moveToNext()) {
			sysName = sys.getString(sys.getColumnIndex("name"));
			ipaddr = sys.getString(sys.getColumnIndex("ipAddress"));
			username = sys.getString(sys.getColumnIndex("userName"));
			password = sys.getString(sys.getColumnIndex("password"));

			Log.e(curId + "  " + ipaddr, username);

			new RetreiveFeedTask(curId, sysName, ipaddr, username, password)
					.execute();
		}
		sys.close();

		return sysName;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Cancelled sub-screens change nothing. A blank or all-space name is replaced by the
		// address, so the list still shows a label for the row.
		if (resultCode == RESULT_OK) {

			Bundle extras = intent.getExtras();
			String name = intent.getStringExtra("name");
			String ipaddr = intent.getStringExtra("ipAddress");
			String username = intent.getStringExtra("userName");
			String password = intent.getStringExtra("password");

			if (name.trim().compareTo("") == 0)
				name = ipaddr;

			switch (requestCode) {

			case ADD_SYSTEM_ID:
				sysDbHelper.addSystem(name, ipaddr, username, password);
				break;

			case EDIT_SYSTEM_ID:
				// The row ID comes back in the edit screen's extras; -1 when absent.
				int rowId = extras.getInt("rowId", -1);
				sysDbHelper.updateSystem(rowId, name, ipaddr, username,
						password);
				break;
			}

			// Reloads with a fresh cursor and adapter so the added or edited row appears.
			fillData();
		}
		super.onActivityResult(requestCode, resultCode, intent);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The order arguments 1 to 3 fix the menu order as make default, edit, delete.
		menu.add(0, MAKE_DEFAULT_ID, 1, getString(R.string.make_default));
		menu.add(0, EDIT_SYSTEM_ID, 2, getString(R.string.edit_system));
		menu.add(0, DELETE_SYSTEM_ID, 3, getString(R.string.delete_system));

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The adapter item is cast to a Cursor and, for Edit, copied into extras by
		// createExtrasFromCursor.
		Cursor c = (Cursor) mListView.getAdapter().getItem(info.position);
		switch (item.getItemId()) {
		case MAKE_DEFAULT_ID:
			mSystemListHelper.updateDefaultSystemPosition(info.position);
			break;
		case EDIT_SYSTEM_ID: {
			Bundle extras = createExtrasFromCursor(c);

			Intent openSystem = new Intent(this, SystemAddEdit.class)
					.putExtras(extras);
			openSystem.putExtra("requestCode", 2);
			startActivityForResult(openSystem, EDIT_SYSTEM_ID);
		}

			break;
		case DELETE_SYSTEM_ID: {
			sysDbHelper.open();
			// Deletes by the row ID the list reports for the pressed item, then refreshes the
			// helper and reloads the list.
			sysDbHelper.deleteSystem(info.id);

			mSystemListHelper.update();
			fillData();
		}
			break;
		}

		return super.onContextItemSelected(item);
	}

	private void fillData() {
		// Each call replaces the cursor and adapter; startManagingCursor ties the new cursor to
		// the activity's lifecycle.
		systemCursor = sysDbHelper.fetchAllSystems();

		startManagingCursor(systemCursor);

		// Columns and view IDs pair by index: "name" fills name_tv and "ipAddress" fills
		// ip_address_tv.
		String[] from = new String[] { "name", "ipAddress" };
		int[] to = new int[] { R.id.name_tv, R.id.ip_address_tv };

		systems = new SystemCursorAdapter(this, R.layout.system_list_row,
				systemCursor, from, to, mSystemListHelper);

		this.setListAdapter(systems);

	}

	public Bundle createExtrasFromCursor(Cursor c) {
		// Copies the row into the same extra keys onActivityResult reads back, with "_id" as
		// "rowId", so an edit updates the same row.
		Bundle extras = new Bundle();
		extras.putInt("rowId",
				c.getInt(c.getColumnIndex("_id")));
		extras.putString("name",
				c.getString(c.getColumnIndex("name")));
		extras.putString("ipAddress",
				c.getString(c.getColumnIndex("ipAddress")));
		extras.putString("userName",
				c.getString(c.getColumnIndex("userName")));
		extras.putString("password",
				c.getString(c.getColumnIndex("password")));

		return extras;
	}

	public void onViewClick(View view) {
		// Only the add button starts a sub-screen; the list-item case and the default case only
		// show toasts, the default one also saying whether the ID equals -1.
		switch (view.getId()) {

		case R.id.add_system_button:
			Intent openSystem = new Intent(this, SystemAddEdit.class);
			Bundle extras = new Bundle();
			extras.putInt("requestCode", ADD_SYSTEM_ID);
			openSystem.putExtras(extras);
			startActivityForResult(openSystem, ADD_SYSTEM_ID);
			break;
		case R.id.system_list_item:
			Toast.makeText(SystemList.this,
					"List item clicked (not radio button)", Toast.LENGTH_SHORT)
					.show();
			break;
		default:
			Toast.makeText(this,
					"No id matched " + (view.getId() == -1) + " "
							+ view.getId(), Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * Inner class that reads the outer activity's context, database helper and request code. Its
	 * result is true only when the banner page was read to its end.
	 */
	class RetreiveFeedTask extends AsyncTask<String, Void, Boolean> {
		private GlobalAppContext appContext;

		private String ipaddr, username, password, sysName;
		private Short port;
		private int curId;

		
		private ProgressDialog pd;
		private String bannerText="";
		private Bitmap logo;

		public RetreiveFeedTask(int curId, String sysName, String ipaddr,
				String username, String password) {
			this.ipaddr = ipaddr;
			this.username = username;
			this.password = password;
			// The port is fixed at 443 and passed to setMc as a boxed Short.
			this.port = 443;
			this.curId = curId;
			this.sysName = sysName;
			appContext = GlobalAppContext.getInstance();
			// The dialog is shown before execute and can't be cancelled by the user; only the
			// decline button or the end of connectToSystem dismisses it.
			pd = new ProgressDialog(mContext);
			pd.setMessage(getString(R.string.loading));
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... adrs) {
			try
		   {
				URL thisUrl = new URL("https://"+ ipaddr + LOGO_PATH);
	            URLConnection conn = thisUrl.openConnection();
	            // Connect and read each wait up to 20 seconds. decodeStream returns null for data
	            // it can't decode, which onPostExecute treats like a failed download.
	            conn.setConnectTimeout(20000);
	            conn.setReadTimeout(20000);
				   

				InputStream logoStream = conn.getInputStream();
				logo = BitmapFactory.decodeStream(logoStream);
				logoStream.close();
				
		   } catch (Exception e) {
	        	  // A missing logo leaves logo null (onPostExecute uses the bundled one); the banner
	        	  // is still fetched.
	        	  if (e.getMessage() != null) {
								Log.e(TAG, e.getMessage());
							} }
			try
		   {
				// The banner is fetched even when the logo failed, since the two requests sit in
				// separate try blocks.
				String adrBanner ="https://"+ ipaddr;
				boolean isTablet=Utl.isTabletDevice(mContext);
				if (isTablet)
					adrBanner +=BANNERIPAD; 
				else 
					adrBanner +=BANNERPHONE;
				
				URL thisUrl = new URL(adrBanner);
	            HttpsURLConnection conn = (HttpsURLConnection) thisUrl.openConnection();
	            conn.setConnectTimeout(20000);
	            conn.setReadTimeout(20000);

	            // Any exception here returns false, so onPostExecute skips the banner dialog and
	            // connects directly.
	            return readStream(conn.getInputStream());
	            
		   } catch (Exception e) {
	            }
			return false; 
            
		}

		
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Falls back to the bundled logo, so logo is never null below.
			if(logo ==null)
			{
				Log.w(TAG, "Fail to download logo from server. Using default logo");
				logo = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_611_464);
			}
			
			getActionBar().setIcon(new BitmapDrawable(getResources(), logo));
			
			try {
				// Overwrites the cached logo.png in private app storage, which the next onCreate
				// puts in the action bar.
				FileOutputStream outStream = mContext.openFileOutput("logo.png", Context.MODE_PRIVATE);
				logo.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				outStream.close();
			} catch (Exception e) {
				Log.e("onPostExecute()", e.getMessage());
			}
			if (result) {
				// Not cancelable, so only the two buttons close it; the copied layout params are
				// set to fill both dimensions before show.
				final Dialog dialog = new Dialog(mContext, R.style.FullHeightDialog);
				dialog.setContentView(R.layout.banner_accept_decline);
				dialog.setCancelable(false);
				Window window = dialog.getWindow();
				WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
				wlp.copyFrom(window.getAttributes());
				wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
				wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
				
				TextView systemName = (TextView) dialog.findViewById(R.id.systemName);
				// The title shows the address, not the stored system name.
				systemName.setText(getString(R.string.connect_to_the_) + ipaddr);

				TextView bannerTextView = (TextView) dialog.findViewById(R.id.textLayout);
				// The banner is rendered as HTML, so markup in the fetched page becomes styled
				// text.
				bannerTextView.setText(Html.fromHtml(bannerText));

				// * bind button onClick handlers
				Button acceptBtn = (Button) dialog.findViewById(R.id.acceptBtn);
				Button declineBtn = (Button) dialog.findViewById(R.id.declineBtn);

				acceptBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						connectToSystem();
					}
				});

				declineBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Decline must dismiss the progress dialog itself, because
						// connectToSystem, which would do it, never runs on this path.
						if (null != pd)
							if (pd.isShowing())
								pd.dismiss();
						Toast.makeText(mContext, "You are not allowed to use " + ipaddr, Toast.LENGTH_SHORT).show();
						dialog.cancel();
					}
				});

				// * restrict/expand dialog window size
				window.setAttributes(wlp);
				dialog.show();

			} else {
				connectToSystem();
			}
		}
		/**
		 * Appends each line after a "\n", so lines "A" and "B" give "\nA\nB". Returns true only
		 * when reading reaches the end of the stream; an empty page still returns true with
		 * bannerText "", which shows the dialog with no banner. An IOException returns false.
		 */
		private boolean readStream(InputStream is) {
	        BufferedReader reader = null;
	        try {
	            reader = new BufferedReader(new InputStreamReader(is));
	            String line = "";
	            while ((line = reader.readLine()) != null) {
	                bannerText = bannerText.concat("\n").concat(line);
	            }
	            return true;
	        } catch (IOException e) {
	        } finally {
	            // Closing the reader also closes the wrapped connection stream.
	            if (reader != null) {
	                try {
	                    reader.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	        return false;
	    }

		private void connectToSystem() {
			// Runs off the UI thread; the toast and the dialog dismissal are posted back with
			// runOnUiThread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String set = "";
					String role = "";
					try {
						// Connection settings go into the shared GlobalAppContext singleton before
						// this row's saved set and role are passed to createMainDataList.
						appContext.setMc(ipaddr, username, password, port, true, 15L);

						String curSet = sysDbHelper
								.getSystemSavedSet(curId);
						String curRole = sysDbHelper
								.getSystemSavedRole(curId);

						set = appContext.createMainDataList(curSet, curRole);
						role = appContext.getCurrentRoleObj();

						Bundle extras = new Bundle();
						extras.putInt("databaseSysID", curId);
						extras.putBoolean("updateData", true);
						extras.putString("role", role);
						extras.putString("set", set);
						// UploadManager's log in button asks, through requestCode, to be reopened after the login.
						extras.putInt("requestCode", mRequestCode);

						// The returned role and set are saved for curId, so the next connection to
						// this row starts from them.
						sysDbHelper.updateSystemRole(curId, role);
						sysDbHelper.updateSystemSet(curId, set);

						Intent openSystemSection = new Intent(mContext, TransitSelector.class).putExtras(extras);
					
						startActivity(openSystemSection);
						
					} catch (Exception e) {
						mContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext,
										getString(R.string.can_not_connect_to_the_system) + sysName,
										Toast.LENGTH_SHORT).show();
							}
						});
					} finally {
						// Runs on success and failure alike, so the progress dialog is always
						// dismissed once this thread ends.
						mContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (null != pd)
									if (pd.isShowing())
										pd.dismiss();
							}
						});
					}
				}
			}).start();
		}

	}
}
