/*
 * Screen that moves the shared date CommonFunctions.dateToday by whole weeks, from eight weeks
 * back to eight weeks ahead. A week button changes that Date object in place, returns it as an OK
 * result under "serviceTime" and closes the screen. The by-date button instead opens
 * AppointmentDateTimeActivity with the time picker hidden. That screen copies the chosen date into
 * dateToday and starts AnCal, without returning here through a result.
 */
package com.evmerex.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.evmerex.common.CommonFunctions;
import com.evmerex.login.R;

import java.util.Calendar;

import pl.alsavia.vetch.ancal.CommonActivity;

public class JumpActivity extends CommonActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jumpweek);
		initLayout();
	}
	
	private void initLayout() {
		SetActivityTitle(getString(R.string.title_jumpToWeek));
		SetActivityIcon();
		
		Button btnByDate = (Button)findViewById(R.id.btnByDate);
		btnByDate.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Passes the shared Date itself; the picker copies its time into its own working
				// date, so dateToday changes only when Done is pressed there.
				AppointmentDateTimeActivity.dateToCalculate = CommonFunctions.dateToday;
				// Any value other than 1 hides the time picker and AM/PM button and shows the date
				// without a time.
				AppointmentDateTimeActivity.intTimeSelectionAvail = 2;
				Intent intent = new Intent(v.getContext(), AppointmentDateTimeActivity.class);
				// This flag makes the picker's Done button write into dateToday and open AnCal
				// instead of returning a result.
				intent.putExtra("IsFromJumpScreen", true);
				startActivity(intent);	
			}
		});
		
		Button btnminusOne = (Button)findViewById(R.id.btnminusOne);
		btnminusOne.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				  // Each button pair moves by a multiple of 7 days: the first pair by one week
				  // (-7/+7) and the last pair by eight weeks (-56/+56).
				  JumpCalendar(-7);
				}				
		});
		
		
		Button btnplusOne = (Button)findViewById(R.id.btnplusOne);
		btnplusOne.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				  JumpCalendar(7);
				}				
		});
		
		
		
		Button btnminusTwo = (Button)findViewById(R.id.btnminusTwo);
		btnminusTwo.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				  JumpCalendar(-14);
				}				
		});
		
		Button btnplusTwo = (Button)findViewById(R.id.btnplusTwo);
		btnplusTwo.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
			  JumpCalendar(14);
				}				
		});
		
		
		
		Button btnminusThree = (Button)findViewById(R.id.btnminusThree);
		btnminusThree.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				  JumpCalendar(-21);
				}				
		});
		
		Button btnplusThree = (Button)findViewById(R.id.btnplusThree);
		btnplusThree.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				  JumpCalendar(21);
				}				
		});
		
		
		
		
		Button btnminusFour = (Button)findViewById(R.id.btnminusFour);
		btnminusFour.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				 JumpCalendar(-28);
				}				
		});
		
		Button btnplusFour = (Button)findViewById(R.id.btnplusFour);
		btnplusFour.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
			  JumpCalendar(28);
				}				
		});
		
		
		
		Button btnminusFive = (Button)findViewById(R.id.btnminusFive);
		btnminusFive.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				 JumpCalendar(-35);
				}				
		});
		
		Button btnplusFive = (Button)findViewById(R.id.btnplusFive);
		btnplusFive.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
			  JumpCalendar(35);
				}				
		});
		
		
		
		Button btnminusSix = (Button)findViewById(R.id.btnminusSix);
		btnminusSix.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				  JumpCalendar(-42);
				}				
		});
		
		Button btnplusSix = (Button)findViewById(R.id.btnplusSix);
		btnplusSix.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
			  JumpCalendar(42);
				}				
		});
		
		
		Button btnminusSeven = (Button)findViewById(R.id.btnminusSeven);
		btnminusSeven.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				 JumpCalendar(-49);
			}				
		});
		
		Button btnplusSeven = (Button)findViewById(R.id.btnplusSeven);
		btnplusSeven.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
			  JumpCalendar(49);
				}				
		});
		
		Button btnminusEight = (Button)findViewById(R.id.btnminusEight);
		btnminusEight.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				 JumpCalendar(-56);
				}				
		});
		
		Button btnplusEight = (Button)findViewById(R.id.btnplusEight);
		btnplusEight.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
			  JumpCalendar(56);
				}				
		});
		
	}
	/**
	 * Adds iDays to the shared date and returns it to the caller. Calendar.add on DAY_OF_YEAR
	 * carries across month and year ends while keeping the time of day. For example, 28 December
	 * plus 14 gives 11 January of the next year, and 3 January minus 7 gives 27 December of the
	 * year before.
	 */
	private void JumpCalendar(int iDays){
		Calendar calDate = Calendar.getInstance();
		calDate.setTime(CommonFunctions.dateToday);
		calDate.add(Calendar.DAY_OF_YEAR , iDays);
		
		// Writes into the existing Date rather than replacing it, so any code holding that
		// reference sees the new date at once.
		CommonFunctions.dateToday.setTime(calDate.getTimeInMillis());
		Bundle b = new Bundle();
		// The key "serviceTime" is the same one AppointmentDateTimeActivity uses for its result,
		// so a caller can read either screen's date in the same way.
		b.putSerializable("serviceTime", CommonFunctions.dateToday);
		Intent mIntent = new Intent();
		mIntent.putExtras(b);
		setResult(RESULT_OK, mIntent);
		finish();
	}

	/**
	 * These lifecycle overrides only hand off to the superclass and add no behaviour.
	 */
	@Override
	public void onStart() {
		super.onStart();		
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void restoreStateFromFreeze() {

	}


}
