/*
 * Shows one calendar appointment for editing, or a blank form for a new single-service or
 * multi-service booking, depending on the launch extra "appointmentViewType". The form is filled
 * from static fields that the caller sets, such as bAppointments and objCustomer. Child screens
 * started for a result (customer list, service choice, multiple services, date and time,
 * recurrence, status change) exchange data through their own static fields, which onActivityResult
 * reads back. Recurrence lookup, delete, booking and customer-address lookup each run on a worker
 * thread behind a progress dialog, with a 65-second CountDownTimer that offers a retry if the
 * dialog is still up. Results come back to the UI thread through appHandler posts or mHandler
 * messages. Booking is sent first as a check; an "Overlap:" reply lets the user confirm a real
 * booking.
 */
package com.evmerex.calendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Xml;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evmerex.beans.AppointmentReccuranceData;
import com.evmerex.beans.BookedAppointments;
import com.evmerex.beans.CustomerInfo;
import com.evmerex.beans.CustomerList;
import com.evmerex.beans.ServiceList;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.common.ServiceSelectionActivity;
import com.evmerex.customer.AppChangeStatus;
import com.evmerex.customer.CustomerDetailActivity;
import com.evmerex.customer.CustomerListActivity;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;
import com.evmerex.parsers.AppointmentRecurrenceParser;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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

import pl.alsavia.vetch.ancal.AnCal;
import pl.alsavia.vetch.ancal.CommonActivity;

/**
 * Helpers called here without a local definition, such as SetActivityIcon, SetActivityTitle and
 * checkNetworkRechability, come from CommonActivity.
 */
public class AppointmentViewActivity extends CommonActivity{

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. The customer picker
	 * uses the literal 1, which none of these equal.
	 */
	private static final int SERVICE_RESULT_CODE = 100;
	private static final int DATETIME_RESULT_CODE = 101;
	private static final int RECCURANCE_RESULT_CODE = 102;
	private static final int APP_STATUS = 103;
	private static final int MULTI_SERVICE_RESULT_CODE = 104;
	/**
	 * The appointment being edited, set by the caller before this screen starts. Edit setup,
	 * status change, delete and booking all read it. onStop clears it when it runs while a
	 * progress dialog is showing.
	 */
	public static BookedAppointments bAppointments;	
	/**
	 * Web-service method names, appended after a "/" to CommonFunctions.wsURL to form the POST
	 * address.
	 */
	private static 	final	String	METHOD_NAME_RECURRANCE_DATA	= "GetRecurrenceAppData";
	private static 	final	String	METHOD_NAME_APPOINTMENT_DELETE = "DeleteAppointment";
	/**
	 * Made on the UI thread each time a job starts, so the worker's post() calls run their
	 * Runnables back on the UI thread. stopThread sets it back to null.
	 */
	private Handler appHandler = null;
	/**
	 * Shared between the worker threads and the UI. A network failure sets it to "Host is
	 * unresolved", and booking and delete store the server reply here. mHandler, doAction and
	 * startCustDrawing read it. RetryDialog empties it.
	 */
	String sMessage = "";
	private Button btnDelete = null;
	private Button btnChangeStatus = null;
	private Button btnBook = null;
	private ImageView imgCustomer = null;
	private TextView txtCustomerName = null;
	private ImageView imgAppointmentStatus = null;
	private TextView txtAppointment = null;
	private ImageView imgCustIndication = null;
	private TextView txtBookedBy = null;
	private TextView txtBookedByValue = null;
	private TextView txtBookedDate = null;
	private TextView txtBookedDateValue = null;
	private TextView txtConfirmBy = null;
	private TextView txtConfirmByValue = null;
	private TextView txtConfirmDate = null;
	private TextView txtConfirmDateValue = null;
	private Button btnServiceName = null;
	private TextView txtProvider = null;	
	private TextView txtProviderValue = null;
	private Button btnServiceStartTime = null;
	private TextView txtPrice = null;
	private EditText edtTxtPrice = null;	
	private TextView txtAppointmentType = null;
	private TextView txtAppointmentTypeValue = null;
	private Button btnEditSeries = null;	
	private TextView txtDuration = null;
	private EditText edtDurationValue = null;
	private TextView txtDurationMin = null;
	private TextView txtComments = null;
	private EditText edtTxtComments = null;
	private Button btnOutcallType = null;
	private EditText txtOutcallAddress = null;
	private Button btnAppAppointmentType = null;
	private Button btnGenderInfo = null;
	private LinearLayout genderLayout = null;
	LinearLayout OutcallLayout;
	LinearLayout OutcallAddressTitleLayout;
	LinearLayout OutcallAddressLayout;

	/**
	 * Values of the "appointmentViewType" launch extra. The new and multiple types share most of
	 * the setup in setAppointmentType.
	 */
	private final int VIEW_APPOINTMENT_EDIT = 0;
	private final int VIEW_APPOINTMENT_NEW = 1;
	private final int MULTIPLE_APPOINTMENTS = 2;
	
	/**
	 * Ids for showDialog; onCreateDialog builds the matching dialog for each one.
	 */
	private final int mDialogProgress = 1;	
	private final int mAppTypeDialog = 2;
	private final int mAppDeleteDialog = 3;
	private final int mGenderDialog = 5;
	private final int mOutcallDialog = 6;

	/**
	 * The builders are made again on each button click; onCreateDialog turns them into dialogs.
	 */
	private AlertDialog.Builder builderAppointmentType;
	private AlertDialog.Builder builderAppointmentDelete;		
	private AlertDialog.Builder builderAppDeleteResponse;
	private AlertDialog.Builder builderGenderInfo;
	private AlertDialog.Builder builderOutcall;
	/**
	 * Non-null while a recurrence fetch is pending. mHandler message 0 checks it to decide whether
	 * to build the form, then clears it.
	 */
	private Thread startRecurrenceData;
	/**
	 * Recurrence rule parsed from the server for the series being edited. It seeds
	 * AppointmentReccurenceActivity when that screen has no data of its own, and booking falls
	 * back to it.
	 */
	private AppointmentReccuranceData rData = null;
	private String otherAddress;
	ProgressDialog dataLoadProgress;
	/**
	 * Start time shown to the user. For an outcall edit it sits gOutcallTime minutes after the
	 * stored start, and BookCalAppoinntment subtracts that amount again before sending.
	 */
	private Date dateServiceStartTime = null;
	private String[] strAppointmentTypes;
	/**
	 * Choices for deleting a series member: index 0 deletes one occurrence, 1 deletes the series,
	 * 2 returns without doing anything.
	 */
	private String[] strAppointmentDelete = {"Delete this","Delete series","cancel"};
	private String[] strGenderInfo;
	private String[] strOutcall;
	/**
	 * Indexes into strGenderInfo and strOutcall. For outcall, 0 means none, 1 uses the customer's
	 * address and 2 uses an address the user types. A value of -1 is sent to the server as 0.
	 */
	private int iGenderInfo = 0;
	private int iOutcall = 0;
	/**
	 * One-based index into strAppointmentTypes; 0 means no type chosen yet. Dialogs pass
	 * intAppType - 1, so 0 preselects nothing.
	 */
	private int intAppType;
	/**
	 * Service returned by ServiceSelectionActivity; null until one is picked. In edit mode, null
	 * means the stored service is booked again unchanged.
	 */
	private ServiceList srList;
	/**
	 * Customer for a new booking. onCreate resets it, onActivityResult reads its CustomerID, name
	 * and photo, and validation requires a non-zero CustomerID.
	 */
	public static CustomerList objCustomer;
	/**
	 * Launch extras. Bundle.getInt returns 0 for a missing key, so an absent "btnEditSeries" acts
	 * as a plain single appointment.
	 */
	private Bundle extras;
	
	/**
	 * True for EVENT_UPDATE_APPOINTMENT (check only) and false for EVENT_BOOK_APPOINTMENT. It is
	 * passed to the server and also decides which event a connectivity retry repeats.
	 */
	Boolean isCheckOnly;
	/**
	 * Sent as IsDeleteSeries by deleteAppointment; the delete dialogs set it just before they
	 * start the delete.
	 */
	private Boolean isDeleteService;
	
	/**
	 * Worker thread of the booking or address job. Both jobs share this one field, so starting
	 * either stops the other through stopThread.
	 */
	Thread getServerData;
	/**
	 * One timeout timer per job type: booking, address lookup, delete and recurrence.
	 * CancelAllTimers cancels all four together.
	 */
	CountDownTimer objTimer;
	CountDownTimer objTimerAdd;
	CountDownTimer objTimerDel;
	CountDownTimer objTimerRec;
	private Thread startDeleteData;
	private String custAddress;
	/**
	 * Customer whose address FetchCustomerAddress loads. It is set on the UI thread before the
	 * address job starts.
	 */
	long lCustID;
	
	/**
	 * Used only to call GetCustomerInfo on the worker thread; it is not started as an activity.
	 */
	CustomerDetailActivity objCustDtl = new CustomerDetailActivity();
	
    @Override
    public void onCreate(Bundle icicle) {
        // Statics that earlier screens set are reset before any view is filled.
        super.onCreate(icicle);
        setContentView(R.layout.calendar_appointment);
        SetActivityIcon();
        extras = getIntent().getExtras();
        objCustomer = null;
        objCustomer = new CustomerList();
        reInitializeData();
        // A series member is shown only after its recurrence rule has loaded: mHandler message 0
        // then calls setAppointmentType. Every other case builds the form right away.
        if(extras.getInt("btnEditSeries") == 1){
        	showDialog(mDialogProgress);
        	try{ExecuteEvent(Events.EVENT_RECCURENCE_DATA);
			}catch(Exception e){
				// Message 0 dismisses the progress dialog and clears the recurrence state if the
				// fetch could not be started.
				mHandler.sendEmptyMessage(0);
				CommonFunctions.DoCatchOperation(e);
			}
        }else{
        	setAppointmentType(extras.getInt("appointmentViewType"));
        } 
    }
    
    private void startReccuranceData() {
    	// An earlier recurrence job still referenced is handed to message 0 before the new one
    	// replaces it.
    	if (startRecurrenceData != null){
    		mHandler.sendEmptyMessage(0);
    	}
    	appHandler = new Handler();
    	showDialog(mDialogProgress);
    	// getRecurrenceData handles its own HTTP and parse errors by setting sMessage, so such
    	// failures still reach startDrawingRec, and message 0 then offers a retry.
    	startRecurrenceData = new Thread() {
    		@Override
    		public void run() {
        		try{
        			getRecurrenceData();
        			appHandler.post(startDrawingRec);
        		}
	    		catch (Exception e) {
	    			mHandler.sendEmptyMessage(0);
	    			CommonFunctions.DoCatchOperation(e);
	    		}
    		}};
    	
    	startRecurrenceData.start();
    	// The timer runs 65 s in total; its ticks do nothing. onFinish acts only while the
    	// progress dialog is still showing, which means the job has not finished, and then it
    	// offers a retry of the same event.
    	objTimerRec = new CountDownTimer(65000, 1000) {
        	public void onTick(long millisUntilFinished) {
        	}
        	public void onFinish() {
        		if (startRecurrenceData != null && dataLoadProgress.isShowing()){
        			mHandler.sendEmptyMessage(0);
        			RetryDialog(getResources().getString(R.string.msg_connectivity), Events.EVENT_RECCURENCE_DATA);
        		}
        	}
    	 };
    	 objTimerRec.start();
     }
    /**
     * Runs on the UI thread after the fetch. Cancelling the timers first keeps the 65-second
     * timeout from offering a retry after the job has ended.
     */
    private Runnable startDrawingRec = new Runnable() {
 	   public void run() {
 		  CancelAllTimers();
 		  mHandler.sendEmptyMessage(0);
 	   }
    };
    
    private void startDeleteThread() {
    	// Same pattern as the recurrence job, except that completion and cleanup go through
    	// mHandler message 1.
    	if (startDeleteData != null){
    		mHandler.sendEmptyMessage(1);
    	}
    	appHandler = new Handler();
    	showDialog(mDialogProgress);
    	// deleteAppointment finishes the activity or shows its own reply dialog. This thread then
    	// posts startDrawingDel to remove the progress dialog.
    	startDeleteData = new Thread() {
    		@Override
    		public void run() {
        		try{
        			deleteAppointment();
        			appHandler.post(startDrawingDel);
        		}
	    		catch (Exception e) {
	    			mHandler.sendEmptyMessage(1);
	    			CommonFunctions.DoCatchOperation(e);
	    		}
    		}};
    	
    	startDeleteData.start();
    	// Gives up after 65 s while the progress dialog is still showing, and offers to retry the
    	// delete.
    	objTimerDel = new CountDownTimer(65000, 1000) {
        	public void onTick(long millisUntilFinished) {
        	}
        	public void onFinish() {
        		if (startDeleteData != null && dataLoadProgress.isShowing()){
        			mHandler.sendEmptyMessage(1);
        			RetryDialog(getResources().getString(R.string.msg_connectivity), Events.EVENT_DELETE_APPOINTMENT);
        		}
        	}
    	 };
    	 objTimerDel.start();
     }
    // The delete's reply is shown from the UI thread, each time with its own message.
    private Runnable showDeleteResponse = new Runnable() {
 	   public void run() {
 		  builderAppDeleteResponse.show();
 	   }
    };
    /**
     * Cancels the timeout, then lets message 1 dismiss the progress dialog and clear
     * startDeleteData.
     */
    private Runnable startDrawingDel = new Runnable() {
 	   public void run() {
 		  CancelAllTimers();
 		  mHandler.sendEmptyMessage(1);
 	   }
    };
    
    /**
     * Cancels every job's timer, not only the caller's, so a finishing job also stops a timeout
     * another job still has pending. Nulling each field keeps a second call harmless.
     */
    private void CancelAllTimers(){
		if (objTimer != null){
			objTimer.cancel();
			objTimer = null;
		}
		if (objTimerDel != null){
			objTimerDel.cancel();
			objTimerDel = null;
		}
		if (objTimerAdd != null){
			objTimerAdd.cancel();
			objTimerAdd = null;
		}
		if (objTimerRec != null){
			objTimerRec.cancel();
			objTimerRec = null;
		}
    }
    
    /**
     * Looks up every view, fills it for the given view type, then attaches all click listeners. It
     * runs from onCreate, or from mHandler once the recurrence rule has arrived.
     */
    private void setAppointmentType(final int viewType){
    	btnDelete = (Button)findViewById(R.id.btnAppDelete);
    	btnChangeStatus = (Button)findViewById(R.id.btnAppChangeStatus);
    	btnBook = (Button)findViewById(R.id.btnAppBook);
    	imgCustomer = (ImageView)findViewById(R.id.imgAppCustomer);
    	txtCustomerName = (TextView)findViewById(R.id.txtAppCustomerName);
    	imgAppointmentStatus = (ImageView)findViewById(R.id.imgAppStatus);
    	txtAppointment = (TextView)findViewById(R.id.txtAppAppointment);
    	imgCustIndication = (ImageView)findViewById(R.id.imgCustIndication);
    	txtBookedBy = (TextView)findViewById(R.id.txtAppBookedBy);
    	txtBookedByValue = (TextView)findViewById(R.id.txtAppBookedByValue);
    	txtBookedDate = (TextView)findViewById(R.id.txtAppBookedDate);
    	txtBookedDateValue = (TextView)findViewById(R.id.txtAppBookedDateValue);       
    	txtConfirmBy = (TextView)findViewById(R.id.txtAppConfirmBy);
    	txtConfirmByValue = (TextView)findViewById(R.id.txtAppConfirmByValue);
    	txtConfirmDate = (TextView)findViewById(R.id.txtAppConfirmDate);
    	txtConfirmDateValue = (TextView)findViewById(R.id.txtAppConfirmDateValue);
    	btnServiceName = (Button)findViewById(R.id.btnAppServiceName);
    	txtProvider = (TextView)findViewById(R.id.txtAppProvider);
    	txtProviderValue = (TextView)findViewById(R.id.txtAppProviderValue);
    	btnServiceStartTime = (Button)findViewById(R.id.btnAppServiceStartTime);
    	txtPrice = (TextView)findViewById(R.id.txtAppPrice);
    	edtTxtPrice = (EditText)findViewById(R.id.edtAppTxtPrice);
    	txtAppointmentType = (TextView)findViewById(R.id.txtAppAppointmentType);
    	txtAppointmentTypeValue = (TextView)findViewById(R.id.txtAppAppointmentTypeValue);
    	btnEditSeries = (Button)findViewById(R.id.btnAppEditSeries);
    	txtDuration = (TextView)findViewById(R.id.txtAppDuration);
    	edtDurationValue = (EditText)findViewById(R.id.edtAppDurationValue);
    	txtDurationMin = (TextView)findViewById(R.id.txtAppDurationMin);
    	txtComments = (TextView)findViewById(R.id.txtAppComments);
    	edtTxtComments = (EditText)findViewById(R.id.edtAppTxtComments);
    	btnAppAppointmentType = (Button)findViewById(R.id.btnAppAppointmentType);
    	btnGenderInfo = (Button)findViewById(R.id.btnGenderInfo);
    	genderLayout = (LinearLayout)findViewById(R.id.genderLayout);
    	btnOutcallType = (Button)findViewById(R.id.btnOutcallType);
    	txtOutcallAddress = (EditText)findViewById(R.id.txtOutcallAddress);
    	OutcallLayout = (LinearLayout) findViewById(R.id.OutcallLayout);
    	OutcallAddressTitleLayout = (LinearLayout) findViewById(R.id.OutcallAddressTitleLayout);
    	OutcallAddressLayout = (LinearLayout) findViewById(R.id.OutcallAddressLayout);
    	strAppointmentTypes = getResources().getStringArray(R.array.AppointmentType);
    	strGenderInfo = getResources().getStringArray(R.array.GenderInfo);
    	strOutcall = getResources().getStringArray(R.array.OutcallType);
    	rlayCustomer = (RelativeLayout)findViewById(R.id.rlayAppointmentCustomer);
    	scrAppView = (ScrollView)findViewById(R.id.scrAppView);
    	// The price label's currency symbol comes from CommonFunctions.gCurrency.
    	TextView txtCurrency = (TextView)findViewById(R.id.txtAppPrice$);
    	txtCurrency.setText(CommonFunctions.gCurrency);
    	switch (viewType) {
    	case VIEW_APPOINTMENT_EDIT:
    		SetActivityTitle("Edit Appointment");
    		// With no bAppointments the edit fields keep their layout defaults, but the listeners
    		// set up below still read bAppointments when clicked.
    		if (bAppointments != null){
    			dateServiceStartTime = CommonFunctions.convertStringToDate(CommonFunctions.wsAppointmentDateFormatter,bAppointments.getStrStartTime());

    			// Copying the stored type, gender and outcall values lets the choice dialogs open
    			// on the current selection and lets booking compare against them.
    			intAppType =  bAppointments.getIntAppType();
    			iGenderInfo =  bAppointments.getiGenderInfo();
    			iOutcall =  bAppointments.getOutcallType();
    			Drawable d = CommonFunctions.ImageOperations(bAppointments.getStrPhoto());
    			if (d != null){
    				imgCustomer.setImageDrawable(d);
    			}
    			imgCustIndication.setVisibility(View.INVISIBLE);    			
    			txtCustomerName.setText(bAppointments.getStrCustomerName());
    			imgAppointmentStatus.setImageDrawable( getResources().getDrawable(CommonFunctions.getAppStatBitmap(bAppointments.getSrtStatus())));
    			txtAppointment.setText(bAppointments.getStrAppointmentStatus());
    			txtBookedByValue.setText(bAppointments.getStrBookedByName());
    			txtConfirmByValue.setText(bAppointments.getStrConfirmByName());
    			txtConfirmDateValue.setText(bAppointments.getStrConfirmDate());
    			btnServiceName.setText(bAppointments.getStrServiceName());
    			txtProviderValue.setText(bAppointments.getStrServiceProviderName());
    			edtTxtComments.setText(bAppointments.getStrComment());
    			// The server's booked date is parsed with wsAppointmentDateFormatter and shown as
    			// "MM/dd/yyyy hh:mm a".
    			txtBookedDateValue.setText(CommonFunctions.convertDateToString("MM/dd/yyyy hh:mm a", CommonFunctions.convertStringToDate(CommonFunctions.wsAppointmentDateFormatter,bAppointments.getStrBookDate())));
    			// These overwrite the raw confirm values set just above, showing "---" when the
    			// name or date is null or empty.
    			txtConfirmByValue.setText(bAppointments.getStrConfirmByName()!= null && !bAppointments.getStrConfirmByName().equals("")?bAppointments.getStrConfirmByName(): "---");
    			txtConfirmDateValue.setText(bAppointments.getStrConfirmDate()!= null && !bAppointments.getStrConfirmDate().equals("")?CommonFunctions.convertDateToString("MM/dd/yyyy hh:mm a", CommonFunctions.convertStringToDate(CommonFunctions.wsAppointmentDateFormatter,bAppointments.getStrConfirmDate())): "---");
    			// The stored outcall start includes outbound travel, so the shown start moves
    			// later by gOutcallTime minutes. For example, a stored 10:00 with gOutcallTime 30
    			// shows 10:30.
    			if(iOutcall > 0)
    				dateServiceStartTime.setTime(dateServiceStartTime.getTime() + (CommonFunctions.gOutcallTime * 60000));
    			// Midnight is shown as "00:00 AM". validateBookAppointment treats a button ending
    			// in that text as a time that was never chosen.
    			btnServiceStartTime.setText(CommonFunctions.convertDateToString("EEEE, dd MMM yyyy - hh:mm a", dateServiceStartTime).replace("12:00 AM", "00:00 AM"));
    			edtTxtPrice.setText(String.valueOf(bAppointments.getFltPrice()));
    			// Passes the customer to the detail screen through the static
    			// CustomerDetailActivity.lCustomerID, with "navigation" set to 1.
    			rlayCustomer.setOnClickListener(new View.OnClickListener(){
    				public void onClick(View v) {
    					CustomerDetailActivity.lCustomerID = bAppointments.getLngCustomerID();
    					Bundle bundle = new Bundle();
    					bundle.putInt("navigation", 1);
    					
    					Intent custDetailScreen = new Intent(AppointmentViewActivity.this, CustomerDetailActivity.class);
    					custDetailScreen.putExtras(bundle);
    					startActivity(custDetailScreen);
    				}});
		        // A stored type of 2 shows strAppointmentTypes[1]. A stored 0 shows the
		        // placeholder "Appointment Type", which validation rejects.
		        if (CommonFunctions.gShowAppType)
		        {
		        	if(bAppointments.getIntAppType() != 0){
		        		btnAppAppointmentType.setText(strAppointmentTypes[bAppointments.getIntAppType() - 1]);
		        	}
		        	else
		        	{
		        		btnAppAppointmentType.setText("Appointment Type");
		        	}
	        		txtAppointmentType.setVisibility(View.INVISIBLE);
	        		txtAppointmentTypeValue.setVisibility(View.INVISIBLE);
		        }
		        else
		        {
		        	btnAppAppointmentType.setVisibility(View.GONE);
		        	txtAppointmentTypeValue.setText("---");
		        	txtAppointmentTypeValue.setVisibility(View.VISIBLE);
		        }
		        // Gender values index strGenderInfo directly, without the one-based shift that
		        // appointment types use.
		        if (CommonFunctions.gShowAppGender)
		        	btnGenderInfo.setText(strGenderInfo[bAppointments.getiGenderInfo()]);
		        else
		        	genderLayout.setVisibility(View.GONE);
		        
		        // Only type 2 leaves the address editable. The stored address goes into
		        // custAddress or otherAddress by type, so switching type later brings back the
		        // right text.
		        if (iOutcall > 0){
			        btnOutcallType.setText(strOutcall[iOutcall]);
			        txtOutcallAddress.setText(bAppointments.getOutcallAddress());
			        txtOutcallAddress.setEnabled(iOutcall == 2);
			        if (iOutcall == 1){
			        	custAddress = bAppointments.getOutcallAddress();
			        	otherAddress = "";
			        }else{
			        	custAddress = "";
			        	otherAddress = bAppointments.getOutcallAddress();
			        }
		        }
		        else
		        {
		        	// Type 0 keeps the type button but hides the address rows; any negative type
		        	// hides the button as well.
		        	if (iOutcall == 0){
		        		btnOutcallType.setText(strOutcall[iOutcall]);
			        	OutcallAddressTitleLayout.setVisibility(View.GONE);
			        	OutcallAddressLayout.setVisibility(View.GONE);
		        	}
		        	else
			        {
			        	btnOutcallType.setVisibility(View.GONE);
			        	OutcallAddressTitleLayout.setVisibility(View.GONE);
			        	OutcallAddressLayout.setVisibility(View.GONE);
			        }
		        }
  		        
  		        // For outcalls the duration shown leaves out travel (getOriginalDuration). Booking
  		        // adds 2 × gOutcallTime back: an original of 60 with gOutcallTime 15 is sent as
  		        // 90.
  		        edtDurationValue.setText(String.valueOf(iOutcall > 0 ? (int)bAppointments.getOriginalDuration(): (int)bAppointments.getSrtDuration()));		        	
		        // btnEditSeries 0 is a single appointment with the button hidden. 1 is a series
		        // member with its start time locked. 2 is a single appointment to which recurrence
		        // can be added. isRecurrenceOFF tells AppointmentReccurenceActivity and
		        // onActivityResult which case applies.
		        switch (extras.getInt("btnEditSeries")) {
		        	case 0:
			        	btnEditSeries.setHeight(0);
			        	btnEditSeries.setVisibility(View.GONE);
			        	break;
			        case 1:
			        	btnEditSeries.setText("Edit Series");
			        	btnServiceStartTime.setEnabled(false);
			        	AppointmentReccurenceActivity.isRecurrenceOFF = false;
			        	break;
			        case 2:
			        	btnEditSeries.setText("Recurrence - OFF");
			        	AppointmentReccurenceActivity.isRecurrenceOFF = true;
	    				break;
				}
    		}
    		
			break;
    	case VIEW_APPOINTMENT_NEW:
    	case MULTIPLE_APPOINTMENTS:	
    	SetActivityTitle("New Appointment");
    		// A new booking starts on CommonFunctions.dateToday at 00:00, copied through setTime
    		// so the shared date is left unchanged. The "00:00 AM" text then makes validation
    		// demand a time.
    		dateServiceStartTime = new Date();
    		dateServiceStartTime.setTime(CommonFunctions.dateToday.getTime());
			dateServiceStartTime.setHours(0);
			dateServiceStartTime.setMinutes(0);    		
    		txtCustomerName.setPadding(10, 20, 0, 0);
    		btnDelete.setVisibility(View.GONE);
    		btnChangeStatus.setVisibility(View.GONE);
			btnEditSeries.setText("Recurrence - OFF");
			AppointmentReccurenceActivity.isRecurrenceOFF = true;
    		btnServiceName.setText("Select Service");
    		btnServiceStartTime.setText(CommonFunctions.convertDateToString("EEEE, dd MMM yyyy - hh:mm a", dateServiceStartTime).replace("12:00 AM", "00:00 AM"));    		
    		imgAppointmentStatus.setVisibility(View.GONE);
    		txtAppointment.setVisibility(View.GONE);
    		txtCustomerName.setText("Select Customer");
    		txtBookedBy.setVisibility(View.GONE);
    		txtBookedByValue.setVisibility(View.GONE);
    		txtBookedDate.setVisibility(View.GONE);
    		txtBookedDateValue.setVisibility(View.GONE);
    		txtConfirmBy.setVisibility(View.GONE);
    		txtConfirmByValue.setVisibility(View.GONE);
    		txtConfirmDate.setVisibility(View.GONE);
    		txtConfirmDateValue.setVisibility(View.GONE);    		
    		// The customer picker is started with request code 1, after
    		// CustomerListActivity.dataFrom is marked as coming from the calendar.
    		rlayCustomer.setOnClickListener(new View.OnClickListener(){    			
				public void onClick(View v) {
					CustomerListActivity.dataFrom = CommonFunctions.NavigationFrom.fromCalendar;
					Intent custScreen = new Intent(getBaseContext(), CustomerListActivity.class);
					startActivityForResult(custScreen, 1);
				}});
    		if (CommonFunctions.gShowAppType)
	        {
	        	btnAppAppointmentType.setText("Appointment Type");
	        	txtAppointmentType.setVisibility(View.INVISIBLE);
        		txtAppointmentTypeValue.setVisibility(View.INVISIBLE);
	        }
	        else
	        {
	        	btnAppAppointmentType.setVisibility(View.GONE);
	        	txtAppointmentTypeValue.setText("---");
	        	txtAppointmentTypeValue.setVisibility(View.VISIBLE);
	        }
	        if (!CommonFunctions.gShowAppGender)
	        	genderLayout.setVisibility(View.GONE);
	        
	        // The provider shown is gSPName, or "---" when HasValue rejects it.
	        txtProviderValue.setText(CommonFunctions.HasValue(CommonFunctions.gSPName)?CommonFunctions.gSPName:"---");
	        
	        // Outcall controls stay hidden until a service that allows outcalls is picked, as
	        // handled in onActivityResult.
	        btnOutcallType.setVisibility(View.GONE);
	        OutcallAddressTitleLayout.setVisibility(View.GONE);
	        OutcallAddressLayout.setVisibility(View.GONE);
	        
    		break;
    	}
    	// For multiple services, duration and price are the sums over
    	// MultipleAppointments.oServiceList and cannot be typed in.
    	if (viewType == MULTIPLE_APPOINTMENTS){
    		btnServiceName.setText("Multiple Services");
    		edtDurationValue.setEnabled(false);
    		edtTxtPrice.setEnabled(false);
    		CalculateMultiServices();    		
    	}
    	btnChangeStatus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideVirtualKeyBoard();
				if (!CommonFunctions.gCalModify)
				{
					displayAlert();
				}
				else
				{
					// A completed service is refused here, as in the delete and booking checks.
					if(bAppointments.getSrtStatus() == CommonFunctions.AppointmentStatus.ServiceComplete){
						AlertDialog.Builder alertbox1 = new AlertDialog.Builder(v.getContext());						
						alertbox1.setTitle("Warning..");
						alertbox1.setMessage("Service is already completed.");		
						alertbox1.setNeutralButton("OK", null); 
						alertbox1.show();
					}else{
						Bundle bundle = new Bundle();
						bundle.putLong("lCustomerID", bAppointments.getLngCustomerID());
						bundle.putLong("lAppointmentID", bAppointments.getLngAppointmentID());
						bundle.putLong("lRuleID", bAppointments.getLngRuleID());
						// The start string is parsed with wsDateFormatter and passed as sAppDate
						// in dateFormatter form. AppChangeStatus returns with "AppStatus" when a
						// change was made, and this screen then closes.
						bundle.putString("sAppDate", CommonFunctions.convertDateToString(CommonFunctions.dateFormatter, CommonFunctions.convertStringToDate(CommonFunctions.wsDateFormatter,bAppointments.getStrStartTime())));
						bundle.putInt("iAppStatusID", bAppointments.getSrtStatus());
						bundle.putBoolean("IsEditSeries", extras.getInt("btnEditSeries") == 1);
						
						AppChangeStatus.dataFrom = CommonFunctions.NavigationFrom.fromCalendar;
						Intent appStatusScreen = new Intent(AppointmentViewActivity.this, AppChangeStatus.class);
						appStatusScreen.putExtras(bundle);
						startActivityForResult(appStatusScreen, APP_STATUS);
					}
				}
			}
		});
    	btnServiceName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {						
				hideVirtualKeyBoard();
				// The launch extra decides which picker opens: MultipleAppointments for a service
				// list, ServiceSelectionActivity for one service.
				if (extras.getInt("appointmentViewType") == MULTIPLE_APPOINTMENTS){
					Bundle bundle = new Bundle();
					bundle.putBoolean("IsFromApp", true);
    				Intent intent = new Intent(v.getContext(), MultipleAppointments.class);
    				intent.putExtras(bundle);
    				startActivityForResult(intent, MULTI_SERVICE_RESULT_CODE);
    			}else{
					Intent intent = new Intent(v.getContext(), ServiceSelectionActivity.class);
					// ServiceSelectionActivity reads its business and calendar ids from statics
					// set here before it starts.
					ServiceSelectionActivity.lBusinessID = 0;
					ServiceSelectionActivity.lCalendarID = CommonFunctions.gCalendarID;
					startActivityForResult(intent, SERVICE_RESULT_CODE);
    			}
			}
    	});
    	
    	btnServiceStartTime.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				hideVirtualKeyBoard();
				// The picker receives the current start through the static dateToCalculate and
				// returns the new Date as "serviceTime".
				AppointmentDateTimeActivity.dateToCalculate = dateServiceStartTime;
				AppointmentDateTimeActivity.intTimeSelectionAvail  = 1;
				Intent intent = new Intent(v.getContext(), AppointmentDateTimeActivity.class);
				startActivityForResult(intent, DATETIME_RESULT_CODE);
 			}
    	});
    	btnEditSeries.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			hideVirtualKeyBoard();
				// The first visit seeds the recurrence screen with the server rule rData, which
				// may be null. Later visits reuse aData so the user's earlier edits are kept.
				if(AppointmentReccurenceActivity.aData == null){
    				AppointmentReccurenceActivity.aReccuranceData = rData;
    				AppointmentReccurenceActivity.aData = rData;
    			}else{
    				AppointmentReccurenceActivity.aReccuranceData = AppointmentReccurenceActivity.aData;
    			}
    			if (viewType == VIEW_APPOINTMENT_NEW || viewType == MULTIPLE_APPOINTMENTS){
    				AppointmentReccurenceActivity.isNewAppointment = true;
    			}else{
    				AppointmentReccurenceActivity.isNewAppointment = false;
    			}
	    		Intent intent = new Intent(v.getContext(), AppointmentReccurenceActivity.class);
	    		startActivityForResult(intent, RECCURANCE_RESULT_CODE);
    		}
    	});
    	btnAppAppointmentType.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				hideVirtualKeyBoard();
				builderAppointmentType = null;
				builderAppointmentType = new AlertDialog.Builder(v.getContext());
				builderAppointmentType.setTitle("Appointment Type");
				// The list is zero-based while intAppType is one-based: picking item 0 stores 1.
				builderAppointmentType.setSingleChoiceItems(strAppointmentTypes, intAppType - 1, new DialogInterface.OnClickListener() {
							
					public void onClick(DialogInterface dialog, int item) {							
						intAppType = item + 1;
						btnAppAppointmentType.setText(strAppointmentTypes[item]);
						dismissDialog(mAppTypeDialog);
					}
				});
				showDialog(mAppTypeDialog);
			}});
    	btnGenderInfo.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				hideVirtualKeyBoard();
				builderGenderInfo = null;
				builderGenderInfo = new AlertDialog.Builder(v.getContext());
				builderGenderInfo.setTitle("Gender Info.");
				// Gender indexes are stored as the list position itself.
				builderGenderInfo.setSingleChoiceItems(strGenderInfo, iGenderInfo, new DialogInterface.OnClickListener() {							
					public void onClick(DialogInterface dialog, int item) {							
						iGenderInfo = item;
						btnGenderInfo.setText(strGenderInfo[item]);						
						dismissDialog(mGenderDialog);
					}
				});
				showDialog(mGenderDialog);
			}});
    	btnOutcallType.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				hideVirtualKeyBoard();
				builderOutcall = null;
				builderOutcall = new AlertDialog.Builder(v.getContext());
				builderOutcall.setTitle("Outcall Type.");
				builderOutcall.setSingleChoiceItems(strOutcall, iOutcall, new DialogInterface.OnClickListener() {							
					public void onClick(DialogInterface dialog, int item) {
						btnOutcallType.setText(strOutcall[item]);
						// Leaving type 2 saves what was typed into otherAddress, so choosing type
						// 2 again restores it.
						if (iOutcall == 2 && item != 2){
							otherAddress = txtOutcallAddress.getText().toString();
						}
						
						// Price changes only when moving between none and any outcall, and is
						// compared with the previous iOutcall. With price 50 and gOutcallPrice 10:
						// none→1 gives 60, 1→2 stays 60, 2→none gives 50.
						if(item == 0){
							if (iOutcall > 0){
								edtTxtPrice.setText(String.valueOf(Float.parseFloat(edtTxtPrice.getText().toString())-CommonFunctions.gOutcallPrice));
							}
							txtOutcallAddress.setText("");
							OutcallAddressLayout.setVisibility(View.GONE);
							OutcallAddressTitleLayout.setVisibility(View.GONE);
						}else{
							if (iOutcall <= 0){
								edtTxtPrice.setText(String.valueOf(Float.parseFloat(edtTxtPrice.getText().toString())+CommonFunctions.gOutcallPrice));
							}
							OutcallAddressLayout.setVisibility(View.VISIBLE);
							OutcallAddressTitleLayout.setVisibility(View.VISIBLE);							
							if(item == 1){
								// When the customer's address is not yet known, it is fetched in
								// the background. The field gets the current, empty custAddress
								// now, and startCustDrawing fills it in once the fetch ends.
								if(!CommonFunctions.HasValue(custAddress)){
									// A new booking uses the picked customer; an edit uses the
									// appointment's customer.
									lCustID = bAppointments == null ? objCustomer.CustomerID: bAppointments.getLngCustomerID();
									ExecuteEvent(Events.EVENT_OUTCALL_ADDRESS);
								}
								txtOutcallAddress.setText(custAddress);
							}
							else if (item == 2){
								txtOutcallAddress.setText(otherAddress);
							}else{
								txtOutcallAddress.setText("");
							}
						}
						// iOutcall is updated only after the price and address checks above, which
						// need the previous type.
						iOutcall = item;
						txtOutcallAddress.setEnabled(iOutcall == 2);
						dismissDialog(mOutcallDialog);
					}
				});
				showDialog(mOutcallDialog);
			}});
    	btnDelete.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				hideVirtualKeyBoard();
				if (!CommonFunctions.gCalModify)
				{
					displayAlert();
				}
				else
				{
					// A completed appointment cannot be deleted. Otherwise a RuleID above 0 marks
					// a series member, which offers this-occurrence or series; a single
					// appointment gets a plain confirm that sends IsDeleteSeries true.
					if (bAppointments.getSrtStatus() == CommonFunctions.AppointmentStatus.ServiceComplete){
						AlertDialog.Builder alertbox2 = new AlertDialog.Builder(v.getContext());						
						alertbox2.setTitle("Delete Appointment");
						alertbox2.setMessage("Completed Appointment can not be deleted!!");		
						alertbox2.setNeutralButton("OK", null); 
						alertbox2.show();
					}
					else{
						if (bAppointments.getLngRuleID() > 0){							
						    builderAppointmentDelete = null;
						    builderAppointmentDelete = new AlertDialog.Builder(v.getContext());
						    builderAppointmentDelete.setTitle("Delete Appointment");
						    builderAppointmentDelete.setItems(strAppointmentDelete,new DialogInterface.OnClickListener() {    
						        public void onClick(DialogInterface dialog, int item) { 
						        	if(item == 0)
						        		isDeleteService = false;
						        	else if(item == 1)
						        		isDeleteService = true;
						        	else
						        		return;
						        	
						        	ExecuteEvent(Events.EVENT_DELETE_APPOINTMENT);
						     	   }
						     });						     
						   showDialog(mAppDeleteDialog);
						}
						else{
							AlertDialog.Builder alertbox3 = new AlertDialog.Builder(v.getContext());
							alertbox3.setTitle("Delete Appointment");
							alertbox3.setNeutralButton("Delete", new DialogInterface.OnClickListener() {    
						        public void onClick(DialogInterface dialog, int which) { 
						        	isDeleteService = true;
						        	ExecuteEvent(Events.EVENT_DELETE_APPOINTMENT);
						        }
						    });
						    alertbox3.setNegativeButton("Cancel", null);
						    alertbox3.show(); 
						}
					}
				}
			}});
    	btnBook.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				hideVirtualKeyBoard();
				validateBookAppointment();
			}
    	});    	
    }
    
    /**
     * Sums duration and price over MultipleAppointments.oServiceList. Services of 30 and 45
     * minutes priced 20.0 and 35.5 give 75 and 55.5; an empty list gives 0 and 0.0.
     */
    private void CalculateMultiServices(){
    	int iDuration = 0;
    	double dPrice = 0;		
		for(int i = 0;i<MultipleAppointments.oServiceList.size();i++){
			iDuration += MultipleAppointments.oServiceList.get(i).Duration;
			dPrice += MultipleAppointments.oServiceList.get(i).ServicePrice;
		}
		edtDurationValue.setText(String.valueOf(iDuration));
		edtTxtPrice.setText(String.valueOf(dPrice));
    }
    
    /**
     * Runs on the worker thread. When GetCustomerInfo returns null, custAddress keeps its old
     * value.
     */
    private void FetchCustomerAddress(){
    	CustomerInfo objCust = objCustDtl.GetCustomerInfo(lCustID);
    	if (objCust != null){
    		custAddress = objCust.Address;
    	}
    }
    
    private RelativeLayout rlayCustomer = null;
    private ScrollView scrAppView = null;
    /**
     * Every network job starts here after a reachability check. Without a connection, RetryDialog
     * is offered with the same event id so it can be run again.
     */
    private void ExecuteEvent(int iEvent){
		if(checkNetworkRechability()){
			switch (iEvent) {
			case Events.EVENT_RECCURENCE_DATA:
				startReccuranceData();
				break;
			case Events.EVENT_DELETE_APPOINTMENT:
				startDeleteThread();
				break;
			case Events.EVENT_UPDATE_APPOINTMENT:
				isCheckOnly = true;
				startAppThread();
				break;
			case Events.EVENT_BOOK_APPOINTMENT:
				isCheckOnly = false;
				startAppThread();
				break;
			case Events.EVENT_OUTCALL_ADDRESS:
				startOutcallAddressThread();
				break;
			}
		}else{
			RetryDialog(getResources().getString(R.string.msg_connection), iEvent);
		}
    }
    
    private void RetryDialog(String sMsg, final int iEvent){
    	// Clearing sMessage keeps an old "Host is unresolved" from setting off another retry
    	// dialog on the next handler pass.
    	sMessage = "";    	
		AlertDialog.Builder alertbox = new AlertDialog.Builder(AppointmentViewActivity.this);
		alertbox.setTitle("Warning..");
		alertbox.setMessage(sMsg);
		// New and multiple bookings get only an OK button. Edits get Retry, which repeats the
		// event, and Cancel, which logs out and opens LoginActivity with FLAG_ACTIVITY_CLEAR_TOP.
		if(extras.getInt("appointmentViewType") == VIEW_APPOINTMENT_NEW || extras.getInt("appointmentViewType") == MULTIPLE_APPOINTMENTS){
			 alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        }
			    });
		}else{
			alertbox.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	ExecuteEvent(iEvent);
			        }
			    });
			alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	CollectionList.DoLogout(getBaseContext());
			        	Intent lIntent = new Intent(getBaseContext(), LoginActivity.class);
			        	lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    	startActivity(lIntent);
			        }
			    });
		}
    	alertbox.show();
    }   
    
    private void displayAlert(){
    	AlertDialog.Builder alertbox = new AlertDialog.Builder(AppointmentViewActivity.this);
		alertbox.setTitle("Warning");
		alertbox.setMessage("You have no permission for this calendar.");		
		alertbox.setNeutralButton("OK", null); 
		alertbox.show();	
    }
    
    private void validateBookAppointment(){
    	// Today at 00:00 (seconds kept), the cutoff below which a start counts as in the past.
    	Date date = new Date();
		date.setHours(0);
		date.setMinutes(0);
		
		if (!CommonFunctions.gCalModify)
		{
			displayAlert();		
		}
		else
		{	
			// Checks run in order, and the first one that fails shows its alert and stops. New
			// bookings need a customer, a chosen time and a service or service list; edits refuse
			// completed appointments.
			if (extras.getInt("appointmentViewType") == VIEW_APPOINTMENT_NEW || extras.getInt("appointmentViewType") == MULTIPLE_APPOINTMENTS)
			{
				if (objCustomer.CustomerID == 0){
					AlertDialog.Builder alertbox6 = new AlertDialog.Builder(AppointmentViewActivity.this);
					alertbox6.setTitle("Warning");
					alertbox6.setMessage("Please select Customer.");		
					alertbox6.setNeutralButton("OK", null); 
					alertbox6.show();
					return;
				}
				// Compares the last eight characters of the time button. Only the untouched
				// initial text can end in "00:00 AM", because a time returned by the picker is
				// formatted without that replacement.
				if(btnServiceStartTime.getText().toString().substring(btnServiceStartTime.getText().toString().length()-8, btnServiceStartTime.getText().toString().length()).equals("00:00 AM")){
					AlertDialog.Builder alertbox7 = new AlertDialog.Builder(AppointmentViewActivity.this);
					alertbox7.setTitle("Warning");
					alertbox7.setMessage("Please select Time!!");		
					alertbox7.setNeutralButton("OK", null); 
					alertbox7.show();
					return;
				}
				if (extras.getInt("appointmentViewType") == MULTIPLE_APPOINTMENTS){
					if(MultipleAppointments.oServiceList.size() == 0){
						AlertDialog.Builder alertbox8 = new AlertDialog.Builder(AppointmentViewActivity.this);
						alertbox8.setTitle("Warning");
						alertbox8.setMessage("Please select at least one service.");		
						alertbox8.setNeutralButton("OK", null); 
						alertbox8.show();
						return;
					}
				}else{
					if(srList == null){
						AlertDialog.Builder alertbox8 = new AlertDialog.Builder(AppointmentViewActivity.this);
						alertbox8.setTitle("Warning");
						alertbox8.setMessage("Please select Service.");		
						alertbox8.setNeutralButton("OK", null); 
						alertbox8.show();
						return;
					}
				}
			}
			else
			{
				if (bAppointments.getSrtStatus() == CommonFunctions.AppointmentStatus.ServiceComplete){
					AlertDialog.Builder alertbox9 = new AlertDialog.Builder(AppointmentViewActivity.this);
					alertbox9.setTitle("Info");
					alertbox9.setMessage("Completed Appointment cannot be modified.");		
					alertbox9.setNeutralButton("OK", null); 
					alertbox9.show();
					return;
				}			
			}
			
			if(edtTxtPrice.getText().toString().equals("")){
				AlertDialog.Builder alertbox10 = new AlertDialog.Builder(AppointmentViewActivity.this);
				alertbox10.setTitle("Warning");
				alertbox10.setMessage("Please enter price.");		
				alertbox10.setNeutralButton("OK", null); 
				alertbox10.show();
			}
			else if(edtDurationValue.getText().toString().equals("")){
				AlertDialog.Builder alertbox11 = new AlertDialog.Builder(AppointmentViewActivity.this);
				alertbox11.setTitle("Warning");
				alertbox11.setMessage("Please enter duration.");		
				alertbox11.setNeutralButton("OK", null); 
				alertbox11.show();
			}
			else if(btnAppAppointmentType.getText().equals("Appointment Type")){
				AlertDialog.Builder alertbox12 = new AlertDialog.Builder(AppointmentViewActivity.this);
				alertbox12.setTitle("Warning");
				alertbox12.setMessage("Please select Appointment type.");		
				alertbox12.setNeutralButton("OK", null); 
				alertbox12.show();
			}
			else if((CommonFunctions.gShowAppGender) && btnGenderInfo.getText().equals("Gender Information")){
				AlertDialog.Builder alertbox12 = new AlertDialog.Builder(AppointmentViewActivity.this);
				alertbox12.setTitle("Warning");
				alertbox12.setMessage("Please select Gender information.");		
				alertbox12.setNeutralButton("OK", null); 
				alertbox12.show();
			}
			else
			{
				// Duration is rounded up to a multiple of 15, and 0 counts as 1: 0 becomes 15, 50
				// becomes (3 + 1) × 15 = 60, 45 stays 45. After rounding the method returns, so
				// the user presses Book again to send.
				if(!edtDurationValue.getText().toString().equals("")){
					int intDuration = Integer.valueOf(edtDurationValue.getText().toString());
					if(intDuration == 0){
						intDuration = 1;
					}
					if(intDuration % 15 != 0){
						intDuration = (intDuration / 15 + 1) * 15;
						AlertDialog.Builder alertbox13 = new AlertDialog.Builder(AppointmentViewActivity.this);
						alertbox13.setTitle("Info");
						alertbox13.setMessage(String.format("Appointment Duration should always be in span of 15 mins, So your Duration will be converted to %d mins.", intDuration));		
						alertbox13.setNeutralButton("OK", null); 
						alertbox13.show();
						// The length filter is widened to four characters for a rounded value
						// above 1000 so setText keeps every digit, then set back to three for
						// later typing.
						if(intDuration > 1000){
							edtDurationValue.setFilters( new InputFilter[]{new  InputFilter.LengthFilter(4)});
						}
						edtDurationValue.setText(String.valueOf(intDuration));
						edtDurationValue.setFilters( new InputFilter[]{new  InputFilter.LengthFilter(3)});
						return;						
					}					
				}
				// An outcall needs an address. For type 1 an empty field means the customer has no
				// address on file, hence the different message.
				if(iOutcall > 0 && !CommonFunctions.HasValue(txtOutcallAddress.getText().toString())){
					AlertDialog.Builder alertbox6 = new AlertDialog.Builder(AppointmentViewActivity.this);
					alertbox6.setTitle("Warning");
					if(iOutcall == 1){
						alertbox6.setMessage("Please update customer address and book appointment again.");
					}else{
						alertbox6.setMessage("Please enter Outcall address.");
					}
					alertbox6.setNeutralButton("OK", null); 
					alertbox6.show();
				}
				else{
					// A start before today's midnight needs confirmation. Both routes send
					// EVENT_UPDATE_APPOINTMENT, so the first request is a check only.
					if (dateServiceStartTime.before(date))
					{
						AlertDialog.Builder alertbox14 = new AlertDialog.Builder(AppointmentViewActivity.this);
						alertbox14.setTitle("Info");
						alertbox14.setMessage("Are you sure you want to book past time Appointment?");	
						alertbox14.setNeutralButton("OK", new DialogInterface.OnClickListener() {    
					        public void onClick(DialogInterface dialog, int which) {
					        		ExecuteEvent(Events.EVENT_UPDATE_APPOINTMENT);
					    	    }
					    });
						alertbox14.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					        }
					    });						
						alertbox14.show();
					}
					else
						ExecuteEvent(Events.EVENT_UPDATE_APPOINTMENT);
				}
			}			
		}
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case mDialogProgress:	    		
        // Non-cancelable spinner kept in dataLoadProgress. Timers and handlers test whether it is
        // showing to tell whether a job is still running.
        dataLoadProgress = new ProgressDialog(this);
        dataLoadProgress.setMessage("Loading...");
        dataLoadProgress.setIndeterminate(true);
        dataLoadProgress.setCancelable(false);
        dataLoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return dataLoadProgress;  
		case mAppTypeDialog:
			return builderAppointmentType.create();
		case mAppDeleteDialog:
			return builderAppointmentDelete.create();
		case mGenderDialog:
			return builderGenderInfo.create();
		case mOutcallDialog:
			return builderOutcall.create();
		default:
			return null;
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1://Select Customer
			// The picker answers through the static objCustomer; a CustomerID of 0 means nothing
			// was picked.
			if (resultCode == RESULT_OK   && objCustomer != null && objCustomer.CustomerID != 0) 
			 {
				txtCustomerName.setText(objCustomer.CustomerName);
				// With outcall type 1 the new customer's address is fetched. Otherwise custAddress
				// is cleared, so a later switch to type 1 looks up this customer.
				if (iOutcall == 1){
					lCustID = objCustomer.CustomerID;
					ExecuteEvent(Events.EVENT_OUTCALL_ADDRESS);
				}else{
					custAddress = "";
				}
				Drawable d = CommonFunctions.ImageOperations(objCustomer.Photo);
				if (d != null){
					imgCustomer.setImageDrawable(d);
				}
			 }
			
			break;
		case SERVICE_RESULT_CODE: //Select Service
			 if (resultCode == RESULT_OK) 
			 {
				 Bundle b = data.getExtras();
				 // The chosen service replaces price and duration, including values the user had
				 // typed.
				 srList = (ServiceList) b.getSerializable("servicelist");
				 btnServiceName.setText(srList.getStrServiceTitle());
				 edtTxtPrice.setText(String.valueOf(srList.getIntServicePrice()));
				 edtDurationValue.setText(String.valueOf(srList.getSrtDuration()));
				 // An outcall service keeps the current outcall type and adds gOutcallPrice again
				 // to the new base price. Any other service resets the outcall to none and hides
				 // its controls.
				 if(srList.getIsOutCallService()){
					 btnOutcallType.setVisibility(View.VISIBLE);
					    if (iOutcall > 0){
					    	edtTxtPrice.setText(String.valueOf(Float.parseFloat(edtTxtPrice.getText().toString())+CommonFunctions.gOutcallPrice));
					    	OutcallAddressTitleLayout.setVisibility(View.VISIBLE);
					    	OutcallAddressLayout.setVisibility(View.VISIBLE);
						    if (iOutcall == 1){
						    	txtOutcallAddress.setText(custAddress);
						    }else if (iOutcall == 2){
						    	txtOutcallAddress.setText(otherAddress);
						    }
					    }
				 }
				 else{
					    iOutcall = 0;
					    btnOutcallType.setText(strOutcall[0]);
					    txtOutcallAddress.setText("");
					    btnOutcallType.setVisibility(View.GONE);
					    OutcallAddressTitleLayout.setVisibility(View.GONE);		
					    OutcallAddressLayout.setVisibility(View.GONE);
				 }
			 }
			 break;
		case DATETIME_RESULT_CODE: //Select Date
			 if (resultCode == RESULT_OK) 
			 {
				Bundle b = data.getExtras();
				// The picked time is shown without the "00:00 AM" replacement, so a midnight
				// chosen here passes validation.
				dateServiceStartTime = (Date) b.getSerializable("serviceTime");
				btnServiceStartTime.setText(CommonFunctions.convertDateToString("EEEE, dd MMM yyyy - hh:mm a", dateServiceStartTime));
			 }
			 break;
		case RECCURANCE_RESULT_CODE: //Set Reccurance
			if (resultCode == RESULT_OK) 
			 {
				 // The recurrence label is updated for new bookings, and for edits only when
				 // isRecurrenceOFF is set, as for btnEditSeries 2. A series member's "Edit Series"
				 // label stays.
				 if(extras.getInt("appointmentViewType") == VIEW_APPOINTMENT_NEW || extras.getInt("appointmentViewType") == MULTIPLE_APPOINTMENTS){
					 if(AppointmentReccurenceActivity.isChecked)
						 btnEditSeries.setText("Recurrence - ON");
					 else
						 btnEditSeries.setText("Recurrence - OFF");
				 }else{
					 if(AppointmentReccurenceActivity.isRecurrenceOFF){
						 if(AppointmentReccurenceActivity.isChecked)
							 btnEditSeries.setText("Recurrence - ON");
						 else
							 btnEditSeries.setText("Recurrence - OFF");
					 }
				 }
				 
			 }
			 break;
		case APP_STATUS:
			if (resultCode == RESULT_OK) 
			 {
				Bundle appData = data.getExtras();
				// A status change that reports "AppStatus" ends this screen with RESULT_OK so the
				// caller can refresh.
				if (appData != null && appData.getString("AppStatus") != null){
					Intent mIntent = new Intent();
					setResult(RESULT_OK, mIntent);
					finish();
				}
			 }
			 break;
		case MULTI_SERVICE_RESULT_CODE:
			if (resultCode == RESULT_OK){
				CalculateMultiServices(); 
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void hideVirtualKeyBoard(){
		getBaseContext();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The price field's window token is used only to identify the window, so the keyboard
		// closes whichever field had focus.
		imm.hideSoftInputFromWindow(edtTxtPrice.getWindowToken(), 0);
	}
	
	/**
	 * POSTs LoggedInUserID, RuleID, Device and SecurityCode as a UTF-8 form to the
	 * GetRecurrenceAppData method. A 200 reply is parsed into rData. Any failure sets sMessage to
	 * "Host is unresolved", which mHandler message 0 turns into a retry.
	 */
	private void getRecurrenceData() {
		final	HttpPost	oHttpPost;
		
		oHttpPost	= new HttpPost(new StringBuilder(String.valueOf(CommonFunctions.wsURL)).append("/").append(METHOD_NAME_RECURRANCE_DATA).toString());		

		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
        postParameters.add(new BasicNameValuePair("RuleID", String.valueOf(bAppointments.getLngRuleID())));     
        postParameters.add(new BasicNameValuePair("Device","Android"));
        postParameters.add(new BasicNameValuePair("SecurityCode","YOUR_SECURITY_CODE"));
        try {oHttpPost.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
        	sMessage = "Host is unresolved";
        	CommonFunctions.DoCatchOperation(e1);
			return;
        }

		HttpResponse httpResponse;

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			httpResponse = client.execute(oHttpPost);
		} catch (ClientProtocolException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		} catch (IOException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		}		
		
		try 
		{
			final int sCode = httpResponse.getStatusLine().getStatusCode();
			
			if(sCode==HttpStatus.SC_OK)
			{
				AppointmentRecurrenceParser aParser = new AppointmentRecurrenceParser(EntityUtils.toString(httpResponse.getEntity()));
				// Clearing aData makes the recurrence screen start from the rule just fetched
				// instead of edits made in an earlier session.
				AppointmentReccurenceActivity.aData = null;
				rData = aParser.parse(true);
			}
			else
			{
				sMessage = "Host is unresolved";
				throw new IOException("WS Call Failed-"+sCode+": AppointmentViewActivity -> getRecurrenceData()");
			}
		}
		catch (Exception e) {			
			CommonFunctions.DoCatchOperation(e);
		} finally {
			// The client's connection manager is shut down on every path that reaches this try
			// block.
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * POSTs the delete request for this appointment. DeleteDate is the first ten characters of the
	 * stored start string.
	 */
	private void deleteAppointment() {
		final	HttpPost	oHttpPost;
		
		oHttpPost	= new HttpPost(new StringBuilder(String.valueOf(CommonFunctions.wsURL)).append("/").append(METHOD_NAME_APPOINTMENT_DELETE).toString());		

		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
        postParameters.add(new BasicNameValuePair("AppointmentID", String.valueOf(bAppointments.getLngAppointmentID())));
        postParameters.add(new BasicNameValuePair("RuleID", String.valueOf(bAppointments.getLngRuleID())));      
        postParameters.add(new BasicNameValuePair("DeleteDate",bAppointments.getStrStartTime().substring(0, 10)));
        postParameters.add(new BasicNameValuePair("IsDeleteSeries",String.valueOf(isDeleteService)));
        postParameters.add(new BasicNameValuePair("Device","Android"));
        postParameters.add(new BasicNameValuePair("SecurityCode","YOUR_SECURITY_CODE"));
        try {oHttpPost.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
        	sMessage = "Host is unresolved";
        	CommonFunctions.DoCatchOperation(e1);
			return;
        }

		HttpResponse httpResponse;

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			httpResponse = client.execute(oHttpPost);
		} catch (ClientProtocolException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		} catch (IOException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		}		
		
		try 
		{
			final int sCode = httpResponse.getStatusLine().getStatusCode();
			
			if(sCode==HttpStatus.SC_OK)
			{
				XmlPullParser xmlpull = Xml.newPullParser();
				xmlpull.setInput(new StringReader (EntityUtils.toString(httpResponse.getEntity())));
				int eventCode = xmlpull.getEventType();
				// Only the first <string> element carries the result
				while (eventCode != XmlPullParser.END_DOCUMENT) {
		           if (eventCode == XmlPullParser.START_TAG && "string".equals (xmlpull.getName())) {
		        	   sMessage = xmlpull.nextText ();
		        	   break;
		           }
			       eventCode = xmlpull.next ();
			    }
				// "true" closes the screen with RESULT_OK, "false" shows a generic failure, and
				// any other text is shown as the server sent it. If no <string> element arrived,
				// sMessage keeps its previous value and takes the last branch.
				if (sMessage.equals("true")){
					setResult(RESULT_OK, new Intent());
					finish();
				}
				else if (sMessage.equals("false")){
					builderAppDeleteResponse = null;
				    builderAppDeleteResponse = new AlertDialog.Builder(this);
				    builderAppDeleteResponse.setTitle("Delete Appointment");
				    builderAppDeleteResponse.setMessage("Appointment delete failed. Please try again.");
				    builderAppDeleteResponse.setNeutralButton("OK", null);
				    // Runs on the worker thread, so the dialog is handed to the UI thread instead
				    // of being shown here.
				    runOnUiThread(showDeleteResponse);
				}
				else{
					builderAppDeleteResponse = null;
				    builderAppDeleteResponse = new AlertDialog.Builder(this);
				    builderAppDeleteResponse.setTitle("Delete Appointment");
				    builderAppDeleteResponse.setMessage(sMessage);
				    builderAppDeleteResponse.setNeutralButton("OK", null);
				    runOnUiThread(showDeleteResponse);				    
				}
			}
			else
			{
				sMessage = "Host is unresolved";
				throw new IOException("WS Call Failed-"+sCode+": AppointmentViewActivity -> deleteAppointment()");
			}
		}
		catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Runs on the worker thread. It gathers the booking fields for the current view type, then
	 * calls CollectionList.BookAppointment or BookMultipleAppointments, and leaves the reply in
	 * sMessage for doAction.
	 */
	private void BookCalAppoinntment() {
		long lAppointmentID = 0;
		long lSPID = 0;
		long lCustomerID = 0;
		long lServiceID = 0;
		String sServiceName = "";
		String sOldAppDate = "";
		String sAppDate = "";
		String sAppTime = "";
		double dPrice = 0;
		int iDuration = 0;
		int iServicePointGiven = 0;
		int iServicePointsRedeem = 0;
		String sComment = "";
		String sOutcallAddress = "";
		long lRuleID = 0;
		Boolean IsRecurrence = false;
		Boolean IsEditSeries = false;
		int RuleType = 0;
		String RuleDay = "";
		int RuleMonth = 0;
		int WeekFrequency = 0;
		String sEndDate = "";
		Date dtAppStartTime = new Date();
		String csvServiceID = "";
		String csvSPID = "";
		String csvPrice = "";
		String csvDuration = "";
		switch (extras.getInt("appointmentViewType")) {
		case VIEW_APPOINTMENT_EDIT:
			lAppointmentID = bAppointments.getLngAppointmentID();
			lCustomerID = bAppointments.getLngCustomerID();
			// With no new service picked, the stored service's id, name and points are booked
			// again.
			if (srList == null)
				lServiceID = bAppointments.getLngServiceID();
			else 
				lServiceID = srList.getLngServiceListID();
			if (srList == null)
				sServiceName = bAppointments.getStrServiceName();
			else
				sServiceName = srList.getStrServiceTitle();
			sOldAppDate = bAppointments.getStrStartTime();
			// The date comes from the shown start. Only the time below is shifted back for travel.
			sAppDate = CommonFunctions.convertDateToString(CommonFunctions.wsDateFormatter, dateServiceStartTime);
			dPrice = Double.parseDouble(edtTxtPrice.getText().toString());
			iDuration = Integer.parseInt(edtDurationValue.getText().toString());
			if (srList == null)
				iServicePointGiven = bAppointments.getSrtPointGiven();
			else
				iServicePointGiven = srList.getSrtServicePointGiven();
			
			if (srList == null)
				iServicePointsRedeem = bAppointments.getSrtPointsRedeem();
			else
				iServicePointsRedeem = srList.getSrtServicePointsRedeem();
			
			dtAppStartTime.setTime( dateServiceStartTime.getTime());			
	        // Outcalls add travel both ways and start earlier by one travel leg. A shown 10:30
	        // with duration 60 and gOutcallTime 30 is sent as 10:00 with duration 120. Redeem
	        // points change only when the outcall state differs from the stored appointment.
	        if (iOutcall > 0){
	        	iDuration += CommonFunctions.gOutcallTime * 2;
	        	sOutcallAddress = txtOutcallAddress.getText().toString();
	        	dtAppStartTime.setTime( dateServiceStartTime.getTime() - (CommonFunctions.gOutcallTime * 60000));	        	
	        	if (bAppointments.getOutcallType() == 0){
	        		iServicePointsRedeem += CommonFunctions.gOutcallPointRedeem;
	        	}
            }else{
				if(bAppointments.getOutcallType() > 0){
					iServicePointsRedeem -= CommonFunctions.gOutcallPointRedeem;
                }
			}
			// The time is sent in 24-hour "HH:mm" form.
			sAppTime = CommonFunctions.convertDateToString("HH:mm", dtAppStartTime);
			sComment = edtTxtComments.getText().toString();
			sOutcallAddress = txtOutcallAddress.getText().toString();
			lRuleID = bAppointments.getLngRuleID();
			// Recurrence fields follow the btnEditSeries extra. 0 sends no rule, with
			// WeekFrequency 1. 1 sends the series rule from aData, or from rData when aData is
			// null. 2 sends a rule only if the user switched recurrence on and aData exists.
			switch (extras.getInt("btnEditSeries")) {
				case 0:
					IsRecurrence = false;
			    	IsEditSeries = false;
			        RuleType = 0;
			        RuleDay = "";
			        RuleMonth = 0;
			        WeekFrequency = 1;
				    sEndDate = "";
				    break;
				case 1:
					IsRecurrence = AppointmentReccurenceActivity.isRecurrence;
			    	IsEditSeries = true;
			    	AppointmentReccurenceActivity.aReccuranceData = AppointmentReccurenceActivity.aData != null ? AppointmentReccurenceActivity.aData:rData;
			    	RuleType = AppointmentReccurenceActivity.aReccuranceData.getIntRuleType();
			    	RuleDay = AppointmentReccurenceActivity.aReccuranceData.getStrRuleDay();
			    	RuleMonth = AppointmentReccurenceActivity.aReccuranceData.getIntRuleMonth();
			    	WeekFrequency = AppointmentReccurenceActivity.aReccuranceData.getSrtWeekFrequency();
			    	// An end date containing "-" is read with wsDateFormatter, any other with
			    	// dateFormatter. Either way only the first ten characters are parsed, then
			    	// written back in wsDateFormatter form.
			    	if(AppointmentReccurenceActivity.aReccuranceData.getStrEndDate().contains("-")){
			    		sEndDate = CommonFunctions.convertDateToString(CommonFunctions.wsDateFormatter, 
			    		CommonFunctions.convertStringToDate(CommonFunctions.wsDateFormatter, 
			    		AppointmentReccurenceActivity.aReccuranceData.getStrEndDate().substring(0, 10)));
			    	}else{
			    		sEndDate = CommonFunctions.convertDateToString(CommonFunctions.wsDateFormatter, 
			    		CommonFunctions.convertStringToDate(CommonFunctions.dateFormatter, 
			    		AppointmentReccurenceActivity.aReccuranceData.getStrEndDate().substring(0, 10)));
			    	}
					break;
				case 2:
		        	// In this branch IsRecurrence comes from isChecked and IsEditSeries from
		        	// isRecurrence.
		        	if(AppointmentReccurenceActivity.aData != null && AppointmentReccurenceActivity.isChecked){
				        IsRecurrence = AppointmentReccurenceActivity.isChecked;
				    	IsEditSeries = AppointmentReccurenceActivity.isRecurrence;
				    	AppointmentReccurenceActivity.aReccuranceData = AppointmentReccurenceActivity.aData != null ? AppointmentReccurenceActivity.aData:rData;
				    	RuleType = AppointmentReccurenceActivity.aReccuranceData.getIntRuleType();
				    	RuleDay = AppointmentReccurenceActivity.aReccuranceData.getStrRuleDay();
				    	RuleMonth = AppointmentReccurenceActivity.aReccuranceData.getIntRuleMonth();
				    	WeekFrequency = AppointmentReccurenceActivity.aReccuranceData.getSrtWeekFrequency();
				    	sEndDate = CommonFunctions.convertDateToString(CommonFunctions.wsDateFormatter, 
					    CommonFunctions.convertStringToDate(CommonFunctions.dateFormatter, 
					    AppointmentReccurenceActivity.aReccuranceData.getStrEndDate().substring(0, 10)));
				    	break;
	    			}
	    			else
	    			{
	    				IsRecurrence = false;
				    	IsEditSeries = false;
				        RuleType = 0;
				        RuleDay = "";
				        RuleMonth = 0;
				        WeekFrequency = 1;
					    sEndDate = "";
				        break;
	    			}
				}
			break;
		case VIEW_APPOINTMENT_NEW:
			lAppointmentID = 0;
			lSPID = 0;
			lCustomerID = objCustomer.CustomerID;
			// srList is non-null here because validateBookAppointment requires a service for new
			// bookings.
			lServiceID = srList.getLngServiceListID();
			sServiceName = srList.getStrServiceTitle();
			sAppDate = CommonFunctions.convertDateToString(CommonFunctions.wsDateFormatter, dateServiceStartTime);
			dPrice = Double.parseDouble(edtTxtPrice.getText().toString());
			iDuration = Integer.parseInt(edtDurationValue.getText().toString());
			iServicePointGiven = srList.getSrtServicePointGiven();
			iServicePointsRedeem = srList.getSrtServicePointsRedeem();
			
			dtAppStartTime.setTime( dateServiceStartTime.getTime());
	        if (iOutcall > 0){
	        	iDuration += CommonFunctions.gOutcallTime * 2;
	        	sOutcallAddress = txtOutcallAddress.getText().toString();
	        	dtAppStartTime.setTime( dateServiceStartTime.getTime() - (CommonFunctions.gOutcallTime * 60000));
	        	iServicePointsRedeem += CommonFunctions.gOutcallPointRedeem;
			}
	        sAppTime = CommonFunctions.convertDateToString("HH:mm",dtAppStartTime);
			sComment = edtTxtComments.getText().toString();			
			lRuleID = 0;
			// A rule is sent only when the recurrence screen produced data and its switch is on.
			// Otherwise the same defaults as a single appointment apply.
			if(AppointmentReccurenceActivity.aData != null && AppointmentReccurenceActivity.isChecked){
		        IsRecurrence = AppointmentReccurenceActivity.isChecked;
		    	IsEditSeries = AppointmentReccurenceActivity.isRecurrence;
		    	AppointmentReccurenceActivity.aReccuranceData = AppointmentReccurenceActivity.aData != null ? AppointmentReccurenceActivity.aData:rData;
		    	RuleType = AppointmentReccurenceActivity.aReccuranceData.getIntRuleType();
		    	RuleDay = AppointmentReccurenceActivity.aReccuranceData.getStrRuleDay();
		    	RuleMonth = AppointmentReccurenceActivity.aReccuranceData.getIntRuleMonth();
		    	WeekFrequency = AppointmentReccurenceActivity.aReccuranceData.getSrtWeekFrequency();
		    	sEndDate = CommonFunctions.convertDateToString(CommonFunctions.wsDateFormatter, 
			    		 CommonFunctions.convertStringToDate(CommonFunctions.dateFormatter, 
			    		 AppointmentReccurenceActivity.aReccuranceData.getStrEndDate().substring(0, 10)));
			    break;
			}
			else
			{
				IsRecurrence = false;
		    	IsEditSeries = false;
		        RuleType = 0;
		        RuleDay = "";
		        RuleMonth = 0;
		        WeekFrequency = 1;
			    sEndDate = "";
		        break;
			}
		case MULTIPLE_APPOINTMENTS:
			lAppointmentID = 0;
			lCustomerID = objCustomer.CustomerID;
			// Builds parallel comma-separated lists in service order. Services with ids 12 and 7
			// give "12,7"; the trailing comma is cut only when something was added.
			for(int i = 0;i<MultipleAppointments.oServiceList.size();i++){
				csvServiceID += String.valueOf(MultipleAppointments.oServiceList.get(i).ServiceID) + ",";
				csvSPID += String.valueOf(MultipleAppointments.oServiceList.get(i).ServiceProviderID) + ",";
				csvDuration += String.valueOf(MultipleAppointments.oServiceList.get(i).Duration) + ",";
				csvPrice += String.valueOf(MultipleAppointments.oServiceList.get(i).ServicePrice) + ",";
			}
			if (csvServiceID.length() > 1){
				csvServiceID = csvServiceID.substring(0, csvServiceID.length()-1);
				csvSPID = csvSPID.substring(0, csvSPID.length()-1);
				csvDuration = csvDuration.substring(0, csvDuration.length()-1);
				csvPrice = csvPrice.substring(0, csvPrice.length()-1);
			}			
			sAppDate = CommonFunctions.convertDateToString(CommonFunctions.wsDateFormatter, dateServiceStartTime);
			dPrice = Double.parseDouble(edtTxtPrice.getText().toString());
			iDuration = Integer.parseInt(edtDurationValue.getText().toString());
			dtAppStartTime.setTime( dateServiceStartTime.getTime());
	        if (iOutcall > 0){
	        	iDuration += CommonFunctions.gOutcallTime * 2;
	        	sOutcallAddress = txtOutcallAddress.getText().toString();
	        	dtAppStartTime.setTime( dateServiceStartTime.getTime() - (CommonFunctions.gOutcallTime * 60000));
	        	iServicePointsRedeem += CommonFunctions.gOutcallPointRedeem;
			}
	        sAppTime = CommonFunctions.convertDateToString("HH:mm",dtAppStartTime);
			sComment = edtTxtComments.getText().toString();			
			lRuleID = 0;
			if(AppointmentReccurenceActivity.aData != null && AppointmentReccurenceActivity.isChecked){
		        IsRecurrence = AppointmentReccurenceActivity.isChecked;
		    	IsEditSeries = AppointmentReccurenceActivity.isRecurrence;
		    	AppointmentReccurenceActivity.aReccuranceData = AppointmentReccurenceActivity.aData != null ? AppointmentReccurenceActivity.aData:rData;
		    	RuleType = AppointmentReccurenceActivity.aReccuranceData.getIntRuleType();
		    	RuleDay = AppointmentReccurenceActivity.aReccuranceData.getStrRuleDay();
		    	RuleMonth = AppointmentReccurenceActivity.aReccuranceData.getIntRuleMonth();
		    	WeekFrequency = AppointmentReccurenceActivity.aReccuranceData.getSrtWeekFrequency();
		    	sEndDate = CommonFunctions.convertDateToString(CommonFunctions.wsDateFormatter, 
			    		 CommonFunctions.convertStringToDate(CommonFunctions.dateFormatter, 
			    		 AppointmentReccurenceActivity.aReccuranceData.getStrEndDate().substring(0, 10)));
			    break;
			}
			else
			{
				IsRecurrence = false;
		    	IsEditSeries = false;
		        RuleType = 0;
		        RuleDay = "";
		        RuleMonth = 0;
		        WeekFrequency = 1;
			    sEndDate = "";
		        break;
			}
		}		
		CollectionList objCollection = new CollectionList();
		if(extras.getInt("appointmentViewType") == MULTIPLE_APPOINTMENTS){
			// iOutcall -1 is sent as 0. The per-service prices and durations go as CSV; the summed
			// fields are not part of this call.
			sMessage = objCollection.BookMultipleAppointments(csvSPID,lCustomerID, csvServiceID, sAppDate, sAppTime, intAppType, iGenderInfo, csvPrice,
					csvDuration, iOutcall == -1 ? 0 : iOutcall, sOutcallAddress, sComment, isCheckOnly, lRuleID, IsRecurrence, IsEditSeries, RuleType, RuleDay, RuleMonth, WeekFrequency, sEndDate);
		}
		else
		{
			sMessage = objCollection.BookAppointment(lAppointmentID,CommonFunctions.gCalendarID, lSPID, lCustomerID, lServiceID, sServiceName,
					sOldAppDate, sAppDate, sAppTime, intAppType, iGenderInfo, dPrice, iDuration, iServicePointGiven, iServicePointsRedeem, iOutcall == -1 ? 0 : iOutcall,
					sOutcallAddress, sComment, isCheckOnly, lRuleID, IsRecurrence, IsEditSeries, RuleType, RuleDay, RuleMonth, WeekFrequency, sEndDate);
		}
		
		// Any reply starting with "true" counts as success. The calendar's shared dateToday moves
		// to the booked start, the customer and service list are reset for the next booking, and
		// the screen closes. Multi-service bookings open AnCal; the others return RESULT_OK.
		if(sMessage.startsWith("true"))
		{
			CommonFunctions.dateToday.setTime(dateServiceStartTime.getTime());
			objCustomer = new CustomerList();
			MultipleAppointments.oServiceList = new ArrayList<>();
			
			if (extras.getInt("appointmentViewType") == MULTIPLE_APPOINTMENTS){
				Intent intent = new Intent(this, AnCal.class);
    			startActivity(intent);
			}
			else{
				setResult(RESULT_OK, new Intent());
			}
			finish();
		}
	}	
	
	/**
	 * Called at the start of onCreate so recurrence data from an earlier appointment does not
	 * reach this one.
	 */
	private void reInitializeData(){
		AppointmentReccurenceActivity.aData = null;
		AppointmentReccurenceActivity.aReccuranceData = null;
	}

	/**
	 * Runs on the UI thread after a booking attempt; an empty or "true" reply needs nothing here.
	 * A connectivity failure repeats the same event, "Overlap:N" asks to proceed, and any other
	 * reply is shown as the server sent it.
	 */
	private void doAction(){
		if(sMessage.length() >0  && !sMessage.startsWith("true")){
			if(sMessage.contains("Host is unresolved")){
        		RetryDialog(getResources().getString(R.string.msg_connectivity), isCheckOnly ? Events.EVENT_UPDATE_APPOINTMENT:Events.EVENT_BOOK_APPOINTMENT);    
            }else if(sMessage.startsWith("Overlap:")){
        		AlertDialog.Builder alertbox15 = new AlertDialog.Builder(AppointmentViewActivity.this);
				alertbox15.setTitle("Warning..");
				// The count is the text after the eight-character prefix: "Overlap:3" reports 3
				// overlaps. Yes sends EVENT_BOOK_APPOINTMENT, which books with isCheckOnly false.
				alertbox15.setMessage(String.format("Appointment time is already booked and overlapped %d Time(s).\nDo you want to continue?", Integer.valueOf(sMessage.substring(8))));
				alertbox15.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface arg0, int arg1) {
				   
				    	ExecuteEvent(Events.EVENT_BOOK_APPOINTMENT);
				   }
				});
				alertbox15.setNegativeButton("No", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface arg0, int arg1) {
				   
				   }
				});
			alertbox15.show();
			}
			else{
				AlertDialog.Builder alertbox16 = new AlertDialog.Builder(AppointmentViewActivity.this);
				alertbox16.setTitle("Warning..");
				alertbox16.setMessage(sMessage);
				alertbox16.setNeutralButton("OK", new DialogInterface.OnClickListener() {    
				    public void onClick(DialogInterface dialog, int which) {}});	    
			    alertbox16.show();
			}
    	}
	}
    
    /**
     * Shows the booking result, then stopThread cancels the timers and dismisses the progress
     * dialog.
     */
    private Runnable startDrawing = new Runnable() {
    	   public void run() {    		  
    		  doAction(); 
    		  stopThread();
    	   }
       };
           
        /**
         * Synchronized with the other job starters and stopThread, which all change getServerData.
         * Any running booking or address job is stopped first, then a new Handler is made on the
         * UI thread for the worker's post.
         */
        private synchronized void startAppThread() {
      	  if (getServerData != null) 
      		  stopThread();
      	  	appHandler = new Handler();
      	  	showDialog(mDialogProgress);
      	  	getServerData = new Thread() {
        		@Override
        		public void run() {
        			try{
        				BookCalAppoinntment();
        				appHandler.post(startDrawing);
        			}
   		   			catch (Exception e) {
   		   				stopThread();
   		   				CommonFunctions.DoCatchOperation(e);
   		   			}
        		}};
        		getServerData.start();
       		// After 65 s with the progress dialog still up, it is dismissed and a retry of the
       		// same check or book event is offered.
       		objTimer = new CountDownTimer(65000, 1000) {
            	public void onTick(long millisUntilFinished) {
            	}
            	public void onFinish() {
            		if (getServerData != null && dataLoadProgress.isShowing()){
            			dismissDialog(mDialogProgress);
            			RetryDialog(getResources().getString(R.string.msg_connectivity), isCheckOnly ? Events.EVENT_UPDATE_APPOINTMENT:Events.EVENT_BOOK_APPOINTMENT);
            		}
            	}
        	 };
         objTimer.start();
        }
        
        /**
         * Same pattern as startAppThread, running FetchCustomerAddress and then startCustDrawing
         * on the UI thread.
         */
        private synchronized void startOutcallAddressThread() {
      	  if (getServerData != null) 
      		  stopThread();
      	  	appHandler = new Handler();
      	  	showDialog(mDialogProgress);
      	  	getServerData = new Thread() {
        		@Override
        		public void run() {
        			try{
        				FetchCustomerAddress();
        				appHandler.post(startCustDrawing);
        			}
   		   			catch (Exception e) {
   		   				stopThread();
   		   				CommonFunctions.DoCatchOperation(e);
   		   			}
        		}};
        		getServerData.start();
       		// Address lookup timeout: after 65 s with the dialog still up, it offers to repeat
       		// EVENT_OUTCALL_ADDRESS.
       		objTimerAdd = new CountDownTimer(65000, 1000) {
            	public void onTick(long millisUntilFinished) {
            	}
            	public void onFinish() {
            		if (getServerData != null && dataLoadProgress.isShowing()){
            			dismissDialog(mDialogProgress);
            			RetryDialog(getResources().getString(R.string.msg_connectivity), Events.EVENT_OUTCALL_ADDRESS);
            		}
            	}
        	 };
         objTimerAdd.start();
        }
        private Runnable startCustDrawing = new Runnable() {
     	   	public void run() {
     	   		// Shows whatever custAddress holds after the lookup, which may still be empty.
     	   		txtOutcallAddress.setText(custAddress);
     	   		if(sMessage.contains("Host is unresolved")){
     	   			RetryDialog(getResources().getString(R.string.msg_connectivity), Events.EVENT_OUTCALL_ADDRESS);    
     	   		}
     	   		stopThread();
     	   	}
        };
          
        
        /**
         * Acts only when a booking or address job is referenced: it cancels all timers, dismisses
         * the progress dialog and drops the thread and handler references. The worker thread
         * itself is not interrupted.
         */
        private synchronized void stopThread(){
       	 try{	       		 
       		 if(getServerData != null){
       			 CancelAllTimers();
       			 if (dataLoadProgress != null && dataLoadProgress.isShowing()) dismissDialog(mDialogProgress);
       			getServerData = null;
     	    	  	appHandler = null;
 				}
       	 	}
       	 	catch (Exception e) {
       	 		CommonFunctions.DoCatchOperation(e);
       	 	}
		}
        @Override 
		public void onStart() {
			super.onStart();			
		}
		
         @Override 
             public void onStop() {
                // Leaving the screen while a job is running clears the edited appointment and
                // sends messages 0 and 1 to tidy the recurrence and delete state. The booking or
                // address job is then stopped.
                if (dataLoadProgress != null && dataLoadProgress.isShowing())
                 {
                	 bAppointments = null;
                	 mHandler.sendEmptyMessage(0);
                	 mHandler.sendEmptyMessage(1);
                	 stopThread();
                 }
                       super.onStop();
                }
		@Override
		protected void restoreStateFromFreeze() {			
		}
		
		protected void onPause() {
			super.onPause();
		}
	 
		public void onDestroy() {
			super.onDestroy();
		}
		
		// Message 0: recurrence data finished, 1: delete finished, 2: hide progress
		public final Handler mHandler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			switch (msg.what) {

    			// Runs when the fetch finishes or a retry begins: a connectivity failure offers a
    			// retry. The form is built only while startRecurrenceData is still set, even when
    			// the fetch failed and rData is null.
    			case 0:
    				if (appHandler != null) appHandler.removeCallbacks(startRecurrenceData);
    				if(sMessage.contains("Host is unresolved")){
        	    		RetryDialog(getResources().getString(R.string.msg_connectivity), Events.EVENT_RECCURENCE_DATA);    
                    }
    				if (startRecurrenceData != null){
    					if (dataLoadProgress != null && dataLoadProgress.isShowing()) dismissDialog(mDialogProgress);
    					startRecurrenceData = null;
    					setAppointmentType(extras.getInt("appointmentViewType"));
    				}
    				break;
    			// The delete counterpart of message 0: a connectivity failure offers a delete
    			// retry, and the progress dialog is dismissed only while startDeleteData is still
    			// set.
    			case 1:
    				if (appHandler != null) appHandler.removeCallbacks(startDeleteData);
    				if(sMessage.contains("Host is unresolved")){
        	    		RetryDialog(getResources().getString(R.string.msg_connectivity), Events.EVENT_DELETE_APPOINTMENT);    
                    }
    				if(sMessage.contains("Host is unresolved")){
        	    		RetryDialog(getResources().getString(R.string.msg_connectivity), Events.EVENT_DELETE_APPOINTMENT);    
                    }
    				if (startDeleteData != null){
    					if (dataLoadProgress != null && dataLoadProgress.isShowing()) dismissDialog(mDialogProgress);
    					startDeleteData = null;
    				}
    				break;
    			case 2:
    				dismissDialog(mDialogProgress);
    				break;
    			}
    		}
		};
    	/**
    	 * Event ids used by ExecuteEvent and RetryDialog, so a retry repeats exactly the job that
    	 * failed.
    	 */
    	private class Events{    		
    		static	final	int EVENT_RECCURENCE_DATA = 1;    		
    		static	final	int EVENT_DELETE_APPOINTMENT = 2;
    		static	final	int EVENT_UPDATE_APPOINTMENT = 3;
    		static	final	int EVENT_BOOK_APPOINTMENT = 4;
    		static	final	int EVENT_OUTCALL_ADDRESS = 5;
    	}
}
