/*
 * Edits one alarm on screen: either a new one preset to the current time, or a stored one loaded
 * by the id in the launching intent's extras. The time picker, the checkedItems array and the tags
 * of two text views hold the time, weekday flags, song and snooze choice. Dialogs built once in
 * onCreate update those values, and one shared MediaPlayer previews songs. Accept gathers the
 * values, hands them to Alarms.setAlarm, toasts the returned time and finishes with RESULT_OK; the
 * static playSound can drive any player passed to it.
 */
package com.bratezo.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class AlarmActivity extends Activity {

	private TimePicker timePicker;
	/**
	 * Stays null when creating a new alarm; accept relies on that to pass id 0 instead of a stored
	 * id.
	 */
	private Alarm alarm;
	/**
	 * One flag per weekday, indexed like Utils.getDaysShortName; the days dialog edits this array
	 * in place.
	 */
	private boolean[] checkedItems;
	private AlertDialog.Builder songListBuilder;
	private AlertDialog.Builder snoozeListBuilder;
	/**
	 * Shared by every song preview and released in onDestroy.
	 */
	private MediaPlayer player;
	/**
	 * Its tag holds the chosen index into R.array.snooze as an Integer, read back when the snooze
	 * dialog opens and on accept.
	 */
	private TextView snooze;
	/**
	 * Its tag holds the raw song key from R.array.songs, while its text shows the label from
	 * Utils.getAlarmText.
	 */
	private TextView songName;
	private AlarmOpenHelper db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);

		player = new MediaPlayer();
		timePicker = (TimePicker) findViewById(R.id.new_alarm_hour);
		timePicker.setIs24HourView(true);
		// Must run before the edit branch below, which calls setSnoozeInterval on the snooze view
		// assigned here.
		initializeSnooze();

		findViewById(R.id.new_alarm_song_container).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// indexOf yields -1 when the tag is not in R.array.songs, and Math.max
						// turns that into row 0. The row is checked after show() so the dialog
						// reflects the current choice, not the builder's fixed default.
						songListBuilder.show().getListView().setItemChecked(Math.max(0, Arrays.asList(
								getResources().getStringArray(R.array.songs)).indexOf(songName.getTag())), true);
					}
				});

		findViewById(R.id.new_alarm_snooze_container).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						snoozeListBuilder.show().getListView().setItemChecked((Integer) snooze.getTag(), true);
					}
				});

		// Held for the activity's lifetime and released in onDestroy.
		db = OpenHelperManager.getHelper(this, AlarmOpenHelper.class);
		// No ALARM_ID extra means a new alarm: all days off, time set to now, the first song and
		// the default snooze.
		if (getIntent().getExtras() == null
				|| !getIntent().getExtras().containsKey(Alarms.ALARM_ID)) {
			Calendar calendar = Calendar.getInstance();

			checkedItems = new boolean[7];
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

			initializeSongs(null);
		} else {
			try {
				Dao<Alarm, Long> dao = db.getDao(Alarm.class);
				alarm = dao.queryForId(getIntent().getExtras()
						.getLong(Alarms.ALARM_ID));
				checkedItems = alarm.getDaysArray();
				timePicker.setCurrentHour(alarm.getHour());
				timePicker.setCurrentMinute(alarm.getMinutes());
				initializeSongs(alarm.getName());
				// The stored snooze interval is used as an index, so it must be a valid position
				// in R.array.snooze; for example, 1 selects the second label.
				setSnoozeInterval(getResources().getStringArray(R.array.snooze)[alarm.getSnoozeInterval()],
						alarm.getSnoozeInterval());
			} catch (SQLException e) {
				Log.e(getClass().getName(), e.getMessage());
				// Without the return, fillDays would read checkedItems, which is still null when
				// the query threw.
				finish();
				return;
			}
		}

		fillDays();

		findViewById(R.id.new_alarm_active_days_container).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String[] days = Utils.getDaysName();
						// Snapshot taken before the dialog edits checkedItems in place, so cancel
						// can restore the earlier flags.
						final boolean[] backup = checkedItems.clone();
						AlertDialog.Builder daysBuilder = new AlertDialog.Builder(
								AlarmActivity.this)
								.setTitle(R.string.repeat)
								.setMultiChoiceItems(
										days,
										checkedItems,
										new DialogInterface.OnMultiChoiceClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which, boolean isChecked) {
												// Writes straight into the array the dialog was
												// given; the days row on screen only refreshes on OK
												// through fillDays.
												checkedItems[which] = isChecked;
											}
										})
								.setPositiveButton(
										android.R.string.ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												fillDays();
											}
										})
								.setNegativeButton(
										android.R.string.cancel,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Swaps the field back to the snapshot; the days row
												// needs no redraw because fillDays has not run since
												// the edits.
												checkedItems = backup;
											}
										});
						daysBuilder.show();
					}
				});

		findViewById(R.id.new_alarm_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent resultIntent = new Intent();
						setResult(Activity.RESULT_CANCELED, resultIntent);
						finish();
					}
				});

		findViewById(R.id.new_alarm_accept).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int hour = timePicker.getCurrentHour();
						int minutes = timePicker.getCurrentMinute();
						// Starts with no days set, then sets one entry per weekday index from 0 to
						// checkedItems.length - 1.
						DaysOfWeek days = new DaysOfWeek(0);

						for (int i = 0; i < checkedItems.length; i++) {
							days.set(i, checkedItems[i]);
						}

						// Passes 0 for a new alarm and the loaded alarm's id when editing.
						long id = 0;
						if (alarm != null) {
							id = alarm.getId();
						}

						// The snooze tag is an Integer, so toString followed by parseInt yields
						// the index; the returned time is what the toast reports.
						long time = Alarms.setAlarm(AlarmActivity.this, db, id, true,
								hour, minutes, Integer.parseInt(snooze
										.getTag().toString()), days, songName
										.getTag().toString());
						popAlarmSetToast(time);
						Intent resultIntent = new Intent();
						setResult(Activity.RESULT_OK, resultIntent);
						finish();
					}
				});
	}

	private void setSongName(String name) {
		// The tag keeps the key used for asset paths and for finding the list position; the text
		// is only the display label.
		songName.setTag(name);
		songName.setText(Utils.getAlarmText(AlarmActivity.this, name));
	}

	private void setSnoozeInterval(String label, int time) {
		snooze.setTag(time);
		snooze.setText(label);
	}

	private void popAlarmSetToast(long timeInMillis) {
		String toastText = Utils.formatNextAlarm(AlarmActivity.this, timeInMillis,
				true);
		Toast toast = Toast.makeText(AlarmActivity.this, toastText,
				Toast.LENGTH_LONG);
		ToastMaster.setToast(toast);
		toast.show();
	}

	/**
	 * Rebuilds the weekday row from scratch. Each short name gets a comma except the last, and its
	 * color follows checkedItems[i], so checkedItems needs at least as many entries as there are
	 * names.
	 */
	private void fillDays() {
		LinearLayout daysLayout = (LinearLayout) findViewById(R.id.new_alarm_active_days);
		daysLayout.removeAllViews();
		String[] daysShortName = Utils.getDaysShortName();
		for (int i = 0; i < daysShortName.length; i++) {
			String day = daysShortName[i];
			TextView dayTextView = new TextView(this);
			dayTextView.setText(day + (i != daysShortName.length - 1 ? "," : ""));
			dayTextView.setTextAppearance(this,
					android.R.style.TextAppearance_Medium);
			dayTextView.setTextColor(getResources()
					.getColor(
							checkedItems[i] ? R.color.day_enabled
									: R.color.day_disabled));

			daysLayout.addView(dayTextView);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the player's native resources; no preview can play after this.
		player.release();
		if (db != null) {
			// Nulling db keeps a repeated call from releasing the helper twice.
			OpenHelperManager.releaseHelper();
			db = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops any song preview when the activity leaves the foreground.
		stopSound();
	}

	/**
	 * Shows songSelected, or the first song when it is null, and builds the picker dialog. list
	 * keeps the raw keys and fileList their labels at the same positions, so a row index maps back
	 * to a key.
	 */
	private void initializeSongs(String songSelected) {
		final int defaultSong = 0;
		final String[] list = getResources().getStringArray(R.array.songs);
		songName = (TextView) findViewById(R.id.new_alarm_song);
		setSongName((songSelected == null ? list[defaultSong] : songSelected));
		ArrayList<String> fileNames = new ArrayList<String>();
		for (String file : list) {
			fileNames.add(Utils.getAlarmText(AlarmActivity.this,
					file));
		}
		String[] fileList = fileNames.toArray(new String[0]);

		songListBuilder = new AlertDialog.Builder(this)
				.setTitle(R.string.alarm_song)
				.setSingleChoiceItems(fileList, defaultSong,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Tapping a row previews that song once without looping; playSound
								// stops any running preview first.
								playSound(list[which], false);
							}
						})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								AlertDialog alertDialog = (AlertDialog) dialog;
								ListView lv = alertDialog.getListView();
								// Gives the row last tapped, or the one checked when the dialog
								// opened.
								int selected = lv
										.getCheckedItemPosition();
								String name = list[selected];
								setSongName(name);
								stopSound();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								stopSound();
							}
						});

	}

	private void initializeSnooze() {
		// Index 1 of R.array.snooze is preselected and shown until the user or a stored alarm
		// changes it.
		final int defaultSnooze = 1;
		final String[] list = getResources().getStringArray(R.array.snooze);
		snooze = (TextView) findViewById(R.id.new_alarm_snooze);
		setSnoozeInterval(list[defaultSnooze], defaultSnooze);
		snoozeListBuilder = new AlertDialog.Builder(this)
				.setTitle(R.string.select_snooze)
				.setSingleChoiceItems(list, defaultSnooze, null)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								AlertDialog alertDialog = (AlertDialog) dialog;
								ListView lv = alertDialog.getListView();
								int selectedSnooze = lv
										.getCheckedItemPosition();
								// The tag stores the row position itself, so choosing row i shows
								// label list[i] and stores i.
								setSnoozeInterval(list[selectedSnooze],
										selectedSnooze);
								stopSound();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								stopSound();
							}
						});
	}

	private void stopSound() {
		// Only a playing player is stopped; an idle one is left for the next reset.
		if (player != null && player.isPlaying()) {
			player.stop();
		}
	}

	private void playSound(String fileChosen, boolean loop) {
		// Stops the current preview before the player is reset for the new file.
		stopSound();
		playSound(this, player, fileChosen, loop);
	}

	/**
	 * Plays assets/songs/NAME.mp3 on the given player; AlarmKlaxon rings through it too.
	 */
	static void playSound(Context context, MediaPlayer player, String fileChosen, boolean loop) {
		try {
			// For a key k the asset path is SONGS_FOLDER, a slash, k, then SONG_EXTENSION. A
			// missing asset throws IOException, which is logged, and nothing plays.
			AssetFileDescriptor afd = context.getAssets().openFd(
					Alarms.SONGS_FOLDER + "/" + fileChosen
							+ Alarms.SONG_EXTENSION);

			// The player is reused, so reset returns it to idle before a new data source can be
			// set.
			player.reset();
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			// setDataSource has already taken the offset and length, so the descriptor is closed
			// before prepare.
			afd.close();
			player.setLooping(loop);
			// prepare blocks until the file is ready, so start can follow directly.
			player.prepare();
			player.start();
		} catch (IOException e) {
			Log.e(AlarmActivity.class.getName(), e.getMessage());
		}

	}
}
