/*
 * Checks which alarm the scheduler leaves pending and the next-alarm text it shows, then the day
 * arithmetic beneath it: the next set weekday, an alarm moved to tomorrow and the wording of the
 * time left. The first test is a sequence in which each stored alarm, snooze and expiry changes
 * what is pending, so its steps must run in order.
 */
package com.bratezo.alarm;

import android.text.format.DateFormat;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 9, and the rules of time that the jobs rest on.
 */
public class SchedulingTest extends AppTestBase {

	private static final long DAY = 24 * 60 * MINUTE;

	@Test
	public void onlyTheEarliestEnabledAlarmOrTheSnoozeIsPending() throws Exception {
		Alarms.setNextAlert(app, db);
		assertTrue(alarmManager().getScheduledAlarms().isEmpty());
		assertEquals("", nextAlarmSetting());

		Calendar inThreeHours = minutesFromNow(180);
		long oneShot = store(inThreeHours, "birds");
		assertEquals(inThreeHours.getTimeInMillis(), pending().getTime());
		// The expected text follows the device's 12- or 24-hour setting, so the test holds with
		// either.
		String format = DateFormat.is24HourFormat(app) ? "E k:mm" : "E h:mm aa";
		assertEquals(DateFormat.format(format, inThreeHours).toString(), nextAlarmSetting());

		// A repeating alarm goes on its next set weekday: not before, when that is tomorrow.
		Calendar inAnHour = minutesFromNow(60);
		// Maps Calendar's Sunday=1 to Saturday=7 onto the index DaysOfWeek uses, Monday=0 to
		// Sunday=6: Monday gives (2+5)%7=0, Sunday gives (1+5)%7=6.
		int weekday = (inAnHour.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// Set only for the following weekday, this alarm lies about a day ahead, so the one-shot
		// three hours away stays pending.
		store(inAnHour, "birds", (weekday + 1) % 7);
		assertEquals(oneShot, pending().getId());
		long repeating = store(inAnHour, "birds", weekday);
		assertEquals(repeating, pending().getId());
		assertEquals(inAnHour.getTimeInMillis(), pending().getTime());

		// A saved snooze goes first, even when it is later.
		long snoozeTime = System.currentTimeMillis() + 300 * MINUTE;
		Alarms.saveSnoozeAlert(app, db, oneShot, snoozeTime);
		assertEquals(oneShot, pending().getId());
		assertEquals(snoozeTime, pending().getTime());
		// The -1 pair comes before the expiry check, which expects the repeating alarm, not the
		// snooze, to lead.
		Alarms.saveSnoozeAlert(app, db, -1, -1);

		// A one-shot alarm whose time has passed is disabled.
		expire(oneShot);
		Alarms.setNextAlert(app, db);
		assertFalse(Alarms.getAlarm(db, oneShot).isEnabled());
		assertEquals(repeating, pending().getId());

		for (Alarm alarm : Alarms.getAllAlarms(db)) {
			Alarms.enableAlarm(app, db, alarm.getId(), false);
		}
		assertTrue(alarmManager().getScheduledAlarms().isEmpty());
		assertEquals("", nextAlarmSetting());
	}

	@Test
	public void nextSetDayIsFoundAcrossTheWeeksEnd() {
		Calendar monday = Calendar.getInstance();
		monday.set(2026, Calendar.DECEMBER, 14);
		DaysOfWeek sunday = new DaysOfWeek(0);
		sunday.set(6, true);
		// From a Monday, a Sunday-only set is six days away.
		assertEquals(6, sunday.getNextAlarm(monday));
		DaysOfWeek mondayAndFriday = new DaysOfWeek(0);
		mondayAndFriday.set(0, true);
		mondayAndFriday.set(4, true);
		assertEquals(0, mondayAndFriday.getNextAlarm(monday));
		Calendar saturday = Calendar.getInstance();
		saturday.set(2026, Calendar.DECEMBER, 19);
		// From Saturday the search wraps past Sunday to Monday, two days on.
		assertEquals(2, mondayAndFriday.getNextAlarm(saturday));
		// With no day set there is no next day, only a result of zero or less.
		assertTrue(new DaysOfWeek(0).getNextAlarm(monday) <= 0);
	}

	@Test
	public void anAlarmAtTheCurrentMinuteMovesToTomorrow() {
		Calendar now = Calendar.getInstance();
		Calendar alarm = Alarms.calculateAlarm(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), new DaysOfWeek(0));
		long ahead = alarm.getTimeInMillis() - now.getTimeInMillis();
		// The window accepts just under one full day, leaving room for the seconds already passed
		// in the current minute.
		assertTrue(ahead > DAY - 2 * MINUTE && ahead <= DAY);
	}

	@Test
	public void formatNextAlarmPicksOneOfEightFormats() {
		// Half a minute more, so that the whole minutes stay while the clock moves on.
		long now = System.currentTimeMillis() + MINUTE / 2;
		assertEquals("Alarm set for less than 1 minute from now.", Utils.formatNextAlarm(app, now, true));
		assertEquals("Alarm set for 1 hour from now.", Utils.formatNextAlarm(app, now + 60 * MINUTE, true));
		assertEquals("Next alarm in 1 day and 5 minutes", Utils.formatNextAlarm(app, now + DAY + 5 * MINUTE, false));
		assertEquals("Alarm set for 2 days, 7 hours and 53 minutes from now.",
				Utils.formatNextAlarm(app, now + 2 * DAY + (7 * 60 + 53) * MINUTE, true));
	}
}
