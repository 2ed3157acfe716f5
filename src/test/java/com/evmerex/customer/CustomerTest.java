/*
 * Covers the customer list, detail, new and edit form, delete and contact import, each test
 * starting from the calendar the base class opens and checking both the screens and the stub's
 * Customer records. Form tests go new, type, save, then read the list the save opens; the save's
 * checks run in a fixed order and stop at the first failure. Contacts supplies fixed phone
 * contacts under the contacts authority, which the import reads.
 */
package com.evmerex.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.evmerex.common.ImportSummary;
import com.evmerex.login.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.alsavia.vetch.ancal.CalendarScreens;

@RunWith(RobolectricTestRunner.class)
public class CustomerTest extends CustomerScreens
{

	@Test
	public void theListIsKeptAndSearched()
	{
		CustomerListActivity list = customers();
		assertEquals("Julia Marsh\nPeter Nolan\nSara Quinn\n", CustomerScreens.shown(list));
		// The search matches inside a name: "ar" keeps the two names that contain it and drops the
		// one that does not.
		type(list, R.id.txtSearchCust, "ar");
		assertEquals("Julia Marsh\nSara Quinn\n", CustomerScreens.shown(list));
		// A later open reads the phone's copy, with the web service gone.
		stub.stop();
		assertEquals("Julia Marsh\nPeter Nolan\nSara Quinn\n", CustomerScreens.shown(customers()));
	}

	@Test
	public void theCustomerScreensLoadAfterLeavingThem()
	{
		// The same lazy open as customers(), done here because each screen must be opened through
		// leftWhileLoading rather than open.
		if (calendar == null)
			calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		forgetStarted(calendar);
		menu(calendar, "Customers");
		// Each screen is left while its load runs and then waited on, so a load that ends after
		// leaving must still fill the screen.
		CustomerListActivity list = leftWhileLoading(CustomerListActivity.class, nextScreen(calendar));
		waitUntil(() -> ((ListView) list.findViewById(R.id.lstCustomer)).getAdapter() != null);
		tapRow((ListView) list.findViewById(R.id.lstCustomer), "Julia Marsh");
		CustomerDetailActivity detail = leftWhileLoading(CustomerDetailActivity.class, nextScreen(list));
		waitUntil(() -> CustomerScreens.text(detail, R.id.tvCustomerName).length() > 0);
		click(detail, R.id.btnAppointments);
		CustomerAppActivity history = leftWhileLoading(CustomerAppActivity.class, nextScreen(detail));
		waitUntil(() -> ((ListView) history.findViewById(R.id.lstCustomerApp)).getAdapter() != null);
	}

	@Test
	public void theDetailShowsTheCustomer()
	{
		CustomerDetailActivity detail = CustomerScreens.detail(customers(), "Julia Marsh");
		assertEquals("Julia Marsh", CustomerScreens.text(detail, R.id.tvCustomerName));
		assertEquals("5551230001", CustomerScreens.text(detail, R.id.tvCell));
		assertEquals("12 Elm Street, Springfield, Illinois 62701", CustomerScreens.text(detail, R.id.tvAddress));
		// Dates read month/day/year.
		assertEquals("04/12/1985", CustomerScreens.text(detail, R.id.tvBirthDate));
		// The newest note of each kind, and what the checkouts paid.
		assertEquals("Nut oil", CustomerScreens.text(detail, R.id.tvAllergy));
		assertEquals("Lavender blend, light pressure", CustomerScreens.text(detail, R.id.tvFormula));
		assertEquals("Prefers morning visits", CustomerScreens.text(detail, R.id.tvGeneralNote));
		assertEquals("120", CustomerScreens.text(detail, R.id.tvTotalPoints));
		// 55.00 is what earlier checkouts paid; the checkout test adds its 82.30 to reach 137.30.
		assertEquals("55.00", CustomerScreens.text(detail, R.id.tvAmtPaid));
		assertEquals("2", CustomerScreens.text(detail, R.id.tvBooking));
		assertEquals("03/02/2021", CustomerScreens.text(detail, R.id.tvCustomerSince));
	}

	/** The new customer's form, as New opens it from the list, with the name and e-mail typed. */
	private static CustomerNewActivity newCustomer(CustomerListActivity list, String first, String last, String email)
	{
		click(list, R.id.btnNewCustomer);
		CustomerNewActivity form = open(CustomerNewActivity.class, nextScreen(list));
		type(form, R.id.txtFirstName, first);
		type(form, R.id.txtLastName, last);
		type(form, R.id.txtEmail, email);
		return form;
	}

	/** Saves and gives the list the app opens then. */
	private static CustomerListActivity save(CustomerNewActivity form)
	{
		click(form, R.id.btnSaveCustomer);
		return CustomerScreens.listOpenedBy(form);
	}

	/** Waits for the states the State button loads, and picks one. */
	private static void pickState(CustomerNewActivity form, String state)
	{
		click(form, R.id.btnState);
		// The states load first, so the wait is for a showing alert titled Select State and not
		// for an earlier dialog.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing() && "Select State".equals(
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// null closes the list without a pick, so no state is set.
		if (state == null)
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		else
			chooseInDialog(state);
	}

	@Test
	public void aNewCustomerWithAProviderAndAStateThenAnEdit()
	{
		CustomerNewActivity form = newCustomer(customers(), "Nora", "Vance", "nora.vance@mail.test");
		type(form, R.id.txtStreet1, "3 Oak Lane");
		type(form, R.id.txtCity, "Dayton");
		type(form, R.id.txtZip, "45402");
		click(form, R.id.btnMobileProvider);
		chooseInDialog("Blue Mobile");
		pickState(form, "Indiana");
		// DatePicker months count from 0, so month 4 is the fifth, shown as 05 in the birth date.
		click(form, R.id.btnBirthDate);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 4, 7);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		CustomerListActivity list = save(form);
		assertEquals("Julia Marsh\nNora Vance\nPeter Nolan\nSara Quinn\n", CustomerScreens.shown(list));
		assertEquals("1", stub.find("Customer", "Email", "nora.vance@mail.test").get("MobileProviderID"));

		CustomerDetailActivity detail = CustomerScreens.detail(list, "Nora Vance");
		assertEquals("3 Oak Lane, Dayton, Indiana 45402", CustomerScreens.text(detail, R.id.tvAddress));
		click(detail, R.id.btnEditCustomer);
		CustomerNewActivity edit = open(CustomerNewActivity.class, nextScreen(detail));
		assertEquals("Vance", CustomerScreens.text(edit, R.id.txtLastName));
		type(edit, R.id.txtLastName, "Vance-Hill");
		list = save(edit);
		assertEquals("Julia Marsh\nNora Vance-Hill\nPeter Nolan\nSara Quinn\n", CustomerScreens.shown(list));
		// The birth date picked, and sent again by the edit, stays.
		assertEquals("05/07/1990", CustomerScreens.text(CustomerScreens.detail(list, "Nora Vance-Hill"), R.id.tvBirthDate));
	}

	@Test
	public void aNewFormStartsCleanAndTheListBelowKeepsItsRows()
	{
		CustomerListActivity list = customers();
		// Julia's form is opened and left.
		CustomerDetailActivity julia = CustomerScreens.detail(list, "Julia Marsh");
		click(julia, R.id.btnEditCustomer);
		// An edit form for an existing customer is opened and finished, so the new form after it
		// must not carry its fields.
		open(CustomerNewActivity.class, nextScreen(julia)).finish();
		CustomerNewActivity form = newCustomer(list, "Nora", "Vance", "julia.marsh@mail.test");
		click(form, R.id.btnSaveCustomer);
		// The e-mail repeats an existing customer's, so the save is refused and the form stays for
		// the steps below.
		assertEquals("A customer with this e-mail already exists.", dialogMessage());
		// State shows the states only.
		pickState(form, null);
		// After the dismiss, no dialog shown so far may still be up.
		for (android.app.Dialog shown : ShadowDialog.getShownDialogs())
			assertTrue(!shown.isShowing());
		// The CC customer is picked from a list opened for a result.
		click(form, R.id.btnCCCustomer);
		CustomerListActivity cc = openForResult(form, CustomerListActivity.class);
		tapRow((ListView) cc.findViewById(R.id.lstCustomer), "Julia Marsh");
		returnResult(form, cc);
		// The list below opens customers again, each row its own, after the pick and after the save.
		CustomerScreens.detail(list, "Peter Nolan");
		// lCustomerID is static on the detail screen; 1002 shows the tapped row opened its own
		// customer and not the one picked for the form.
		assertEquals(1002, CustomerDetailActivity.lCustomerID);
		type(form, R.id.txtEmail, "nora.vance@mail.test");
		save(form);
		java.util.Map<String, String> nora = stub.find("Customer", "Email", "nora.vance@mail.test");
		// No state or provider was picked, so both ids are 0; CCUserID is the picked customer's
		// 1001.
		assertEquals("0 0 1001", nora.get("StateID") + " " + nora.get("MobileProviderID") + " " + nora.get("CCUserID"));
		CustomerScreens.detail(list, "Sara Quinn");
		assertEquals(1003, CustomerDetailActivity.lCustomerID);
	}

	@Test
	public void aPersonOfAnotherBusinessIsAttached()
	{
		CustomerNewActivity form = newCustomer(customers(), "Tom", "Berg", "tom.berg@mail.test");
		click(form, R.id.btnSaveCustomer);
		// false keeps the dialog so that its positive button can attach the person.
		assertTrue(dialogMessage(false).startsWith("This e-mail belongs to Tom Berg, a customer of another business."));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		CustomerListActivity list = CustomerScreens.listOpenedBy(form);
		assertEquals("Julia Marsh\nPeter Nolan\nSara Quinn\nTom Berg\n", CustomerScreens.shown(list));
		// Two Customer records under one id: the attach reuses the other business's customer id
		// rather than issuing a new one.
		assertEquals(2, stub.where("Customer", "CustomerID", 2001).size());
	}

	@Test
	public void aDeletedCustomerLeavesTheList()
	{
		CustomerListActivity first = customers();
		CustomerDetailActivity detail = CustomerScreens.detail(first, "Peter Nolan");
		click(detail, R.id.btnDeleteCustomer);
		// The positive button confirms the delete, and the detail then opens a fresh list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		CustomerListActivity list = CustomerScreens.listOpenedBy(detail);
		assertEquals("Julia Marsh\nSara Quinn\n", CustomerScreens.shown(list));
		assertEquals(0, stub.where("Customer", "CustomerID", 1002).size());
		// The first list still shows him: Sara opens Sara, and he is no longer there.
		assertEquals("Sara Quinn", CustomerScreens.text(CustomerScreens.detail(first, "Sara Quinn"), R.id.tvCustomerName));
		// Cleared so that nextScreen gives the detail this tap on the stale row starts.
		forgetStarted(first);
		tapRow((ListView) first.findViewById(R.id.lstCustomer), "Peter Nolan");
		open(CustomerDetailActivity.class, nextScreen(first));
		assertEquals(first.getString(R.string.msg_customerRefresh), dialogMessage());
	}

	@Test
	public void theFormsChecksGiveTheirMessages()
	{
		// The checks run first name, last name, e-mail, zip, each one stopping the save.
		CustomerNewActivity form = newCustomer(customers(), "", "", "");
		click(form, R.id.btnSaveCustomer);
		assertEquals(form.getString(R.string.msg_firstname), dialogMessage());
		type(form, R.id.txtFirstName, "Nora");
		click(form, R.id.btnSaveCustomer);
		assertEquals(form.getString(R.string.msg_lastname), dialogMessage());
		type(form, R.id.txtLastName, "Vance");
		type(form, R.id.txtEmail, "nora");
		click(form, R.id.btnSaveCustomer);
		assertEquals(form.getString(R.string.msg_validEmail), dialogMessage());
		// An empty e-mail passes its check, since the zip message is the one shown next.
		type(form, R.id.txtEmail, "");
		type(form, R.id.txtZip, "123");
		click(form, R.id.btnSaveCustomer);
		assertEquals(form.getString(R.string.msg_validZip), dialogMessage());
	}

	/** The phone's contacts, as the host's contacts provider gives them. */
	public static class Contacts extends ContentProvider
	{
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// MatrixCursor takes the caller's projection and each row gives five values, so a
			// projection of another length makes addRow throw; contact 1 has a name, an e-mail and
			// a mobile number, contact 2 a name only, contact 3 only a phone.
			MatrixCursor rows = new MatrixCursor(projection);
			String name = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
			String email = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
			String phone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
			String mobile = String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			rows.addRow(new Object[] { 1, name, "Ivy Lang", "Ivy", "Lang" });
			rows.addRow(new Object[] { 1, email, "ivy.lang@mail.test", "1", null });
			rows.addRow(new Object[] { 1, phone, "(555) 777-0001", mobile, null });
			rows.addRow(new Object[] { 2, name, "Ben Ortiz", "Ben", "Ortiz" });
			rows.addRow(new Object[] { 3, phone, "555 777 0003", mobile, null });
			return rows;
		}

		/**
		 * true reports the provider as ready; it keeps no state.
		 */
		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	private String importContacts()
	{
		forgetStarted(calendar);
		menu(calendar, "Import Contacts");
		// The import asks for confirmation first; its positive button starts it, and the summary
		// screen follows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent summary = nextScreen(calendar);
		ImportSummary screen = open(ImportSummary.class, summary);
		// Imported, existing and invalid counts, joined by colons.
		return CustomerScreens.text(screen, R.id.tvImported) + ":" + CustomerScreens.text(screen, R.id.tvExist) + ":" + CustomerScreens.text(screen, R.id.tvInvalid);
	}

	@Test
	public void phoneContactsAreImported()
	{
		// Registered before the calendar opens, so the import finds these rows under the contacts
		// authority.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		customers();
		// The first run imports 2 and finds 1 invalid; the second finds the same 2 existing and
		// adds none.
		assertEquals("2:0:1", importContacts());
		assertEquals("0:2:1", importContacts());
		// The cell keeps only the digits of (555) 777-0001.
		assertEquals("5557770001", stub.find("Customer", "Email", "ivy.lang@mail.test").get("Cell"));
		assertEquals("Ben Ortiz\nIvy Lang\nJulia Marsh\nPeter Nolan\nSara Quinn\n", CustomerScreens.shown(customers()));
	}
}
