package com.alvotro.cavu.api371;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Event details on narrow screens: EventDetailsFragment with the intent's extras (EVENTID, OBJID,
 * CAMNAME, ...) as its arguments.
 */
public class DetailActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment with its arguments.
		if (savedInstanceState == null) {
			EventDetailsFragment details = new EventDetailsFragment();
			details.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, details).commit();
		}
	}
}
