/*
 * Static helpers and constants for the app: mode, device and screen-name codes, preference keys,
 * conversion of string arrays and lists into CharSequence arrays, a regex search, dp/pixel
 * conversions from the screen density, and time helpers that parse "yyyy-MM-dd HH:mm:ss" text or
 * build UTC epoch seconds. No method reads or writes the class's fields, so each result depends
 * only on its arguments, the default time zone or the Context's resources.
 */
package com.alvotro.utl;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utl
{
	// System constants
	public static final int NOGEO = 0;
	public static final int MOBILEDEVICE = 1;
	public static final int MOBILEDEVICEOLD = 2;
	public static final int STATICDEVICE = 3;

	public static final String STREAM = "Stream";
	protected static final String ROLE = "Role";
	public static final String ALLCAMERAS = "allcam";

	protected static final int IN = 0;
	protected static final int OUT = 1;
	
	public static final int LIVEMODE = 1;
	public static final int ARCHIVEMODE = 2;
	public static final int EVENTMODE = 3;
	public static final int PTZMODE = 4;

	public static final String ELOG = "Event Log";
	public static final String MAP = "Map";
	public static final String MATRIX = "Cameras";
	protected static final String SYSTEM = "System";
	
	protected static final int MAXELOGSIZE = 10;
	protected static final int SKIP_ELOGVIEW_SCREEN = 1;
	
	protected static int lastEventID = 0;

    // shared prefs file
	public static final String PREFS = "prefs";
	
	// shared prefs fields
	public static final String 
	PREF_AUTO_UPLOAD_NEW_VIDEOS 	= "autoupload", 
	PREF_UPLOAD_ON_WIFI_ONLY 		= "uploadonwifionly",
	PREF_NEED_DOWNSCALE 			= "needdownscale",
	PREF_ELOG_CAPACITY 				= "elogsize",
	PREF_ELOG_NOTIFICATION 			= "elognotifications",
	PREF_ELOG_UPDATEPERIOD 			= "elogupdate"
	;
	// Convert a string[] to a CharSequence[]
	public static CharSequence[] convertStrToCharSequence(String strings[])
	{
		int i;
		// An empty array gives an empty result; elements are stored by reference, a String being a
		// CharSequence.
		CharSequence c[] = new CharSequence[strings.length];
		for (i=0 ; i<strings.length ; i++)
			c[i] = strings[i];
		return c;
	}

	// Convert a string List to a CharSequence[]
	public static CharSequence[] convertStrToCharSequence(List<String> strings)
	{
		int i;
		CharSequence[] c = new CharSequence[strings.size()];
		for (i=0 ; i<strings.size() ; i++)
			c[i] = strings.get(i);
		return c;
	}

	// find pattern in string
	public static boolean conteinsCredential(String theString, String thePattern)
	{
		// The pattern is compiled on every call, and an invalid one throws PatternSyntaxException;
		// find() accepts a match anywhere, so "ab" is found in "xaby".
		Pattern P = Pattern.compile(thePattern);
		Matcher M = P.matcher(theString);
	    return M.find();
	}

	// Convert a DP (density-independent pixels) number to a pixel number
	public static float convertDpToPixel(float dp, Context context)
	{
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // densityDpi / 160f is the scale against the 160 dpi baseline, e.g. 10 dp on a 480 dpi
	    // screen gives 10 * 3 = 30 px, not rounded.
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}

	// Convert a number of pixels to DP (density-independent pixels)
	public static float convertPixelsToDp(float px, Context context)
	{
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
	public static String getTimestampFromItemDate(String item_date)
	{
		// Stays empty when item_date does not match the whole pattern.
		String event_time = "";
		// 2012-09-13 08:05:57
		String pattern = "([0-9]{4})-([0-9]{2})-([0-9]{2})\\s([0-9]{2}):([0-9]{2}):([0-9]{2})";
		Pattern r = Pattern.compile(pattern);
		// -- Parsing VideoObject date
		// Now create the matcher object.
		Matcher m = r.matcher(item_date);
		TimeZone defaultTimezone = TimeZone.getDefault();
		if (m.matches())
		{
			// Calendar months are zero-based, so "09" becomes 8.
			int 
			year = Integer.parseInt(m.group(1)),
			month = Integer.parseInt(m.group(2)) - 1, 
			day = Integer.parseInt(m.group(3)), 
			hour = Integer.parseInt(m.group(4)), 
			minute = Integer.parseInt(m.group(5)),
			second = Integer.parseInt(m.group(6));
			// getInstance starts at the current moment; set() replaces the fields down to seconds
			// but not the milliseconds, which the division by 1000 drops.
			Calendar calendar = Calendar.getInstance(defaultTimezone);
			if (defaultTimezone.inDaylightTime(new Date(calendar.getTimeInMillis())))
				defaultTimezone.getDSTSavings( );
			calendar.set(year, month, day, hour, minute, second);
			// The fields are read as wall-clock time in the default zone, so "1970-01-01 00:00:00"
			// gives "0" under UTC and "-3600" in a zone one hour ahead with no daylight time.
			event_time = "" + (calendar.getTimeInMillis() / 1000);
		}
		return event_time;
	}
	
	public static long getTimestampFrom(int _year, int _month, int _day, int _hour, int _minute, int _second)
	{
		Calendar calendar = Calendar.getInstance();
		// Fields are read as UTC, so the result ignores the device zone; _month is zero-based,
		// e.g. (1970, 0, 1, 0, 0, 1) returns 1.
		calendar.setTimeZone(TimeZone.getTimeZone( "UTC" ));
		calendar.set(_year, _month, _day, _hour, _minute, _second);
		return (calendar.getTimeInMillis() / 1000);
	}
	
	public static long getTimestampTo(int _year, int _month, int _day, int _hour, int _minute, int _second,
			int _hour2add, int _minute2add, int _second2add)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone( "UTC" ));
		calendar.set(_year, _month, _day, _hour, _minute, _second);
		// add() carries into larger fields, so 23:50 plus 0 h, 20 min, 0 s gives 00:10 on the next
		// day; negative amounts move back.
		calendar.add(Calendar.HOUR, _hour2add);
		calendar.add(Calendar.MINUTE, _minute2add);
		calendar.add(Calendar.SECOND, _second2add);
		return (calendar.getTimeInMillis() / 1000);
	}
	
	public static String convertToLocalTime(String item_date)
	{
		String eventtime = "";
		TimeZone defaultTimezone = TimeZone.getDefault();
		Calendar calendar = Calendar.getInstance(defaultTimezone);
		// -- Parsing VideoObject date
		// 2012-09-13 08:05:57
		String pattern = "([0-9]{4})-([0-9]{2})-([0-9]{2})\\s([0-9]{2}):([0-9]{2}):([0-9]{2})";
		Pattern r = Pattern.compile(pattern);
		Matcher m = r.matcher(item_date);
		if (m.matches())
		{
			int 
			_year = Integer.parseInt(m.group(1)),
			_month = Integer.parseInt(m.group(2)) - 1, 
			_day = Integer.parseInt(m.group(3)), 
			_hour = Integer.parseInt(m.group(4)), 
			_minute = Integer.parseInt(m.group(5)),
			_second = Integer.parseInt(m.group(6));
			
			calendar.set(_year, _month, _day, _hour, _minute, _second);
			
			// shift by the default time zone's raw offset
			int rawOffsetMillis = defaultTimezone.getRawOffset();
			// daylight
			long daylight = 0;
			if (defaultTimezone.inDaylightTime(new Date(calendar.getTimeInMillis())))
				daylight = defaultTimezone.getDSTSavings( ); 
			// E.g. in a UTC+2 zone with no daylight time, "2012-09-13 08:05:57" is set as 08:05:57
			// local, 2 h are added, and the output is "2012-09-13  10:05:57", with two spaces from
			// the format below.
			long offset = calendar.getTimeInMillis() + rawOffsetMillis + daylight;
			calendar.setTimeInMillis(offset);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
			sdf.setCalendar(calendar);
			// tz updated via calendar
			eventtime = sdf.format(calendar.getTimeInMillis());
		}
		return eventtime;
	}

	public static boolean isTabletDevice(Context activityContext) 
	{
	    // Verifies if the Generalized Size of the device is LARGE or bigger
	    int screenSize = activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

	    // The mask keeps only the size bits; LARGE and XLARGE count as tablet, while UNDEFINED,
	    // SMALL and NORMAL do not.
	    boolean isTablet = screenSize > Configuration.SCREENLAYOUT_SIZE_NORMAL;
	    return isTablet;
	}
	
	public static int convertDpToPixel(Context context, int dp)
	{
	    // Get the screen's density scale
	    final float scale = context.getResources().getDisplayMetrics().density;
	    // Convert the dps to pixels, based on density scale
	    return (int) (dp * scale + 0.5f);
	}
	
	public static String concatList(List<String> l, String delim)
	{
		Iterator<String> it = l.iterator();
		StringBuilder sb = new StringBuilder();
		while (it.hasNext())
		{
		   sb.append(it.next());
		   // The delimiter goes only between elements, so ["a", "b", "c"] with "," gives "a,b,c"
		   // and an empty list gives "".
		   sb.append(it.hasNext() ? delim : "");
		}
		
		return sb.toString();
	}
}
