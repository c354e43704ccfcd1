/*
 * Feeds a list view one row per stored alarm, loaded through Alarms.getAllAlarms in fetch. Each
 * row shows the time, a weekday row with active days colored and bold, the song label, and a
 * toggle. The toggle stores the enabled state and asks the hosting MainActivity to refresh its
 * next alert. Rows reuse inflated views through a ViewHolder kept in the view's tag.
 */
package com.bratezo.alarm;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AlarmListAdapter extends BaseAdapter {

	private List<Alarm> alarms;
	private String[] dayNames;
	private Context context;
	private AlarmOpenHelper db;

	public AlarmListAdapter(Context context, AlarmOpenHelper db) {
		this.context = context;
		this.db = db;
		dayNames = Utils.getDaysShortName();
		fetch();
	}

	/**
	 * Reloads the whole list and tells attached views to redraw.
	 */
	public void fetch() {
		alarms = Alarms.getAllAlarms(db);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return alarms.size();
	}

	@Override
	public Alarm getItem(int i) {
		return alarms.get(i);
	}

	@Override
	public long getItemId(int i) {
		return getItem(i).getId();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int pos) {
		return true;
	}

	private void setToggleImage(ImageButton button, boolean isEnabled) {
		button.setImageResource(isEnabled ? R.drawable.ic_action_alarms_enabled
				: R.drawable.ic_action_alarms);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Inflates and looks up child views only for a new row; recycled rows carry their holder
		// in the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.alarm_item, null);
			viewHolder = new ViewHolder();
			viewHolder.alarm_item_active_days = (LinearLayout) convertView
					.findViewById(R.id.alarm_item_active_days);
			viewHolder.alarm_item_hour = (TextView) convertView
					.findViewById(R.id.alarm_item_hour);
			viewHolder.alarm_item_song_description = (TextView) convertView
					.findViewById(R.id.alarm_item_song_description);
			viewHolder.alarm_item_toggle = (ImageButton) convertView
					.findViewById(R.id.alarm_item_toggle);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final Alarm alarm = alarms.get(position);

		// A fresh listener is bound on every call because a recycled row may now show a different
		// alarm.
		viewHolder.alarm_item_toggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The image and stored state change first, then the host updates its next alert,
				// then the in-memory alarm flips so later redraws and taps see the new state.
				// context must be a MainActivity or the cast fails.
				boolean isEnabled = !alarm.isEnabled();
				setToggleImage((ImageButton) v, isEnabled);
				Alarms.enableAlarm(context, db, alarm.getId(), isEnabled);
				((MainActivity) context).updateNextAlert();
				alarm.setIsEnabled(isEnabled);
			}
		});
		setToggleImage(viewHolder.alarm_item_toggle, alarm.isEnabled());

		boolean[] alarmDays = alarm.getDaysArray();

		// Clears the previous alarm's day views before adding this one's; alarmDays needs an entry
		// for each of the dayNames.
		viewHolder.alarm_item_active_days.removeAllViews();
		for (int i = 0; i < dayNames.length; i++) {
			String day = dayNames[i];
			TextView dayTextView = new TextView(context);
			dayTextView.setText(day + (i != dayNames.length - 1 ? "," : ""));
			dayTextView.setTextColor(context
					.getResources()
					.getColor(
							alarmDays[i] ? R.color.day_enabled
									: R.color.day_disabled));

			if (alarmDays[i]) {
				dayTextView.setTypeface(null, Typeface.BOLD);
			}
			viewHolder.alarm_item_active_days.addView(dayTextView);
		}

		// The alarm name must match a string resource; getIdentifier returns 0 otherwise, and
		// getString then throws.
		int stringId = context.getResources().getIdentifier(alarm.getName(),
				"string", context.getPackageName());

		viewHolder.alarm_item_song_description.setText(context
				.getString(stringId));

		viewHolder.alarm_item_hour.setText(Utils.formatHour(alarm.getHour(),
				alarm.getMinutes()));

		return convertView;
	}

	private class ViewHolder {
		public LinearLayout alarm_item_active_days;
		public TextView alarm_item_hour;
		public TextView alarm_item_song_description;
		public ImageButton alarm_item_toggle;
	}

	/**
	 * Only swaps the backing list; fetch is the path that also notifies views.
	 */
	public void setAlarms(ArrayList<Alarm> alarms) {
		this.alarms = alarms;
	}

}
