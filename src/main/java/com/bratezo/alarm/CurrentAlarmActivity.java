/*
 * Empty class that declares no fields or methods.
 */
package com.bratezo.alarm;

public class CurrentAlarmActivity {
}
