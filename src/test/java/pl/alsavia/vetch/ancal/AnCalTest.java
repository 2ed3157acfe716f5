/*
 * Exercises the AnCal calendar screen after login. The tests cover which calendar and week it
 * opens on, where entries sit in the week and day grids, moving between weeks, and what opening an
 * entry passes on. They also cover the agenda list view and the options menu with logout. Entries
 * are read through CalendarScreens.entries as id@x,y+height strings, and expected dates and
 * positions are computed from today so the tests hold on any day. After a week or view change, the
 * tests call CalendarScreens.loaded before reading entries.
 */
package pl.alsavia.vetch.ancal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evmerex.StandIn;
import com.evmerex.calendar.AppointmentViewActivity;
import com.evmerex.calendar.JumpActivity;
import com.evmerex.calendar.PersonalOffActivity;
import com.evmerex.common.ColorButton;
import com.evmerex.common.CommonFunctions;
import com.evmerex.login.CalendarListActivity;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;
import com.evmerex.requests.PendingAppointmentsActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pl.alsavia.vetch.ancal.views.ViewWeekDayItemNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AnCalTest extends StandIn
{

	/**
	 * Gives today's column in a Monday-first week. Calendar numbers Sunday 1 to Saturday 7, so
	 * Monday (2) gives (2+5)%7 = 0 and Sunday (1) gives 6.
	 */
	private static int column()
	{
		return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	/**
	 * Builds the week label shown on the name button, Monday to Sunday. For example, on a
	 * Wednesday (column 2), weeks 1 moves 7-2 = 5 days to next Monday, then 6 more to that Sunday.
	 */
	private static String weekText(int weeks)
	{
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, 7 * weeks - column());
		String text = CommonFunctions.convertDateToString("MM/dd/yyyy", day.getTime()) + " - ";
		day.add(Calendar.DAY_OF_YEAR, 6);
		return text + CommonFunctions.convertDateToString("MM/dd/yyyy", day.getTime());
	}

	@Test
	public void choosingACalendarShowsItsWeek()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		// Anna's first calendar is her own staff calendar, id 101, which she may modify.
		assertEquals(101, CommonFunctions.gCalendarID);
		assertEquals("Anna Reed", CommonFunctions.gCalendarTitle);
		assertEquals(11, CommonFunctions.gSPID);
		assertTrue(CommonFunctions.gCalModify);
		assertEquals("Staff Calendar: Anna Reed", calendar.getTitle().toString());
		assertEquals(weekText(0), ((Button) calendar.findViewById(R.id.btnSelectViewItemName)).getText());
		// Columns of the grid are Monday to Sunday; an hour is 1435/24 pixels high, 7 below the top.
		float hour = 1435 / 24f;
		List<String> shown = CalendarScreens.entries(calendar);
		assertEquals(3, shown.size());
		// All three entries are today, so they share one x, taken from the first entry.
		int left = shown.get(0).indexOf('@');
		String x = shown.get(0).substring(left + 1, shown.get(0).indexOf(','));
		for (String entry : shown)
			assertTrue(entry, entry.contains("@" + x + ","));
		// Worked example: an entry at 10:00 starts at (int)(59.79*10+7)+1 = 605, and an hour-long
		// entry is (int)59.79+3 = 62 high.
		assertTrue(shown.contains("5001@" + x + "," + ((int) (hour * 10 + 7) + 1) + "+" + ((int) hour + 3)));
		assertTrue(shown.contains("5003@" + x + "," + ((int) (hour * 12 + 7) + 1) + "+" + ((int) hour + 3)));
		// 5002 starts at 14:30 and lasts 45 minutes, so its height is (int)(59.79*0.75)+3 = 47.
		assertTrue(shown.contains("5002@" + x + "," + ((int) (hour * 14.5f + 7) + 1) + "+" + ((int) (hour * 0.75f) + 3)));
	}

	@Test
	public void aDayShowsEachEntryAtItsTimeAndLength()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		// A second appointment at 14:30, beside Peter's.
		java.util.Map<String, String> twin = new java.util.LinkedHashMap<>(stub.find("Appointment", "AppointmentID", 5002));
		twin.put("AppointmentID", "5100");
		twin.put("CustomerID", "1003");
		stub.table("Appointment").add(twin);
		List<View> headers = new ArrayList<>();
		// Only the clickable day views are headers; tapping today's header switches to the day
		// view, where calendarView is 1.
		for (ViewWeekDayItemNew day : views(calendar.getWindow().getDecorView(), ViewWeekDayItemNew.class))
			if (day.isClickable())
				headers.add(day);
		assertTrue(headers.get(column()).performClick());
		CalendarScreens.loaded(calendar);
		assertEquals(1, CommonFunctions.calendarView);
		// Rows of 15 minutes, 15 pixels each, from the earliest opening of the week (9:00).
		List<String> shown = CalendarScreens.entries(calendar);
		assertEquals(4, shown.size());
		// Worked example: 10:00 is four 15-minute rows after 9:00, giving y 60 and an hour's
		// height of 60; 12:00 gives 180, and 14:30 gives 330 with a height of 45.
		assertTrue(shown.toString(), shown.get(0).matches("500[123]@\\d+,\\d+\\+\\d+"));
		assertTrue(shown.toString(), shown.toString().contains(",60+60") && shown.toString().contains(",180+60")
				&& shown.toString().contains(",330+45"));
		// The two at 14:30 open each their own, side by side.
		java.util.Set<String> atHalfPast = new java.util.HashSet<>();
		// Both 14:30 entries have the same y and height, so two distinct positions in the set
		// means they differ in x.
		for (String entry : shown)
			if (entry.endsWith(",330+45"))
				atHalfPast.add(entry.substring(entry.indexOf('@')));
		assertTrue(shown.toString(), shown.toString().contains("5002@") && shown.toString().contains("5100@"));
		assertEquals(shown.toString(), 2, atHalfPast.size());
		// Going back to the week view still shows all four entries.
		calendar.findViewById(R.id.btnSetViewWeek).performClick();
		CalendarScreens.loaded(calendar);
		assertEquals(4, CalendarScreens.entries(calendar).size());
	}

	/**
	 * Native graphics mode makes draw paint real pixels that can be read back.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theHourLinesMeetTheEntries()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		// Monday's column, open from nine: ten o'clock's line is where an entry at ten starts.
		View monday = null;
		// The first non-clickable day view is taken as Monday's column body.
		for (ViewWeekDayItemNew day : views(calendar.getWindow().getDecorView(), ViewWeekDayItemNew.class))
			if (monday == null && !day.isClickable())
				monday = day;
		Bitmap column = Bitmap.createBitmap(monday.getWidth(), monday.getHeight(), Bitmap.Config.ARGB_8888);
		monday.draw(new Canvas(column));
		// On the right edge, y = (int)(59.79*10+8) = 605 falls on ten o'clock's line, where a
		// 10:00 entry starts, while y 600 is still white.
		assertTrue(column.getPixel(monday.getWidth() - 2, (int) (1435 / 24f * 10 + 8)) != Color.WHITE);
		assertEquals(Color.WHITE, column.getPixel(monday.getWidth() - 2, 60 * 10));
	}

	@Test
	public void movingThroughTheWeeks()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		Button name = (Button) calendar.findViewById(R.id.btnSelectViewItemName);
		// Next week holds only entry 5004; two steps back reach the empty previous week, and Today
		// returns to the current week's three entries.
		calendar.findViewById(R.id.btnSelectViewItemNext).performClick();
		CalendarScreens.loaded(calendar);
		assertEquals(weekText(1), name.getText());
		assertEquals(1, CalendarScreens.entries(calendar).size());
		assertTrue(CalendarScreens.entries(calendar).get(0).startsWith("5004@"));
		calendar.findViewById(R.id.btnSelectViewItemPrev).performClick();
		CalendarScreens.loaded(calendar);
		calendar.findViewById(R.id.btnSelectViewItemPrev).performClick();
		CalendarScreens.loaded(calendar);
		assertEquals(weekText(-1), name.getText());
		assertEquals(0, CalendarScreens.entries(calendar).size());
		calendar.findViewById(R.id.btnSelectViewItemToday).performClick();
		CalendarScreens.loaded(calendar);
		assertEquals(weekText(0), name.getText());
		assertEquals(3, CalendarScreens.entries(calendar).size());

		// The search button starts JumpActivity for a result; its plus-two choice is handed back
		// by hand and moves the calendar two weeks ahead.
		calendar.findViewById(R.id.btnSetViewSearch).performClick();
		Intent jump = shadowOf(calendar).getNextStartedActivityForResult().intent;
		JumpActivity jumpScreen = open(JumpActivity.class, jump);
		jumpScreen.findViewById(R.id.btnplusTwo).performClick();
		shadowOf(calendar).receiveResult(jump, Activity.RESULT_OK, shadowOf(jumpScreen).getResultIntent());
		CalendarScreens.loaded(calendar);
		assertEquals(weekText(2), name.getText());
		assertEquals(0, CalendarScreens.entries(calendar).size());
	}

	@Test
	public void openingAnEntryGivesItsScreenItsData()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		// Each entry button opens either the personal-off screen, for the lunch block, or the
		// appointment screen. Either way the screen opens in view mode 0, with the entry's data in
		// that screen's static bAppointments.
		for (ColorButton entry : views(calendar.getWindow().getDecorView(), ColorButton.class))
		{
			entry.performClick();
			Intent opened = shadowOf(calendar).getNextStartedActivity();
			if (opened.getComponent().getClassName().equals(PersonalOffActivity.class.getName()))
			{
				assertEquals(0, opened.getIntExtra("personalOffViewType", -1));
				assertEquals("Lunch", PersonalOffActivity.bAppointments.getStrServiceName());
			}
			else
			{
				assertEquals(0, opened.getIntExtra("appointmentViewType", -1));
				assertEquals(0, opened.getIntExtra("btnEditSeries", -1));
				String customer = AppointmentViewActivity.bAppointments.getStrCustomerName();
				assertTrue(customer, customer.equals("Julia Marsh") || customer.equals("Peter Nolan"));
			}
		}
		// Add offers a choice, and item 0 starts a new appointment in view mode 1.
		calendar.findViewById(R.id.btnSetViewAdd).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent fresh = shadowOf(calendar).getNextStartedActivity();
		assertEquals(AppointmentViewActivity.class.getName(), fresh.getComponent().getClassName());
		assertEquals(1, fresh.getIntExtra("appointmentViewType", -1));
	}

	@Test
	public void businessWithOneCalendarAndTheListView()
	{
		// Mark's business has one calendar, 201, with one entry this week.
		AnCal calendar = CalendarScreens.openCalendar("mark", "mark123", 1, 0);
		assertEquals(201, CommonFunctions.gCalendarID);
		assertEquals(1, CalendarScreens.entries(calendar).size());
		calendar.findViewById(R.id.btnSetViewList).performClick();
		CalendarScreens.loaded(calendar);
		// The week's days as rows, today's haircut at one under today.
		ExpandableListView list = views(calendar.findViewById(R.id.llayAgendaData), ExpandableListView.class).get(0);
		shadowOf(list).populateItems();
		String today = CommonFunctions.convertDateToString("MM/dd/yyyy", new java.util.Date());
		assertTrue(screenText(list), screenText(list).matches("(?s)Mon\n.*" + today + "\n[^/]*01:00 PM\nHaircut\n.*"));
	}

	@Test
	public void theMenuAndLogout()
	{
		AnCal calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		RoboMenu menu = new RoboMenu(calendar);
		// The menu is created first, then gPendingApp changes before prepare, showing that prepare
		// refreshes the Requests title.
		calendar.onCreateOptionsMenu(menu);
		// The requests screen changes the count while the menu exists.
		CommonFunctions.gPendingApp = 2;
		calendar.onPrepareOptionsMenu(menu);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		assertEquals("[Calendar, Customers, Checkout, Requests(2), Import Contacts, Logout]", titles.toString());
		// Item id 4 opens the requests, and id 6 logs out.
		calendar.onOptionsItemSelected(menu.findItem(4));
		assertEquals(PendingAppointmentsActivity.class.getName(),
				shadowOf(calendar).getNextStartedActivity().getComponent().getClassName());

		calendar.onOptionsItemSelected(menu.findItem(6));
		Intent login = shadowOf(calendar).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Logout clears the logged-in user and the calendar list.
		assertEquals(0, CommonFunctions.gLoggedInUserID);
		assertEquals(null, CommonFunctions.gCalList);
		// A screen opened after logout sends the user to log in.
		AnCal behind = open(AnCal.class, new Intent());
		assertEquals(LoginActivity.class.getName(), shadowOf(behind).getNextStartedActivity().getComponent().getClassName());
	}
}
