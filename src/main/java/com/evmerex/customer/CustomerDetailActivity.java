/*
 * Shows one customer's details, fetched from a web service, and lets the user open that customer's
 * appointments or notes, edit the customer, or delete them. Each network action runs on its own
 * worker thread behind a non-cancelable progress dialog. A 65-second timer offers a retry if that
 * dialog is still up when it expires. Results return to the UI thread through a Handler that runs
 * a posted Runnable. The worker and UI threads share the objCustInfo field and the sMessage
 * string, where "Host is unresolved" marks a connection failure. The customer to show is read from
 * the static lCustomerID, and screens opened from here are handed data through static fields.
 */
package com.evmerex.customer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Xml;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmerex.beans.CustomerInfo;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.common.VagaroDB;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;
import com.evmerex.parsers.CustomerInfoParser;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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

public class CustomerDetailActivity extends CommonActivity  {
	
	// Constant fields
	private class Events { static final int pageEvent = 1; static final int deleteButtonEvent = 2; }
	/**
	 * Web service method names, appended to CommonFunctions.wsURL after a slash to form the POST
	 * address.
	 */
	private static final String METHOD_NAME = "GetCustomerInfo";
	private static final String METHOD_NAME_DELCUST = "DeleteCustomer";
		
	// Local variables
	ProgressDialog dataLoadProgress;
	/**
	 * Current worker thread; non-null while a request is in flight. The timeout callbacks check
	 * this field, and stopThread clears it.
	 */
	Thread getServerData;
	/**
	 * Timeout for the load request; cancelled and nulled by stopThread.
	 */
	CountDownTimer objTimer;
	/**
	 * Timeout for the delete request, kept apart from objTimer so stopThread can cancel either
	 * one.
	 */
	CountDownTimer objTimerDel;
	
	/**
	 * Local database helper. It is opened lazily, reopened if its DBtracker is closed, and closed
	 * after each local delete.
	 */
	private VagaroDB vagaroDb;
	
	/**
	 * Customer to load and delete. This screen only reads it and never assigns it, so it must hold
	 * the wanted ID before the activity starts; it defaults to 0.
	 */
	public static long lCustomerID = 0;
	/**
	 * Name and photo of the loaded customer, set by BindData into public static fields that
	 * outlive this instance.
	 */
	public static String sCustomerName = "";
	public static Drawable sCustomerPhoto;
	
	/**
	 * Dialog id used with showDialog, dismissDialog and onCreateDialog for the progress spinner.
	 */
	private final int mDialogProgress = 1;
	/**
	 * Created on the UI thread in each start method, so the worker's post runs startDrawing or
	 * startDeleteDrawing on the UI thread.
	 */
	private Handler mHandler;
	/**
	 * Written by the worker and read on the UI thread. It is empty when there is nothing to
	 * report, holds "Host is unresolved" on a connection failure, and holds the server's reply
	 * text after a delete.
	 */
	String sMessage = "";
	
	// UI Variable
	ImageView imgCustomer;
	TextView tvCustomerName, tvCell, tvDayPhone, tvNightPhone, tvEmail, tvAddress, tvCCUser, tvBirthDate;
	TextView tvAllergy, tvFormula, tvGeneralNote, tvReferredBy, tvGeneralTag, tvBooking, tvAmtPaid, tvTotalPoints;
	TextView tvCancel, tvNoShow, tvCustomerSince, tvLastVisited, tvUsername, tvPassword;
	LinearLayout TempUserLayout, TempPassLayout;
	
	/**
	 * Set as a side effect of GetCustomerInfo on the worker thread. It is null until a load
	 * succeeds, and BindData and the button handlers read it.
	 */
	CustomerInfo objCustInfo = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customerdetail);
		
		initLayout();
		// Loading starts at once; if the network is unreachable, the user gets a retry dialog
		// instead.
		ExecuteEvent(Events.pageEvent);
	}
	
	/** Initialize UI controls and button handlers */
	private void initLayout() {
		SetActivityTitle(getString(R.string.title_customerdetail));
		SetActivityIcon();
		
		Bundle extras = getIntent().getExtras();
		// A "navigation" extra of 1 hides the top bar. A missing extra reads as 0 from getInt, so
		// the bar stays.
		if (extras != null && extras.getInt("navigation") == 1 ) {
			findViewById(R.id.topbarLayout).setVisibility(View.GONE);
		}
		
		imgCustomer = (ImageView) findViewById(R.id.imgCustomer);
		tvCustomerName = (TextView) findViewById(R.id.tvCustomerName);
		tvCell = (TextView) findViewById(R.id.tvCell);
		tvDayPhone = (TextView) findViewById(R.id.tvDayPhone);
		tvNightPhone = (TextView) findViewById(R.id.tvNightPhone);
		tvEmail = (TextView) findViewById(R.id.tvEmail);
		tvAddress = (TextView) findViewById(R.id.tvAddress);
		tvCCUser = (TextView) findViewById(R.id.tvCCUser);
		tvBirthDate = (TextView) findViewById(R.id.tvBirthDate);
		tvAllergy = (TextView) findViewById(R.id.tvAllergy);
		tvFormula = (TextView) findViewById(R.id.tvFormula);
		tvGeneralNote = (TextView) findViewById(R.id.tvGeneralNote);
		tvReferredBy = (TextView) findViewById(R.id.tvReferredBy);
		tvGeneralTag = (TextView) findViewById(R.id.tvGeneralTag);
		tvBooking = (TextView) findViewById(R.id.tvBooking);
		tvAmtPaid = (TextView) findViewById(R.id.tvAmtPaid);
		tvTotalPoints = (TextView) findViewById(R.id.tvTotalPoints);
		tvCancel = (TextView) findViewById(R.id.tvCancel);
		tvNoShow = (TextView) findViewById(R.id.tvNoShow);
		tvCustomerSince = (TextView) findViewById(R.id.tvCustomerSince);
		tvLastVisited = (TextView) findViewById(R.id.tvLastVisited);
		tvUsername = (TextView) findViewById(R.id.tvUsername);
		tvPassword = (TextView) findViewById(R.id.tvPassword);
		
		TempUserLayout = (LinearLayout) findViewById(R.id.TempUserLayout);
		TempPassLayout = (LinearLayout) findViewById(R.id.TempPassLayout);
		
		Button btnAppointments = (Button) findViewById(R.id.btnAppointments);
		btnAppointments.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				
				// Warns only when a loaded customer has no bookings. If nothing has loaded yet
				// (objCustInfo is null), the appointments screen opens anyway.
				if(objCustInfo != null && objCustInfo.TotalBooking == 0)
				{
					AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
					alertbox.setTitle("Warning..");
					alertbox.setMessage(getResources().getString(R.string.msg_appNotFound));
					alertbox.setNeutralButton("OK",new DialogInterface.OnClickListener() {			
						public void onClick(DialogInterface dialog, int which) {
			            }	          
				     });
					alertbox.show();
				}
				else
				{
					Intent custAppScreen=new Intent(getBaseContext(),CustomerAppActivity.class);
					startActivity(custAppScreen);
				}
			}
		});
		
		Button btnNotes = (Button) findViewById(R.id.btnNotes);
		btnNotes.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// The notes screen reads its mode from this static field, so it must be set before
				// startActivity.
				CustNotesList.iNoteType = 0;
				Intent notesListScreen=new Intent(getBaseContext(),CustNotesList.class);
				startActivity(notesListScreen);
			}
		});
		
		Button btnEditCustomer = (Button) findViewById(R.id.btnEditCustomer);
		btnEditCustomer.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Only rights level 2 may edit or delete. Any other value gets the no-rights
				// warning.
				if(CommonFunctions.gCustomerRights == 2)
				{
					// The ID, the loaded record and the origin are handed over through static
					// fields on CustomerNewActivity, not through Intent extras.
					CustomerNewActivity.lCustomerID = lCustomerID;
					CustomerNewActivity.oCustInfo = objCustInfo;
					CustomerNewActivity.dataFrom = CommonFunctions.NavigationFrom.fromCustomer;
					
					Intent editCustScreen = new Intent(CustomerDetailActivity.this, CustomerNewActivity.class);
					startActivity(editCustScreen);
				}
				else
				{
					AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
					alertbox.setTitle("Warning..");
					alertbox.setMessage(getResources().getString(R.string.msg_norights));
					alertbox.setNeutralButton("OK",null);
					alertbox.show();
				}
			}
		});
		
		Button btnDeleteCustomer = (Button) findViewById(R.id.btnDeleteCustomer);
		btnDeleteCustomer.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(CommonFunctions.gCustomerRights == 2)
				{
					AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
					alertbox.setTitle("Warning..");
					alertbox.setMessage(getResources().getString(R.string.msg_custDelete));
					alertbox.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface arg0, int arg1) {
		                	// The delete runs only after the user confirms; it goes through
		                	// ExecuteEvent, so the network check and the retry apply.
		                	ExecuteEvent(Events.deleteButtonEvent);
		                }
		            });
		 
					alertbox.setNegativeButton("No",null);
					alertbox.show();
				}
				else
				{
					AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
					alertbox.setTitle("Warning..");
					alertbox.setMessage(getResources().getString(R.string.msg_norights));
					alertbox.setNeutralButton("OK",null);
					alertbox.show();
				}
			}
		});
	}
	
	/**
	 * Execute selected event
	 * @param: iEvent, int
	 */
	private void ExecuteEvent(int iEvent) {
		
		// The network is checked before every action. When it is unreachable, no thread starts and
		// the same event code goes to RetryDialog.
		if (checkNetworkRechability()) {
			switch (iEvent) {			
				case Events.pageEvent:
					startCustomerThread();
					break;
					
				case Events.deleteButtonEvent:
					startDeleteThread();
					break;
					
				default:
					break;
			}	
		}
		else {
			String retryMessage = getResources().getString(R.string.msg_connection);
			RetryDialog(retryMessage, iEvent);
		}
	}
	
	/**
	 * Display retry dialog
	 * @param: sMsg, string
	 * @param: iEvent, int
	 */
	private void RetryDialog(String sMsg, final int iEvent) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
	    alertbox.setTitle("Warning..");
	    alertbox.setMessage(sMsg);
	    
	    alertbox.setPositiveButton("Retry",new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
    			// Retry repeats the full check, so it may show this dialog again if the network is
    			// still down.
    			ExecuteEvent(iEvent);
    		}          
        });
	    
    	alertbox.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
         		// Cancel logs the user out. CLEAR_TOP clears the activities above an existing
         		// login screen in the task.
         		CollectionList.DoLogout(getBaseContext());
         		Intent lIntent = new Intent(getBaseContext(), LoginActivity.class);
    	        lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	        startActivity(lIntent);
			}
        });
	    
	    alertbox.show();
	}
	
	/** Execute Get Customer Information */
	public CustomerInfo GetCustomerInfo(long custID) 
	{		
		CustomerInfo info = null;
		HttpPost httpPost = new HttpPost(CommonFunctions.wsURL + "/" + METHOD_NAME);
	    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
	    
	    pairs.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
	    pairs.add(new BasicNameValuePair("BusinessID", String.valueOf(CommonFunctions.gBusinessID)));
	    pairs.add(new BasicNameValuePair("CustomerID", String.valueOf(custID)));
	    pairs.add(new BasicNameValuePair("Device", "Android"));
	    pairs.add(new BasicNameValuePair("SecurityCode", "YOUR_SECURITY_CODE"));
	    
	    try {
			// Form-encodes the pairs as UTF-8. If that fails, no request is sent and null comes
			// back with the marker set.
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		} 
	    catch (UnsupportedEncodingException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return info;
		}
	    
	    try {
	    	HttpResponse response;
	    	DefaultHttpClient httpclient = new DefaultHttpClient();
			response = httpclient.execute(httpPost);
			
			try {
   		    	int sCode = response.getStatusLine().getStatusCode();
   		    	// A non-200 status sets the marker and throws. The inner catch below takes it, so
   		    	// the connection manager is still shut down.
   		    	if (sCode != HttpStatus.SC_OK) {
   		    		sMessage = "Host is unresolved";
   		    		throw new IOException("WS Call Failed-" + sCode + ": CalendarListActivity -> GetCalendarList()");
   		    	}
   		    
   		    	CustomerInfoParser objCustParser = new CustomerInfoParser(EntityUtils.toString(response.getEntity()));
	    		// objCustInfo is assigned only when parsing succeeds, so a failed reload leaves
	    		// any earlier record in place.
	    		objCustInfo = objCustParser.GetCustomerDetail();			
	    		info = objCustInfo;
			}
			catch (Exception e) {
				// An unreadable reply is no answer: the customer is not taken as gone.
				sMessage = "Host is unresolved";
	    		CommonFunctions.DoCatchOperation(e);
	    	}
			// Reached whether or not parsing succeeded, because the inner catch swallows every
			// exception. It is skipped only when execute itself throws.
			httpclient.getConnectionManager().shutdown();
		} catch (ClientProtocolException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return info;
		} catch (IOException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return info;
		}
	    
	    return info;
	}
	
	/** Bind customer data to UI */
	private void BindData()
	{
		// A connection failure wins over any record. The marker is cleared first so the next
		// attempt starts clean, then the load can be retried.
		if(sMessage.contains("Host is unresolved"))
	    {
			sMessage = "";
			RetryDialog(getResources().getString(R.string.msg_connectivity), Events.pageEvent);
	    }
		else
		{
			// A null record or a CustomerID of 0 means the server has no such customer. That leads
			// to the else branch, which removes the local copy.
			if(objCustInfo != null && objCustInfo.CustomerID != 0)
			{
				try
				{
					// The photo is applied only if decoding gives a drawable, but sCustomerPhoto
					// takes the result even when it is null.
					Drawable tempImg = CommonFunctions.ImageOperations(objCustInfo.Photo);
					if(tempImg != null)
					{
						imgCustomer.setImageDrawable(tempImg);
					}
					
					tvCustomerName.setText(objCustInfo.FullName);
					sCustomerPhoto = tempImg;
					sCustomerName = objCustInfo.FullName;
					
					// Each optional text field shows "---" when HasValue rejects it; for example,
					// an empty Cell gives "---".
					tvCell.setText(CommonFunctions.HasValue(objCustInfo.Cell) ? objCustInfo.Cell : "---" );
					tvDayPhone.setText(CommonFunctions.HasValue(objCustInfo.DayPhone) ? objCustInfo.DayPhone : "---" );
					tvNightPhone.setText(CommonFunctions.HasValue(objCustInfo.NightPhone) ? objCustInfo.NightPhone : "---" );
					tvEmail.setText(CommonFunctions.HasValue(objCustInfo.EmailId) ? objCustInfo.EmailId : "---" );
					tvAddress.setText(CommonFunctions.HasValue(objCustInfo.Address) ? objCustInfo.Address : "---" );
					tvBirthDate.setText(CommonFunctions.HasValue(objCustInfo.BirthDate) ? objCustInfo.BirthDate : "---" );
					tvAllergy.setText(CommonFunctions.HasValue(objCustInfo.Allergy) ? objCustInfo.Allergy : "---" );
					tvFormula.setText(CommonFunctions.HasValue(objCustInfo.Formula) ? objCustInfo.Formula : "---" );
					tvGeneralNote.setText(CommonFunctions.HasValue(objCustInfo.GeneralNote) ? objCustInfo.GeneralNote : "---" );
					tvReferredBy.setText(CommonFunctions.HasValue(objCustInfo.ReferredBy) ? objCustInfo.ReferredBy : "---" );
					tvGeneralTag.setText(CommonFunctions.HasValue(objCustInfo.GeneralTag) ? objCustInfo.GeneralTag : "---" );
					tvCCUser.setText(CommonFunctions.HasValue(objCustInfo.CCUserName) ? objCustInfo.CCUserName : "---" );
					
					tvBooking.setText(String.valueOf(objCustInfo.TotalBooking));
					// Two decimals, so a TotalAmount of 12.5 shows as "12.50".
					tvAmtPaid.setText(String.format("%.2f", objCustInfo.TotalAmount));
					tvTotalPoints.setText(String.valueOf(objCustInfo.TotalPoints));
					tvCancel.setText(String.valueOf(objCustInfo.CancelledAppoinmentLastYear));
					tvNoShow.setText(String.valueOf(objCustInfo.NoShowLastYear));
					tvCustomerSince.setText(CommonFunctions.HasValue(objCustInfo.CustomerSince) ? objCustInfo.CustomerSince : "---" );
					tvLastVisited.setText(CommonFunctions.HasValue(objCustInfo.LastAppointment) ? objCustInfo.LastAppointment : "---");
					
					// Rights level 0 hides contact details. This has to run after the fields above
					// are filled, or their values would overwrite the "- No Access -" text.
					if(CommonFunctions.gCustomerRights == 0)
					{
						tvCell.setText("- No Access -");
						tvDayPhone.setText("- No Access -");
						tvNightPhone.setText("- No Access -");
						tvEmail.setText("- No Access -");
						tvAddress.setText("- No Access -");
					}
					
					// The username and password rows appear only when a password is present.
					// Otherwise both rows are hidden, even if a username exists.
					if(CommonFunctions.HasValue(objCustInfo.Password))
					{
						tvUsername.setText(objCustInfo.Username);
						tvPassword.setText(objCustInfo.Password);
					}
					else
					{
						TempUserLayout.setVisibility(View.GONE);
						TempPassLayout.setVisibility(View.GONE);
					}
				}
				catch(Exception ex)
				{
					CommonFunctions.DoCatchOperation(ex);
				}
			}
			else
			{
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setTitle("Warning..");
				alertbox.setMessage(getResources().getString(R.string.msg_customerRefresh));
				alertbox.setNeutralButton("OK",new DialogInterface.OnClickListener() {			
					public void onClick(DialogInterface dialog, int which) {
						// Reopens the database if it was never opened or has been closed, since
						// each use below ends with close().
						if(vagaroDb == null || !vagaroDb.DBtracker.isOpen())
						{	
							vagaroDb = new VagaroDB(CustomerDetailActivity.this);
						}
						
						// Removes the customer the server no longer returns from the local store,
						// then goes back to the customer list and finishes this screen.
						vagaroDb.CustomerDelete(String.valueOf(lCustomerID));
						vagaroDb.close();
						
						CustomerListActivity.dataFrom = CommonFunctions.NavigationFrom.fromCustomer;
						Intent custlistScreen=new Intent(getBaseContext(),CustomerListActivity.class);
						startActivity(custlistScreen);
						finish();
			        }	          
			     });
				alertbox.show();
			}
		}
	}
	
	/** Execute Delete Customer */
	private void DeleteCustomer() 
	{
		HttpPost httpPost = new HttpPost(CommonFunctions.wsURL + "/" + METHOD_NAME_DELCUST);
	    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
	    
	    pairs.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
	    pairs.add(new BasicNameValuePair("CustomerID", String.valueOf(lCustomerID)));
	    pairs.add(new BasicNameValuePair("BusinessID", String.valueOf(CommonFunctions.gBusinessID)));
	    pairs.add(new BasicNameValuePair("Device", "Android"));
	    pairs.add(new BasicNameValuePair("SecurityCode", "YOUR_SECURITY_CODE"));
	    
	    try {
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		} 
	    catch (UnsupportedEncodingException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		}
	    
	    try {
	    	HttpResponse response;
	    	DefaultHttpClient httpclient = new DefaultHttpClient();
			response = httpclient.execute(httpPost);
			
			try {
   		    	int sCode = response.getStatusLine().getStatusCode();
   		    	if (sCode != HttpStatus.SC_OK) {
   		    		sMessage = "Host is unresolved";
   		    		// Sets the marker before throwing. The inner catch does not reset sMessage, so
   		    		// doAction still sees the failure and offers a retry.
   		    		throw new IOException("WS Call Failed-" + sCode + ": CustomerDetailActivity -> DeleteCustomer()");
   		    	}
   		    
   		    	XmlPullParser xmlpull = Xml.newPullParser();
    	    	xmlpull.setInput(new StringReader(EntityUtils.toString(response.getEntity())));
    	    	
    	    	int eventCode = xmlpull.getEventType();
    	    	// Stops at the first <string> start tag. If the reply has none, sMessage keeps its
    	    	// earlier value, usually empty, and doAction then does nothing.
    	    	while (eventCode != XmlPullParser.END_DOCUMENT) {
    	    		if (eventCode == XmlPullParser.START_TAG) {
    	    			if ("string".equals(xmlpull.getName())){
    	    				sMessage = xmlpull.nextText();
    	    				break;
    	    			}
    	    		}
    	    		eventCode = xmlpull.next();
    	    	}
    	    	
    	    	// The comparison is exact, so "True" or text with surrounding spaces counts as a
    	    	// failure and is shown to the user as a message.
    	    	if(sMessage.equals("true"))
    	    	{
    	    		// Same lazy reopen as in BindData. The local row is removed only after the
    	    		// server confirms with "true".
    	    		if(vagaroDb == null || !vagaroDb.DBtracker.isOpen())
					{	
						vagaroDb = new VagaroDB(CustomerDetailActivity.this);
					}
					
					vagaroDb.CustomerDelete(String.valueOf(lCustomerID));
					vagaroDb.close();
    		    	
    		    	CustomerListActivity.dataFrom = CommonFunctions.NavigationFrom.fromCustomer;
    		    	Intent custlistScreen = new Intent(getBaseContext(),CustomerListActivity.class);
					startActivity(custlistScreen);
					finish();
    	    	}
    		}
			catch (Exception e) {
	    		CommonFunctions.DoCatchOperation(e);
	    	}
			httpclient.getConnectionManager().shutdown();
		} catch (ClientProtocolException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		} catch (IOException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		}
	}
	
	/** Take action based on the response */
	private void doAction() {
		// Empty means no reply text was found, and "true" means the delete has already navigated
		// away, so neither needs a dialog.
		if ((sMessage.length() <= 0) || (sMessage.equals("true"))) {
			return;
		}
		else {
			if(sMessage.contains("Host is unresolved"))
		    {
				sMessage = "";
				// A connection failure clears the marker and offers to retry the delete, not the
				// load.
				RetryDialog(getResources().getString(R.string.msg_connectivity), Events.deleteButtonEvent);
		    }
			else
			{
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setTitle("Warning..");
				// Any other reply is taken as the server's own error text and shown as the dialog
				// message, then cleared.
				alertbox.setMessage(sMessage);
				alertbox.setNeutralButton("OK",new DialogInterface.OnClickListener() {			
					public void onClick(DialogInterface dialog, int which) {
		            	
		            }	          
		         });
				alertbox.show();
				sMessage = ""; 
			}
		}
	}
	
	/** Start Thread - Get Customer Detail */
	private synchronized void startCustomerThread() {
		// Any earlier request is detached first, which dismisses its dialog and cancels its
		// timers. The old thread is not interrupted, so it may still finish and post.
		if(getServerData != null) {
			stopThread();	
        }
		 
		mHandler = new Handler();
		
		// The first call creates dataLoadProgress through onCreateDialog. Because that happens
		// before the timer starts, onFinish can call isShowing on it.
		showDialog(mDialogProgress);
		
		getServerData = new Thread() {
            @Override
            public void run() {
                try {
                    // The return value is dropped; the result travels through objCustInfo and
                    // sMessage.
                    GetCustomerInfo(lCustomerID);
                    mHandler.post(startDrawing);                    
                } catch (Exception e) {
                	stopThread();
                    CommonFunctions.DoCatchOperation(e);
                }
            }
        };
        
        getServerData.start();
        
        // Runs for 65 seconds with unused ticks. If the thread is still referenced and the spinner
        // is still showing when it ends, the load is taken as timed out.
        objTimer = new CountDownTimer(65000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
            	// stopThread nulls getServerData and cancels this timer after a normal finish, so
            	// this branch is reached only when the request has not come back.
            	if(getServerData != null && dataLoadProgress.isShowing())
            	{
	            	dismissDialog(mDialogProgress);
	            	RetryDialog(getResources().getString(R.string.msg_connectivity), Events.pageEvent);
            	}
            }
         };
         objTimer.start();
	}
	
	/** Start Thread - Delete Customer */
	private synchronized void startDeleteThread() {
		// Same pattern as startCustomerThread, but it runs DeleteCustomer, posts
		// startDeleteDrawing and uses its own timer.
		if(getServerData != null) {
			stopThread();	
        }
		 
		mHandler = new Handler();
		
		showDialog(mDialogProgress);
		
		getServerData = new Thread() {
            @Override
            public void run() {
                try {
                    DeleteCustomer();
                    mHandler.post(startDeleteDrawing);                    
                } catch (Exception e) {
                	stopThread();
                    CommonFunctions.DoCatchOperation(e);
                }
            }
        };
        
        getServerData.start();
        
        objTimerDel = new CountDownTimer(65000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
            	// On timeout the retry targets the delete event, so the user is not sent back into
            	// a reload.
            	if(getServerData != null && dataLoadProgress.isShowing())
            	{
	            	dismissDialog(mDialogProgress);
	            	RetryDialog(getResources().getString(R.string.msg_connectivity), Events.deleteButtonEvent);
            	}
            }
         };
         objTimerDel.start();
	}
	
	/** Stop Thread */
	private synchronized void stopThread() {
		// Does nothing when no thread is referenced, so calling it twice is harmless. It dismisses
		// the spinner, cancels both timers and drops the thread and handler references.
		try {
			if(getServerData != null)
			{
				if( dataLoadProgress != null && dataLoadProgress.isShowing())
		        	dismissDialog(mDialogProgress);
				
				if(objTimer != null)
				{
					objTimer.cancel();
					objTimer = null;
				}
				
				if(objTimerDel != null)
				{
					objTimerDel.cancel();
					objTimerDel = null;
				}
				getServerData = null;
			    mHandler = null;
			}
		}
		catch (Exception ex)
        {
			CommonFunctions.DoCatchOperation(ex);
        }
	}
	
	/**
	 * Builds the spinner for mDialogProgress and keeps it in dataLoadProgress for the isShowing
	 * checks. It is non-cancelable, so the back key cannot dismiss it while a request runs; other
	 * ids get null.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
	        case mDialogProgress:
	            dataLoadProgress = new ProgressDialog(this);
	            dataLoadProgress.setMessage("Loading...");
	            dataLoadProgress.setIndeterminate(true);
	            dataLoadProgress.setCancelable(false);
	            dataLoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            dialog = dataLoadProgress;
	            break;
	        default:
	            dialog = null;
        }
        
        return dialog;
    }
	
    public void onStart() {
        super.onStart();
    }
    
    public void onResume() {
    	super.onResume();   	
    }
    
    public void onStop() {
    	super.onStop();
    }
    
    public void onDestroy() {
    	// A request is taken as still running while the spinner shows. Stopping then cancels the
    	// timers, so their onFinish cannot open a retry dialog on a destroyed activity.
    	if( dataLoadProgress != null && dataLoadProgress.isShowing())
    		stopThread();
    	super.onDestroy();   	
    }
    
    /** Posted to the UI thread after the customer detail is loaded */
	private Runnable startDrawing = new Runnable() {
		public void run() {
			// Binding comes before stopThread, so the spinner is dismissed after any retry or
			// warning dialog has been shown.
			BindData();
			stopThread();
		}
	};	
	
	/** Posted to the UI thread after the delete request completes */
	private Runnable startDeleteDrawing = new Runnable() {
		public void run() {
			// Shows the delete outcome, then clears the thread, timers and spinner.
			doAction();
			stopThread();
		}
	};

	@Override
	protected void restoreStateFromFreeze() {
	}
}
