/*
 * Shows one event's details in a fragment. Event fields arrive in the arguments bundle, are copied
 * into fields, and onCreateView passes them to updateEventDetails, which fills the inflated view.
 * That method also loads a preview snapshot and witness snapshots through GlobalAppContext, lists
 * the witnesses with ImageWitnessAdapter, and sets up Acknowledge and Clear buttons from the
 * comma-separated tags. Tapping a preview or a witness row goes through setImgListener to
 * setDataForEvent, which turns the start time and duration into a timestamp range and starts
 * OneEventView. The fields are saved and restored under the same keys the arguments use.
 */
package com.alvotro.cavu.api371;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.Utl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventDetailsFragment extends Fragment {
	/**
	 * Root of the inflated layout; updateEventDetails looks up every view through it, so it may
	 * only run after onCreateView has set this.
	 */
	private View viewer;
	TextView mtext;
	
	private int eventID;
	private String objID;
	private String camNAME;
	private String startTIME;
	private String previewTIME;
	private String duration;
	private String priority;
	private String sysMSG;
	private String userMSG;
	private String evColor;
	private String tags;
	/**
	 * Set just before OneEventView is started and cleared in onResume, so it stays true only while
	 * the user is away in that screen.
	 */
	private boolean clickSeeDetails;
	private static final String TAG="EventDetailsFragment";
	
	
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Empty defaults keep updateEventDetails free of null strings when no arguments are
	        // given, and an ID of 0 makes it show the empty panel.
	        eventID=0;
	        objID="";
	        camNAME="";
	        startTIME="";
	        duration="";
	        priority="";
	        sysMSG="";
	        userMSG="";
	        previewTIME="";
	        evColor="";
	        tags="";
	    }
	
	 @Override
	    public void onResume() {
	        super.onResume();
	        clickSeeDetails = false;
	 }
	
	 /**
	  * Reads text shaped like yyyy-MM-dd HH:mm:ss as a UTC time and returns epoch seconds as a
	  * string. The month group is reduced by one because Calendar months start at 0, so "03"
	  * becomes 2. Any text that does not match the whole pattern returns an empty string.
	  */
	 private String getTimestampFromItemDate(String itemDate){
			String timestampString = "";
			Pattern pattern = Pattern.compile("([0-9]{4})-([0-9]{2})-([0-9]{2})\\s([0-9]{2}):([0-9]{2}):([0-9]{2})");
			Matcher matcher = pattern.matcher(itemDate);
			
			if ( matcher.matches() ){
				int year = Integer.parseInt(matcher.group(1));
				int mon = Integer.parseInt(matcher.group(2)) - 1;
				int day = Integer.parseInt(matcher.group(3));
				int hour = Integer.parseInt(matcher.group(4));
				int min = Integer.parseInt(matcher.group(5));
				int sec = Integer.parseInt(matcher.group(6));
				Calendar cal = Calendar.getInstance();
				
				cal.setTimeZone(TimeZone.getTimeZone("UTC"));	
				cal.set(year, mon, day, hour, min, sec);	
				timestampString = (cal.getTimeInMillis() / 1000) + "";
			}
			return timestampString;
		}
	 
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        // This runs after onCreateView has already filled the view, so the restored values
	        // only refresh the fields that onSaveInstanceState writes out again.
	        if (savedInstanceState != null) {
	        	eventID = savedInstanceState.getInt("EVENTID", 0);
	        	objID = savedInstanceState.getString("OBJID", "");
	        	camNAME = savedInstanceState.getString("CAMNAME", "");
	        	startTIME = savedInstanceState.getString("STARTTIME", "");
	        	duration = savedInstanceState.getString("DURATION", "");
	            priority = savedInstanceState.getString("PRIORITY", "");
	            sysMSG = savedInstanceState.getString("SYSMSG", "");
	            userMSG = savedInstanceState.getString("USERMSG", "");
	            previewTIME = savedInstanceState.getString("UTCWHEN","");
	            evColor = savedInstanceState.getString("COLOR", "");
	            tags = savedInstanceState.getString("TAGS", "");
	        }
	    }
	 
	 
	 @Override
	    public void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);

	        // Save the current event so the fragment can be recreated
	        outState.putInt("EVENTID", eventID);
	        outState.putString("OBJID", objID);
	        outState.putString("CAMNAME", camNAME);
	        outState.putString("STARTTIME", startTIME);
	        outState.putString("UTCWHEN", previewTIME);
	        outState.putString("DURATION", duration);
	        outState.putString("PRIORITY", priority);
	        outState.putString("SYSMSG", sysMSG);
	        outState.putString("USERMSG", userMSG);
	        outState.putString("COLOR", evColor);
	        outState.putString("TAGS", tags);
	    }

	    
	    
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    
		 	// Details are made visible here and may be hidden again by updateEventDetails when the
		 	// event ID is not positive.
		 	viewer = inflater.inflate(R.layout.event_more_details, container, false);
	       
		 	viewer.findViewById(R.id.eventDetails).setVisibility(View.VISIBLE);
            viewer.findViewById(R.id.empty).setVisibility(View.GONE);
	        
		 	
		 	Bundle bundle = getArguments();
            // Arguments replace the defaults from onCreate; a missing key keeps 0 or an empty
            // string.
            if (bundle != null) {
            	eventID = bundle.getInt("EVENTID", 0);
            	objID = bundle.getString("OBJID", "");
            	camNAME = bundle.getString("CAMNAME", "");
            	startTIME = bundle.getString("STARTTIME", "");
            	previewTIME = bundle.getString("UTCWHEN","");
            	duration = bundle.getString("DURATION", "");
            	priority = bundle.getString("PRIORITY", "");
            	sysMSG = bundle.getString("SYSMSG", "");
            	userMSG = bundle.getString("USERMSG", "");
            	evColor = bundle.getString("COLOR", "");
            	tags = bundle.getString("TAGS", "");
            }
	       
	       updateEventDetails(eventID, objID, camNAME, startTIME, duration, previewTIME, priority, sysMSG, userMSG, evColor, tags);
	       return viewer;
	    }
	    
		/* update details view with particular event */
	    public void updateEventDetails(int evID, String objID, String evDeviceName, String startTime, String eventDuration, String previewTime, String evPriority, String evSysMsg, String evUserMsg, String evColor, String evTags) {
	    	// Any ID of zero or less shows the empty panel and skips all loading and button setup
	    	// below.
	    	if (evID <= 0) {
	    		viewer.findViewById(R.id.eventDetails).setVisibility(View.GONE);
	        	viewer.findViewById(R.id.empty).setVisibility(View.VISIBLE);
	    	} else {
	    		viewer.findViewById(R.id.eventDetails).setVisibility(View.VISIBLE);
	        	viewer.findViewById(R.id.empty).setVisibility(View.GONE);
	        	
	        	((TextView) viewer.findViewById(R.id.eventTitle)).setText(" Event ID : " + evID);
		    	((TextView) viewer.findViewById(R.id.eventCamName)).setText("Device: " + evDeviceName);
		    	((TextView) viewer.findViewById(R.id.eventStartTime)).setText(getActivity().getApplicationContext().getString(R.string.time) + startTime);
		    	((TextView) viewer.findViewById(R.id.duration)).setText(getActivity().getApplicationContext().getString(R.string.duration) + eventDuration);
		    	
		    	TextView sysMsg = (TextView) viewer.findViewById(R.id.eventSysMsgLong);
		    	TextView userMsg = (TextView) viewer.findViewById(R.id.eventUserMsgLong);
		    	
		    	// A blank or whitespace-only message hides its view instead of showing only the
		    	// label.
		    	if(evSysMsg.trim().length() == 0){
		    		sysMsg.setVisibility(View.GONE);
		    	}
		    	else{
		    		sysMsg.setText(getActivity().getApplicationContext().getString(R.string.sysmsg) + evSysMsg);
		    	}
		    	
		    	if(evUserMsg.trim().length() == 0){
		    		userMsg.setVisibility(View.GONE);
		    	}
		    	else{
		    		userMsg.setText(getActivity().getApplicationContext().getString(R.string.note) + evUserMsg);
		    	}
		    	
		    	try {
		    		// Color.parseColor throws on an empty or unknown color string; the exception
		    		// is swallowed so the background stays as the layout set it.
		    		viewer.findViewById(R.id.eventDetails).setBackgroundColor(Color.parseColor(evColor));	    		
		    	} catch (Exception e) {
		    	}
		    	
		    	ArrayList<String> witnesses;
		    	
		    	witnesses = (ArrayList<String>) getDeviceWitnesses(objID);
		    	
		    	ImageView video = (ImageView) viewer.findViewById(R.id.videopreview);
		    	
		    	String id = null;
		    	
		    	Bitmap bMap = null;
		    	
		    	try{
		    		GlobalAppContext gdt = GlobalAppContext.getInstance();
		    		
		    		// If the event's own object is a video device its snapshot is shown; otherwise
		    		// the first witness that is a video device is used. If there is none, id is
		    		// empty and no preview or tap listener is set.
		    		if(gdt.isVideoDev(objID)){
		    			bMap = gdt.getSnapshot(objID,previewTime);	
		    			video.setImageBitmap(bMap);	    			
					    setImgListener(video, startTime, eventDuration,evID,objID);
		    			
		    		}
		    		else{
		    			id = getObjFirstWitness(witnesses);	    			
		    			if(!id.isEmpty()){
		    				// A failed witness snapshot is logged and bMap stays null, so the
		    				// image is cleared but the listener is still attached.
		    				try{
		    					bMap = gdt.getSnapshot(id,previewTime);
		    				}
		    				catch(Exception e){
		    					if(e.getMessage() != null)
		    						Log.e(TAG,e.getMessage());
		    					else
		    						Log.e(TAG,"Snapshot was not retrieved");
		    					e.printStackTrace();
		    				}
		    				
		    				video.setImageBitmap(bMap);	    				
		    			    setImgListener(video, startTime, eventDuration,evID,id);	    			    
		    			}	    			
		    		}
		    	}
		    	catch(Exception e){
    				Log.e(TAG,"Preview image is not available");
    			}
				
	    			      	
		    	// Witness rows receive their snapshots by index from retrieveWitnessesSnapshots,
		    	// which the adapter then reads by position.
		    	if (witnesses.size() == 0) {
		    		((TextView) viewer.findViewById(R.id.wtn)).setText(R.string.no_associated_devices);
		    	}
		    	else {
		    		ListView listW = (ListView) viewer.findViewById(R.id.view_witnesses);
		    		List<Bitmap> b = retrieveWitnessesSnapshots(witnesses,previewTime);    		
		    		listW.setAdapter(new ImageWitnessAdapter(witnesses,b,evID,startTime,eventDuration));
		    	}
		    	
		    	

		    	// Acknowledge && Clear button
		    	RelativeLayout ll = (RelativeLayout)viewer.findViewById(R.id.event_controls);
		    	
		    	Button btnAck = (Button) ll.findViewById(R.id.acknowledge);
		    	Button btnClr = (Button) ll.findViewById(R.id.clear);
		    	
		    	Boolean needAck = false, needClear = false;
		    	
		    	// An empty tags string splits to a single empty entry that matches no case, so
		    	// both buttons end up hidden. Repeated tags change nothing further.
		    	String [] tagsList = evTags.split(",");
		    	
		    	for(String tag : tagsList) {
		    		// Tags "3" and "4" both keep Acknowledge visible; "4" also shows it as already
		    		// done and disabled. Tags "7" and "8" do the same for Clear.
		    		if (tag.contentEquals("3"))
		    			needAck = true;
		    		else if (tag.contentEquals("4")) {
		    			needAck = true;
		    			btnAck.setEnabled(false);
		    			btnAck.setAlpha(0.2f);
		    			btnAck.setText("Acknowledged");
		    		}
		    		else if (tag.contentEquals("7"))
		    			needClear = true;
		    		else if (tag.contentEquals("8")) {
		    			needClear = true;
		    			btnClr.setEnabled(false);
		    			btnClr.setAlpha(0.2f);
		    			btnClr.setText("Cleared");
		    			
		    		}		    	
		    	}

		    	
		    	if (!needAck)
		    		btnAck.setVisibility(View.GONE);

		    	else {
					// ACK button listener
			    	btnAck.setOnClickListener(new View.OnClickListener() {
			    		public void onClick(View v) {
			    			// Fixed JSON body sent with the ack action.
			    			String parames =  

			    									"{"										+
			    										"\"priority\":2"					+ "," +			    										
			    										"\"lifespan\":0"					+ "," +
			    										"\"note\":\"test\""					+ "," +
			    										"\"propertyList\":[]"				+
			    									"}";

			    			GlobalAppContext.getInstance().getMc().submitAction(eventID, 
			    											"ack", 
			    											GlobalAppContext.getInstance().getCurrentRoleObj(), 
			    											parames);
		
							// Disabling and dimming to 0.2 after submitting stops a second submit
							// and matches how an already acknowledged event is shown.
							v.setEnabled(false);
							v.setAlpha(0.2f);
			    		}
	
			    		
					});
		    	}
			
		    	if (!needClear)
		    		btnClr.setVisibility(View.GONE);
		    	
		    	else {
		    		btnClr.setOnClickListener(new View.OnClickListener() {
		    			
		    			public void onClick(View v) {
		    				String paramiters;
		    				// Clear sends a form-style string instead of JSON, with the event ID
		    				// placed inside a JSON parameters value.
		    				paramiters = "name=clear&";
		    				paramiters += "parameters={\"eventid\":\"" + eventID + "\"}";
		    				paramiters += "&properties={}";
		    				
		    				GlobalAppContext.getInstance().getMc().submitAction(eventID,
					    											"clear", 
					    											GlobalAppContext.getInstance().getCurrentRoleObj(), 
		    														paramiters);
			    			
							// Same dimmed, disabled state that tag "8" gives the button.
							v.setEnabled(false);
							v.setAlpha(0.2f);
		    			}
		    		});
		    	}
	    	}
			
		}
	    
	    /**
	     * Returns the associated device objects for the event object; updateEventDetails casts the
	     * result to ArrayList.
	     */
	    private List<String> getDeviceWitnesses(String objID){
	    	GlobalAppContext gdt = GlobalAppContext.getInstance();	    	
	    	return gdt.getAssociatedDevObjList(objID);
	    }
	    
	    /**
	     * Entry i belongs to witness i, because getView reads bitmaps.get(position); a failed
	     * snapshot leaves null there. Times here go through getTimestampFromItemDate, while the main
	     * preview passes previewTime as given.
	     */
	    private List<Bitmap> retrieveWitnessesSnapshots(List<String> list,String utcItemDate){
	    	List<Bitmap> bList = new ArrayList<Bitmap>();    	
	    	
	    	// add(i, ...) on a list that grows by one each pass is the same as appending, so bList
	    	// stays the same length as list.
	    	for(int i =0; i< list.size();i++){
	    		String obj = list.get(i);
	    		try{
	    			bList.add(i,GlobalAppContext.getInstance().getSnapshot(obj,getTimestampFromItemDate(utcItemDate)));
	    		}
	    		catch(Exception e){
	    			bList.add(i,null);
	    			if(e.getMessage() != null)
	    				Log.e(TAG,e.getMessage());
	    			else
	    				Log.e(TAG,"Snapshot was not retrieved");
	    		}
	    	}
	    	
	    	return bList;
	    }
	    
	    /**
	     * Attaches a tap handler that opens the event video for obj; an empty obj only logs, and
	     * an exception from setDataForEvent shows a toast.
	     */
	    private void setImgListener(View view,final String startTime,final String eventDuration,final int evID,final String obj){
	    	
	    	view.setOnClickListener(new View.OnClickListener() {
	    		
	    		@Override
	    		public void onClick(View v) {
	    			
	    			if(!obj.isEmpty()){
	    				try{
	    					setDataForEvent(startTime, eventDuration, ""+evID, obj);    					
	    				}
	    				catch(Exception e){
	    					Toast.makeText(getActivity(), R.string.video_is_not_available, Toast.LENGTH_SHORT).show();
	    					if(e.getMessage() != null)
	    						Log.e(TAG, e.getMessage());
	    					else
	    						Log.e(TAG, "No video for this device with obj=" + obj);
	    				}			
	    			}
	    			else 
	    				Log.e(TAG,"No devices found for obj=" + obj);

	    		}
	    	});
	    	
	    }
	    
	    
	    private void setDataForEvent(String itemDate,String duration, String evId, String objId) {
			long utcEventFrom = 0, utcEventTo = 0, utcTimeFix = 0;
			// Turning colons into dashes and whitespace into underscores makes the start time fit
			// the pattern below.
			itemDate = itemDate.replaceAll(":", "-");
			itemDate = itemDate.replaceAll("\\s", "_");
			
			int year = 0, mon = 0, day = 0, hour = 0, min = 0, sec = 0, durationHours = 0, durationMin = 0, durationSec = 0;
			
			// DST is tested at the event's own time, after cal.set has moved cal there. If nothing
			// matches, year through sec stay 0.
			Pattern pattern = Pattern.compile("([0-9]{4})-([0-9]{2})-([0-9]{2})_([0-9]{2})-([0-9]{2})-([0-9]{2})");
			Matcher matcher = pattern.matcher(itemDate);
			TimeZone tz = TimeZone.getDefault();
			if ( matcher.matches() ){
				year = Integer.parseInt(matcher.group(1));
				mon = Integer.parseInt(matcher.group(2)) - 1;
				day = Integer.parseInt(matcher.group(3));
				hour = Integer.parseInt(matcher.group(4));
				min = Integer.parseInt(matcher.group(5));
				sec = Integer.parseInt(matcher.group(6));
				Calendar cal = Calendar.getInstance(tz);
				cal.set(year, mon, day, hour, min, sec);						
				if(tz.inDaylightTime(new Date(cal.getTimeInMillis()))){
					utcTimeFix = tz.getDSTSavings();
				}	
			}
			// Duration must be exactly two digits each for hours, minutes and seconds; "01:30:05"
			// gives 1, 30 and 5, and any other shape leaves all three at 0.
			pattern = Pattern.compile("([0-9]{2}):([0-9]{2}):([0-9]{2})");
			matcher = pattern.matcher(duration);
			if ( matcher.matches() ){
				durationHours = Integer.parseInt(matcher.group(1));
				durationMin = Integer.parseInt(matcher.group(2));
				durationSec = Integer.parseInt(matcher.group(3));
			}
			
			// The device zone's raw offset plus any DST saving, in milliseconds, is divided into
			// seconds and subtracted; a +1 hour zone in DST with a 1 hour saving subtracts 7200.
			utcEventFrom = Utl.getTimestampFrom(year, mon, day, hour, min, sec)- (tz.getRawOffset()+utcTimeFix)/1000;
			utcEventTo = Utl.getTimestampTo(year, mon, day, hour, min, sec, durationHours, durationMin, durationSec)- (tz.getRawOffset()+utcTimeFix)/1000;
			
		Bundle bundle = new Bundle();
		bundle.putInt("mode", Utl.EVENTMODE);
		bundle.putLong("startTimestamp", utcEventFrom);
		bundle.putLong("endTimestamp", utcEventTo);
		bundle.putString("eventNumber", evId);
		bundle.putString("objId", objId);
		
		Intent intent = new Intent(getActivity(),OneEventView.class);
		// Marks that OneEventView was opened, which ifNeedSetToNullEventlogProvider reports until
		// the next onResume.
		clickSeeDetails = true;
		getActivity().startActivity(intent.putExtras(bundle));
	}
	    
	    
	    /**
	     * True only between launching OneEventView from this fragment and the fragment's next
	     * onResume.
	     */
	    public boolean ifNeedSetToNullEventlogProvider(){
	    	return clickSeeDetails;
	    }
	    
	    /**
	     * Returns the first witness that GlobalAppContext reports as a video device, or an empty
	     * string if none is.
	     */
	    private String getObjFirstWitness(ArrayList<String> witnesses){
	    	String obj = "";
	    	
	    	for(String str: witnesses){
	    		if(GlobalAppContext.getInstance().isVideoDev(str)){
	    			obj = str;
	    			break;
	    		}
	    	}
	    	    	
	    	return obj;
	    }
	    
	    /**
	     * Lists witness devices with their snapshots; count is fixed from the list size at
	     * construction, and bitmaps must be index-aligned with witnesses.
	     */
	    private class ImageWitnessAdapter extends BaseAdapter {
	    	private int count;
	    	private ArrayList<String> witnesses;
	    	private int eventid;
	    	private String starttime;
	    	private String duration;
	    	private List<Bitmap> bitmaps;
	    	
	    	public ImageWitnessAdapter (List<String> list, List<Bitmap> bitmaps, int eventid, String starttime, String duration) {
	    		this.count = list.size();
	    		this.witnesses = (ArrayList<String>) list;
	    		this.eventid = eventid;
	    		this.starttime = starttime;
	    		this.duration = duration;
	    		this.bitmaps = bitmaps;
	    	}
	    	
	        public int getCount() {
	            return count;
	        }

	        /**
	         * Both the item and its ID are just the position, since rows are built directly from
	         * the witnesses and bitmaps lists.
	         */
	        public Object getItem(int position) {
	            return position;
	        }

	        public long getItemId(int position) {
	            return position;
	        }

	        public View getView(final int position, View convertView, ViewGroup parent) {
	        	LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext()
	                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // A new row is inflated on every call and convertView is not reused.
	            View rowView = inflater.inflate(R.layout.witness_item_view, null);

	            TextView txt = (TextView) rowView.findViewById(R.id.screenshot_text);
	            ImageView image = (ImageView) rowView.findViewById(R.id.screenshot_image);
	                        	        	   
	            String curdeviceUDID = GlobalAppContext.getInstance().getDevUdid(witnesses.get(position));
	            // Row title reads "[udid] name" for the witness at this position.
	            String deviceTitle = "[" + curdeviceUDID + ("] " + GlobalAppContext.getInstance().getDevName(witnesses.get(position))); 	            
	            
	            
	            txt.setText(deviceTitle);
	            // A null entry from a failed snapshot clears the image.
	            image.setImageBitmap(bitmaps.get(position));
	            View view = rowView.findViewById(R.id.witness_item);	            
	            // Tapping a row opens the event video for that witness device rather than the
	            // event's own object.
	            setImgListener(view, starttime, duration, eventid, witnesses.get(position));
	            return rowView;
	        }
	    }
	    
	    /**
	     * Exceptions, such as getActivity() returning null once detached, are swallowed so closing
	     * never throws.
	     */
	    private void finish() {
	    	try {
	    		getActivity().finish();
	    	} catch (Exception e) {
	    	}
	    }
	    
	    /**
	     * Logs the exception's message, or errorString when that message is null, then closes the
	     * hosting activity.
	     */
	    private void ShowErrorAndFinish(Exception e, String errorString) {						
			if (e.getMessage() != null)
				Log.e(TAG, e.getMessage());
			else
				Log.e(TAG, errorString);	    	
	    	finish();
	    }
}
