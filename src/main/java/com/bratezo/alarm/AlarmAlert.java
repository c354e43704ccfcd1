package com.bratezo.alarm;

/**
 * The alert screen shown when the keyguard is not locked, and opened by an alarm's notification.
 */
public class AlarmAlert extends AlarmAlertFullScreen {
}
