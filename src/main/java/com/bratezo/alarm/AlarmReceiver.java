/*
 * Handles the broadcast fired when an alarm is due, and two control actions. The killed action
 * rewrites that alarm's notification, and the cancel-snooze action clears the saved snooze.
 * Otherwise it rebuilds the Alarm from raw parcel bytes and drops it if more than 30 minutes late.
 * It then launches the alert screen (full screen when the keyguard is locked), reschedules through
 * Alarms, starts the alert service and posts an ongoing notification keyed by the alarm id. The
 * ORMLite helper is obtained at the start of each onReceive and released before each return.
 */
package com.bratezo.alarm;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Glue class: connects AlarmAlert IntentReceiver to AlarmAlert activity.
 * Passes through the Alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * If the alarm is older than STALE_WINDOW (in seconds), ignore.
     */
    private final static int STALE_WINDOW = 30 * 60;
    /**
     * Set fresh in every onReceive and only used to pass to Alarms calls before releaseHelper.
     */
    private AlarmOpenHelper db;
    @Override
    public void onReceive(Context context, Intent intent) {
    	// Each exit path below calls releaseHelper once to balance this getHelper.
    	db = OpenHelperManager.getHelper(context, AlarmOpenHelper.class);

    	// The timeout defaults to -1 when the extra is absent and is only formatted into the
    	// silenced message.
    	if (Alarms.ALARM_KILLED.equals(intent.getAction())) {
            // The alarm has been killed, update the notification
            updateNotification(context, intent.getParcelableExtra(
                    Alarms.ALARM_INTENT_EXTRA),
                    intent.getIntExtra(Alarms.ALARM_KILLED_TIMEOUT, -1));
            OpenHelperManager.releaseHelper();
            return;
        } else if (Alarms.CANCEL_SNOOZE.equals(intent.getAction())) {
            // An id of -1 makes saveSnoozeAlert clear the snooze prefs and their notification,
            // then schedule the next alert.
            Alarms.saveSnoozeAlert(context, db, -1, -1);
            OpenHelperManager.releaseHelper();
            return;
        }

        Alarm alarm = null;
        // Grab the alarm from the intent, where it is stored as raw parcel bytes.
        final byte[] data = intent.getByteArrayExtra(Alarms.ALARM_RAW_DATA);
        if (data != null) {
            // The bytes were written by Alarms.enableAlarm via writeToParcel and marshall; recycle
            // returns the Parcel once the Alarm is built.
            Parcel in = Parcel.obtain();
            in.unmarshall(data, 0, data.length);
            // After unmarshall the position is at the end, so without this reset createFromParcel
            // would read nothing.
            in.setDataPosition(0);
            alarm = Alarm.CREATOR.createFromParcel(in);
            in.recycle();
        }

        if (alarm == null) {
            Log.v("AlarmReceiver","Failed to parse the alarm from the intent");
            OpenHelperManager.releaseHelper();
            return;
        }

        long currentTime = System.currentTimeMillis();            
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS aaa");
        Log.v("AlarmReceiver","onReceive() id " + alarm.getId() + " setFor " + df.format(new Date(alarm.getTime())));

        // STALE_WINDOW is in seconds, so 30*60*1000 = 1,800,000 ms; an alarm set for 07:00:00.000
        // that arrives after 07:30:00.000 is dropped.
        if (currentTime > alarm.getTime() + STALE_WINDOW * 1000) {
            // Ignore stale alarms
            OpenHelperManager.releaseHelper();
            return;
        }

        // Maintain a cpu wake lock until the AlarmAlert and AlarmKlaxon can pick it up.
        AlarmAlertWakeLock.acquireCpuWakeLock(context);

        // 这个广播的作用是可以关闭系统的对话框
        Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(closeDialogs);
      
      // Decide which activity to start based on the state of the keyguard.
      Class setActivityClass = AlarmAlert.class;
      KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
      if (km.inKeyguardRestrictedInputMode()) {
          // Use the full screen activity for security.
          setActivityClass = AlarmAlertFullScreen.class;
      }

        Intent setIntent = new Intent(context, setActivityClass);
        setIntent.putExtra(Alarms.ALARM_INTENT_EXTRA, alarm);
        // NEW_TASK is needed because a receiver's Context has no activity task to start into.
        setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(setIntent);

        // Clears the saved snooze only when it belongs to this alarm.
        Alarms.disableSnoozeAlert(context, alarm.getId());

        // Both branches end in setNextAlert, because enableAlarm calls it after disabling.
        if (!alarm.getDaysOfWeek().isRepeatSet()) {
            // 不重复闹钟，取消设定
            Alarms.enableAlarm(context, db, alarm.getId(), false);
        } else {
            // 使alarm在下个周期激活
            Alarms.setNextAlert(context, db);
        }
        // No database access follows; the remaining steps use only the parsed alarm.
        OpenHelperManager.releaseHelper();
        
        Intent playAlarm = new Intent(Alarms.ALARM_ALERT_ACTION);
        // Limits delivery to a service in this app's own package.
        playAlarm.setPackage(context.getPackageName());
        playAlarm.putExtra(Alarms.ALARM_INTENT_EXTRA, alarm);
        context.startService(playAlarm);
        
    	  Intent alertIntent = new Intent(context, AlarmAlert.class);
    	  alertIntent.putExtra(Alarms.ALARM_INTENT_EXTRA, alarm);
    	  // The alarm id as request code gives each alarm its own PendingIntent; with flags 0, an
    	  // existing match is reused with its original extras.
    	  PendingIntent pendingAlert = PendingIntent.getActivity(context, (int)alarm.getId(), alertIntent, 0);
    	  
    	  // The alarm name is looked up as a string resource name.
    	  CharSequence text = Utils.getAlarmText(context, alarm.getName());
    	  
    	  Notification notification = new Notification(R.drawable.ic_launcher, context.getString(R.string.app_name), alarm.getTime());
    	  
        notification.setLatestEventInfo(context, text, text, pendingAlert);

        /* Send the notification using the alarm id to easily identify the
         * correct notification.
         */
        notification.flags |= Notification.FLAG_SHOW_LIGHTS
                | Notification.FLAG_ONGOING_EVENT;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        NotificationManager nm = getNotificationManager(context);
        // The same int id is used by updateNotification and Alarms.clearSnoozePreference to
        // replace or cancel this notification.
        nm.notify((int)(alarm.getId()), notification);
    	
    }
   
    private NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Update the notification to indicate that the alert has been
    // silenced.
    private void updateNotification(Context context, Alarm alarm, int timeout) {
        NotificationManager nm = getNotificationManager(context);

        // A missing alarm extra posts nothing.
        if (alarm != null) {
            Intent viewAlarm = new Intent(context, AlarmActivity.class);
            viewAlarm.putExtra(Alarms.ALARM_ID, alarm.getId());
            PendingIntent intent =
                    PendingIntent.getActivity(context, (int)alarm.getId(), viewAlarm, 0);
	    	  CharSequence text = Utils.getAlarmText(context, alarm.getName());
	    	  
            Notification notification = new Notification(R.drawable.ic_launcher
                    , context.getText(R.string.app_name), alarm.getTime());
            
            notification.setLatestEventInfo(context, text, context.getString(R.string.alarm_alert_alert_silenced, timeout), intent);
            // Unlike the ongoing notification from onReceive, this one is dismissed when tapped,
            // and tapping opens AlarmActivity with the alarm id.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Removes the ongoing notification with the same id before posting its replacement.
            nm.cancel((int)alarm.getId());
            nm.notify((int)alarm.getId(), notification);
        }
    }
}
