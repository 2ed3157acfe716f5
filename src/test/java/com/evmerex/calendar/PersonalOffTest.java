/*
 * Drives the personal-off screens in the same way as the appointment ones. A block of time off is
 * made or opened from the calendar. Its hours are set on a separate picker screen, and any
 * recurrence on its own screen, each result handed back in turn. Submitting must then finish the
 * screen before the calendar reloads. Stored blocks are read back from stub as appointment rows,
 * joined into short strings by times.
 */
package com.evmerex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.evmerex.StandIn;
import com.evmerex.common.ColorButton;
import com.evmerex.login.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.alsavia.vetch.ancal.AnCal;
import pl.alsavia.vetch.ancal.CalendarScreens;

@RunWith(RobolectricTestRunner.class)
public class PersonalOffTest extends StandIn
{
	/** The hours of the 12-hour picker for the from or to time, with AM or PM. */
	private static void setHour(PersonalOffWorkOffActivity hours, int button, int hour, boolean pm)
	{
		// Minutes are always set to zero, and AM/PM is toggled only when the button's label
		// differs from pm.
		click(hours, button);
		((TimePicker) hours.findViewById(R.id.calPercTimePicker)).setCurrentHour(hour);
		((TimePicker) hours.findViewById(R.id.calPercTimePicker)).setCurrentMinute(0);
		if (pm != ((Button) hours.findViewById(R.id.btnAmPm)).getText().toString().equals("PM"))
			click(hours, R.id.btnAmPm);
	}

	/** From and to on the hours screen, or the whole day when from is negative. */
	private static void pickHours(PersonalOffActivity timeOff, int from, int to)
	{
		click(timeOff, R.id.btnPersWholeOff);
		PersonalOffWorkOffActivity hours = openForResult(timeOff, PersonalOffWorkOffActivity.class);
		if (from < 0)
			((CheckBox) hours.findViewById(R.id.chkPercWO)).setChecked(true);
		else
		{
			// Hours of the 24-hour clock become the picker's 12-hour form: 16 gives 4 with PM, 12
			// stays 12 with PM since noon is afternoon, and 9 gives 9 with AM.
			setHour(hours, R.id.btnPersWOFrom, from > 12 ? from - 12 : from, from >= 12);
			setHour(hours, R.id.btnPersWOTo, to > 12 ? to - 12 : to, to >= 12);
		}
		click(hours, R.id.btnPercWODone);
		returnResult(timeOff, hours);
	}

	private static void submitAndReturn(AnCal calendar, PersonalOffActivity timeOff)
	{
		// Submitting leads to finishing; waiting keeps the result from being handed back before
		// the block is saved.
		waitUntil(timeOff::isFinishing);
		returnResult(calendar, timeOff);
		CalendarScreens.loaded(calendar);
	}

	/** Time off from four to six, weekly on today's weekday for two weeks more. */
	private static void weeklySeries(AnCal calendar)
	{
		PersonalOffActivity timeOff = CalendarScreens.newEntry(calendar, "Personal Off", PersonalOffActivity.class);
		// The hours are picked before the rule, so every block of the series runs from 16:00 to
		// 18:00.
		pickHours(timeOff, 16, 18);
		click(timeOff, R.id.btnPersReccOff);
		PersonalOffReccurenceActivity rule = openForResult(timeOff, PersonalOffReccurenceActivity.class);
		CalendarScreens.weeklyUntil(rule, 14);
		returnResult(timeOff, rule);
		click(timeOff, R.id.btnPersonalOffSubmit);
		submitAndReturn(calendar, timeOff);
	}

	private String times(long id)
	{
		// Status, name, start time and duration, for example 9 Break 16:00 120.
		Map<String, String> block = stub.find("Appointment", "AppointmentID", id);
		return block.get("Status") + " " + block.get("ServiceName") + " " + block.get("StartTime").substring(11) + " "
				+ block.get("Duration");
	}

	@Test
	public void twoHoursOffShowAsABlock()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		PersonalOffActivity timeOff = CalendarScreens.newEntry(calendar, "Personal Off", PersonalOffActivity.class);
		click(timeOff, R.id.btnPersonalOff);
		chooseInDialog("Break");
		pickHours(timeOff, 16, 18);
		click(timeOff, R.id.btnPersonalOffSubmit);
		submitAndReturn(calendar, timeOff);
		// 16 to 18 is two hours, so the new block 5006 lasts 120 minutes.
		assertEquals("9 Break 16:00 120", times(5006));
		assertTrue(CalendarScreens.entries(calendar).toString().contains("5006@"));
	}

	@Test
	public void aWholeDayOverAppointmentsAsksFirst()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		PersonalOffActivity timeOff = CalendarScreens.newEntry(calendar, "Personal Off", PersonalOffActivity.class);
		pickHours(timeOff, -1, -1);
		click(timeOff, R.id.btnPersonalOffSubmit);
		assertEquals("Appointment time is already booked and overlapped 2 Time(s).\nDo you want to continue?",
				dialogMessage(false));
		// Nothing is saved until the overlap is accepted.
		assertEquals(null, stub.find("Appointment", "AppointmentID", 5006));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		submitAndReturn(calendar, timeOff);
		// The day's own hours are taken; on Sunday, when it is closed, the business's widest hours.
		String[] open = { "", "09:00", "09:00", "09:00", "09:00", "09:00", "09:00", "10:00" };
		String[] length = { "", "660", "540", "540", "540", "660", "540", "360" };
		// Both arrays are indexed by Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for Saturday, so slot
		// 0 is never read. On a Monday the block is 09:00 for 540 minutes, to 18:00; on a Saturday
		// it is 10:00 for 360, to 16:00.
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		assertEquals("9 Lunch " + open[day] + " " + length[day], times(5006));
	}

	@Test
	public void aWeeklySeriesShowsUntilItsEndAndDeletesByDayOrSeries()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		weeklySeries(calendar);
		CalendarScreens.repeatsThenDeletesByDayOrSeries(calendar, stub, 5006, PersonalOffActivity.class, R.id.btnPersDelete);
	}

	@Test
	public void oneBlockOfASeriesMovesToANewDayAndHours()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		weeklySeries(calendar);

		// Today's block goes to tomorrow, from two to three.
		PersonalOffActivity block = CalendarScreens.openEntry(calendar, 5006, "Edit this occurrence", PersonalOffActivity.class);
		click(block, R.id.btnPersServiceStartTime);
		AppointmentDateTimeActivity picker = openForResult(block, AppointmentDateTimeActivity.class);
		// DatePicker counts months from zero, hence getMonthValue() - 1 in the update below.
		java.time.LocalDate tomorrow = java.time.LocalDate.now().plusDays(1);
		((DatePicker) picker.findViewById(R.id.calDatePicker)).updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1,
				tomorrow.getDayOfMonth());
		click(picker, R.id.btnAppDateDone);
		returnResult(block, picker);
		pickHours(block, 14, 15);
		click(block, R.id.btnPersonalOffSubmit);
		submitAndReturn(calendar, block);
		// The edited occurrence is saved as its own row, 5007, at 14:00 tomorrow for 60 minutes.
		assertEquals(tomorrow + "T14:00 60", stub.find("Appointment", "AppointmentID", 5007).get("StartTime") + " "
				+ stub.find("Appointment", "AppointmentID", 5007).get("Duration"));
		java.time.LocalDate today = java.time.LocalDate.now();
		// Today's date drops out of the series, leaving only the 16:00 blocks seven and fourteen
		// days on.
		assertEquals("[" + today.plusDays(7) + "T16:00, " + today.plusDays(14) + "T16:00]",
				stub.occurrences(stub.find("Appointment", "AppointmentID", 5006), today, today.plusDays(14)).stream()
						.map(day -> day.get("StartTime")).collect(java.util.stream.Collectors.toList()).toString());
	}

	@Test
	public void aYearlyDayKeepsToItsMonthAfterTheMonthlyCounter()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		PersonalOffActivity timeOff = CalendarScreens.newEntry(calendar, "Personal Off", PersonalOffActivity.class);
		click(timeOff, R.id.btnPersReccOff);
		PersonalOffReccurenceActivity rule = openForResult(timeOff, PersonalOffReccurenceActivity.class);
		assertEquals("30", CalendarScreens.yearlyDayAfterMonthlyPassesApril(rule));
	}

	@Test
	public void aRefusedDeleteShowsTheServicesReason()
	{
		assertEquals("Kept for the records", CalendarScreens.refusedDelete(stub, "DeletePersonalOff", 5003,
				PersonalOffActivity.class, R.id.btnPersDelete));
	}

	@Test
	public void theEndBeforeTheStartIsRefused()
	{
		// The lunch block of today, from noon to one.
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		PersonalOffActivity timeOff = CalendarScreens.openEntry(calendar, 5003, null, PersonalOffActivity.class);
		click(timeOff, R.id.btnPersWholeOff);
		PersonalOffWorkOffActivity hours = openForResult(timeOff, PersonalOffWorkOffActivity.class);
		// Noon is an afternoon hour on the picker.
		assertEquals("PM", ((Button) hours.findViewById(R.id.btnAmPm)).getText().toString());
		// 5 PM to 4 PM is refused at Done, and the hours screen stays open so the times can be
		// corrected.
		setHour(hours, R.id.btnPersWOFrom, 5, true);
		setHour(hours, R.id.btnPersWOTo, 4, true);
		click(hours, R.id.btnPercWODone);
		assertEquals("From Time must be smaller than To Time.", dialogMessage());
		assertTrue(!hours.isFinishing());
	}
}
