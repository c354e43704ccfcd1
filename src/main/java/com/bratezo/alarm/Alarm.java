/*
 * Persists one alarm as an ORMLite row and carries it between components as a Parcelable.
 * writeToParcel and CREATOR must handle the same eight fields in the same order and with the same
 * types, because a parcel holds no field names; the tests rebuild an Alarm from raw parcel bytes
 * the same way. days is kept packed and read through DaysOfWeek, and snoozeInterval is kept as a
 * row index and turned into minutes through SNOOZE_MINUTES.
 */
package com.bratezo.alarm;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One stored alarm. time is the absolute firing time of a one-shot alarm, and 0 for a repeating
 * one. snoozeInterval is a row of R.array.snooze.
 */
@DatabaseTable
public class Alarm implements Parcelable {

	/**
	 * The minutes that the labels of R.array.snooze say, row by row.
	 */
	private static final int[] SNOOZE_MINUTES = {5, 10, 15, 20, 30};

	/**
	 * Filled in by the database when the row is created; it stays 0 on an object that was never
	 * stored.
	 */
	@DatabaseField(generatedId = true)
	long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private int days;
	@DatabaseField
	private int hour;
	@DatabaseField
	private int minutes;
	@DatabaseField
	private long time;
	@DatabaseField
	private int snoozeInterval;
	@DatabaseField
	private boolean isEnabled;

	/**
	 * ORMLite needs a no-argument constructor to build rows from queries, and CREATOR starts from
	 * it too.
	 */
	Alarm() {
	}

	public Alarm(String name, int days, int hour, int minutes, long time, int snoozeInterval,
			boolean isEnabled) {
		this.name = name;
		this.days = days;
		this.hour = hour;
		this.minutes = minutes;
		this.time = time;
		this.snoozeInterval = snoozeInterval;
		this.isEnabled = isEnabled;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getHour() {
		return hour;
	}

	public int getMinutes() {
		return minutes;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public DaysOfWeek getDaysOfWeek() {
		return new DaysOfWeek(days);
	}

	/**
	 * Seven flags, Monday first.
	 */
	public boolean[] getDaysArray() {
		DaysOfWeek daysOfWeek = getDaysOfWeek();
		boolean[] array = new boolean[7];
		// Index i reads bit i of days, so the array follows the bit order one to one.
		for (int i = 0; i < array.length; i++) {
			array[i] = daysOfWeek.isSet(i);
		}
		return array;
	}

	public int getSnoozeInterval() {
		return snoozeInterval;
	}

	public int getSnoozeIntervalInMinutes() {
		// snoozeInterval must be 0 to 4: row 1 gives SNOOZE_MINUTES[1] = 10, and any other value
		// throws ArrayIndexOutOfBoundsException.
		return SNOOZE_MINUTES[snoozeInterval];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeString(name);
		out.writeInt(days);
		out.writeInt(hour);
		out.writeInt(minutes);
		out.writeLong(time);
		out.writeInt(snoozeInterval);
		// Written as 1 or 0; createFromParcel turns it back into a boolean by comparing with 1.
		out.writeInt(isEnabled ? 1 : 0);
	}

	public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
		public Alarm createFromParcel(Parcel in) {
			Alarm alarm = new Alarm();
			alarm.id = in.readLong();
			alarm.name = in.readString();
			alarm.days = in.readInt();
			alarm.hour = in.readInt();
			alarm.minutes = in.readInt();
			alarm.time = in.readLong();
			alarm.snoozeInterval = in.readInt();
			alarm.isEnabled = in.readInt() == 1;
			return alarm;
		}

		public Alarm[] newArray(int size) {
			return new Alarm[size];
		}
	};
}
