/*
 * Shows a list of event records and sends a tapped record to a details view: either an
 * EventDetailsFragment in the same layout, or a DetailActivity that gets the record's fields as
 * intent extras. The host must call setAdapter after onCreateView, because it uses the root view,
 * and then calls adapterChanged whenever the list is replaced. The selected record is written to
 * the saved-state bundle under the same keys that onActivityCreated reads back to refill the
 * details fragment. Exceptions in lifecycle steps are logged and close the hosting activity.
 */
package com.alvotro.cavu.api371;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.ListImageAdapter;
import com.alvotro.utl.OneEventInfo;

import java.util.ArrayList;
import java.util.List;

public class EventlogListFragment  extends ListFragment{
	
	private static final String TAG = "EventlogListFragment";

	/**
	 * Static, so the list, adapter and selection are shared by every instance of this fragment and
	 * outlive any single one. The root view belongs to its own instance.
	 */
	private static List<OneEventInfo> eventLog;
	private static ListImageAdapter adapter;

    static int mCurCheckPosition = 0;
	
	private static OneEventInfo curItem;
	static int mCurEventID = 0;
	
	private View rootView;
	
	private View previousView;
	
	// true if details visible on same screen
	boolean mDualPane; 
	/**
	 * Set on any item click and cleared in onResume; ifNeedSetToNullEventlogProvider reads it.
	 */
	private boolean clickSeeDetails = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			// Starts each new instance with an empty shared list, so size checks see zero until
			// setAdapter or adapterChanged supplies the real list.
			eventLog = new ArrayList<OneEventInfo>();
		}catch(Exception ex){
			ShowErrorAndFinish(ex, "Error in onCreate");
		}
	}


	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		try{
			// If inflation throws, rootView keeps its previous value and that value is returned.
			rootView = inflater.inflate(R.layout.events_main, container, false);
		}catch(Exception ex){
			ShowErrorAndFinish(ex, "Error in onCreateView");
		}

        return rootView;
    }
	
	/**
	 * Valid only after onCreateView has set rootView.
	 */
	public ListView getRootListView(){
		// Find the ListView in the root view
		return 	(ListView) rootView.findViewById(android.R.id.list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	    // Check to see if we have a frame in which to embed the details fragment directly in the containing UI.
	    View detailsFrame = getActivity().findViewById(R.id.fragment2);
	
		//  if details fragment exist in containing window , mDualPane=true, 
		//  if details not exist mDualPane is false
	    mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

	    if (mDualPane) {
	     	// Get the fragment manager.
	    	FragmentManager fm = getFragmentManager();
	        
	        // Find the details fragment and restore the saved event into it
	        EventDetailsFragment details = (EventDetailsFragment) fm.findFragmentById(R.id.fragment2);
	        
	        // On first creation savedInstanceState is null, so nothing is restored. When
	        // restoring, any missing key falls back to 0 or "", so the details fragment is still
	        // called even if no record was saved.
	        if (details != null && savedInstanceState!=null){
	        	details.updateEventDetails(savedInstanceState.getInt("EVENTID", 0), 
	        					  savedInstanceState.getString("OBJID", ""),
	        					  savedInstanceState.getString("CAMNAME", ""),
	        					  savedInstanceState.getString("STARTTIME", ""),
	        					  savedInstanceState.getString("DURATION", ""),
	        					  savedInstanceState.getString("UTCWHEN", ""),
	        					  savedInstanceState.getString("PRIORITY", ""),
	        					  savedInstanceState.getString("SYSMSG", ""),
	        					  savedInstanceState.getString("USERMSG", ""),
	        					  savedInstanceState.getString("COLOR", ""),
	        					  savedInstanceState.getString("TAGS", ""));
	        }
	    }

	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Resets both click flags each time the fragment becomes visible, so
        // ifNeedSetToNullEventlogProvider reports no click until a new one happens.
        adapter.setIsItClick(false);
        clickSeeDetails = false;
        previousView = null;
        try{
        	GlobalAppContext gc = GlobalAppContext.getInstance();
        	// Treats a missing shared app context, or a context whose getMc is null, as fatal and
        	// closes the activity.
        	if(gc==null || gc.getMc()==null){
        		throw new Exception("Null context after resume");
        	}
        }catch(Exception ex){
			ShowErrorAndFinish(ex, "Error in onResume");
		}
	}
	
	@Override
	public void  onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	    
	    clickSeeDetails = true;

	    // If the row at this position is null, the previously selected curItem is kept and used.
	    if (eventLog.get(position) != null) {
	    	curItem = eventLog.get(position);
	    }
	    
	    // Add UDID to camera name
	    String camLabel = "";
	    // Builds a prefix for the camera name. For example, udId " 12 " becomes "[12] ", while an
	    // empty udId with objId "a1b2c3" becomes "#a1b2 ".
	    String udId = curItem.getUdId().trim();
	    if(udId.length()>0)
	    	camLabel = "[" + udId +"] ";
	    else 
	    	// Display not user ID but small part of object ID
	    	camLabel = "#"+curItem.getObjId().substring(0, 4)+ " ";
	    
	    // If details fragment is in layout we can update it
	    EventDetailsFragment detailFragment = (EventDetailsFragment) getFragmentManager()
                .findFragmentById(R.id.fragment2);
	    
	    // Updates the details fragment only if it is declared in this layout; otherwise a separate
	    // activity shows the details.
	    if (detailFragment != null && detailFragment.isInLayout()) {
	    	detailFragment.updateEventDetails(curItem.getEventId(), 
	    			   curItem.getObjId(),
	    			   camLabel.concat(curItem.getCamName()), 
	    			   curItem.getStartTime(), 
	    			   curItem.getLength(), 
	    			   curItem.getTimeWhen(), 
	    			   curItem.getPriority(), 
	    			   curItem.getMessage(), 
	    			   curItem.getNote(), 
	    			   curItem.getColor(), 
	    			   curItem.getTags());
	    	// highlight selected
	    	adapter.setHighlitedPosition(position);
	    }else{
		            // Show details in a separate activity
		            Intent intent = new Intent(getActivity(), DetailActivity.class);
					// Uses the same keys as onSaveInstanceState. Here CAMNAME carries the label
					// prefix, while the saved state stores only the plain camera name.
					intent.putExtra("EVENTID", curItem.getEventId());
					intent.putExtra("CAMNAME", camLabel.concat(curItem.getCamName()));
		        	intent.putExtra("STARTTIME", curItem.getStartTime());
		        	intent.putExtra("DURATION", curItem.getLength());
		        	intent.putExtra("PRIORITY", curItem.getPriority());
		        	intent.putExtra("SYSMSG", curItem.getMessage());
		        	intent.putExtra("USERMSG", curItem.getNote());
		        	intent.putExtra("OBJID", curItem.getObjId());
		        	intent.putExtra("UTCWHEN", curItem.getTimeWhen());
		    		intent.putExtra("COLOR", curItem.getColor());
		    		intent.putExtra("TAGS", curItem.getTags());
		    		// Start new activity
		    		startActivity(intent);
	    }
		
		// Redraws the rows so a changed highlight position becomes visible.
		adapter.notifyDataSetChanged();
	}
	

	// Clears the current event details
	public void setCurrentEventDetailViewToNull(){
		// With curItem null, onSaveInstanceState writes no event keys and adapterChanged skips
		// re-highlighting.
		curItem = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(curItem != null){
	    	outState.putInt("EVENTID", curItem.getEventId());
	    	outState.putString("CAMNAME", curItem.getCamName());
	    	outState.putString("STARTTIME", curItem.getStartTime());
	    	outState.putString("UTCWHEN", curItem.getTimeWhen());
	    	outState.putString("DURATION", curItem.getLength());
	    	
	    	outState.putString("PRIORITY", curItem.getPriority());
	    	outState.putString("SYSMSG", curItem.getMessage());
	    	outState.putString("USERMSG", curItem.getNote());
	    	outState.putString("OBJID", curItem.getObjId());
	    	outState.putString("COLOR", curItem.getColor());
	    	outState.putString("TAGS", curItem.getTags());
		}
	}

	/**
	 * Ignores any exception here, such as when no activity is attached and getActivity returns
	 * null.
	 */
	private void finish() {
		try{
			getActivity().finish();
		}catch(Exception e){ 
		}
	}

	
	private void ShowErrorAndFinish(Exception e, String defaultMessage){
		// Logs the exception message, or the caller's default text when the exception has no
		// message.
		if (e.getMessage() != null)
			Log.e(TAG, e.getMessage());
		else
			Log.e(TAG, defaultMessage);

		finish();
	}


	/**
	 * Returns true if the adapter recorded a click, this fragment saw a click, or the details
	 * fragment reports true for the same check.
	 */
	public boolean ifNeedSetToNullEventlogProvider() {
		boolean result = adapter.getIsItClick() || clickSeeDetails;
		EventDetailsFragment detailFragment = (EventDetailsFragment) getFragmentManager()
	            .findFragmentById(R.id.fragment2);
		
		if(detailFragment!=null){
			result = result || detailFragment.ifNeedSetToNullEventlogProvider();
		}
		return result;
	}


	public void setAdapter(FragmentActivity fragmentActivity, ArrayList<OneEventInfo> eventLog, int id_posIsHighlited, Bundle bundle){
		// Assigns the shared static list, so every instance sees the new data.
		this.eventLog = eventLog;
		adapter = new ListImageAdapter(fragmentActivity, this.eventLog, id_posIsHighlited, bundle);
		TextView noEvents = (TextView)rootView.findViewById(R.id.noevents);
		// An empty list at setup shows the loading text; adapterChanged shows "No events" instead,
		// because by then the data has arrived.
		if (this.eventLog.size()==0)
			noEvents.setText(getString(R.string.loading));
		else 
			noEvents.setText("");
		ListView listView = (ListView)rootView.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
	}
	
	public void adapterChanged(ArrayList<OneEventInfo> eventLog){
		// Replaces only the shared list reference; the adapter keeps the list it was built with in
		// setAdapter.
		this.eventLog = eventLog;
		TextView noEvents = (TextView)rootView.findViewById(R.id.noevents);
		if (this.eventLog.size()==0)
			noEvents.setText("No events");
		else 
			noEvents.setText("");
		
		
		if(curItem != null){
			// Finds the selected event's new row by its ID. If the event is gone, -1 is passed on
			// as the highlight position.
			int num = getRecNumb(curItem.getEventId());
			adapter.setHighlitedPosition(num);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Linear search that returns the index of the first row with a matching event ID, or -1 when
	 * none matches or the list is empty.
	 */
	private int getRecNumb(int eventId){
		int rs = -1;
		for(int i=0;i<eventLog.size();i++){
			if(eventLog.get(i).getEventId()==eventId){
				rs = i;
				break;
			}
		}
		return rs;
	}
}
