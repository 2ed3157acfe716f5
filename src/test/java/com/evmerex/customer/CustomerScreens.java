/*
 * Shared steps that reach the customer screens from the calendar's menu and read what they show;
 * the static ones also serve the checkout test, which passes in its own calendar. Each opener
 * waits until the list's adapter is set or the detail's name is filled, so callers always get a
 * loaded screen.
 */
package com.evmerex.customer;

import static com.evmerex.StandIn.forgetStarted;
import static com.evmerex.StandIn.menu;
import static com.evmerex.StandIn.nextScreen;
import static com.evmerex.StandIn.open;
import static com.evmerex.StandIn.screenText;
import static com.evmerex.StandIn.tapRow;
import static com.evmerex.StandIn.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.evmerex.StandIn;
import com.evmerex.login.R;

import pl.alsavia.vetch.ancal.AnCal;
import pl.alsavia.vetch.ancal.CalendarScreens;

/** The customer screens as the tests reach and read them; the base of the customers' tests. */
public abstract class CustomerScreens extends StandIn
{
	/**
	 * Opened on first use by customers() and kept for the rest of the test.
	 */
	protected AnCal calendar;

	/** The customers list as the menu opens it, from the calendar opened first as anna. */
	protected CustomerListActivity customers()
	{
		if (calendar == null)
			calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		return customers(calendar);
	}

	/** The customers list as the menu of the calendar opens it. */
	public static CustomerListActivity customers(AnCal calendar)
	{
		// Cleared so that nextScreen gives the list this menu pick starts.
		forgetStarted(calendar);
		menu(calendar, "Customers");
		CustomerListActivity list = open(CustomerListActivity.class, nextScreen(calendar));
		waitUntil(() -> ((ListView) list.findViewById(R.id.lstCustomer)).getAdapter() != null);
		return list;
	}

	/** The customers list a screen opens after a save or a delete, once loaded. */
	public static CustomerListActivity listOpenedBy(Activity screen)
	{
		CustomerListActivity list = open(CustomerListActivity.class, nextScreen(screen));
		waitUntil(() -> ((ListView) list.findViewById(R.id.lstCustomer)).getAdapter() != null);
		return list;
	}

	public static String shown(CustomerListActivity list)
	{
		ListView rows = (ListView) list.findViewById(R.id.lstCustomer);
		// populateItems makes the ListView build a view for every adapter item, so the text covers
		// all rows and not just those laid out; each row comes out on its own line.
		shadowOf(rows).populateItems();
		return screenText(rows);
	}

	public static CustomerDetailActivity detail(CustomerListActivity list, String name)
	{
		tapRow((ListView) list.findViewById(R.id.lstCustomer), name);
		CustomerDetailActivity detail = open(CustomerDetailActivity.class, nextScreen(list));
		// The name fills in after the load, so a non-empty name shows the detail is ready.
		waitUntil(() -> text(detail, R.id.tvCustomerName).length() > 0);
		return detail;
	}

	public static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
