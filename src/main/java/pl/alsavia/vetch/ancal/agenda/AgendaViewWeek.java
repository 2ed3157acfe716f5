/*
 * Shows a Monday-to-Sunday week of booked appointments as an expandable list with one group per
 * weekday. getBusinessTime works out the current week from CommonFunctions.dateToday, posts that
 * range to a web service and keeps the parsed result in bookedAppointments. Rebuild then puts a
 * fresh list into the parent layout and expands all seven groups when that result is non-null. The
 * inner adapter sorts appointments into the shared appointments array one day at a time;
 * getChildrenCount fills a row, and getChildView and the child click listener read it. Tapping a
 * group header, or calling OnDayItemClick, switches the host to view type 2 for that day.
 */
package pl.alsavia.vetch.ancal.agenda;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmerex.beans.BookedAppointments;
import com.evmerex.common.CommonFunctions;
import com.evmerex.login.R;
import com.evmerex.parsers.BookedAppointmentParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import pl.alsavia.vetch.ancal.AnCal;
import pl.alsavia.vetch.ancal.views.ViewWeekDayItem;

public class AgendaViewWeek extends AgendaView{
	  protected LinearLayout llayParentWeek = null;	  
	  /**
	   * Set by initWeekDates to the Monday and the Sunday of the week that contains
	   * CommonFunctions.dateToday.
	   */
	  private Calendar calViewWeekStartDate,calViewWeekEndDate;
	  private ArrayList<ViewWeekDayItem> vecDayItems;
	  private Paint mpt;
	  /**
	   * Appointments grouped by day, indexed by group position with 0 as Monday and 6 as Sunday; a
	   * row stays null until getChildrenCount fills it.
	   */
	  private BookedAppointments[][] appointments;
	  /**
	   * Stays null until a web call parses successfully; Rebuild expands the groups only when this
	   * is set.
	   */
	  private List<BookedAppointments> bookedAppointments;
	  // Booked Appointments WS call
	  private static final String METHOD_NAME_BOOKED_APPOINTMENTS = "GetBookedAppointments";
	  protected ExpandableListView myExapnadedView;
	  protected ExpandableListAdapter myAdapter;

	public AgendaViewWeek(AnCal parent) {
		super(parent);	
		  vecDayItems = new ArrayList<ViewWeekDayItem>();
		// The week layout fills the parent's width and takes the display height minus a fixed 131
		// pixels.
		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, parent.getWindowManager().getDefaultDisplay().getHeight()-131);
	    mpt = new Paint();
	    llayParentWeek = new LinearLayout(parent);
        llayParentWeek.setPadding(0, 0, 0, 0);
        
        llayParentWeek.setOrientation(LinearLayout.HORIZONTAL);
        llayParentWeek.setLayoutParams(layParams);
	}
	
	
  @Override
	public int GetViewType() {
		return 3;
	}
	@Override
	public void RebuildViewAppointments() {
	  }
	  
	  @Override
	  public void UpdateTimeFormat() {
	    // Worked example: a calendar width of 720 and a time column of 48 give a day width of (720
	    // - 48) / 7 = 96, so the first item gets 144 and each later item gets 96; any remainder
	    // from the integer division is dropped.
	    int iParentWidth = main.GetWidthForCal(main.getWindowManager().getDefaultDisplay().getWidth());
		int iParentHeight = main.getWindowManager().getDefaultDisplay().getHeight();
	    int iDayWidth = 0;
	    int iSpaceWidthTime;
	    ViewWeekDayItem item;
	    iSpaceWidthTime = ViewWeekDayItem.GetSpaceWidthTime(mpt, main.prefs.b24HourMode);
	    // Sizes each day item the list holds.
	    for (int iDay = 0; iDay < vecDayItems.size(); iDay++) {
	      item = vecDayItems.get(iDay);
	      int iWidth;
	      if (iDay == 0) {
	        item.SetTimeMargin(iSpaceWidthTime, main.prefs.b24HourMode);
	        // The day width is set only on the first pass, and every later item reuses it.
	        iDayWidth = (iParentWidth - iSpaceWidthTime) / 7;
	        // the first day also carries the time column
	        iWidth = iDayWidth + iSpaceWidthTime;
	      } else {
	        iWidth = iDayWidth;
	      }
	      item.SetSize(iWidth, iParentHeight);
	    }
	  }
  @Override
	public String getBusinessTime() {
		// Must run first, because the FromDate and ToDate parameters are read from the calendars
		// it sets.
		initWeekDates();
	    // Seven new null rows, so the adapter rebuilds every day's group from the newly fetched
	    // list.
	    appointments = new BookedAppointments[7][];
		 HttpPost	wsAppointmentsPost = new HttpPost(CommonFunctions.wsURL + "/" + METHOD_NAME_BOOKED_APPOINTMENTS);
		 List<NameValuePair> appointmentParams = new ArrayList<NameValuePair>();
		 appointmentParams.add(new BasicNameValuePair("LoggedInUserID",String.valueOf(CommonFunctions.gLoggedInUserID)));
		 appointmentParams.add(new BasicNameValuePair("BusinessID",String.valueOf(CommonFunctions.gBusinessID)));
		 appointmentParams.add(new BasicNameValuePair("CalendarID",String.valueOf(CommonFunctions.gCalendarID)));
		 appointmentParams.add(new BasicNameValuePair("FromDate",CommonFunctions.convertDateToString("yyyy-MM-dd",calViewWeekStartDate.getTime())));
		 appointmentParams.add(new BasicNameValuePair("ToDate",CommonFunctions.convertDateToString("yyyy-MM-dd",calViewWeekEndDate.getTime())));
		 appointmentParams.add(new BasicNameValuePair("Device", "Android"));
		 appointmentParams.add(new BasicNameValuePair("SecurityCode", "YOUR_SECURITY_CODE"));
		 // Return values: a form-encoding or transport failure gives "Host is unresolved", a
		 // non-200 status or a parse failure gives "false", and success gives "true".
		 try {
			wsAppointmentsPost.setEntity(new UrlEncodedFormEntity(appointmentParams,HTTP.UTF_8));
		} catch (UnsupportedEncodingException e2) {
			CommonFunctions.DoCatchOperation(e2);
			return "Host is unresolved";
		}
		 HttpResponse appointmentsReponse = null;
		 DefaultHttpClient client = new DefaultHttpClient();
		try {
			appointmentsReponse = client.execute(wsAppointmentsPost);
		} catch (ClientProtocolException e2) {
			CommonFunctions.DoCatchOperation(e2);
			return "Host is unresolved";
		} catch (IOException e2) {
			CommonFunctions.DoCatchOperation(e2);
			return "Host is unresolved";
		}
		 try {
			int StatusCode = appointmentsReponse.getStatusLine().getStatusCode();
			// A status other than 200 is thrown as an IOException, so it reaches the same catch as
			// parse errors and the method returns "false".
			if (StatusCode != HttpStatus.SC_OK)
				throw new IOException("WS Call Failed-" + StatusCode + ": AgendaViewWeek -> getBusinessTime()");
				BookedAppointmentParser bParser = new BookedAppointmentParser(EntityUtils.toString(appointmentsReponse.getEntity()));
				bookedAppointments  = bParser.parse();
				return "true";

			}catch (Exception e1) {
				CommonFunctions.DoCatchOperation(e1);
			} finally {
				// Runs on every path after execute, including the "true" return, so the client's
				// connections are always shut down.
				client.getConnectionManager().shutdown();
			}
		 return "false";
	}
	private void initWeekDates() {
		calViewWeekStartDate = Calendar.getInstance();
		calViewWeekEndDate = Calendar.getInstance();
		calViewWeekStartDate.setTime(CommonFunctions.dateToday);
		calViewWeekEndDate.setTime(CommonFunctions.dateToday);		
	    // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting 2 gives the days since
	    // Monday; Sunday gives -1, which is mapped to 6. Example: Wednesday (4) gives 2, so the
	    // start moves back 2 days to Monday and the end moves forward 4 days to Sunday.
	    int iDay = calViewWeekStartDate.get(Calendar.DAY_OF_WEEK) - 2;
	    if (iDay < 0 ) iDay = 6;
	    calViewWeekStartDate.add(Calendar.DAY_OF_MONTH, - iDay);
	    calViewWeekEndDate.add(Calendar.DAY_OF_MONTH, 6 - iDay);
	}
	@Override
	public void Rebuild() {		
		// Both containers are cleared before views are added again, so repeated Rebuild calls do
		// not stack lists.
		llayParentWeek.removeAllViews();
		llayParent.removeAllViews();
		myExapnadedView = null;
		myAdapter = null;
		myExapnadedView = new ExpandableListView(main);
		myAdapter = new MyBaseAdapter();
		myExapnadedView.setFastScrollEnabled(true);
		myExapnadedView.setSmoothScrollbarEnabled(true);
		myExapnadedView.setAdapter(myAdapter);
		myExapnadedView.setDividerHeight(1);
		myExapnadedView.setDivider(main.getResources().getDrawable(R.drawable.line));
		myExapnadedView.setChildDivider(main.getResources().getDrawable(R.drawable.line));
		myExapnadedView.setIndicatorBounds(0, 25);
		myExapnadedView.setChildIndicatorBounds(5, 35);
		myExapnadedView.setGroupIndicator(main.getResources().getDrawable(R.drawable.up));
		myExapnadedView.setBackgroundColor(Color.TRANSPARENT);
		myExapnadedView.setCacheColorHint(Color.TRANSPARENT);
		myExapnadedView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				// Uses the day row that the adapter filled, indexed by child position; returning
				// false leaves the click unconsumed.
				BookedAppointments bAppointments = appointments[groupPosition][childPosition];				
				main.editAppointments(bAppointments);				
					return false;
			}
		});
		// Expanding a group makes the list ask getChildrenCount, which loops over
		// bookedAppointments, so expansion happens only once data exists.
		if (bookedAppointments != null) {
			// Seven matches the number of day labels in the adapter.
			for (int i = 0; i < 7; i++) {
				myExapnadedView.expandGroup(i);
			}
		}
		main.registerForContextMenu(myExapnadedView);
		llayParentWeek.addView(myExapnadedView);
		llayParent.addView(llayParentWeek);
	}
	public void OnDayItemClick(ViewWeekDayItem item) {
	    Calendar calDate = Calendar.getInstance();
	    
	    // The host receives a new Calendar that holds the item's time, not the item's own Calendar
	    // object.
	    calDate.setTimeInMillis(item.GetDate().getTimeInMillis());
	    main.SetAgendaView(2, calDate);    
	  }
	
	public class MyBaseAdapter extends BaseExpandableListAdapter {
		
		/**
		 * The order starts at Monday, matching the row indexes of appointments and the week start
		 * used in getGroupView.
		 */
		private String[] groups = { "Mon", "Tue", "Wed", "Thu", "Fri",
				"Sat", "Sun" };

		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Reads the day row directly, so that row must already have been filled by
			// getChildrenCount.
			return appointments[groupPosition][childPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The id is the child position, which is unique only within its group.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// fills appointments[groupPosition] as a side effect
			if (appointments[groupPosition] == null) {
				getChildrenCount(groupPosition);
			}
			BookedAppointments bAppointments = appointments[groupPosition][childPosition];
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) main
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.childheader, null);
			}
			String strTimeFormat = "hh:mm a";
			TextView txtAppointmentLable = (TextView)v.findViewById(R.id.childAppointmentLable);
			txtAppointmentLable.setText(bAppointments.getStrServiceName());
			txtAppointmentLable.setTypeface(Typeface.DEFAULT, 0);
			TextView txtDayDisplay = (TextView)v.findViewById(R.id.childDayName);
			// The start time string is parsed with wsAppointmentDateFormatter and shown in 12-hour
			// form, so 14:05 becomes 02:05 with the locale's PM marker.
			txtDayDisplay.setText(CommonFunctions.convertDateToString(strTimeFormat, CommonFunctions.convertStringToDate(CommonFunctions.wsAppointmentDateFormatter, bAppointments.getStrStartTime())));
			txtDayDisplay.setTypeface(Typeface.DEFAULT, 0);
			// The label, the time and the whole row all take the colour that
			// CommonFunctions.getColor gives for the appointment's status.
			txtAppointmentLable.setBackgroundColor(CommonFunctions.getColor(bAppointments.getSrtStatus(), 100));
			txtDayDisplay.setBackgroundColor(CommonFunctions.getColor(bAppointments.getSrtStatus(), 100));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					main.getWindowManager().getDefaultDisplay().getWidth()-45, 35);
			txtAppointmentLable.setLayoutParams(params);
			if (CommonFunctions.isTablet(main.getBaseContext())) {
				LinearLayout.LayoutParams params_tablet = new LinearLayout.LayoutParams(
						100, 35);
				txtDayDisplay.setLayoutParams(params_tablet);
				txtDayDisplay.setTextSize(13);
				txtAppointmentLable.setTextSize(13);
			}
			v.setBackgroundColor(CommonFunctions.getColor(bAppointments.getSrtStatus(), 100));
			return v;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int childPos = 0;
			for (BookedAppointments bookAppointments : bookedAppointments) {
				// Date.getDay counts from Sunday = 0 to Saturday = 6, so Sunday belongs to group 6
				// and every other day belongs to group getDay - 1. Example: Friday (5) falls into
				// group 4. Only the weekday is compared, not the calendar date.
				if (groupPosition == 6) {
					if (CommonFunctions.convertStringToDate(CommonFunctions.wsAppointmentDateFormatter,bookAppointments.getStrStartTime()).getDay() == 0)
						childPos++;	
				} else if ((CommonFunctions.convertStringToDate(CommonFunctions.wsAppointmentDateFormatter,bookAppointments.getStrStartTime()).getDay()-1) == groupPosition )
					childPos++;				
			}
			// Two passes are used: the first counts the matches, then an array of exactly that
			// size is created and filled by the second. Calling this again rebuilds the row from
			// scratch.
			appointments[groupPosition] = new BookedAppointments[childPos];
			childPos = 0;
			for (BookedAppointments bookAppointments : bookedAppointments) {
				if (groupPosition == 6) {
					if (CommonFunctions.convertStringToDate(CommonFunctions.wsAppointmentDateFormatter, bookAppointments.getStrStartTime()).getDay() == 0)
						appointments[groupPosition][childPos++] = bookAppointments;
				}
				else if ((CommonFunctions.convertStringToDate(CommonFunctions.wsAppointmentDateFormatter, bookAppointments.getStrStartTime()).getDay()-1) == groupPosition)
					appointments[groupPosition][childPos++] = bookAppointments;
			}

			// After the second pass, childPos equals the count from the first pass.
			return childPos;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return groups.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			// Finds Monday of the current week the same way initWeekDates does, then adds the
			// group position; for example, group 3 gives Thursday's date. A new Calendar is made
			// on each call, so each header's click listener keeps its own date.
			Calendar calViewWeekStartDateCopy = Calendar.getInstance();
			calViewWeekStartDateCopy.setTime(CommonFunctions.dateToday);		
		    int iDay = calViewWeekStartDateCopy.get(Calendar.DAY_OF_WEEK) - 2;
		    if (iDay < 0 ) iDay = 6;
		    calViewWeekStartDateCopy.add(Calendar.DAY_OF_MONTH, - iDay);
		    calViewWeekStartDateCopy.add(Calendar.DAY_OF_MONTH, groupPosition);
			String strDayFormat = "MM/dd/yyyy";
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) main
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.groupheader, null);
			}
			TextView txtDayDisplay = (TextView) v.findViewById(R.id.headerDayName);
	        TextView txtDateDisplay = (TextView) v.findViewById(R.id.headerDate);
			txtDayDisplay.setText(groups[groupPosition]);
			txtDateDisplay.setGravity(0x15);
			txtDateDisplay.setText(CommonFunctions.convertDateToString(strDayFormat, calViewWeekStartDateCopy.getTime()));
			v.setBackgroundColor(main.getResources().getColor(R.color.colorLightBrown));
			v.setFocusable(true);
			// A header click hides the host's calendar background, opens view type 2 for this
			// header's date, and posts handleDelays with no delay.
			v.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {					
					main.imgCalBackGround.setVisibility(View.INVISIBLE);
					main.SetAgendaView(2, calViewWeekStartDateCopy);
					main.mHandler.postDelayed(main.handleDelays, 0);
				}
			});
			return v;
		}
		@Override
		public boolean hasStableIds() {
			// Ids are positions, which getGroupId and getChildId return unchanged.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		
	}


}
