/*
 * Reads once, at construction, whether the device uses a 24-hour clock; the week starts on Monday
 * unless a caller changes the field.
 */
package pl.alsavia.vetch.ancal;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

/** The calendar's display settings: the clock format and the first day of the week. */
public class Prefs
{
	public boolean b24HourMode;
	public int iFirstDayOfWeek = Calendar.MONDAY;

	public Prefs(Context context)
	{
		b24HourMode = DateFormat.is24HourFormat(context);
	}
}
