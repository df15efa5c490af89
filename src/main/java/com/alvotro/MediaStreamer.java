/*
 * Keeps one native streamer handle in id, which the live and file modes share: an init call stores
 * it, the send and post-init calls refuse to run while it is zero, and a destroy call releases it
 * and sets it back to zero. For a file stream the calls go initFileStreamer, postInitFileStreamer,
 * then sendFrameThroughFileStreamer repeatedly, then destroyFileStreamer. For a live stream they
 * go initLiveStreamer, sendFrameThroughLiveStreamer per frame, then destroyLiveStreamer.
 */
package com.alvotro;

import android.util.Log;

import java.util.Map;

public class MediaStreamer {

  static {
    System.loadLibrary("VNMediaClient-jni");
  }

  /**
   * Zero means no streamer. Both init methods write this one field, so an instance drives one
   * streamer at a time.
   */
  private long id;

  public MediaStreamer() {
    id = 0;
  }

  public void initLiveStreamer(String mediaUrl, int frameWidth, int frameHeight) throws Exception {
    try {
      // If the native call throws, the exception is only logged and id keeps its previous value,
      // so the check below throws only when that value is zero.
      id = nativeLiveStreamerInit(mediaUrl, frameWidth, frameHeight);
    } catch (Exception e) {
      Log.e("--", e.getMessage());
    }

    // A zero handle from the native side counts as a failed initialization.
    if (id == 0) throw new Exception("LiveStreamer initialization failed");
  }

  public void destroyLiveStreamer() {
    if (id != 0) {
      nativeLiveStreamerDestroy(id);
      // Resetting to zero makes a second destroy a no-op and makes the send methods throw "not
      // ready".
      id = 0;
    }
  }

  public void sendFrameThroughLiveStreamer(byte [] frame, float latitude, float longitude, float altitude) throws Exception {
    if (id == 0) throw new Exception("LiveStreamer not ready");
    int res = nativeLiveStreamerSendVideo(id, frame, latitude, longitude, altitude);
    // Any nonzero native result counts as failure, and its code goes into the message.
    if (res != 0) throw new Exception("Failed to send video frame through LiveStreamer. Error: " + res);
  }


  public void initFileStreamer(String path, String filename, long startTimestamp, Map<String, String> head, boolean isExperiment, long enter) throws Exception {
    try {
      id = nativeFileStreamerInit(path, filename, startTimestamp, head, isExperiment, enter);
    } catch (Exception e) {
      Log.e("--", e.getMessage());
    }

    if (id == 0) throw new Exception("FileStreamer initialization failed");
  }

  public void destroyFileStreamer() {
    if (id != 0) {
      nativeFileStreamerDestroy(id);
      id = 0;
    }
  }

  public int postInitFileStreamer(String mediaUrl, boolean downscale) throws Exception {
    if (id == 0) throw new Exception("FileStreamer is not ready");
    // Needs a successful initFileStreamer first and returns the native result unchanged.
    return nativeFileStreamerPostInit(id, mediaUrl, downscale);
  }

  /**
   * The first element of each array receives a value from the native streamer: the position reached
   * in the file and the progress in percent.
   */
  public int sendFrameThroughFileStreamer(long[] position, long[] progress) throws Exception {
    if (id == 0) throw new Exception("FileStreamer is not ready");
    return nativeFileStreamerSendVideo(id, position, progress);
  }

  private native long nativeLiveStreamerInit(String mediaUrl, int frameWidth, int frameHeight);

  private native void nativeLiveStreamerDestroy(long id);

  private native int nativeLiveStreamerSendVideo(long id, byte [] frame, float latitude, float longitude, float altitude);


  private native long nativeFileStreamerInit(String path, String filename, long startTimestamp, Map<String, String> head, boolean isExperiment, long enter);

  private native void nativeFileStreamerDestroy(long id);

  private native int nativeFileStreamerPostInit(long id, String mediaUrl, boolean downscale);

  private native int nativeFileStreamerSendVideo(long id, long[] position, long[] progress);
}
