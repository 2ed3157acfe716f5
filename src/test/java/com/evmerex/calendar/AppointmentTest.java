package com.evmerex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TimePicker;

import com.evmerex.StandIn;
import com.evmerex.common.ServiceSelectionActivity;
import com.evmerex.customer.CustomerListActivity;
import com.evmerex.login.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alsavia.vetch.ancal.AnCal;
import pl.alsavia.vetch.ancal.CalendarScreens;

@RunWith(RobolectricTestRunner.class)
public class AppointmentTest extends StandIn
{
	/** From the calendar's "+": a new appointment's screen. */
	private static AppointmentViewActivity newAppointment(AnCal calendar)
	{
		click(calendar, R.id.btnSetViewAdd);
		chooseInDialog("New Appointment");
		return openForResult(calendar, AppointmentViewActivity.class);
	}

	private static void pickCustomer(AppointmentViewActivity appointment, String name)
	{
		click(appointment, R.id.rlayAppointmentCustomer);
		CustomerListActivity customers = openForResult(appointment, CustomerListActivity.class);
		tapRow((ListView) customers.findViewById(R.id.lstCustomer), name);
		returnResult(appointment, customers);
	}

	private static void pickService(AppointmentViewActivity appointment, String category, String name)
	{
		click(appointment, R.id.btnAppServiceName);
		ServiceSelectionActivity services = openForResult(appointment, ServiceSelectionActivity.class);
		ListView list = (ListView) services.findViewById(R.id.lstChangeStatus);
		if (category != null)
		{
			tapRow(list, category);
			waitUntil(() -> screenText(list).contains(name));
		}
		tapRow(list, name);
		returnResult(appointment, services);
	}

	/** The time picker as a user turns it: an hour of the 12-hour clock, then AM or PM. */
	private static void pickTime(AppointmentViewActivity appointment, int hour, int minute, boolean pm)
	{
		click(appointment, R.id.btnAppServiceStartTime);
		AppointmentDateTimeActivity picker = openForResult(appointment, AppointmentDateTimeActivity.class);
		TimePicker time = (TimePicker) picker.findViewById(R.id.calTimePicker);
		time.setCurrentHour(hour);
		time.setCurrentMinute(minute);
		if (pm)
			click(picker, R.id.btnAmPm);
		click(picker, R.id.btnAppDateDone);
		returnResult(appointment, picker);
	}

	/** Books and, once saved, goes back to the calendar, which shows the week again. */
	private static void bookAndReturn(AnCal calendar, AppointmentViewActivity appointment)
	{
		click(appointment, R.id.btnAppBook);
		waitUntil(appointment::isFinishing);
		returnResult(calendar, appointment);
		CalendarScreens.loaded(calendar);
	}

	@Test
	public void bookANewAppointment()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		AppointmentViewActivity appointment = newAppointment(calendar);
		pickCustomer(appointment, "Sara Quinn");
		pickService(appointment, "Massage", "Swedish Massage");
		pickTime(appointment, 4, 0, true);
		click(appointment, R.id.btnAppAppointmentType);
		chooseInDialog("Return Request");
		click(appointment, R.id.btnGenderInfo);
		chooseInDialog("Female");
		bookAndReturn(calendar, appointment);

		List<String> shown = CalendarScreens.entries(calendar);
		assertEquals(4, shown.size());
		assertTrue(shown.toString(), shown.toString().contains("5006@"));
		assertEquals("16:00", stub.find("Appointment", "AppointmentID", 5006).get("StartTime").substring(11));
		assertEquals("1003", stub.find("Appointment", "AppointmentID", 5006).get("CustomerID"));
	}
}
