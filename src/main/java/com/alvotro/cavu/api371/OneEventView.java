package com.alvotro.cavu.api371;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvotro.MediaPlayer;
import com.alvotro.utl.GlobalAppContext;

/**
 * Plays the archive clip of one event (extras objId, startTimestamp, endTimestamp, eventNumber),
 * painted by the player on a panel as in OneCameraView.
 */
public class OneEventView extends Activity {

	private static final String TAG = "OneEventView";

	private MediaPlayer player;
	private TextView playerInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_event_view);
		((TextView) findViewById(R.id.event_video_number)).setText(getString(
				R.string.event_video_number, getIntent().getStringExtra("eventNumber")));
		playerInfo = (TextView) findViewById(R.id.event_video_info);
		VideoPanel panel = new VideoPanel(this);
		// Index 0 keeps the texts above the video.
		((FrameLayout) findViewById(R.id.event_video_layout)).addView(panel, 0);
		player = new MediaPlayer(panel);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bundle extras = getIntent().getExtras();
		try {
			String url = GlobalAppContext.getInstance().getArchiveMediaUrl(extras.getString("objId"),
					extras.getLong("startTimestamp"), extras.getLong("endTimestamp"), false);
			playerInfo.setText("");
			player.open(url);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "Playing event video error occured");
			playerInfo.setText(R.string.video_is_not_available);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		player.stop();
	}

	/**
	 * View the player paints the frames onto, black until the first frame.
	 */
	private class VideoPanel extends View {

		public VideoPanel(Context context) {
			super(context);
		}

		@Override
		public void onDraw(Canvas canvas) {
			canvas.drawColor(Color.BLACK);
			player.paint(canvas, 0, getWidth(), getHeight());
		}
	}
}
