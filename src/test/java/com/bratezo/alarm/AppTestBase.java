/*
 * Base for the Robolectric tests. Before each test it takes the real database helper and sets up
 * the shadow media player so that every song plays for an hour and every new player is recorded in
 * players; after each test it clears what static fields hold. Helpers store alarms through
 * Alarms.setAlarm as the editor does, read the single pending AlarmManager broadcast back into an
 * Alarm, and run queued main-looper work.
 */
package com.bratezo.alarm;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's tests share: the real database, the phone's media player and the pending alarm.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected final Application app = RuntimeEnvironment.getApplication();
	protected AlarmOpenHelper db;
	/** Every media player the app makes, in order. */
	protected final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void openDatabase() {
		db = OpenHelperManager.getHelper(app, AlarmOpenHelper.class);
		// The phone plays any song, an hour long; a song is told apart by its place in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
		// 3600 * 1000 = 3600000 ms long and 0 ms to prepare, so a song is still playing whenever a
		// test checks.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600 * 1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void releaseDatabase() {
		// OpenHelperManager and AlarmAlertWakeLock keep what they hold in static fields.
		OpenHelperManager.setHelper(null);
		// Without these resets the next test would get the old helper, and a held lock would stay
		// behind for its getLatestWakeLock checks.
		AlarmAlertWakeLock.releaseCpuLock();
	}

	protected static final long MINUTE = 60 * 1000L;

	/** Now plus the given minutes, at the start of that minute. */
	protected static Calendar minutesFromNow(int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	protected long store(Calendar at, String song, int... days) {
		// Only the hour and minute are kept, so minutesFromNow(0) stores the current minute, which
		// has already begun.
		return store(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), song, days);
	}

	/** Stores an enabled alarm as the editor does; days count from 0, Monday. */
	protected long store(int hour, int minutes, String song, int... days) {
		DaysOfWeek daysOfWeek = new DaysOfWeek(0);
		for (int day : days) {
			daysOfWeek.set(day, true);
		}
		// Snooze row 1, ten minutes; every alarm stored here is enabled.
		Alarms.setAlarm(app, db, 0, true, hour, minutes, 1, daysOfWeek, song);
		List<Alarm> alarms = Alarms.getAllAlarms(db);
		// Relies on the alarm just stored being listed last by getAllAlarms.
		return alarms.get(alarms.size() - 1).getId();
	}

	/** Gives a stored alarm a time that passed a minute ago, as if it had gone off then. */
	protected void expire(long id) throws SQLException {
		Alarm alarm = Alarms.getAlarm(db, id);
		alarm.setTime(System.currentTimeMillis() - MINUTE);
		// Written straight through the DAO, so nothing in the AlarmManager changes.
		db.getDao(Alarm.class).update(alarm);
	}

	/** Checks that the player rings assets/songs/SONG.mp3 on the alarm stream. */
	protected void assertPlays(MediaPlayer player, String song) throws IOException {
		assertTrue(player.isPlaying());
		assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());
		long offset = app.getAssets().openFd("songs/" + song + ".mp3").getStartOffset();
		assertEquals(DataSource.toDataSource("offset " + offset), shadowOf(player).getDataSource());
	}

	protected ShadowAlarmManager alarmManager() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The one RTC_WAKEUP broadcast that is pending, with the alarm it carries. */
	protected Alarm pending() {
		// Fails unless exactly one broadcast is scheduled.
		assertEquals(1, alarmManager().getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm next = alarmManager().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, next.type);
		// The alarm travels as raw parcel bytes; after unmarshall the position must go back to 0
		// before CREATOR reads the fields in writeToParcel's order.
		byte[] data = shadowOf(next.operation).getSavedIntent().getByteArrayExtra(Alarms.ALARM_RAW_DATA);
		Parcel in = Parcel.obtain();
		in.unmarshall(data, 0, data.length);
		in.setDataPosition(0);
		Alarm alarm = Alarm.CREATOR.createFromParcel(in);
		// The armed trigger time must equal the alarm's own time.
		assertEquals(next.triggerAtTime, alarm.getTime());
		return alarm;
	}

	protected String nextAlarmSetting() {
		return Settings.System.getString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
	}

	protected static void idle() {
		// Runs what is due now on the main looper, not work posted with a delay.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
