package com.alvotro.cavu.elog;

import com.alvotro.utl.OneEventInfo;

import java.util.List;

/**
 * Source of event lists for the event log, optionally refreshed automatically and shown as
 * notifications.
 */
public interface IELogDataProvider {
	public long getId();
	
	public void setFilter(String filter);
	
	public int getCapacity();
	
	/**
	 * Sets the maximum number of events this data provider should request. 
	 * 
	 * @param capacity maximum number of events
	 */
	public void setCapacity(int capacity);
	/**
	 * @return List of events loaded by this data provider
	 */
	
	public List<OneEventInfo> getEvents();
	
	
	/**
	 * @return Update interval in seconds
	 */
	public int getUpdatePeriod();
	

	/**
	 * Implementations that do not poll throw here.
	 */
	public void setUpdatePeriod(long period) throws Exception;
	
	/**
	 * Removes the shown notification and stops further notifications until setNotification().
	 */
	public void clearNotification();
	
	public void setNotification();
	
	/**
	 * Loads events
	 */
	public void loadData();
	
	/**
	 * Arms the next automatic load; a provider may do nothing here.
	 */
	public void schedule();
		
	/**
	 * Sets the handler which will be called in case of new events is loaded. 
	 * 
	 * @param handler a handler to call
	 */
	void setEventUpdateHandler(EventUpdateNotification handler);
	
	interface EventUpdateNotification {
		void onNewEvent();
	}

	void close();
}
