/*
 * Holds the fields of one event as strings, plus an int event id, a camera flag, a list of
 * associated device strings and an optional preview bitmap. The no-argument constructor starts
 * every string empty, the id at zero and the list empty. The full constructor and setValues
 * replace all fields at once with the given values. Getters return the stored values, except the
 * note and color getters, which turn the literal text null into an empty string.
 */
package com.alvotro.utl;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/* 
 * Class to hold one event info in a readable form.
 */
public class OneEventInfo
{    
    private String objid;
    private String udid;
    private String message;
    private String camName;
    private String startTime;
    private String priority;
    private String note;
    private int eventid;
    private String lengthTime;
    private String color;
    private String utc_when;
    private String tags;
    private boolean isItCamera;
    /**
     * Keeps the list reference passed to the full constructor, setValues or setAssociateDevList;
     * only the no-argument constructor creates its own empty list.
     */
    private List<String> associateDevList;
    /**
     * Null after the no-argument constructor, so callers of getPreview must handle a missing
     * image.
     */
    private Bitmap preview;

    public OneEventInfo()
    {
        objid = "";
        udid = "";
        message = ""; 
        camName = "";
        startTime = "";
        priority = "";
        note = "";
        eventid = 0;
        lengthTime = "";
        color = "";
        utc_when = "";
        tags = "";
        setIsItCamera(false);
        setPreview(null);
        associateDevList = new ArrayList<String>();
    }
    
    public OneEventInfo(String objid, String udid, String camName, int eventid, String message, String priority, String note, 
            String startTime, String lengthTime, String color, String tags, String utc_when, 
            boolean isItCamera, List<String> associateDevList, Bitmap preview)
    {
        this.objid = objid;
        this.udid = udid;
        this.message = message;
        this.camName = camName;
        this.startTime = startTime;
        this.priority = priority;
        this.note = note;
        this.eventid = eventid;
        this.lengthTime = lengthTime;
        this.color = color;
        this.tags = tags;
        this.utc_when = utc_when;       
        this.setIsItCamera(isItCamera);
        this.associateDevList = associateDevList;
        this.setPreview(preview);
    }
    
    /**
     * Overwrites every field with the same assignments as the full constructor, so one instance
     * can be refilled instead of a new one being built.
     */
    public void setValues(String objid, String udid, String camName, int eventid, String message, String priority, String note, 
            String startTime, String lengthTime, String color, String tags, String utc_when, 
            boolean isItCamera, List<String> associateDevList, Bitmap preview)
    {
        this.objid = objid;
        this.udid = udid;
        this.message = message;
        this.camName = camName;
        this.startTime = startTime;
        this.priority = priority;
        this.note = note;
        this.eventid = eventid;
        this.lengthTime = lengthTime;
        this.color = color;
        this.tags = tags;
        this.utc_when = utc_when;       
        this.setIsItCamera(isItCamera);
        this.associateDevList = associateDevList;
        this.setPreview(preview);
    }

    public String getObjId()
    {
        return objid;
    }
    public String getUdId()
    {
        return udid;
    }
    public int getEventId()
    {
        return eventid;
    }
    public String getMessage()
    {
        return message;
    }
    public String getCamName()
    {
        return camName;
    }
    public String getStartTime()
    {
        return startTime;
    }
    public String getLength()
    {
        return lengthTime;
    }
    public String getNote() {
        // compareToIgnoreCase returns 0 on a case-insensitive match, so a note stored as the text
        // null or NULL comes back as an empty string. Any other text, including an empty one, is
        // returned unchanged.
        if (note.compareToIgnoreCase("null") != 0) {
            return note;
        }
        return "";
    }
    public String getPriority()
    {
        return priority;
    }
    public String getColor() {
        // Same rule as getNote: the text null in any letter case yields an empty string.
        if (color.compareToIgnoreCase("null") != 0) {
            return color;
        }
        return "";
    }
    public String getTags()
    {
        return tags;
    }
    public String getTimeWhen()
    {
        return utc_when;
    }
    public boolean getIsItCamera()
    {
        return this.isItCamera;
    }
    public void setIsItCamera(boolean isItCamera)
    {
        this.isItCamera = isItCamera;
    }

    public List<String> getAssociateDevList() {
        return associateDevList;
    }

    public void setAssociateDevList(List<String> associateDevList) {
        this.associateDevList = associateDevList;
    }

    public Bitmap getPreview() {
        return preview;
    }

    public void setPreview(Bitmap preview) {
        this.preview = preview;
    }
    
}
