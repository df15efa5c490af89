package com.alvotro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

	/** Paints the current frame on a screen of w x h below a header of top; gives the drawn width, height, left and top. */
	private int[] paint(MediaPlayer player, final int w, final int h, int top) {
		final int[] drawn = new int[4];
		Canvas screen = new Canvas() {
			public int getWidth() {
				return w;
			}

			public int getHeight() {
				return h;
			}

			public void drawBitmap(Bitmap bitmap, float left, float t, Paint paint) {
				drawn[0] = bitmap.getWidth();
				drawn[1] = bitmap.getHeight();
				drawn[2] = (int) left;
				drawn[3] = (int) t;
			}
		};
		player.paint(screen, top, w, h);
		return drawn;
	}

	/** A player of a live camera, once its first frame has come. */
	private static MediaPlayer playing() throws Exception {
		final MediaPlayer player = new MediaPlayer(new View(RuntimeEnvironment.getApplication()));
		player.open("https://127.0.0.1:443/media/101?start=0&end=0");
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return player.getTimeSecond() != 0;
			}
		});
		return player;
	}

	@Test
	public void frameFillsTheScreenProportionallyAndCentred() throws Exception {
		final MediaPlayer player = playing();
		try {
			// The frames are 640x480. The comment's example: into 1080x1500 gives 1080x810.
			assertArrayEquals(new int[] {1080, 810, 0, 0}, paint(player, 1080, 1500, 0));
			// The header is taken off the height and the frame drawn below it; a wide screen is
			// filled in height and centred.
			assertArrayEquals(new int[] {640, 480, 680, 50}, paint(player, 2000, 530, 50));
			// Sizes are rounded: 301 wide is 225.75 high, drawn 226.
			assertArrayEquals(new int[] {301, 226, 0, 0}, paint(player, 301, 1000, 0));
		} finally {
			player.stop();
		}
	}

	@Test
	public void paintWaitsWhileTheNativeSideHoldsTheFrame() throws Exception {
		final MediaPlayer player = playing();
		try {
			// The native side locks the frame while it writes it; a paint then waits for the unlock.
			final int[][] drawn = new int[1][];
			Thread painter = new Thread() {
				public void run() {
					drawn[0] = paint(player, 640, 480, 0);
				}
			};
			ReflectionHelpers.callInstanceMethod(player, "lockImageBuffer");
			try {
				painter.start();
				painter.join(500);
				assertNull(drawn[0]);
			} finally {
				ReflectionHelpers.callInstanceMethod(player, "unlockImageBuffer");
			}
			painter.join(5000);
			assertArrayEquals(new int[] {640, 480, 0, 0}, drawn[0]);
		} finally {
			player.stop();
		}
	}
}
