/*
 * Shows a searchable list of customer names and hands the chosen customer back to the screen that
 * opened it. The caller picks the mode beforehand through the static dataFrom. Rows come from the
 * local customer table when it holds rows for the current business; otherwise they come from the
 * GetCustomerList web call, whose result is written back to that table. From checkout, today's
 * customers come from GetCustomerForCheckout. Each load runs on a worker thread that fills the
 * static full and filtered lists, then posts startDrawing to the UI thread, which binds the rows
 * through BindList and then clears the thread, timers and progress dialog in stopThread.
 */
package com.evmerex.customer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evmerex.beans.CheckoutCustomers;
import com.evmerex.beans.CustomerList;
import com.evmerex.calendar.AppointmentViewActivity;
import com.evmerex.checkout.CheckoutActivity;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.common.VagaroDB;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;
import com.evmerex.parsers.CheckoutCustomerParser;
import com.evmerex.parsers.CustomerListParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import pl.alsavia.vetch.ancal.CommonActivity;

public class CustomerListActivity extends CommonActivity{
	/**
	 * Opened lazily and opened anew whenever its tracker reports closed, since StoreCustomers and
	 * the local load close it after use.
	 */
	private VagaroDB vagaroDb = null;
	/**
	 * Set by the caller before this screen starts; it picks the data source, which buttons show
	 * and what a row click returns. Being static, it keeps its value for later openings until
	 * changed.
	 */
	public static short dataFrom = CommonFunctions.NavigationFrom.fromCustomer;
	/**
	 * Either empty or the marker "Host is unresolved"; the web calls set the marker on failure,
	 * and BindList reads it to choose between binding and a retry dialog.
	 */
	private static String sMessage = "";
	/**
	 * Holds the last reply of GetTodayCustomers; the Today and All buttons set it to null before
	 * reloading.
	 */
	private static List<CheckoutCustomers> objCustList;
	/**
	 * Request code for the new-customer form opened from the calendar, matched in
	 * onActivityResult.
	 */
	private final int CUST_NEW=1;
	private static final String METHOD_NAME = "GetCustomerList";
	Button btnRefersh;
	private static final String METHOD_NAME_CC = "GetCustomerForCheckout";
	/**
	 * Sent as the SecurityCode form field on both web calls.
	 */
	private static final String WS_SECURITY_KEY = "YOUR_SECURITY_CODE";
	ListView lstCustomer; 
	Thread getServerData;
	ProgressDialog dataLoadProgress;
	/**
	 * Id passed to showDialog; onCreateDialog builds the spinner for it.
	 */
	final private int mDialogProgress=1;
	private Handler mHandler;
	/**
	 * aCustIDMain, aCustNameMain and aCustPhotoMain hold the full load as parallel lists, where
	 * index i in each belongs to one customer. They are static, so they outlive this instance.
	 */
	private static ArrayList<String> aCustIDMain = new ArrayList<String>();
	private static ArrayList<String> aCustNameMain = new ArrayList<String>();
	private static ArrayList<String> aCustPhotoMain = new ArrayList<String>();
	/**
	 * The filtered parallel lists: a copy of the full lists after each load, then the subset whose
	 * names match the search text.
	 */
	private static ArrayList<String> aCustID = new ArrayList<String>();
	private static ArrayList<String> aCustName = new ArrayList<String>();
	private static ArrayList<String> aCustPhoto = new ArrayList<String>();
	/** The rows this list shows, kept apart from the shared lists that another list may load anew. */
	private ArrayList<String> aRowID, aRowName, aRowPhoto;
	/**
	 * Timer of the all-customers web load; stopThread cancels it and sets it to null.
	 */
	CountDownTimer objTimer;
	/**
	 * Timer of today's load; while it is non-null a today load is in flight, which BindList uses
	 * to choose what to retry.
	 */
	CountDownTimer objTimerForTodayCust;
	/****************************************************************************************************
	 * Activity Creation Code
	 ****************************************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customerlist);
		// Must run before any load, so that lstCustomer exists when BindList sets its adapter.
		initLayout();	
		// Opened from checkout, the list starts on today's customers from the server.
		// Every other mode tries the local cache first.
		if(dataFrom == CommonFunctions.NavigationFrom.fromCheckout)
			ExecuteEvent(Events.checkoutEvent);
		else
			GetCustomers();
	}

	private void initLayout() {		
		SetActivityTitle(getString(R.string.title_customers));
		this.SetActivityIcon();

		lstCustomer = (ListView) findViewById(R.id.lstCustomer);		 
		lstCustomer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				// Disabled so that a second tap cannot act before the screen closes or the detail
				// screen opens; onStart and onResume enable it again.
				lstCustomer.setEnabled(false);
				if(dataFrom==CommonFunctions.NavigationFrom.fromCheckout)
				{
					// Reads aRowID, aRowName and aRowPhoto, the copies BindList took of the rows
					// actually shown, so position maps to the visible row. Checkout receives a
					// fresh one-customer list and an empty points list.
					CheckoutCustomers oCust = new CheckoutCustomers();
					oCust.CustomerID = Long.parseLong(aRowID.get(position));
					oCust.CustomerName= aRowName.get(position);
					oCust.Photo = aRowPhoto.get(position);
					CheckoutActivity.objPoints = new ArrayList<>();
					CheckoutActivity.objCustomer = new ArrayList<CheckoutCustomers>();
					CheckoutActivity.objCustomer.add(oCust);
					Intent mIntent = new Intent();
					setResult(RESULT_OK, mIntent);
					finish();
				}
				else if(dataFrom == CommonFunctions.NavigationFrom.fromCalendar)
				{
					// The calendar receives the pick through the static
					// AppointmentViewActivity.objCustomer, not through the result intent.
					CustomerList oCust = new CustomerList();
					oCust.CustomerID = Long.parseLong(aRowID.get(position));
					oCust.CustomerName= aRowName.get(position);
					oCust.Photo = aRowPhoto.get(position);				
					AppointmentViewActivity.objCustomer = oCust;
					Intent mIntent = new Intent();
					setResult(RESULT_OK, mIntent);
					finish();
				}
				else if(dataFrom==CommonFunctions.NavigationFrom.fromCCEmail || dataFrom==CommonFunctions.NavigationFrom.fromGCRecipient)
				{
					// These picks return the ID and name as extras. On the CC email pick, row 0 is
					// "Select Customer" with ID 0.
					Bundle bundle = new Bundle();
					bundle.putLong("CustomerID",Long.parseLong(aRowID.get(position)));
					bundle.putString("CustomerName",aRowName.get(position));
					Intent mIntent = new Intent();
					mIntent.putExtras(bundle);
					setResult(RESULT_OK, mIntent);
					finish();
				}
				else
				{					
					// Any other mode passes the ID through a static field and opens the detail
					// screen, leaving this list open beneath it.
					CustomerDetailActivity.lCustomerID = Long.parseLong(aRowID.get(position)); 
					Intent custDetailScreen = new Intent(CustomerListActivity.this,CustomerDetailActivity.class);
					startActivity(custDetailScreen);
				}
			}
		});		
		LinearLayout selectionLayout = (LinearLayout) this.findViewById(R.id.selectionLayout);
		// The Today and All switch is shown only for checkout.
		if(dataFrom == CommonFunctions.NavigationFrom.fromCheckout)
			selectionLayout.setVisibility(View.VISIBLE);
		else
			selectionLayout.setVisibility(View.GONE);

		//New Button Event
		
		Button btnNewCustomer = (Button) this.findViewById(R.id.btnNewCustomer);
		// The CC email pick is a pick-only list, so New is hidden.
		if(dataFrom == CommonFunctions.NavigationFrom.fromCCEmail)
			btnNewCustomer.setVisibility(View.GONE);
		else
		{
			btnNewCustomer.requestFocus();
		}
		btnNewCustomer.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// Only a rights value of 2 may add customers; any other value shows a warning
				// instead.
				if(CommonFunctions.gCustomerRights != 2){
					AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
					alertbox.setTitle("Warning..");
					alertbox.setMessage(getResources().getString(R.string.msg_norights));
					alertbox.setNeutralButton("OK", null);
					alertbox.show();
				} else {
					// From the calendar, New waits for a result (CUST_NEW) so that saving a new
					// customer also closes this screen; see onActivityResult.
					if(dataFrom == CommonFunctions.NavigationFrom.fromCalendar)
					{
						CustomerNewActivity.dataFrom = dataFrom;
						Intent custScreen = new Intent(getBaseContext(),CustomerNewActivity.class);					
						startActivityForResult(custScreen, CUST_NEW);	
					}
					else
					{
						// The static ID is set to 0 and the info to null before the form opens, so
						// it receives no earlier customer.
						CustomerNewActivity.lCustomerID = 0L;
						CustomerNewActivity.oCustInfo = null;
						CustomerNewActivity.dataFrom = dataFrom;
						Intent newCustScreen = new Intent(CustomerListActivity.this,CustomerNewActivity.class);					
						startActivity(newCustScreen);
					}
				}				
			}
		});
		//New Button Event Ends

		EditText txtSearchCust = (EditText) this.findViewById(R.id.txtSearchCust);
		// Each change rebuilds the filtered lists from the full ones by a case-insensitive
		// substring match on the name, then rebinds. For example, "an" keeps "Dana" and "Anne" and
		// drops "Bob"; empty text matches every row.
		txtSearchCust.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {				 
				aCustID.clear();
				aCustName.clear();
				aCustPhoto.clear();
				for(int i = 0; i < aCustIDMain.size(); i++) {
					if(aCustNameMain.get(i).toLowerCase().contains(txtSearchCust.getText().toString().toLowerCase())) {
						aCustID.add(aCustIDMain.get(i));
						aCustName.add(aCustNameMain.get(i));
						aCustPhoto.add(aCustPhotoMain.get(i));
					}
				}
				BindList();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}			 
			public void afterTextChanged(Editable s) {}
		});

		//Refresh Button Event
		btnRefersh = (Button) this.findViewById(R.id.btnRefersh);
		// Refresh exists only when opened from the customer menu. BindList reads its visibility to
		// choose which load to retry.
		if(dataFrom==CommonFunctions.NavigationFrom.fromCustomer)
		{
			btnRefersh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The search is cleared first so that the reloaded list shows unfiltered.
					txtSearchCust.setText("");
					ExecuteEvent(Events.customerEvent);
				}
			});
		}
		else
			btnRefersh.setVisibility(View.GONE);
		//Refresh Button Event Ends
		final Button btnCustToday = (Button) this.findViewById(R.id.btnCustToday);
		final Button btnCustAll = (Button) this.findViewById(R.id.btnCustAll);
		// The pressed button of the pair turns dark brown and the other orange; All starts orange.
		btnCustAll.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_button));
		btnCustToday.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				btnCustToday.setBackgroundDrawable(getResources().getDrawable(R.drawable.darkbrown_button));
				btnCustAll.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_button));
				txtSearchCust.setText("");
				// Today reloads from the web on every press, with no local cache.
				objCustList = null;
				ExecuteEvent(Events.checkoutEvent);
			}
		});

		btnCustAll.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				btnCustToday.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_button));
				btnCustAll.setBackgroundDrawable(getResources().getDrawable(R.drawable.darkbrown_button));
				txtSearchCust.setText("");
				objCustList = null;
				// All goes through GetCustomers, so a cached table for this business is read
				// instead of the network.
				GetCustomers();
			}
		});

	}

	/*****************************************************************************************************
	 * Custom Functions
	 ****************************************************************************************************/
	private void ExecuteEvent(int iEvent)
	{
		// Without a network, no load starts; the retry dialog offers the same event again.
		if(checkNetworkRechability())
		{
			switch (iEvent) {
			case Events.customerEvent:
				startThread();
				break;
			case Events.checkoutEvent:
				startCheckoutThread();
				break;
			default:
				break;
			}
		}
		else
			RetryDialog(getResources().getString(R.string.msg_connection),iEvent);
	}

	/**
	 * Retry calls ExecuteEvent with the same event. Cancel logs out and starts the login screen
	 * with FLAG_ACTIVITY_CLEAR_TOP.
	 */
	private void RetryDialog(String sMsg, final int iEvent){
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("Warning..");
		alertbox.setMessage(sMsg);
		alertbox.setPositiveButton("Retry",new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				ExecuteEvent(iEvent);
			}
		});
		alertbox.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				CollectionList.DoLogout(getBaseContext());				
				Intent lIntent = new Intent(getBaseContext(),LoginActivity.class);
				lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(lIntent);
			}
		});
		alertbox.show();
	}

	/**
	 * Runs on the worker thread. Posts the user, business, device and security code as a UTF-8
	 * form and fills both sets of lists from the reply.
	 */
	private void GetCustomerList() {		
		String url = CommonFunctions.wsURL + "/" + METHOD_NAME;  
		HttpPost request = new HttpPost(url);
		HttpResponse httpResponse;		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
		params.add(new BasicNameValuePair("BusinessID", String.valueOf(CommonFunctions.gBusinessID)));
		params.add(new BasicNameValuePair("Device", "Android"));
		params.add(new BasicNameValuePair("SecurityCode",WS_SECURITY_KEY));
		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			// Each early failure sets the marker and returns before the lists are touched, so the
			// old rows stay and BindList offers a retry.
			sMessage="Host is unresolved";	
			CommonFunctions.DoCatchOperation(e1);
			return;
		}   
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			httpResponse = client.execute(request);	
		} catch (ClientProtocolException e1) {
			sMessage="Host is unresolved";	
			CommonFunctions.DoCatchOperation(e1);
			return;
		} catch (IOException e1) {
			sMessage="Host is unresolved";	
			CommonFunctions.DoCatchOperation(e1);
			return;
		}
		//Parsing Customer Data 
		int sCode = 0;
		try{
			sCode=httpResponse.getStatusLine().getStatusCode();
			if(sCode==HttpStatus.SC_OK){
				CustomerListParser objCustParser=new CustomerListParser(EntityUtils.toString(httpResponse.getEntity()));
				List<CustomerList> objCustList = objCustParser.GetCustomerList();
				// The lists are cleared only after a 200 reply has parsed, so a failed parse
				// leaves the earlier rows in place.
				aCustIDMain.clear();
				aCustNameMain.clear();
				aCustPhotoMain.clear();
				aCustID.clear();
				aCustName.clear();
				aCustPhoto.clear();
				// The CC email pick gets a "Select Customer" row with ID "0" at index 0, ahead of
				// the real customers.
				if(dataFrom == CommonFunctions.NavigationFrom.fromCCEmail)				
				{
					aCustIDMain.add("0");
					aCustNameMain.add("Select Customer");
					aCustPhotoMain.add("");
				}
				for(CustomerList objCustomer : objCustList)
				{	
					aCustIDMain.add(String.valueOf(objCustomer.CustomerID));
					// Names pass through CommonFunctions.RemoveCDATA before they are shown or
					// stored.
					aCustNameMain.add(CommonFunctions.RemoveCDATA(objCustomer.CustomerName));
					aCustPhotoMain.add(objCustomer.Photo);
				}	
				// After a load, the filtered lists start as a full copy.
				aCustID.addAll(aCustIDMain);
				aCustName.addAll(aCustNameMain);
				aCustPhoto.addAll(aCustPhotoMain);
			}			
			else
			{
				sMessage="Host is unresolved";
				// A non-200 status sets the marker and throws into the catch below, which only
				// logs it; the finally shuts the connection manager on every path that reached
				// execute.
				throw new IOException("WS Call Failed-" + sCode + ": CustomerListActivity -> GetCustomerList()");
			}
		}
		catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Static and synchronized on the class, so calls run one at a time and need no instance. With
	 * ID 0 it refills the static lists with the customers for CheckoutActivity.sCheckoutDate. With
	 * a positive ID it merges that customer's rows into CheckoutActivity.objCustomer instead. It
	 * returns sMessage, which is empty on success and the marker on failure.
	 */
	public static synchronized String GetTodayCustomers(long lCustomerID) {
		// Reset so that an earlier failure does not carry over to this call.
		sMessage="";
		String url = CommonFunctions.wsURL + "/" + METHOD_NAME_CC;  
		HttpPost request = new HttpPost(url);
		HttpResponse httpResponse;		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
		params.add(new BasicNameValuePair("BusinessID", String.valueOf(CommonFunctions.gBusinessID)));
		params.add(new BasicNameValuePair("CustomerID", String.valueOf(lCustomerID)));
		params.add(new BasicNameValuePair("AppDate", CheckoutActivity.sCheckoutDate));
		params.add(new BasicNameValuePair("Device", "Android"));
		params.add(new BasicNameValuePair("SecurityCode",WS_SECURITY_KEY));
		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			sMessage="Host is unresolved";	
			CommonFunctions.DoCatchOperation(e1);
			return sMessage;
		}   
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			httpResponse = client.execute(request);	
		} catch (ClientProtocolException e1) {
			sMessage="Host is unresolved";	
			CommonFunctions.DoCatchOperation(e1);
			return sMessage;
		} catch (IOException e1) {
			sMessage="Host is unresolved";	
			CommonFunctions.DoCatchOperation(e1);
			return sMessage;
		}
		//Parsing Customer Data 
		int sCode = 0;
		try{
			sCode=httpResponse.getStatusLine().getStatusCode();
			if(sCode==HttpStatus.SC_OK){
				CheckoutCustomerParser objCustParser=new CheckoutCustomerParser(EntityUtils.toString(httpResponse.getEntity()));
				objCustList = objCustParser.GetCustomerList();
				boolean isFound = false;
				if(lCustomerID > 0)
				{				
					// A leading entry whose ServiceID is 0 is removed before the merge.
					if(CheckoutActivity.objCustomer.size() >0 && CheckoutActivity.objCustomer.get(0).ServiceID == 0)
						CheckoutActivity.objCustomer.remove(0);
					// An appointment already present by AppointmentID is skipped, so a repeated
					// call adds no duplicates; if objCustomer holds appointments 5 and 7 and the
					// reply holds 7 and 9, the list ends as 5, 7 and 9.
					for(CheckoutCustomers objCust : objCustList)
					{
						isFound = false;
						for(CheckoutCustomers objService : CheckoutActivity.objCustomer)
						{
							if(objCust.AppointmentID == objService.AppointmentID)
								isFound = true;				
						}
						if(!isFound)
							CheckoutActivity.objCustomer.add(objCust);					
					}
					//Merging into the checkout list only; the customer list stays as it is
					return sMessage;
				}
				//--Sort
				Comparator<CheckoutCustomers> comperator = new Comparator<CheckoutCustomers>() {
					public int compare( CheckoutCustomers object1, CheckoutCustomers object2 ){
						return( object1.CustomerName.compareToIgnoreCase(object2.CustomerName));
					}   
				};
				// The reply is sorted by name, ignoring case, before deduplication, so the list
				// shows alphabetically.
				Collections.sort(objCustList,comperator);
				//--End Sort

				aCustIDMain.clear();
				aCustNameMain.clear();
				aCustPhotoMain.clear();	
				aCustID.clear();
				aCustName.clear();
				aCustPhoto.clear();
				for(CheckoutCustomers objCustomer : objCustList)
				{	
					// A customer with several rows today appears once, and the first row in sorted
					// order supplies the name and photo.
					if(!aCustIDMain.contains(String.valueOf(objCustomer.CustomerID))){
						aCustIDMain.add(String.valueOf(objCustomer.CustomerID));
						aCustNameMain.add(objCustomer.CustomerName);
						aCustPhotoMain.add(objCustomer.Photo);
					}
				}	
				aCustID.addAll(aCustIDMain);
				aCustName.addAll(aCustNameMain);
				aCustPhoto.addAll(aCustPhotoMain);
			}			
			else
			{
				sMessage="Host is unresolved";
				throw new IOException("WS Call Failed-" + sCode + ": CustomerListActivity -> GetTodayCustomers()");
			}
		}
		catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return sMessage;
	}
	/**
	 * Chooses between cache and network. The first stored row's BusinessID must equal the current
	 * business; for example, a table filled for business 12 while business 15 is logged in forces
	 * a web load, as does an empty table.
	 */
	private void GetCustomers(){
		if(vagaroDb == null || !vagaroDb.DBtracker.isOpen())
			vagaroDb = new VagaroDB(this);
		// One row is enough, since StoreCustomers writes every row under the current business ID.
		Cursor curCustomer = vagaroDb.ExecuteRawQuery("select BusinessID from tblCustomer limit 1");
		if(curCustomer.getCount() > 0){
			if(Long.parseLong(curCustomer.getString(0)) == CommonFunctions.gBusinessID)
			{
				startThreadLocalDB();
			}
			else
				ExecuteEvent(Events.customerEvent);
		}
		else
			ExecuteEvent(Events.customerEvent);
		vagaroDb.cursorDeactivate(curCustomer);
	}
	/**
	 * Runs on the UI thread, from startDrawing or the search watcher. Binds the filtered names, or
	 * on the failure marker offers a retry instead.
	 */
	private void BindList(){		
		if(!sMessage.contains("Host is unresolved")){

			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for(int i = 0; i < aCustName.size(); i++)
			{
				Map<String, String> map = new HashMap<String, String>();
				map.put("customer", aCustName.get(i));
				list.add(map);
			}
			SimpleAdapter adapter = new SimpleAdapter(this, list,R.layout.layoutmaster,new String[] {"customer"},new int[] {R.id.txtview});	
			// These copies are taken together with the adapter, so the click handler indexes the
			// same rows the user sees.
			aRowID = new ArrayList<String>(aCustID);
			aRowName = new ArrayList<String>(aCustName);
			aRowPhoto = new ArrayList<String>(aCustPhoto);
			lstCustomer.setAdapter(adapter);	
			lstCustomer.setFastScrollEnabled(true);
			lstCustomer.setSmoothScrollbarEnabled(true);
		}
		else{
			// Reset so that the bind after a retry is not taken as a failure again.
			sMessage="";
			int iEvent = 0;
			// The load that failed is the one retried: today's customers while their timer runs,
			// all customers otherwise.
			if(objTimerForTodayCust != null)
				iEvent = Events.checkoutEvent;
			else
				iEvent = Events.customerEvent;
			RetryDialog(getResources().getString(R.string.msg_connectivity),iEvent);
		}
	}
	private void StoreCustomers(){
		if(vagaroDb == null || !vagaroDb.DBtracker.isOpen())
			vagaroDb = new VagaroDB(this);
		// The whole table is replaced. This runs right after GetCustomerList, when the filtered
		// lists still equal the full lists. The CC email pick's "Select Customer" row is no
		// customer and is not stored.
		vagaroDb.CustomerDeleteAll();
		for(int i = (dataFrom == CommonFunctions.NavigationFrom.fromCCEmail ? 1 : 0); i < aCustName.size(); i++){
			// Checked before each insert so that no insert runs on a closed database.
			if(vagaroDb == null || !vagaroDb.DBtracker.isOpen())
				vagaroDb = new VagaroDB(this);
			vagaroDb.CustomerInsert(String.valueOf(CommonFunctions.gBusinessID), aCustID.get(i),aCustName.get(i),aCustPhoto.get(i));
		}
		// Closed afterwards; the next user opens it again through the isOpen check.
		vagaroDb.close();
	}

	/*****************************************************************************************************
	 * Thread Code
	 ****************************************************************************************************/

	//Loads the customers stored in the local database
	private synchronized void startThreadLocalDB(){
		// A load already running is dropped: stopThread clears the reference and the dialog, but
		// the old thread keeps running.
		if(getServerData != null)
			stopThread();
		// Created on the UI thread so that startDrawing, posted from the worker, runs there.
		mHandler = new Handler();
		showDialog(mDialogProgress);
		getServerData = new Thread(){
			public void run(){
				try{
					aCustIDMain.clear();
					aCustNameMain.clear();
					aCustPhotoMain.clear();
					aCustID.clear();
					aCustName.clear();
					aCustPhoto.clear();
					if(dataFrom == CommonFunctions.NavigationFrom.fromCCEmail)				
					{
						aCustIDMain.add("0");
						aCustNameMain.add("Select Customer");
						aCustPhotoMain.add("");
					}
					if(vagaroDb == null || !vagaroDb.DBtracker.isOpen())
						vagaroDb = new VagaroDB(getBaseContext());
					Cursor curCustomer = vagaroDb.CustomerFetch();					
					do
					{		
						aCustIDMain.add(curCustomer.getString(1));
						aCustNameMain.add(curCustomer.getString(2));
						aCustPhotoMain.add(curCustomer.getString(3));
					}while(curCustomer.moveToNext());
					vagaroDb.cursorDeactivate(curCustomer);
					vagaroDb.close();
					aCustID.addAll(aCustIDMain);
					aCustName.addAll(aCustNameMain);
					aCustPhoto.addAll(aCustPhotoMain);
					mHandler.post(startDrawing);
				}
				catch(Exception Ex){
					stopThread();
					CommonFunctions.DoCatchOperation(Ex);
				}
			}
		};
		getServerData.start();
		
	}
	
	private synchronized void startThread(){
		if(getServerData != null)
			stopThread();
		mHandler = new Handler();
		showDialog(mDialogProgress);
		getServerData = new Thread(){
			public void run(){
				try{
					// StoreCustomers runs on the worker before the bind, so the next GetCustomers
					// finds this business's rows in the cache.
					GetCustomerList();
					StoreCustomers();
					mHandler.post(startDrawing);
				}
				catch(Exception Ex){
					stopThread();
					CommonFunctions.DoCatchOperation(Ex);
				}
			}
		};
		getServerData.start();
		// After 300000 ms, five minutes, it only dismisses a dialog still showing for a referenced
		// load; unlike the today timer, it offers no retry.
		objTimer = new CountDownTimer(300000, 1000) {
			public void onTick(long millisUntilFinished) {

			}
			public void onFinish() {
				if(getServerData != null){
					if(dataLoadProgress.isShowing())
						dismissDialog(mDialogProgress); //remove the progress dialog
				}
			}
		};
		objTimer.start(); 
	}

	private synchronized void startCheckoutThread(){
		if(getServerData != null)
			stopThread();
		mHandler = new Handler();
		showDialog(mDialogProgress);
		getServerData = new Thread(){
			public void run(){
				try{
					// An ID of 0 selects the refill of the lists rather than a merge into
					// checkout.
					GetTodayCustomers(0);
					// A load that a retry has replaced leaves the lists to the new one.
					if (getServerData == this)
						mHandler.post(startDrawing);
				}
				catch(Exception Ex){
					stopThread();
					CommonFunctions.DoCatchOperation(Ex);
				}
			}
		};
		getServerData.start();
		// After 90000 ms, 90 seconds, a load still showing its dialog is treated as failed, and a
		// retry of today's load is offered.
		objTimerForTodayCust = new CountDownTimer(90000, 1000) {
			public void onTick(long millisUntilFinished) {

			}
			public void onFinish() {
				if(getServerData != null){
					if(dataLoadProgress.isShowing()){
						dismissDialog(mDialogProgress); //remove the progress dialog
						RetryDialog(getResources().getString(R.string.msg_connectivity),Events.checkoutEvent);
					}
				}
			}
		};
		objTimerForTodayCust.start();
	}
	/**
	 * BindList runs before stopThread, so objTimerForTodayCust is still set while it runs, and a
	 * failed today load retries the today load.
	 */
	private Runnable startDrawing = new Runnable(){
		public void run(){
			BindList();
			stopThread();				
		}
	};
	/**
	 * Does nothing when no load is referenced, so calling it twice has no further effect.
	 */
	private synchronized void stopThread(){
		try{
			if (getServerData != null){
				if (dataLoadProgress != null){
					if(dataLoadProgress.isShowing())
						dismissDialog(mDialogProgress);	
				}
				if(objTimer !=null){
					objTimer.cancel();
					objTimer = null;
				}
				if(objTimerForTodayCust !=null){
					objTimerForTodayCust.cancel();
					objTimerForTodayCust = null;
				}
				// Setting the reference to null is how the timers and the checkout thread see that
				// the load ended; the thread itself is not interrupted.
				getServerData = null;
				mHandler = null;
			}
		}
		catch(Exception Ex){
			CommonFunctions.DoCatchOperation(Ex);
		}
	}

	/**
	 * The dialog for an id is built once by showDialog and then reused. Because it cannot be
	 * cancelled, only stopThread or a timer closes it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) { 	  
		Dialog dialog = null;
		switch(id){		
		case mDialogProgress:
			dataLoadProgress = new ProgressDialog(this);
			dataLoadProgress.setMessage("Loading...");
			dataLoadProgress.setIndeterminate(true);			
			dataLoadProgress.setCancelable(false);
			dataLoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);	 
			dialog = dataLoadProgress;
			break;
		}  	  
		return dialog; 
	}
	/*****************************************************************************************************
	 * Common Functions 
	 ****************************************************************************************************/
	@Override
	protected void restoreStateFromFreeze() {
	}

	/**
	 * Only CUST_NEW is handled: when the calendar-mode form returns RESULT_OK, this screen also
	 * finishes with RESULT_OK, passing the result on to its opener.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent rIntent) {
		switch(requestCode){
		case CUST_NEW:
			if(resultCode == RESULT_OK)
			{
				Intent mIntent = new Intent();
				setResult(RESULT_OK, mIntent);
				finish();
			}
			break;
		}
	}

	@Override
	public void onStart() {
		// Enables the list again after a row click disabled it, for when the detail screen
		// returns.
		if(lstCustomer!=null)
			lstCustomer.setEnabled(true);
		super.onStart();		
	}

	@Override
	public void onResume() {
		if(lstCustomer!=null)
			lstCustomer.setEnabled(true);
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();		
	}

	@Override
	public void onDestroy() {
		// Closes the database this screen may still hold open from GetCustomers.
		if(vagaroDb!=null)
			vagaroDb.close();
		// Stops only while a load is showing its dialog as the screen closes; one left behind by a
		// stop still binds for the return.
		if (dataLoadProgress != null){
			if(dataLoadProgress.isShowing())
				stopThread();
		}
		super.onDestroy();
	}

	/**
	 * The two values that ExecuteEvent and RetryDialog pass around: 1 loads all customers from the
	 * web, 2 loads today's checkout customers.
	 */
	private class Events {
		static final int customerEvent = 1;
		static final int checkoutEvent = 2;		
	}	

}
