/*
 * Lets a user create, edit or delete one block of personal time off, sending each change as a form
 * POST to a web service and reading its XML reply. onCreate clears the static fields this screen
 * shares with PersonalOffReccurenceActivity and PersonalOffWorkOffActivity. In edit-series mode it
 * loads the recurrence rule first and builds the views afterwards. Submit runs
 * validateBookPersonalOff, which sends a check request; doAction reads the reply and may resend
 * the same data as a real booking. Each request runs on its own worker thread behind a progress
 * dialog and a 65-second timer. Results come back to the UI thread through poffHandler and
 * mHandler, with sMessage holding the last reply.
 */
package com.evmerex.calendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evmerex.beans.BookedAppointments;
import com.evmerex.beans.CalendarHours;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;
import com.evmerex.parsers.AppointmentRecurrenceParser;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
import org.xmlpull.v1.XmlPullParser;

import pl.alsavia.vetch.ancal.CommonActivity;

public class PersonalOffActivity extends CommonActivity {

	/**
	 * The view fields stay null until setAppointmentType binds them; in edit-series mode that
	 * happens only after the recurrence data request has ended.
	 */
	private Button btnPersonalOffSubmit = null;
	private Button btnPersDelete = null;
	private Button btnPersServiceStartTime = null;
	private Button btnPersonalOff = null;
	private Button btnPersWholeOff = null;
	private Button btnPersReccOff = null;
	private TextView txtPersProviderValue = null;
	private TextView txtPersStartTimeValue = null;
	private TextView txtPersEndTimeValue = null;
	private EditText edtPercomments = null;
	/**
	 * Built by onCreateDialog the first time mDialogProgress is shown; the timers call isShowing()
	 * on it only after showDialog has run.
	 */
	private ProgressDialog dataLoadProgress;
	/**
	 * Recurrence rule loaded by getRecurrenceData and used wherever
	 * PersonalOffReccurenceActivity.aData is null; for a new block it stays null unless a load has
	 * run.
	 */
	private com.evmerex.beans.AppointmentReccuranceData rData = null;
	/**
	 * Ids passed to showDialog and mapped in onCreateDialog; Android builds a managed dialog only
	 * the first time its id is shown and reuses it after that.
	 */
	private final int mDialogProgress = 1;
	private final int mPersTypeDialog = 2;
	/**
	 * Read for two keys: personalOffViewType (VIEW_POFF_EDIT or VIEW_POFF_NEW) and btnEditSeries
	 * (0, 1 or 2), which together pick every edit-mode branch below.
	 */
	private Bundle extras;
	private AlertDialog.Builder builderPersonalOffType;
	private String[] strPersonalOffTypes;
	/**
	 * VIEW_POFF_EDIT works on bAppointments, while VIEW_POFF_NEW starts a new block on
	 * CommonFunctions.dateToday.
	 */
	private final int VIEW_POFF_EDIT = 0;
	private final int VIEW_POFF_NEW = 1;
	/**
	 * The block's start and end; the day comes from the start, and hours and minutes are changed
	 * in place by onActivityResult and setCHoursData, so any holder of the same Date object sees
	 * those changes.
	 */
	private Date dateServiceStartTime = null;
	private Date dateServiceEndTime = null;

	private Calendar calWholeOffCalc = null;
	/**
	 * Working hours for the block's weekday, matched on Calendar.DAY_OF_WEEK (Sunday 1 to Saturday
	 * 7); null when no entry matches, in which case setCHoursData falls back to the business start
	 * and end times.
	 */
	private CalendarHours cHours = null;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to see which
	 * screen has returned.
	 */
	private static final int DATETIME_RESULT_CODE = 1004;
	private static final int RECCURANCE_RESULT_CODE = 1005;
	private static final int WHOLE_DAY_RESULT_CODE = 1006;

	/**
	 * Web service method names, each appended to CommonFunctions.wsURL after a slash to form the
	 * POST address.
	 */
	private static final String METHOD_NAME_BOOK_PERSONAL_OFF = "BookPersonalOff";
	private static final String METHOD_NAME_RECURRANCE_DATA = "GetRecurrenceData";
	private static final String METHOD_NAME_PERSONALOFF_DELETE = "DeletePersonalOff";

	/**
	 * Value sent as IsDeleteSeries; "Delete series" and the single-block confirmation set it true,
	 * and "Delete this" sets it false.
	 */
	private Boolean isDeleteService;
	/**
	 * 1-based personal off type, equal to the strPersonalOffTypes index plus one; e.g. the second
	 * array entry gives 2, which bookPersonalOff sends as PersonalOffType.
	 */
	private int intAppType;
	/**
	 * Each worker thread field is non-null while its request is recorded as running; the 65-second
	 * timers and mHandler test it to decide whether there is still anything to time out or clean
	 * up.
	 */
	private Thread startRecurrenceData;
	private Thread startDeleteData;
	private Thread getServerData;
	/**
	 * Created on the thread that starts a request, so runnables the worker posts to it run there
	 * rather than on the worker; stopThread sets it back to null.
	 */
	private Handler poffHandler = null;

	/**
	 * Timeout timers for the booking, delete and recurrence requests; CancelAllTimers stops
	 * whichever of them exist.
	 */
	CountDownTimer objTimer;
	CountDownTimer objTimerDel;
	CountDownTimer objTimerRec;

	private AlertDialog.Builder builderPersonalOffDelete;
	private AlertDialog.Builder builderPOffDeleteResponse;
	/**
	 * The booked entry being edited or deleted; edit mode, deletePersonalOff and getRecurrenceData
	 * all read it, so it must be set before this screen opens on an existing block.
	 */
	public static BookedAppointments bAppointments;

	/**
	 * Event codes for ExecuteEvent and RetryDialog; check and book both run bookPersonalOff and
	 * differ only in the value of isCheckOnly.
	 */
	private class Events

	{
		static final int EVENT_RECC_PERSONALOFF = 1;
		static final int EVENT_DELETE_PERSONALOFF = 2;
		static final int EVENT_BOOK_PERSONALOFF = 3;
		static final int EVENT_CHECK_PERSONALOFF = 4;
	}

	/**
	 * Last server reply text or the "Host is unresolved" marker; worker threads write it and
	 * doAction and mHandler read it on the UI thread, and only RetryDialog resets it to empty.
	 */
	String sMessage = "";
	/**
	 * Sent as IsCheckCancel: true for the first request after Submit, false once the user accepts
	 * an overlap. It is static, so every instance of this activity shares it.
	 */
	public static Boolean isCheckOnly = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		SetActivityTitle("Personal Off");
		SetActivityIcon();
		setContentView(R.layout.calendar_personaloff);
		// Clears the hand-off state of the recurrence and whole-day screens so nothing from an
		// earlier personal off carries over; it must run before setAppointmentType reads those
		// fields.
		reInitializeData();
		// A new block starts on dateToday, so it is given the current time when nothing has set it
		// yet.
		if(CommonFunctions.dateToday == null)
		{
			CommonFunctions.dateToday = Calendar.getInstance().getTime();
		}
		extras = getIntent().getExtras();
		// Editing a series needs the rule first, so the screen is built later by mHandler message
		// 0 calling setAppointmentType rather than here.
		if (extras.getInt("btnEditSeries") == 1) {
			showDialog(mDialogProgress);
			ExecuteEvent(Events.EVENT_RECC_PERSONALOFF);
		} else {
			setAppointmentType(extras.getInt("personalOffViewType"));
		}
	}

	/**
	 * Posted to poffHandler when the recurrence request returns; it hands over to mHandler message
	 * 0, which dismisses the progress dialog and builds the screen.
	 */
	private Runnable startDrawingRec = new Runnable() {
		@Override
		public void run() {
			CancelAllTimers();
			mHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Posted to poffHandler when the delete request returns; it hands over to mHandler message 1
	 * for the cleanup.
	 */
	private Runnable startDrawingDel = new Runnable() {
		@Override
		public void run() {
			CancelAllTimers();
			mHandler.sendEmptyMessage(1);
		}
	};

	/**
	 * Posted after bookPersonalOff returns: doAction reacts to sMessage first, then stopThread
	 * cancels the timers and clears the booking thread.
	 */
	private Runnable startDrawing = new Runnable() {
		@Override
		public void run() {
			doAction();
			stopThread();
		}
	};

	/**
	 * Runs the event only when checkNetworkRechability returns true; otherwise RetryDialog offers
	 * to run the same event again. Check and book set isCheckOnly before starting, because
	 * bookPersonalOff reads it while building the request.
	 */
	private void ExecuteEvent(int iEvent) {
		if (checkNetworkRechability()) {
			switch (iEvent) {
			case Events.EVENT_RECC_PERSONALOFF:
				startReccuranceData();
				break;
			case Events.EVENT_DELETE_PERSONALOFF:
				strarDeleteThread();
				break;
			case Events.EVENT_BOOK_PERSONALOFF:
				isCheckOnly = false;
				startAppThread();
				break;
			case Events.EVENT_CHECK_PERSONALOFF:
				isCheckOnly = true;
				startAppThread();
				break;
			}
		} else {
			RetryDialog(getResources().getString(R.string.msg_connection),
					iEvent);
		}
	}

	private void RetryDialog(String sMsg, final int iEvent) {
		// Clearing sMessage keeps a stale "Host is unresolved" from raising another retry when the
		// next reply is handled.
		sMessage = "";
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("Warning..");
		alertbox.setMessage(sMsg);
		// A new block gets only OK. In edit mode, Retry re-runs the same event and Cancel ends the
		// session.
		if (extras.getInt("personalOffViewType") == VIEW_POFF_NEW) {
			alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		} else {
			alertbox.setMessage(sMsg);
			alertbox.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ExecuteEvent(iEvent);
				}
			});
			alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					CollectionList.DoLogout(getBaseContext());
					// Log out and return to the login screen
					Intent lIntent = new Intent(getBaseContext(), LoginActivity.class);
					lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(lIntent);
				}
			});
		}
		alertbox.show();
	}

	private void displayAlert() {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("Warning");
		alertbox.setMessage("You have no permission for this calendar.");
		alertbox.setNeutralButton("OK", null);
		alertbox.show();
	}

	private void validateBookPersonalOff() {
		Date dateFrom = null;
		Date dateTo = null;

		// Without calendar modify permission, nothing is checked or sent.
		if (!CommonFunctions.gCalModify) {
			displayAlert();
			return;
		}
		// Only a new block that is not whole day off needs its own times. Both must be set, and
		// the start must not be later than the end.
		if (extras.getInt("personalOffViewType") == VIEW_POFF_NEW && !PersonalOffWorkOffActivity.isWrkOffChecked) {
			if (PersonalOffWorkOffActivity.dateFrmTime == null) {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setTitle("Warning");
				alertbox.setMessage("Please enter Start Time.");
				alertbox.setNeutralButton("OK", null);
				alertbox.show();
				return;
			} else if (PersonalOffWorkOffActivity.dateToTime == null) {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setTitle("Warning");
				alertbox.setMessage("Please enter End Time.");
				alertbox.setNeutralButton("OK", null);
				alertbox.show();
				return;
			} else if (PersonalOffWorkOffActivity.dateFrmTime.after(PersonalOffWorkOffActivity.dateToTime)) {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setTitle("Warning");
				alertbox.setMessage("Whole day off Start Time must be smaller whole day off End Time.");
				alertbox.setNeutralButton("OK", null);
				alertbox.show();
				return;
			}
		}

		// The range check works by calendar day: the start is copied so the original keeps its
		// time, then hours, minutes and seconds are cleared here and on dateTo below.
		dateFrom = new Date();
		dateFrom.setTime(dateServiceStartTime.getTime());
		dateFrom.setHours(0);
		dateFrom.setMinutes(0);
		dateFrom.setSeconds(0);

		switch (extras.getInt("personalOffViewType")) {
		case VIEW_POFF_EDIT:
			if (dateServiceEndTime != null)
				dateTo = dateServiceEndTime;

			switch (extras.getInt("btnEditSeries")) {
			case 1:
				com.evmerex.beans.AppointmentReccuranceData aRData = new com.evmerex.beans.AppointmentReccuranceData();
				// Series edit takes the rule the user changed if there is one, else the rule
				// loaded from the server. An end date string longer than ten characters is cut to
				// its first ten and read with wsDateFormatter; a shorter one is read with
				// dateFormatter.
				aRData = (PersonalOffReccurenceActivity.aData != null) ? PersonalOffReccurenceActivity.aData: rData;
				if (aRData.getStrEndDate() != null) {
					if (aRData.getStrEndDate().length() > 10) {
						dateTo = CommonFunctions.convertStringToDate(CommonFunctions.wsDateFormatter,aRData.getStrEndDate().substring(0, 10));
					} else {
						dateTo = CommonFunctions.convertStringToDate(CommonFunctions.dateFormatter,aRData.getStrEndDate());
					}
				}
				break;

			case 2:
				// For a single occurrence of a series, the recurrence end counts only if the user
				// turned recurrence on.
				if ((PersonalOffReccurenceActivity.aData != null) && PersonalOffReccurenceActivity.isChecked) {
					com.evmerex.beans.AppointmentReccuranceData arData = new com.evmerex.beans.AppointmentReccuranceData();
					arData = PersonalOffReccurenceActivity.aData != null ? PersonalOffReccurenceActivity.aData: rData;
					if (arData.getStrEndDate() != null) {
						if (arData.getStrEndDate().length() > 10) {
							dateTo = CommonFunctions.convertStringToDate(CommonFunctions.wsDateFormatter,
									arData.getStrEndDate().substring(0, 10));
						} else {
							dateTo = CommonFunctions.convertStringToDate(CommonFunctions.dateFormatter, arData.getStrEndDate());
						}
					}
				}
				break;
			}
			// falls through: the recurrence end date check below decides dateTo
		case VIEW_POFF_NEW:
			if (dateServiceEndTime != null)
				dateTo = dateServiceEndTime;

			// dateTo ends up as the recurrence end date when recurrence is on and has one, and
			// otherwise as null, which skips the range check below.
			if ((PersonalOffReccurenceActivity.aData != null) && PersonalOffReccurenceActivity.isChecked) {
				com.evmerex.beans.AppointmentReccuranceData arData = new com.evmerex.beans.AppointmentReccuranceData();
				arData = PersonalOffReccurenceActivity.aData != null ? PersonalOffReccurenceActivity.aData: rData;

				if (arData.getStrEndDate() != null) {
					if (arData.getStrEndDate().length() > 10) {
						dateTo = CommonFunctions.convertStringToDate(CommonFunctions.wsDateFormatter,
								arData.getStrEndDate().substring(0, 10));
					} else {
						dateTo = CommonFunctions.convertStringToDate(
								CommonFunctions.dateFormatter, arData.getStrEndDate());
					}
				} else {
					dateTo = null;
				}
			} else {
				dateTo = null;
			}
			break;
		}

		if (dateTo != null) {
			dateTo.setHours(0);
			dateTo.setMinutes(0);
			dateTo.setSeconds(0);

			// A recurrence that ends on a day before the block's start day is refused; e.g. a
			// Friday start with an end on the Wednesday before shows this warning.
			if (dateFrom.after(dateTo)) {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setTitle("Warning");
				alertbox.setMessage("Recurrence end date should not be smaller than From date");
				alertbox.setNeutralButton("OK", null);
				alertbox.show();
				return;
			}
		}
		// Input that passes is sent as a check request with isCheckOnly true, and doAction handles
		// the reply.
		ExecuteEvent(Events.EVENT_CHECK_PERSONALOFF);
	}

	@Override
	protected void restoreStateFromFreeze() {
	}

	/**
	 * Items for the recurring delete dialog; its click handler switches on positions 0, 1 and 2,
	 * so reordering them changes what each item does.
	 */
	private String[] strAppointmentDelete = { "Delete this", "Delete series",
			"cancel" };
	private final int mPOffDeleteDialog = 3;

	/**
	 * Binds the views, fills them for edit or new mode and attaches every click handler. It can
	 * run more than once, because mHandler calls it again after each recurrence load or delete.
	 */
	private void setAppointmentType(final int viewType) {
		btnPersonalOffSubmit = (Button) findViewById(R.id.btnPersonalOffSubmit);
		btnPersDelete = (Button) findViewById(R.id.btnPersDelete);
		btnPersServiceStartTime = (Button) findViewById(R.id.btnPersServiceStartTime);
		btnPersonalOff = (Button) findViewById(R.id.btnPersonalOff);
		btnPersWholeOff = (Button) findViewById(R.id.btnPersWholeOff);
		btnPersReccOff = (Button) findViewById(R.id.btnPersReccOff);
		txtPersProviderValue = (TextView) findViewById(R.id.txtPersProviderValue);
		txtPersStartTimeValue = (TextView) findViewById(R.id.txtPersStartTimeValue);
		txtPersEndTimeValue = (TextView) findViewById(R.id.txtPersEndTimeValue);
		edtPercomments = (EditText) findViewById(R.id.edtPersomments);

		// Shows the provider name from CommonFunctions.gSPName, or "---" when HasValue rejects it.
		txtPersProviderValue
				.setText(CommonFunctions.HasValue(CommonFunctions.gSPName) ? CommonFunctions.gSPName
						: "---");

		strPersonalOffTypes = getResources().getStringArray(
				R.array.PersonalOffType);
		switch (viewType) {
		case VIEW_POFF_EDIT:
			if (bAppointments != null) {

				// Start and end are parsed from the booked entry's strings with
				// wsAppointmentDateFormatter; if bAppointments is null, edit mode leaves these
				// fields and labels unset.
				dateServiceStartTime = CommonFunctions.convertStringToDate(
						CommonFunctions.wsAppointmentDateFormatter,
						bAppointments.getStrStartTime());
				dateServiceEndTime = CommonFunctions.convertStringToDate(
						CommonFunctions.wsAppointmentDateFormatter,
						bAppointments.getStrEndTime());

				btnPersServiceStartTime.setText(CommonFunctions.convertDateToString(
						"EEEE, dd MMM yyyy",
						dateServiceStartTime));

				// The service ID is the 1-based type, so ID 1 shows the first entry of the
				// PersonalOffType array.
				btnPersonalOff
						.setText(strPersonalOffTypes[(((int) bAppointments
								.getLngServiceID()) - 1)]);
				
				txtPersStartTimeValue.setText(CommonFunctions.convertDateToString("hh:mm a",  dateServiceStartTime));
				txtPersEndTimeValue.setText(CommonFunctions.convertDateToString("hh:mm a",  dateServiceEndTime)); 

				intAppType = (int) bAppointments.getLngServiceID();
				edtPercomments.setText(bAppointments.getStrComment());

				calWholeOffCalc = Calendar.getInstance();
				calWholeOffCalc.setTime(dateServiceEndTime);
				int intDayOfWeek = calWholeOffCalc.get(Calendar.DAY_OF_WEEK);
				cHours = null;
				// Runs before the loop reads CommonFunctions.calHours; the later lookups in
				// onActivityResult read that same list without this call.
				CollectionList.getCalHours(PersonalOffActivity.this, 0);
				for (CalendarHours calHours : CommonFunctions.calHours) {
					if (calHours.getDayID().shortValue() == intDayOfWeek) {
						cHours = calHours;
						break;
					}
				}
				if (cHours != null) {
					// Whole day off shows ON only when both time parts of the stored strings
					// (everything after the first eleven characters) equal that day's working
					// hours exactly. This lookup uses the weekday of the end time.
					if (cHours.getCalendarFromTime().equals(
							bAppointments.getStrStartTime().substring(11,
									bAppointments.getStrStartTime().length()))
							&& cHours.getCalendarToTime().equals(
									bAppointments.getStrEndTime().substring(
											11,
											bAppointments.getStrEndTime()
													.length()))) {
						btnPersWholeOff.setText("Whole Day Off - ON");
						PersonalOffWorkOffActivity.isWrkOffChecked = true;
					} else {
						btnPersWholeOff.setText("Whole Day Off - OFF");
						PersonalOffWorkOffActivity.isWrkOffChecked = false;
					}
				} else {
					btnPersWholeOff.setText("Whole Day Off - OFF");
					PersonalOffWorkOffActivity.isWrkOffChecked = false;
				}

				// btnEditSeries 0 hides the recurrence button for a block outside any series, 1
				// edits the series and locks the start date, and 2 edits one occurrence with
				// recurrence shown as off.
				switch (extras.getInt("btnEditSeries")) {
				case 0:
					btnPersReccOff.setHeight(0);
					btnPersReccOff.setVisibility(View.GONE);
					break;
				case 1:
					btnPersReccOff.setText("Edit Series");
					btnPersServiceStartTime.setEnabled(false);
					break;
				case 2:
					btnPersReccOff.setText("Recurrence - OFF");
					break;
				}
			}
			break;
		case VIEW_POFF_NEW:
			// A new block defaults to type 1 and starts and ends at midnight on dateToday. Only
			// hours and minutes are cleared, so the seconds of dateToday are kept.
			intAppType = 1;
			dateServiceStartTime = new Date();
			dateServiceStartTime.setTime(CommonFunctions.dateToday.getTime());

			dateServiceStartTime.setHours(0);
			dateServiceStartTime.setMinutes(0);
			// A block that does not exist yet cannot be deleted, so the button is hidden but keeps
			// its space.
			btnPersDelete.setVisibility(View.INVISIBLE);

			dateServiceEndTime = new Date();
			dateServiceEndTime.setTime(CommonFunctions.dateToday.getTime());
			dateServiceEndTime.setHours(0);
			dateServiceEndTime.setMinutes(0);

			btnPersServiceStartTime
					.setText(CommonFunctions.convertDateToString(
							"EEEE, dd MMM yyyy",
							dateServiceStartTime));
			btnPersReccOff.setText("Recurrence - OFF");
			btnPersonalOff.setText(strPersonalOffTypes[intAppType - 1]);
			btnPersWholeOff.setText("Whole Day Off - OFF");
			break;
		}

		btnPersDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideVirtualKeyBoard();
				if (!CommonFunctions.gCalModify) {
					displayAlert();
				} else if (bAppointments.getSrtStatus() == CommonFunctions.AppointmentStatus.ServiceComplete) {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
					alertbox.setTitle("Delete Personal Off");
					alertbox.setMessage("Completed Personal Off can not be deleted!!");
					alertbox.setNeutralButton("OK", null);
					alertbox.show();
				} else {
					// A positive rule ID means the block is part of a recurrence, so the user
					// picks this occurrence or the whole series; "cancel" at position 2 returns
					// without sending anything.
					if (bAppointments.getLngRuleID() > 0) {
						builderPersonalOffDelete = new AlertDialog.Builder(v.getContext());
						builderPersonalOffDelete.setTitle("Delete Personal Off");
						builderPersonalOffDelete.setItems(strAppointmentDelete, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								switch (item) {
								case 0:
									isDeleteService = false;
									break;
								case 1:
									isDeleteService = true;
									break;
								default:
									return;
								}
								ExecuteEvent(Events.EVENT_DELETE_PERSONALOFF);
							}
						});
						showDialog(mPOffDeleteDialog);
					} else {
						// A block outside any series is deleted whole after one confirmation.
						AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
						alertbox.setTitle("Delete Personal Off");
						alertbox.setNeutralButton("Delete",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0,int arg1) {
								isDeleteService = true;
								ExecuteEvent(Events.EVENT_DELETE_PERSONALOFF);
							}
						});
						alertbox.setNegativeButton("Cancel", null);
						alertbox.show();
					}
				}
			}
		});

		btnPersonalOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideVirtualKeyBoard();
				builderPersonalOffType = new AlertDialog.Builder(v.getContext());
				builderPersonalOffType.setTitle("Personal Off Type");
				// Preselects the current type (intAppType minus one). A pick at position i stores
				// i + 1, so choosing the third entry sets intAppType to 3.
				builderPersonalOffType.setSingleChoiceItems(strPersonalOffTypes, intAppType - 1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						intAppType = item + 1;
						btnPersonalOff.setText(strPersonalOffTypes[item]);
						dismissDialog(mPersTypeDialog);
					}

				});
				showDialog(mPersTypeDialog);
			}
		});

		btnPersReccOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideVirtualKeyBoard();
				// Passes the current rule to PersonalOffReccurenceActivity through its static
				// fields. When nothing has been chosen yet, rData seeds both fields and
				// isRecurrenceOFF is raised; isNewPersonalOff tells that screen which mode it
				// serves.
				if (viewType == VIEW_POFF_NEW) {
					if (PersonalOffReccurenceActivity.aData == null) {
						PersonalOffReccurenceActivity.aReccuranceData = rData;
						PersonalOffReccurenceActivity.aData = rData;
						PersonalOffReccurenceActivity.isRecurrenceOFF = true;
					} else
						PersonalOffReccurenceActivity.aReccuranceData = PersonalOffReccurenceActivity.aData;

					PersonalOffReccurenceActivity.isNewPersonalOff = true;
				} else {
					if (PersonalOffReccurenceActivity.aData == null) {
						PersonalOffReccurenceActivity.aReccuranceData = rData;
						PersonalOffReccurenceActivity.aData = rData;
						PersonalOffReccurenceActivity.isRecurrenceOFF = true;
					} else
						PersonalOffReccurenceActivity.aReccuranceData = PersonalOffReccurenceActivity.aData;

					PersonalOffReccurenceActivity.isNewPersonalOff = false;
				}

				Intent intent = new Intent(v.getContext(),
						PersonalOffReccurenceActivity.class);
				startActivityForResult(intent, RECCURANCE_RESULT_CODE);
			}
		});

		btnPersServiceStartTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideVirtualKeyBoard();
				// The picker reads its starting date and mode from static fields and returns the
				// chosen date as the serviceTime extra, which onActivityResult reads.
				AppointmentDateTimeActivity.dateToCalculate = dateServiceStartTime;
				AppointmentDateTimeActivity.intTimeSelectionAvail = 2;
				Intent intent = new Intent(v.getContext(),
						AppointmentDateTimeActivity.class);
				startActivityForResult(intent, DATETIME_RESULT_CODE);
			}
		});

		btnPersWholeOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideVirtualKeyBoard();
				// In edit mode the whole-day screen starts from this block's own times. These are
				// the same Date objects, so in-place changes made there reach dateServiceStartTime
				// and dateServiceEndTime too.
				if (extras.getInt("personalOffViewType") == VIEW_POFF_EDIT) {
					PersonalOffWorkOffActivity.dateFrmTime = dateServiceStartTime;
					PersonalOffWorkOffActivity.dateToTime = dateServiceEndTime;
				}
				Intent intent = new Intent(v.getContext(),
						PersonalOffWorkOffActivity.class);
				startActivityForResult(intent, WHOLE_DAY_RESULT_CODE);
			}
		});

		btnPersonalOffSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideVirtualKeyBoard();
				validateBookPersonalOff();
			}
		});
	}

	/**
	 * Uses the comment field's window token, so it needs the views bound by setAppointmentType.
	 */
	private void hideVirtualKeyBoard() {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(edtPercomments.getWindowToken(), 0);
	}

	/**
	 * Runs on the booking worker thread. It collects the fields for edit or new mode, posts them
	 * to BookPersonalOff and leaves the outcome in sMessage for doAction; each field keeps its
	 * zero or empty default unless a branch below sets it.
	 */
	private void bookPersonalOff() {
		long lngLoggedInUserID = 0;
		long lngAppointmentID = 0;
		long lngRuleID = 0;
		long longBusinessID = 0;
		long lngCalendarID = 0;
		long lngServiceProviderID = 0;
		String strFromDate = "";
		String strToDate = "";
		String strFromTime = "";
		String strToTime = "";
		int intPersonalOffType = 0;
		String strComment = "";
		String strOldAppDate = "";
		Boolean isRecurrence = false;
		Boolean isEditSeries = false;
		int intRuleType = 0;
		String strRuleDay = "";
		int intRuleMonth = 0;

		switch (extras.getInt("personalOffViewType")) {
		case VIEW_POFF_EDIT:
			lngLoggedInUserID = CommonFunctions.gLoggedInUserID;
			lngAppointmentID = bAppointments.getLngAppointmentID();
			lngRuleID = bAppointments.getLngRuleID();
			longBusinessID = CommonFunctions.gBusinessID;
			lngCalendarID = CommonFunctions.gCalendarID;
			// ServiceProviderID is sent as 0 in both modes.
			lngServiceProviderID = 0;
			strFromDate = CommonFunctions.convertDateToString(
					CommonFunctions.wsDateFormatter,
					dateServiceStartTime);
			if (dateServiceEndTime != null)
				strToDate = CommonFunctions.convertDateToString(
					CommonFunctions.wsDateFormatter,
					dateServiceEndTime);
			
			// Times go out as HH:mm:00, so an end at 17:45 is sent as 17:45:00; seconds are always
			// sent as zero.
			strFromTime = CommonFunctions.convertDateToString(
					"HH:mm:00",
					dateServiceStartTime);
			if (dateServiceEndTime != null)
				strToTime = CommonFunctions.convertDateToString(
					"HH:mm:00",
					dateServiceEndTime);

			intPersonalOffType = intAppType;
			strComment = edtPercomments.getText().toString();
			// The day the block stood on, as the appointment save sends it.
			strOldAppDate = bAppointments.getStrStartTime();

			// The recurrence fields depend on how the block is being edited. RuleMonth carries the
			// rule's month only for rule type 4 and is 0 for any other type.
			switch (extras.getInt("btnEditSeries")) {
			case 0:
				isRecurrence = false;
				isEditSeries = false;
				intRuleType = 0;
				strRuleDay = "";
				intRuleMonth = 0;
				break;
			case 1:
				isRecurrence = PersonalOffReccurenceActivity.isRecurrence;
				isEditSeries = true;

				PersonalOffReccurenceActivity.aReccuranceData = PersonalOffReccurenceActivity.aData != null ? PersonalOffReccurenceActivity.aData
						: rData;
				intRuleType = PersonalOffReccurenceActivity.aReccuranceData
						.getIntRuleType();
				strRuleDay = PersonalOffReccurenceActivity.aReccuranceData
						.getStrRuleDay();
				intRuleMonth = (intRuleType != 4) ? 0
						: (PersonalOffReccurenceActivity.aReccuranceData
								.getIntRuleMonth());
				// The recurrence end replaces ToDate. A longer server string is cut to its first
				// ten characters as it stands, a shorter one is read with dateFormatter and
				// rewritten with wsDateFormatter, and no end date sends an empty ToDate.
				if (PersonalOffReccurenceActivity.aReccuranceData.getStrEndDate() != null) {
					if (PersonalOffReccurenceActivity.aReccuranceData
							.getStrEndDate().length() > 10) {
						strToDate = PersonalOffReccurenceActivity.aReccuranceData
								.getStrEndDate().substring(0, 10);
					} else {
						strToDate = CommonFunctions.convertDateToString(
								CommonFunctions.wsDateFormatter,
								CommonFunctions.convertStringToDate(
										CommonFunctions.dateFormatter,
										PersonalOffReccurenceActivity.aReccuranceData
												.getStrEndDate()));
					}
				} else {
					strToDate = "";
				}
				break;
			case 2:
				// For a single occurrence, the recurrence fields are sent only if recurrence was
				// turned on. IsRecurrence then follows isChecked and IsEditSeries follows
				// PersonalOffReccurenceActivity.isRecurrence.
				if ((PersonalOffReccurenceActivity.aData != null)
						&& PersonalOffReccurenceActivity.isChecked) {
					isRecurrence = PersonalOffReccurenceActivity.isChecked;
					isEditSeries = PersonalOffReccurenceActivity.isRecurrence;

					PersonalOffReccurenceActivity.aReccuranceData = PersonalOffReccurenceActivity.aData != null ? PersonalOffReccurenceActivity.aData
							: rData;
					intRuleType = PersonalOffReccurenceActivity.aReccuranceData
							.getIntRuleType();
					strRuleDay = PersonalOffReccurenceActivity.aReccuranceData
							.getStrRuleDay();
					intRuleMonth = (intRuleType != 4) ? 0
							: (PersonalOffReccurenceActivity.aReccuranceData
									.getIntRuleMonth());
					if (PersonalOffReccurenceActivity.aReccuranceData
							.getStrEndDate() != null) {
						if (PersonalOffReccurenceActivity.aReccuranceData
								.getStrEndDate().length() > 10) {
							strToDate = PersonalOffReccurenceActivity.aReccuranceData
									.getStrEndDate().substring(0, 10);
						} else {
							strToDate = CommonFunctions.convertDateToString(
									CommonFunctions.wsDateFormatter,
									CommonFunctions
											.convertStringToDate(
													CommonFunctions.dateFormatter,
													PersonalOffReccurenceActivity.aReccuranceData
															.getStrEndDate()));
						}
					} else {
						strToDate = "";
					}
				} else {
					isRecurrence = false;
					isEditSeries = false;
					intRuleType = 0;
					strRuleDay = "";
					intRuleMonth = 0;
				}
				break;
			}
			break;
		case VIEW_POFF_NEW:

			lngLoggedInUserID = CommonFunctions.gLoggedInUserID;
			// A new block has no appointment or rule yet, so both IDs are sent as 0 and OldAppDate
			// stays empty.
			lngAppointmentID = 0;
			lngRuleID = 0;
			longBusinessID = CommonFunctions.gBusinessID;
			lngCalendarID = CommonFunctions.gCalendarID;
			lngServiceProviderID = 0;
			strFromDate = CommonFunctions.convertDateToString(
					CommonFunctions.wsDateFormatter,
					dateServiceStartTime);
			if (dateServiceEndTime != null) {
				strToDate = CommonFunctions.convertDateToString(
					CommonFunctions.wsDateFormatter,
					dateServiceEndTime);
			    strToTime = CommonFunctions.convertDateToString(
					"HH:mm:00",
					dateServiceEndTime);
			}
			strFromTime = CommonFunctions.convertDateToString(
					"HH:mm:00",
					dateServiceStartTime);
			intPersonalOffType = intAppType;
			strComment = edtPercomments.getText().toString();

			if ((PersonalOffReccurenceActivity.aData != null)
					&& PersonalOffReccurenceActivity.isChecked) {
				isRecurrence = PersonalOffReccurenceActivity.isChecked;
				isEditSeries = PersonalOffReccurenceActivity.isRecurrence;

				PersonalOffReccurenceActivity.aReccuranceData = PersonalOffReccurenceActivity.aData != null ? PersonalOffReccurenceActivity.aData
						: rData;
				intRuleType = PersonalOffReccurenceActivity.aReccuranceData
						.getIntRuleType();
				strRuleDay = PersonalOffReccurenceActivity.aReccuranceData
						.getStrRuleDay();
				intRuleMonth = (intRuleType != 4) ? 0
						: (PersonalOffReccurenceActivity.aReccuranceData
								.getIntRuleMonth());
				if (PersonalOffReccurenceActivity.aReccuranceData
						.getStrEndDate() != null) {
					if (PersonalOffReccurenceActivity.aReccuranceData
							.getStrEndDate().length() > 10) {
						strToDate = PersonalOffReccurenceActivity.aReccuranceData
								.getStrEndDate().substring(0, 10);
					} else {
						strToDate = CommonFunctions.convertDateToString(
								CommonFunctions.wsDateFormatter,
								CommonFunctions.convertStringToDate(
										CommonFunctions.dateFormatter,
										PersonalOffReccurenceActivity.aReccuranceData
												.getStrEndDate()));
					}
				} else {
					strToDate = "";
				}
			} else {
				isRecurrence = false;
				isEditSeries = false;
				intRuleType = 0;
				strRuleDay = "";
				intRuleMonth = 0;
				// Without recurrence, a new block sends an empty ToDate in place of the end date
				// set above; the end time still goes out in ToTime.
				strToDate = "";
			}
			break;
		}

		String sURL = CommonFunctions.wsURL + "/"
				+ METHOD_NAME_BOOK_PERSONAL_OFF;
		HttpPost request = new HttpPost(sURL);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(lngLoggedInUserID)));
		params.add(new BasicNameValuePair("AppointmentID", String.valueOf(lngAppointmentID)));
		params.add(new BasicNameValuePair("RuleID", String.valueOf(lngRuleID)));
		params.add(new BasicNameValuePair("BusinessID", String.valueOf(longBusinessID)));
		params.add(new BasicNameValuePair("CalendarID", String.valueOf(lngCalendarID)));
		params.add(new BasicNameValuePair("ServiceProviderID", String.valueOf(lngServiceProviderID)));
		params.add(new BasicNameValuePair("FromDate", strFromDate));
		params.add(new BasicNameValuePair("ToDate", strToDate));
		params.add(new BasicNameValuePair("FromTime", strFromTime));
		params.add(new BasicNameValuePair("ToTime", strToTime));
		params.add(new BasicNameValuePair("OldAppDate", strOldAppDate));
		params.add(new BasicNameValuePair("PersonalOffType", String.valueOf(intPersonalOffType)));
		params.add(new BasicNameValuePair("Comment", strComment));
		params.add(new BasicNameValuePair("IsRecurrence", String.valueOf(isRecurrence)));
		params.add(new BasicNameValuePair("IsEditSeries", String.valueOf(isEditSeries)));
		params.add(new BasicNameValuePair("RuleType", String.valueOf(intRuleType)));
		params.add(new BasicNameValuePair("RuleDay", strRuleDay));
		params.add(new BasicNameValuePair("RuleMonth", String.valueOf(intRuleMonth)));
		params.add(new BasicNameValuePair("IsCheckCancel", String.valueOf(isCheckOnly)));
		params.add(new BasicNameValuePair("Device", "Android"));
		params.add(new BasicNameValuePair("SecurityCode", "U2VtYXBob3JlQDA5"));
		try {
			// The form is sent URL-encoded as UTF-8. Any failure before a response sets the "Host
			// is unresolved" marker, which doAction turns into a retry dialog.
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e1) {
			sMessage = "Host is unresolved"; 
			CommonFunctions.DoCatchOperation(e1);
			return;
		}
		HttpResponse httpResponse;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			httpResponse = client.execute(request);
		} catch (ClientProtocolException e1) {
			sMessage = "Host is unresolved"; 
			CommonFunctions.DoCatchOperation(e1);
			return;
		} catch (IOException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		}
		
		try {
			final int sCode = httpResponse.getStatusLine().getStatusCode();
			// A status other than 200 sets the same marker and throws into the catch below, so the
			// finally block still shuts the connection manager down.
			if (sCode != HttpStatus.SC_OK) {
				sMessage = "Host is unresolved";
				throw new IOException("WS Call Failed-" + sCode
						+ ": PersonalOffActivity -> bookPersonalOff()");
			}

		XmlPullParser xmlpull = Xml.newPullParser();
			xmlpull.setInput(new StringReader(EntityUtils
					.toString(httpResponse.getEntity())));

		// Read the text of the first <string> element of the response
		int eventCode = xmlpull.getEventType();
		while (true) {
			if (eventCode == XmlPullParser.END_DOCUMENT)
				break;

			if (eventCode == XmlPullParser.START_TAG) {
				String name = xmlpull.getName();
				if ("string".equals(name)) {
					sMessage = xmlpull.nextText();
					break;
				}
			}
			eventCode = xmlpull.next();
		}

			// A reply beginning with "true" moves dateToday to the block's start, returns
			// RESULT_OK and closes the screen; any other reply is left in sMessage for doAction.
			if (sMessage.startsWith("true")) {

				CommonFunctions.dateToday.setTime(dateServiceStartTime.getTime());
				setResult(RESULT_OK, new Intent());
				finish();
			}
		} catch (Exception err) {
			CommonFunctions.DoCatchOperation(err);
		} finally {
			// Each request creates its own DefaultHttpClient, and on every path that reached
			// execute its connections are released here.
			client.getConnectionManager().shutdown();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Cancels and clears whichever of the three timeout timers exist, so a request that has
	 * already ended cannot later raise a retry dialog.
	 */
	private void CancelAllTimers() {
		if (objTimer != null) {
			objTimer.cancel();
			objTimer = null;
		}
		if (objTimerDel != null) {
			objTimerDel.cancel();
			objTimerDel = null;
		}
		if (objTimerRec != null) {
			objTimerRec.cancel();
			objTimerRec = null;
		}
	}

	/**
	 * Synchronized with startAppThread. It does its work only while a booking thread is recorded,
	 * so the recurrence and delete paths are cleaned up by mHandler instead, although this cancels
	 * their timers too.
	 */
	private synchronized void stopThread() {
		try {
			if (getServerData != null) {
				CancelAllTimers();
				if (dataLoadProgress != null && dataLoadProgress.isShowing())
					dismissDialog(mDialogProgress);
				getServerData = null;
				poffHandler = null;
			}
		} catch (Exception ex) {
			CommonFunctions.DoCatchOperation(ex);
		}
	}

	/**
	 * Starts deletePersonalOff on a worker thread behind the progress dialog. If an earlier delete
	 * is still recorded, message 1 is queued to clean it up; the handler runs that later on the UI
	 * thread.
	 */
	private void strarDeleteThread() {
		if (startDeleteData != null) {
			mHandler.sendEmptyMessage(1);
			if (dataLoadProgress.isShowing())
				dismissDialog(mDialogProgress);
		}
		poffHandler = new Handler();
		showDialog(mDialogProgress);
		startDeleteData = new Thread() {
			public void run() {
				try {
					deletePersonalOff();
					poffHandler.post(startDrawingDel);
				} catch (Exception ex) {
					stopThread();
					CommonFunctions.DoCatchOperation(ex);
				}

			}
		};
		startDeleteData.start();
		// Offer a retry if the request is still running after 65 seconds
		objTimerDel = new CountDownTimer(65000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// Acts only if the delete is still recorded and the progress dialog still shows,
				// meaning nothing has cleared them within 65 seconds.
				if (startDeleteData != null) {
					if (dataLoadProgress.isShowing()) {
						mHandler.sendEmptyMessage(1);
						dismissDialog(mDialogProgress);
						RetryDialog(
								getResources().getString(
										R.string.msg_connectivity),
								Events.EVENT_DELETE_PERSONALOFF);
					}
				}
			}
		};
		objTimerDel.start();
	}

	/**
	 * Starts bookPersonalOff on a worker thread and replaces any booking request still recorded;
	 * startDrawing then handles the reply on poffHandler's thread.
	 */
	private synchronized void startAppThread() {
		if (getServerData != null)
			stopThread();
		poffHandler = new Handler();
		showDialog(mDialogProgress);
		getServerData = new Thread() {
			public void run() {
				try {
					bookPersonalOff();
					poffHandler.post(startDrawing);
				} catch (Exception ex) {
					stopThread();
					CommonFunctions.DoCatchOperation(ex);
				}

			}
		};
		getServerData.start();
		// Offer a retry if the request is still running after 65 seconds
		objTimer = new CountDownTimer(65000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// After 65 seconds with no result, the retry dialog re-runs the same kind of
				// request, check or book, according to isCheckOnly.
				if (getServerData != null) {
					if (dataLoadProgress.isShowing()) {
						dismissDialog(mDialogProgress);
						RetryDialog(
								getResources().getString(
										R.string.msg_connectivity),
								isCheckOnly ? Events.EVENT_CHECK_PERSONALOFF : Events.EVENT_BOOK_PERSONALOFF);
					}
				}
			}
		};
		objTimer.start();
	}

	/**
	 * Runs on the delete worker thread. DeleteDate is the first ten characters of the block's
	 * start string, the date part before the time.
	 */
	private void deletePersonalOff() {
		String sURL = CommonFunctions.wsURL + "/"
				+ METHOD_NAME_PERSONALOFF_DELETE;
		HttpPost request = new HttpPost(sURL);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
		params.add(new BasicNameValuePair("AppointmentID", String.valueOf(bAppointments.getLngAppointmentID())));
		params.add(new BasicNameValuePair("RuleID", String.valueOf(bAppointments.getLngRuleID())));
		params.add(new BasicNameValuePair("DeleteDate", bAppointments.getStrStartTime().substring(0, 10)));
		params.add(new BasicNameValuePair("IsDeleteSeries", String.valueOf(isDeleteService)));
		params.add(new BasicNameValuePair("Device", "Android"));
		params.add(new BasicNameValuePair("SecurityCode", "U2VtYXBob3JlQDA5"));
		try {
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		}
		HttpResponse httpResponse;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			httpResponse = client.execute(request);
		} catch (ClientProtocolException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		} catch (IOException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		}
		
		try {
			final int sCode = httpResponse.getStatusLine().getStatusCode();
			if (sCode != HttpStatus.SC_OK) {
				sMessage = "Host is unresolved";
				throw new IOException("WS Call Failed-" + sCode
						+ ": PersonalOffActivity -> deletePersonalOff()");
			}

		XmlPullParser xmlpull = Xml.newPullParser();
			xmlpull.setInput(new StringReader(EntityUtils
					.toString(httpResponse.getEntity())));

		// Read the text of the first <string> element of the response
		int eventCode = xmlpull.getEventType();
		while (true) {
			if (eventCode == XmlPullParser.END_DOCUMENT)
				break;

			if (eventCode == XmlPullParser.START_TAG) {
				String name = xmlpull.getName();
				if ("string".equals(name)) {
					sMessage = xmlpull.nextText();
					break;
				}
			}
			eventCode = xmlpull.next();
		}
		
			// Only an exact "true" counts as success here, unlike the prefix test used for
			// booking. "false" gets a fixed message, and any other text is shown as it came.
			if (sMessage.equals("true")) {
				setResult(RESULT_OK, new Intent());
				finish();
			} else if (sMessage.equals("false")) {
				builderPOffDeleteResponse = null;
				builderPOffDeleteResponse = new AlertDialog.Builder(this);
				builderPOffDeleteResponse.setTitle("Delete Personal Off");
				builderPOffDeleteResponse
						.setMessage("Personal Off delete failed. Please try again.");
				builderPOffDeleteResponse.setNeutralButton("OK", null);
				// This method runs on a worker thread, so the dialog is shown through
				// runOnUiThread.
				runOnUiThread(showDeleteResponse);
			} else {
				builderPOffDeleteResponse = null;
				builderPOffDeleteResponse = new AlertDialog.Builder(this);
				builderPOffDeleteResponse.setTitle("Delete Personal Off");
				builderPOffDeleteResponse
						.setMessage(sMessage);
				builderPOffDeleteResponse.setNeutralButton("OK", null);
				runOnUiThread(showDeleteResponse);
			}
		} catch (Exception err) {
			CommonFunctions.DoCatchOperation(err);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	// The delete's reply is shown from the UI thread, in a dialog of its own.
	private Runnable showDeleteResponse = new Runnable() {
		public void run() {
			builderPOffDeleteResponse.show();
		}
	};

	/**
	 * Resets every static field this screen shares with PersonalOffReccurenceActivity and
	 * PersonalOffWorkOffActivity to its empty state.
	 */
	private void reInitializeData() {
		PersonalOffReccurenceActivity.aData = null;
		PersonalOffReccurenceActivity.aReccuranceData = null;
		PersonalOffReccurenceActivity.isNewPersonalOff = false;
		PersonalOffReccurenceActivity.isChecked = false;
		PersonalOffReccurenceActivity.isRecurrenceOFF = false;
		PersonalOffReccurenceActivity.isRecurrence = false;
		PersonalOffWorkOffActivity.dateFrmTime = null;
		PersonalOffWorkOffActivity.dateToTime = null;
		PersonalOffWorkOffActivity.isWrkOffChecked = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case DATETIME_RESULT_CODE:
			if (resultCode == RESULT_OK) {
				// The picked date replaces the start, time fields included, as the picker returned
				// it.
				dateServiceStartTime = (Date) data.getExtras().getSerializable(
						"serviceTime");
				// The end moves to the new day with the start, at its own hour.
				if (dateServiceEndTime != null) {
					// The start is cloned so the end gets its day; e.g. an end at 17:30 on the old
					// day becomes 17:30 on the new day, with seconds taken from the new start.
					Date dateEnd = (Date) dateServiceStartTime.clone();
					dateEnd.setHours(dateServiceEndTime.getHours());
					dateEnd.setMinutes(dateServiceEndTime.getMinutes());
					dateServiceEndTime = dateEnd;
				}
				btnPersServiceStartTime
						.setText(CommonFunctions.convertDateToString( "EEEE, dd MMM yyyy",
												dateServiceStartTime));

				// With whole day off on, the working hours for the new start's weekday are
				// applied. Otherwise the times chosen on the whole-day screen are copied onto the
				// new day.
				if (PersonalOffWorkOffActivity.isWrkOffChecked) {
					btnPersWholeOff.setText("Whole Day Off - ON");

					calWholeOffCalc = Calendar.getInstance();
					calWholeOffCalc.setTime(dateServiceStartTime);
					int intDayOfWeek = calWholeOffCalc
							.get(Calendar.DAY_OF_WEEK);
					cHours = null;
					for (CalendarHours calHours : CommonFunctions.calHours) {
						if (calHours.getDayID() == intDayOfWeek) {
							cHours = calHours;
							break;
						}
					}
					setCHoursData();
				} else {
					btnPersWholeOff.setText("Whole Day Off - OFF");
					// Without both chosen times, the dates keep their hours; returning here also
					// skips the super call at the end of the method.
					if (PersonalOffWorkOffActivity.dateFrmTime == null
							|| PersonalOffWorkOffActivity.dateToTime == null)
						return;
					dateServiceStartTime
							.setHours(PersonalOffWorkOffActivity.dateFrmTime
									.getHours());
					dateServiceEndTime
							.setHours(PersonalOffWorkOffActivity.dateToTime
									.getHours());
					
					dateServiceStartTime
							.setMinutes(PersonalOffWorkOffActivity.dateFrmTime
									.getMinutes());
					dateServiceEndTime
							.setMinutes(PersonalOffWorkOffActivity.dateToTime
									.getMinutes());

					txtPersStartTimeValue.setText(CommonFunctions.convertDateToString("hh:mm a", dateServiceStartTime));
					txtPersEndTimeValue.setText(CommonFunctions.convertDateToString("hh:mm a", dateServiceEndTime));	
				}
			}
			break;

		case RECCURANCE_RESULT_CODE:
			// The label follows PersonalOffReccurenceActivity.isChecked whatever the result code,
			// and both modes set it the same way.
			if (extras.getInt("personalOffViewType") == VIEW_POFF_NEW) {
				if (PersonalOffReccurenceActivity.isChecked)
					btnPersReccOff.setText("Recurrence - ON");
				else
					btnPersReccOff.setText("Recurrence - OFF");
			} else {
				if (PersonalOffReccurenceActivity.isChecked)
					btnPersReccOff.setText("Recurrence - ON");
				else {
					btnPersReccOff.setText("Recurrence - OFF");
				}
			}
			break;
		case WHOLE_DAY_RESULT_CODE:
			// OK and Cancel from the whole-day screen both reapply its state: working hours when
			// whole day off is on, and the chosen start and end times when it is off.
			if (resultCode == RESULT_OK) {
				if (PersonalOffWorkOffActivity.isWrkOffChecked) {
					btnPersWholeOff.setText("Whole Day Off - ON");

					calWholeOffCalc = Calendar.getInstance();
					calWholeOffCalc.setTime(dateServiceStartTime);
					int intDayOfWeek = calWholeOffCalc
							.get(Calendar.DAY_OF_WEEK);
					cHours = null;
					for (CalendarHours calHours : CommonFunctions.calHours) {
						if (calHours.getDayID() == intDayOfWeek) {
							cHours = calHours;
							break;
						}
					}
					setCHoursData();
				} else {
					btnPersWholeOff.setText("Whole Day Off - OFF");
					dateServiceStartTime
							.setHours(PersonalOffWorkOffActivity.dateFrmTime
									.getHours());
					dateServiceEndTime
							.setHours(PersonalOffWorkOffActivity.dateToTime
									.getHours());
					dateServiceStartTime
							.setMinutes(PersonalOffWorkOffActivity.dateFrmTime
									.getMinutes());
					dateServiceEndTime
							.setMinutes(PersonalOffWorkOffActivity.dateToTime
									.getMinutes());

					txtPersStartTimeValue.setText(CommonFunctions.convertDateToString("hh:mm a", dateServiceStartTime));
					txtPersEndTimeValue.setText(CommonFunctions.convertDateToString("hh:mm a", dateServiceEndTime));	
				}
			} else if (resultCode == RESULT_CANCELED) {
				if (PersonalOffWorkOffActivity.isWrkOffChecked) {
					btnPersWholeOff.setText("Whole Day Off - ON");

					calWholeOffCalc = Calendar.getInstance();
					calWholeOffCalc.setTime(dateServiceStartTime);
					int intDayOfWeek = calWholeOffCalc
							.get(Calendar.DAY_OF_WEEK);
					cHours = null;
					for (CalendarHours calHours : CommonFunctions.calHours) {
						if (calHours.getDayID() == intDayOfWeek) {
							cHours = calHours;
							break;
						}
					}
					setCHoursData();
				} else {
					btnPersWholeOff.setText("Whole Day Off - OFF");
					// On cancel with no chosen times, the block keeps its times and the super call
					// is skipped.
					if (PersonalOffWorkOffActivity.dateFrmTime == null
							|| PersonalOffWorkOffActivity.dateToTime == null)
						return;
					dateServiceStartTime
							.setHours(PersonalOffWorkOffActivity.dateFrmTime
									.getHours());
					dateServiceEndTime
							.setHours(PersonalOffWorkOffActivity.dateToTime
									.getHours());
					dateServiceStartTime
							.setMinutes(PersonalOffWorkOffActivity.dateFrmTime
									.getMinutes());
					dateServiceEndTime
							.setMinutes(PersonalOffWorkOffActivity.dateToTime
									.getMinutes());

					txtPersStartTimeValue.setText(CommonFunctions.convertDateToString("hh:mm a", dateServiceStartTime));
					txtPersEndTimeValue.setText(CommonFunctions.convertDateToString("hh:mm a", dateServiceEndTime));	

				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Applies cHours to the block. Each stored time gets the eleven-character "2000-01-01 " prefix
	 * so wsAppointmentDateFormatter can read it, and only its hour and minute are used; for a from
	 * time such as 09:30:00 the start becomes 09:30 on its own day and shows 09:30 AM. With no
	 * cHours, the business start and end times are used instead.
	 */
	private void setCHoursData() {
		if (cHours != null) {
			txtPersStartTimeValue.setText(CommonFunctions.convertDateToString("hh:mm a",
							CommonFunctions.convertStringToDate(
									CommonFunctions.wsAppointmentDateFormatter,
									"2000-01-01 " + cHours.getCalendarFromTime())));
			txtPersEndTimeValue.setText(CommonFunctions.convertDateToString("hh:mm a",
							CommonFunctions.convertStringToDate(
									CommonFunctions.wsAppointmentDateFormatter,
									"2000-01-01 " + cHours.getCalendarToTime())));

			dateServiceStartTime.setHours(CommonFunctions.convertStringToDate(
					CommonFunctions.wsAppointmentDateFormatter,
					"2000-01-01 " + cHours.getCalendarFromTime()).getHours());
			dateServiceStartTime.setMinutes(CommonFunctions.convertStringToDate(
					CommonFunctions.wsAppointmentDateFormatter,
					"2000-01-01 " + cHours.getCalendarFromTime()).getMinutes());

			dateServiceEndTime.setHours(CommonFunctions.convertStringToDate(
					CommonFunctions.wsAppointmentDateFormatter,
					"2000-01-01 " + cHours.getCalendarToTime()).getHours());
			dateServiceEndTime.setMinutes(CommonFunctions.convertStringToDate(
					CommonFunctions.wsAppointmentDateFormatter,
					"2000-01-01 " + cHours.getCalendarToTime()).getMinutes());
		} else {
			txtPersStartTimeValue.setText(CommonFunctions.convertDateToString("hh:mm a",
					CommonFunctions.dateBusinessStartTime));
			txtPersEndTimeValue.setText(CommonFunctions.convertDateToString("hh:mm a",
					CommonFunctions.dateBusinessEndTime));
			dateServiceStartTime.setHours(CommonFunctions.dateBusinessStartTime
					.getHours());
			dateServiceStartTime
					.setMinutes(CommonFunctions.dateBusinessStartTime
							.getMinutes());
			dateServiceEndTime.setHours(CommonFunctions.dateBusinessEndTime
					.getHours());
			dateServiceEndTime.setMinutes(CommonFunctions.dateBusinessEndTime
					.getMinutes());
		}
	}

	/**
	 * Starts getRecurrenceData on a worker thread behind the progress dialog. If an earlier load
	 * is still recorded, message 0 is queued first, and the handler runs it later on the UI
	 * thread.
	 */
	private void startReccuranceData() {
		if (startRecurrenceData != null) {
			mHandler.sendEmptyMessage(0);
			if (dataLoadProgress.isShowing())
				dismissDialog(mDialogProgress);
		}
		poffHandler = new Handler();
		showDialog(mDialogProgress);
		startRecurrenceData = new Thread() {
			public void run() {
				try {
					getRecurrenceData();
					poffHandler.post(startDrawingRec);
				} catch (Exception ex) {
					stopThread();
					CommonFunctions.DoCatchOperation(ex);
				}

			}
		};
		startRecurrenceData.start();
		// Offer a retry if the request is still running after 65 seconds
		objTimerRec = new CountDownTimer(65000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				
				// Acts only if the load is still recorded and the progress dialog still shows
				// after 65 seconds, then offers a retry of the load.
				if (startRecurrenceData != null) {
					if (dataLoadProgress.isShowing()) {
						dismissDialog(mDialogProgress);
						RetryDialog(
								getResources().getString(
										R.string.msg_connectivity),
								Events.EVENT_RECC_PERSONALOFF);
					}
				}
				
			}
		};
		objTimerRec.start();
	}

	/**
	 * Fetches the rule for bAppointments' RuleID. If the request fails, rData keeps its previous
	 * value, and for failures up to a non-200 status sMessage holds the marker that mHandler turns
	 * into a retry dialog.
	 */
	private void getRecurrenceData() {
		String sURL = CommonFunctions.wsURL + "/"
				+ METHOD_NAME_RECURRANCE_DATA;
		HttpPost request = new HttpPost(sURL);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
		params.add(new BasicNameValuePair("RuleID", String.valueOf(bAppointments.getLngRuleID())));
		params.add(new BasicNameValuePair("Device", "Android"));
		params.add(new BasicNameValuePair("SecurityCode", "U2VtYXBob3JlQDA5"));
		try {
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e1) {
			sMessage = "Host is unresolved"; 
			CommonFunctions.DoCatchOperation(e1);
			return;
		}
		HttpResponse httpResponse;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			httpResponse = client.execute(request);
		} catch (ClientProtocolException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		} catch (IOException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		}

		try {
			final int sCode = httpResponse.getStatusLine().getStatusCode();
			if (sCode != HttpStatus.SC_OK) {
				sMessage = "Host is unresolved";
				throw new IOException("WS Call Failed-" + sCode +": PersonalOffActivity -> getRecurrenceData()");
			}
			
		 AppointmentRecurrenceParser aParser = new AppointmentRecurrenceParser(
					EntityUtils.toString(httpResponse.getEntity()));
			// aData is cleared before parsing, so every later read falls back to the rData loaded
			// here.
			PersonalOffReccurenceActivity.aData = null;
			rData = aParser.parse(false);
		} catch (Exception err) {
			CommonFunctions.DoCatchOperation(err );
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Builds the dialog for an id when it is first shown. The type and delete dialogs come from
	 * whichever builder the click handler prepared before that first show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case mDialogProgress:
			dataLoadProgress = new ProgressDialog(this);
			dataLoadProgress.setMessage("Loading...");
			dataLoadProgress.setIndeterminate(true);
			dataLoadProgress.setCancelable(false);
			dataLoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = dataLoadProgress;
			break;

		case mPersTypeDialog:
			dialog = builderPersonalOffType.create();
			break;

		case mPOffDeleteDialog:
			dialog = builderPersonalOffDelete.create();
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Reads a booking reply on the UI thread. An empty reply or one starting with "true" needs
	 * nothing more; "Host is unresolved" offers a retry of the same request. A reply starting with
	 * "Cancel" carries a count of overlapped bookings after one separator character.
	 */
	private void doAction() {
		if (sMessage.length() > 0 && !sMessage.startsWith("true")) {
			if (sMessage.contains("Host is unresolved")) {
				RetryDialog(getResources().getString(R.string.msg_connectivity), isCheckOnly ? Events.EVENT_CHECK_PERSONALOFF : Events.EVENT_BOOK_PERSONALOFF);
			} else if (sMessage.startsWith("Cancel")) {
				// substring(7) skips "Cancel" and the character after it, so "Cancel:3" gives "3".
				// A count of exactly 1 gets its own wording.
				if (sMessage.substring(7).equals("1")) {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
					alertbox.setTitle("Warning..");
					alertbox.setMessage("Appointment(s) are already booked in personal off time, are you sure to overlap it?");
					alertbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							// Yes resends the same data with isCheckOnly false, so IsCheckCancel
							// now goes out false; No leaves the screen as it is.
							isCheckOnly = false;
							startAppThread();
						}
					});
					alertbox.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
					alertbox.show();
				} else {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
					alertbox.setTitle("Warning..");
					// The count is read with Integer.valueOf; e.g. a count of 3 reads "overlapped
					// 3 Time(s)".
					alertbox.setMessage(String.format("Appointment time is already booked and overlapped %d Time(s).\nDo you want to continue?", Integer.valueOf(sMessage.substring(7))));
					alertbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							isCheckOnly = false;
							startAppThread();
						}
					});
					alertbox.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
					alertbox.show();
				}
			} else {
				// Any other reply is shown to the user exactly as the server sent it.
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setTitle("Warning..");
				alertbox.setMessage(sMessage);
				alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertbox.show();
			}
		}
	}

	/**
	 * Built as a field initializer, so it is bound to the thread that creates the activity.
	 * Message 0 finishes the recurrence load and message 1 the delete; each rebuilds the screen
	 * only while its thread field is still set, then clears it.
	 */
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// recurrence data request finished or timed out
				if (sMessage.contains("Host is unresolved")) {
					RetryDialog(getResources().getString(R.string.msg_connectivity),Events.EVENT_RECC_PERSONALOFF);
				}
				if (startRecurrenceData != null) {
					if (dataLoadProgress != null) {
						if (dataLoadProgress.isShowing())
							dismissDialog(mDialogProgress);
					}
					startRecurrenceData = null;
					// This is where the edit-series screen gets built once the rule has loaded or
					// the load has failed.
					setAppointmentType(extras.getInt("personalOffViewType"));
				}
				break;

			case 1:
				// delete request finished or timed out
				if (sMessage.contains("Host is unresolved")) {
					RetryDialog(getResources().getString(R.string.msg_connectivity),Events.EVENT_DELETE_PERSONALOFF);
				}
				if (startDeleteData != null) {
					if (dataLoadProgress != null) {
						if (dataLoadProgress.isShowing())
							dismissDialog(mDialogProgress);
					}
					startDeleteData = null;
					// The screen is rebuilt after a delete that did not close it, for example
					// after a refused or failed delete.
					setAppointmentType(extras.getInt("personalOffViewType"));
				}
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		// If a request still shows progress, both cleanup messages are queued and the booking
		// request is stopped. Each message acts only on the request whose thread field is still
		// set.
		if (dataLoadProgress != null && dataLoadProgress.isShowing()) {
			mHandler.sendEmptyMessage(0);
			mHandler.sendEmptyMessage(1);
			stopThread();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
