/*
 * Builds a week agenda screen: a header row of seven day cells above a scrollable body of seven
 * day columns, with booked appointments laid over the columns as buttons. getBusinessTime must run
 * before a rebuild, because it sets the week range, loads business hours into
 * CommonFunctions.calHours and fetches the week's bookings into bookedAppointments. Rebuild calls
 * initLayout, which reads that state to size the columns, give each column its open hours, place
 * the buttons and scroll to the earliest relevant time. Tapping a header cell opens that date in
 * another agenda view, and tapping a button passes its appointment to main.editAppointments.
 */
package pl.alsavia.vetch.ancal.agenda;

import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.evmerex.beans.BookedAppointments;
import com.evmerex.beans.CalendarHours;
import com.evmerex.common.CollectionList;
import com.evmerex.common.ColorButton;
import com.evmerex.common.CommonFunctions;
import com.evmerex.parsers.BookedAppointmentParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import pl.alsavia.vetch.ancal.AnCal;
import pl.alsavia.vetch.ancal.views.ViewWeekDayItemNew;

public class AgendaViewWeekNew extends AgendaView {

	private static final String METHOD_NAME_BOOKED_APPOINTMENTS = "GetBookedAppointments";
	/**
	 * Filled by getWeeklyAppointments and read by initLayout; while it is null no buttons are
	 * drawn.
	 */
	private List<BookedAppointments> bookedAppointments;	
	/**
	 * Monday-to-Sunday range set by initWeekDates; getWeeklyAppointments needs both to be set
	 * before it is called.
	 */
	private Calendar calViewWeekStartDate , calViewWeekEndDate;
		
	private ArrayList<ViewWeekDayItemNew> vecDayItems = new ArrayList<ViewWeekDayItemNew>();

	protected LinearLayout llayParentWeek = null;
	protected LinearLayout llayParentWeekHeader = null;
	/**
	 * Shared date cursor that each loop in initLayout resets to the view start date and then
	 * advances one day per column.
	 */
	Calendar calWeekStart = Calendar.getInstance();
	
	ScrollView scrollViewAgenda = null; 
	FrameLayout frameLayoutApp = null;

	protected FrameLayout.LayoutParams fmParentApp = null;
	
	/**
	 * Used only to measure the time-label width and header height through the static helpers on
	 * ViewWeekDayItemNew.
	 */
	private Paint mpt = new Paint();
	
	public AgendaViewWeekNew(AnCal main) {
		super(main);

		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		// Sets the shared preference to 12-hour mode before any time margin is measured from it.
		main.prefs.b24HourMode = false;
		
		llayParent.removeAllViews();
		frameLayout.removeAllViews();
				
		frameLayout.addView(llayParent);
		
		llayParentWeek = new LinearLayout(main);
		llayParentWeek.setPadding(0, 0, 0, 0);
		llayParentWeek.setOrientation(LinearLayout.HORIZONTAL);
		llayParentWeek.setLayoutParams(layParams);		
		
		llayParentWeekHeader = new LinearLayout(main);
		llayParentWeekHeader.setPadding(0, 0, 0, 0);
		llayParentWeekHeader.setOrientation(LinearLayout.HORIZONTAL);
		llayParentWeekHeader.setLayoutParams(layParams);

		rlParent = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		scrollViewAgenda = new ScrollView(main);

		// The scroll area fills the display width, and its height is the display height minus 170
		// pixels.
		ViewGroup.LayoutParams lpView = new ViewGroup.LayoutParams(
				main.getWindowManager().getDefaultDisplay().getWidth(),
				main.getWindowManager().getDefaultDisplay().getHeight() - 170);

		scrollViewAgenda.setLayoutParams(lpView);
		scrollViewAgenda.setSmoothScrollingEnabled(true);
		
		// This child is removed again by initLayout, because a ScrollView holds a single child and
		// frameLayoutApp takes its place.
		scrollViewAgenda.addView(llayParentWeek);

		fmParentApp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		frameLayoutApp = new FrameLayout(main);
		frameLayoutApp.setPadding(0, 0, 0, 0);
		frameLayoutApp.setLayoutParams(fmParentApp);
	}

	@Override
	public int GetViewType() { 
		return 3; 
	}

	@Override
	public void Rebuild() {
		// Every rebuild throws away all views and recreates the header, columns and buttons from
		// the current state.
		RebuildViewAppointments();
	}

	public void OnDayItemClick(ViewWeekDayItemNew item) {
		Calendar calDate = Calendar.getInstance();
		calDate.setTimeInMillis(item.GetDate().getTimeInMillis());
		// Copies the clicked cell's date so that later changes to the item's calendar do not move
		// it, then switches to agenda view type 2 on that date.
		main.SetAgendaView(2,calDate);
		CommonFunctions.calendarView = 1;
		main.changeView(1);
	}

	private ViewWeekDayItemNew.OnItemClick mWeekDayItemClick = new ViewWeekDayItemNew.OnItemClick() {
		@Override
		public void OnClick(ViewWeekDayItemNew item) { OnDayItemClick(item); }
	};

	/**
	 * Each container is emptied first because Android refuses to add a view that already has a
	 * parent, and the same views are reused on every rebuild.
	 */
	private void initLayout() {
		
		llayParent.removeAllViews();
		scrollViewAgenda.removeAllViews();
		llayParentWeek.removeAllViews();
		llayParentWeekHeader.removeAllViews();
		relativeLayout.removeAllViews();
		frameLayoutApp.removeAllViews();
		
		int iParentWidth = main.GetWidthForCal(main.getWindowManager().getDefaultDisplay().getWidth());
		// Full body height is one row per hour; it also works as an "unset" value for the scroll
		// position.
		int iParentHeight = AnCal.rowHeight * 24;

		int iDefaultWidth = 0;
		
		int iSpaceWidthTime = ViewWeekDayItemNew.GetSpaceWidthTime(mpt, main.prefs.b24HourMode);
		int iSpaceHeightHeader = ViewWeekDayItemNew.GetSpaceHeightHeader(mpt);

		vecDayItems.clear();

		calWeekStart.setTimeInMillis(GetViewStartDate().getTimeInMillis());
		calWeekStart
				.setFirstDayOfWeek(main.prefs.iFirstDayOfWeek);

		// Header pass: only these seven cells get the click listener; the body columns built below
		// have none.
		for (int ii = 0; ii < 7; ii++) {
			ViewWeekDayItemNew itemNew = new ViewWeekDayItemNew(main,
					iSpaceHeightHeader, true, 0, 0);

			itemNew.SetItemClick(mWeekDayItemClick);			
			
			if (ii == 0) {
				itemNew.SetTimeMargin(iSpaceWidthTime,
						main.prefs.b24HourMode);
				// The first column also holds the time labels. For example a width of 480 and a
				// time margin of 40 give (440 / 7) + 1 = 63 per day, and the first cell is 103
				// wide.
				iDefaultWidth = (iParentWidth - iSpaceWidthTime) / 7 + 1;
				itemNew.SetSize(iDefaultWidth + iSpaceWidthTime,
						iSpaceHeightHeader);
			} else
				itemNew.SetSize(iDefaultWidth, iSpaceHeightHeader);

			Calendar calDateToday = main.getDateToday();
			itemNew.SetDate(calWeekStart,
					calDateToday);
			
			calWeekStart.add(Calendar.DAY_OF_YEAR, 1);

			llayParentWeekHeader.addView(itemNew);
			
		}

		// Header sits outside the scroll view so it stays visible while the hours scroll; the body
		// stacks the button layer and the column row in one FrameLayout.
		llayParent.addView(llayParentWeekHeader);

		
		scrollViewAgenda.addView(frameLayoutApp);
		
		llayParent.addView(scrollViewAgenda);
		
		frameLayoutApp.addView(relativeLayout);
		frameLayoutApp.addView(llayParentWeek);
		
		vecDayItems.clear();
		
		// Rewinds the cursor that the header loop advanced by seven days, so the body columns
		// start on the same date.
		calWeekStart.setTimeInMillis(GetViewStartDate().getTimeInMillis());
		calWeekStart
				.setFirstDayOfWeek(main.prefs.iFirstDayOfWeek);

		int iScrollPos = iParentHeight;
		
		// number of buttons sharing each start time, capped at 3
		HashMap<String, String> hashMap = new HashMap<String, String>();
		
		// Counts runs of consecutive entries with equal start strings. Three entries at the same
		// time give "1", "2", "3"; a fourth leaves it at 3, so at most three buttons share a slot.
		// Only adjacent entries are compared.
		if(bookedAppointments != null) {
			for(int iCount = 0; iCount < bookedAppointments.size(); iCount++) {
				BookedAppointments bookAppointments = bookedAppointments.get(iCount);				
				
				if(iCount == 0) { 
					hashMap.put(bookAppointments.getStrStartTime(), "1");
				}else {
						if(bookedAppointments.get(iCount).getStrStartTime().equals(bookedAppointments.get(iCount - 1).getStrStartTime())) {
							
							int btnCount = Integer.valueOf(hashMap.get(bookedAppointments.get(iCount - 1).getStrStartTime()));
							
							if(btnCount <= 2) {
								hashMap.put(bookAppointments.getStrStartTime(), String.valueOf(btnCount + 1));
							}
							
						}else {
							hashMap.put(bookAppointments.getStrStartTime(), "1");
						}						
				}
			}
		}
		
		for (int ii = 0; ii < 7; ii++) {
			
			CalendarHours objHours = null;
			if(CommonFunctions.calHours != null) {
				for (int iii = 0; iii < CommonFunctions.calHours.size(); iii++) {
					// Column index maps to day IDs 2 through 7 and then 1: column 0 looks for ID 2
					// and column 6 for ID 1.
					if(CommonFunctions.calHours.get(iii).getDayID().shortValue() == ((ii + 2) > 7 ? 1 : (ii + 2))) {
						objHours = CommonFunctions.calHours.get(iii);
						break;	
					}		
				}
			}
	
			float sHour = 0, eHour = 0;
					
			if(objHours == null) {
				// A day without hours gets 24 for both start and end, and 24 rows is never below
				// the scroll start, so it never moves the scroll position.
				sHour = eHour = 24;
			}else {					
				sHour = CommonFunctions.convertTimeToFloat(objHours.getCalendarFromTime());
				eHour = CommonFunctions.convertTimeToFloat(objHours.getCalendarToTime());						
			}

			
			ViewWeekDayItemNew itemNew = new ViewWeekDayItemNew(main,
					iSpaceHeightHeader, false, sHour, eHour);
	
				if (ii == 0) {
					itemNew.SetTimeMargin(iSpaceWidthTime,
							main.prefs.b24HourMode);
					iDefaultWidth = (iParentWidth - iSpaceWidthTime) / 7 + 1;
					itemNew.SetSize(iDefaultWidth + iSpaceWidthTime,
							iParentHeight);
					
				} else
					itemNew.SetSize(iDefaultWidth, iParentHeight);
			
			vecDayItems.add(itemNew);
			llayParentWeek.addView(itemNew);					
			
			if(bookedAppointments == null || bookedAppointments.size() == 0) {
				// With no bookings, the scroll target is half a row above the earliest opening
				// hour among the days, since that value is multiplied by the row height.
				if((AnCal.rowHeight * sHour) < iScrollPos) {
					iScrollPos = (int) ((AnCal.rowHeight * sHour) - (AnCal.rowHeight * 0.5));
				}
			}
			
					relativeLayout.bringToFront();
					
					if(bookedAppointments != null) {
						
						int iMarginDiff = 7;
						float iTimeItemTop = 0;			
						float iTimeItemHeight = 0;
			
						// Per-hour pixel height spread over 24 rows less 5 pixels; with a row
						// height of 60 this is 1435 / 24, about 59.8.
						float hourHeight = (AnCal.rowHeight * 24 - 5) / 24f;
						
						String sTime;
						int btnCountMaxIterator = 0;
						
						for (int iCount = 0; iCount < bookedAppointments.size(); iCount++) {						
							
							BookedAppointments bAppointments = bookedAppointments.get(iCount);					
							
							// The column date goes through the same formatter as the date part of
							// the appointment's start string, so the two dates compare at the same
							// precision.
							Date dtAppStartTime = CommonFunctions.convertStringToDate(CommonFunctions.wsDateFormatter, CommonFunctions.convertDateToString(CommonFunctions.wsDateFormatter, calWeekStart.getTime()));
							
							String[] sPartAppStartTime = bAppointments.getStrStartTime().split("\\ ");
							
							Date dtStartTime = CommonFunctions.convertStringToDate(CommonFunctions.wsDateFormatter, sPartAppStartTime[0]);
							if (dtAppStartTime.equals(dtStartTime)) {
								
							 //Display and set size for appointments button
								
							 iTimeItemHeight = hourHeight * (((float)bAppointments.getSrtDuration()) / 60);
							 
							 sTime = CommonFunctions.convertDateToString("HH:mm", CommonFunctions.convertStringToDate(CommonFunctions.wsAppointmentDateFormatter, bAppointments.getStrStartTime()));
							 
							 // Top offset comes from the HH:mm start as a fractional hour times
							 // the hour height, plus a fixed 7-pixel margin.
							 iTimeItemTop = (hourHeight * CommonFunctions.convertTimeToFloat(sTime)) + iMarginDiff;
							 
							 // Buttons in the same slot split the column width by the capped count
							 // from the map above.
							 int buttonInRow = Integer.valueOf(hashMap.get(bAppointments.getStrStartTime())); 
							 				 
							 // Tracks the earliest appointment top in the whole week, less the
							 // margin, as the scroll target.
							 if (iTimeItemTop < iScrollPos)
								iScrollPos = (int) iTimeItemTop - iMarginDiff;
							 
							 // Position of this entry within its run of equal start times; the
							 // first entry of the list stays at 0.
							 if(iCount != 0) {
							 	if(bAppointments.getStrStartTime().equals(bookedAppointments.get(iCount - 1).getStrStartTime())) {
							 		btnCountMaxIterator = btnCountMaxIterator + 1;
							 	}else {
							 		btnCountMaxIterator = 0;
							 	}
							 }
							 								
							 // Entries past the third in a run get no button, matching the cap of
							 // 3 in the map.
							 if(btnCountMaxIterator < 3) {
									
								RelativeLayout.LayoutParams rlButton = new RelativeLayout.LayoutParams(
										(iDefaultWidth / buttonInRow) - 1, (int) iTimeItemHeight + 3);
	
								ColorButton btnAppointments = new ColorButton(
										relativeLayout.getContext(), null,
										android.R.attr.buttonStyleSmall,
										bAppointments, (iDefaultWidth / buttonInRow) - 1,
										(int) iTimeItemHeight, GetViewType());
								btnAppointments.setHeight((int) iTimeItemHeight + 3);
	
								// Offset skips the preceding day columns and the time margin, then
								// shifts by slot position. With a width of 63 and three in a row,
								// the third button sits 42 pixels into its column.
								rlButton.leftMargin = (ii * iDefaultWidth)
											+ iSpaceWidthTime + ((iDefaultWidth / buttonInRow) * btnCountMaxIterator);
								rlButton.topMargin = (int) iTimeItemTop + 1;
								btnAppointments.setLayoutParams(rlButton);
								btnAppointments.bringToFront();
	
								btnAppointments
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												main.editAppointments(bAppointments);
											}
										});
	
								relativeLayout.addView(btnAppointments);
							 }
						}
					}
				
				} 
			
					// The column's date is set after its buttons are matched against the cursor,
					// and only then is the cursor advanced.
					Calendar calDateToday = main.getDateToday();
					itemNew.SetDate(calWeekStart,
							calDateToday);
					calWeekStart.add(Calendar.DAY_OF_YEAR, 1);				
				
		}
		
		// If neither hours nor bookings lowered the target, the view scrolls to the top instead.
		if (iScrollPos == iParentHeight){
			iScrollPos = 0;
		}
		scrollViewAgenda.smoothScrollTo(0, iScrollPos);	
	}
	
	private void initWeekDates() {
		calViewWeekStartDate = Calendar.getInstance();
		calViewWeekEndDate = Calendar.getInstance();
		
		calViewWeekStartDate.setTime(CommonFunctions.dateToday);
		calViewWeekEndDate.setTime(CommonFunctions.dateToday);
		
		// Days since Monday: Wednesday (4) gives 2, so the range runs from 2 days back to 4 days
		// ahead. Sunday (1) gives -1 and becomes 6, so the range ends on that Sunday.
		int iDay = calViewWeekStartDate.get(Calendar.DAY_OF_WEEK) - 2;

		if (iDay < 0)
			iDay = 6;
		
		calViewWeekStartDate.add(Calendar.DAY_OF_YEAR, -iDay);		
		calViewWeekEndDate.add(Calendar.DAY_OF_YEAR, (6-iDay));
	}

	@Override
	public void RebuildViewAppointments() {
		initLayout();
	}

	@Override
	public void UpdateTimeFormat() {
	
	}
	
	/**
	 * Posts the week range and session IDs as a form and returns "Host is unresolved" if encoding
	 * or sending fails, "true" after a 200 response is parsed into bookedAppointments, and "false"
	 * for any other status or a parse error.
	 */
	public String getWeeklyAppointments()
	{		
		HttpPost request = new HttpPost(CommonFunctions.wsURL + "/" + METHOD_NAME_BOOKED_APPOINTMENTS);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
		params.add(new BasicNameValuePair("BusinessID", String.valueOf(CommonFunctions.gBusinessID)));
		params.add(new BasicNameValuePair("CalendarID", String.valueOf(CommonFunctions.gCalendarID)));
		params.add(new BasicNameValuePair("FromDate", CommonFunctions.convertDateToString("yyyy-MM-dd", calViewWeekStartDate.getTime())));
		params.add(new BasicNameValuePair("ToDate", CommonFunctions.convertDateToString("yyyy-MM-dd", calViewWeekEndDate.getTime())));
		params.add(new BasicNameValuePair("Device","Android"));
		params.add(new BasicNameValuePair("SecurityCode", "SECURITY_CODE_PLACEHOLDER"));

		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}  catch (UnsupportedEncodingException e1) {
			CommonFunctions.DoCatchOperation(e1);
			return "Host is unresolved";
		}

		HttpResponse response;
		DefaultHttpClient client = new DefaultHttpClient();
		
		try {
			response = client.execute(request);
		}  catch (ClientProtocolException e1) {
			CommonFunctions.DoCatchOperation(e1);
			return "Host is unresolved";
		}  catch (IOException e1) {
			CommonFunctions.DoCatchOperation(e1);
			return "Host is unresolved";
		}

		try {
			
			int sCode = response.getStatusLine().getStatusCode();			
			if (sCode==HttpStatus.SC_OK) {
				BookedAppointmentParser bParser = new BookedAppointmentParser(EntityUtils.toString(response.getEntity()));
				bookedAppointments = bParser.parse();		
						
				return "true";
			}
			else 
			{
				// A non-200 status is thrown so that it goes through the same catch as parse
				// errors and returns "false".
				throw new IOException("WS Call Failed-"+ sCode + ": AgendaViewDay -> getTodayAppointments()");					
		    }				
		
		} catch(Exception e) {
			CommonFunctions.DoCatchOperation(e);				
			return "false";
		} finally {
			// The connection manager is shut down once the request has completed, whether the
			// response succeeded or failed.
			client.getConnectionManager().shutdown();
		}
	}

	@Override
	public String getBusinessTime() {
		initWeekDates();
		String sReturn = CollectionList.getCalHours(main, 0);
		if(sReturn.equals("Host is unresolved")) {
			return sReturn;
		}
		else {
			sReturn = getWeeklyAppointments();
			if(sReturn.equals("Host is unresolved")) {
				return sReturn;	
			}
		}		
		return "";
	}
}
