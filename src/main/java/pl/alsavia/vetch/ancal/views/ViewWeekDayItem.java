/*
 * Base for one day of a week view. It holds the day's date and whether it also draws the hour
 * column, which is as wide as GetSpaceWidthTime measures. Subclasses draw the day itself.
 */
package pl.alsavia.vetch.ancal.views;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;

/** One day of a week view; the first day of a week also carries the column of hours. */
public class ViewWeekDayItem extends View
{
	protected int iTimeMargin = 0;
	protected boolean b24HourMode = false;
	protected final Calendar calDate = Calendar.getInstance();

	public ViewWeekDayItem(Context context)
	{
		super(context);
	}

	/** The width of the column of hours. */
	public static int GetSpaceWidthTime(Paint pt, boolean b24HourMode)
	{
		// The width of a sample time in the given paint, plus 6 pixels.
		return (int) pt.measureText(b24HourMode ? "00:00" : "00 AM") + 6;
	}

	public void SetTimeMargin(int iTimeMargin, boolean b24HourMode)
	{
		this.iTimeMargin = iTimeMargin;
		this.b24HourMode = b24HourMode;
	}

	public void SetSize(int iWidth, int iHeight)
	{
		setLayoutParams(new LinearLayout.LayoutParams(iWidth, iHeight));
	}

	public Calendar GetDate()
	{
		// Gives the item's own Calendar, not a copy, so changing it changes the item's date.
		return calDate;
	}
}
