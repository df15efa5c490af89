/*
 * Shows each system row from a database cursor with its name, IP address and a star that marks the
 * default system. Rows are filled in getView, and while filling them the adapter tells a shared
 * SystemListHelper which positions hold the current and default ids. Touching a star moves the
 * default to that row and clears the flag read through getFinishActivity.
 */
package com.alvotro.utl;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.alvotro.cavu3.R;

public class SystemCursorAdapter extends SimpleCursorAdapter
{
	private Context mContext;
	private Cursor mCursor;
	private boolean finishActivity;
	private SystemListHelper mSystemListHelper;

	public SystemCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, SystemListHelper systemListHelper)
	{
		super(context, layout, c, from, to);
		mCursor = c;
		mContext = context;
		mSystemListHelper = systemListHelper;
		// Starts true and is set false only by a star touch in getView; only setFinishActivity
		// sets it back.
		finishActivity = true;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.system_list_row, parent, false);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View row = super.getView(position, convertView, parent);
		if(row == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.system_list_row, null);
		}
		mCursor.moveToPosition(position);
        final int systemId = mCursor.getInt(mCursor
                .getColumnIndex(SystemDbAdapter.KEY_DB_ID));
        String systemName = mCursor.getString(mCursor
                .getColumnIndex(SystemDbAdapter.KEY_NAME));
        String ipAddress = mCursor.getString(mCursor
                .getColumnIndex(SystemDbAdapter.KEY_IP_ADDRESS));
        TextView tvSystemName = (TextView) row.findViewById(R.id.name_tv);
        TextView tvSystemIP = (TextView) row.findViewById(R.id.ip_address_tv);
        RatingBar defaultStar = (RatingBar) row.findViewById(R.id.defaultStar);
        
        tvSystemName.setText(systemName);
        tvSystemIP.setText(ipAddress);
		// A position is recorded only when its row is built, so the helper learns a row's position
		// only after getView has run for it.
		if (systemId == mSystemListHelper.getCurrentSystemId()) {
                        mSystemListHelper.setCurrentSystemPosition(position);
		}
		if (systemId == mSystemListHelper.getDefaultSystemId())
		{
		            defaultStar.setRating(1);
		            mSystemListHelper.setDefaultSystemPosition(position);
		    }
		    else
		    {
		            defaultStar.setRating(0);
		    }

		        defaultStar.setOnTouchListener(new View.OnTouchListener() {
		          
				@Override
			        public boolean onTouch(View view, MotionEvent event) {
			                mSystemListHelper.updateDefaultSystemPosition(position);
					setFinishActivity(false);
				// Returning false leaves the touch unconsumed, so the rating bar still handles the
				// event itself.
				return false;
			        }
			    });
		    // Runs after every row is built. It rereads all ids from the adapter and may reset the
		    // current or default id when that id is no longer listed.
		    mSystemListHelper.update();
                return row;
               }

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		// Rows are populated in getView.
	}
	
	public boolean getFinishActivity(){
		return finishActivity;
	}
	public void setFinishActivity(boolean finishActivity) {
	    this.finishActivity = finishActivity;
	}

}
