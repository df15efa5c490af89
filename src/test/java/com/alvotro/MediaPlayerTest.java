package com.alvotro;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

	/** Paints the current frame on a screen of w x h below a header of top; gives the drawn width, height and left. */
	private int[] paint(MediaPlayer player, final int w, final int h, int top) {
		final int[] drawn = new int[3];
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
			}
		};
		player.paint(screen, top, w, h);
		return drawn;
	}

	@Test
	public void frameFillsTheScreenProportionallyAndCentred() throws Exception {
		final MediaPlayer player = new MediaPlayer(new View(RuntimeEnvironment.getApplication()));
		player.open("https://127.0.0.1:443/media/101?start=0&end=0");
		try {
			TestSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return player.getTimeSecond() != 0;
				}
			});
			// The frames are 640x480. The comment's example: into 1080x1500 gives 1080x810.
			assertArrayEquals(new int[] {1080, 810, 0}, paint(player, 1080, 1500, 0));
			// The header is taken off the height; a wide screen is filled in height and centred.
			assertArrayEquals(new int[] {640, 480, 680}, paint(player, 2000, 530, 50));
			// Sizes are rounded: 301 wide is 225.75 high, drawn 226.
			assertArrayEquals(new int[] {301, 226, 0}, paint(player, 301, 1000, 0));
		} finally {
			player.stop();
		}
	}
}
