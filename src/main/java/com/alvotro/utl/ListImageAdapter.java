/*
 * Builds one list row per event with its preview image, device label, start time, duration, event
 * id and optional system and user messages, and shades the row at the highlighted position gray.
 * Camera events show their own preview. Other events show a snapshot taken at the event time, from
 * the first associated device that has video, or from the device itself when none does. Tapping an
 * image with a video source turns the event's start time and duration into start and end
 * timestamps and puts them, with the event number and objId, into the shared bundle. It then
 * starts the single-event screen; tapping a non-video image only shows a toast.
 */
package com.alvotro.utl;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotro.cavu.api371.OneEventView;
import com.alvotro.cavu3.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Event list adapter: preview image, device, time and messages of each event
 */
public class ListImageAdapter extends BaseAdapter {
  private Context mContext;
  private List<OneEventInfo> events;
  /**
   * Shared singleton that supplies associated devices, snapshots and the video-device check.
   */
  private GlobalAppContext appContext;
  /**
   * The same Bundle is filled on every click, so each click overwrites the previous keys before
   * the bundle is passed to the activity.
   */
  private Bundle bundle;
  /**
   * Row to shade gray; a change through setHighlitedPosition shows on the next getView.
   */
  private int mCurPos;
  /**
   * Set true by a click on a video image; only setIsItClick resets it.
   */
  private boolean isItClick;
  private static final String TAG = "ListImageAdapter";
  /**
   * firstMessagePart cuts longer messages to MESSAGELENGTH - 1 characters.
   */
  private final int MESSAGELENGTH = 35; //max length of a short message
  private ProgressDialog waitToLoad; 

  public ListImageAdapter(Context c, List<OneEventInfo> events, int curPos, 
                  Bundle b) {
    this.events = events;
    mContext = c;
    bundle = b;
    mCurPos = curPos;
    isItClick = false;
    appContext = GlobalAppContext.getInstance();
  }

  @Override
  public int getCount() {
    return events.size();
  }

  @Override
  public Object getItem(int position) {
    return events.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater li = (LayoutInflater) mContext
                          .getSystemService(
                              Context.LAYOUT_INFLATER_SERVICE);
    String bgColor;
    String startTime;
    String length;
    String startTimeText;
    boolean isCamera;

    OneEventInfo event = events.get(position);
    isCamera = event.getIsItCamera();
    bgColor = event.getColor();
    // A blank color falls back to white because Color.parseColor throws IllegalArgumentException
    // on strings it cannot parse.
    if (bgColor.trim().length() == 0) {
      bgColor = "#FFFFFF";
    }
    startTime = event.getStartTime();
    startTimeText = mContext.getString(R.string.time).concat(startTime);
    String udid = event.getUdId().trim();
    // With a blank udid this reads the first four characters of objId, so objId must then have at
    // least four characters.
    String camLabel = (udid.length() > 0) ? "[" + udid + "] " : "#" 
                      + event.getObjId().substring(0,4) + " ";
    camLabel = camLabel.concat(event.getCamName());
    length = event.getLength();
    // The cast needs getAssociatedDevObjList to return an ArrayList.
    ArrayList<String> list = (ArrayList<String>)appContext
                    .getAssociatedDevObjList(event.getObjId());
    View listRow = li.inflate(R.layout.events_list_video_item, null);
    //MAKE SURE IF IT IS HIGHLITED EVENT TO HIGHLIGHT BACKGROUND
    RelativeLayout item = (RelativeLayout) listRow.findViewById(
                                                    R.id.event);
    if (position == mCurPos) {
      // The gray goes on the inner event layout, so it shows over the row background that is set
      // from bgColor below.
      item.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
      
    }
    ImageView imageView = (ImageView)listRow.findViewById(R.id.eventpreview);
    if (isCamera) {
      imageView.setImageBitmap(events.get(position).getPreview());
      //OnClick listener
      setImgListener(imageView, event.getStartTime(), event.getLength(), 
                     event.getEventId(), event.getObjId() );
    } else { //Non-video
      Bitmap image = null;
      String noWitnessTimeStamp = event.getTimeWhen();
      String witnessObj = getObjFirstWitness(list);
      // With no associated video device, the device's own snapshot is shown and a tap only toasts
      // that it is not a video device.
      if (witnessObj.isEmpty()) {
        try {
          image = appContext.getSnapshot(event.getObjId(), 
                                           noWitnessTimeStamp);
        } catch (Exception ex) {
          Log.e(TAG, String.valueOf(ex.getMessage()));
          ex.printStackTrace();
        }
        // If getSnapshot failed, image is still null here and the view shows no bitmap.
        imageView.setImageBitmap(image);
        imageView.setOnClickListener(nonVideoListener);
      } else {
        try {
          image = appContext.getSnapshot(witnessObj, 
                                 noWitnessTimeStamp);
        } catch (Exception ex) {
          Log.e(TAG, String.valueOf(ex.getMessage()));
          ex.printStackTrace();
        }
        imageView.setImageBitmap(image);
        // The witness objId replaces the event's objId, so a tap opens the witness's video for
        // this event's time window.
        setImgListener(imageView, event.getStartTime(), event.getLength(), 
                       event.getEventId(), witnessObj );
      }
    }
    TextView sysMsgText = (TextView) listRow
                    .findViewById(R.id.eventSysMsgShort);
    TextView userMsgText = (TextView) listRow
                    .findViewById(R.id.eventUserMsgShort);
    String sysMsg = event.getMessage().trim();
    String userMsg = event.getNote().trim();
    if (sysMsg.isEmpty()) {
      // Zero lines collapse the empty message view so it takes no height.
      sysMsgText.setLines(0); //Zero lines
    } else {
      sysMsgText.setText(
          mContext.getString(R.string.sysmsg).concat(sysMsg));
    }
    if (userMsg.isEmpty()) {
      userMsgText.setLines(0); //Zero lines
    } else {
      userMsgText.setText(
          mContext.getString(R.string.note).concat(userMsg));
    }
    TextView duration = (TextView) listRow.findViewById(R.id.duration);
    listRow.setBackgroundColor(Color.parseColor(bgColor));
    duration.setText(
        mContext.getString(R.string.duration) + length);
    TextView camName = (TextView) listRow.findViewById(R.id.eventCamName);
    TextView startTimeTxtView = (TextView) listRow
        .findViewById(R.id.eventStartTime);
    TextView eventIdTxtView = (TextView) listRow.findViewById(R.id.eventId);
    
    camName.setText("Device: " + camLabel);
    startTimeTxtView.setText(startTimeText);
    eventIdTxtView.setText("Event ID: " + event.getEventId());
    return listRow;
  }
  
  public boolean getIsItClick() {
    return isItClick;
  }
  
  public void setIsItClick(boolean flag) {
    isItClick = flag;
  }
  
  public void setHighlitedPosition(int pos) {
    mCurPos = pos;
  }
  
  private void setImgListener(View view, final String startTime, 
      final String duration, final int eventId, final String objId) {
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An empty objId only logs, and no screen is started.
        if (!objId.isEmpty()) {
          isItClick = true;
          try {
            setDataForEvent(startTime, duration, "" + eventId, objId);
          } catch (Exception ex) {
            // Any exception from parsing or starting the activity shows the same not-available
            // toast.
            Toast.makeText(mContext, R.string.video_is_not_available, 
                           Toast.LENGTH_SHORT).show();
            if (ex.getMessage() != null) {
              Log.e(TAG, ex.getMessage());
            } else {
              Log.e(TAG, "No video for this device with obj=" 
                      + objId);
            }
          }
        } else {
          Log.e(TAG, "No devices found for obj=" 
                        + objId);  
        }
      }
    });
  }
  
  private View.OnClickListener nonVideoListener = 
      new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Toast.makeText(mContext, R.string.this_is_not_a_video_device, 
                     Toast.LENGTH_SHORT).show();
    }
  };
  
  //One of objects associated with non-video device has videofeed
  private String getObjFirstWitness (ArrayList<String> list) {
    String result = "";
    for(int i = 0; i < list.size(); i++) {
      String dev = list.get(i);
      boolean isVideoDev = appContext.isVideoDev(dev);
      if(isVideoDev) {
        result = dev;
        break;
      }
    }
    return result;
  }
  
 
  private void setDataForEvent(String timeStamp, String duration, String eventNumber, 
                 String objId) {
    int year = 0;
    int month = 0;
    int day = 0;
    int hour = 0;
    int min = 0;
    int sec = 0;
    int durationHours = 0;
    int durationMin = 0;
    int durationSec = 0;
    long startTimestamp;
    long endTimestamp;

    // After these two replacements a start time written as "yyyy-MM-dd HH:mm:ss" becomes
    // "yyyy-MM-dd_HH-mm-ss", which the pattern below needs. If it does not match, every date and
    // time field stays 0.
    timeStamp = timeStamp.replaceAll(":", "-");
    timeStamp = timeStamp.replaceAll("\\s", "_"); //Regex white 
                                                  //space substitution
    
    Matcher m = Pattern.compile("([0-9]{4})-([0-9]{2})-([0-9]{2})_([0-9]{2})" +
                                  "-([0-9]{2})-([0-9]{2})").matcher(timeStamp);
    TimeZone tz = TimeZone.getDefault();
    long dst = 0;
    if (m.matches()) {
      year = Integer.parseInt(m.group(1));
      // Calendar months count from 0, so the parsed month is lowered by one.
      month = Integer.parseInt(m.group(2)) - 1;
      day = Integer.parseInt(m.group(3));
      hour = Integer.parseInt(m.group(4));
      min = Integer.parseInt(m.group(5));
      sec = Integer.parseInt(m.group(6));
      Calendar cal = Calendar.getInstance(tz);
      //Timezone fix
      cal.set(year, month, day, hour, min, sec);
      // cal holds the event's own time here, so DST is judged for the event rather than for now.
      if (tz.inDaylightTime(new Date(cal.getTimeInMillis()))) { 
        dst = tz.getDSTSavings(); //In milliseconds
      }
    }
    m.reset();
    // The duration must have exactly two digits per field: "01:02:03" gives 1 h 2 min 3 s, while
    // "1:02:03" fails and leaves all three at 0.
    m = Pattern.compile("([0-9]{2}):([0-9]{2}):([0-9]{2})").matcher(duration);
    if (m.matches()) {
      durationHours = Integer.parseInt(m.group(1));
      durationMin = Integer.parseInt(m.group(2));
      durationSec = Integer.parseInt(m.group(3));
    }
    m.reset();

    // The zone's raw offset plus any DST saving is in milliseconds, so dividing by 1000 gives
    // seconds. For example, a raw offset of 7,200,000 ms with 3,600,000 ms DST subtracts 10,800
    // seconds from both timestamps.
    startTimestamp = Utl.getTimestampFrom(year, month, day, 
          hour, min, sec) - 
          (tz.getRawOffset() + dst)/1000;
    
    endTimestamp = Utl.getTimestampTo(year, month, day, hour, min, sec, 
          durationHours, durationMin, durationSec) - 
          (tz.getRawOffset() + dst)/1000;

    bundle.putLong("startTimestamp", startTimestamp);
    bundle.putLong("endTimestamp", endTimestamp);
    bundle.putString("eventNumber", eventNumber);
    bundle.putString("objId", objId);
    Intent intent = new Intent(mContext, OneEventView.class);
    mContext.startActivity(intent.putExtras(bundle));
    
    // Closes the progress dialog, if one is set, once the event screen has been started.
    if (waitToLoad != null) {
      waitToLoad.dismiss();
      waitToLoad = null;
    }
  }
  
  private String firstMessagePart (String sysMsg) {
    // Example: a 50-character message returns its first 34 characters, while one of 35 or fewer
    // characters is returned whole.
    return (sysMsg.length() > MESSAGELENGTH) ? sysMsg.substring(0,
                                MESSAGELENGTH - 1) : sysMsg;
  }
}
