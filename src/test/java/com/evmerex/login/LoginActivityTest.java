/*
 * Tests login as the gate to the rest of the app. A correct login stores the user's and business's
 * settings in CommonFunctions globals and moves on to the calendar list, while a user of several
 * businesses picks one first. Bad input or an unreachable service keeps the user on the login
 * screen with a message. The last test checks that the next login screen fills in a remembered
 * login.
 */
package com.evmerex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.evmerex.StandIn;
import com.evmerex.common.CommonFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends StandIn
{
	@Test
	public void userOfOneBusinessReachesItsCalendars()
	{
		LoginActivity login = login("anna", "anna123");
		// Anna has one business, so login goes straight to the calendar list and sets the globals
		// from that business.
		Intent next = nextScreen(login);
		assertEquals(CalendarListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(11, CommonFunctions.gLoggedInUserID);
		assertEquals(1, CommonFunctions.gBusinessID);
		assertEquals("$", CommonFunctions.gCurrency);
		assertEquals(8.25f, CommonFunctions.gBusinessTax, 0.001);
		assertEquals(2, CommonFunctions.gMerchantAccount);
		assertEquals(2, CommonFunctions.gCustomerRights);
		assertEquals(30, CommonFunctions.gOutcallTime);
		assertTrue(CommonFunctions.gShowAppGender);

		CalendarListActivity calendars = open(CalendarListActivity.class, next);
		ListView list = (ListView) calendars.findViewById(R.id.lstCalendar);
		waitUntil(() -> list.getAdapter() != null);
		// The list shows her two calendars, one per row.
		assertEquals("Anna Reed\nMassage Room\n", screenText(list));
	}

	@Test
	public void leavingWhileTheCalendarsLoadListsThemOnReturn()
	{
		// The calendar list, opened through leftWhileLoading, still gets its adapter.
		CalendarListActivity calendars = leftWhileLoading(CalendarListActivity.class, nextScreen(login("anna", "anna123")));
		ListView list = (ListView) calendars.findViewById(R.id.lstCalendar);
		waitUntil(() -> list.getAdapter() != null);
	}

	@Test
	public void userOfTwoBusinessesPicksOne()
	{
		LoginActivity login = login("mark", "mark123");
		// Mark has two businesses, so the login screen itself shows a business list instead of
		// moving on.
		waitUntil(() -> login.findViewById(R.id.lstBusiness) != null);
		ListView list = (ListView) login.findViewById(R.id.lstBusiness);
		shadowOf(list).populateItems();
		assertEquals("Green Leaf Spa\nHarbor Hair Studio\n", screenText(list));
		// Position 1 is Harbor Hair Studio, and picking it sets business 2 with its own merchant
		// account.
		shadowOf(list).performItemClick(1);
		assertEquals(CalendarListActivity.class.getName(), nextScreen(login).getComponent().getClassName());
		assertEquals(12, CommonFunctions.gLoggedInUserID);
		assertEquals(2, CommonFunctions.gBusinessID);
		assertEquals(3, CommonFunctions.gMerchantAccount);
	}

	@Test
	public void emptyFieldsAndWrongPasswordGiveMessages()
	{
		// Each empty field gets its own message; a wrong password gives a message, starts no
		// screen and leaves gLoggedInUserID at 0.
		login("", "x");
		assertEquals("Please enter the user name.", dialogMessage());
		login("anna", "");
		assertEquals("Please enter the password.", dialogMessage());
		LoginActivity login = login("anna", "wrong");
		assertEquals("Invalid user name or password.", dialogMessage());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(0, CommonFunctions.gLoggedInUserID);
	}

	@Test
	public void unreachableServiceOffersRetry()
	{
		// With the service stopped, the login shows the connectivity message.
		stub.stop();
		login("anna", "anna123");
		assertEquals(RuntimeEnvironmentString(R.string.msg_connectivity), dialogMessage());
	}

	@Test
	public void rememberedLoginIsFilledIn()
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.txtUsername, "anna");
		type(login, R.id.txtPassword, "anna123");
		// Remember is checked before logging in, and a login screen built afterwards reads the
		// user name and password back into its fields.
		login.chkRemember.setChecked(true);
		click(login, R.id.btnLogin);
		nextScreen(login);
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("anna", again.txtUsername.getText().toString());
		assertEquals("anna123", again.txtPassword.getText().toString());
	}

	/**
	 * Reads a string resource from the test application.
	 */
	private static String RuntimeEnvironmentString(int id)
	{
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}
}
