/*
 * Service that owns at most one looping MediaPlayer and one pending timeout on a main-thread
 * Handler at a time; stop() clears both, and every new start and onDestroy go through it.
 */
package com.bratezo.alarm;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

/**
 * Rings the alarm's song in a loop until it is stopped, or until ALARM_TIMEOUT_MINUTES pass: then
 * it broadcasts alarm_killed and stops itself. It releases the CPU wake lock that AlarmReceiver
 * took when it ends.
 */
public class AlarmKlaxon extends Service {

	private static final int ALARM_TIMEOUT_MINUTES = 10;

	private MediaPlayer player;
	private Alarm alarm;
	private final Handler handler = new Handler();

	/**
	 * Reads the alarm field when it runs, so it reports whichever alarm started last.
	 */
	private final Runnable killer = new Runnable() {
		@Override
		public void run() {
			Intent killed = new Intent(Alarms.ALARM_KILLED);
			killed.putExtra(Alarms.ALARM_INTENT_EXTRA, alarm);
			killed.putExtra(Alarms.ALARM_KILLED_TIMEOUT, ALARM_TIMEOUT_MINUTES);
			sendBroadcast(killed);
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A newer alarm replaces the song that is ringing.
		stop();
		alarm = intent.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);
		player = new MediaPlayer();
		AlarmActivity.playSound(this, player, alarm.getName(), true);
		// 10 * 60 * 1000 = 600000 ms; every start restarts this count because stop() removed the
		// earlier callback.
		handler.postDelayed(killer, ALARM_TIMEOUT_MINUTES * 60 * 1000);
		// If the process dies, the system does not restart the service with a null intent.
		return START_NOT_STICKY;
	}

	private void stop() {
		handler.removeCallbacks(killer);
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stop();
		AlarmAlertWakeLock.releaseCpuLock();
	}
}
