package pl.alsavia.vetch.ancal;

import static com.evmerex.StandIn.chooseInDialog;
import static com.evmerex.StandIn.forgetStarted;
import static com.evmerex.StandIn.loggedIn;
import static com.evmerex.StandIn.nextScreen;
import static com.evmerex.StandIn.open;
import static com.evmerex.StandIn.views;
import static com.evmerex.StandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evmerex.calendar.AppointmentViewActivity;
import com.evmerex.calendar.PersonalOffActivity;
import com.evmerex.common.ColorButton;
import com.evmerex.login.CalendarListActivity;
import com.evmerex.login.R;

import java.util.ArrayList;
import java.util.List;

/** The calendar screen as the tests reach and read it. */
public class CalendarScreens
{
	/** Logs in and picks the calendar at the given row of the calendar choice. */
	public static AnCal openCalendar(String user, String password, int business, int row)
	{
		CalendarListActivity calendars = open(CalendarListActivity.class, loggedIn(user, password, business));
		ListView list = (ListView) calendars.findViewById(R.id.lstCalendar);
		waitUntil(() -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		Intent next = nextScreen(calendars);
		assertEquals(AnCal.class.getName(), next.getComponent().getClassName());
		return loaded(open(AnCal.class, next));
	}

	public static AnCal loaded(AnCal calendar)
	{
		waitUntil(() -> calendar.getServerData == null);
		return calendar;
	}

	/** The id of each entry the screen shows, as opening it tells, and where it sits. */
	public static List<String> entries(AnCal calendar)
	{
		List<String> entries = new ArrayList<>();
		for (ColorButton entry : views(calendar.getWindow().getDecorView(), ColorButton.class))
		{
			AppointmentViewActivity.bAppointments = PersonalOffActivity.bAppointments = null;
			forgetStarted(calendar);
			assertTrue(entry.performClick());
			// An entry of a series asks first whether to open it alone.
			if (shadowOf(calendar).peekNextStartedActivity() == null)
				chooseInDialog("Edit this occurrence");
			Intent opened = shadowOf(calendar).getNextStartedActivity();
			long id = (opened.getComponent().getClassName().equals(PersonalOffActivity.class.getName())
					? PersonalOffActivity.bAppointments : AppointmentViewActivity.bAppointments).getLngAppointmentID();
			RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) entry.getLayoutParams();
			entries.add(id + "@" + place.leftMargin + "," + place.topMargin + "+" + place.height);
		}
		return entries;
	}
}
