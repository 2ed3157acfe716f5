/*
 * Lets the user turn recurrence on or off for a personal off entry and pick a daily, weekly,
 * monthly or yearly rule with an optional end date, then writes the result into the static aData
 * object and finishes with RESULT_OK. Input arrives through static fields: aReccuranceData, when
 * set, is the rule shown for editing, and the flags isNewPersonalOff, isChecked and
 * isRecurrenceOFF choose which controls appear. onCreate builds the screen in initializeView,
 * which inflates the week, month and year panels into one container, and only then restores saved
 * values, because the restore code writes into views those panels own. The end date is picked in
 * AppointmentDateTimeActivity, seeded through its static dateToCalculate field and returned
 * through onActivityResult. The monthly and yearly panels share one day counter, intDays, and the
 * Done button validates and copies the current panel's values in setRecurrenceObject.
 */
package com.evmerex.calendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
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

public class PersonalOffReccurenceActivity extends CommonActivity {
    /**
     * Recurrence being edited; when null, onCreate hides all rule controls and no saved values are
     * restored. This class only reads it and never assigns it.
     */
    public static AppointmentReccuranceData aReccuranceData = null;
    /**
     * Result of Done: filled by setRecurrenceObject when recurrence is checked, set to null for a
     * new entry or to a fresh empty object for an existing one when unchecked. An existing object
     * is reused, so fields the chosen rule does not write keep their earlier values.
     */
    public static AppointmentReccuranceData aData = null;
    /**
     * Chooses the Done branch for unchecked recurrence and, in setRecurrenceData, whether the
     * recurrence checkbox is forced visible.
     */
    public static Boolean isNewPersonalOff = false;
    /**
     * Set together with isRecurrenceOFF on Done; setRecurrenceData uses it for the controls of a
     * new entry and to decide whether the end date label is shown.
     */
    public static Boolean isChecked = false;
    /**
     * Whether recurrence is on; setRecurrenceData checks the checkbox from it and, for an existing
     * entry that has it set, hides the checkbox.
     */
    public static Boolean isRecurrenceOFF = false;
    public static Boolean isRecurrence = false;
    /**
     * Three states: null until an end choice is known, which happens when there is no rule to
     * edit; setRecurrenceObject treats null like false and stores no end date.
     */
    Boolean isEndDate;
    /**
     * Request code for the end date picker, matched in onActivityResult.
     */
    private static final int DATETIME_RESULT_CODE = 101;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog: 0 for the missing end date
     * warning, 1 for the missing weekday warning.
     */
    private final int mAppReccDialog = 0;
    private final int mAppRecDayDialog = 1;
    // UI Components
    private Button btnDone = null;
    private CheckBox chkReccurence = null;
    private Button btnDaily = null;
    private Button btnWeekly = null;
    private Button btnMonthly = null;
    private Button btnYearly = null;
    private RadioButton rdbNoEnd = null;
    private RadioButton rdbEndBy = null;
    private TextView txtEndByDate = null;
    private ImageView imgNext = null;
    private Button btnReccWeekItemPrev = null;
    private Button btnReccWeekNum = null;
    private Button btnReccWeekItemNext = null;
    private TextView txtReccEvry = null;
    private TextView txtWeekOn = null;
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
    private ViewGroup container;
    private RelativeLayout reLayoutWeek;
    private RelativeLayout reLayoutMonth;
    private RelativeLayout reLayoutYear;
    private LayoutInflater layoutInflater;
    // Variable Declaration
    private Boolean isDayInitialized = false;
    private Boolean isWeekInitialized = false;
    private Boolean isMonthInitialized = false;
    private Boolean isYearInitialized = false;
    /**
     * Day of month for the monthly and yearly rules; both panels edit and display this one
     * counter. Monthly caps it at 31, yearly at the selected month's length from getMonthDays.
     */
    private int intDays = 1;
    /**
     * Weekly interval saved as the week frequency; it only changes when an existing weekly rule is
     * loaded, since the week panel hides its counter buttons.
     */
    private int intWeekFrequency = 1;
    /**
     * Selected month, 1 for January to 12 for December, matching the ids given to the month radio
     * buttons in setYearView. Saved as the rule month for every rule type.
     */
    private int intCurrentMonthSelected = 1;
    private int[] btnId;
    /**
     * Current rule type: 1 daily, 2 weekly, 3 monthly, 4 yearly. Each set*View call sets it, and
     * setRecurrenceObject saves it and switches on it.
     */
    private int intViewType = 0;
    private AlertDialog.Builder builderRecurrenceDate;
    private AlertDialog.Builder builderRecurrenceDay;
    /**
     * Chosen end-by date; null means none picked yet, which makes Done warn while End By is on.
     */
    private Date dateServiceStartTime = null;
    /**
     * Weekday list built on Done, for example "2,6" for Monday and Friday.
     */
    private String strWeekSelected = "";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.personaloff_reccurence);
        SetActivityIcon();
        SetActivityTitle("Recurrence");
        initializeView();
        // With no rule to edit the screen opens with recurrence off and all rule controls hidden;
        // otherwise saved values are pushed into the views initializeView has just created.
        if (aReccuranceData == null) {
            setComponentVisibility(false);
        } else {
            setRecurrenceData();
        }
    }

    /**
     * Shows or hides the rule buttons, end options, panel container and next image together;
     * INVISIBLE keeps their layout space. The recurrence checkbox itself is not touched.
     */
    private void setComponentVisibility(boolean isChecked) {

        if (isChecked) {
            btnDaily.setVisibility(View.VISIBLE);
            btnWeekly.setVisibility(View.VISIBLE);
            btnMonthly.setVisibility(View.VISIBLE);
            btnYearly.setVisibility(View.VISIBLE);
            rdbEndBy.setVisibility(View.VISIBLE);
            rdbNoEnd.setVisibility(View.VISIBLE);
            txtEndByDate.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
            imgNext.setVisibility(View.VISIBLE);
        } else {
            btnDaily.setVisibility(View.INVISIBLE);
            btnWeekly.setVisibility(View.INVISIBLE);
            btnMonthly.setVisibility(View.INVISIBLE);
            btnYearly.setVisibility(View.INVISIBLE);
            rdbEndBy.setVisibility(View.INVISIBLE);
            rdbNoEnd.setVisibility(View.INVISIBLE);
            txtEndByDate.setVisibility(View.INVISIBLE);
            container.setVisibility(View.INVISIBLE);
            imgNext.setVisibility(View.INVISIBLE);
        }

    }

    private void initializeView() {
        if (aReccuranceData != null) {
            if (aReccuranceData.getStrEndDate() != null) {
                // Strings longer than 10 characters are parsed with the web service appointment
                // format, shorter ones with the plain date format.
                if (aReccuranceData.getStrEndDate().toString().length() > 10) {
                    dateServiceStartTime = CommonFunctions.convertStringToDate(CommonFunctions.wsAppointmentDateFormatter, aReccuranceData.getStrEndDate());
                } else {
                    dateServiceStartTime = CommonFunctions.convertStringToDate(CommonFunctions.dateFormatter, aReccuranceData.getStrEndDate());
                }

            } else {
                // With no stored end date the end option starts off; with no rule at all isEndDate
                // stays null.
                isEndDate = false;
            }
        }
        // Create include views
        reLayoutWeek = new RelativeLayout(this, null);
        reLayoutMonth = new RelativeLayout(this, null);
        reLayoutYear = new RelativeLayout(this, null);
        // Initialize components
        btnDone = (Button) findViewById(R.id.btnReccuranceDateDone);
        chkReccurence = (CheckBox) findViewById(R.id.chkReccurence);
        btnDaily = (Button) findViewById(R.id.btnReccDaily);
        btnWeekly = (Button) findViewById(R.id.btnReccWeekly);
        btnMonthly = (Button) findViewById(R.id.btnReccMonthly);
        btnYearly = (Button) findViewById(R.id.btnReccYearly);
        rdbNoEnd = (RadioButton) findViewById(R.id.rdbReccNoEnd);
        rdbEndBy = (RadioButton) findViewById(R.id.rdbReccEndBy);
        txtEndByDate = (TextView) findViewById(R.id.txtReccEndBy);
        imgNext = (ImageView) findViewById(R.id.imgReccNext);
        container = (ViewGroup) findViewById(R.id.rlayRecurrenceMiddleView);
        // Set the visible property of end by text to visible
        txtEndByDate.setVisibility(View.VISIBLE);
        // No parsed end date means the screen starts with No End checked.
        if (dateServiceStartTime == null) {
            rdbNoEnd.setChecked(true);
        }
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Each rule button highlights itself and shows its panel; initializeView has already run
        // all four set*View calls, so these clicks only switch visibility.
        btnDaily.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                changeButtonBackgroundImage(true, false, false, false);
                setDayView();
            }
        });
        btnWeekly.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                changeButtonBackgroundImage(false, true, false, false);
                setWeekView();
            }
        });
        btnMonthly.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                changeButtonBackgroundImage(false, false, true, false);
                setMonthView();
            }
        });
        btnYearly.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                changeButtonBackgroundImage(false, false, false, true);
                setYearView();
            }
        });
        btnDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Update ReccuranceData
                if (isNewPersonalOff) {
                    if (chkReccurence.isChecked()) {
                        isRecurrenceOFF = isChecked = true;
                        if (aData == null) {
                            aData = new AppointmentReccuranceData();
                        }
                        // setRecurrenceObject finishes the activity itself, or stays open after
                        // showing a warning; the flags are already true either way.
                        setRecurrenceObject();
                    } else {
                        isRecurrenceOFF = isChecked = false;
                        aData = null;
                        PersonalOffReccurenceActivity.this.setResult(RESULT_OK, new Intent());
                        PersonalOffReccurenceActivity.this.finish();
                    }
                } else {
                    if (chkReccurence.isChecked()) {
                        isRecurrenceOFF = isChecked = true;
                        if (aData == null) {
                            aData = new AppointmentReccuranceData();
                        }
                        setRecurrenceObject();
                    } else {
                        isRecurrenceOFF = isChecked = false;
                        aData = new AppointmentReccuranceData();
                        PersonalOffReccurenceActivity.this.setResult(RESULT_OK, new Intent());
                        PersonalOffReccurenceActivity.this.finish();
                    }
                }
            }
        });
        chkReccurence.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            // The parameter shadows the static isChecked field, which is not changed here; only
            // visibility follows the checkbox, and no data changes until Done.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setComponentVisibility(isChecked);
            }
        });
        rdbEndBy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The isChecked argument is not read, so this body runs on any change of End By's
            // checked state.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rdbNoEnd.isChecked()) {
                    // Unchecking No End runs its listener, which hides the end label and clears
                    // isEndDate; the steps below set both back.
                    rdbNoEnd.setChecked(false);
                }
                // For a new entry or no result yet, the picker is seeded with the date already
                // chosen, or else today; an existing Date object is reused and changed in place.
                if (isNewPersonalOff || aData == null) {
                    if (AppointmentDateTimeActivity.dateToCalculate == null) {
                        AppointmentDateTimeActivity.dateToCalculate = new Date();
                    }
                    if (dateServiceStartTime == null) {
                        AppointmentDateTimeActivity.dateToCalculate.setTime(CommonFunctions.dateToday.getTime());
                    } else {
                        AppointmentDateTimeActivity.dateToCalculate.setTime(dateServiceStartTime.getTime());
                    }
                } else {
                    // For an existing result, its stored end date seeds the picker, parsed with
                    // the same length rule as in initializeView; no stored date means today.
                    if (aData.getStrEndDate() == null) {
                        AppointmentDateTimeActivity.dateToCalculate = new Date();
                        AppointmentDateTimeActivity.dateToCalculate.setTime(CommonFunctions.dateToday.getTime());
                    } else {
                        if (aData.getStrEndDate().length() > 10) {
                            AppointmentDateTimeActivity.dateToCalculate = CommonFunctions.convertStringToDate(CommonFunctions.wsAppointmentDateFormatter, aData.getStrEndDate());
                        } else {
                            AppointmentDateTimeActivity.dateToCalculate = CommonFunctions.convertStringToDate(CommonFunctions.dateFormatter, aData.getStrEndDate());
                        }
                    }
                }
                // Comes after No End was unchecked above, so the end date stays on and its label
                // visible.
                isEndDate = true;
                txtEndByDate.setVisibility(View.VISIBLE);
                AppointmentDateTimeActivity.intTimeSelectionAvail = 2;
                Intent reccDateIntent = new Intent(buttonView.getContext(), AppointmentDateTimeActivity.class);
                // The picked date comes back through onActivityResult under this request code.
                PersonalOffReccurenceActivity.this.startActivityForResult(reccDateIntent, DATETIME_RESULT_CODE);
            }
        });
        rdbNoEnd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Also runs when the End By listener unchecks No End; that listener then turns the end
            // state back on.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                txtEndByDate.setVisibility(View.INVISIBLE);
                isEndDate = false;
            }
        });
        // Builds the week, month and year panels once each, hidden, and ends with setDayView so
        // the screen starts on the daily rule with Daily highlighted; each call overwrites
        // intViewType and the highlight, so the last call wins.
        setWeekView();
        setMonthView();
        setYearView();
        setDayView();
    }

    /**
     * The selected rule button gets the dark brown background and the others orange; the yearly
     * line inverts the test but gives the same mapping.
     */
    private void changeButtonBackgroundImage(Boolean isDay, Boolean isWeek, Boolean isMonth, Boolean isYear) {
        btnDaily.setBackgroundDrawable(getResources().getDrawable((isDay) ? R.drawable.darkbrown_button : R.drawable.orange_button));
        btnWeekly.setBackgroundDrawable(getResources().getDrawable((isWeek) ? R.drawable.darkbrown_button : R.drawable.orange_button));
        btnMonthly.setBackgroundDrawable(getResources().getDrawable((isMonth) ? R.drawable.darkbrown_button : R.drawable.orange_button));
        btnYearly.setBackgroundDrawable(getResources().getDrawable((!isYear) ? R.drawable.orange_button : R.drawable.darkbrown_button));

    }

    /*
     * Set the data to be posted
     */
    private void setRecurrenceObject() {
        // Rule type and month are written before any check, so they stay on aData even when a
        // warning below returns early; the month is saved whatever the rule type.
        aData.setIntRuleType(intViewType);
        aData.setIntRuleMonth(intCurrentMonthSelected);
        if (isEndDate != null && isEndDate) {
            // End By is on but no date was picked: warn and return without finishing, so the user
            // stays on this screen.
            if (dateServiceStartTime == null) {
                int mId = mAppReccDialog;
                builderRecurrenceDate = null;
                builderRecurrenceDate = new AlertDialog.Builder(this);
                builderRecurrenceDate.setTitle("Warning!");
                builderRecurrenceDate.setMessage("Please Select End Date");
                builderRecurrenceDate.setNeutralButton("OK", null);
                // Android calls onCreateDialog only for the first showDialog of each id and reuses
                // that dialog afterwards.
                showDialog(mId);

                return;
            } else {
                // Stored in the plain date format, whatever format the end date was read in.
                aData.setStrEndDate(CommonFunctions.convertDateToString(CommonFunctions.dateFormatter, dateServiceStartTime));
            }
        } else {
            // No End, or no end choice made, clears any earlier end date.
            aData.setStrEndDate(null);
        }
        switch (intViewType) {
            case 1:
                // Set day variables
                aData.setSrtWeekFrequency((short) 1);
                break;
            case 2:
                // Weekly needs at least one weekday; with none, warn and stay open.
                if (!chkReccWeekSunday.isChecked() && !chkReccWeekMonday.isChecked() && !chkReccWeekTuesday.isChecked() && !chkReccWeekWednesday.isChecked() && !chkReccWeekThursday.isChecked() && !chkReccWeekFriday.isChecked() && !chkReccWeekSaturday.isChecked()) {
                    int mId = mAppRecDayDialog;
                    builderRecurrenceDay = null;
                    builderRecurrenceDay = new AlertDialog.Builder(this);
                    builderRecurrenceDay.setTitle("Warning!");
                    builderRecurrenceDay.setMessage("Please Select Day");
                    builderRecurrenceDay.setNeutralButton("OK", null);
                    showDialog(mId);

                    return;
                }
                // Builds the day list in Sunday to Saturday order as 1 to 7, each number followed
                // by a comma except Saturday's.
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
                // Trims the trailing comma left when Saturday is unchecked: Monday and Friday give
                // "2,6," then "2,6", while Sunday and Saturday give "1,7" with nothing to trim.
                // The string is never empty here because the check above needs one day.
                if (strWeekSelected.substring(strWeekSelected.length() - 1, strWeekSelected
                        .length()).equals(",")) {
                    strWeekSelected = strWeekSelected.substring(0, strWeekSelected.length() - 1);
                }
                aData.setStrRuleDay(strWeekSelected);
                // The interval is 1 unless an existing weekly rule loaded another value.
                aData.setSrtWeekFrequency((short) intWeekFrequency);
                break;
            // Monthly and yearly both save the shared day counter as the rule day with interval 1;
            // for yearly, the month is the rule month written above.
            case 3:
                aData.setStrRuleDay(String.valueOf(intDays));
                aData.setSrtWeekFrequency((short) 1);
                break;
            case 4:
                aData.setStrRuleDay(String.valueOf(intDays));
                aData.setSrtWeekFrequency((short) 1);
                break;
        }
        // Finishes with RESULT_OK and an empty Intent; the rule itself is left in the static
        // aData.
        PersonalOffReccurenceActivity.this.setResult(RESULT_OK, new Intent());
        PersonalOffReccurenceActivity.this.finish();

    }

    /**
     * Set Daily options
     */
    private void setDayView() {
        // Daily has no panel of its own: the first call only marks it built and highlights Daily,
        // later calls hide all three panels.
        intViewType = 1;
        // Create view for day only once
        if (!isDayInitialized) {
            // Update flag
            isDayInitialized = !isDayInitialized;
            // Change button background color
            changeButtonBackgroundImage(true, false, false, false);
        } else {
            reLayoutWeek.setVisibility(View.INVISIBLE);
            reLayoutMonth.setVisibility(View.INVISIBLE);
            reLayoutYear.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set Week options
     */
    private void setWeekView() {
        intViewType = 2;
        // Clears the weekday list; Done rebuilds it from the checkboxes.
        strWeekSelected = "";
        if (!isWeekInitialized) {
            layoutInflater.inflate(R.layout.appointment_reccurence_week, reLayoutWeek);
            // The panel is added to the container before its views are looked up, because the
            // activity's findViewById searches only views attached to its window.
            container.addView(reLayoutWeek);

            // Initialize Week Components
            btnReccWeekItemPrev = (Button) findViewById(R.id.btnReccWeekItemPrev);
            btnReccWeekNum = (Button) findViewById(R.id.btnReccWeekNum);
            btnReccWeekItemNext = (Button) findViewById(R.id.btnReccWeekItemNext);
            txtReccEvry = (TextView) findViewById(R.id.txtReccWeekEvery);
            txtWeekOn = (TextView) findViewById(R.id.txtReccWeeksOn);
            // Set visible property for week option components
            btnReccWeekItemPrev.setVisibility(View.INVISIBLE);
            btnReccWeekNum.setVisibility(View.INVISIBLE);
            btnReccWeekItemNext.setVisibility(View.INVISIBLE);
            txtReccEvry.setVisibility(View.INVISIBLE);
            txtWeekOn.setVisibility(View.INVISIBLE);
            // Weekdays checkboxes
            chkReccWeekSunday = (CheckBox) findViewById(R.id.chkReccWeekSunday);
            chkReccWeekMonday = (CheckBox) findViewById(R.id.chkReccWeekMonday);
            chkReccWeekTuesday = (CheckBox) findViewById(R.id.chkReccWeekTuesday);
            chkReccWeekWednesday = (CheckBox) findViewById(R.id.chkReccWeekWednesday);
            chkReccWeekThursday = (CheckBox) findViewById(R.id.chkReccWeekThursday);
            chkReccWeekFriday = (CheckBox) findViewById(R.id.chkReccWeekFriday);
            chkReccWeekSaturday = (CheckBox) findViewById(R.id.chkReccWeekSaturday);
            // Set visibility
            reLayoutWeek.setVisibility(View.INVISIBLE);
            // Update flag
            isWeekInitialized = !isWeekInitialized;
            // Change button images
            changeButtonBackgroundImage(false, true, false, false);
        } else {
            reLayoutWeek.setVisibility(View.VISIBLE);
            reLayoutMonth.setVisibility(View.INVISIBLE);
            reLayoutYear.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Set Month Options
     */
    private void setMonthView() {
        // Sets rule type 3; on first call builds the month panel, whose buttons share intDays with
        // the year panel.
        intViewType = 3;
        // Create view for month only once
        if (!isMonthInitialized) {
            layoutInflater.inflate(R.layout.appointment_reccurence_month, reLayoutMonth);
            container.addView(reLayoutMonth);
            // Initialize Month components
            btnReccMonthItemPrev = (Button) findViewById(R.id.btnReccMonthItemPrev);
            btnReccMonthNum = (Button) findViewById(R.id.btnReccMonthNum);
            btnReccMonthItemNext = (Button) findViewById(R.id.btnReccMonthItemNext);
            // Set initial value
            btnReccMonthNum.setText(String.valueOf(intDays));
            // Decrements to a floor of 1 and mirrors the value on the yearly label, so 5 becomes 4
            // on both.
            btnReccMonthItemPrev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    if (intDays > 1) {
                        intDays--;
                    }
                    btnReccMonthNum.setText(String.valueOf(intDays));
                    btnReccYearNum.setText(String.valueOf(intDays));
                }
            });
            btnReccMonthItemNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // Monthly allows up to 31 whatever month is selected. The yearly label follows
                    // only while the new value is below the selected month's length; showing the
                    // yearly panel brings it up to date.
                    if (intDays < 31) {
                        intDays++;
                        // With February selected (29 days): 27 becomes 28 and both labels show 28;
                        // 28 becomes 29 and only the monthly label changes.
                        if (intDays < getMonthDays(intCurrentMonthSelected)) {
                            btnReccYearNum.setText(String.valueOf(intDays));
                        }
                        btnReccMonthNum.setText(String.valueOf(intDays));
                    }
                }
            });
            // Set view visibility
            reLayoutMonth.setVisibility(View.INVISIBLE);
            // Update flag
            isMonthInitialized = !isMonthInitialized;
            // Change button images
            changeButtonBackgroundImage(false, false, true, false);
        } else {
            reLayoutWeek.setVisibility(View.INVISIBLE);
            reLayoutMonth.setVisibility(View.VISIBLE);
            reLayoutYear.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set Year Options
     */
    private void setYearView() {
        // Sets rule type 4; on first call also wires up the month radio buttons.
        intViewType = 4;
        // Create view for year only once
        if (!isYearInitialized) {
            layoutInflater.inflate(R.layout.appointment_reccurence_year, reLayoutYear);
            container.addView(reLayoutYear);
            // Initialize Year component
            btnReccYearItemPrev = (Button) findViewById(R.id.btnReccYearItemPrev);
            btnReccYearNum = (Button) findViewById(R.id.btnReccYearNum);
            btnReccYearItemNext = (Button) findViewById(R.id.btnReccYearItemNext);
            // Months radio group and radio buttons
            rdbGroupReccMonths = (RadioGroup) findViewById(R.id.rdbGroupReccMonths);
            // Layout ids for January to December, in month order.
            btnId = new int[]{R.id.rdbReccYearJan, R.id.rdbReccYearFeb,
                    R.id.rdbReccYearMar, R.id.rdbReccYearApr,
                    R.id.rdbReccYearMay, R.id.rdbReccYearJun,
                    R.id.rdbReccYearJuly, R.id.rdbReccYearAug,
                    R.id.rdbReccYearSep, R.id.rdbReccYearOct,
                    R.id.rdbReccYearNov, R.id.rdbReccYearDec};
            RadioButton[] btnArray = new RadioButton[12];
            // Replaces each radio button's id with its month number, 1 to 12, so the group's
            // checkedId is the month number and a saved rule month can be found with findViewById.
            for (int i = 1; i < 13; i++) {
                btnArray[i - 1] = (RadioButton) findViewById(btnId[i - 1]);
                btnArray[i - 1].setId(i);
            }
            // Checks the starting month, January by default, before the listener below exists, so
            // no clamp runs now.
            btnArray[intCurrentMonthSelected - 1].setChecked(true);
            rdbGroupReccMonths.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Switching month clamps the counter to the new month's length, so 31 with
                    // April selected becomes 30; only the yearly label is updated here.
                    intCurrentMonthSelected = checkedId;
                    if (intDays > getMonthDays(intCurrentMonthSelected)) {
                        intDays = getMonthDays(intCurrentMonthSelected);
                    }
                    btnReccYearNum.setText(String.valueOf(intDays));
                }
            });
            // Set initial value
            btnReccYearNum.setText(String.valueOf(intDays));
            btnReccYearItemPrev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    if (intDays > 1) {
                        intDays--;
                    }
                    btnReccYearNum.setText(String.valueOf(intDays));
                    btnReccMonthNum.setText(String.valueOf(intDays));
                }
            });
            btnReccYearItemNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // Increments up to the selected month's length and mirrors the value on the
                    // monthly label.
                    if (intDays < getMonthDays(intCurrentMonthSelected)) {
                        intDays++;
                    }
                    btnReccYearNum.setText(String.valueOf(intDays));
                    btnReccMonthNum.setText(String.valueOf(intDays));
                }
            });
            // Set view visibility
            reLayoutYear.setVisibility(View.INVISIBLE);
            // Update flag
            isYearInitialized = !isYearInitialized;
            // Change button images
            changeButtonBackgroundImage(false, false, false, true);
        } else {
            reLayoutWeek.setVisibility(View.INVISIBLE);
            reLayoutMonth.setVisibility(View.INVISIBLE);
            reLayoutYear.setVisibility(View.VISIBLE);
            // The monthly counter may have passed the selected month's length; the yearly rule
            // keeps to it, and its label shows the day that is saved.
            if (intDays > getMonthDays(intCurrentMonthSelected)) {
                // For example, monthly set to 31 with February selected: the counter becomes 29
                // and both labels show 29.
                intDays = getMonthDays(intCurrentMonthSelected);
                btnReccMonthNum.setText(String.valueOf(intDays));
            }
            btnReccYearNum.setText(String.valueOf(intDays));
        }
    }

    /*
     * Set the data if editing existing reccurence
     */
    private void setRecurrenceData() {
        // For an existing entry with recurrence on, the checkbox is hidden and stays checked; a
        // new entry always shows it.
        chkReccurence.setVisibility((!isNewPersonalOff && isRecurrenceOFF) ? View.INVISIBLE : View.VISIBLE);
        chkReccurence.setChecked(isRecurrenceOFF);
        // A new entry's controls follow isChecked, an existing one's follow isRecurrenceOFF.
        if (isNewPersonalOff) {
            chkReccurence.setVisibility(View.VISIBLE);
            setComponentVisibility(isChecked);
        } else {
            setComponentVisibility(isRecurrenceOFF);
        }
        // Re-parses the stored end date; the long form is shown as MM/dd/yyyy, the short form as
        // stored.
        if (aReccuranceData.getStrEndDate() != null) {
            if (aReccuranceData.getStrEndDate().length() > 10) {
                dateServiceStartTime = CommonFunctions.convertStringToDate(CommonFunctions.wsAppointmentDateFormatter, aReccuranceData.getStrEndDate());
                txtEndByDate.setText(CommonFunctions.convertDateToString("MM/dd/yyyy", CommonFunctions.convertStringToDate(CommonFunctions.wsAppointmentDateFormatter, aReccuranceData.getStrEndDate())));
            } else {
                dateServiceStartTime = CommonFunctions.convertStringToDate(CommonFunctions.dateFormatter, aReccuranceData.getStrEndDate());
                txtEndByDate.setText(aReccuranceData.getStrEndDate());
            }
            isEndDate = true;
        } else {
            isEndDate = false;
        }
        // Both branches above set isEndDate, so one of these cases always runs.
        if (isEndDate != null) {
            if (isEndDate) {
                rdbNoEnd.setChecked(false);
                if (isChecked) {
                    txtEndByDate.setVisibility(View.VISIBLE);
                }
            } else {
                // No end date: No End ends up checked and the end label hidden.
                rdbEndBy.setChecked(false);
                txtEndByDate.setVisibility(View.INVISIBLE);
                rdbNoEnd.setChecked(true);
            }
        }
        // Show selected reccurence
        switch (aReccuranceData.getIntRuleType()) {
            case 1:
                intViewType = aReccuranceData.getIntRuleType();
                setViewVisibilities(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
                changeButtonBackgroundImage(true, false, false, false);
                break;
            case 2:
                intViewType = aReccuranceData.getIntRuleType();
                setViewVisibilities(View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
                if (aReccuranceData.getStrRuleDay().length() > 0) {
                    setWeekCheckStatus(aReccuranceData.getStrRuleDay().split(","));
                }
                changeButtonBackgroundImage(false, true, false, false);
                break;
            case 3:
                intViewType = aReccuranceData.getIntRuleType();
                setViewVisibilities(View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
                setMonthCheckStatus();
                changeButtonBackgroundImage(false, false, true, false);
                break;
            case 4:
                intViewType = aReccuranceData.getIntRuleType();
                setViewVisibilities(View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
                setYearCheckStatus();
                changeButtonBackgroundImage(false, false, false, true);
                break;
        }
    }

    /**
     * Set view visibilities
     *
     * @param week  Week view
     * @param month Month view
     * @param year  Year View
     */
    private void setViewVisibilities(int week, int month, int year) {
        reLayoutWeek.setVisibility(week);
        reLayoutMonth.setVisibility(month);
        reLayoutYear.setVisibility(year);
    }

    /**
     * Set weekday checkbox status
     *
     * @param values weekday numbers, 1 for Sunday to 7 for Saturday
     */
    private void setWeekCheckStatus(String[] values) {
        /*
        SUN : 1
        MON : 2
        TUE : 3
        WED : 4
        THU : 5
        FRI : 6
        SAT : 7
        */
        for (int i = 0; i < values.length; i++) {
            // Values are matched as exact strings, so entries with spaces or outside 1 to 7 are
            // skipped.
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
            // These steps run once per value with the same result: they load the saved week
            // interval and write intDays, still its starting 1 for a weekly rule, into the hidden
            // month and year labels.
            intWeekFrequency = aReccuranceData.getSrtWeekFrequency();
            btnReccWeekNum.setText(String.valueOf(intWeekFrequency));
            // Assign the days to other btn as hidden
            btnReccMonthNum.setText(String.valueOf(intDays));
            btnReccYearNum.setText(String.valueOf(intDays));
        }
    }

    /**
     * Set Month options
     */
    private void setMonthCheckStatus() {
        // A rule day that is not an integer string makes Integer.valueOf throw
        // NumberFormatException. No cap to the month length is applied here; showing the yearly
        // panel applies it.
        intDays = Integer.valueOf(aReccuranceData.getStrRuleDay());
        btnReccMonthNum.setText(String.valueOf(intDays));
        // Set the values to other btns as hidden
        btnReccYearNum.setText(String.valueOf(intDays));
        // Keeps the week label in step with intWeekFrequency, 1 unless a weekly rule was loaded.
        btnReccWeekNum.setText(String.valueOf(intWeekFrequency));
    }

    /**
     * Set Year options
     */
    private void setYearCheckStatus() {
        ((RadioButton) findViewById(aReccuranceData.getIntRuleMonth())).setChecked(true);
        // The saved month was checked just above by id, which works because setYearView set the
        // ids to 1 to 12; that check runs the group listener, which may clamp intDays, but the
        // saved day replaces it here.
        intDays = Integer.valueOf(aReccuranceData.getStrRuleDay());
        btnReccYearNum.setText(String.valueOf(intDays));
        // Set the values to other btns as hidden
        btnReccMonthNum.setText(String.valueOf(intDays));
        btnReccWeekNum.setText(String.valueOf(intWeekFrequency));
    }

    /**
     * Get the total number of days in a month
     *
     * @param intMonth Selected month number
     * @return Total Days in a month
     */
    private int getMonthDays(int intMonth) {
        // Defaults to 31, also for numbers outside 1 to 12; February always gets 29, so day 29 can
        // be chosen in any year.
        int intMaxMonthDay = 31;
        if (intMonth == 4 || intMonth == 6 || intMonth == 9 || intMonth == 11) {
            intMaxMonthDay = 30;
        } else if (intMonth == 2) {
            intMaxMonthDay = 29;
        }
        return intMaxMonthDay;
    }

    /**
     * This and the following lifecycle overrides only defer to CommonActivity.
     */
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
    protected Dialog onCreateDialog(int id) {
        // Builds the warning from the builder that setRecurrenceObject filled just before calling
        // showDialog; any other id gives null.
        Dialog dialog;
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
     * Empty: nothing is restored here, and the static fields keep whatever values they last had.
     */
    @Override
    protected void restoreStateFromFreeze() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case DATETIME_RESULT_CODE:
                // Only a RESULT_OK return changes the end date; any other result keeps the earlier
                // date and label.
                if (resultCode == RESULT_OK) {
                    txtEndByDate.setVisibility(View.VISIBLE);

                    // The picker returns the date as a Serializable under "serviceTime"; on
                    // RESULT_OK the extras are read without a null check.
                    Bundle extras = data.getExtras();
                    dateServiceStartTime = (Date) (extras.getSerializable("serviceTime"));
                    // Shown in the plain date format; when aData exists it gets the new end date
                    // at once, before Done is pressed.
                    txtEndByDate.setText(CommonFunctions.convertDateToString(CommonFunctions.dateFormatter, dateServiceStartTime));
                    if (aData != null)
                        aData.setStrEndDate(CommonFunctions.convertDateToString(CommonFunctions.dateFormatter, dateServiceStartTime));
                }
                break;
        }
    }
}
