/*
 * Shows the stored alarms in a list, with a line saying how long until the next one fires. Tapping
 * a row or the new-alarm button opens AlarmActivity for a result; on RESULT_OK the list is
 * refetched and the summary recomputed. A long press offers enable or disable, edit, and delete
 * with confirmation, each routed through Alarms, which reschedules the system alarm. One ORMLite
 * helper is obtained lazily and released in onDestroy.
 */
package com.bratezo.alarm;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class MainActivity extends ListActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Request code shared by new and edit launches; onActivityResult checks only this value.
	 */
	private static int ALARM_ACTIVITY = 1;
	private AlarmListAdapter listAdapter;
	private AlarmOpenHelper databaseHelper = null;
	private TextView nextAlarm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	/**
	 * Also run from onConfigurationChanged, rebuilding the layout, listeners and a fresh adapter
	 * each time.
	 */
	private void init() {
		setContentView(R.layout.activity_main);

		nextAlarm = (TextView) findViewById(R.id.next_alarm);
        findViewById(R.id.new_alarm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// No ALARM_ID extra is sent here, unlike editAlarm.
            	MainActivity.this.startActivityForResult(new Intent(MainActivity.this, AlarmActivity.class), ALARM_ACTIVITY);
        }});
        
        getListView().setOnItemLongClickListener(this);
        
        getListView().setOnItemClickListener(this);
        
        listAdapter = new AlarmListAdapter(this, getDbHelper());
        setListAdapter(listAdapter);

	}
	
	/**
	 * The null check keeps getHelper to one call per activity, matching the single releaseHelper
	 * in onDestroy.
	 */
	private AlarmOpenHelper getDbHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, AlarmOpenHelper.class);
		}
		return databaseHelper;
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		updateNextAlert();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			// Clearing the field stops a second release if onDestroy ran again.
			databaseHelper = null;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    init();
	    updateNextAlert();
	}

	// -----------------------------------------------------------------------
	// Click on item
	// -----------------------------------------------------------------------
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// The adapter's row id is passed on as the alarm id.
		editAlarm(id);
    }
	
	private void editAlarm(long alarmId) {
		Intent intent = new Intent(this, AlarmActivity.class);
		Bundle bundle = new Bundle();
		bundle.putLong(Alarms.ALARM_ID, alarmId);
		intent.putExtras(bundle);
		startActivityForResult(intent, ALARM_ACTIVITY);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or other results leave the list as it is.
		if (requestCode == ALARM_ACTIVITY && resultCode == RESULT_OK) {
			update();
		}
	}
	
	private void update() {
		listAdapter.fetch();
		updateNextAlert();
	}

	public void updateNextAlert() {
		// calculateNextAlert also disables enabled alarms whose time has passed, so this call can
		// write to the database.
		Alarm alarm = Alarms.calculateNextAlert(this, getDbHelper());
		// An empty list hides the line; a non-empty list with no upcoming enabled alarm shows
		// no_alarms.
		if (getListAdapter().getCount() == 0) {
			nextAlarm.setVisibility(View.GONE);
		} else {
			nextAlarm.setVisibility(View.VISIBLE);
			if (alarm == null) {
				nextAlarm.setText(getText(R.string.no_alarms));
			} else {
				// false selects the next_alarm_set format array in Utils.formatNextAlarm.
				nextAlarm.setText(Utils.formatNextAlarm(this, alarm.getTime(), false));
			}
		}
	}
	
	// -----------------------------------------------------------------------
	// Long click on item
	// -----------------------------------------------------------------------
	
	@Override
	public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
		// Captured as final for the dialog callbacks, so its enabled state is the one at
		// long-press time.
		final Alarm alarm = ((AlarmListAdapter)getListAdapter()).getItem(position);
		// The item order fixes the switch cases below: 0 toggle, 1 edit, 2 delete.
		String[] items = new String [] {alarm.isEnabled() ? getString(R.string.disable_alarm)
				: getString(R.string.enable_alarm), getString(R.string.edit_alarm), getString(R.string.delete_alarm)};
		
		AlertDialog.Builder showPickDialog = new AlertDialog.Builder(this);
		showPickDialog.setTitle(Utils.formatHour(alarm.getHour(), alarm.getMinutes()));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, items);
		showPickDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0: //Enable/Disable
					// enableAlarm saves the toggled state and reschedules; update then refreshes
					// the list and summary.
					Alarms.enableAlarm(MainActivity.this, getDbHelper(), alarm.getId(), !alarm.isEnabled());
					update();
					break;
				case 1:
				    editAlarm(alarm.getId());
					break;
				case 2: //Delete
					new AlertDialog.Builder(MainActivity.this)
	                    .setTitle(getString(R.string.delete_alarm))
	                    .setMessage(getString(R.string.delete_alarm_confirm))
	                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                    	        // deleteAlarm clears a matching snooze, deletes the row and
	                    	        // reschedules.
	                    	        Alarms.deleteAlarm(MainActivity.this, getDbHelper(), alarm);
	                                update();
	                        }
	                    })
	                    .setNegativeButton(android.R.string.cancel, null)
	                    .show();
					break;
				}
			}
		});
		showPickDialog.show();
	    
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}
	
}
