/*
 * Tests for the list screen. openList builds MainActivity and keeps its controller in main, which
 * the other helpers read. row builds a fresh row view from the adapter each time, longPress calls
 * the long-click listener directly as a press would, and openEditor builds the editor from the
 * intent the list started. The editor's result is handed back to the list by hand with
 * receiveResult.
 */
package com.bratezo.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1, 2, 3, 7 and 8: the alarm list and what it starts.
 */
public class AlarmListTest extends AppTestBase {

	private ActivityController<MainActivity> main;

	private MainActivity openList() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		return main.get();
	}

	private View row(int position) {
		ListView list = main.get().getListView();
		// A null convertView makes the adapter build a new row, so the row shows the data as it is
		// now.
		return list.getAdapter().getView(position, null, list);
	}

	private TextView nextAlarm() {
		return (TextView) main.get().findViewById(R.id.next_alarm);
	}

	private void longPress(int position) {
		ListView list = main.get().getListView();
		list.getOnItemLongClickListener().onItemLongClick(list, row(position), position,
				list.getAdapter().getItemId(position));
	}

	private AlarmActivity openEditor(Intent intent) {
		return Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
	}

	@Test
	public void listShowsStoredAlarmsAndTheNextOne() {
		// With nothing stored, the next-alarm line is hidden.
		assertEquals(View.GONE, openList().findViewById(R.id.next_alarm).getVisibility());

		// 07:05, on Monday and Wednesday.
		long id = store(7, 5, "bells", 0, 2);
		openList();
		View row = row(0);
		assertEquals("07:05", ((TextView) row.findViewById(R.id.alarm_item_hour)).getText().toString());
		assertEquals("Bells", ((TextView) row.findViewById(R.id.alarm_item_song_description)).getText().toString());
		LinearLayout days = (LinearLayout) row.findViewById(R.id.alarm_item_active_days);
		assertEquals(7, days.getChildCount());
		int enabled = app.getResources().getColor(R.color.day_enabled);
		for (int i = 0; i < 7; i++) {
			TextView day = (TextView) days.getChildAt(i);
			// Short day names are joined by commas, with none after the seventh.
			assertEquals(Utils.getDaysShortName()[i] + (i < 6 ? "," : ""), day.getText().toString());
			assertEquals(i == 0 || i == 2, day.getCurrentTextColor() == enabled);
		}
		assertEquals(View.VISIBLE, nextAlarm().getVisibility());
		assertTrue(nextAlarm().getText().toString().startsWith("Next alarm in"));

		// With no alarm upcoming the line says so, and a configuration change rebuilds the screen.
		Alarms.enableAlarm(app, db, id, false);
		TextView before = nextAlarm();
		// Recreates the activity; assertNotSame proves that the line was built again rather than
		// kept.
		main.configurationChange(new Configuration(app.getResources().getConfiguration()));
		assertNotSame(before, nextAlarm());
		assertEquals(app.getString(R.string.no_alarms), nextAlarm().getText().toString());
		// A disabled alarm still gets its row.
		assertEquals(1, main.get().getListView().getAdapter().getCount());
	}

	@Test
	public void newAlarmIsStoredOnAcceptOnly() {
		openList().findViewById(R.id.new_alarm).performClick();
		// The list starts the editor for a result.
		ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(AlarmActivity.class.getName(), started.intent.getComponent().getClassName());
		// No ALARM_ID means the editor makes a new alarm.
		assertFalse(started.intent.hasExtra(Alarms.ALARM_ID));

		Calendar now = Calendar.getInstance();
		AlarmActivity editor = openEditor(started.intent);
		TimePicker picker = (TimePicker) editor.findViewById(R.id.new_alarm_hour);
		int shown = picker.getCurrentHour() * 60 + picker.getCurrentMinute();
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		// The picker starts at the current time. The clock may tick between reading now and
		// building the editor, so the next minute is allowed too, wrapping as 23:59 gives 1439 + 1
		// = 1440 % 1440 = 0.
		assertTrue(shown == minute || shown == (minute + 1) % (24 * 60));
		assertEquals("Birds", ((TextView) editor.findViewById(R.id.new_alarm_song)).getText().toString());
		assertEquals("10 minutes", ((TextView) editor.findViewById(R.id.new_alarm_snooze)).getText().toString());

		picker.setCurrentHour(6);
		picker.setCurrentMinute(45);
		editor.findViewById(R.id.new_alarm_accept).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		List<Alarm> alarms = Alarms.getAllAlarms(db);
		assertEquals(1, alarms.size());
		Alarm alarm = alarms.get(0);
		assertTrue(alarm.isEnabled());
		assertEquals(6, alarm.getHour());
		assertEquals(45, alarm.getMinutes());
		// No day is set, so it is a one-shot alarm.
		assertFalse(alarm.getDaysOfWeek().isRepeatSet());
		assertEquals("birds", alarm.getName());
		assertEquals(10, alarm.getSnoozeIntervalInMinutes());
		// The new alarm is the one armed.
		assertEquals(alarm.getId(), pending().getId());
		assertEquals(Utils.formatNextAlarm(app, alarm.getTime(), true), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for"));

		// Hands the editor's OK result to the list, which reloads its rows and the next-alarm
		// line.
		shadowOf(main.get()).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
		assertEquals(1, main.get().getListView().getAdapter().getCount());
		assertEquals(View.VISIBLE, nextAlarm().getVisibility());

		editor = openEditor(started.intent);
		// Cancel stores nothing and returns RESULT_CANCELED.
		editor.findViewById(R.id.new_alarm_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertEquals(1, Alarms.getAllAlarms(db).size());
	}

	@Test
	public void tappingOrEditingARowEditsThatAlarm() {
		store(8, 0, "birds");
		long id = store(9, 30, "beeps", 4);
		openList();
		ListView list = main.get().getListView();
		// Row 1 is the second stored alarm, beeps at 9:30.
		list.performItemClick(row(1), 1, id);
		Intent tapped = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertEquals(id, tapped.getLongExtra(Alarms.ALARM_ID, -1));

		longPress(1);
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Item 1 of the long-press menu is edit; the other tests use item 0 to enable and item 2
		// to delete.
		assertEquals(app.getString(R.string.edit_alarm), menu.getItems()[1].toString());
		menu.clickOnItem(1);
		Intent edit = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertEquals(id, edit.getLongExtra(Alarms.ALARM_ID, -1));

		AlarmActivity editor = openEditor(edit);
		TimePicker picker = (TimePicker) editor.findViewById(R.id.new_alarm_hour);
		assertEquals(9, (int) picker.getCurrentHour());
		assertEquals(30, (int) picker.getCurrentMinute());
		assertEquals("Beeps", ((TextView) editor.findViewById(R.id.new_alarm_song)).getText().toString());
		// Changing the minute and accepting updates that row: the count stays 2 and the Friday bit
		// survives.
		picker.setCurrentMinute(50);
		editor.findViewById(R.id.new_alarm_accept).performClick();

		List<Alarm> alarms = Alarms.getAllAlarms(db);
		assertEquals(2, alarms.size());
		Alarm edited = Alarms.getAlarm(db, id);
		assertEquals(50, edited.getMinutes());
		assertTrue(edited.getDaysArray()[4]);
	}

	@Test
	public void toggleAndMenuEnableAndDisable() throws Exception {
		long id = store(10, 15, "birds");
		openList();
		View row = row(0);
		// The toggle disables the alarm, switches its icon and leaves nothing scheduled.
		row.findViewById(R.id.alarm_item_toggle).performClick();
		assertFalse(Alarms.getAlarm(db, id).isEnabled());
		assertEquals(R.drawable.ic_action_alarms, shadowOf(((ImageButton) row
				.findViewById(R.id.alarm_item_toggle)).getDrawable()).getCreatedFromResId());
		assertTrue(alarmManager().getScheduledAlarms().isEmpty());

		// A one-shot alarm that went off gets a new time when it is enabled again.
		expire(id);
		// The menu offers enable for a disabled alarm.
		longPress(0);
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(app.getString(R.string.enable_alarm), menu.getItems()[0].toString());
		menu.clickOnItem(0);
		Alarm enabled = Alarms.getAlarm(db, id);
		assertTrue(enabled.isEnabled());
		// The past time is replaced by a future one, and that time is armed.
		assertTrue(enabled.getTime() > System.currentTimeMillis());
		assertEquals(enabled.getTime(), pending().getTime());
		assertEquals(R.drawable.ic_action_alarms_enabled, shadowOf(((ImageButton) row(0)
				.findViewById(R.id.alarm_item_toggle)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void deleteAsksFirstAndClearsTheSnooze() {
		long first = store(11, 0, "birds");
		long second = store(12, 0, "bells");
		// A snooze one minute ahead on the alarm about to be deleted.
		Alarms.saveSnoozeAlert(app, db, first, System.currentTimeMillis() + 60000);
		openList();

		longPress(0);
		// Delete asks for confirmation, and the negative button keeps both alarms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(2, Alarms.getAllAlarms(db).size());

		longPress(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the confirmation posted before the checks.
		idle();
		assertEquals(null, Alarms.getAlarm(db, first));
		assertEquals(1, main.get().getListView().getAdapter().getCount());
		// Deleting the snoozed alarm clears its snooze, and the other alarm is armed instead.
		assertFalse(app.getSharedPreferences(Alarms.PREFERENCES, 0).contains(Alarms.PREF_SNOOZE_ID));
		assertEquals(second, pending().getId());
	}
}
