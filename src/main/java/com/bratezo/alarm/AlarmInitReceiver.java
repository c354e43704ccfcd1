/*
 * Restores alarm scheduling whenever this receiver gets a broadcast. After boot it first removes
 * the snooze alarm and disables expired alarms; in every case it then sets the next alert, or only
 * logs when no content resolver is available.
 */
package com.bratezo.alarm;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class AlarmInitReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		ContentResolver contentResolver = context.getContentResolver();
		if (contentResolver == null) {
			Log.e("AlarmInitReceiver",
					"FAILURE unable to get content resolver. Alarms inactive.");
		} else {
			AlarmOpenHelper db = OpenHelperManager.getHelper(context,
					AlarmOpenHelper.class);
			// Remove the snooze alarm after a boot.
			if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				Alarms.saveSnoozeAlert(context, db, -1L, -1L);

				Alarms.disableExpiredAlarms(context, db);
			}

			Alarms.setNextAlert(context, db);
			// Balances the getHelper call above.
			OpenHelperManager.releaseHelper();
		}
	}

}
