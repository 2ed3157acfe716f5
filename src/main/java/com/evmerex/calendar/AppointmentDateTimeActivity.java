package com.evmerex.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evmerex.common.CommonFunctions;
import com.evmerex.login.R;

import java.util.Calendar;
import java.util.Date;

import pl.alsavia.vetch.ancal.AnCal;
import pl.alsavia.vetch.ancal.CommonActivity;

/**
 * Screen that picks an appointment date and, only when intTimeSelectionAvail is 1, a time. The
 * selection is kept in dateEnd.
 */
public class AppointmentDateTimeActivity extends CommonActivity implements TimePicker.OnTimeChangedListener {

	private DatePicker datePicker = null;
	private TimePicker timePicker = null;
	private Button btnTodayPlus = null;
	private TextView txtDate = null;
	private Button btnAmPm = null;
	private Button btnDone;
	Date dateCurrent;
	Date dateCommonFunction;
	Date dateEnd;
	// Listener that does nothing; it is attached while the time picker is
	// corrected from inside onTimeChanged so that the correction does not
	// invoke onTimeChanged again.
	private TimePicker.OnTimeChangedListener mNullTimeChangedListener = new TimePicker.OnTimeChangedListener() {
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		}
	};

	/**
	 * The caller sets both statics before starting this screen. dateToCalculate must be non-null,
	 * or onCreate throws when copying it.
	 */
	public static int intTimeSelectionAvail;
	public static Date dateToCalculate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appointment_date_time);

		//Set the Toolbar
		SetActivityIcon();
		SetActivityTitle("Choose Date & Time");

		//Set the dates
		dateCurrent = new Date();
		// Base for the week count is today with the hour and minute zeroed. Seconds and
		// milliseconds are left as they are.
		dateCurrent.setHours(0);
		dateCurrent.setMinutes(0);
		dateEnd = new Date();
		// dateEnd is a separate Date, so picker edits do not touch dateToCalculate until Done
		// hands the value on.
		dateEnd.setTime(dateToCalculate.getTime());
		
		//Initiate data and display it
		initiateData();
		// Must run after initiateData, because it writes to txtDate and btnTodayPlus found there.
		setWeekDifference();
		intiateDateTimePickers();

		//Disable datepicker and timepicker edittext
		setDisabledTextViews(datePicker);
		// Disabling the pickers' inner text fields and clearing their input type keeps the
		// keyboard away. Values change only through the spinners.
		setDisabledTextViews(timePicker);


	}

	//Function to disable all Views of datepicker or timepicker
	private void setDisabledTextViews(ViewGroup dp) {

		int n = dp.getChildCount();

		for(int x=0;x<n;x++){

			View v = dp.getChildAt(x);

			if(v instanceof EditText){
				v.setEnabled(false);
				((EditText)v).setInputType(0);
			}else if(v instanceof ViewGroup){
				// Recurses because the picker's text fields sit inside nested ViewGroups.
				setDisabledTextViews((ViewGroup)v);
			}

		}
	}


	//Initiate all UI variables and objects and setting click events
	public void initiateData(){
		datePicker = (DatePicker) findViewById(R.id.calDatePicker);
		timePicker = (TimePicker) findViewById(R.id.calTimePicker);
		btnTodayPlus = (Button) findViewById(R.id.btnDateNumWeeks);
		txtDate = (TextView) findViewById(R.id.txtAppDate);
		btnDone = (Button) findViewById(R.id.btnAppDateDone);
		btnAmPm = (Button) findViewById(R.id.btnAmPm);

		btnTodayPlus.setClickable(false);

		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = getIntent().getExtras();
				// From the jump screen, the choice is copied into the shared dateToday and the
				// calendar is opened. Otherwise it is returned to the caller as "serviceTime".
				if(bundle!=null && bundle.getBoolean("IsFromJumpScreen")){
					CommonFunctions.dateToday.setTime(dateEnd.getTime());
					Intent intent = new Intent(v.getContext(), AnCal.class);
					startActivity(intent);
				}
				else{
					Bundle b = new Bundle();
					b.putSerializable("serviceTime", dateEnd);
					Intent mIntent = new Intent();
					mIntent.putExtras(b);
					setResult(RESULT_OK, mIntent);
					finish();
				}

			}
		});

		btnAmPm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (btnAmPm.getText() == "AM"){
					btnAmPm.setText("PM"); 
					// Shifts dateEnd by 12 hours. Date moves an hour outside 0-23 into the
					// adjacent day.
					dateEnd.setHours(dateEnd.getHours()+12);
				}
				else{
					btnAmPm.setText("AM");
					dateEnd.setHours(dateEnd.getHours()-12);
				}
				setWeekDifference();
			}
		});

		if(intTimeSelectionAvail != 1){
			timePicker.setVisibility(View.INVISIBLE);
			btnAmPm.setVisibility(View.INVISIBLE);
		}
	}

	// Initiate Date and Time Pickers with corresponding values
	private void intiateDateTimePickers(){
		timePicker.setIs24HourView(true);

		// The picker is in 24-hour mode but is fed a 12-hour value, with the half of the day on
		// the button. For example, 15 is shown as 3 with PM.
		if (dateEnd.getHours() >= 12)
		{
			timePicker.setCurrentHour(dateEnd.getHours() > 12 ? dateEnd.getHours() - 12 : 12);
			btnAmPm.setText("PM");
		}
		else
		{
			timePicker.setCurrentHour(dateEnd.getHours());
			btnAmPm.setText("AM");
		}
		timePicker.setCurrentMinute(dateEnd.getMinutes());
		// Attached only after the initial values are set, so those set calls do not run
		// updateDisplay.
		timePicker.setOnTimeChangedListener(this);


		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateEnd);
		DatePicker.OnDateChangedListener dateChangeListner = new DatePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {


				// Date.setYear counts years from 1900, hence the subtraction. Month is zero-based
				// in both APIs.
				dateEnd.setYear(year-1900);
				dateEnd.setMonth(monthOfYear);
				dateEnd.setDate(dayOfMonth);

				setWeekDifference();
			}

		};

		datePicker.init(calendar.get(Calendar.YEAR), calendar
				.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				dateChangeListner);
	}

	//Listener time change
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		//Make a call to updateDisplay method
		updateDisplay(view,hourOfDay,minute);
	}

	//Change the time to correct increments and also update the display
	private void updateDisplay(TimePicker timePicker, int hourOfDay, int minute) {
		int nextHourOfDay = hourOfDay;
		int nextMinute = minute;

		// Keeps the hour shown in 1..12: moving past 12 wraps to 1, and 0 becomes 12.
		if (hourOfDay > 12) { // Convert hours to 12 hour time if > 12
			nextHourOfDay = 1; /* Next time should be 1:00AM or 1:00PM */
		} else if (hourOfDay == 0) { // Correct 0:00 hours to 12:00
			nextHourOfDay = 12;
		}

		// Minutes snap to quarter hours. A single spinner step off a quarter is moved on to the
		// next quarter in that direction, for example 31 -> 45 and 29 -> 15.
		if (minute == 46 || minute == 14) {
			nextMinute = 0; /* Step from 45 up or from 15 down */
		} else if (minute == 31 || minute == 59) {
			nextMinute = 45; /* Step from 30 up or from 0 down */
		} else if (minute == 16 || minute == 44) {
			nextMinute = 30; /* Step from 15 up or from 45 down */
		} else if (minute == 1 || minute == 29) {
			nextMinute = 15; /* Step from 0 up or from 30 down */
		}

		/* Detach the listener so updating the time does not invoke it */
		timePicker.setOnTimeChangedListener(mNullTimeChangedListener);
		timePicker.setCurrentHour(nextHourOfDay);
		timePicker.setCurrentMinute(nextMinute);

		/* Replace the listener again */
		timePicker.setOnTimeChangedListener(this);

		//Store the corrected time
		
		if(nextHourOfDay == 12)
			nextHourOfDay = 0;
		
		// 12 was mapped to 0 just above, so 12 AM stores hour 0 and 12 PM stores 12. For example,
		// 3 PM stores 15.
		dateEnd.setHours(btnAmPm.getText() == "PM" ? nextHourOfDay+12 : nextHourOfDay);
		dateEnd.setMinutes(nextMinute); 
		setWeekDifference();
	}

	//Method to get difference between current week and selected week
	private void setWeekDifference()
	{
		// 604800000 ms is one week. Integer division truncates toward zero, so 10 days ahead gives
		// 1, and 10 days back gives -1.
		long intWeekDif ;
		// The time is shown only when time selection is available.
		if(intTimeSelectionAvail != 1){
			txtDate.setText(CommonFunctions.convertDateToString("EEEE, dd MMM yyyy", dateEnd));
		}
		else{
			txtDate.setText(CommonFunctions.convertDateToString("EEEE, dd MMM yyyy - hh:mm a", dateEnd));
		}
		//Number of whole weeks (in milliseconds) between today and the selected date
		long diff = (dateEnd.getTime() - dateCurrent.getTime()) / 604800000L;
		intWeekDif =  diff;
		btnTodayPlus.setText(String.valueOf(intWeekDif));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void restoreStateFromFreeze() {

	}


}
