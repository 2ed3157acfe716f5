/*
 * Runs the add or edit customer form. When lCustomerID is above zero and oCustInfo is set, the
 * fields are filled from it; otherwise the form starts blank. Each button sets iEvent and goes
 * through ExecuteEvent, which checks the network and then starts a worker thread that loads
 * states, posts the form to SaveCustomer, or posts a user ID to AttachBusiness. The worker stores
 * the server's reply in sMessage and posts startDrawing to the Handler, where doAction shows the
 * result and stopThread clears the progress dialog and timers. A successful save or attach writes
 * the customer to the local VagaroDB and then navigates by the static dataFrom.
 */
package com.evmerex.customer;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.evmerex.beans.CheckoutCustomers;
import com.evmerex.beans.CustomerInfo;
import com.evmerex.beans.CustomerList;
import com.evmerex.calendar.AppointmentViewActivity;
import com.evmerex.checkout.CheckoutActivity;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.common.MobileProviderDialog;
import com.evmerex.common.StateDialog;
import com.evmerex.common.VagaroDB;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;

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
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

import pl.alsavia.vetch.ancal.CommonActivity;

public class CustomerNewActivity extends CommonActivity {

	/**
	 * DATE_DIALOG_ID and mDialogProgress are the ids passed to showDialog and switched on in
	 * onCreateDialog, so they must stay distinct.
	 */
	private static final int DATE_DIALOG_ID = 0, mDialogProgress = 1;
	private static final String METHOD_NAME = "SaveCustomer";
	private static final String METHOD_NAME_ATTACH = "AttachBusiness";
	/**
	 * Shared static state, read by onCreate, the title in initLayout, validation, SaveCustomer and
	 * RetryDialog; a value above zero means edit mode, and it is sent as CustomerID.
	 */
	public static long lCustomerID = 0; // 0 for a new customer
	/**
	 * Chooses where RedirectView goes after a success and which other screen's static customer
	 * SaveCustomer fills; onActivityResult also hands it back to CustomerListActivity.
	 */
	public static short dataFrom = CommonFunctions.NavigationFrom.fromCustomer;
	/**
	 * Customer shown in edit mode; when it is null while lCustomerID is above zero, onCreate falls
	 * back to a new customer.
	 */
	public static CustomerInfo oCustInfo;
	EditText txtFirstName, txtLastName, txtEmail, txtZip, txtCell, txtDayPhone,
			txtNightPhone, txtStreet1, txtStreet2, txtCity, txtReferredBy,
			txtGeneralTag, txtBalancePoints;
	RadioButton radMale, radFemale;
	LinearLayout pointsLayout;
	Button btnBirthDate, btnMobileProvider, btnState, btnCCCustomer;
	private Date dtBirthDate;
	/**
	 * iEvent picks the worker that ExecuteEvent starts and whether startDrawing opens the state
	 * dialog; mYear, mMonth and mDay seed the date picker, with mMonth zero-based as Calendar and
	 * DatePicker use it.
	 */
	private int iEvent, mYear, mMonth, mDay;
	/**
	 * sMessage carries the server reply, or "Host is unresolved", from a worker to doAction and is
	 * reused across workers; sBirthDate is the text sent as BirthDate, empty when none is set.
	 */
	private String sMessage = "", sBirthDate = "";
	private VagaroDB vagaroDb;
	private Handler mHandler;
	ProgressDialog dataLoadProgress;
	/**
	 * Current worker; while it is non-null, stopThread and the timeouts treat a request as
	 * running.
	 */
	Thread getServerData;
	StatesActivity objStates = new StatesActivity();
	/**
	 * One 65-second timeout per worker kind; stopThread cancels all three.
	 */
	CountDownTimer objTimer, objTimerAttach, objTimerState;
	/**
	 * ID of the customer picked for CC appointment emails, 0 for none; sent as CCUserID.
	 */
	long lCCEmail = 0;

	/**
	 * Values taken by iEvent.
	 */
	private class Events {
		static final int customerStates = 1;
		static final int customerSave = 2;
		static final int customerAttach = 3;
	}

	/**
	 * Request code for the CC customer picker, matched in onActivityResult.
	 */
	private final int CC_CUST = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customernew);
		try {
			initLayout();
			// A new form starts with no state or provider picked; an edit takes the customer's.
			MobileProviderDialog.iMobileProviderID = 0;
			StateDialog.iStateID = 0;
			// The points row is shown only when editing, and SaveCustomer reads the points field
			// only when lCustomerID is above zero.
			if (lCustomerID > 0) {
				pointsLayout.setVisibility(LinearLayout.VISIBLE);
				if (oCustInfo == null) {
					// Resetting to 0 makes validation, SaveCustomer and RetryDialog treat the form
					// as a new customer, so a save inserts instead of updating.
					lCustomerID = 0;
				} else {
					FillData();
				}
			}

		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
		}
	}

	/**
	 * Binds the views and wires the buttons; it must run before FillData, which writes into these
	 * views.
	 */
	private void initLayout() {
		SetActivityTitle(getString(lCustomerID == 0 ? R.string.title_customernew
				: R.string.title_customeredit));
		SetActivityIcon();

		txtFirstName = (EditText) findViewById(R.id.txtFirstName);
		txtLastName = (EditText) findViewById(R.id.txtLastName);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtZip = (EditText) findViewById(R.id.txtZip);
		txtCell = (EditText) findViewById(R.id.txtCell);
		txtDayPhone = (EditText) findViewById(R.id.txtDayPhone);
		txtNightPhone = (EditText) findViewById(R.id.txtNightPhone);
		txtStreet1 = (EditText) findViewById(R.id.txtStreet1);
		txtStreet2 = (EditText) findViewById(R.id.txtStreet2);
		txtCity = (EditText) findViewById(R.id.txtCity);
		txtReferredBy = (EditText) findViewById(R.id.txtReferredBy);
		txtGeneralTag = (EditText) findViewById(R.id.txtGeneralTag);
		txtBalancePoints = (EditText) findViewById(R.id.txtBalancePoints);
		radMale = (RadioButton) findViewById(R.id.radMale);
		radFemale = (RadioButton) findViewById(R.id.radFemale);
		pointsLayout = (LinearLayout) findViewById(R.id.pointsLayout);
		/* Date Selector */
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		btnMobileProvider = (Button) findViewById(R.id.btnMobileProvider);
		btnMobileProvider.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new MobileProviderDialog(v.getContext(), btnMobileProvider);
			}
		});

		btnBirthDate = (Button) findViewById(R.id.btnBirthDate);
		btnBirthDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});

		btnState = (Button) findViewById(R.id.btnState);
		btnState.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The State button goes through ExecuteEvent so that the network check and
				// progress dialog apply before the list is loaded.
				iEvent = Events.customerStates;
				ExecuteEvent();
			}
		});

		btnCCCustomer = (Button) findViewById(R.id.btnCCCustomer);
		btnCCCustomer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The list screen is opened in CC-email mode; onActivityResult restores its mode
				// when it returns.
				CustomerListActivity.dataFrom = CommonFunctions.NavigationFrom.fromCCEmail;
				Intent custScreen = new Intent(getBaseContext(),
						CustomerListActivity.class);
				startActivityForResult(custScreen, CC_CUST);
			}
		});

		Button btnSave = (Button) findViewById(R.id.btnSaveCustomer);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				iEvent = Events.customerSave;
				ExecuteEvent();
			}
		});
	}

	/**
	 * Dispatches iEvent only when the network is reachable; otherwise it shows RetryDialog, whose
	 * Retry runs this same event again.
	 */
	private void ExecuteEvent() {
		if (checkNetworkRechability()) {
			switch (iEvent) {
			case Events.customerStates:
				startThread();
				break;
			case Events.customerSave:
				btnSaveClickHandler();
				break;
			case Events.customerAttach:
				startAttachThread();
				break;
			}
		} else {
			RetryDialog(getResources().getString(R.string.msg_connection));
		}
	}

	private void RetryDialog(String sMsg) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("Warning..");
		alertbox.setMessage(sMsg);
		// New customers get only an OK button. In edit mode, Retry calls ExecuteEvent again, and
		// Cancel logs out through CollectionList.DoLogout and opens the login screen with
		// FLAG_ACTIVITY_CLEAR_TOP.
		if (lCustomerID == 0) {
			alertbox.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
		} else {
			alertbox.setPositiveButton("Retry",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							ExecuteEvent();
						}
					});
			alertbox.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							CollectionList
									.DoLogout(getBaseContext());
							Intent lIntent = new Intent(getBaseContext(),
									LoginActivity.class);
							lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(lIntent);
						}
					});
		}
		alertbox.show();
	}

	/**
	 * Runs on the worker thread. It loads only when gStateID has fewer than two characters; the
	 * first character is then dropped before splitting on '|', so "|5|7" gives ["5","7"].
	 */
	private void GetStateList() {
		if (CommonFunctions.gStateID.length() < 2) {
			objStates.GetStateList();
			StateDialog.aStateID = CommonFunctions.gStateID.substring(1).split(
					"\\|");
			StateDialog.aStateNames = CommonFunctions.gStateNames.substring(1)
					.split("\\|");
		}
	}

	/**
	 * Copies oCustInfo into the form; it is called only when lCustomerID is above zero and
	 * oCustInfo is non-null.
	 */
	private void FillData() {
		txtFirstName.setText(oCustInfo.FirstName);
		txtLastName.setText(oCustInfo.LastName);
		txtEmail.setText(oCustInfo.EmailId);
		txtZip.setText(oCustInfo.Zip);
		txtCell.setText(oCustInfo.Cell);
		txtDayPhone.setText(oCustInfo.DayPhone);
		txtNightPhone.setText(oCustInfo.NightPhone);
		// Street and StreetNo are joined with a space into the first street line; txtStreet2 is
		// not filled here.
		txtStreet1.setText(oCustInfo.Street + " " + oCustInfo.StreetNo);
		txtCity.setText(oCustInfo.City);

		MobileProviderDialog.iMobileProviderID = oCustInfo.MobileProviderID;
		btnMobileProvider
				.setText(CommonFunctions.HasValue(oCustInfo.MobileProviderName) ? oCustInfo.MobileProviderName
						: "Select Mobile Provider");
		StateDialog.iStateID = oCustInfo.StateID;
		btnState.setText(CommonFunctions.HasValue(oCustInfo.StateName) ? oCustInfo.StateName
				: "Select State");
		btnCCCustomer
				.setText(oCustInfo.CCUserID > 0 ? oCustInfo.CCUserName
						: "CC Appointment Email");
		// lCCEmail is kept in step with the button text, so a save without changes sends the same
		// CCUserID.
		lCCEmail = oCustInfo.CCUserID;
		txtReferredBy.setText(oCustInfo.ReferredBy);
		txtGeneralTag.setText(oCustInfo.GeneralTag);
		txtBalancePoints.setText(String.valueOf(oCustInfo.TotalPoints));

		// Gender true maps to male, and SaveCustomer sends radMale.isChecked() as Gender, so the
		// value survives an edit unchanged.
		if (oCustInfo.Gender)
			radMale.setChecked(true);
		else
			radFemale.setChecked(true);

		// The stored date is parsed with dateFormatter; if parsing fails, the text is cleared so
		// no unparsed value is sent, and the picker keeps today.
		if (CommonFunctions.HasValue(oCustInfo.BirthDate)) {
			sBirthDate = oCustInfo.BirthDate;
			dtBirthDate = CommonFunctions.convertStringToDate(
					CommonFunctions.dateFormatter, sBirthDate);
			if (dtBirthDate == null) {
				sBirthDate = "";
			} else {
				/* DATE SELECTOR */
				btnBirthDate.setText(sBirthDate);
				// Date.getYear counts years since 1900 and getMonth is zero-based, which matches
				// the fields the picker expects.
				mYear = dtBirthDate.getYear() + 1900;
				mMonth = dtBirthDate.getMonth();
				mDay = dtBirthDate.getDate();
			}
		}
	}

	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Built as year-month-day without zero padding, and monthOfYear is zero-based, hence
			// the +1: year 1990, month 0, day 5 gives "1990-1-5". That text is what SaveCustomer
			// sends, while the button shows the date reformatted with dateFormatter.
			sBirthDate = new StringBuilder().append(year).append("-")
					.append((monthOfYear + 1)).append("-").append(dayOfMonth)
					.toString();
			dtBirthDate = CommonFunctions.convertStringToDate(
					CommonFunctions.wsDateFormatter, sBirthDate);
			btnBirthDate
					.setText(CommonFunctions
							.convertDateToString(
									CommonFunctions.dateFormatter, dtBirthDate));
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
		}
	};

	/**
	 * Checks run in order and only the first failure is shown, each alert moving focus to a field.
	 * Email and zip are optional but are checked when given, and a trimmed zip needs at least 5
	 * characters.
	 */
	private void btnSaveClickHandler() {
		if (txtFirstName.getText().toString().trim().length() == 0) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setTitle("Warning..");
			alertbox.setMessage(getResources().getString(R.string.msg_firstname));
			alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					txtFirstName.requestFocus();
				}
			});
			alertbox.show();
		} else if (txtLastName.getText().toString().trim().length() == 0) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setTitle("Warning..");
			alertbox.setMessage(getResources().getString(R.string.msg_lastname));
			alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					txtLastName.requestFocus();
				}
			});
			alertbox.show();
		} else if (txtEmail.getText().toString().trim().length() > 0
				&& !CommonFunctions.validateEmail(txtEmail.getText().toString())) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setTitle("Warning..");
			alertbox.setMessage(getResources().getString(R.string.msg_validEmail));
			alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					txtEmail.requestFocus();
				}
			});
			alertbox.show();
		} else if (txtZip.getText().toString().trim().length() > 0
				&& txtZip.getText().toString().trim().length() < 5) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setTitle("Warning..");
			alertbox.setMessage(getResources().getString(R.string.msg_validZip));
			alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					txtZip.requestFocus();
				}
			});
			alertbox.show();
		} else if (lCustomerID > 0 && lCCEmail == lCustomerID) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setTitle("Warning..");
			alertbox.setMessage(getResources().getString(R.string.msg_CCcustomer));
			alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					txtZip.requestFocus();
				}
			});
			alertbox.show();
		} else {
			// The save worker starts only when every check above has passed.
			startSaveThread();
		}
	}

	/**
	 * Runs on the worker thread and posts every form field as UTF-8 form data to wsURL plus
	 * "/SaveCustomer". Each failure before a reply is read sets sMessage to "Host is unresolved",
	 * so doAction offers the retry dialog.
	 */
	private void SaveCustomer() {
		final String METHOD_URL = CommonFunctions.wsURL + "/" + METHOD_NAME;
		HttpPost request = new HttpPost(METHOD_URL);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("LoggedInUserID",
				String.valueOf(CommonFunctions.gLoggedInUserID)));
		params.add(new BasicNameValuePair("CountryID",
				String.valueOf(CommonFunctions.gCountryID)));
		params.add(new BasicNameValuePair("BusinessID",
				String.valueOf(CommonFunctions.gBusinessID)));
		params.add(new BasicNameValuePair("CustomerID",
				String.valueOf(lCustomerID)));
		params.add(new BasicNameValuePair("Firstname", txtFirstName.getText()
				.toString()));
		params.add(new BasicNameValuePair("Lastname", txtLastName.getText()
				.toString()));
		params.add(new BasicNameValuePair("Email", txtEmail.getText()
				.toString()));
		params.add(new BasicNameValuePair("Street", txtStreet1.getText()
				.toString()));
		params.add(new BasicNameValuePair("Street2", txtStreet2.getText()
				.toString()));
		params.add(new BasicNameValuePair("City", txtCity.getText().toString()));
		params.add(new BasicNameValuePair("StateID", String
				.valueOf(StateDialog.iStateID)));
		params.add(new BasicNameValuePair("Zip", txtZip.getText().toString()));
		params.add(new BasicNameValuePair("Cell", txtCell.getText().toString()));
		params.add(new BasicNameValuePair("DayPhone", txtDayPhone.getText()
				.toString()));
		params.add(new BasicNameValuePair("NightPhone", txtNightPhone.getText()
				.toString()));
		params.add(new BasicNameValuePair("Gender", String.valueOf(radMale
				.isChecked())));
		params.add(new BasicNameValuePair("BirthDate", sBirthDate));
		params.add(new BasicNameValuePair("MobileProvider", String
				.valueOf(MobileProviderDialog.iMobileProviderID)));
		params.add(new BasicNameValuePair("ReferredBy", txtReferredBy.getText()
				.toString()));
		params.add(new BasicNameValuePair("GeneralTag", txtGeneralTag.getText()
				.toString()));
		// Points are sent only for an existing customer, and a new one always sends "0".
		// Non-numeric text makes Integer.parseInt throw out of SaveCustomer into the worker's
		// catch, which stops the worker without posting startDrawing.
		int iPoints = 0;
		if (lCustomerID > 0) {
			if (CommonFunctions.HasValue(txtBalancePoints.getText().toString()))
				iPoints = Integer.parseInt(txtBalancePoints.getText()
						.toString());
			else
				iPoints = 0;
		}
		params.add(new BasicNameValuePair("PointBalace", lCustomerID > 0 ? String
				.valueOf(iPoints) : "0"));
		params.add(new BasicNameValuePair("CCUserID", String.valueOf(lCCEmail)));
		params.add(new BasicNameValuePair("Device", "Android"));
		params.add(new BasicNameValuePair("SecurityCode",
				"YOUR_SECURITY_CODE"));
		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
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
			int sCode = httpResponse.getStatusLine().getStatusCode();
			// The reply is XML, and the text of the first string element becomes sMessage; with no
			// such element, sMessage keeps its earlier value.
			if (sCode == HttpStatus.SC_OK) {
				XmlPullParser xmlpull = Xml.newPullParser();
				xmlpull.setInput(new StringReader(EntityUtils.toString(
						httpResponse.getEntity()).toString()));
				for (int eventCode = xmlpull.getEventType(); eventCode != XmlPullParser.END_DOCUMENT; eventCode = xmlpull
						.next()) {
					if (eventCode == XmlPullParser.START_TAG
							&& "string".equals(xmlpull.getName())) {
						sMessage = xmlpull.nextText();
						break;
					}
				}
				// A success reply is pipe-separated: field 1 is the customer ID, field 2 the name
				// with CDATA removed, and field 3 the photo. For example, "true|42|Name|pic" gives
				// ID 42.
				if (sMessage.startsWith("true")) {
					// Reopens the local database if it was never opened or was closed after an
					// earlier save.
					if (vagaroDb == null || vagaroDb.DBtracker.isOpen() != true) {
						vagaroDb = new VagaroDB(this);
					}
					// A new customer is inserted under the current business ID, while an edit
					// updates the row by the returned ID.
					if (lCustomerID == 0) {
						vagaroDb.CustomerInsert(String
								.valueOf(CommonFunctions.gBusinessID),
								sMessage.split("\\|")[1], CommonFunctions
										.RemoveCDATA(sMessage.split("\\|")[2]),
								sMessage.split("\\|")[3]);
					} else {
						vagaroDb.CustomerUpdate(sMessage.split("\\|")[1],
								CommonFunctions.RemoveCDATA(sMessage
										.split("\\|")[2]), sMessage
										.split("\\|")[3]);
					}
					vagaroDb.close();
					// Checkout screen
					if (dataFrom == CommonFunctions.NavigationFrom.fromCheckout) {
						CheckoutCustomers oCust = new CheckoutCustomers();
						oCust.CustomerID = Long
								.parseLong(sMessage.split("\\|")[1]);
						oCust.CustomerName = CommonFunctions
								.RemoveCDATA(sMessage.split("\\|")[2]);
						oCust.Photo = sMessage.split("\\|")[3];
						CheckoutActivity.objCustomer = new ArrayList<CheckoutCustomers>();
						CheckoutActivity.objCustomer.add(oCust);
					}
					// Appointment Screen
					else if (dataFrom == CommonFunctions.NavigationFrom.fromCalendar) {
						CustomerList oCust = new CustomerList();
						oCust.CustomerID = Long
								.parseLong(sMessage.split("\\|")[1]);
						oCust.CustomerName = CommonFunctions
								.RemoveCDATA(sMessage.split("\\|")[2]);
						oCust.Photo = sMessage.split("\\|")[3];
						AppointmentViewActivity.objCustomer = oCust;
					}
					// Navigation happens here on the worker thread, before startDrawing runs
					// doAction on the UI thread.
					RedirectView();
				}
			} else {
				// A non-200 status sets the retry message, and the thrown IOException is only
				// passed to DoCatchOperation by the catch below.
				sMessage = "Host is unresolved";
				throw new IOException("WS Call Failed-" + sCode
						+ ": CustomerNewActivity -> SaveCustomer()");
			}
		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
		} finally {
			// The connection manager is shut down on every path once execute has returned,
			// including parse errors.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Follows the same request and reply pattern as SaveCustomer, but posts the user ID taken from
	 * the earlier save reply to AttachBusiness; a success always inserts a local row, even in edit
	 * mode.
	 */
	private void AttachCustomer(String sCustID) {
		final String METHOD_URL = CommonFunctions.wsURL + "/"
				+ METHOD_NAME_ATTACH;
		HttpPost request = new HttpPost(METHOD_URL);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("LoggedInUserID",
				String.valueOf(CommonFunctions.gLoggedInUserID)));
		params.add(new BasicNameValuePair("UserID", sCustID));
		params.add(new BasicNameValuePair("BusinessID",
				String.valueOf(CommonFunctions.gBusinessID)));
		params.add(new BasicNameValuePair("Device", "Android"));
		params.add(new BasicNameValuePair("SecurityCode",
				"YOUR_SECURITY_CODE"));
		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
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
			int sCode = httpResponse.getStatusLine().getStatusCode();
			if (sCode == HttpStatus.SC_OK) {
				XmlPullParser xmlpull = Xml.newPullParser();
				xmlpull.setInput(new StringReader(EntityUtils.toString(
						httpResponse.getEntity()).toString()));
				for (int eventCode = xmlpull.getEventType(); eventCode != XmlPullParser.END_DOCUMENT; eventCode = xmlpull
						.next()) {
					if (eventCode == XmlPullParser.START_TAG
							&& "string".equals(xmlpull.getName())) {
						sMessage = xmlpull.nextText();
						break;
					}
				}
				if (sMessage.startsWith("true")) {
					if (vagaroDb == null || vagaroDb.DBtracker.isOpen() != true) {
						vagaroDb = new VagaroDB(this);
					}
					vagaroDb.CustomerInsert(String
							.valueOf(CommonFunctions.gBusinessID), sMessage
							.split("\\|")[1], CommonFunctions
							.RemoveCDATA(sMessage.split("\\|")[2]), sMessage
							.split("\\|")[3]);
					vagaroDb.close();
					RedirectView();
				}
			} else {
				sMessage = "Host is unresolved";
				throw new IOException("WS Call Failed-" + sCode
						+ ": CustomerNewActivity -> SaveCustomer()");
			}
		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	// Redirect after a successful save
	private void RedirectView() {
		// Return the result to the calling screen
		if (dataFrom == CommonFunctions.NavigationFrom.fromCalendar
				|| dataFrom == CommonFunctions.NavigationFrom.fromGCRecipient) {
			// Calendar and fromGCRecipient callers get RESULT_OK with an empty intent, and any
			// customer data reaches them through the static fields set in SaveCustomer.
			Intent mIntent = new Intent();
			setResult(RESULT_OK, mIntent);
			finish();
		}
		// Checkout Screen
		else if (dataFrom == CommonFunctions.NavigationFrom.fromCheckout) {
			// Checkout is opened as a new screen with an empty sCheckoutDate, and this form
			// closes.
			CheckoutActivity.dataFrom = CommonFunctions.NavigationFrom.fromCheckout;
			CheckoutActivity.sCheckoutDate = "";
			Intent checkoutScreen = new Intent(this, CheckoutActivity.class);
			startActivity(checkoutScreen);
			finish();
		}
		// Customer Screen
		else {
			// Every other source, including fromCustomer, lands on the customer list in customer
			// mode.
			CustomerListActivity.dataFrom = CommonFunctions.NavigationFrom.fromCustomer;
			Intent custlistScreen = new Intent(getBaseContext(),
					CustomerListActivity.class);
			startActivity(custlistScreen);
			finish();
		}
	}

	/**
	 * Runs on the UI thread through startDrawing, and an empty sMessage shows nothing. "Host is
	 * unresolved" opens the retry dialog. Text with ':' is shown up to the first colon as a
	 * question, and Yes starts the attach worker, which uses the part after it, so "Exists,
	 * attach?:123" sends "123". Any other text is shown as it is.
	 */
	private void doAction() {
		if (sMessage.length() > 0 && !sMessage.startsWith("true")) {
			if (sMessage.contains("Host is unresolved")) {
				// Cleared so the next event does not see the old failure.
				sMessage = "";
				RetryDialog(getResources().getString(R.string.msg_connectivity));
			} else if (sMessage.contains(":")) {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setTitle("Warning..");
				alertbox.setMessage(sMessage.split("\\:")[0]);
				alertbox.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								startAttachThread();
							}
						});
				alertbox.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
							}
						});
				alertbox.show();
			} else {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setTitle("Warning..");
				alertbox.setMessage(sMessage);
				alertbox.setNeutralButton("OK", null);
				alertbox.show();
			}
		} else if (sMessage.startsWith("true")) {
			// On success the static provider and state picks are reset so the next form starts
			// blank; loading the states leaves the picks made so far.
			MobileProviderDialog.iMobileProviderID = 0;
			StateDialog.iStateID = 0;
		}
	}

	/*
	 * Server Async Threads
	 */
	private Runnable startDrawing = new Runnable() {
		// Order matters: doAction reads sMessage, then stopThread clears the worker, timers and
		// progress dialog, and only then is the state dialog opened.
		public void run() {
			doAction();
			stopThread();
			// Event of State Dropdown
			if (iEvent == Events.customerStates) {
				new StateDialog(CustomerNewActivity.this, btnState);
			}
		}
	};

	/**
	 * All three starters share getServerData, mHandler and dataLoadProgress, so starting one stops
	 * any that is running. The Handler is created here on the UI thread, so startDrawing runs
	 * there.
	 */
	private synchronized void startThread() {
		if (getServerData != null) {
			stopThread();
		}
		iEvent = Events.customerStates;
		// The states load shows the states only, not a message left by an earlier save.
		sMessage = "";
		mHandler = new Handler();
		// Android creates the progress dialog once through onCreateDialog, and later showDialog
		// calls reuse it.
		showDialog(mDialogProgress);
		// create and execute new thread for operation
		getServerData = new Thread() {
			public void run() {
				try {
					GetStateList();
					mHandler.post(startDrawing);
				} catch (Exception e) {
					stopThread();
					CommonFunctions.DoCatchOperation(e);
				}
			}
		};
		getServerData.start();
		// For Time-Out 65 Sec
		objTimerState = new CountDownTimer(65000L,
				1000L) {
			public void onTick(long millisUntilFinished) {
			};

			public void onFinish() {
				// When Time Out, Dismiss Earlier Progress Bar and Show Retry
				// Dialog
				if (getServerData != null && dataLoadProgress.isShowing()) {
					dismissDialog(mDialogProgress);
					RetryDialog(getResources().getString(
							R.string.msg_connectivity));
				}
			}
		};
		objTimerState.start();
	}

	private synchronized void startSaveThread() {
		if (getServerData != null) {
			stopThread();
		}
		// Setting iEvent lets a Retry from RetryDialog rerun the save through ExecuteEvent.
		iEvent = Events.customerSave;
		mHandler = new Handler();
		showDialog(mDialogProgress);
		// create and execute new thread for operation
		getServerData = new Thread() {
			public void run() {
				try {
					SaveCustomer();
					mHandler.post(startDrawing);
				} catch (Exception e) {
					stopThread();
					CommonFunctions.DoCatchOperation(e);
				}
			}
		};
		getServerData.start();
		// For Time-Out 65 Sec
		objTimer = new CountDownTimer(65000L,
				1000L) {
			public void onTick(long millisUntilFinished) {
			};

			public void onFinish() {
				// When Time Out, Dismiss Earlier Progress Bar and Show Retry
				// Dialog
				if (getServerData != null && dataLoadProgress.isShowing()) {
					dismissDialog(mDialogProgress);
					RetryDialog(getResources().getString(
							R.string.msg_connectivity));
				}
			}
		};
		objTimer.start();
	}

	private synchronized void startAttachThread() {
		if (getServerData != null) {
			stopThread();
		}
		// sMessage still holds the "question:ID" reply from the save, and the worker reads the ID
		// after the first colon from it; setting iEvent lets Retry rerun the attach.
		iEvent = Events.customerAttach;
		mHandler = new Handler();
		showDialog(mDialogProgress);
		// create and execute new thread for operation
		getServerData = new Thread() {
			public void run() {
				try {
					AttachCustomer(sMessage.split("\\:")[1]);
					mHandler.post(startDrawing);
				} catch (Exception e) {
					stopThread();
					CommonFunctions.DoCatchOperation(e);
				}
			}
		};
		getServerData.start();
		// For Time-Out 65 Sec
		objTimerAttach = new CountDownTimer(65000L,
				1000L) {
			public void onTick(long millisUntilFinished) {
			};

			public void onFinish() {
				// When Time Out, Dismiss Earlier Progress Bar and Show Retry
				// Dialog
				if (getServerData != null && dataLoadProgress.isShowing()) {
					dismissDialog(mDialogProgress);
					RetryDialog(getResources().getString(
							R.string.msg_connectivity));
				}
			}
		};
		objTimerAttach.start();
	}

	// Stop Thread
	private synchronized void stopThread() {
		try {
			if (getServerData != null) {
				if ((dataLoadProgress != null) && dataLoadProgress.isShowing()) {
					dismissDialog(mDialogProgress);
				}
				if (objTimer != null) {
					objTimer.cancel();
					objTimer = null;
				}
				if (objTimerAttach != null) {
					objTimerAttach.cancel();
					objTimerAttach = null;
				}
				if (objTimerState != null) {
					objTimerState.cancel();
					objTimerState = null;
				}
				getServerData = null;
				mHandler = null;
			}
		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
		}
	}

	/**
	 * Android calls this once per id and reuses the dialog, so the date picker opens on the mYear,
	 * mMonth and mDay values in place when it is first shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
		case mDialogProgress:
			dataLoadProgress = new ProgressDialog(CustomerNewActivity.this);
			dataLoadProgress.setMessage("Loading...");
			dataLoadProgress.setIndeterminate(true);
			// Being cancelable, the spinner can be closed with Back, which leaves the worker and
			// its timeout running.
			dataLoadProgress.setCancelable(true);
			dataLoadProgress
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			return dataLoadProgress;
		}
		// Unknown ids return null, so no dialog is shown for them.
		return null;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent rIntent) {
		// The customers list below this form takes back its own mode.
		if (requestCode == CC_CUST)
			CustomerListActivity.dataFrom = dataFrom;
		// RESULT_OK with no extras or with CustomerID 0 clears the CC pick, and any other
		// RESULT_OK takes the returned name and ID; other result codes keep the earlier pick.
		if (requestCode == CC_CUST && resultCode == RESULT_OK) {
			Bundle result = rIntent.getExtras();
			if (result == null || result.getLong("CustomerID") == 0) {
				btnCCCustomer.setText("CC Appointment Email");
				lCCEmail = 0;
			} else {
				btnCCCustomer.setText(result
						.getString("CustomerName"));
				lCCEmail = result.getLong("CustomerID");
			}
		}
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
		// The worker is stopped at destroy only while its progress is showing, and the worker
		// thread itself keeps going; one left behind by a stop still shows its result.
		if ((dataLoadProgress != null) && dataLoadProgress.isShowing()) {
			stopThread();
		}
		super.onDestroy();
	}

	/**
	 * Nothing is restored here; the form rebuilds itself in onCreate from the static fields.
	 */
	@Override
    protected void restoreStateFromFreeze() { 
        	
    }
}
