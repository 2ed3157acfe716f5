/*
 * Drives the appointment screens end to end under Robolectric. Each test opens the calendar and
 * reaches an appointment screen through it. It fills fields by opening each picker screen for
 * result and passing its answer back. It then checks what stub recorded under an AppointmentID, or
 * what the screens show. The private helpers must run in a fixed order: customer, service, time,
 * then type and gender. Booking must let the screen finish before its result goes back to the
 * calendar and the calendar reloads. New bookings are looked up under 5006, and a second one under
 * 5007.
 */
package com.evmerex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evmerex.StandIn;
import com.evmerex.common.ColorButton;
import com.evmerex.customer.AppChangeStatus;
import com.evmerex.common.CommonFunctions;
import com.evmerex.common.ServiceProviderActivity;
import com.evmerex.common.ServiceSelectionActivity;
import com.evmerex.customer.CustomerListActivity;
import com.evmerex.login.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.alsavia.vetch.ancal.AnCal;
import pl.alsavia.vetch.ancal.CalendarScreens;

@RunWith(RobolectricTestRunner.class)
public class AppointmentTest extends StandIn
{
	/**
	 * Taps the named row on the customer list started for result, then hands that screen's result
	 * back, so the appointment screen receives the customer as it would from a real return.
	 */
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
		// With a category, the category row is tapped first and the list is polled until the
		// service's name appears, because the category's services arrive only after that tap; with
		// null the service must already be at the top level, as Facial is in these tests.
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
		// The AM/PM button is clicked only when its label disagrees with pm: for 4, 0, true on a
		// picker showing AM it is clicked once, and the booking is then stored as 16:00.
		if (pm != ((Button) picker.findViewById(R.id.btnAmPm)).getText().toString().equals("PM"))
			click(picker, R.id.btnAmPm);
		click(picker, R.id.btnAppDateDone);
		returnResult(appointment, picker);
	}

	/** The type and gender, chosen from their lists. */
	private static void pickTypeAndGender(AppointmentViewActivity appointment, String type, String gender)
	{
		click(appointment, R.id.btnAppAppointmentType);
		chooseInDialog(type);
		click(appointment, R.id.btnGenderInfo);
		chooseInDialog(gender);
	}

	/** A new appointment's screen with a female customer, the service, the time and the type picked. */
	private static AppointmentViewActivity newAppointment(AnCal calendar, String customer, String category,
			String service, int hour, int minute, boolean pm, String type)
	{
		AppointmentViewActivity appointment = CalendarScreens.newEntry(calendar, "New Appointment",
				AppointmentViewActivity.class);
		pickCustomer(appointment, customer);
		pickService(appointment, category, service);
		pickTime(appointment, hour, minute, pm);
		// Gender is always Female here; a test that needs another gender calls pickTypeAndGender
		// itself.
		pickTypeAndGender(appointment, type, "Female");
		return appointment;
	}

	/** Books and, once saved, goes back to the calendar, which shows the week again. */
	private static void bookAndReturn(AnCal calendar, AppointmentViewActivity appointment)
	{
		click(appointment, R.id.btnAppBook);
		// Waiting for isFinishing keeps the result from being handed back before the booking is
		// saved, so the calendar's reload can see the new entry.
		waitUntil(appointment::isFinishing);
		returnResult(calendar, appointment);
		CalendarScreens.loaded(calendar);
	}

	@Test
	public void bookANewAppointment()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		AppointmentViewActivity appointment = newAppointment(calendar, "Sara Quinn", "Massage", "Swedish Massage", 4, 0, true,
				"Return Request");
		bookAndReturn(calendar, appointment);

		List<String> shown = CalendarScreens.entries(calendar);
		// Four entries are expected after the booking, and the new one is listed with the prefix
		// 5006@.
		assertEquals(4, shown.size());
		assertTrue(shown.toString(), shown.toString().contains("5006@"));
		// StartTime begins with a ten-character date and a T, so substring(11) leaves only HH:mm;
		// the 4 PM picked reads back as 16:00.
		assertEquals("16:00", stub.find("Appointment", "AppointmentID", 5006).get("StartTime").substring(11));
		assertEquals("1003", stub.find("Appointment", "AppointmentID", 5006).get("CustomerID"));
	}

	@Test
	public void anOverlapAsksFirstAndYesBooksAnyway()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		AppointmentViewActivity appointment = newAppointment(calendar, "Sara Quinn", null, "Facial", 2, 30, true,
				"New Request");
		// Booking 2:30 PM over an existing entry shows a confirmation with the overlap count, and
		// nothing is written until its positive button is pressed.
		click(appointment, R.id.btnAppBook);
		assertEquals("Appointment time is already booked and overlapped 1 Time(s).\nDo you want to continue?",
				dialogMessage(false));
		assertEquals(null, stub.find("Appointment", "AppointmentID", 5006));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(appointment::isFinishing);
		assertEquals("14:30", stub.find("Appointment", "AppointmentID", 5006).get("StartTime").substring(11));
	}

	@Test
	public void anEditMovesTheAppointment()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		// Opening an existing entry loads its customer; only the time changes, so row 5002 is
		// updated instead of a new row being made.
		AppointmentViewActivity appointment = CalendarScreens.openEntry(calendar, 5002, null, AppointmentViewActivity.class);
		assertEquals("Peter Nolan", ((TextView) appointment.findViewById(R.id.txtAppCustomerName)).getText().toString());
		pickTime(appointment, 5, 0, true);
		bookAndReturn(calendar, appointment);
		assertEquals("17:00", stub.find("Appointment", "AppointmentID", 5002).get("StartTime").substring(11));
		assertTrue(CalendarScreens.entries(calendar).toString().contains("5002@"));
	}

	@Test
	public void aWeeklyRuleRepeatsAndDeletesByDayOrSeries()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		AppointmentViewActivity appointment = newAppointment(calendar, "Julia Marsh", "Massage", "Swedish Massage", 8, 0, false,
				"Return Request");

		click(appointment, R.id.btnAppEditSeries);
		// The recurrence screen returns its rule to the appointment, and the series button's label
		// then shows it is on; the rule must be set before booking so the series is saved with it.
		AppointmentReccurenceActivity rule = openForResult(appointment, AppointmentReccurenceActivity.class);
		CalendarScreens.weeklyUntil(rule, 14);
		returnResult(appointment, rule);
		assertEquals("Recurrence - ON", ((Button) appointment.findViewById(R.id.btnAppEditSeries)).getText().toString());
		bookAndReturn(calendar, appointment);

		CalendarScreens.repeatsThenDeletesByDayOrSeries(calendar, stub, 5006, AppointmentViewActivity.class, R.id.btnAppDelete);
	}

	@Test
	public void aStatusChangeShowsInTheCalendar()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		AppointmentViewActivity appointment = CalendarScreens.openEntry(calendar, 5002, null, AppointmentViewActivity.class);
		click(appointment, R.id.btnAppChangeStatus);
		// Picking Show finishes the status screen, and its result in turn finishes the appointment
		// screen, so both results are handed back in that order before the calendar reloads.
		AppChangeStatus status = openForResult(appointment, AppChangeStatus.class);
		tapRow((ListView) status.findViewById(R.id.lstChangeStatus), "Show");
		waitUntil(status::isFinishing);
		returnResult(appointment, status);
		assertTrue(appointment.isFinishing());
		returnResult(calendar, appointment);
		CalendarScreens.loaded(calendar);
		// Reopening the entry refills the static bAppointments from the saved data, where the Show
		// status reads back as 2.
		CalendarScreens.openEntry(calendar, 5002, null, AppointmentViewActivity.class);
		assertEquals(2, AppointmentViewActivity.bAppointments.getSrtStatus());
		assertEquals("Show", AppointmentViewActivity.bAppointments.getStrAppointmentStatus());
	}

	@Test
	public void bookingWithoutAServiceAndACompletedOneAreRefused()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		AppointmentViewActivity appointment = CalendarScreens.newEntry(calendar, "New Appointment",
				AppointmentViewActivity.class);
		pickCustomer(appointment, "Sara Quinn");
		pickTime(appointment, 4, 0, true);
		// With a customer and a time but no service, booking stops at a validation message.
		click(appointment, R.id.btnAppBook);
		assertEquals("Please select Service.", dialogMessage());

		// The stored Status is set to 5 directly and the today button reloads the calendar, so the
		// reopened entry comes from the changed row; delete and book then both refuse it as
		// completed.
		stub.find("Appointment", "AppointmentID", 5001).put("Status", "5");
		click(calendar, R.id.btnSelectViewItemToday);
		CalendarScreens.loaded(calendar);
		AppointmentViewActivity completed = CalendarScreens.openEntry(calendar, 5001, null, AppointmentViewActivity.class);
		click(completed, R.id.btnAppDelete);
		assertEquals("Completed Appointment can not be deleted!!", dialogMessage());
		click(completed, R.id.btnAppBook);
		assertEquals("Completed Appointment cannot be modified.", dialogMessage());
	}

	/** The several services screen with a row for each provider and service. */
	private static MultipleAppointments services(AnCal calendar, String[][] rows)
	{
		// Each row holds a provider name, then a service name. Once the provider's result is
		// handed back, the service list is taken as the next screen for result without another
		// click. Services whose names contain Massage sit under the Massage category and need it
		// opened first.
		click(calendar, R.id.btnSetViewAdd);
		chooseInDialog("Multiple Services");
		MultipleAppointments services = openForResult(calendar, MultipleAppointments.class);
		for (String[] row : rows)
		{
			click(services, R.id.btnAddService);
			ServiceProviderActivity providers = openForResult(services, ServiceProviderActivity.class);
			tapRow((ListView) providers.findViewById(R.id.lstCalendar), row[0]);
			returnResult(services, providers);
			ServiceSelectionActivity list = openForResult(services, ServiceSelectionActivity.class);
			ListView items = (ListView) list.findViewById(R.id.lstChangeStatus);
			if (row[1].contains("Massage"))
			{
				tapRow(items, "Massage");
				waitUntil(() -> screenText(items).contains(row[1]));
			}
			tapRow(items, row[1]);
			returnResult(services, list);
		}
		return services;
	}

	@Test
	public void severalServicesAreBookedOneAfterAnother()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		MultipleAppointments services = services(calendar, new String[][] { { "Anna Reed", "Facial" },
				{ "Massage Room", "Swedish Massage" } });
		assertTrue(screenText(services.findViewById(R.id.ServiceLayout)).contains("Massage Room"));
		// The provider's name has room to be read.
		waitUntil(() -> services.findViewById(R.id.tvSP).getWidth() > 0);
		// 320 / 3 is integer division, so the provider's name field must be wider than 106 pixels.
		assertTrue(services.findViewById(R.id.ServiceLayout).findViewById(R.id.tvSP).getWidth() > 320 / 3);
		click(services, R.id.btnNext);
		AppointmentViewActivity appointment = open(AppointmentViewActivity.class, nextScreen(services));
		// The duration sums the rows: 45 for Facial plus 60 for Swedish Massage gives 105.
		assertEquals("105", ((TextView) appointment.findViewById(R.id.edtAppDurationValue)).getText().toString());
		pickCustomer(appointment, "Peter Nolan");
		pickTime(appointment, 9, 0, false);
		pickTypeAndGender(appointment, "Return Non Request", "Male");
		click(appointment, R.id.btnAppBook);
		// Booking several services leads straight on to the calendar screen.
		assertEquals(AnCal.class.getName(), nextScreen(appointment).getComponent().getClassName());
		// Each row is saved as its own appointment on its own calendar, and the second starts
		// where the first ends: 09:00 plus 45 minutes is 09:45.
		assertEquals("101 09:00 45", summary(stub.find("Appointment", "AppointmentID", 5006)));
		assertEquals("102 09:45 60", summary(stub.find("Appointment", "AppointmentID", 5007)));
	}

	@Test
	public void deletingARowKeepsTheDurationTypedInTheNext()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		MultipleAppointments services = services(calendar, new String[][] { { "Anna Reed", "Facial" },
				{ "Massage Room", "Swedish Massage" }, { "Anna Reed", "Facial" } });
		List<EditText> durations = views(services.findViewById(R.id.ServiceLayout), EditText.class);
		// Focus is given before the 75 is typed, as a user would do it.
		durations.get(2).requestFocus();
		durations.get(2).setText("75");
		// The first delete icon found removes the first Facial row.
		assertTrue(services.findViewById(R.id.ServiceLayout).findViewById(R.id.imgDelete).performClick());
		List<String> shown = new java.util.ArrayList<>();
		// Only the txtDuration fields are read back. The typed 75 must stay with the Swedish
		// Massage row, ahead of the last Facial's 45.
		for (EditText duration : views(services.findViewById(R.id.ServiceLayout), EditText.class))
			if (duration.getId() == R.id.txtDuration)
				shown.add(duration.getText().toString());
		assertEquals("[75, 45]", shown.toString());
	}

	@Test
	public void aRefusedDeleteShowsTheServicesReason()
	{
		assertEquals("Kept for the records", CalendarScreens.refusedDelete(stub, "DeleteAppointment", 5002,
				AppointmentViewActivity.class, R.id.btnAppDelete));
	}

	@Test
	public void leavingWhileABookingRunsLeavesTheScreenWhole()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		AppointmentViewActivity appointment = newAppointment(calendar, "Sara Quinn", null, "Facial", 4, 0, true,
				"New Request");
		// Holding the monitor of stub while the booking starts and the screen stops keeps anything
		// that synchronizes on stub waiting as the main looper runs. The test passes when stopping
		// mid-booking throws nothing.
		synchronized (stub)
		{
			click(appointment, R.id.btnAppBook);
			appointment.onStop();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void aFailedCustomerLoadIsTheOneRetried()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		AppointmentViewActivity appointment = CalendarScreens.newEntry(calendar, "New Appointment",
				AppointmentViewActivity.class);
		// Map.put returns the handler it replaces; it is kept in all so the later handler can note
		// the call and still answer as before.
		java.util.function.Function<com.evmerex.stub.WebServiceStub.Request, String> all = stub.methods.put(
				"GetCustomerList", request -> {
					throw new IllegalStateException("customers unavailable");
				});
		click(appointment, R.id.rlayAppointmentCustomer);
		CustomerListActivity customers = openForResult(appointment, CustomerListActivity.class);
		// The failing load shows the connectivity message. The counting handler is installed
		// before the dialog's positive button retries, and asked shows that the retry calls
		// GetCustomerList again.
		assertEquals(customers.getString(R.string.msg_connectivity), dialogMessage(false));
		boolean[] asked = { false };
		stub.methods.put("GetCustomerList", request -> {
			asked[0] = true;
			return all.apply(request);
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> ((ListView) customers.findViewById(R.id.lstCustomer)).getAdapter() != null);
		assertTrue(asked[0]);
	}

	private static String summary(java.util.Map<String, String> appointment)
	{
		// Joins calendar, start time and duration, for example 101 09:45 60.
		return appointment.get("CalendarID") + " " + appointment.get("StartTime").substring(11) + " "
				+ appointment.get("Duration");
	}

	@Test
	public void theNoonHourStaysAfternoonInThePicker()
	{
		// The deprecated Date constructor counts years from 1900 and months from zero, and 12, 30
		// gives 12:30. The statics are set before the picker opens.
		AppointmentDateTimeActivity.dateToCalculate = new java.util.Date(2030 - 1900, 0, 7, 12, 30);
		AppointmentDateTimeActivity.intTimeSelectionAvail = 1;
		CommonFunctions.gLoggedInUserID = 11;
		AppointmentDateTimeActivity picker = open(AppointmentDateTimeActivity.class, new android.content.Intent());
		// At hour 12 the button must read PM, and the Date handed back keeps hour 12 while taking
		// the new minute, 45.
		assertEquals("PM", ((Button) picker.findViewById(R.id.btnAmPm)).getText().toString());
		((TimePicker) picker.findViewById(R.id.calTimePicker)).setCurrentMinute(45);
		click(picker, R.id.btnAppDateDone);
		java.util.Date chosen = (java.util.Date) shadowOf(picker).getResultIntent().getSerializableExtra("serviceTime");
		assertEquals(12, chosen.getHours());
		assertEquals(45, chosen.getMinutes());
	}

	@Test
	public void anOutcallTakesTheCustomersAddressAndTheTravelTime()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		// Peter's appointment is looked at first, and left.
		CalendarScreens.openEntry(calendar, 5002, null, AppointmentViewActivity.class).finish();
		AppointmentViewActivity appointment = newAppointment(calendar, "Julia Marsh", "Massage", "Swedish Massage", 4, 0, true,
				"Return Request");
		click(appointment, R.id.btnOutcallType);
		chooseInDialog("Customer Address");
		// Choosing the customer's address loads it, so loadedAll waits for that before the address
		// field is read.
		loadedAll();
		assertEquals("12 Elm Street, Springfield, Illinois 62701",
				((TextView) appointment.findViewById(R.id.txtOutcallAddress)).getText().toString());
		bookAndReturn(calendar, appointment);
		// Half an hour of travel on each side, and the outcall price on top.
		java.util.Map<String, String> booked = stub.find("Appointment", "AppointmentID", 5006);
		// Swedish Massage is 60 minutes, so 30 minutes of travel on each side makes 120 and moves
		// the start from 16:00 to 15:30; OutcallType is 1 here, against 0 in the next test.
		assertEquals("15:30 120 95.0 1", booked.get("StartTime").substring(11) + " " + booked.get("Duration") + " "
				+ booked.get("Price") + " " + booked.get("OutcallType"));
	}

	@Test
	public void aServiceWithoutOutcallBooksNoOutcall()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		AppointmentViewActivity appointment = newAppointment(calendar, "Julia Marsh", "Massage", "Swedish Massage", 4, 0,
				true, "Return Request");
		click(appointment, R.id.btnOutcallType);
		chooseInDialog("Customer Address");
		loadedAll();
		// Switching to Facial after the outcall was chosen drops the outcall: the start stays
		// 16:00, the duration is Facial's 45, the price is 55.0, OutcallType is 0 and no address
		// is stored.
		pickService(appointment, null, "Facial");
		bookAndReturn(calendar, appointment);
		java.util.Map<String, String> booked = stub.find("Appointment", "AppointmentID", 5006);
		assertEquals("16:00 45 55.0 0 ", booked.get("StartTime").substring(11) + " " + booked.get("Duration") + " "
				+ booked.get("Price") + " " + booked.get("OutcallType") + " " + booked.get("OutcallAddress"));
	}

	@Test
	public void aYearlyDayKeepsToItsMonthAfterTheMonthlyCounter()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		AppointmentViewActivity appointment = CalendarScreens.newEntry(calendar, "New Appointment",
				AppointmentViewActivity.class);
		click(appointment, R.id.btnAppEditSeries);
		AppointmentReccurenceActivity rule = openForResult(appointment, AppointmentReccurenceActivity.class);
		// Both the helper's reading and this screen's day button must show 30.
		assertEquals("30", CalendarScreens.yearlyDayAfterMonthlyPassesApril(rule));
		assertEquals("30", ((Button) rule.findViewById(R.id.btnReccMonthNum)).getText().toString());
	}

	@Test
	public void aRuleLeftAtItsWarningBooksASingleAppointment()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		AppointmentViewActivity appointment = newAppointment(calendar, "Sara Quinn", null, "Facial", 4, 0, true,
				"New Request");
		click(appointment, R.id.btnAppEditSeries);
		AppointmentReccurenceActivity rule = openForResult(appointment, AppointmentReccurenceActivity.class);
		((CheckBox) rule.findViewById(R.id.chkReccurence)).setChecked(true);
		click(rule, R.id.btnReccuranceDateDone);
		assertEquals("Please Select End Date", dialogMessage());
		rule.onBackPressed();
		returnResult(appointment, rule);
		bookAndReturn(calendar, appointment);
		assertEquals("0", stub.find("Appointment", "AppointmentID", 5006).get("RuleID"));
	}

	@Test
	public void aStatusChangeOnTheSeriesReachesEachDay()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 1);
		// Opening with the choice to edit the series applies the status to the rule's row.
		// Tomorrow's occurrence made from that row must then carry Status 2, the value the Show
		// status reads back as.
		AppointmentViewActivity series = CalendarScreens.openEntry(calendar, 4301, "Edit the series",
				AppointmentViewActivity.class);
		click(series, R.id.btnAppChangeStatus);
		AppChangeStatus status = openForResult(series, AppChangeStatus.class);
		tapRow((ListView) status.findViewById(R.id.lstChangeStatus), "Show");
		waitUntil(status::isFinishing);
		java.time.LocalDate tomorrow = java.time.LocalDate.now().plusDays(1);
		assertEquals("2", stub.occurrences(stub.find("Appointment", "AppointmentID", 4301), tomorrow, tomorrow).get(0)
				.get("Status"));
	}

	@Test
	public void theServicesLoadAfterLeavingAndAnEarlierLoadsTimerLeavesTheNextAlone()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		AppointmentViewActivity appointment = CalendarScreens.newEntry(calendar, "New Appointment",
				AppointmentViewActivity.class);
		click(appointment, R.id.btnAppServiceName);
		// The service list is created as if it had been left during its first load, and its
		// categories must still arrive.
		ServiceSelectionActivity services = leftWhileLoading(ServiceSelectionActivity.class,
				shadowOf(appointment).getNextStartedActivityForResult().intent);
		ListView list = (ListView) services.findViewById(R.id.lstChangeStatus);
		waitUntil(() -> screenText(list).contains("Massage"));
		// The category's load still waits on the service when the first load's 65 s are up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// Under the monitor of stub the category's request is held while 40 more seconds pass, 70
		// in all, past the first load's 65 s. The progress dialog must still be showing, so the
		// first load's timer has not closed the second's.
		synchronized (stub)
		{
			tapRow(list, "Massage");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		}
		// Once the monitor is released, the category's services arrive.
		waitUntil(() -> screenText(list).contains("Swedish Massage"));
	}
}
