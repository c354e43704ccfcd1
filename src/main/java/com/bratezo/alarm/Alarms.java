package com.bratezo.alarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Helpers for storing, scheduling and formatting alarms.
 */
public class Alarms {

    public static String SONGS_FOLDER = "songs";
    public static String SONG_EXTENSION = ".mp3";
    
    public static final String PREFERENCES = "AlarmClock";
    
    /**
     * Alarms preferences
     */
    static final String PREF_SNOOZE_ID = "snooze_id";
    static final String PREF_SNOOZE_TIME = "snooze_time";
    public static final String PREF_SHOW_CLOCK = "show_clock";

    // This action triggers the AlarmReceiver as well as the alert service.
    public static final String ALARM_ALERT_ACTION = "com.bratezo.alarm.ALARM_ALERT";

    // This action is used to update the notification after the alarm has been
    // killed.
    public static final String ALARM_KILLED = "alarm_killed";

    static final String M24 = "kk:mm";

    public static final String ALARM_ALERT_SILENT = "silent";

    // This intent is used to cancel the snooze.
    public static final String CANCEL_SNOOZE = "cancel_snooze";

    // This string is used when passing an Alarm object through an intent.
    public static final String ALARM_INTENT_EXTRA = "intent.extra.alarm";

    // This string is used when passing an Alarm as raw parcel bytes.
    public static final String ALARM_RAW_DATA = "intent.extra.alarm_raw";
    
    // This string is used to pass the alarm id.
    public static final String ALARM_ID = "alarm_id";
    
    // This string is used to communicate the time to kill the alarm.
    public static final String ALARM_KILLED_TIMEOUT = "alarm_killed_timeout";

    private static final String DM12 = "E h:mm aa";
    private static final String DM24 = "E k:mm";
    private static final String M12 = "h:mm aa";

    /**
     * The snooze is cleared before the row is deleted, so setNextAlert does not look up a snooze
     * for a removed alarm. Database errors are only logged, and scheduling still runs.
     */
    public static void deleteAlarm(Context context, AlarmOpenHelper db, Alarm alarm) {
        disableSnoozeAlert(context, alarm.getId());
        try {
            Dao<Alarm, Long> alarmDao = db.getDao(Alarm.class);
            alarmDao.deleteById(alarm.getId());
        } catch (SQLException e) {
            Log.e("DeleteAlarm", e.getMessage());
        }
        setNextAlert(context, db);
    }

    /**
     * Returns null, not an empty list, when the query fails.
     */
    public static List<Alarm> getAllAlarms(AlarmOpenHelper db) {
        List<Alarm> alarms = null;
        try {
            Dao<Alarm, Long> alarmDao = db.getDao(Alarm.class);
            alarms = alarmDao.queryForAll();
            
        } catch (SQLException e) {
            Log.e("AllAlarms", e.getMessage());
        }
        return alarms;
    }

    private static List<Alarm> getEnabledAlarms(AlarmOpenHelper db) {
        List<Alarm> alarms = null;
        try {
            Dao<Alarm, Long> alarmDao = db.getDao(Alarm.class);
            // "isEnabled" must match the column name of the enabled flag in Alarm. Returns null on
            // failure.
            alarms = alarmDao.queryForEq("isEnabled", true);
        } catch (SQLException e) {
            Log.e("AllAlarms", e.getMessage());
        }
        return alarms;
    }
    
    /**
     * Returns null when the id has no row or the query fails.
     */
    public static Alarm getAlarm(AlarmOpenHelper db, long alarmId) {
        Alarm alarm = null;
        try {
            Dao<Alarm, Long> alarmDao = db.getDao(Alarm.class);
            alarm = alarmDao.queryForId(alarmId);
        } catch (SQLException e) {
            Log.e("AllAlarms", e.getMessage());
        }
        return alarm;
    }
    
    /**
     * The stored row is always enabled; enabled only decides whether a later snooze is cleared.
     * Repeating alarms are stored with time 0, which calculateNextAlert treats as computed on
     * demand. One-shot alarms store their absolute firing time.
     */
    public static long setAlarm(Context context, AlarmOpenHelper db, long id, boolean enabled, int hour, int minutes,
            int snoozeInterval, DaysOfWeek daysOfWeek, String name) {

        long atTimeInMillis = 0;
        if (!daysOfWeek.isRepeatSet())
        	atTimeInMillis = calculateAlarm(hour, minutes, daysOfWeek).getTimeInMillis();
        
        // createOrUpdate inserts when no row has this id and updates otherwise.
        Alarm newAlarm = new Alarm(name, daysOfWeek.getCoded(), hour, minutes, atTimeInMillis, snoozeInterval, true);
        newAlarm.setId(id);
    	
    	try {
            Dao<Alarm, Long> alarmDao = db.getDao(Alarm.class);
            alarmDao.createOrUpdate(newAlarm);
        } catch (SQLException e) {
    		Log.e("SetAlarm", e.getMessage());
    	}

    	// Recomputed for every alarm, repeating ones included, because the return value and the
    	// snooze comparison need a real time.
    	atTimeInMillis = calculateAlarm(hour, minutes, daysOfWeek).getTimeInMillis();
        
        if (enabled) {
        	// If this alarm fires before the next snooze, clear the snooze to
        	// enable this alarm.
        	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
        	long snoozeTime = prefs.getLong(PREF_SNOOZE_TIME, 0);
        	// With no snooze saved, the default 0 never exceeds a future time, so nothing is
        	// cleared.
        	if (atTimeInMillis < snoozeTime) {
        		clearSnoozePreference(context, prefs);
        	}
        }

        setNextAlert(context, db);

        return atTimeInMillis;
    }

    public static void enableAlarm(final Context context, AlarmOpenHelper db, final long id, boolean enabled) {
    	enableAlarmInternal(context, db, id, enabled);
        setNextAlert(context, db);

    }

    private static void enableAlarmInternal(final Context context, AlarmOpenHelper db, final long id, boolean enabled) {
        enableAlarmInternal(context, db, getAlarm(db, id), enabled);
    }

    /**
     * Disabling keeps the stored time. Enabling recomputes the time for a one-shot alarm, and a
     * repeating alarm gets time 0.
     */
    private static void enableAlarmInternal(final Context context, AlarmOpenHelper db, final Alarm alarm, boolean enabled) {

        alarm.setIsEnabled(enabled);
        
        if (enabled) {
        	long time = 0;
            if (!alarm.getDaysOfWeek().isRepeatSet()) {
            	time = calculateAlarm(alarm.getHour(), alarm.getMinutes(), alarm.getDaysOfWeek()).getTimeInMillis();
            }
            alarm.setTime(time);
        }

        try {
            Dao<Alarm, Long> alarmDao = db.getDao(Alarm.class);
            alarmDao.update(alarm);
        } catch (SQLException e) {
    		Log.e("SetAlarm", e.getMessage());
    	}
    }

    /**
     * Finds the enabled alarm that fires next, disabling expired ones.
     *
     * @return The next alarm, or null if there is none.
     */
    public static Alarm calculateNextAlert(final Context context, AlarmOpenHelper db) {
        Alarm alarm = null;
        long minTime = Long.MAX_VALUE;
        long now = System.currentTimeMillis();
        // Time 0 marks a repeating alarm; its next time is set only on the in-memory object and
        // never saved. One-shot alarms with past times are disabled in the database and skipped.
        // On equal times the first alarm in list order wins, because the comparison is strict.
        List<Alarm> alarms = getEnabledAlarms(db);
        if (alarms != null){
	        for (Alarm obj : alarms) {
	            // Get the next alert time.
				if (obj.getTime() == 0) {
					obj.setTime(calculateAlarm(obj.getHour(), obj.getMinutes(), obj.getDaysOfWeek()).getTimeInMillis());
				} else if (obj.getTime() < now) {
					// Expire alarms with times in the past.
	                enableAlarmInternal(context, db, obj, false);
					continue;
				}
				if (obj.getTime() < minTime) {
					minTime = obj.getTime();
					alarm = obj;
				}
	        }        	
        }
        return alarm;
    }

    /**
     * Disables enabled alarms whose time is in the past.
     */
    public static void disableExpiredAlarms(final Context context, AlarmOpenHelper db) {
        List<Alarm> alarms = getEnabledAlarms(db);
        long now = System.currentTimeMillis();
        if (alarms != null) {
            for (Alarm obj : alarms) {
                // Time 0 marks a repeating alarm, which never expires here.
                if (obj.getTime() != 0 && obj.getTime() < now) {
                    enableAlarmInternal(context, db, obj, false);
                }
            }
        }
    }

    /**
     * Saves the snooze alarm id and time, or clears them when id is -1.
     */
    static void saveSnoozeAlert(final Context context, AlarmOpenHelper db, final long id,
            final long time) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
        // -1 is the no-snooze sentinel used throughout; time is ignored in that case.
        if (id == -1) {
            clearSnoozePreference(context, prefs);
        } else {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putLong(PREF_SNOOZE_ID, id);
            ed.putLong(PREF_SNOOZE_TIME, time);
            ed.commit();
        }
        // Set the next alert after updating the snooze.
        setNextAlert(context, db);
    }

	  /**
	   * Disable the snooze alert if the given id matches the snooze id.
	   */
	  static void disableSnoozeAlert(final Context context, final long id) {
		  SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
		  long snoozeId = prefs.getLong(PREF_SNOOZE_ID, -1);
		  // The default -1 means no snooze is saved.
		  if (snoozeId == -1) {
			  // No snooze set, do nothing.
			  return;
		  } else if (snoozeId == id) {
			  // This is the same id so clear the shared prefs.
			  clearSnoozePreference(context, prefs);
		  }
	  }

	  // Helper to remove the snooze preference. Also clear the snooze
	  // notification in the window shade.
	  private static void clearSnoozePreference(final Context context, final SharedPreferences prefs) {
		  // The snooze notification is posted under the alarm id cast to int, the same id
		  // AlarmReceiver uses.
		  final long alarmId = prefs.getLong(PREF_SNOOZE_ID, -1);
		  if (alarmId != -1) {
			  final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			  nm.cancel((int)alarmId);
		  }

		  final SharedPreferences.Editor ed = prefs.edit();
		  ed.remove(PREF_SNOOZE_ID);
		  ed.remove(PREF_SNOOZE_TIME);
		  // commit writes synchronously, so the following setNextAlert reads the cleared values.
		  ed.commit();
	  }

	  // Schedules the saved snooze alert, if any. Returns true when one was set.
	  private static boolean enableSnoozeAlert(final Context context, AlarmOpenHelper db) {
		  SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
		  long id = prefs.getLong(PREF_SNOOZE_ID, -1);
		  // A saved snooze takes precedence; while one exists, no regular alarm is scheduled.
		  if (id == -1) {
			  return false;
		  }
		  long time = prefs.getLong(PREF_SNOOZE_TIME, -1);
		  Alarm alarm = getAlarm(db, id);
		  alarm.setTime(time);
		  enableAlert(context, alarm, time);
		  return true;
	  }

    // Sets the next alert in the AlarmManager or clears the snooze alert.
    public static void setNextAlert(final Context context, AlarmOpenHelper db) {
        // Only one alarm broadcast is ever pending, so either the snooze or the earliest enabled
        // alarm is armed, never both.
        if (!enableSnoozeAlert(context, db)) {
            Alarm alarm = calculateNextAlert(context, db);
            if (alarm != null) {
                enableAlert(context, alarm, alarm.getTime());
            } else {
                disableAlert(context);
            }
        }
    }

    /**
     * Sets alert in AlarmManager.
     */
    private static void enableAlert(Context context, final Alarm alarm, final long atTimeInMillis) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(ALARM_ALERT_ACTION);

        // The alarm travels as marshalled bytes rather than as a Parcelable extra, so the process
        // holding the PendingIntent never has to unparcel the Alarm class. AlarmReceiver
        // unmarshalls it.
        Parcel out = Parcel.obtain();
        alarm.writeToParcel(out, 0);
        
        out.setDataPosition(0);
        intent.putExtra(ALARM_RAW_DATA, out.marshall());
        
        // Request code 0 with the same action makes every call replace the previous pending
        // broadcast. disableAlert builds a matching intent, and extras are not part of that match.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC_WAKEUP fires at wall-clock time and wakes the device.
        am.set(AlarmManager.RTC_WAKEUP, atTimeInMillis, sender);

        setStatusBarIcon(context, true);

        Calendar c = Calendar.getInstance();
        c.setTime(new Date(atTimeInMillis));
        String timeString = formatDayAndTime(context, c);
        saveNextAlarm(context, timeString);
    }

    /**
     * Disables non-snooze alert.
     */
    static void disableAlert(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent sender = PendingIntent.getBroadcast(
                context, 0, new Intent(ALARM_ALERT_ACTION),
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(sender);
        setStatusBarIcon(context, false);
        saveNextAlarm(context, "");
    }
    
    /**
     * Does nothing; the status bar icon is not updated.
     */
    private static void setStatusBarIcon(Context context, boolean enabled) {
    }

    /**
     * Save time of the next alarm, as a formatted string, into the system
     * settings so those who care can make use of it.
     */
    static void saveNextAlarm(final Context context, String timeString) {
        // Writing system settings requires the WRITE_SETTINGS permission.
        Settings.System.putString(context.getContentResolver(),
                Settings.System.NEXT_ALARM_FORMATTED,
                timeString);
    }
    
    /**
     * Returns the next time at which an alarm with the given hour, minutes
     * and days of week fires.
     */
    static Calendar calculateAlarm(final int hour, final int minutes, final DaysOfWeek daysOfWeek) {

        // start with now
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        
        int nowHour = c.get(Calendar.HOUR_OF_DAY);
        int nowMinute = c.get(Calendar.MINUTE);

        // if alarm is behind current time, advance one day
        if (hour < nowHour || hour == nowHour && minutes <= nowMinute) {
            // Equal minutes count as past. At 08:30, an alarm for 08:30 or 07:00 moves to
            // tomorrow, while one for 08:31 stays today.
            c.add(Calendar.DAY_OF_YEAR, 1);
        }

        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minutes);
        // Seconds and milliseconds are zeroed so the alarm fires at the start of the minute.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        int addDays = daysOfWeek.getNextAlarm(c);
        // Only a positive offset from getNextAlarm moves the date.
        if (addDays > 0) c.add(Calendar.DAY_OF_WEEK, addDays);
        return c;
    }

    /**
     * Given a alarm in hours and minutes, return its next firing time
     * formatted for display.
     */
    static String formatTime(final Context context, int hour, int minutes,
            DaysOfWeek daysOfWeek) {
        Calendar c = calculateAlarm(hour, minutes, daysOfWeek);
        return formatTime(context, c);
    }

    static String formatTime(final Context context, Calendar c) {
        String format = get24HourMode(context) ? M24 : M12;
        // A null calendar yields an empty string.
        return (c == null) ? "" : (String)DateFormat.format(format, c);
    }

    /**
     * Shows day and time
     */
    private static String formatDayAndTime(final Context context, Calendar c) {
        String format = get24HourMode(context) ? DM24 : DM12;
        return (c == null) ? "" : (String)DateFormat.format(format, c);
    }

    /**
     * @param context
     * @return true if clock is set to 24-hour mode
     */
    static boolean get24HourMode(final Context context) {
        return android.text.format.DateFormat.is24HourFormat(context);
    }
}
