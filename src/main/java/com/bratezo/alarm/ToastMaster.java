/*
 * setToast only cancels the toast held before and keeps the new one; it never shows it.
 */
package com.bratezo.alarm;

import android.widget.Toast;

/**
 * Keeps the last toast shown, so that a new one takes its place.
 */
public class ToastMaster {

	private static Toast sToast;

	public static void setToast(Toast toast) {
		if (sToast != null) {
			sToast.cancel();
		}
		sToast = toast;
	}
}
