/*
 * Lets the user turn an appointment's recurrence on or off and pick a daily, weekly, monthly or
 * yearly rule with an end date. The caller passes data in and reads results back through the
 * public static fields. aReccuranceData seeds the screen, and Done writes the rule into aData,
 * sets isChecked and finishes with RESULT_OK. onCreate builds the week, month and year panels once
 * in initializeView, which leaves daily selected, and then setRecurrenceData restores any saved
 * rule over that default. The end date comes back from AppointmentDateTimeActivity through
 * onActivityResult, and setRecurrenceObject will not finish until an end date is set and, for a
 * weekly rule, at least one day is ticked.
 */
package com.evmerex.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmerex.beans.AppointmentReccuranceData;
import com.evmerex.common.CommonFunctions;
import com.evmerex.login.R;

import java.util.Date;

import pl.alsavia.vetch.ancal.CommonActivity;

public class AppointmentReccurenceActivity extends CommonActivity {

	private Button btnDone = null;
	private CheckBox chkReccurence = null;

	private Button btnDaily = null;
	private Button btnWeekly = null;
	private Button btnMonthly = null;
	private Button btnYearly = null;

	private RadioButton rdbEndBy = null;
	private TextView txtEndByDate = null;

	private ImageView imgNext = null;

	private RelativeLayout reLayoutWeek;
	private RelativeLayout reLayoutMonth;
	private RelativeLayout reLayoutYear;

	private LayoutInflater layoutInflater;
	private ViewGroup container;

	private Button btnReccWeekItemPrev = null;
	private Button btnReccWeekNum = null;
	private Button btnReccWeekItemNext = null;

	private CheckBox chkReccWeekSunday = null;

	private CheckBox chkReccWeekMonday = null;
	private CheckBox chkReccWeekTuesday = null;
	private CheckBox chkReccWeekWednesday = null;
	private CheckBox chkReccWeekThursday = null;
	private CheckBox chkReccWeekFriday = null;
	private CheckBox chkReccWeekSaturday = null;

	private Button btnReccMonthItemPrev = null;
	private Button btnReccMonthNum = null;
	private Button btnReccMonthItemNext = null;

	private Button btnReccYearItemPrev = null;
	private Button btnReccYearNum = null;
	private Button btnReccYearItemNext = null;


	private RadioGroup rdbGroupReccMonths = null;

	/**
	 * Layout ids of the January to December radio buttons in calendar order, so index + 1 is the
	 * month number that setYearView gives each button as its new id.
	 */
	private int[] btnId;

	/**
	 * Saved rule the caller sets before launching; null means a fresh screen with the rule
	 * controls hidden until the checkbox is ticked.
	 */
	public static AppointmentReccuranceData aReccuranceData = null;
	/**
	 * Output rule filled by setRecurrenceObject; it is created only when null, so an object left
	 * from an earlier launch is reused and overwritten.
	 */
	public static AppointmentReccuranceData aData = null;
	public static Boolean isRecurrence = false;
	public static Boolean isNewAppointment = false;
	/**
	 * Tells the caller whether recurrence was left on; it is also reset to false whenever a
	 * warning stops the save.
	 */
	public static Boolean isChecked = false;
	/**
	 * When true, the on/off checkbox is shown for an existing appointment; otherwise it is hidden
	 * and Done saves the rule directly.
	 */
	public static Boolean isRecurrenceOFF = false;

	/**
	 * Each flag turns true on the first call of its set*View method, which inflates the panel;
	 * later calls only switch panel visibility.
	 */
	private Boolean isDayInitialized = false;
	private Boolean isWeekInitialized = false;
	private Boolean isMonthInitialized = false;
	private Boolean isYearInitialized = false;

	/**
	 * Day-of-month counter shared by the monthly and yearly rules; the monthly buttons allow 1 to
	 * 31, the yearly ones cap it at the selected month's length.
	 */
	private int intDays = 1;
	/**
	 * The weekly buttons keep this between 1 and 12.
	 */
	private int intWeekFrequency = 1;
	/**
	 * Month number 1 to 12, equal to the checked radio button's remapped id.
	 */
	private int intCurrentMonthSelected = 1;
	/**
	 * Selected rule: 1 daily, 2 weekly, 3 monthly, 4 yearly, as set by the matching set*View
	 * method and saved as the rule type.
	 */
	private int intViewType = 0;

	/**
	 * Built just before showDialog and read by onCreateDialog, so each builder must be set before
	 * its dialog id is shown.
	 */
	private AlertDialog.Builder builderRecurrenceDate;
	private AlertDialog.Builder builderRecurrenceDay;

	private final int mAppReccDialog = 0;
	private final int mAppRecDayDialog = 1;

	private static final int DATETIME_RESULT_CODE = 101;

	/**
	 * Holds the chosen end date, parsed from the saved rule or returned by the date picker; null
	 * means no end date yet.
	 */
	private Date dateServiceStartTime = null;

	/**
	 * Comma-separated weekday numbers built on save, with Sunday as 1 and Saturday as 7.
	 */
	private String strWeekSelected = "";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.appointment_reccurence);

		SetActivityIcon();
		 SetActivityTitle("Recurrence");


		// Must run first: it finds every view and inflates the panels that setRecurrenceData
		// writes into.
		initializeView();

		if (aReccuranceData == null) {
			setComponentVisibility(false);
		} else {
			setRecurrenceData();
		}

	}

	/**
	 * INVISIBLE keeps the hidden controls' layout space; the checkbox and Done button are never
	 * touched here.
	 */
	private void setComponentVisibility(boolean isChecked) {
		if (isChecked) {

			btnDaily.setVisibility(View.VISIBLE);

			btnWeekly.setVisibility(View.VISIBLE);

			btnMonthly.setVisibility(View.VISIBLE);

			btnYearly.setVisibility(View.VISIBLE);

			rdbEndBy.setVisibility(View.VISIBLE);
			txtEndByDate.setVisibility(View.VISIBLE);

			container.setVisibility(View.VISIBLE);

			imgNext.setVisibility(View.VISIBLE);

		} else {
			btnDaily.setVisibility(View.INVISIBLE);

			btnWeekly.setVisibility(View.INVISIBLE);

			btnMonthly.setVisibility(View.INVISIBLE);

			btnYearly.setVisibility(View.INVISIBLE);

			rdbEndBy.setVisibility(View.INVISIBLE);
			txtEndByDate.setVisibility(View.INVISIBLE);

			container.setVisibility(View.INVISIBLE);

			imgNext.setVisibility(View.INVISIBLE);
		}
	}

	private void initializeView() {



		// End-date strings longer than 10 characters are parsed with the web-service format,
		// shorter ones with the plain date format; setRecurrenceData repeats the same test.
		if (aReccuranceData != null) {
			if(aReccuranceData.getStrEndDate().toString().length() > 10 ) {
				dateServiceStartTime = CommonFunctions
						.convertStringToDate(CommonFunctions.wsAppointmentDateFormatter,
								aReccuranceData.getStrEndDate());
			} else {
				dateServiceStartTime = CommonFunctions
						.convertStringToDate(CommonFunctions.dateFormatter,
								aReccuranceData.getStrEndDate());
			}
		}
		// Empty holders that the set*View methods fill by inflation and then add to the shared
		// middle container.
		reLayoutWeek = new RelativeLayout(this, null);
		reLayoutMonth = new RelativeLayout(this, null);
		reLayoutYear = new RelativeLayout(this, null);

		btnDone = (Button) findViewById(R.id.btnReccuranceDateDone);
		chkReccurence = (CheckBox) findViewById(R.id.chkReccurence);

		btnDaily = (Button) findViewById(R.id.btnReccDaily);
		btnWeekly = (Button) findViewById(R.id.btnReccWeekly);
		btnMonthly = (Button) findViewById(R.id.btnReccMonthly);
		btnYearly = (Button) findViewById(R.id.btnReccYearly);
		rdbEndBy = (RadioButton) findViewById(R.id.rdbReccEndBy);
		txtEndByDate = (TextView) findViewById(R.id.txtReccEndBy);
		imgNext = (ImageView) findViewById(R.id.imgReccNext);

		container = (ViewGroup) findViewById(R.id.rlayRecurrenceMiddleView);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Each mode button highlights itself and then switches the panel; the set*View call also
		// sets intViewType, which decides what is saved.
		btnDaily.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				changeButtonBackgroundImage(true, false, false, false);
				setDayView();
			}
		});

		btnWeekly.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				changeButtonBackgroundImage(false, true, false, false);
				setWeekView();
			}
		});

		btnMonthly.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				changeButtonBackgroundImage(false, false, true, false);
				setMonthView();
			}
		});

		btnYearly.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				changeButtonBackgroundImage(false, false, false, true);
				setYearView();
			}
		});

		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// For a new appointment the checkbox decides: ticked saves the rule, unticked
				// returns RESULT_OK with isChecked false and aData left as it was.
				if (isNewAppointment) {
					if (chkReccurence.isChecked()) {
						isChecked = true;

						if (aData == null) {
							aData = new AppointmentReccuranceData();
						}

						setRecurrenceObject();
					} else {
						isChecked = false;
						setResult(Activity.RESULT_OK, new Intent());
						finish();
					}
				} else {
					// For an existing appointment the checkbox counts only when it is visible;
					// hidden means recurrence cannot be turned off here.
					if (chkReccurence.getVisibility() == View.VISIBLE) {

						if (chkReccurence.isChecked()) {
							isChecked = true;
							if (aData == null) {
								aData = new AppointmentReccuranceData();
							}

							setRecurrenceObject();
						} else {
							isChecked = false;
							setResult(Activity.RESULT_OK, new Intent());
							finish();
						}

					} else {
						// With the checkbox hidden and no saved rule, Done does nothing and the
						// screen stays open.
						if (aReccuranceData != null) {
							if (aData == null) {
								aData = new AppointmentReccuranceData();
							}

							setRecurrenceObject();
						}
					}
				}

			}
		});

		chkReccurence
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(final CompoundButton buttonView,
											 final boolean isChecked) {
						// The parameter shadows the static isChecked, which this listener leaves
						// unchanged; only visibility follows the box.
						setComponentVisibility(isChecked);
					}
				});

		rdbEndBy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView,
										 final boolean isChecked) {
				// Resetting the radio button below calls this listener again
				if (!isChecked) {
					return;
				}
				// Initialize Default Values for Date
				if ((!isNewAppointment) && (aData != null)) {
					if (aData.getStrEndDate() != null) {
						if(aData.getStrEndDate().length() > 10) {
							AppointmentDateTimeActivity.dateToCalculate = CommonFunctions
									.convertStringToDate(
											CommonFunctions.wsAppointmentDateFormatter,
											aData.getStrEndDate());
						} else {
							AppointmentDateTimeActivity.dateToCalculate = CommonFunctions
									.convertStringToDate(
											CommonFunctions.dateFormatter,
											aData.getStrEndDate());
						}
					} else {
						AppointmentDateTimeActivity.dateToCalculate = new Date();
					}
				} else if (dateServiceStartTime == null) {
					if(AppointmentDateTimeActivity.dateToCalculate == null) {
						AppointmentDateTimeActivity.dateToCalculate = new Date();
					}
					// Copies the time into the existing shared Date object instead of replacing
					// it, so that object is created first when null.
					AppointmentDateTimeActivity.dateToCalculate.setTime(
							CommonFunctions.dateToday.getTime());
				} else {
					if(AppointmentDateTimeActivity.dateToCalculate == null) {
						AppointmentDateTimeActivity.dateToCalculate = new Date();
					}

					 Log.i("RecurrenceDebug", "__" +
					 AppointmentDateTimeActivity.dateToCalculate);

					AppointmentDateTimeActivity.dateToCalculate.setTime(
							dateServiceStartTime.getTime());
				}

				// Date only selection
				AppointmentDateTimeActivity.intTimeSelectionAvail = 2;
				Intent intent = new Intent(buttonView.getContext(),
						AppointmentDateTimeActivity.class);
				AppointmentReccurenceActivity.this.startActivityForResult(
						intent, DATETIME_RESULT_CODE);
				// Unchecking lets the next tap fire this listener again; the chosen date is shown
				// in txtEndByDate instead.
				rdbEndBy.setChecked(false);
			}
		});

		// Each call inflates and hides its panel and highlights its own button in turn; setDayView
		// runs last, so the screen starts with intViewType 1 and the daily button highlighted.
		setWeekView();
		setMonthView();
		setYearView();
		setDayView();

	}

	private void setRecurrenceObject() {
		// Rule type and month are written before validation, so they reach aData even when a
		// warning stops the save.
		aData.setIntRuleType(intViewType);
		aData.setIntRuleMonth(intCurrentMonthSelected);
		if (dateServiceStartTime == null) {// If End Date is Not Selected then
			// Give the Warning

			builderRecurrenceDate = null;
			builderRecurrenceDate = new AlertDialog.Builder(this);
			builderRecurrenceDate.setTitle("Warning!");
			builderRecurrenceDate.setMessage("Please Select End Date");
			builderRecurrenceDate.setNeutralButton("OK", null);

			// Activity.showDialog calls onCreateDialog only the first time an id is shown; later
			// warnings reuse that dialog.
			showDialog(mAppReccDialog);
			isChecked = false;

		} else {
			// Both date branches store the end date in the plain date format, whatever format it
			// was loaded from.
			aData.setStrEndDate(CommonFunctions.convertDateToString(
					CommonFunctions.dateFormatter, dateServiceStartTime));

			switch (intViewType) {
				// A daily rule sets only the frequency; any rule day already in aData stays as it
				// was.
				case 1:
					aData.setSrtWeekFrequency((short) 1);// Default Value for
					// Daily View
					break;
				case 2:
					if (chkReccWeekSunday.isChecked() == false
							&& chkReccWeekMonday.isChecked() == false
							&& chkReccWeekTuesday.isChecked() == false
							&& chkReccWeekWednesday.isChecked() == false
							&& chkReccWeekThursday.isChecked() == false
							&& chkReccWeekFriday.isChecked() == false
							&& chkReccWeekSaturday.isChecked() == false) {
						// If No Day is selected then Give the Warning

						builderRecurrenceDay = null;
						builderRecurrenceDay = new AlertDialog.Builder(this);
						builderRecurrenceDay.setTitle("Warning!");
						builderRecurrenceDay.setMessage("Please Select Day");
						builderRecurrenceDay.setNeutralButton("OK", null);

						showDialog(mAppRecDayDialog);
						isChecked = false;

						return;
					}

					// Example: Monday and Wednesday ticked gives "2,4,", which the trim below
					// turns into "2,4".
					strWeekSelected = "";

					if (chkReccWeekSunday.isChecked()) {
						strWeekSelected = strWeekSelected.concat("1,");
					}

					if (chkReccWeekMonday.isChecked()) {
						strWeekSelected = strWeekSelected.concat("2,");
					}

					if (chkReccWeekTuesday.isChecked()) {
						strWeekSelected = strWeekSelected.concat("3,");
					}

					if (chkReccWeekWednesday.isChecked()) {
						strWeekSelected = strWeekSelected.concat("4,");
					}

					if (chkReccWeekThursday.isChecked()) {
						strWeekSelected = strWeekSelected.concat("5,");
					}

					if (chkReccWeekFriday.isChecked()) {
						strWeekSelected = strWeekSelected.concat("6,");
					}

					if (chkReccWeekSaturday.isChecked()) {
						strWeekSelected = strWeekSelected.concat("7");
					}

					// Only Saturday is appended without a comma, so a string ending in Saturday
					// needs no trim; the empty case was already stopped by the warning above.
					if (strWeekSelected.substring(strWeekSelected.length() - 1,
							strWeekSelected.length()).equals(",")) {
						strWeekSelected = strWeekSelected.substring(0,
								strWeekSelected.length() - 1);
					}
					aData.setStrRuleDay(strWeekSelected);
					aData.setSrtWeekFrequency((short) intWeekFrequency);
					break;
				case 3:
					// Monthly and yearly rules both save the shared day counter, for example "15";
					// the month for a yearly rule was already saved as the rule month.
					aData.setStrRuleDay(String.valueOf(intDays));
					aData.setSrtWeekFrequency((short) 1);// Default Value for
					// Month View
					break;
				case 4:
					aData.setStrRuleDay(String.valueOf(intDays));
					aData.setSrtWeekFrequency((short) 1);// Default Value for
					// Year View
					break;
			}

			setResult(Activity.RESULT_OK, new Intent());
			finish();
		}

	}

	/**
	 * The daily rule has no panel of its own: later calls just hide the other three panels.
	 */
	private void setDayView() {
		intViewType = 1;
		if (!isDayInitialized) {

			isDayInitialized = !isDayInitialized;
			changeButtonBackgroundImage(true, false, false, false);

		} else {
			reLayoutWeek.setVisibility(View.INVISIBLE);
			reLayoutMonth.setVisibility(View.INVISIBLE);
			reLayoutYear.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Clears any half-built day string; it is rebuilt from the checkboxes on save.
	 */
	private void setWeekView() {
		intViewType = 2;
		strWeekSelected = "";
		if (!isWeekInitialized) {

			// Inflating into the holder and adding it to the container puts the week views into
			// the activity's hierarchy, which is why findViewById can find them next.
			layoutInflater.inflate(R.layout.appointment_reccurence_week,
					reLayoutWeek);
			container.addView(reLayoutWeek);

			btnReccWeekItemPrev = (Button) findViewById(R.id.btnReccWeekItemPrev);
			btnReccWeekNum = (Button) findViewById(R.id.btnReccWeekNum);
			btnReccWeekItemNext = (Button) findViewById(R.id.btnReccWeekItemNext);

			chkReccWeekSunday = (CheckBox) findViewById(R.id.chkReccWeekSunday);
			chkReccWeekMonday = (CheckBox) findViewById(R.id.chkReccWeekMonday);
			chkReccWeekTuesday = (CheckBox) findViewById(R.id.chkReccWeekTuesday);
			chkReccWeekWednesday = (CheckBox) findViewById(R.id.chkReccWeekWednesday);
			chkReccWeekThursday = (CheckBox) findViewById(R.id.chkReccWeekThursday);
			chkReccWeekFriday = (CheckBox) findViewById(R.id.chkReccWeekFriday);
			chkReccWeekSaturday = (CheckBox) findViewById(R.id.chkReccWeekSaturday);

			btnReccWeekNum.setText(String.valueOf(intWeekFrequency));

			btnReccWeekItemPrev.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Lower bound 1; with Next this keeps the frequency between 1 and 12.
					if (intWeekFrequency > 1) {
						intWeekFrequency -= 1;
					}
					btnReccWeekNum.setText(String.valueOf(intWeekFrequency));
				}
			});

			btnReccWeekItemNext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					if (intWeekFrequency < 12) {
						intWeekFrequency += 1;
					}
					btnReccWeekNum.setText(String.valueOf(intWeekFrequency));
				}
			});

			// Hidden after building so that only the caller of the later set*View method shows a
			// panel.
			reLayoutWeek.setVisibility(View.INVISIBLE);

			isWeekInitialized = !isWeekInitialized;
			changeButtonBackgroundImage(false, true, false, false);

		} else {
			reLayoutWeek.setVisibility(View.VISIBLE);
			reLayoutMonth.setVisibility(View.INVISIBLE);
			reLayoutYear.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Sets intViewType to 3 even on the first call from initializeView; setDayView runs afterwards
	 * and sets the final default.
	 */
	private void setMonthView() {
		intViewType = 3;
		if (!isMonthInitialized) {
			layoutInflater.inflate(R.layout.appointment_reccurence_month,
					reLayoutMonth);
			container.addView(reLayoutMonth);

			btnReccMonthItemPrev = (Button) findViewById(R.id.btnReccMonthItemPrev);
			btnReccMonthNum = (Button) findViewById(R.id.btnReccMonthNum);
			btnReccMonthItemNext = (Button) findViewById(R.id.btnReccMonthItemNext);

			btnReccMonthNum.setText(String.valueOf(intDays));

			btnReccMonthItemPrev.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Prev lowers the shared day to no less than 1 and keeps the monthly and
					// yearly labels matching.
					if (intDays > 1) {
						intDays -= 1;
					}
					btnReccMonthNum.setText(String.valueOf(intDays));
					btnReccYearNum.setText(String.valueOf(intDays));
				}
			});

			btnReccMonthItemNext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					// intDays is shared by the monthly and yearly rules, so both labels show the
					// same day. The year label is only refreshed while the new day is below the
					// selected month's length; showing the yearly panel brings it up to date.
					if (intDays < 31) {
						intDays += 1;
						if (intDays < getMonthDays(intCurrentMonthSelected)) {
							btnReccYearNum.setText(String.valueOf(intDays));
						}
						btnReccMonthNum.setText(String.valueOf(intDays));
					}
				}
			});

			reLayoutMonth.setVisibility(View.INVISIBLE);

			isMonthInitialized = !isMonthInitialized;
			changeButtonBackgroundImage(false, false, true, false);

		} else {
			reLayoutWeek.setVisibility(View.INVISIBLE);
			reLayoutMonth.setVisibility(View.VISIBLE);
			reLayoutYear.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * The yearly panel adds a month choice, and its day buttons respect that month's length,
	 * unlike the monthly buttons.
	 */
	private void setYearView() {
		intViewType = 4;
		if (!isYearInitialized) {
			layoutInflater.inflate(R.layout.appointment_reccurence_year,
					reLayoutYear);
			container.addView(reLayoutYear);

			btnReccYearItemPrev = (Button) findViewById(R.id.btnReccYearItemPrev);
			btnReccYearNum = (Button) findViewById(R.id.btnReccYearNum);
			btnReccYearItemNext = (Button) findViewById(R.id.btnReccYearItemNext);
			rdbGroupReccMonths = (RadioGroup) findViewById(R.id.rdbGroupReccMonths);

			btnId = new int[] { R.id.rdbReccYearJan, R.id.rdbReccYearFeb,
					R.id.rdbReccYearMar, R.id.rdbReccYearApr,
					R.id.rdbReccYearMay, R.id.rdbReccYearJun,
					R.id.rdbReccYearJuly, R.id.rdbReccYearAug,
					R.id.rdbReccYearSep, R.id.rdbReccYearOct,
					R.id.rdbReccYearNov, R.id.rdbReccYearDec };

			// Month radio buttons get the month number (1-12) as their id
			RadioButton[] btnArray = new RadioButton[12];
			for (int i = 1; i < 13; i++) {
				btnArray[i - 1] = (RadioButton) findViewById(btnId[i - 1]);
				btnArray[i - 1].setId(i);

			}
			// Checked before the group listener is attached, so this initial check does not run
			// it.
			btnArray[intCurrentMonthSelected - 1].setChecked(true);
			rdbGroupReccMonths
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(final RadioGroup group,
													 final int checkedId) {
							// Example: moving from January with day 31 to April clamps the day to
							// 30; switching to a longer month leaves the day unchanged.
							intCurrentMonthSelected = checkedId;

							if (intDays > getMonthDays(intCurrentMonthSelected)) {
								intDays = getMonthDays(intCurrentMonthSelected);
							}
							btnReccYearNum.setText(String.valueOf(intDays));
						}
					});
			btnReccYearNum.setText(String.valueOf(intDays));
			btnReccYearItemPrev.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					if (intDays > 1) {
						intDays -= 1;
					}
					btnReccYearNum.setText(String.valueOf(intDays));
					btnReccMonthNum.setText(String.valueOf(intDays));
				}
			});

			btnReccYearItemNext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Example: with February selected and day 29, Next leaves the day at 29
					// because getMonthDays returns 29.
					if (intDays < getMonthDays(intCurrentMonthSelected)) {
						intDays += 1;
					}

					btnReccYearNum.setText(String.valueOf(intDays));
					btnReccMonthNum.setText(String.valueOf(intDays));
				}
			});

			reLayoutYear.setVisibility(View.INVISIBLE);

			isYearInitialized = !isYearInitialized;
			changeButtonBackgroundImage(false, false, false, true);

		} else {
			reLayoutWeek.setVisibility(View.INVISIBLE);
			reLayoutMonth.setVisibility(View.INVISIBLE);
			reLayoutYear.setVisibility(View.VISIBLE);
			// The monthly counter may have passed the selected month's length; the yearly rule
			// keeps to it, and its label shows the day that is saved.
			if (intDays > getMonthDays(intCurrentMonthSelected)) {
				intDays = getMonthDays(intCurrentMonthSelected);
				btnReccMonthNum.setText(String.valueOf(intDays));
			}
			btnReccYearNum.setText(String.valueOf(intDays));
		}

	}

	/**
	 * Restores a saved rule after initializeView has built every panel, so the weekly, monthly and
	 * yearly views all exist here.
	 */
	private void setRecurrenceData() {

		// The checkbox is shown only when the caller allows turning recurrence off; new
		// appointments always show it below.
		chkReccurence.setVisibility(isRecurrenceOFF ? View.VISIBLE : View.INVISIBLE);

		if (isChecked) {
			chkReccurence.setChecked(true);
		}
		// Only new appointments hide or show the rule controls from isChecked; existing ones keep
		// the layout's own visibility.
		if (isNewAppointment) {
			chkReccurence.setVisibility(View.VISIBLE);
			setComponentVisibility(isChecked);
		}
		// A long web-service date is reformatted as MM/dd/yyyy for display; a short one is shown
		// as stored.
		if(aReccuranceData.getStrEndDate().length() > 10) {
			dateServiceStartTime = CommonFunctions
					.convertStringToDate(CommonFunctions.wsAppointmentDateFormatter,
							aReccuranceData.getStrEndDate());
			txtEndByDate.setText(CommonFunctions
					.convertDateToString("MM/dd/yyyy", CommonFunctions
							.convertStringToDate(
									CommonFunctions.wsAppointmentDateFormatter,
									aReccuranceData.getStrEndDate())));
		} else {
			dateServiceStartTime = CommonFunctions
					.convertStringToDate(CommonFunctions.dateFormatter,
							aReccuranceData.getStrEndDate());
			txtEndByDate.setText(aReccuranceData.getStrEndDate());
		}

		// Restores the panel, highlight and counters for the saved rule type; any other value
		// leaves the daily default from initializeView.
		switch (aReccuranceData.getIntRuleType()) {
			case 1:
				intViewType = aReccuranceData.getIntRuleType();
				setViewVisibilities(View.INVISIBLE, View.INVISIBLE,
						View.INVISIBLE);
				changeButtonBackgroundImage(true, false, false, false);

				break;
			case 2:
				intViewType = aReccuranceData.getIntRuleType();
				setViewVisibilities(View.VISIBLE, View.INVISIBLE,
						View.INVISIBLE);

				// An empty rule day skips the day checkboxes, so none are restored.
				if (aReccuranceData.getStrRuleDay().length() > 0) {
					setWeekCheckStatus(aReccuranceData.getStrRuleDay().split(
							","));
				}
				changeButtonBackgroundImage(false, true, false, false);

				break;
			case 3:
				intViewType = aReccuranceData.getIntRuleType();
				setViewVisibilities(View.INVISIBLE, View.VISIBLE,
						View.INVISIBLE);
				setMonthCheckStatus();
				changeButtonBackgroundImage(false, false, true, false);

				break;
			case 4:
				intViewType = aReccuranceData.getIntRuleType();
				setViewVisibilities(View.INVISIBLE, View.INVISIBLE,
						View.VISIBLE);
				setYearCheckStatus();
				changeButtonBackgroundImage(false, false, false, true);

				break;
		}
	}
	private void setViewVisibilities(final int week, final int month, final int year) {
		reLayoutWeek.setVisibility(week);
		reLayoutMonth.setVisibility(month);
		reLayoutYear.setVisibility(year);
	}

	/**
	 * Values other than "1" to "7" are ignored; the frequency and labels are reset on every pass,
	 * so the result is the same as setting them once.
	 */
	private void setWeekCheckStatus(final String[] values) {

		for (int i = 0; i < values.length; i++) {
			if (values[i].equals("1")) {
				chkReccWeekSunday.setChecked(true);
			} else if (values[i].equals("2")) {
				chkReccWeekMonday.setChecked(true);
			} else if (values[i].equals("3")) {
				chkReccWeekTuesday.setChecked(true);
			} else if (values[i].equals("4")) {
				chkReccWeekWednesday.setChecked(true);
			} else if (values[i].equals("5")) {
				chkReccWeekThursday.setChecked(true);
			} else if (values[i].equals("6")) {
				chkReccWeekFriday.setChecked(true);
			} else if (values[i].equals("7")) {
				chkReccWeekSaturday.setChecked(true);
			}
			intWeekFrequency = aReccuranceData.getSrtWeekFrequency();
			btnReccWeekNum.setText(String.valueOf(intWeekFrequency));
			btnReccMonthNum.setText(String.valueOf(intDays));
			btnReccYearNum.setText(String.valueOf(intDays));
		}
	}

	private void setMonthCheckStatus() {
		// A rule day that is not a plain integer makes Integer.valueOf throw
		// NumberFormatException.
		intDays = Integer.valueOf(aReccuranceData.getStrRuleDay());
		btnReccMonthNum.setText(String.valueOf(intDays));
		btnReccYearNum.setText(String.valueOf(intDays));
		btnReccWeekNum.setText(String.valueOf(intWeekFrequency));

	}

	/**
	 * Finds the month button by the saved month number, which works only because setYearView
	 * remapped the ids to 1 to 12. When the month changes, the group listener runs first, and the
	 * saved day then overwrites its clamp.
	 */
	private void setYearCheckStatus() {
		((RadioButton) findViewById(aReccuranceData.getIntRuleMonth()))
				.setChecked(true);

		intDays = Integer.valueOf(aReccuranceData.getStrRuleDay());
		btnReccYearNum.setText(String.valueOf(intDays));
		btnReccMonthNum.setText(String.valueOf(intDays));
		btnReccWeekNum.setText(String.valueOf(intWeekFrequency));

	}

	/**
	 * February always counts 29 days, so the 29th can be chosen in any year.
	 */
	private int getMonthDays(final int month) {
		if ((month == 4) || (month == 6) || (month == 9) || (month == 11)) {
			return 30;
		} else if (month == 2) {
			return 29;

		} else {
			return 31;
		}
	}

	/**
	 * Empty: this screen restores nothing here, because its state comes from the static fields
	 * each time onCreate runs.
	 */
	@Override
	protected void restoreStateFromFreeze() {

	}

	@Override
	protected void onActivityResult(final int requestCode,
									final int resultCode, final Intent data) {

		// Only the date picker's request is handled; a result other than RESULT_OK leaves the end
		// date as it was.
		switch (requestCode) {
			case DATETIME_RESULT_CODE:
				if (resultCode == Activity.RESULT_OK) {
					// The picker returns its date as the serializable extra "serviceTime".
					dateServiceStartTime = (Date) data.getExtras().getSerializable(
							"serviceTime");
					txtEndByDate.setText(CommonFunctions
							.convertDateToString(
									CommonFunctions.dateFormatter,
									dateServiceStartTime));

					// Also writes into aData when it exists, so the output rule gets the new end
					// date even before Done.
					if (aData != null) {
						aData.setStrEndDate(CommonFunctions
								.convertDateToString(
										CommonFunctions.dateFormatter,
										dateServiceStartTime));
					}
				}
				break;
		}

	}

	@Override
	public void onStart() {

		super.onStart();

	}

	@Override
	protected void onPause() {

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
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		// Ids match the two warning calls in setRecurrenceObject; any other id yields no dialog.
		switch (id) {
			case mAppReccDialog:
				dialog = builderRecurrenceDate.create();
				break;
			case mAppRecDayDialog:
				dialog = builderRecurrenceDay.create();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	/**
	 * In every call here exactly one flag is true: that mode button gets the dark brown background
	 * and the rest get orange.
	 */
	private void changeButtonBackgroundImage(final Boolean isDay,
											 final Boolean isWeek, final Boolean isMonth, final Boolean isYear) {

		btnDaily.setBackgroundDrawable(getResources().getDrawable(
				isDay ? R.drawable.darkbrown_button : R.drawable.orange_button));
		btnWeekly
				.setBackgroundDrawable(getResources().getDrawable(
						isWeek ? R.drawable.darkbrown_button
								: R.drawable.orange_button));
		btnMonthly.setBackgroundDrawable(getResources().getDrawable(
				isMonth ? R.drawable.darkbrown_button : R.drawable.orange_button));
		btnYearly.setBackgroundDrawable(getResources().getDrawable(
				isYear ? R.drawable.darkbrown_button : R.drawable.orange_button));

	}

}
