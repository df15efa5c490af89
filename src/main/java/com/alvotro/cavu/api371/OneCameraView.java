/*
 * Shows one camera's video, either live or from the archive, by drawing frames from a MediaPlayer
 * onto a custom View inside the activity's layout. RefreshCamView reads the camera id, name, mode,
 * credentials and archive interval from the intent extras, rebuilds the layout and opens a URL
 * obtained from GlobalAppContext. A background thread posts a message once per TIMEREFRESH to a
 * static Handler, which updates the clock text and detects a stream that has stalled or never
 * starts. onCreate only prepares the action bar and progress dialog. onResume (or onNewIntent)
 * refreshes the view and starts the thread, and onPause stops both the thread and the player and
 * records the archive position. The options menu switches between live, archive, the event log and
 * a PTZ dialog, whose buttons send camera commands and whose preset buttons save a preset on long
 * press.
 */
package com.alvotro.cavu.api371;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.alvotro.MediaPlayer;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.Utl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

// View for one camera
public class OneCameraView extends Activity {

	private static final String TAG = "Class OneCameraView";

	
	/**
	 * Item id of the read-only title entry. onCreateOptionsMenu adds it with order 0 so it sorts
	 * ahead of items 1 to 4.
	 */
	private final static int TITLE = 0;
	/**
	 * One message per second, so the handler's repeated-time check spans about three seconds of
	 * clock ticks.
	 */
	private final static long TIMEREFRESH = 1000L; // timerefresh for thread -
													// ms
	private Bundle bundle;
	/**
	 * Pickers inside the archive dialog, read by setDateTimeForDialog when one of the interval
	 * buttons is pressed.
	 */
	private DatePicker dateFrom;
	private TimePicker timeFrom;
	/**
	 * Last archive position in seconds, kept across pause and saved state. The next archive
	 * refresh uses it as the start instead of the intent's startTimestamp.
	 */
	private long savedTimestampPoint;
	/**
	 * Archive interval in seconds (getTimestampFrom divides milliseconds by 1000). Both are 0 in
	 * live mode.
	 */
	private long startTimestamp;
	private long endTimestamp;
	private int mode;
	private String name;
	private String oId;
	private String udId;
	private OneCameraView mContext;
	/**
	 * Static copy of the current activity so the static handler can reach its views. Each
	 * createActivity overwrites it.
	 */
	private static OneCameraView mContextStat;
	/**
	 * Null until onCreateOptionsMenu runs, which is why RefreshCamView checks it before editing
	 * items.
	 */
	private Menu myMenu;
	private GlobalAppContext appContext;
	private RelativeLayout mainLayout;
	private String credentials;
	/**
	 * Static so the handler can remove it from the layout when the stream times out.
	 */
	private static DrawPanel panel;
	private MediaPlayer player;
	private Thread background;

	/**
	 * Set by onNewIntent so the onResume that follows does not refresh and start a second clock
	 * thread. pauseActivity clears it.
	 */
	private boolean refreshCamAlreadyExec;

	private static ProgressDialog waitToLoad;

	/**
	 * c and sdf are shared by the handler to format the player time for the clock text.
	 */
	private static Calendar c = Calendar.getInstance();

	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * Written by the handler and the lifecycle methods and read by the clock thread. While it is
	 * false, the thread sends no messages.
	 */
	private static boolean playerStillPlays;

	// Handler for clock thread
	// Here we detect player does not play video further (player.getTimeSecond
	// returns 0L)
	// Handler increments counter with each received message and clear it if a
	// new time appears
	// If one intercepts stucking,
	// the player will be stopped

	static volatile Handler handler = new Handler() {
		// Compared against dtMili, which is refreshed by upd messages and whenever the clock
		// moves.
		private final int MAXINTERVALTOWAIT = 15000; // Max interval in ms to
														// wait between video
														// frames
		private String previousText1 = "";
		private String previousText2 = "";
		private String previousText3 = "";
		// Count of consecutive ticks whose time equals the text shown three ticks earlier.
		private int attempts = 0;
		// Time of the last sign of progress, used only by the timeout branch.
		private long dtMili = System.currentTimeMillis();

		@Override
		public void handleMessage(Message mess) {
			// upd is true only on the first message after the thread starts or after a tick when
			// the player was marked as not playing. It restarts the wait timer.
			boolean upd = mess.getData().getBoolean("upd");
			// alreadyInit is true only when the clock view exists and the player reports nonzero
			// seconds and microseconds. Otherwise the timeout branch runs.
			boolean needChangeTextScreen = mess.getData().getBoolean(
					"alreadyInit");
			// Live mode skips the repeated-time check below.
			int currentMode = mess.getData().getInt("currentMode");
			// Player time in milliseconds, computed by the clock thread.
			long startTime = mess.getData().getLong("startTime");
			if (upd) {
				// store arriving time
				dtMili = System.currentTimeMillis();
				attempts = 0;
			}
			if (needChangeTextScreen) {
				c.setTimeInMillis(startTime);
				String formattedDate = sdf.format(c.getTimeInMillis());
				TextView textClock = (TextView) (mContextStat
						.findViewById(R.id.onecam_text_clock));
				// The three fields shift by one per tick, so after the shift previousText1 holds
				// the text shown three ticks ago. If the time stays at the same second from tick 1
				// through tick 6, ticks 4, 5 and 6 each match, attempts reaches 3 and the stop is
				// declared on tick 6.
				previousText1 = previousText2;
				previousText2 = previousText3;
				previousText3 = (String) textClock.getText();
				textClock.setText(formattedDate);
				if (currentMode != Utl.LIVEMODE
						&& formattedDate.compareToIgnoreCase(previousText1) == 0) {
					attempts++;
					// Reached on the third matching tick in a row. attempts is reset by an upd
					// message and when the time moves again.
					if (attempts > 2) {
						// Clearing the flag stops the clock thread's messages, so the stop message
						// stays until a resume or a new intent sets the flag again.
						playerStillPlays = false;
						String msg = mContextStat
								.getString(R.string.player_stopped);
						((TextView) (mContextStat
								.findViewById(R.id.onecam_player_info)))
								.bringToFront();
						((TextView) (mContextStat
								.findViewById(R.id.onecam_player_info)))
								.setText(msg);
					}
				} else {
					// player continues to play now
					dtMili = System.currentTimeMillis();
					attempts = 0;
					playerStillPlays = true;
					if (waitToLoad != null && waitToLoad.isShowing())
						waitToLoad.dismiss();
				}
			} else {
				// if media is prepared but still not open - show black picture
				if (System.currentTimeMillis() - dtMili > MAXINTERVALTOWAIT) {
					// Example: an upd message at time 0 and still no player time after 15001 ms.
					// The panel is removed and a placeholder background and message are shown. The
					// flag is cleared, so this runs once per stall.
					playerStillPlays = false;
					RelativeLayout mainLayout = (RelativeLayout) (mContextStat
							.findViewById(R.id.onecam_layout));
					mainLayout.removeView(panel);
					mainLayout.setBackgroundResource(R.drawable.empty_video);
					((TextView) (mContextStat
							.findViewById(R.id.onecam_player_info)))
							.bringToFront();
					((TextView) (mContextStat
							.findViewById(R.id.onecam_player_info)))
							.setText(mContextStat
									.getString(R.string.video_not_accessible));
					Toast.makeText(
							mContextStat,
							mContextStat
									.getString(R.string.video_not_accessible),
							Toast.LENGTH_SHORT).show();
					if (waitToLoad != null && waitToLoad.isShowing())
						waitToLoad.dismiss();
				}
			}
		}
	};

	private boolean analyticOn;

	private boolean returnToLive;

	/**
	 * Saving requires the "P" credential. Returning false leaves the long press unconsumed, so
	 * Android may also deliver the ordinary click, which recalls the preset.
	 */
	View.OnLongClickListener ptzLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			int id = v.getId();
			boolean cmdResult = false;
			if (Utl.conteinsCredential(credentials, "P"))
				cmdResult = savePreset(id);
			if (cmdResult)
				Toast.makeText(getApplicationContext(), R.string.preset_was_saved, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(getApplicationContext(), R.string.preset_was_not_saved, Toast.LENGTH_SHORT).show();
			return cmdResult;
		}

		// Maps the ten preset buttons to preset numbers 1 to 10. An id that matches none of them
		// saves nothing and still returns true.
		private boolean savePreset(int viewId) {
			boolean result = true;
			try {

				if (viewId == R.id.ptzpreset1)
					appContext.savePtzPreset(oId, 1);
				else if (viewId == R.id.ptzpreset2)
					appContext.savePtzPreset(oId, 2);
				else if (viewId == R.id.ptzpreset3)
					appContext.savePtzPreset(oId, 3);
				else if (viewId == R.id.ptzpreset4)
					appContext.savePtzPreset(oId, 4);
				else if (viewId == R.id.ptzpreset5)
					appContext.savePtzPreset(oId, 5);
				else if (viewId == R.id.ptzpreset6)
					appContext.savePtzPreset(oId, 6);
				else if (viewId == R.id.ptzpreset7)
					appContext.savePtzPreset(oId, 7);
				else if (viewId == R.id.ptzpreset8)
					appContext.savePtzPreset(oId, 8);
				else if (viewId == R.id.ptzpreset9)
					appContext.savePtzPreset(oId, 9);
				else if (viewId == R.id.ptzpreset10)
					appContext.savePtzPreset(oId, 10);

			} catch (Exception ex) {
				// Any exception from appContext is reported as a failed save and logged.
				result = false;
				if (ex.getMessage() != null)
					Log.e(TAG, ex.getMessage());
				else
					Log.e(TAG, "Preset was not saved");
			}
			return result;
		}
	};

	/**
	 * Handles taps on every PTZ dialog button: eight directions, zoom in and out, and recalling
	 * presets 1 to 10. A toast is shown only when the command throws.
	 */
	View.OnClickListener ptzClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			boolean cmdResult = ptzCommandExec(id);
			if (!cmdResult)
				Toast.makeText(mContext, "PTZ command was not executed",
						Toast.LENGTH_SHORT).show();
		}

		// Same id mapping as savePreset. An unmatched id sends nothing and returns true.
		private boolean ptzCommandExec(int viewId) {
			boolean result = true;
			try {

				if (viewId == R.id.ptzup)
					appContext.stepPtzUp(oId);
				else if (viewId == R.id.ptzright)
					appContext.stepPtzRight(oId);
				else if (viewId == R.id.ptzleft)
					appContext.stepPtzLeft(oId);
				else if (viewId == R.id.ptzdw)
					appContext.stepPtzDown(oId);
				else if (viewId == R.id.ptzupright)
					appContext.stepPtzUpRight(oId);
				else if (viewId == R.id.ptzupleft)
					appContext.stepPtzUpLeft(oId);
				else if (viewId == R.id.ptzdwright)
					appContext.stepPtzDownRight(oId);
				else if (viewId == R.id.ptzdwleft)
					appContext.stepPtzDownLeft(oId);
				else if (viewId == R.id.ptzzoomin)
					appContext.execPtzZoomIn(oId);
				else if (viewId == R.id.ptzzoomout)
					appContext.execPtzZoomOut(oId);
				else if (viewId == R.id.ptzpreset1)
					appContext.execPtzPreset(oId, 1);
				else if (viewId == R.id.ptzpreset2)
					appContext.execPtzPreset(oId, 2);
				else if (viewId == R.id.ptzpreset3)
					appContext.execPtzPreset(oId, 3);
				else if (viewId == R.id.ptzpreset4)
					appContext.execPtzPreset(oId, 4);
				else if (viewId == R.id.ptzpreset5)
					appContext.execPtzPreset(oId, 5);
				else if (viewId == R.id.ptzpreset6)
					appContext.execPtzPreset(oId, 6);
				else if (viewId == R.id.ptzpreset7)
					appContext.execPtzPreset(oId, 7);
				else if (viewId == R.id.ptzpreset8)
					appContext.execPtzPreset(oId, 8);
				else if (viewId == R.id.ptzpreset9)
					appContext.execPtzPreset(oId, 9);
				else if (viewId == R.id.ptzpreset10)
					appContext.execPtzPreset(oId, 10);

			} catch (Exception ex) {
				result = false;
			}
			return result;
		}
	};

	/**
	 * Attached to the main layout. It opens the PTZ dialog only in live mode when the device
	 * supports PTZ for these credentials. It returns true so the long press is always consumed.
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if (mode == Utl.LIVEMODE) {
				if (isPTZAvalable(oId, credentials))
					showPTZScreen();
				else
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.ptz_not_avalable),
							Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(getApplicationContext(),
						getString(R.string.ptz_not_avalable),
						Toast.LENGTH_SHORT).show();
			return true;
		}
	};

	/**
	 * Each lifecycle wrapper sends any exception to ShowErrorAndFinish, which closes the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			createActivity();
		} catch (Exception ex) {
			ShowErrorAndFinish(ex, "Error in OnCreate");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			resumeActivity();
		} catch (Exception ex) {
			ShowErrorAndFinish(ex, "Can't resume a screen");
		}
	}

	/**
	 * Android pauses the activity before delivering a new intent, so onPause has already stopped
	 * the previous clock thread before a new one is started here. setIntent makes RefreshCamView
	 * read the new extras.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		try {
			waitToLoad.show();
			mode = intent.getIntExtra("mode", Utl.LIVEMODE); //  refresh to live mode if not defined in intent
			if (player != null)
				player.stop();
			// Resetting the point makes an archive request start from the new intent's
			// startTimestamp, not from an earlier position.
			savedTimestampPoint = 0L;
			playerStillPlays = true;
			RefreshCamView();
			startClockThread();
			// Makes the following onResume skip its own refresh.
			refreshCamAlreadyExec = true;
		} catch (Exception ex) {
			ShowErrorAndFinish(ex, "Error in onNewIntent");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			pauseActivity();
		} catch (Exception ex) {
			ShowErrorAndFinish(ex, "Can't make a pause");
		}
	}

	/**
	 * Item ids: 1 is live, 2 is archive (needs "A"), 3 is events (needs "v"), and 4 is PTZ (only
	 * in live mode with PTZ access). The title item's text repeats the mode and camera label.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.emptymenu, menu);
			menu.add(Menu.NONE, 1, 1, getString(R.string.live));
			if (Utl.conteinsCredential(credentials, "A"))
				menu.add(Menu.NONE, 2, 2,
						getString(R.string.archive));
			if (Utl.conteinsCredential(credentials, "v"))
				menu.add(Menu.NONE, 3, 3,
						getString(R.string.events));
			String txt = "";
			switch (mode) {
			case Utl.LIVEMODE:
				txt = getString(R.string.live);
				if (isPTZAvalable(oId, credentials))
					menu.add(Menu.NONE, 4, 4, getString(R.string.ptz));
				break;
			case Utl.ARCHIVEMODE:
				txt = getString(R.string.archive);
				break;
			}
			// Example: a udId of " 12 " gives "[12] ", and an empty udId gives "#" plus the first
			// 8 characters of oId. An oId shorter than 8 characters makes substring throw, and the
			// catch then finishes the activity.
			String trimmedUdId = udId.trim();
			txt = txt + " : ";
			if (trimmedUdId.length() > 0)
				txt = txt + "[" + trimmedUdId + "]" + " ";
			else
				txt = txt + "#" + oId.substring(0, 8) + " ";
			txt = txt + name;
			menu.add(Menu.NONE, TITLE, 0, txt).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
			// Index 0 is expected to be the title item (order 0), which is made non-interactive.
			menu.getItem(0).setCheckable(false);
			menu.getItem(0).setEnabled(false);
			myMenu = menu;
		} catch (Exception ex) {
			ShowErrorAndFinish(ex, "Can't create an Options Menu");
		}
		return true;
	}

	/**
	 * The device must be a PTZ device and the credentials must contain "P" or "p". Saving presets
	 * needs "P" specifically.
	 */
	private boolean isPTZAvalable(String id, String credentials) {
		return (appContext.isPTZDev(id) && (Utl.conteinsCredential(credentials,
				"P") || Utl.conteinsCredential(credentials, "p")));
	}

	/**
	 * Each branch starts from a bundle carrying the camera identity and credentials and adds its
	 * own mode. The live and archive branches relaunch this activity with it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		bundle = new Bundle();
		bundle.putString("camName", name);
		bundle.putString("camUdId", udId);
		bundle.putString("objId", oId);
		bundle.putString("credentials", credentials);
		switch (menuItem.getItemId()) {
		case 1:
			try {
				// present video from live source
				bundle.putInt("mode", Utl.LIVEMODE);
				Intent intent = new Intent(this, OneCameraView.class).putExtras(bundle);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				ShowErrorAndFinish(ex, "Can't present a live video");
			}
			break;
		case 2:
			bundle.putInt("mode", Utl.ARCHIVEMODE);
			// Archive start picker. The bundle already holds ARCHIVEMODE, and an interval button
			// adds the timestamps and launches playback.
			final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
			dialog.setContentView(R.layout.from_to_arhive_view);
			dialog.setCancelable(true);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			TextView myMsg = (TextView) dialog.findViewById(R.id.title);
			myMsg.setText(getString(R.string.start_playback_from) + " : ");
			dateFrom = (DatePicker) dialog.findViewById(R.id.datepicker_from);
			dateFrom.setCalendarViewShown(false);
			dateFrom.setAlpha(0.5f);
			timeFrom = (TimePicker) dialog.findViewById(R.id.timepicker_from);
			Calendar mCal = Calendar.getInstance();
			mCal.setTimeZone(TimeZone.getDefault());
			// Defaults the pickers to 15 minutes before now. For example, opening the dialog at
			// 10:07 shows 09:52.
			mCal.add(Calendar.MINUTE, -15); // now minus 15 min
			dateFrom.updateDate(mCal.get(Calendar.YEAR), mCal.get(Calendar.MONTH),
					mCal.get(Calendar.DATE));
			timeFrom.setCurrentHour(mCal.get(Calendar.HOUR_OF_DAY));
			timeFrom.setCurrentMinute(mCal.get(Calendar.MINUTE));
			// The three buttons set the playback length to 5, 10 or 15 minutes after the chosen
			// start.
			Button button5 = (Button) dialog.findViewById(R.id.button_5min);
			button5.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						setDateTimeForDialog(bundle, 5, dialog);
					} catch (Exception ex) {
						dialog.dismiss();
						ShowErrorAndFinish(ex, "Can't present an archive");
					}

				}
			});
			Button button10 = (Button) dialog.findViewById(R.id.button_10min);
			button10.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						setDateTimeForDialog(bundle, 10, dialog);
					} catch (Exception ex) {
						dialog.dismiss();
						ShowErrorAndFinish(ex, "Can't present an archive");
					}
				}
			});
			Button button15 = (Button) dialog.findViewById(R.id.button_15min);
			button15.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						setDateTimeForDialog(bundle, 15, dialog);
					} catch (Exception ex) {
						dialog.dismiss();
						ShowErrorAndFinish(ex, "Can't present an archive");
					}
				}
			});
			dialog.getWindow().setAttributes(lp);
			dialog.show();
			return true;
		case 3:
			// present eventlog
			try {
				bundle.putInt("mode", Utl.EVENTMODE);
				Intent intent = new Intent(mContext, EventlogContainer.class);
				intent.setType("onecam");
				Bundle events = new Bundle();
				events.putString("objId", oId);
				intent.putExtras(events);
				startActivityForResult(intent, 3);
			} catch (Exception ex) {
				ShowErrorAndFinish(ex, "Can't present the eventlog");
			}
			break;
		case 4:
			// present PTZ control panel
			showPTZScreen();
			break;
		}
		// The live and archive branches return true above. The events and PTZ branches and any
		// unknown id end here with false.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 3 is the event log. The onResume after it returns runs RefreshCamView,
		// which sees returnToLive and switches to live mode.
		if (requestCode == 3) {
			returnToLive = true;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The position is kept only when it is nonzero and more than 5 seconds short of
		// endTimestamp. Otherwise the earlier saved point stays. In live mode endTimestamp is 0, so
		// nothing is saved.
		long x = player.getTimeSecond();
		if (x > 0 && endTimestamp - x > 5)
			savedTimestampPoint = x;
		savedInstanceState.putLong("savedTimestampPoint", savedTimestampPoint);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The restored point is used by the next archive refresh as its start.
		savedTimestampPoint = savedInstanceState
				.getLong("savedTimestampPoint");
	}

	/**
	 * Only prepares the UI and default state. The stream is opened later in onResume or
	 * onNewIntent. The action bar feature is requested before any content is set, which Android
	 * requires.
	 */
	private void createActivity() {
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		// read logo from storage
		String filePath = getFilesDir().toString();
		// An optional logo in the app's files directory replaces the action bar icon. If decoding
		// returns null, the default icon stays.
		Bitmap bitmap = BitmapFactory.decodeFile(filePath + "/logo.png");
		if (bitmap != null) {
			actionBar.setIcon(new BitmapDrawable(getResources(), bitmap));
		}
		actionBar.show();
		myMenu = null;
		name = "";
		udId = "";
		mode = Utl.LIVEMODE;
		savedTimestampPoint = 0L;
		credentials = "";
		mContext = this;
		mContextStat = this;
		// The clock text is formatted in the device's default time zone.
		sdf.setTimeZone(TimeZone.getDefault());
		// wait to load forever !
		waitToLoad = ProgressDialog.show(this, "", getString(R.string.loading),
				true);
		// The dialog is dismissed when the clock first advances, on the stream timeout, in
		// stopClockThread, or on errors.
		refreshCamAlreadyExec = false;
		waitToLoad.show();
	}

	/**
	 * Requires a GlobalAppContext whose getMc() is non-null. Otherwise the exception makes
	 * onResume finish the activity.
	 */
	private void resumeActivity() throws Exception {
		appContext = GlobalAppContext.getInstance();
		if (appContext == null || appContext.getMc() == null)
			throw new Exception("Null context after resume");
		// Lets the clock thread send messages again after a pause.
		playerStillPlays = true;
		if (!refreshCamAlreadyExec) {
			// showing progress bar
			if (waitToLoad != null)
				if (!waitToLoad.isShowing()) {
					waitToLoad.show();
				}
			RefreshCamView();
			startClockThread();
		}

	}

	/**
	 * The clock thread is stopped and joined before the player is stopped. The position is then
	 * recorded by the same rule as onSaveInstanceState.
	 */
	private void pauseActivity() {
		stopClockThread();
		if (player != null)
			player.stop();
		long x = player.getTimeSecond();
		if (x > 0 && endTimestamp - x > 5)
			savedTimestampPoint = x;
		refreshCamAlreadyExec = false;
		playerStillPlays = false;
		super.onPause();
	}

	/**
	 * The loop ends when interrupted, either through the interrupted flag or the
	 * InterruptedException thrown from sleep. Each tick sends a message only while
	 * playerStillPlays is true.
	 */
	private void startClockThread() {
		background = new Thread(new Runnable() {
			public void run() {
				try {
					boolean upd = true;
					while (!Thread.interrupted()) {
						try {
							Thread.sleep(TIMEREFRESH);
						} catch (InterruptedException e) {
							Log.i(TAG, "run break");
							break;
						}
						if (playerStillPlays) {
							Message msg = new Message();
							Bundle b = new Bundle();
							b.putBoolean("upd", upd);
							b.putInt("currentMode", mode);
							// Both parts of the time must be nonzero, so a frame reported at an
							// exact whole second counts as not yet started.
							Boolean needPlaybackStartTimeTitle = 		
									mContextStat.findViewById(R.id.onecam_text_clock) != null
									&& player != null && (player
									.getTimeSecond() != 0L && player
									.getTimeUSecond() != 0L);
							b.putBoolean("alreadyInit",
									needPlaybackStartTimeTitle);
							// Example: 100 seconds and 250000 microseconds give 100 * 1000 + 250 =
							// 100250 ms.
							long startTime = player.getTimeSecond()
									* 1000L + player.getTimeUSecond() / 1000L;
							b.putLong("startTime", startTime);
							msg.setData(b);
							handler.sendMessage(msg);
							// Later messages are ordinary ticks until the player is marked as not
							// playing.
							upd = false;
						} else {
							// next message after a stop is a fresh update again
							upd = true;
						}
					}
				} catch (Exception ex1) {
					ShowErrorAndFinish(ex1, "thread run exception with null message");
				}
			}
		});
		background.start();
	}

	/**
	 * join waits until the loop has exited, so no further message is posted after this returns.
	 * Requires that startClockThread ran first, because background is used without a null check.
	 */
	private void stopClockThread() {
		background.interrupt();
		try {
			background.join();
			background = null;
			if (waitToLoad != null)
				waitToLoad.dismiss();
		} catch (InterruptedException e) {
			if (e.getMessage() != null)
				Log.e(TAG, e.getMessage());
			finish();
		}
	}

	/**
	 * Each call replaces the content view, so the handler's findViewById lookups then refer to the
	 * new layout and panel.
	 */
	private void RefreshCamView() {
		setContentView(R.layout.onecam);
		int status = 1; // success
		String txt = "";
		try {
			oId = getIntent().getExtras().getString("objId");
			name = getIntent().getExtras().getString("camName");
			udId = getIntent().getExtras().getString("camUdId");
			mode = getIntent().getExtras().getInt("mode");
			analyticOn = getIntent().getExtras().getBoolean(
					"analytic");
			credentials = getIntent().getExtras().getString("credentials");
			// check if we should refresh to live
			if (returnToLive) {
				mode = Utl.LIVEMODE;
				returnToLive = false;
			}
			// get timestamps
			if (mode == Utl.ARCHIVEMODE) {
				if (savedTimestampPoint > 0)
					startTimestamp = savedTimestampPoint;
				else
					startTimestamp = getIntent().getExtras().getLong(
							"startTimestamp");
				endTimestamp = getIntent().getExtras().getLong(
						"endTimestamp");
			} else {
				startTimestamp = 0L;
				endTimestamp = 0L;
			}
		} catch (Exception ex) {
			if (waitToLoad != null)
				waitToLoad.dismiss();
			String msg = ex.getMessage();
			if (msg != null)
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			finish();
		}
		mainLayout = (RelativeLayout) findViewById(R.id.onecam_layout);
		// A 26 dp header is converted to pixels and passed to DrawPanel as the vertical offset for
		// frames.
		float headerHeigh = Utl.convertDpToPixel(26f, getApplicationContext());
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		panel = new DrawPanel(this, headerHeigh, metrics.widthPixels,
				metrics.heightPixels);
		WindowManager.LayoutParams rl = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		panel.setLayoutParams(rl);
		mainLayout.setBackgroundColor(Color.BLACK);
		mainLayout.addView(panel);
		mainLayout.setClickable(true);
		mainLayout.setOnLongClickListener(longClickListener);
		// The player is created bound to the new panel, and DrawPanel.onDraw asks it to paint each
		// frame.
		player = new MediaPlayer(panel);
		String trimmedUdId = udId.trim();
		String camLabel;
		if (trimmedUdId.length() > 0)
			camLabel = "[" + trimmedUdId + "]" + " ";
		else
			camLabel = "#" + oId.substring(0, 8) + " ";
		switch (mode) {
		// Item 4 is removed and added again because the menu may have been built for another mode
		// or camera.
		case Utl.LIVEMODE:
			if (myMenu != null) {
				myMenu.removeItem(4);
				if (isPTZAvalable(oId, credentials))
					myMenu.add(Menu.NONE, 4, 4,
							getString(R.string.ptz));
			}
			txt = getString(R.string.live);
			String liveCamUrl = "";
			try {
				liveCamUrl = appContext.getLiveMediaUrl(oId, analyticOn);
			} catch (Exception ex) {
				if (ex.getMessage() != null)
					Log.e(TAG, ex.getMessage());
				else
					Log.e(TAG, "Retriving Live Url error occured ");
				// A failed URL lookup skips playVideo and leaves the black panel.
				status = 0;
			}
			if (status != 0)
				playVideo(liveCamUrl);
			break;
		// PTZ mode opens no stream.
		case Utl.PTZMODE:
			break;
		case Utl.ARCHIVEMODE:
			if (myMenu != null) {
				myMenu.removeItem(4);
			}
			txt = getString(R.string.archive);
			String archiveCamUrl = "";
			try {
				archiveCamUrl = appContext.getArchiveMediaUrl(oId,
						startTimestamp, endTimestamp, analyticOn);
			} catch (Exception ex) {
				if (ex.getMessage() != null)
					Log.e(TAG, ex.getMessage());
				else
					Log.e(TAG, "Retriving Archive Url error occured ");
				status = 0;
			}
			if (status != 0)
				playVideo(archiveCamUrl);
			break;
		}
		// Uses the same title format as onCreateOptionsMenu: mode, camera label and name.
		if (myMenu != null) {
			myMenu.getItem(0).setTitle(txt + " : " + camLabel + name);
		}
		((TextView) (mContextStat.findViewById(R.id.onecam_player_info)))
				.setText("");
		((TextView) findViewById(R.id.onecam_text_clock)).bringToFront();
	}

	// shows modal dialog
	private void showPTZScreen() {
		// present a PTZ screen manager
		final Dialog dialog = new Dialog(this, R.style.Transparent);
		// Direction and zoom buttons are in ptz_left and presets in ptz_right. Preset buttons get
		// both listeners: a tap recalls the preset and a long press saves it.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.ptz);
		dialog.setCancelable(true);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		LinearLayout ll_left = (LinearLayout) dialog.findViewById(R.id.ptz_left);
		LinearLayout ll_right = (LinearLayout) dialog.findViewById(R.id.ptz_right);
		Button button_up = (Button) ll_left.findViewById(R.id.ptzup);
		Button button_upright = (Button) ll_left.findViewById(R.id.ptzupright);
		Button button_upleft = (Button) ll_left.findViewById(R.id.ptzupleft);
		Button button_right = (Button) ll_left.findViewById(R.id.ptzright);
		Button button_left = (Button) ll_left.findViewById(R.id.ptzleft);
		Button button_dwright = (Button) ll_left.findViewById(R.id.ptzdwright);
		Button button_dwleft = (Button) ll_left.findViewById(R.id.ptzdwleft);
		Button button_dw = (Button) ll_left.findViewById(R.id.ptzdw);
		Button button_zin = (Button) ll_left.findViewById(R.id.ptzzoomin);
		Button button_zout = (Button) ll_left.findViewById(R.id.ptzzoomout);
		Button button_1 = (Button) ll_right.findViewById(R.id.ptzpreset1);
		Button button_2 = (Button) ll_right.findViewById(R.id.ptzpreset2);
		Button button_3 = (Button) ll_right.findViewById(R.id.ptzpreset3);
		Button button_4 = (Button) ll_right.findViewById(R.id.ptzpreset4);
		Button button_5 = (Button) ll_right.findViewById(R.id.ptzpreset5);
		Button button_6 = (Button) ll_right.findViewById(R.id.ptzpreset6);
		Button button_7 = (Button) ll_right.findViewById(R.id.ptzpreset7);
		Button button_8 = (Button) ll_right.findViewById(R.id.ptzpreset8);
		Button button_9 = (Button) ll_right.findViewById(R.id.ptzpreset9);
		Button button_10 = (Button) ll_right.findViewById(R.id.ptzpreset10);
		button_1.setOnLongClickListener(ptzLongClickListener);
		button_2.setOnLongClickListener(ptzLongClickListener);
		button_3.setOnLongClickListener(ptzLongClickListener);
		button_4.setOnLongClickListener(ptzLongClickListener);
		button_5.setOnLongClickListener(ptzLongClickListener);
		button_6.setOnLongClickListener(ptzLongClickListener);
		button_7.setOnLongClickListener(ptzLongClickListener);
		button_8.setOnLongClickListener(ptzLongClickListener);
		button_9.setOnLongClickListener(ptzLongClickListener);
		button_10.setOnLongClickListener(ptzLongClickListener);

		button_up.setOnClickListener(ptzClickListener);
		button_upright.setOnClickListener(ptzClickListener);
		button_upleft.setOnClickListener(ptzClickListener);
		button_right.setOnClickListener(ptzClickListener);
		button_left.setOnClickListener(ptzClickListener);
		button_dwright.setOnClickListener(ptzClickListener);
		button_dwleft.setOnClickListener(ptzClickListener);
		button_dw.setOnClickListener(ptzClickListener);
		button_zin.setOnClickListener(ptzClickListener);
		button_zout.setOnClickListener(ptzClickListener);
		button_1.setOnClickListener(ptzClickListener);
		button_2.setOnClickListener(ptzClickListener);
		button_3.setOnClickListener(ptzClickListener);
		button_4.setOnClickListener(ptzClickListener);
		button_5.setOnClickListener(ptzClickListener);
		button_6.setOnClickListener(ptzClickListener);
		button_7.setOnClickListener(ptzClickListener);
		button_8.setOnClickListener(ptzClickListener);
		button_9.setOnClickListener(ptzClickListener);
		button_10.setOnClickListener(ptzClickListener);
		dialog.getWindow().setAttributes(lp);
		dialog.show();
	}

	/**
	 * Returns Unix seconds for a local date and time. month is 0-based, as DatePicker gives it.
	 * Seconds are set to 0, and integer division drops the leftover milliseconds.
	 */
	private long getTimestampFrom(int year, int month, int day, int hour,
			int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, hour, minute, 0);
		return calendar.getTimeInMillis() / 1000;
	}

	private long getTimestampTo(int year, int month, int day, Integer hour,
			Integer minute, int minutes) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, hour, minute, 0);
		// add rolls across hour and day boundaries. For example, 23:55 plus 10 minutes gives 00:05
		// on the next day.
		calendar.add(Calendar.MINUTE, minutes);
		return calendar.getTimeInMillis() / 1000;
	}

	// starts archive playback for the interval chosen in the dialog
	private void setDateTimeForDialog(Bundle bundle, int mins, Dialog dial) {
		// Example: a start picked at 09:52 with mins 5 gives an end 300 seconds later, at 09:57.
		long startPlayBackTime = getTimestampFrom(dateFrom.getYear(),
				dateFrom.getMonth(), dateFrom.getDayOfMonth(),
				timeFrom.getCurrentHour(), timeFrom.getCurrentMinute());
		long endPlayBackTime = getTimestampTo(dateFrom.getYear(),
				dateFrom.getMonth(), dateFrom.getDayOfMonth(),
				timeFrom.getCurrentHour(), timeFrom.getCurrentMinute(), mins);
		bundle.putLong("startTimestamp", startPlayBackTime);
		bundle.putLong("endTimestamp", endPlayBackTime);
		dial.dismiss();
		startActivity(new Intent(this, OneCameraView.class).putExtras(bundle));
	}

	/**
	 * A failure to open is only logged. The screen stays black, and the handler's timeout can
	 * report it.
	 */
	private void playVideo(String url) {
		try {
			player.open(url);
		} catch (Exception ex) {
			if (ex.getMessage() != null)
				Log.e(TAG, ex.getMessage());
			else
				Log.e(TAG, "Playing Video Url error occured ");
		}
	}

	/**
	 * Fills the canvas with black on every draw, then asks the player to paint the current frame
	 * below headerHeigh within the display size. Paint errors are logged and not rethrown.
	 */
	private class DrawPanel extends View {

		private int screenHeigh;
		private int screenWidth;
		private float headerHeigh;

		public DrawPanel(Context context, float headerHeigh, int screenWidth,
				int screenHeigh) {
			super(context);
			this.headerHeigh = headerHeigh;
			this.screenWidth = screenWidth;
			this.screenHeigh = screenHeigh;
		}

		@Override
		public void onDraw(Canvas canvas) {
			canvas.drawColor(Color.BLACK); // clear canvas
			if (player != null) {
				try {
					// load frame to canvas
					player.paint(canvas, (int) headerHeigh, screenWidth,
							screenHeigh);

				} catch (Exception ex) {
					if (ex.getMessage() != null)
						Log.e(TAG, ex.getMessage());
					else
						Log.e(TAG, "Painting a frame error occured");
				}
			}
		}
	}

	/**
	 * Dismisses the progress dialog, logs the exception's message or the given text when there is
	 * none, and closes the activity.
	 */
	private void ShowErrorAndFinish(Exception ex, String str) {
		if (waitToLoad != null && waitToLoad.isShowing())
			waitToLoad.dismiss();
		if (ex.getMessage() != null)
			Log.e(TAG, ex.getMessage());
		else
			Log.e(TAG, str);
		finish();
	}

}
