/*
 * Runs the main calendar screen, keeping the shown date and view kind in the shared
 * CommonFunctions fields. Every button that changes them ends in LoadView. LoadView checks the
 * network and titles the date button from the view's start date. It then fetches the view's data
 * on a worker thread and posts the result back through mHandler, where the view's frameLayout
 * replaces whatever llayAgendaData held. Editing or adding an entry hands it to the next screen
 * through a static field and starts that screen for a result; any result coming back reloads the
 * view while a user is logged in.
 */
package pl.alsavia.vetch.ancal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evmerex.beans.BookedAppointments;
import com.evmerex.calendar.AppointmentViewActivity;
import com.evmerex.calendar.JumpActivity;
import com.evmerex.calendar.MultipleAppointments;
import com.evmerex.calendar.PersonalOffActivity;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.login.CalendarListActivity;
import com.evmerex.login.R;

import java.util.Calendar;
import java.util.Date;

import pl.alsavia.vetch.ancal.agenda.AgendaView;
import pl.alsavia.vetch.ancal.agenda.AgendaViewDay;
import pl.alsavia.vetch.ancal.agenda.AgendaViewWeek;
import pl.alsavia.vetch.ancal.agenda.AgendaViewWeekNew;

/**
 * The calendar, the app's main screen: the day or the week of CommonFunctions.dateToday for the
 * chosen calendar, with its appointments and personal time off.
 */
public class AnCal extends CommonActivity
{
	/** The height of one hour in the day and week views. */
	public static int rowHeight = 60;
	/**
	 * The codes are passed to startActivityForResult, but onActivityResult reloads the same way
	 * whatever code comes back.
	 */
	private static final int REQUEST_ENTRY = 1, REQUEST_JUMP = 2, REQUEST_CALENDAR = 3;
	/** Views by CommonFunctions.calendarView: 1 the day, 2 the week grid, 3 the week list. */
	private AgendaView[] views;
	public ImageView imgCalBackGround;
	/**
	 * The container each load empties and refills with the current view's frameLayout.
	 */
	private LinearLayout llayAgendaData;
	private Button btnSelectViewItemName;

	/**
	 * Made while the activity is built on the UI thread, so whatever the load thread posts here
	 * runs on the UI thread.
	 */
	public Handler mHandler = new Handler();
	/** Loads and shows the current view; posted by a view that changed the date or the view. */
	public Runnable handleDelays = new Runnable()
	{
		public void run()
		{
			LoadView();
		}
	};

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.agenda);
		SetActivityIcon();
		imgCalBackGround = (ImageView) findViewById(R.id.imgCalBack);
		llayAgendaData = (LinearLayout) findViewById(R.id.llayAgendaData);
		btnSelectViewItemName = (Button) findViewById(R.id.btnSelectViewItemName);
		// Index 0 is left null so that the array index equals the CommonFunctions.calendarView
		// number.
		views = new AgendaView[] { null, new AgendaViewDay(this), new AgendaViewWeekNew(this), new AgendaViewWeek(this) };
		// dateToday is shared and static, so a date chosen earlier is kept; it is only set when
		// nothing has set it yet.
		if (CommonFunctions.dateToday == null)
			CommonFunctions.dateToday = new Date();
		// A stored value of 1 becomes 2, so the screen always opens on the week grid, never on the
		// day; the day is reached by its button or SetAgendaView.
		if (CommonFunctions.calendarView == 1)
			CommonFunctions.calendarView = 2;

		findViewById(R.id.btnSelectViewItemPrev).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// In the day view Prev moves one day; in both week views it moves a whole week.
				MoveDays(CommonFunctions.calendarView == 1 ? -1 : -7);
			}
		});
		findViewById(R.id.btnSelectViewItemNext).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				MoveDays(CommonFunctions.calendarView == 1 ? 1 : 7);
			}
		});
		findViewById(R.id.btnSelectViewItemToday).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Today resets to the current moment and reloads whichever view is selected.
				CommonFunctions.dateToday = new Date();
				LoadView();
			}
		});
		btnSelectViewItemName.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Another calendar of the business can be chosen when there is more than one.
				if (CommonFunctions.gCalList != null && CommonFunctions.gCalList.size() > 1)
				{
					Intent intent = new Intent(AnCal.this, CalendarListActivity.class);
					intent.putExtra("IsChangeCal", true);
					startActivityForResult(intent, REQUEST_CALENDAR);
				}
			}
		});
		// Slot 0 is a placeholder so each loop index is the view number that changeView receives.
		int[] viewButtons = { 0, R.id.btnSetViewDay, R.id.btnSetViewWeek, R.id.btnSetViewList };
		for (int i = 1; i < viewButtons.length; i++)
		{
			// A final copy of the loop index, because the listener outlives the loop.
			final int iView = i;
			findViewById(viewButtons[i]).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					changeView(iView);
				}
			});
		}
		findViewById(R.id.btnSetViewSearch).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivityForResult(new Intent(AnCal.this, JumpActivity.class), REQUEST_JUMP);
			}
		});
		findViewById(R.id.btnSetViewAdd).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				AlertDialog.Builder alertbox = new AlertDialog.Builder(AnCal.this);
				alertbox.setItems(R.array.appNewOptions, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						NewEntry(which);
					}
				});
				alertbox.show();
			}
		});
		// With no logged-in user (ID 0) nothing is fetched, and the agenda area stays empty.
		if (CommonFunctions.gLoggedInUserID != 0)
			LoadView();
	}

	@Override
	protected void restoreStateFromFreeze()
	{
	}

	/**
	 * Returns the width unchanged; the day view subtracts the hour column from this to size its
	 * entries.
	 */
	public int GetWidthForCal(int iWidth)
	{
		return iWidth;
	}

	/**
	 * Gives the current moment, not CommonFunctions.dateToday.
	 */
	public Calendar getDateToday()
	{
		return Calendar.getInstance();
	}

	/** Moves to the given day; view type 2 is the day view, any other the week. */
	public void SetAgendaView(int iViewType, Calendar day)
	{
		// Only the shared date and view number change; nothing is shown until LoadView next runs.
		CommonFunctions.dateToday = day.getTime();
		CommonFunctions.calendarView = (iViewType == 2) ? 1 : 2;
	}

	/** Shows view 1 (the day), 2 (the week grid) or 3 (the week list), and loads it. */
	public void changeView(int iView)
	{
		CommonFunctions.calendarView = iView;
		// The background image is made visible again on every switch of view.
		imgCalBackGround.setVisibility(View.VISIBLE);
		LoadView();
	}

	private void MoveDays(int iDays)
	{
		// Calendar.add carries across month and year ends: 29 December plus 7 days gives 5
		// January.
		Calendar calDate = Calendar.getInstance();
		calDate.setTime(CommonFunctions.dateToday);
		calDate.add(Calendar.DAY_OF_YEAR, iDays);
		CommonFunctions.dateToday = calDate.getTime();
		LoadView();
	}

	/** Opens an appointment, or a block of personal time off, for editing. */
	public void editAppointments(final BookedAppointments bAppointments)
	{
		// A rule ID of 0 marks an entry outside any series, opened directly as a single entry
		// (mode 0).
		if (bAppointments.getLngRuleID() == 0)
		{
			OpenEntry(bAppointments, 0);
			return;
		}
		// An entry of a series is edited alone or with the whole series.
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setItems(R.array.appEditOptions, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Item 0 of appEditOptions opens just this entry (mode 2); any other item opens
				// the whole series (mode 1).
				OpenEntry(bAppointments, which == 0 ? 2 : 1);
			}
		});
		alertbox.show();
	}

	/** iEditSeries: 0 a single entry, 1 the whole series, 2 one entry of a series. */
	private void OpenEntry(BookedAppointments bAppointments, int iEditSeries)
	{
		Intent intent;
		// Personal time off and appointments open in different screens. The entry reaches them
		// through their static bAppointments field, which must be set before the screen starts.
		if (bAppointments.getSrtStatus() == CommonFunctions.AppointmentStatus.PersonalOff)
		{
			PersonalOffActivity.bAppointments = bAppointments;
			intent = new Intent(this, PersonalOffActivity.class);
			intent.putExtra("personalOffViewType", 0);
		}
		else
		{
			AppointmentViewActivity.bAppointments = bAppointments;
			intent = new Intent(this, AppointmentViewActivity.class);
			intent.putExtra("appointmentViewType", 0);
		}
		intent.putExtra("btnEditSeries", iEditSeries);
		startActivityForResult(intent, REQUEST_ENTRY);
	}

	/** The items of appNewOptions: a new appointment, several services, or personal time off. */
	private void NewEntry(int iOption)
	{
		// A new entry has none of an entry opened before.
		AppointmentViewActivity.bAppointments = null;
		PersonalOffActivity.bAppointments = null;
		Intent intent;
		// Option numbers are positions in appNewOptions, shared by the add button's dialog and the
		// context menu, whose item IDs are those same positions.
		if (iOption == 0)
		{
			intent = new Intent(this, AppointmentViewActivity.class);
			intent.putExtra("appointmentViewType", 1);
		}
		else if (iOption == 1)
		{
			intent = new Intent(this, MultipleAppointments.class);
			intent.putExtra("IsFromApp", false);
		}
		else
		{
			intent = new Intent(this, PersonalOffActivity.class);
			intent.putExtra("personalOffViewType", 1);
		}
		intent.putExtra("btnEditSeries", 0);
		startActivityForResult(intent, REQUEST_ENTRY);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// A day of the week list: the new entry starts on that day.
		if (menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo)
		{
			// The group position is the day's index from Monday. Long-pressing group 2 sets
			// dateToday to that week's Wednesday, even if the menu is then dismissed.
			Calendar calDay = views[1].GetViewStartDate();
			calDay.add(Calendar.DAY_OF_YEAR, ExpandableListView.getPackedPositionGroup(
					((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition));
			CommonFunctions.dateToday = calDay.getTime();
		}
		// Each item's ID is its index, so onContextItemSelected can pass it straight to NewEntry.
		String[] options = getResources().getStringArray(R.array.appNewOptions);
		for (int i = 0; i < options.length; i++)
			menu.add(0, i, i, options[i]);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		NewEntry(item.getItemId());
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Whatever screen returns, and whether it saved or was cancelled, the current view is
		// fetched again.
		if (CommonFunctions.gLoggedInUserID != 0)
			LoadView();
	}

	/** Loads the current view's data on a worker thread, then shows it. */
	private void LoadView()
	{
		// Without a network, a dialog offers to retry, and a retry runs handleDelays, which calls
		// LoadView again.
		if (!checkNetworkRechability())
		{
			RetryDialog(getResources().getString(R.string.msg_connection), handleDelays);
			return;
		}
		// calendarView must be 1 to 3; slot 0 of views is null.
		final AgendaView view = views[CommonFunctions.calendarView];
		SetActivityTitle(CommonFunctions.gCalendarTitle == null ? "" : CommonFunctions.gCalendarTitle);
		Calendar calStart = view.GetViewStartDate();
		// The day view's button shows weekday and date; the week views show Monday to Sunday, the
		// start date plus 6 days.
		if (view.GetViewType() == 2)
			btnSelectViewItemName.setText(CommonFunctions.convertDateToString("EEE " + CommonFunctions.dateFormatter,
					CommonFunctions.dateToday));
		else
		{
			String sStart = CommonFunctions.convertDateToString(CommonFunctions.dateFormatter, calStart.getTime());
			// Safe to move calStart forward because GetViewStartDate hands out a new Calendar on
			// every call.
			calStart.add(Calendar.DAY_OF_YEAR, 6);
			btnSelectViewItemName.setText(sStart + " - "
					+ CommonFunctions.convertDateToString(CommonFunctions.dateFormatter, calStart.getTime()));
		}
		// The network calls run off the UI thread; only their outcome is posted back to it through
		// mHandler.
		new Thread()
		{
			public void run()
			{
				final String sReply = view.getBusinessTime();
				mHandler.post(new Runnable()
				{
					public void run()
					{
						// Any reply containing the unresolved-host marker counts as a failure and
						// offers a retry; any other reply means the view's data was stored.
						if (sReply.contains(CollectionList.HOST_UNRESOLVED))
							RetryDialog(getResources().getString(R.string.msg_connectivity), handleDelays);
						else
						{
							// The same frameLayout is reused on every load, so it must be removed
							// from its previous parent before it is added again.
							llayAgendaData.removeAllViews();
							llayAgendaData.addView(view.frameLayout);
							view.Rebuild();
							// Built again once laid out, so that the view can scroll to its first entry.
							llayAgendaData.post(new Runnable()
							{
								public void run()
								{
									view.RebuildViewAppointments();
								}
							});
						}
					}
				});
			}
		}.start();
	}

}
