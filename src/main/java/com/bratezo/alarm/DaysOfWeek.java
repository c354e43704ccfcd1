/*
 * Wraps the packed day mask: set and isSet change and test bit day, getCoded returns the mask for
 * storage, and getNextAlarm counts forward from a calendar's weekday to the next set bit.
 */
package com.bratezo.alarm;

import java.util.Calendar;

/**
 * The days an alarm repeats on, one bit a day: bit 0 is Monday, bit 6 Sunday.
 */
public class DaysOfWeek {

	private int days;

	public DaysOfWeek(int days) {
		this.days = days;
	}

	public void set(int day, boolean set) {
		if (set) {
			days |= (1 << day);
		} else {
			days &= ~(1 << day);
		}
	}

	boolean isSet(int day) {
		return (days & (1 << day)) != 0;
	}

	public int getCoded() {
		return days;
	}

	public boolean isRepeatSet() {
		return days != 0;
	}

	/**
	 * Days from the calendar's day to the next set day: 0 when that day is set, -1 when no day is.
	 */
	public int getNextAlarm(Calendar c) {
		if (days == 0) {
			return -1;
		}
		// Calendar counts from Sunday = 1; here Monday is 0.
		int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		int count = 0;
		// With Monday and Wednesday set and a Tuesday calendar, today 1 is clear and 2 is set, so
		// the result is 1.
		while (!isSet((today + count) % 7)) {
			count++;
		}
		return count;
	}
}
