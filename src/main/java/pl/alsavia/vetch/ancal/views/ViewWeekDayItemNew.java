/*
 * Draws one cell of the week grid. A header cell shows the weekday and date, is coloured when it
 * is today, and reports taps to the registered OnItemClick. A body cell draws 24 hour lines, with
 * the hours before fStartHour and after fEndHour shaded. The first column also labels each hour at
 * its left, within iTimeMargin.
 */
package pl.alsavia.vetch.ancal.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.evmerex.common.CommonFunctions;
import com.evmerex.login.R;

import java.util.Calendar;

import pl.alsavia.vetch.ancal.AnCal;

/**
 * A day of the week grid: either its header (day name and date, today marked; a tap opens the
 * day) or its column of hours, with the hours outside sHour to eHour shaded as closed.
 */
public class ViewWeekDayItemNew extends ViewWeekDayItem
{
	public interface OnItemClick
	{
		void OnClick(ViewWeekDayItemNew item);
	}

	private final boolean bHeader;
	private final float fStartHour, fEndHour;
	private boolean bToday = false;
	private OnItemClick itemClick = null;
	private final Paint pt = new Paint();

	public ViewWeekDayItemNew(AnCal main, int iHeaderHeight, boolean bHeader, float sHour, float eHour)
	{
		super(main);
		this.bHeader = bHeader;
		fStartHour = sHour;
		fEndHour = eHour;
		pt.setAntiAlias(true);
		if (bHeader)
		{
			// Only header cells react to taps, and only once SetItemClick has set a listener.
			setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (itemClick != null)
						itemClick.OnClick(ViewWeekDayItemNew.this);
				}
			});
		}
	}

	public void SetItemClick(OnItemClick itemClick)
	{
		this.itemClick = itemClick;
	}

	/** Two lines of text: the day name and the date. */
	public static int GetSpaceHeightHeader(Paint pt)
	{
		// Two text lines with 3 pixels above each line and 4 pixels left below.
		return (int) (pt.getTextSize() * 2) + 10;
	}

	public void SetDate(Calendar day, Calendar today)
	{
		// Copies the time, so later changes to day do not move this cell.
		calDate.setTimeInMillis(day.getTimeInMillis());
		// Compares year and day of the year, so the time of day does not matter.
		bToday = day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
		// Asks for a redraw, which shows the new date and today colouring.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int iWidth = getWidth(), iHeight = getHeight();
		float fText = pt.getTextSize();
		pt.setStyle(Paint.Style.FILL);
		if (bHeader)
		{
			canvas.drawColor(getResources().getColor(bToday ? R.color.colorOrange : R.color.colorLightBrown));
			pt.setColor(bToday ? Color.WHITE : Color.BLACK);
			canvas.drawText(CommonFunctions.convertDateToString("EEE", calDate.getTime()), iTimeMargin + 3, fText + 3, pt);
			canvas.drawText(CommonFunctions.convertDateToString("MM/dd", calDate.getTime()), iTimeMargin + 3, fText * 2 + 6, pt);
			return;
		}
		// The hours on the pitch and offset that AgendaViewWeekNew places the entries with.
		float fHourHeight = (AnCal.rowHeight * 24 - 5) / 24f, fTop = 8;
		canvas.drawColor(Color.WHITE);
		pt.setColor(Color.LTGRAY);
		// The closed time before opening: with a start hour of 9, rows 0 to about 546 pixels are
		// shaded.
		canvas.drawRect(iTimeMargin, 0, iWidth, fStartHour * fHourHeight + fTop, pt);
		canvas.drawRect(iTimeMargin, fEndHour * fHourHeight + fTop, iWidth, iHeight, pt);
		pt.setColor(Color.GRAY);
		canvas.drawLine(iTimeMargin, 0, iTimeMargin, iHeight, pt);
		Calendar calHour = Calendar.getInstance();
		for (int iHour = 0; iHour < 24; iHour++)
		{
			canvas.drawLine(iTimeMargin, iHour * fHourHeight + fTop, iWidth, iHour * fHourHeight + fTop, pt);
			// Only a cell with a time margin, the first of the week, writes hour labels.
			if (iTimeMargin > 0)
			{
				// Only the hour is set; the format prints the minutes as a literal 00, or leaves
				// them out.
				calHour.set(Calendar.HOUR_OF_DAY, iHour);
				canvas.drawText(CommonFunctions.convertDateToString(b24HourMode ? "HH:00" : "hh a", calHour.getTime()),
						2, iHour * fHourHeight + fTop + fText, pt);
			}
		}
	}
}
