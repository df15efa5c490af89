/*
 * Tracks which listed system is the default and which is current, and keeps both ids in private
 * shared preferences. It also remembers the list positions of those rows. The constructor loads
 * the ids, defaulting to 1, plus saved IP and role strings, and every setter writes straight back
 * through putPreference. update rereads all row ids from the list adapter and repairs ids that no
 * longer exist. updateDefaultSystemPosition moves the on-screen star from the old default row to a
 * new one and saves the new id.
 */
package com.alvotro.utl;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.alvotro.cavu3.R;

import java.util.ArrayList;

public class SystemListHelper {
    public static final String PREF_DEF_SYS_ID = "defaultSystemId";
    public static final String PREF_CURR_SYS_ID = "currentSystemId";
    public static final String PREF_DEF_SYS_IP = "defaultSystemIP";
    public static final String PREF_CURR_SYS_IP = "currentSystemIp";
    public static final String PREF_CURR_ROLE = "currentRole";
    public static final String INTERNAL_CUR_LOGO_FILE = "logo.png";
    private final SharedPreferences mPrefs;
    /**
     * Ids of the rows found by the most recent update; cleared and refilled on every call.
     */
    private ArrayList<Integer> mValidIds = new ArrayList<Integer>();
    private int mDefaultSystemId;
    private int mCurrentSystemId;
    private String currRole;
    private String currSystemIP;
    private String defaultSystemIP;
    
    /**
     * Filled by SystemCursorAdapter as rows are built and starting at 0, so before any row is
     * built both point at the first row.
     */
    private int mDefaultSystemPosition;
    private int mCurrentSystemPosition;
    private ListView mListView;

    public SystemListHelper(ListView listView) {
        mListView = listView;
        mPrefs = mListView.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        mDefaultSystemId = mPrefs.getInt(PREF_DEF_SYS_ID, 1);
        mCurrentSystemId = mPrefs.getInt(PREF_CURR_SYS_ID, 1);
        defaultSystemIP = mPrefs.getString(PREF_DEF_SYS_IP, "");
        currSystemIP = mPrefs.getString(PREF_CURR_SYS_IP, "");
        currRole = mPrefs.getString(PREF_CURR_ROLE, "");
    }

    public void update() {
        mValidIds.clear();
        ListAdapter adapter = mListView.getAdapter();
        // With no rows, both ids are saved as INVALID, -1, and the repair below is skipped, since
        // it needs at least one id.
        int count = adapter.getCount();
        if (count <= 0)
        {
            setCurrentSystemId(SystemDbAdapter.INVALID);
            setDefaultSystemId(SystemDbAdapter.INVALID);
            return;
        }

        for (int row = 0; row < count; row++) {
            Cursor c = (Cursor) adapter.getItem(row);
            int id = c.getInt(c.getColumnIndex(SystemDbAdapter.KEY_DB_ID));
            mValidIds.add(id);
        }
        // A current id that is no longer listed falls back to the default id when that is still
        // listed, and otherwise to the first row's id. For example, with ids 4 and 7, current 2
        // and default 7, current becomes 7. With default 9 instead, current becomes 4, and the
        // next check also sets the default to 4.
        if (!mValidIds.contains(mCurrentSystemId)) {
            if (mValidIds.contains(mDefaultSystemId)) {
                setCurrentSystemId(mDefaultSystemId);
            }
            else {
                setCurrentSystemId(mValidIds.get(0));
            }
        }
        if (!mValidIds.contains(mDefaultSystemId)) {
            int newDefaultId =  mValidIds.get(0);
            setDefaultSystemId(newDefaultId);
        }
    }

    public int getDefaultSystemId() {
        return mDefaultSystemId;
    }

    public void setDefaultSystemId(int mDefaultSystemId) {
        this.mDefaultSystemId = mDefaultSystemId;
        putPreference(PREF_DEF_SYS_ID, this.mDefaultSystemId);
    }

    public int getCurrentSystemId() {
        return mCurrentSystemId;
    }

    public void setCurrentSystemId(int mCurrentSystemId) {
        this.mCurrentSystemId = mCurrentSystemId;
        putPreference(PREF_CURR_SYS_ID, this.mCurrentSystemId);
    }

    public void setDefaultSystemPosition(int mDefaultSystemPosition) {
        this.mDefaultSystemPosition = mDefaultSystemPosition;
    }

    public void setCurrentSystemPosition(int mCurrentSystemPosition) {
        this.mCurrentSystemPosition = mCurrentSystemPosition;
    }
    
    public String getCurrentRole() {
        return currRole;
    }
    
    public void setCurrentRole(String role) {
        this.currRole = role;
        putPreference(PREF_CURR_ROLE, this.currRole);
    }
    
    public String getCurrentSystemIp() {
        return currSystemIP;
    }
    
    public void setCurrentSystemIp(String currSystemIP) {
        this.currSystemIP = currSystemIP;
        putPreference(PREF_CURR_SYS_IP, this.currSystemIP);
    }
    
    public String getDeffSystemIp() {
        return defaultSystemIP;
    }
    
    public void setDeffSystemIp(String defSystemIP) {
       this.defaultSystemIP = defSystemIP;
       putPreference(PREF_DEF_SYS_IP, this.defaultSystemIP);
    }

    public void updateDefaultSystemPosition(int defaultSystemPosition) {
        //Disable old
        ListView lv = mListView;
        // Child views exist only for the rows shown, so a position less the first shown position
        // is the child index. A row off screen has no view; getView sets its star when it is shown.
        if (mDefaultSystemPosition != defaultSystemPosition) {
            View oldDefault = lv.getChildAt(mDefaultSystemPosition - lv.getFirstVisiblePosition());
            if (oldDefault != null) {
                RatingBar oldDefaultStar = (RatingBar) oldDefault
                        .findViewById(R.id.defaultStar);
                oldDefaultStar.setRating(0);
            }
        }

        mDefaultSystemPosition = defaultSystemPosition;
        //Enable new
        View newDefault = lv.getChildAt(mDefaultSystemPosition - lv.getFirstVisiblePosition());
        // Called from a star touch in SystemCursorAdapter, so the touched row is on screen and has
        // a child view here, unlike the old default row above.
        RatingBar newDefaultStar = (RatingBar) newDefault
                .findViewById(R.id.defaultStar);
        newDefaultStar.setRating(1);
        //Save in SharedPreferences
        Cursor c = (Cursor) lv.getAdapter().getItem(defaultSystemPosition);
        int id = c.getInt(c.getColumnIndex(SystemDbAdapter.KEY_DB_ID));
        setDefaultSystemId(id);
    }

    /**
     * Records the new position and saves the id of the row at that position as the current system;
     * the child views it fetches are left unchanged.
     */
    public void updateCurrentSystemPosition(int currentSystemPosition) {
        //Disable old
        ListView lv = mListView;
        if (mCurrentSystemPosition != currentSystemPosition) {
            @SuppressWarnings("unused")
            View oldCurrent = lv.getChildAt(mCurrentSystemPosition);
        }

        mCurrentSystemPosition = currentSystemPosition;
        //Enable new
        @SuppressWarnings("unused")
        View newCurrent = lv.getChildAt(mCurrentSystemPosition);
        //Save in SharedPreferences
        Cursor c = (Cursor) lv.getAdapter().getItem(currentSystemPosition);
        int id = c.getInt(c.getColumnIndex(SystemDbAdapter.KEY_DB_ID));
        setCurrentSystemId(id);
    }
    
    public void putPreference(String key, int val) {
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putInt(key, val);           
        // commit writes the change to storage before returning, so the value is persisted by the
        // time a setter returns.
        prefsEditor.commit();
    }
    
    public void putPreference(String key, String val) {
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString(key, val);           
        prefsEditor.commit();
    }
}
