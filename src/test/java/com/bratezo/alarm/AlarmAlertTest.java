/*
 * Robolectric tests that drive the app's receivers, ringing service and alert screen through their
 * real intents. fire() delivers whatever PendingIntent the shadow AlarmManager holds next and then
 * runs the main looper. The tests read started activities and services from the shadow
 * application's queues, and each call takes one entry, so the order of those reads must follow the
 * order in which the app starts things. Alarms are stored through AppTestBase with snooze row 1,
 * which is why ten minutes appears throughout.
 */
package com.bratezo.alarm;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 10 to 17: an alarm going off, its ringing, the alert screen and what follows it.
 */
public class AlarmAlertTest extends AppTestBase {

	/**
	 * Day indexes for store(), Monday 0 to Sunday 6, so the alarm repeats daily.
	 */
	private static final int[] EVERY_DAY = {0, 1, 2, 3, 4, 5, 6};

	/** Sends the broadcast that is armed, as the AlarmManager does when its time comes. */
	private void fire() throws Exception {
		// peek leaves the alarm scheduled, so what the next fire() sends depends on what the app
		// has armed since.
		alarmManager().peekNextScheduledAlarm().operation.send();
		idle();
	}

	/** Opens the alert screen that the last alarm started, as the host does. */
	private ActivityController<AlarmAlert> openAlert() {
		// Takes the started-activity intent off the queue and runs create, start and resume with
		// it.
		return Robolectric.buildActivity(AlarmAlert.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(Alarms.PREFERENCES, 0);
	}

	private static Intent killed(Alarm alarm) {
		// 10 matches ALARM_TIMEOUT_MINUTES, the value the ringing service itself puts in this
		// extra.
		return new Intent(Alarms.ALARM_KILLED).putExtra(Alarms.ALARM_INTENT_EXTRA, alarm)
				.putExtra(Alarms.ALARM_KILLED_TIMEOUT, 10);
	}

	private static void assertStopsRinging(Intent stopped) {
		// Starting and stopping the ringing are recognised by this action, limited to the app's
		// own package.
		assertEquals(Alarms.ALARM_ALERT_ACTION, stopped.getAction());
		assertEquals("com.bratezo.alarm", stopped.getPackage());
	}

	@Test
	public void armedBroadcastStartsTheAlert() throws Exception {
		long id = store(minutesFromNow(180), "birds");
		fire();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmAlert.class.getName(), alert.getComponent().getClassName());
		assertEquals(id, ((Alarm) alert.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA)).getId());
		// A one-shot alarm is disabled once it has fired.
		assertFalse(Alarms.getAlarm(db, id).isEnabled());
		// Takes the ringing start off the queue so later checks see only new starts.
		assertStopsRinging(shadowOf(app).getNextStartedService());
		// The notification id is the alarm id cast to int, and its title is the song name
		// capitalised.
		Notification notification = notifications().getNotification((int) id);
		assertEquals("Birds", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// On a locked screen the full screen alert is shown; a repeating alarm goes on its next day.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		long repeating = store(minutesFromNow(0), "bells", EVERY_DAY);
		fire();
		assertEquals(AlarmAlertFullScreen.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Discards the ringing start so the nulls below prove that the late snooze started
		// nothing.
		shadowOf(app).getNextStartedService();
		assertTrue(Alarms.getAlarm(db, repeating).isEnabled());
		assertEquals(repeating, pending().getId());
		// The stored minute is the current one, so the next firing is almost a day away; 23 hours
		// leaves room for the seconds already gone.
		assertTrue(pending().getTime() > System.currentTimeMillis() + 23 * 60 * MINUTE);

		// A snooze that went off over half an hour late is dropped.
		Alarms.saveSnoozeAlert(app, db, repeating, System.currentTimeMillis() - 31 * MINUTE);
		fire();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void klaxonRingsTheSongUntilItsTimeLimit() throws Exception {
		long id = store(minutesFromNow(180), "birds");
		fire();
		Intent start = shadowOf(app).getNextStartedService();
		// Flags 0 and start id 1; later starts use ids 2 and 3 on the same running service.
		ServiceController<AlarmKlaxon> klaxon = Robolectric.buildService(AlarmKlaxon.class, start).create()
				.startCommand(0, 1);
		// The service's player is the newest one recorded by AppTestBase's create listener.
		MediaPlayer player = players.get(players.size() - 1);
		assertPlays(player, "birds");
		assertTrue(player.isLooping());

		// A newer alarm's song takes the place of the one ringing.
		Alarm newer = new Alarm("bells", 0, 7, 0, 0, 1, true);
		// A copy of the start intent with an unstored alarm, so that only the song differs.
		klaxon.withIntent(new Intent(start).putExtra(Alarms.ALARM_INTENT_EXTRA, newer)).startCommand(0, 2);
		assertFalse(player.isPlaying());
		player = players.get(players.size() - 1);
		assertPlays(player, "bells");
		// Starting again with the first alarm makes it the one the timeout reports and restarts
		// the ten minutes.
		klaxon.withIntent(start).startCommand(0, 3);
		player = players.get(players.size() - 1);

		// Runs the clock forward exactly to the 600000 ms delay the service posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		Intent killed = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Alarms.ALARM_KILLED, killed.getAction());
		assertEquals(id, ((Alarm) killed.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA)).getId());
		assertEquals(10, killed.getIntExtra(Alarms.ALARM_KILLED_TIMEOUT, -1));
		assertTrue(shadowOf(klaxon.get()).isStoppedBySelf());
		// destroy runs onDestroy, which stops the last player and releases the wake lock.
		klaxon.destroy();
		assertFalse(player.isPlaying());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void alertScreenShowsTheNewestAlarmUntilItIsKilled() throws Exception {
		// birds is due first, so the first fire() sends it; once it has fired and is disabled,
		// bells is next.
		store(minutesFromNow(120), "birds");
		long second = store(minutesFromNow(180), "bells");
		fire();
		ActivityController<AlarmAlert> alert = openAlert();
		ImageView image = (ImageView) alert.get().findViewById(R.id.imageView);
		assertEquals(R.drawable.birds, shadowOf(image.getDrawable()).getCreatedFromResId());
		Alarm first = alert.get().mAlarm;
		// Back must not close the alert.
		alert.get().onBackPressed();
		assertFalse(alert.get().isFinishing());

		fire();
		// The second alert arrives as a new intent on the same screen, which switches mAlarm and
		// the picture.
		alert.newIntent(shadowOf(app).getNextStartedActivity());
		assertEquals(second, alert.get().mAlarm.getId());
		assertEquals(R.drawable.bells, shadowOf(image.getDrawable()).getCreatedFromResId());
		// A kill for the alarm no longer shown is ignored; only a kill for mAlarm closes the
		// screen.
		app.sendBroadcast(killed(first));
		idle();
		assertFalse(alert.get().isFinishing());
		app.sendBroadcast(killed(alert.get().mAlarm));
		idle();
		assertTrue(alert.get().isFinishing());

		// It also closes when it is no longer visible.
		store(minutesFromNow(240), "beeps");
		fire();
		assertTrue(openAlert().pause().stop().get().isFinishing());
	}

	@Test
	public void snoozeArmsTheSnoozeAndCloses() throws Exception {
		long id = store(minutesFromNow(180), "birds");
		fire();
		AlarmAlert alert = openAlert().get();
		long before = System.currentTimeMillis();
		alert.findViewById(R.id.snooze).performClick();

		assertEquals(id, prefs().getLong(Alarms.PREF_SNOOZE_ID, -1));
		long snoozeTime = prefs().getLong(Alarms.PREF_SNOOZE_TIME, -1);
		// Snooze row 1 is ten minutes, so the stored time lies within ten minutes of the moments
		// just before and after the click.
		assertTrue(snoozeTime >= before + 10 * MINUTE && snoozeTime <= System.currentTimeMillis() + 10 * MINUTE);
		assertEquals(id, pending().getId());
		assertEquals(snoozeTime, pending().getTime());
		// When tapped, the notification now cancels the snooze through AlarmReceiver.
		Intent cancel = shadowOf(notifications().getNotification((int) id).contentIntent).getSavedIntent();
		assertEquals(Alarms.CANCEL_SNOOZE, cancel.getAction());
		assertEquals(AlarmReceiver.class.getName(), cancel.getComponent().getClassName());
		assertEquals("Snoozing for 10 minutes.", ShadowToast.getTextOfLatestToast());
		// Snooze stops the ringing service as well as arming the snooze.
		assertStopsRinging(shadowOf(app).getNextStoppedService());
		assertTrue(alert.isFinishing());
	}

	@Test
	public void dismissClearsTheNotificationAndCloses() throws Exception {
		long id = store(minutesFromNow(180), "birds");
		fire();
		AlarmAlert alert = openAlert().get();
		alert.findViewById(R.id.dismiss).performClick();
		assertNull(notifications().getNotification((int) id));
		assertStopsRinging(shadowOf(app).getNextStoppedService());
		assertTrue(alert.isFinishing());
	}

	@Test
	public void snoozeNotificationCancelsTheSnooze() throws Exception {
		// Repeating, so the regular firing stays armed behind the snooze and must come back when
		// the snooze is cancelled.
		long id = store(minutesFromNow(60), "birds", EVERY_DAY);
		long regular = pending().getTime();
		fire();
		openAlert().get().findViewById(R.id.snooze).performClick();
		assertEquals(id, prefs().getLong(Alarms.PREF_SNOOZE_ID, -1));

		notifications().getNotification((int) id).contentIntent.send();
		idle();
		assertFalse(prefs().contains(Alarms.PREF_SNOOZE_ID));
		assertNull(notifications().getNotification((int) id));
		// Cancelling restores the exact regular time that was armed before the snooze.
		assertEquals(regular, pending().getTime());
	}

	@Test
	public void killedAlarmsNotificationSaysItWasSilenced() throws Exception {
		long id = store(minutesFromNow(180), "birds");
		fire();
		Alarm alarm = shadowOf(app).getNextStartedActivity().getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);
		// The same broadcast AlarmKlaxon sends at its timeout.
		app.sendBroadcast(killed(alarm));
		idle();
		Notification notification = notifications().getNotification((int) id);
		assertEquals("Alarm silenced after 10 minutes", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The silenced notification can be swiped away, and it opens the editor for this alarm.
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertFalse((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Intent edit = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AlarmActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getLongExtra(Alarms.ALARM_ID, -1));
	}

	@Test
	public void bootClearsTheSnoozeAndTimeChangesReArm() throws Exception {
		long oneShot = store(minutesFromNow(180), "birds");
		long repeating = store(minutesFromNow(60), "bells", EVERY_DAY);
		long regular = pending().getTime();
		// Five minutes is earlier than the repeating alarm's regular time an hour away, so the
		// snooze is what gets armed.
		long snoozeTime = System.currentTimeMillis() + 5 * MINUTE;
		Alarms.saveSnoozeAlert(app, db, repeating, snoozeTime);
		expire(oneShot);
		// Taken out of the AlarmManager, so that each receiver is seen to arm it again.
		alarmManager().getNextScheduledAlarm();
		// A time change keeps the snooze and arms it again.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		idle();
		assertEquals(repeating, prefs().getLong(Alarms.PREF_SNOOZE_ID, -1));
		assertEquals(snoozeTime, pending().getTime());

		alarmManager().getNextScheduledAlarm();
		// Boot drops the snooze, disables the one-shot whose time passed, and arms the repeating
		// alarm at its regular time.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertFalse(prefs().contains(Alarms.PREF_SNOOZE_ID));
		assertFalse(Alarms.getAlarm(db, oneShot).isEnabled());
		assertEquals(repeating, pending().getId());
		assertEquals(regular, pending().getTime());
	}
}
