/*
 * Formatting helpers: a zero-padded HH:MM string, an alarm's text looked up as a string resource
 * named by the alarm name, Monday-first weekday names, and a localized time-until message
 * assembled from string resources and a format array.
 */
package com.bratezo.alarm;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class Utils {

	public static String formatHour(int hour, int minute) {
		// For example, 7 and 5 give "07:05".
		return String.format("%02d:%02d", hour, minute);
	}
	
	public static String getAlarmText(Context context, String name) {
		// A name with no matching string resource yields id 0, and getString then throws.
		int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return context.getString(resId);
	}

	public static String[] getDaysName() {
		String[] daysOfWeek = new DateFormatSymbols().getWeekdays();
		return getDays(daysOfWeek);
	}

	public static String[] getDaysShortName() {
		String[] daysOfWeek = new DateFormatSymbols().getShortWeekdays();
		return getDays(daysOfWeek);
	}

	private static String[] getDays(String[] daysOfWeek) {
		// The DateFormatSymbols arrays are indexed by Calendar constants (SUNDAY=1 to SATURDAY=7,
		// with index 0 empty); this picks out seven entries, Monday first.
		return new String [] {daysOfWeek[Calendar.MONDAY], daysOfWeek[Calendar.TUESDAY], daysOfWeek[Calendar.WEDNESDAY],
		        daysOfWeek[Calendar.THURSDAY], daysOfWeek[Calendar.FRIDAY], daysOfWeek[Calendar.SATURDAY],
		        daysOfWeek[Calendar.SUNDAY]};
	}

    /**
	 * Format "Alarm set for 2 days 7 hours and 53 minutes from now"
	 */
	public static String formatNextAlarm(Context context, long datetime, boolean justOne) {
	    // Initialize local variables
	    String day = "";
	    // A time in the past gives a negative difference, so every flag below is false and index 0
	    // is used.
	    String hour = "";
	    String minute = "";
	    
	    // Calculate the difference in milliseconds
	    long mSecs = datetime - System.currentTimeMillis();
	    
	    // Calculate the hours
	    long hours = (mSecs / (60 * 60 * 1000));

	    // Finish calculating the minutes
	    long minutes = mSecs / (60 * 1000) % 60;

	    // Calculate the days
	    long days = hours / 24;

	    // Remove the days from the hours variable to prevent double counting
	    hours = hours % 24;
		
	    // Prepare the message
	    if (days == 0) {
	        day = "";
	    } else if (days == 1) {
	        day = context.getString(R.string.day);
	    } else {
	        day = context.getString(R.string.days, Long.toString(days));
	    }

	    if (minutes == 0) {
	        minute = "";
	    } else if (minutes == 1) {
	        minute = context.getString(R.string.minute);
	    } else {
	        minute = context.getString(R.string.minutes, Long.toString(minutes));
	    }

	    if (hours == 0) {
	        hour = "";
	    } else if (hours == 1) {
	        hour = context.getString(R.string.hour);
	    } else {
	        hour = context.getString(R.string.hours, Long.toString(hours));
	    }

	    // Worked example: 2 d 7 h 53 min 30 s ahead gives 55 hours, which becomes 2 days and 7
	    // hours, plus 53 minutes; integer division drops the seconds.
	    boolean dispDays = days > 0;
	    boolean dispHour = hours > 0;
	    boolean dispMinute = minutes > 0;
	    
	    // Bit flags for days (1), hours (2) and minutes (4); the example gives 1|2|4 = 7, so each
	    // format array needs 8 entries, indexed 0 to 7.
	    int index = (dispDays ? 1 : 0) | (dispHour ? 2 : 0) | (dispMinute ? 4 : 0);
	    
		String[] formats = context.getResources().getStringArray(justOne ? R.array.alarm_set : R.array.next_alarm_set);
		return String.format(formats[index], day, hour, minute);
	}
}
