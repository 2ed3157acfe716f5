/*
 * Covers the pending appointment requests reached from the calendar menu. The list is loaded from
 * the stub, and single requests are accepted or denied from their info screen. Accept All clears
 * everything, and failed or unreadable replies offer a retry. Each change is checked on screen, in
 * the stub's Appointment rows and in the gPendingApp count, and the last test follows an accepted
 * request back into the calendar.
 */
package com.evmerex.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.evmerex.StandIn;
import com.evmerex.common.CommonFunctions;
import com.evmerex.customer.CustomerDetailActivity;
import com.evmerex.customer.CustomerScreens;
import com.evmerex.login.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.alsavia.vetch.ancal.AnCal;
import pl.alsavia.vetch.ancal.CalendarScreens;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest extends StandIn
{
	/**
	 * Kept from requests() so that a test can go back to the calendar the requests were opened
	 * from.
	 */
	private AnCal calendar;

	/** The requests as the menu opens them. */
	private PendingAppointmentsActivity requests()
	{
		// Logs in as Anna, opens her calendar, then picks the Requests menu item, whose title
		// carries the pending count gPendingApp.
		calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 1);
		menu(calendar, "Requests(" + CommonFunctions.gPendingApp + ")");
		PendingAppointmentsActivity requests = open(PendingAppointmentsActivity.class, nextScreen(calendar));
		loadedAll();
		return requests;
	}

	private static String shown(PendingAppointmentsActivity requests)
	{
		ListView list = (ListView) requests.findViewById(R.id.lstPendApp);
		// No adapter means nothing was listed, and that reads as an empty string.
		if (list.getAdapter() == null)
			return "";
		shadowOf(list).populateItems();
		return screenText(list);
	}

	/**
	 * Formats the date the given number of days from today as MM/dd/yyyy, the form the rows use;
	 * day(1) is tomorrow.
	 */
	private static String day(int days)
	{
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, days);
		return new SimpleDateFormat("MM/dd/yyyy").format(day.getTime());
	}

	/** Opens a request; once it is accepted or denied the list loads again. */
	private static PendingAppointmentInfo openRequest(PendingAppointmentsActivity requests, String customer)
	{
		// tapRow picks the request by the customer name in its row.
		tapRow((ListView) requests.findViewById(R.id.lstPendApp), customer);
		return openForResult(requests, PendingAppointmentInfo.class);
	}

	private static void backToList(PendingAppointmentsActivity requests, PendingAppointmentInfo request)
	{
		// The info screen finishes itself after an accept or a deny; its result is handed back and
		// the reload of the list is awaited.
		waitUntil(request::isFinishing);
		returnResult(requests, request);
		loadedAll();
	}

	@Test
	public void theRequestsAreListed()
	{
		PendingAppointmentsActivity requests = requests();
		// Three requests are pending, one to three days ahead, each row giving customer, date,
		// service and time.
		assertEquals(3, CommonFunctions.gPendingApp);
		// The outcall at noon shows its start after the travel time.
		assertEquals("Sara Quinn\n" + day(1) + "\nFacial\n09:00 AM\n" + "Peter Nolan\n" + day(2)
				+ "\nSwedish Massage\n12:30 PM\n" + "Sara Quinn\n" + day(3) + "\nHot Stone Massage\n03:00 PM\n", shown(requests));
	}

	@Test
	public void oneIsOpenedAndAcceptedAnotherDenied()
	{
		PendingAppointmentsActivity requests = requests();
		PendingAppointmentInfo request = openRequest(requests, "Peter Nolan");
		// The info screen shows the contact details, time and price of Peter's request.
		assertEquals("5551230002", CustomerScreens.text(request, R.id.txtPenAppInfoPhoneValue));
		assertEquals("peter.nolan@mail.test", CustomerScreens.text(request, R.id.txtPenAppInfoEmailValue));
		assertEquals("12:30 PM", CustomerScreens.text(request, R.id.txtPenAppInfoTimeValue));
		assertEquals("95.0", CustomerScreens.text(request, R.id.txtPenAppInfoPriceValue));
		// Tapping the customer block opens that customer's detail screen, which loads and shows
		// his name and photo.
		click(request, R.id.rlayPendAppInfoCustomer);
		CustomerDetailActivity customer = open(CustomerDetailActivity.class, nextScreen(request));
		waitUntil(() -> CustomerScreens.text(customer, R.id.tvCustomerName).equals("Peter Nolan"));
		assertTrue(customer.findViewById(R.id.tvCustomerName).isShown() && customer.findViewById(R.id.imgCustomer).isShown());

		// A denial needs a reason.
		click(request, R.id.btnPenAppInfoDeny);
		// Confirming the deny dialog with no reason only raises a toast and leaves appointment
		// 4102 at status 7.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "Please enter reason.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("7", stub.find("Appointment", "AppointmentID", 4102).get("Status"));
		click(request, R.id.btnPenAppInfoDeny);
		AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
		// The reason goes into the dialog's first EditText; the confirmed denial then sets status
		// 8 and stores the reason.
		views(reason.getWindow().getDecorView(), EditText.class).get(0).setText("Out of the service area");
		reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		backToList(requests, request);
		assertEquals("8", stub.find("Appointment", "AppointmentID", 4102).get("Status"));
		assertEquals("Out of the service area", stub.find("Appointment", "AppointmentID", 4102).get("Reason"));

		// The first Sara Quinn row is the request a day ahead, 4101. Accepting it sets status 1
		// and leaves only her request three days ahead, so the count drops to 1.
		PendingAppointmentInfo first = openRequest(requests, "Sara Quinn");
		click(first, R.id.btnPenAppInfoAccept);
		backToList(requests, first);
		assertEquals("1", stub.find("Appointment", "AppointmentID", 4101).get("Status"));
		assertEquals("Sara Quinn\n" + day(3) + "\nHot Stone Massage\n03:00 PM\n", shown(requests));
		assertEquals(1, CommonFunctions.gPendingApp);
	}

	@Test
	public void aFailedOrUnreadableListOrAnUnreadableAcceptOffersRetry()
	{
		// Map.put returns the handler it replaces, and it is kept here so the working list can be
		// restored later.
		java.util.function.Function<com.evmerex.stub.WebServiceStub.Request, String> pending = stub.methods.put(
				"GetPendingAppointmentList", request -> {
					throw new IllegalStateException("requests unavailable");
				});
		calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 1);
		menu(calendar, "Requests(" + CommonFunctions.gPendingApp + ")");
		PendingAppointmentsActivity requests = open(PendingAppointmentsActivity.class, nextScreen(calendar));
		// The failed fetch shows the connectivity message with a retry button.
		assertEquals(requests.getString(R.string.msg_connectivity), dialogMessage(false));
		// A list cut off partway is no empty list.
		stub.methods.put("GetPendingAppointmentList", request -> "<PendingAppointmentList><PendingAppointmentDetails><AppointmentID>");
		// Pressing the dialog's positive button retries the fetch.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(requests.getString(R.string.msg_connectivity), dialogMessage(false));
		stub.methods.put("GetPendingAppointmentList", pending);
		// With the saved handler back, the next retry lists the requests.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shown(requests).length() > 0);
		// An accept-all reply without the expected content counts as a failure, and the list stays
		// as it was.
		stub.methods.put("AcceptBulkAppointments", request -> "<Reply/>");
		click(requests, R.id.btnPendAppAccAll);
		assertEquals(requests.getString(R.string.msg_connectivity), dialogMessage());
		assertTrue(shown(requests).length() > 0);
	}

	@Test
	public void acceptAllEmptiesTheList()
	{
		PendingAppointmentsActivity requests = requests();
		// Accept All shows the success message, empties the list and the count, and sets
		// appointments 4101 to 4103 to status 1.
		click(requests, R.id.btnPendAppAccAll);
		assertEquals("All appointments are successfully accepted.", dialogMessage());
		assertEquals("", shown(requests));
		assertEquals(0, CommonFunctions.gPendingApp);
		for (long id = 4101; id <= 4103; id++)
			assertEquals("1", stub.find("Appointment", "AppointmentID", id).get("Status"));
		// With none left, the list says so.
		PendingAppointmentsActivity again = open(PendingAppointmentsActivity.class, new android.content.Intent());
		assertEquals(again.getString(R.string.msg_appNotFound), dialogMessage());
		// The calendar shows them accepted.
		click(calendar, R.id.btnSelectViewItemToday);
		CalendarScreens.loaded(calendar);
		// Tomorrow is in the next week when today is Sunday.
		if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
		{
			click(calendar, R.id.btnSelectViewItemNext);
			CalendarScreens.loaded(calendar);
		}
		// 4101 is tomorrow's accepted request, and its view reports Accepted.
		CalendarScreens.openEntry(calendar, 4101, null, com.evmerex.calendar.AppointmentViewActivity.class);
		assertEquals("Accepted", com.evmerex.calendar.AppointmentViewActivity.bAppointments.getStrAppointmentStatus());
	}
}
