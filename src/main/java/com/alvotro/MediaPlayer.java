package com.alvotro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Java side of a native player. The native library calls the private methods below, so their names
 * and signatures must stay as they are.
 */
public class MediaPlayer {

  static {
    System.loadLibrary("VNMediaClient-jni");
  }

  public enum ScaleMode {
    FillStretch,
    FillProportional,
    OriginalSize
  }

  /**
   * Zero means no open player. Every control call is skipped while it is zero, and stop resets it.
   */
  private long playerId = 0;
  private String resultMsg = "";
  private int resultCode = 0;

  private View contentView;
  private Lock imageMutex;
  private int imgBuf[] = null;
  private int width, height;
  private int timeSecond, timeUSecond;

  public MediaPlayer(View cntView) {
    playerId = 0;

    // Fair lock, so waiters acquire the image buffer in arrival order.
    imageMutex = new ReentrantLock(true);

    contentView = cntView;
    width = 0;
    height = 0;
  }

  public void open(String mediaUrl) {
    playerId = nativeOpen(mediaUrl);
  }

  public void play() {
    if(playerId != 0) {
      nativePlay(playerId);
    }
  }

  public void stop() {
    if(playerId != 0) {
      nativeStop(playerId);
      playerId = 0;
    }
  }

  public void pause() {
    if(playerId != 0) {
      nativePause(playerId);
    }
  }

  public void jump(int sec) {
    if(playerId != 0) {
      nativeJump(playerId, sec);
    }
  }

  public long getTimeSecond() { return timeSecond; }
  public long getTimeUSecond() { return timeUSecond; }

  /*
  ** Native internal callbacks
  */
  private int[] allocImageBuf(int width, int height) {
    // Called back with the frame size. The returned width*height array is what paint reads, so
    // 640x480 gives 307200 ints. It is replaced under the image lock, as paint reads it.
    imageMutex.lock();
    try {
      this.width = width;
      this.height = height;
      imgBuf = new int[width * height];
      return imgBuf;
    } finally {
      imageMutex.unlock();
    }
  }

  private void onStateChanged(int newState, int reason, String msg) {
    if(newState == 6) {
      // state 6: start playback again
      nativePlay(playerId);
    }
  }

  /**
   * Paired with unlockImageBuffer around access to imgBuf. The lock is reentrant, so each lock
   * needs its own unlock.
   */
  private void lockImageBuffer() {
    imageMutex.lock();
  }

  private void unlockImageBuffer() {
    imageMutex.unlock();
  }

  private void onNewVideoFrame(int timeSecond, int timeUSecond) {
    // postInvalidate may be called off the UI thread, which then runs the redraw.
    contentView.postInvalidate();
    this.timeSecond = timeSecond;
    this.timeUSecond = timeUSecond;
  }

  /**
   * Parameters are height before width, unlike the Bitmap API.
   */
  private Bitmap getResizedBitmap(Bitmap myBitmap, int newHeight, int newWidth) {
    int width = myBitmap.getWidth();
    int height = myBitmap.getHeight();
    // calculate the scale
    float scaleWidth = ((float) newWidth) / width;
    float scaleHeight = ((float) newHeight) / height;

    // create a matrix for the manipulation
    Matrix matrix = new Matrix();
    // resize the bit map
    matrix.postScale(scaleWidth, scaleHeight);
    // recreate the new Bitmap
    Bitmap resizedBitmap = Bitmap.createBitmap(myBitmap, 0, 0, width, height, matrix, false);

    return resizedBitmap;
  }

  private Bitmap resizeImage(Bitmap bmp, int resizeHeight, int resizeWidth) {
    return resizeImage(bmp, resizeHeight, resizeWidth, ScaleMode.FillStretch);
  }

  /**
   * Draws the frame below a header of videoTop pixels, centred in a view of viewWidth pixels.
   */
  public void paint(Canvas canvas,int videoTop,int viewWidth,int viewHeight) {
    Bitmap srcBitmap;
    // The frame is copied under the image lock, so the native side neither writes nor replaces it
    // meanwhile.
    imageMutex.lock();
    try {
      // Nothing is drawn until the native side has allocated the first frame buffer.
      if(imgBuf == null) return;
      srcBitmap = Bitmap.createBitmap(imgBuf, 0, width, width, height, Bitmap.Config.RGB_565);
    } finally {
      imageMutex.unlock();
    }
    Bitmap destBitmap = resizeImage(srcBitmap, canvas.getHeight()-videoTop, canvas.getWidth(),ScaleMode.FillProportional);
    canvas.drawBitmap(destBitmap,(viewWidth-destBitmap.getWidth())/2, videoTop, null);
  }

  /**
   * OriginalSize matches no case and keeps the source size. FillProportional fits the box and
   * keeps the aspect: 640x480 into 1080x1500 gives scale min(1.6875, 3.125) = 1.6875, so 1080x810.
   */
  private Bitmap resizeImage(Bitmap bmp, int resizeHeight, int resizeWidth, ScaleMode smode){
    int originHeight = bmp.getHeight();
    int originWidth = bmp.getWidth();
    int destWidth = originWidth;
    int destHeight = originHeight;

    switch(smode){
      case FillStretch:
        destWidth = resizeWidth;
        destHeight = resizeHeight;
        break;

      case FillProportional:
        float scale = Math.min((float)resizeWidth/(float)bmp.getWidth(),(float)resizeHeight/(float)bmp.getHeight());
        destWidth = Math.round(scale * bmp.getWidth());
        destHeight = Math.round(scale * bmp.getHeight());
        break;
    }

    return getResizedBitmap(bmp, destHeight, destWidth);
  }

  /*
   * Native functions
   */
  private native long nativeOpen(String mediaUrl);
  private native void nativePlay(long playerId);
  private native void nativeResume(long playerId, int resumeSecond);
  private native void nativeStop(long playerId);
  private native void nativePause(long playerId);
  private native void nativeJump(long playerId, int jumpSecond);
}
