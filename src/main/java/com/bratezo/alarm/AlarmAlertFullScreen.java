package com.bratezo.alarm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Calendar;

/**
 * Full-screen alert shown when an alarm goes off. It offers snooze and dismiss, and back does
 * nothing.
 */
public class AlarmAlertFullScreen extends Activity {
	protected static final String SCREEN_OFF = "screen_off";
	protected Alarm mAlarm;
	private int mVolumeBehavior;
	private ImageView image;

	// Receive the alarm killed intent
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Alarm alarm = intent
					.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);

			// Close this screen if the killed alarm is the one shown
			if (alarm != null && mAlarm.getId() == alarm.getId()) {
				dismiss(true);
			}
		}
	};

	private static final String DEFAULT_SNOOZE = "10";
	private static final String DEFAULT_VOLUME_BEHAVIOR = "2";

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The alert is always shown in landscape.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		mAlarm = getIntent().getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);

		mVolumeBehavior = Integer.parseInt(DEFAULT_VOLUME_BEHAVIOR);

		// Show over the lock screen and dismiss the keyguard
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window win = getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// Turn on the screen unless it was started with the screen off
		if (!getIntent().getBooleanExtra(SCREEN_OFF, false)) {
			win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// setContentView happens in here, after requestWindowFeature, which must come before it.
		updateLayout();

		// Register to get the alarm killed intent.
		registerReceiver(mReceiver, new IntentFilter(Alarms.ALARM_KILLED));
	}

	private void updateLayout() {
		LayoutInflater inflater = LayoutInflater.from(this);
		setContentView(inflater.inflate(R.layout.alarm_screen, null));
		image = (ImageView) findViewById(R.id.imageView);

		setImage();

		/* Set the snooze and dismiss buttons */
		Button snooze = (Button) findViewById(R.id.snooze);

		snooze.requestFocus();
		snooze.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				snooze();
			}
		});

		findViewById(R.id.dismiss).setOnClickListener(
				new Button.OnClickListener() {
					public void onClick(View v) {
						dismiss(false);
					}
				});
	}

	/**
	 * Snoozes the alarm and shows a notification to cancel the snooze.
	 */
	private void snooze() {
		int snoozeMinutes = mAlarm.getSnoozeIntervalInMinutes();
		// Minutes to milliseconds: a 10-minute snooze gives now + 600000.
		final long snoozeTime = System.currentTimeMillis()
				+ (1000 * 60 * snoozeMinutes);

		AlarmOpenHelper databaseHelper = OpenHelperManager.getHelper(
				AlarmAlertFullScreen.this, AlarmOpenHelper.class);
		Alarms.saveSnoozeAlert(AlarmAlertFullScreen.this, databaseHelper,
				mAlarm.getId(), snoozeTime);
		OpenHelperManager.releaseHelper();

		// Get the display time for the snooze and update the notification.
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(snoozeTime);

		String label = getString(R.string.alarm_notify_snooze_label);

		// Notify the user that the alarm has been snoozed.
		Intent cancelSnooze = new Intent(this, AlarmReceiver.class);
		cancelSnooze.setAction(Alarms.CANCEL_SNOOZE);
		cancelSnooze.putExtra(Alarms.ALARM_ID, mAlarm.id);
		// The request code and notification id are both the alarm id cut to int. A later snooze of
		// the same alarm replaces its notification.
		PendingIntent broadcast = PendingIntent.getBroadcast(this,
				(int) mAlarm.getId(), cancelSnooze, 0);
		NotificationManager nm = getNotificationManager();
		Notification n = new Notification(R.drawable.stat_notify_alarm, label,
				0);
		n.setLatestEventInfo(
				this,
				label,
				getString(R.string.alarm_notify_snooze_text,
						Alarms.formatTime(this, c)), broadcast);
		// AUTO_CANCEL removes the notification when tapped, which sends cancel_snooze.
		// ONGOING_EVENT keeps it from being swept away by clear-all.
		n.flags |= Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_ONGOING_EVENT;
		nm.notify((int) mAlarm.getId(), n);

		String displayTime = getString(R.string.alarm_alert_snooze_set,
				snoozeMinutes);

		Log.v(getClass().getName(), displayTime);

		// Display the snooze minutes in a toast.
		Toast.makeText(AlarmAlertFullScreen.this, displayTime, Toast.LENGTH_LONG).show();
		// Stopping the alert service ends the ringing before the screen closes.
		stopService(new Intent(Alarms.ALARM_ALERT_ACTION).setPackage(getPackageName()));
		finish();
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// Dismiss the alarm.
	private void dismiss(boolean killed) {
		// The service told us that the alarm has been killed, do not modify
		// the notification or stop the service.
		if (!killed) {
			// Cancel the notification.
			NotificationManager nm = getNotificationManager();
			nm.cancel((int) mAlarm.getId());

			// Stop the service.
			stopService(new Intent(Alarms.ALARM_ALERT_ACTION).setPackage(getPackageName()));
		}

		finish();
	}

	// Don't allow the back button to dismiss.
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A newer alarm firing while this screen is up replaces mAlarm and its picture. Snooze and
		// dismiss then act on the newer alarm.
		mAlarm = intent.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);
		setImage();
	}

	private void setImage() {
		// The alarm name doubles as a drawable name. getIdentifier returns 0 when nothing matches.
		int id = getResources().getIdentifier(
				mAlarm.getName(),
				"drawable", getPackageName());
		image.setImageResource(id);
	}

	// Finish once the activity is no longer visible.
	@Override
	protected void onStop() {
		super.onStop();
		// The isFinishing check skips a second finish after snooze or dismiss.
		if (!isFinishing()) {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver in onCreate.
		unregisterReceiver(mReceiver);
	}
}
