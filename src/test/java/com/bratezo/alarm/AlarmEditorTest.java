/*
 * Tests for the editor's dialogs, each run on a fresh AlarmActivity built in @Before. open clicks
 * a row's container, runs the looper and returns the dialog that appeared, and press clicks a
 * button of the latest dialog. accept saves through the accept button and reads back the first
 * stored alarm, which is the only one in these tests.
 */
package com.bratezo.alarm;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 4, 5 and 6: the editor's days, song and snooze dialogs.
 */
public class AlarmEditorTest extends AppTestBase {

	private ActivityController<AlarmActivity> editor;

	@Before
	public void openEditor() {
		editor = Robolectric.buildActivity(AlarmActivity.class).setup();
	}

	private ShadowAlertDialog open(int container) {
		editor.get().findViewById(container).performClick();
		idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	private void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	private Alarm accept() {
		editor.get().findViewById(R.id.new_alarm_accept).performClick();
		return Alarms.getAllAlarms(db).get(0);
	}

	private String text(int id) {
		return ((TextView) editor.get().findViewById(id)).getText().toString();
	}

	@Test
	public void repeatDaysAreKeptOnOkOnly() {
		ShadowAlertDialog days = open(R.id.new_alarm_active_days_container);
		// Copies the first seven items into a String[] so they can be compared with the day names.
		assertArrayEquals(Utils.getDaysName(), Arrays.copyOf(days.getItems(), 7, String[].class));
		assertEquals("Monday", days.getItems()[0].toString());
		// Monday and Wednesday, days 0 and 2.
		days.clickOnItem(0);
		days.clickOnItem(2);
		press(AlertDialog.BUTTON_POSITIVE);
		LinearLayout row = (LinearLayout) editor.get().findViewById(R.id.new_alarm_active_days);
		int enabled = app.getResources().getColor(R.color.day_enabled);
		int disabled = app.getResources().getColor(R.color.day_disabled);
		for (int i = 0; i < 7; i++) {
			assertEquals(i == 0 || i == 2 ? enabled : disabled, ((TextView) row.getChildAt(i)).getCurrentTextColor());
		}

		// Friday is picked and then cancelled, so the stored days stay Monday and Wednesday.
		open(R.id.new_alarm_active_days_container).clickOnItem(4);
		press(AlertDialog.BUTTON_NEGATIVE);
		boolean[] stored = accept().getDaysArray();
		assertArrayEquals(new boolean[] {true, false, true, false, false, false, false}, stored);
	}

	@Test
	public void songIsPreviewedAndKeptOnOk() throws Exception {
		ShadowAlertDialog songs = open(R.id.new_alarm_song_container);
		assertEquals("[Birds, Bells, Beeps]", Arrays.toString(songs.getItems()));
		songs.clickOnItem(1);
		// The editor's preview player; later dialogs reuse it, which is why the same object is
		// checked to play again.
		MediaPlayer player = players.get(0);
		assertPlays(player, "bells");
		press(AlertDialog.BUTTON_POSITIVE);
		// OK stops the preview and sets the label.
		assertFalse(player.isPlaying());
		assertEquals("Bells", text(R.id.new_alarm_song));

		open(R.id.new_alarm_song_container).clickOnItem(2);
		assertTrue(player.isPlaying());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(player.isPlaying());
		assertEquals("Bells", text(R.id.new_alarm_song));

		open(R.id.new_alarm_song_container).clickOnItem(0);
		assertTrue(player.isPlaying());
		// Leaving the screen stops the preview even with the dialog still open, and the
		// unconfirmed Birds is not stored.
		editor.pause();
		assertFalse(player.isPlaying());
		editor.resume();
		assertEquals("bells", accept().getName());
	}

	@Test
	public void snoozeRowIsStoredAndGivesItsLabelsMinutes() {
		// Row 3 is 20 minutes, SNOOZE_MINUTES[3].
		open(R.id.new_alarm_snooze_container).clickOnItem(3);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("20 minutes", text(R.id.new_alarm_snooze));
		assertEquals(20, accept().getSnoozeIntervalInMinutes());

		String[] labels = app.getResources().getStringArray(R.array.snooze);
		// Keeps SNOOZE_MINUTES in step with every label of R.array.snooze, row by row.
		for (int row = 0; row < labels.length; row++) {
			Alarm alarm = new Alarm("birds", 0, 7, 0, 0, row, true);
			assertEquals(labels[row], alarm.getSnoozeIntervalInMinutes() + " minutes");
		}
	}

	@Test
	public void editingKeepsTheStoredSongAndSnoozeOnOk() {
		// The same call store() makes, here with snooze row 3 and the song beeps.
		Alarms.setAlarm(app, db, 0, true, 7, 0, 3, new DaysOfWeek(0), "beeps");
		Intent edit = new Intent(app, AlarmActivity.class).putExtra(Alarms.ALARM_ID, Alarms.getAllAlarms(db).get(0).getId());
		editor = Robolectric.buildActivity(AlarmActivity.class, edit).setup();
		assertEquals("20 minutes", text(R.id.new_alarm_snooze));
		// Both dialogs are confirmed with nothing picked, so the stored song and snooze must
		// already be selected in them.
		open(R.id.new_alarm_song_container);
		press(AlertDialog.BUTTON_POSITIVE);
		open(R.id.new_alarm_snooze_container);
		press(AlertDialog.BUTTON_POSITIVE);
		Alarm edited = accept();
		assertEquals("beeps", edited.getName());
		assertEquals(20, edited.getSnoozeIntervalInMinutes());
	}
}
