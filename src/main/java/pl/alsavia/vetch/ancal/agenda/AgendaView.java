/*
 * Base of the calendar's views. The constructor builds a frame holding a vertical llayParent, and
 * AnCal places that frame on screen. A subclass loads its data in getBusinessTime on a worker
 * thread, then fills llayParent in Rebuild and RebuildViewAppointments on the UI thread.
 * GetViewStartDate gives every view the same Monday-based week.
 */
package pl.alsavia.vetch.ancal.agenda;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evmerex.common.CommonFunctions;

import java.util.Calendar;

import pl.alsavia.vetch.ancal.AnCal;

/**
 * One way of showing the calendar. AnCal shows frameLayout, which holds llayParent; relativeLayout
 * is free for a view to place where it draws its entries.
 */
public abstract class AgendaView
{
	public AnCal main;
	public LinearLayout llayParent;
	public FrameLayout frameLayout;
	public RelativeLayout relativeLayout;
	public RelativeLayout.LayoutParams rlParent;

	public AgendaView(AnCal main)
	{
		this.main = main;
		frameLayout = new FrameLayout(main);
		llayParent = new LinearLayout(main);
		llayParent.setOrientation(LinearLayout.VERTICAL);
		frameLayout.addView(llayParent);
		relativeLayout = new RelativeLayout(main);
		// Fill-parent layout parameters, built once for subclasses to reuse.
		rlParent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
	}

	/** 2 for a day, 3 for a week. */
	public abstract int GetViewType();

	/** Builds the view from the data getBusinessTime loaded; runs on the UI thread. */
	public abstract void Rebuild();

	public abstract void RebuildViewAppointments();

	public abstract void UpdateTimeFormat();

	/** Loads the view's data on a worker thread; "Host is unresolved" when the call failed. */
	public abstract String getBusinessTime();

	/** The Monday of the week of CommonFunctions.dateToday. */
	public Calendar GetViewStartDate()
	{
		Calendar calStart = Calendar.getInstance();
		calStart.setTime(CommonFunctions.dateToday);
		// DAY_OF_WEEK counts Sunday as 1 and Monday as 2, so iDay is the number of days since
		// Monday: a Wednesday (4) gives 2.
		int iDay = calStart.get(Calendar.DAY_OF_WEEK) - 2;
		// Sunday gives -1 and is taken as the sixth day after Monday, so it belongs to the week
		// that began six days earlier.
		if (iDay < 0)
			iDay = 6;
		calStart.add(Calendar.DAY_OF_YEAR, -iDay);
		// A new Calendar on each call, so callers may move it without changing the shared date.
		return calStart;
	}
}
