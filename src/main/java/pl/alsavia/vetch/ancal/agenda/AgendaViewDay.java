/*
 * Shows one day as a scrollable grid of quarter-hour rows, with entry buttons laid over it.
 * getBusinessTime runs on a worker thread: it fetches the business hours and then that day's
 * bookings, which it keeps in bookedAppointments. RebuildViewAppointments then builds the rows
 * from the business start and end times and places each booking by its start and length. Bookings
 * with the same start split the row's width between them.
 */
package pl.alsavia.vetch.ancal.agenda;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evmerex.beans.BookedAppointments;
import com.evmerex.common.CollectionList;
import com.evmerex.common.ColorButton;
import com.evmerex.common.CommonFunctions;
import com.evmerex.parsers.BookedAppointmentParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pl.alsavia.vetch.ancal.AnCal;
import pl.alsavia.vetch.ancal.views.ViewWeekDayItem;

/**
 * The single day of CommonFunctions.dateToday, in rows of 15 minutes from the business's start
 * time to its end time; each entry sits at its start and is as tall as its duration.
 */
public class AgendaViewDay extends AgendaView
{
	private static final String METHOD_NAME_BOOKED_APPOINTMENTS = "GetBookedAppointments";
	/**
	 * Replaced, never merged, by each successful fetch; it stays empty until the first fetch
	 * succeeds.
	 */
	private List<BookedAppointments> bookedAppointments = new ArrayList<BookedAppointments>();

	public AgendaViewDay(AnCal main)
	{
		super(main);
	}

	@Override
	public int GetViewType()
	{
		return 2;
	}

	@Override
	public String getBusinessTime()
	{
		// The hours are fetched first; if that call fails, the bookings are not requested at all.
		String sReturn = CollectionList.getCalHours(main, 0);
		if (sReturn.equals(CollectionList.HOST_UNRESOLVED))
			return sReturn;
		// FromDate and ToDate are the same day, so only that day's bookings come back.
		String sDay = CommonFunctions.convertDateToString(CommonFunctions.wsDateFormatter, CommonFunctions.dateToday);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
		params.add(new BasicNameValuePair("BusinessID", String.valueOf(CommonFunctions.gBusinessID)));
		params.add(new BasicNameValuePair("CalendarID", String.valueOf(CommonFunctions.gCalendarID)));
		params.add(new BasicNameValuePair("FromDate", sDay));
		params.add(new BasicNameValuePair("ToDate", sDay));
		sReturn = CollectionList.CallWebService(METHOD_NAME_BOOKED_APPOINTMENTS, params);
		if (sReturn.equals(CollectionList.HOST_UNRESOLVED))
			return sReturn;
		// Reached only after both calls succeed; the empty string tells LoadView to build the
		// view.
		bookedAppointments = new BookedAppointmentParser(sReturn).parse();
		return "";
	}

	@Override
	public void Rebuild()
	{
		RebuildViewAppointments();
	}

	@Override
	public void RebuildViewAppointments()
	{
		llayParent.removeAllViews();
		relativeLayout.removeAllViews();
		// relativeLayout is reused across rebuilds and may still sit in the previous frame; a view
		// may have only one parent, so it is detached first.
		if (relativeLayout.getParent() != null)
			((FrameLayout) relativeLayout.getParent()).removeView(relativeLayout);
		// With rowHeight 60, each quarter-hour row is 15 pixels tall.
		int iSlotHeight = AnCal.rowHeight / 4;
		int iTimeWidth = ViewWeekDayItem.GetSpaceWidthTime(new Paint(), main.prefs.b24HourMode);
		// Entries take the screen width less the hour column.
		int iWidth = main.GetWidthForCal(main.getWindowManager().getDefaultDisplay().getWidth()) - iTimeWidth;

		// One row for each quarter hour of the business day, the full hours labelled.
		LinearLayout llaySlots = new LinearLayout(main);
		llaySlots.setOrientation(LinearLayout.VERTICAL);
		Calendar calSlot = Calendar.getInstance();
		calSlot.setTime(CommonFunctions.dateBusinessStartTime);
		// The number of whole quarter hours between the business start and end. From 9:00 to 17:00
		// this gives 32 rows; a trailing part of a quarter is dropped.
		int iSlots = (int) ((CommonFunctions.dateBusinessEndTime.getTime() - calSlot.getTimeInMillis()) / (15 * 60 * 1000));
		for (int i = 0; i < iSlots; i++)
		{
			TextView txtSlot = new TextView(main);
			txtSlot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, iSlotHeight));
			// Rows alternate colour by hour: the four rows of an even hour are white, those of an
			// odd hour light grey.
			txtSlot.setBackgroundColor(calSlot.get(Calendar.HOUR_OF_DAY) % 2 == 0 ? Color.WHITE : Color.rgb(240, 240, 240));
			txtSlot.setTextColor(Color.DKGRAY);
			txtSlot.setTextSize(10);
			// Only rows at a full hour carry a label, in the clock format the device uses.
			if (calSlot.get(Calendar.MINUTE) == 0)
				txtSlot.setText(CommonFunctions.convertDateToString(main.prefs.b24HourMode ? "HH:mm" : "hh:mm a", calSlot.getTime()));
			llaySlots.addView(txtSlot);
			calSlot.add(Calendar.MINUTE, 15);
		}

		for (final BookedAppointments bAppointments : bookedAppointments)
		{
			// The start offset is divided by 15 and scaled to the row height: an offset of 60
			// gives 4 rows, or 60 pixels.
			int iTop = (int) (CommonFunctions.getOffSetButton(bAppointments.getStrStartTime()) / 15 * iSlotHeight);
			int iHeight = (int) (CommonFunctions.getAppointmentHeight(bAppointments.getStrStartTime(),
					bAppointments.getStrEndTime()) * iSlotHeight);
			// Entries that share a start share the width, side by side, as in the week view.
			int iShare = 0, iPlace = 0;
			for (BookedAppointments other : bookedAppointments)
				if (other.getStrStartTime().equals(bAppointments.getStrStartTime()))
				{
					if (other == bAppointments)
						iPlace = iShare;
					iShare++;
				}
			// Three bookings starting at 10:00 each get a third of the width.
			int iButtonWidth = iWidth / iShare;
			ColorButton btnAppointment = new ColorButton(main, null, android.R.attr.buttonStyleSmall, bAppointments,
					iButtonWidth, iHeight, GetViewType());
			RelativeLayout.LayoutParams rlButton = new RelativeLayout.LayoutParams(iButtonWidth, iHeight);
			// The second of the three sits one third-width to the right of the hour column.
			rlButton.leftMargin = iTimeWidth + iButtonWidth * iPlace;
			rlButton.topMargin = iTop;
			btnAppointment.setLayoutParams(rlButton);
			btnAppointment.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					main.editAppointments(bAppointments);
				}
			});
			relativeLayout.addView(btnAppointment);
		}

		// The rows and the entry layer are stacked in one frame so that they scroll together.
		FrameLayout frameDay = new FrameLayout(main);
		frameDay.addView(llaySlots);
		frameDay.addView(relativeLayout);
		ScrollView scrollDay = new ScrollView(main);
		scrollDay.addView(frameDay);
		llayParent.addView(scrollDay);
	}

	@Override
	public void UpdateTimeFormat()
	{
		// A change of clock format rebuilds the whole day, relabelling the rows.
		RebuildViewAppointments();
	}
}
