/*
 * Drives the customer notes and appointment history screens through the stub web service as a user
 * would. Each test opens Julia Marsh's or Sara Quinn's detail screen from the customer list and
 * follows a button to the notes list or the history. It then checks both what the list shows and
 * what the stub's tables hold afterwards. Screens opened for a result are finished and their
 * result handed back by hand, and the tests wait for the caller's reload before reading rows
 * again. The history tests also follow a status change into the inherited calendar and into the
 * checkout screen.
 */
package com.evmerex.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.evmerex.login.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.alsavia.vetch.ancal.CalendarScreens;

@RunWith(RobolectricTestRunner.class)
public class NotesAndHistoryTest extends CustomerScreens
{

	/**
	 * Opens Julia Marsh's notes list and returns once its first fetch has set an adapter, so
	 * callers can count or tap rows without racing that load.
	 */
	private CustNotesList notes()
	{
		CustomerDetailActivity detail = CustomerScreens.detail(customers(), "Julia Marsh");
		click(detail, R.id.btnNotes);
		CustNotesList notes = open(CustNotesList.class, nextScreen(detail));
		waitUntil(() -> ((ListView) notes.findViewById(R.id.lstNotes)).getAdapter() != null);
		return notes;
	}

	/**
	 * Switches to a category tab and returns the visible text of its rows. It waits for
	 * getServerData to clear because the tab click starts a new fetch, and reading earlier would
	 * give the rows bound before it.
	 */
	private static String shownNotes(CustNotesList notes, int tab)
	{
		click(notes, tab);
		waitUntil(() -> notes.getServerData == null);
		ListView list = (ListView) notes.findViewById(R.id.lstNotes);
		// Rows exist as views only after populateItems, and screenText reads those views.
		shadowOf(list).populateItems();
		return screenText(list);
	}

	/** Saves or deletes on the note screen, and the list loads again. */
	private static void backToList(CustNotesList notes, CustNotesAdd note)
	{
		// The note screen finishes on its own after a save or a confirmed delete; only then is
		// there a result to pass back to the list.
		waitUntil(note::isFinishing);
		returnResult(notes, note);
		// The old rows stay bound until the reload's own bind.
		waitUntil(() -> notes.getServerData == null);
	}

	@Test
	public void theNotesAndTheirTabs()
	{
		CustNotesList notes = notes();
		// Three rows show before any tab is chosen, one for each category checked below.
		assertEquals(3, ((ListView) notes.findViewById(R.id.lstNotes)).getAdapter().getCount());
		// Each tab's text ends with its category heading followed by its single note.
		assertTrue(shownNotes(notes, R.id.btnGeneral).endsWith("General\nPrefers morning visits\n"));
		assertTrue(shownNotes(notes, R.id.btnAllergy).endsWith("Allergy\nNut oil\n"));
		assertTrue(shownNotes(notes, R.id.btnFormula).endsWith("Formula\nLavender blend, light pressure\n"));
	}

	@Test
	public void aNoteIsAddedEditedAndDeleted()
	{
		CustNotesList notes = notes();
		click(notes, R.id.btnAllergy);
		click(notes, R.id.btnNewNote);
		CustNotesAdd note = openForResult(notes, CustNotesAdd.class);
		// Saving with an empty description is refused with msg_notedesc and the note screen stays
		// open, so the same screen is typed into and saved again.
		click(note, R.id.btnSaveNote);
		assertEquals(note.getString(R.string.msg_notedesc), dialogMessage());
		type(note, R.id.txtNoteDesc, "Latex gloves");
		click(note, R.id.btnSaveNote);
		backToList(notes, note);
		String allergies = shownNotes(notes, R.id.btnAllergy);
		// The new allergy sits beside the older one, and the detail screen's allergy line shows
		// the newest one, Latex gloves.
		assertTrue(allergies, allergies.contains("Latex gloves") && allergies.contains("Nut oil"));
		assertEquals("Latex gloves", CustomerScreens.text(CustomerScreens.detail(customers(), "Julia Marsh"), R.id.tvAllergy));

		// The row is found by the DateAdded value the stub stored for the note, since that text is
		// what tapRow matches in the row.
		tapRow((ListView) notes.findViewById(R.id.lstNotes), stub.find("Note", "NoteDesc", "Latex gloves").get("DateAdded"));
		CustNotesAdd edit = openForResult(notes, CustNotesAdd.class);
		// An existing note opens with its author filled in.
		assertEquals("Anna Reed", CustomerScreens.text(edit, R.id.tvNoteAddedBy));
		type(edit, R.id.txtNoteDesc, "Latex and nut oil");
		click(edit, R.id.btnSaveNote);
		backToList(notes, edit);
		assertTrue(shownNotes(notes, R.id.btnAllergy).contains("Latex and nut oil"));

		tapRow((ListView) notes.findViewById(R.id.lstNotes), stub.find("Note", "NoteDesc", "Latex and nut oil").get("DateAdded"));
		CustNotesAdd delete = openForResult(notes, CustNotesAdd.class);
		click(delete, R.id.btnCustDelete);
		// Deleting asks for confirmation, and the positive button of the latest dialog confirms
		// it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		backToList(notes, delete);
		// After the delete, the stub holds no such row and the all-notes tab shows no Latex text.
		assertEquals(null, stub.find("Note", "NoteDesc", "Latex and nut oil"));
		assertTrue(!shownNotes(notes, R.id.btnAllNotes).contains("Latex"));
	}

	@Test
	public void aRefusedNoteDeleteShowsTheServicesReason()
	{
		// DeleteCustomerNote now answers with a string instead of success, and the delete screen
		// shows that text as the dialog message.
		stub.methods.put("DeleteCustomerNote", request -> "<string xmlns=\"http://tempuri.org/\">Notes of a checkout stay</string>");
		CustNotesList notes = notes();
		tapRow((ListView) notes.findViewById(R.id.lstNotes), stub.find("Note", "NoteDesc", "Nut oil").get("DateAdded"));
		CustNotesAdd delete = openForResult(notes, CustNotesAdd.class);
		click(delete, R.id.btnCustDelete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Notes of a checkout stay", dialogMessage());
	}

	@Test
	public void aTabAfterAFailedFetchShowsNoNotes()
	{
		// Every notes fetch fails, so the screen opens with the connectivity message, and a tab
		// then shows msg_noteNotFound instead of rows.
		stub.methods.put("GetCustomerNotes", request -> {
			throw new IllegalStateException("notes unavailable");
		});
		CustomerDetailActivity detail = CustomerScreens.detail(customers(), "Julia Marsh");
		click(detail, R.id.btnNotes);
		CustNotesList notes = open(CustNotesList.class, nextScreen(detail));
		assertEquals(notes.getString(R.string.msg_connectivity), dialogMessage());
		click(notes, R.id.btnAllergy);
		assertEquals(notes.getString(R.string.msg_noteNotFound), dialogMessage());
	}

	/**
	 * Opens a customer's appointment history from their detail screen and waits for its adapter,
	 * as notes() does for the notes.
	 */
	private CustomerAppActivity history(String customer)
	{
		CustomerDetailActivity detail = CustomerScreens.detail(customers(), customer);
		click(detail, R.id.btnAppointments);
		CustomerAppActivity history = open(CustomerAppActivity.class, nextScreen(detail));
		waitUntil(() -> ((ListView) history.findViewById(R.id.lstCustomerApp)).getAdapter() != null);
		return history;
	}

	@Test
	public void theHistoryAndAStatusChange()
	{
		CustomerAppActivity history = history("Julia Marsh");
		ListView rows = (ListView) history.findViewById(R.id.lstCustomerApp);
		shadowOf(rows).populateItems();
		// Julia has two appointments, and each row shows service, status and staff, with the
		// confirmed Swedish Massage first.
		assertEquals(2, rows.getAdapter().getCount());
		assertTrue(screenText(rows).startsWith("Swedish Massage\nConfirmed\nAnna Reed\n"));
		assertTrue(screenText(rows).contains("Facial\nService Complete\n"));

		// A completed one is refused; today's becomes a no-show.
		tapRow(rows, "Facial");
		// An appointment at Service Complete cannot be changed, so Change Status only shows
		// msg_appServiceComplete.
		CustAppDtlActivity done = open(CustAppDtlActivity.class, nextScreen(history));
		click(done, R.id.btnChangeStatus);
		assertEquals(done.getString(R.string.msg_appServiceComplete), dialogMessage());
		tapRow(rows, "Swedish Massage");
		CustAppDtlActivity today = open(CustAppDtlActivity.class, nextScreen(history));
		AppChangeStatus status = changeStatus(today, "No Show");
		waitUntil(status::isFinishing);
		// Handing back the status screen's result updates the detail screen's status text, and a
		// newly opened history reads the new status too.
		returnResult(today, status);
		assertEquals("No Show", CustomerScreens.text(today, R.id.tvStatus));
		assertTrue(screenText(((ListView) history("Julia Marsh").findViewById(R.id.lstCustomerApp))).startsWith("Swedish Massage\nNo Show\n"));
		// The calendar inherited from CustomerScreens reloads today and opens appointment 5001,
		// whose status there is 3 after the change, so the change reached the data the calendar
		// loads.
		click(calendar, R.id.btnSelectViewItemToday);
		CalendarScreens.loaded(calendar);
		CalendarScreens.openEntry(calendar, 5001, null, com.evmerex.calendar.AppointmentViewActivity.class);
		assertEquals(3, com.evmerex.calendar.AppointmentViewActivity.bAppointments.getSrtStatus());
	}

	/** The appointment of the history's row. */
	private static CustAppDtlActivity appointment(CustomerAppActivity history, int row)
	{
		// Taps the row at the given position, counted from 0, instead of matching its text.
		shadowOf((ListView) history.findViewById(R.id.lstCustomerApp)).performItemClick(row);
		return open(CustAppDtlActivity.class, nextScreen(history));
	}

	/** Picks the status on the screen the appointment's Change Status opens. */
	private static AppChangeStatus changeStatus(CustAppDtlActivity detail, String status)
	{
		click(detail, R.id.btnChangeStatus);
		AppChangeStatus change = openForResult(detail, AppChangeStatus.class);
		// The status is picked by its label in the list.
		tapRow((ListView) change.findViewById(R.id.lstChangeStatus), status);
		return change;
	}

	@Test
	public void serviceCompleteOpensTheCheckoutOfThatAppointment()
	{
		// Row 0 is the Swedish Massage, and choosing Service Complete goes straight on to the
		// checkout for that appointment.
		AppChangeStatus status = changeStatus(appointment(history("Julia Marsh"), 0), "Service Complete");
		com.evmerex.checkout.CheckoutActivity checkout = open(com.evmerex.checkout.CheckoutActivity.class, nextScreen(status));
		// loadedAll waits for the checkout's loads before its fields are read; the name field
		// holds further lines after the name.
		loadedAll();
		assertTrue(CustomerScreens.text(checkout, R.id.tvCustomerName).startsWith("Julia Marsh\n"));
		assertEquals("80.00", CustomerScreens.text(checkout, R.id.txtServiceCharge));
	}

	@Test
	public void eachDayOfASeriesIsListedAndChangedAlone()
	{
		// Sara's daily series at four, from today for three days.
		CustomerAppActivity history = history("Sara Quinn");
		ListView rows = (ListView) history.findViewById(R.id.lstCustomerApp);
		shadowOf(rows).populateItems();
		// Row dates are formatted as MM/dd/yyyy, so today's text is built the same way to find
		// today's occurrence.
		String today = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("MM/dd/yyyy"));
		int todays = -1, days = 0;
		// Counts the rows at 04:00 PM, one per day of the series, and remembers the position of
		// today's row.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (screenText(rows.getChildAt(i)).contains("04:00 PM"))
			{
				days++;
				if (screenText(rows.getChildAt(i)).contains(today))
					todays = i;
			}
		assertEquals(3, days);
		// Only today's occurrence is set to Show; waiting for the status screen to finish makes
		// sure its save has been made.
		waitUntil(changeStatus(appointment(history, todays), "Show")::isFinishing);
		java.time.LocalDate day = java.time.LocalDate.now();
		String statuses = "";
		// Reads each occurrence of series 4301 from today through two days on: today's status is 2
		// while the next two keep 11, so only one day changed.
		for (java.util.Map<String, String> occurrence : stub.occurrences(stub.find("Appointment", "AppointmentID", 4301), day,
				day.plusDays(2)))
			statuses += occurrence.get("Status") + " ";
		assertEquals("2 11 11 ", statuses);
	}
}
