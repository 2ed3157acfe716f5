/*
 * Helpers that drive the calendar screens through Robolectric, so that tests can log in, open a
 * calendar, and read or change its entries as a user would. openCalendar and loaded wait until the
 * agenda holds views before anything reads it. entries and openEntry tap every ColorButton and
 * learn which entry it is from the static bAppointments field of the screen the tap starts. Before
 * each tap they clear those fields and the record of started screens, so the values read
 * afterwards come only from that tap. The remaining helpers build on these to set weekly repeats,
 * count an entry per week, and delete one day or a whole series.
 */
package pl.alsavia.vetch.ancal;

import static com.evmerex.StandIn.chooseInDialog;
import static com.evmerex.StandIn.click;
import static com.evmerex.StandIn.dialogMessage;
import static com.evmerex.StandIn.openForResult;
import static com.evmerex.StandIn.returnResult;
import static com.evmerex.StandIn.forgetStarted;
import static com.evmerex.StandIn.loggedIn;
import static com.evmerex.StandIn.nextScreen;
import static com.evmerex.StandIn.open;
import static com.evmerex.StandIn.views;
import static com.evmerex.StandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evmerex.beans.BookedAppointments;
import com.evmerex.calendar.AppointmentDateTimeActivity;
import com.evmerex.calendar.AppointmentViewActivity;
import com.evmerex.calendar.PersonalOffActivity;
import com.evmerex.common.ColorButton;
import com.evmerex.login.CalendarListActivity;
import com.evmerex.login.R;
import com.evmerex.stub.WebServiceStub;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The calendar screen as the tests reach and read it. */
public class CalendarScreens
{
	/** Logs in and picks the calendar at the given row of the calendar choice. */
	public static AnCal openCalendar(String user, String password, int business, int row)
	{
		CalendarListActivity calendars = open(CalendarListActivity.class, loggedIn(user, password, business));
		ListView list = (ListView) calendars.findViewById(R.id.lstCalendar);
		// The list gets its adapter only after loading, and clicking a row before that would find
		// no items.
		waitUntil(() -> list.getAdapter() != null);
		// The Robolectric shadow lays out the adapter's rows, so the row index below can be
		// clicked.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		Intent next = nextScreen(calendars);
		// Picking a calendar must start AnCal, and any other target fails the test here.
		assertEquals(AnCal.class.getName(), next.getComponent().getClassName());
		AnCal calendar = open(AnCal.class, next);
		// The calendar counts as open only once the agenda has at least one child, so callers can
		// read entries straight away.
		waitUntil(() -> ((ViewGroup) calendar.findViewById(R.id.llayAgendaData)).getChildCount() > 0);
		return calendar;
	}

	/** Waits until the calendar shows what it loads anew: views other than those it shows now. */
	public static AnCal loaded(AnCal calendar)
	{
		View agenda = calendar.findViewById(R.id.llayAgendaData);
		// The snapshot is taken at call time. It must therefore come after the action that starts
		// a reload but before the new views arrive.
		List<View> before = views(agenda, View.class);
		// The wait ends only when some view is not in the snapshot. A reload that reused every
		// existing view object would not end it.
		waitUntil(() -> !before.containsAll(views(agenda, View.class)));
		return calendar;
	}

	/** The screen of a new entry, as the calendar's "+" offers it. */
	public static <T extends Activity> T newEntry(AnCal calendar, String choice, Class<T> screen)
	{
		click(calendar, R.id.btnSetViewAdd);
		// The text given picks the kind of entry in the dialog that "+" shows, and the screen
		// started for it is then opened.
		chooseInDialog(choice);
		return openForResult(calendar, screen);
	}

	/** The id of each entry the screen shows, as opening it tells, and where it sits. */
	public static List<String> entries(AnCal calendar)
	{
		List<String> entries = new ArrayList<>();
		for (ColorButton entry : views(calendar.getWindow().getDecorView(), ColorButton.class))
		{
			// Both fields are cleared on each pass so that the one read below was set by this
			// click, not left over from an earlier entry.
			AppointmentViewActivity.bAppointments = PersonalOffActivity.bAppointments = null;
			forgetStarted(calendar);
			assertTrue(entry.performClick());
			// An entry of a series asks first whether to open it alone.
			if (shadowOf(calendar).peekNextStartedActivity() == null)
				chooseInDialog("Edit this occurrence");
			// Whichever screen opened tells which static field holds the entry. For example, a
			// time-off entry starts PersonalOffActivity, so its bAppointments gives the id.
			Intent opened = shadowOf(calendar).getNextStartedActivity();
			long id = (opened.getComponent().getClassName().equals(PersonalOffActivity.class.getName())
					? PersonalOffActivity.bAppointments : AppointmentViewActivity.bAppointments).getLngAppointmentID();
			// Each item reads as id@left,top+height from the button's RelativeLayout margins and
			// height. For example, "42@0,120+60" is entry 42 at left 0, top 120, 60 high.
			RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) entry.getLayoutParams();
			entries.add(id + "@" + place.leftMargin + "," + place.topMargin + "+" + place.height);
		}
		return entries;
	}

	/**
	 * On a repeat screen (appointments' or time off's): weekly on today's weekday, until the day
	 * the given number of days ahead.
	 */
	public static void weeklyUntil(Activity rule, int days)
	{
		((CheckBox) rule.findViewById(R.id.chkReccurence)).setChecked(true);
		click(rule, R.id.btnReccWeekly);
		// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), hence the minus one below.
		// For example, Wednesday gives 4, which is index 3, chkReccWeekWednesday.
		int[] weekDays = { R.id.chkReccWeekSunday, R.id.chkReccWeekMonday, R.id.chkReccWeekTuesday,
				R.id.chkReccWeekWednesday, R.id.chkReccWeekThursday, R.id.chkReccWeekFriday, R.id.chkReccWeekSaturday };
		((CheckBox) rule.findViewById(weekDays[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1])).setChecked(true);
		((RadioButton) rule.findViewById(R.id.rdbReccEndBy)).setChecked(true);
		AppointmentDateTimeActivity end = openForResult(rule, AppointmentDateTimeActivity.class);
		Calendar last = Calendar.getInstance();
		// Adding to DAY_OF_YEAR rolls over into the next year. For example, 14 days from December
		// 25 gives January 8.
		last.add(Calendar.DAY_OF_YEAR, days);
		((DatePicker) end.findViewById(R.id.calDatePicker)).updateDate(last.get(Calendar.YEAR), last.get(Calendar.MONTH),
				last.get(Calendar.DAY_OF_MONTH));
		click(end, R.id.btnAppDateDone);
		// The chosen end date reaches the repeat screen only once the picker's result is handed
		// back to it.
		returnResult(rule, end);
		// The repeat rule takes effect only when this done button is clicked, after the end date
		// is set.
		click(rule, R.id.btnReccuranceDateDone);
	}

	/** With the service refusing the delete, deleting the entry shows the reason the service gives. */
	public static <T extends Activity> String refusedDelete(WebServiceStub stub, String method, long id, Class<T> screen,
			int delete)
	{
		// Every call to the method now gets this reply, whatever the request holds.
		stub.methods.put(method, request -> "<string xmlns=\"http://tempuri.org/\">Kept for the records</string>");
		T entry = openEntry(openCalendar("anna", "anna123", -1, 0), id, null, screen);
		click(entry, delete);
		// The neutral button of the confirmation dialog goes ahead with the delete. The message
		// the app then shows is what this method returns.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		return dialogMessage();
	}

	/** Picks April on the yearly panel, counts the monthly day up to 31, and gives the day the yearly panel then shows. */
	public static String yearlyDayAfterMonthlyPassesApril(Activity rule)
	{
		click(rule, R.id.btnReccYearly);
		((RadioGroup) rule.findViewById(R.id.rdbGroupReccMonths)).check(4);
		click(rule, R.id.btnReccMonthly);
		// Clicking next 31 times steps the monthly day past the 30 days that April has.
		for (int i = 0; i < 31; i++)
			click(rule, R.id.btnReccMonthItemNext);
		click(rule, R.id.btnReccYearly);
		return ((Button) rule.findViewById(R.id.btnReccYearNum)).getText().toString();
	}

	/** How often the entry shows in this week and the next ones; the calendar is back at today after. */
	public static String perWeek(AnCal calendar, long id, int weeks)
	{
		// Index 0 is the week shown now, and each later index is one week further on.
		int[] counts = new int[weeks];
		for (int week = 0; week < weeks; week++)
		{
			for (String entry : entries(calendar))
				counts[week] += entry.startsWith(id + "@") ? 1 : 0;
			click(calendar, R.id.btnSelectViewItemNext);
			// The next week must be fully shown before the next pass reads its entries.
			loaded(calendar);
		}
		click(calendar, R.id.btnSelectViewItemToday);
		loaded(calendar);
		// For example, an entry seen once in each of the first three weeks gives "[1, 1, 1, 0]".
		return Arrays.toString(counts);
	}

	/** Opens the entry with the id as a tap does (for a series, as the choice says), once it is shown. */
	public static <T extends Activity> T openEntry(AnCal calendar, long id, String seriesChoice, Class<T> screen)
	{
		// The screen class decides both which static field holds the tapped entry and which submit
		// button shows that the screen is ready.
		boolean timeOff = screen == PersonalOffActivity.class;
		for (ColorButton entry : views(calendar.getWindow().getDecorView(), ColorButton.class))
		{
			AppointmentViewActivity.bAppointments = PersonalOffActivity.bAppointments = null;
			forgetStarted(calendar);
			entry.performClick();
			// A tap on a series entry starts nothing until the dialog is answered. Without a
			// choice given, only that one day is opened.
			if (shadowOf(calendar).peekNextStartedActivityForResult() == null)
				chooseInDialog(seriesChoice == null ? "Edit this occurrence" : seriesChoice);
			BookedAppointments opened = timeOff ? PersonalOffActivity.bAppointments : AppointmentViewActivity.bAppointments;
			// A tap on a different entry is left as it is, because the next pass clears its traces
			// before tapping again.
			if (opened != null && opened.getLngAppointmentID() == id)
			{
				// A series is shown once its rule has come.
				T shown = openForResult(calendar, screen);
				int submit = timeOff ? R.id.btnPersonalOffSubmit : R.id.btnAppBook;
				// The submit button gets its listener only once the screen has loaded, so callers
				// can act on it right away.
				waitUntil(() -> shown.findViewById(submit).hasOnClickListeners());
				return shown;
			}
		}
		// Reached when no entry on the screen opens with this id.
		throw new AssertionError(id + " not shown");
	}

	/**
	 * A weekly series from today to two weeks ahead shows today and on the same day of the next two
	 * weeks, but not the third; deleting today's entry leaves its other days, and deleting the
	 * series from the next week removes it all.
	 */
	public static <T extends Activity> void repeatsThenDeletesByDayOrSeries(AnCal calendar, WebServiceStub stub, long id,
			Class<T> screen, int delete)
	{
		// The series must show once in each of this week and the next two, and not in the fourth
		// week.
		assertEquals("[1, 1, 1, 0]", perWeek(calendar, id, 4));
		T occurrence = openEntry(calendar, id, "Edit this occurrence", screen);
		click(occurrence, delete);
		chooseInDialog("Delete this");
		waitUntil(occurrence::isFinishing);
		// The result goes back to the calendar, which then reloads without the deleted day.
		returnResult(calendar, occurrence);
		loaded(calendar);
		// Only the week shown now is checked here. The series' other weeks are looked at through
		// the next week below.
		assertTrue(!entries(calendar).toString().contains(id + "@"));
		click(calendar, R.id.btnSelectViewItemNext);
		loaded(calendar);
		T series = openEntry(calendar, id, "Edit the series", screen);
		click(series, delete);
		chooseInDialog("Delete series");
		waitUntil(series::isFinishing);
		// Deleting the series must remove the record itself from the service data, not just hide
		// its days.
		assertEquals(null, stub.find("Appointment", "AppointmentID", id));
	}
}
