package com.bratezo.alarm;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * Class to manage the CPU wake lock used while an alarm goes off.
 */
class AlarmAlertWakeLock {
	private static PowerManager.WakeLock sCpuWakeLock;

	/**
	 * Acquire a CPU wake lock
	 */
	static void acquireCpuWakeLock(Context context) {
		Log.v("Wake", "Acquiring cpu wake lock");
		// While the lock is held, further acquires do nothing, so one release frees it.
		if (sCpuWakeLock == null) {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired. ON_AFTER_RELEASE keeps it
			// on briefly after release.
			sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, "Wake");
			sCpuWakeLock.acquire();
		}
	}

	static void releaseCpuLock() {
		Log.v("Release clock", "Releasing cpu wake lock");
		if (sCpuWakeLock != null) {
			sCpuWakeLock.release();
			sCpuWakeLock = null;
		}
	}
}
