/*
 * Loads one customer's appointments from a web service on a background thread and lists them on
 * screen. The request is sent with the filter values in the static fields and the customer id from
 * the detail screen. The worker thread parses the reply into objAppList and records failure in
 * sMessage. It then posts startDrawing through a Handler so that BindList and stopThread run on
 * the UI thread. A 90-second timer offers a retry if the spinner is still up. Tapping a row passes
 * that appointment to the detail screen through a static field.
 */
package com.evmerex.customer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evmerex.beans.CustomerAppointments;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;
import com.evmerex.parsers.CustomerAppParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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

public class CustomerAppActivity extends CommonActivity{
	
	/**
	 * Filter values read only when GetCustomerApp builds its parameters; zero and empty defaults
	 * are sent as they are.
	 */
	public static long lServiceID = 0;
	public static long lServiceProviderID = 0;
	public static int lAppStatus = 0;
	public static String sFromDate = "";
	public static String sToDate = "";
	/**
	 * Appended to the service base URL after a slash to form the endpoint.
	 */
	private static final String METHOD_NAME = "GetCustomerAppointments";
	/**
	 * Current worker; startAppThread replaces it, stopThread nulls it, and the worker compares
	 * itself with it before posting a result.
	 */
	Thread getServerData;
	private Handler mHandler;
	/**
	 * Id passed to showDialog and dismissDialog; onCreateDialog builds the spinner for it.
	 */
	private final int mDialogProgress = 1;
	/**
	 * Set to "Host is unresolved" by the worker on failure, then tested and cleared by BindList,
	 * which shows a retry box instead of the list.
	 */
	private String sMessage = "";
	/**
	 * Assigned in onCreateDialog, so it stays null until the first showDialog; the timeout and
	 * onDestroy test it.
	 */
	ProgressDialog dataLoadProgress;
	
	/**
	 * Written on the worker thread and read on the UI thread; it stays null if no reply was ever
	 * parsed.
	 */
	List<CustomerAppointments> objAppList;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.customerappointments);
        
        initLayout(); 
        ExecuteEvent();
	}
	
	private void initLayout() {
    	SetActivityTitle(getString(R.string.title_customerapp));
    	   	
    	SetActivityIcon();
	}
	
	/**
	 * The Retry button of RetryDialog calls back here, so the cycle ends only with a load or with
	 * Cancel.
	 */
	private void ExecuteEvent()
	{
		if(checkNetworkRechability())
		{
			startAppThread();
		}
		else{
			RetryDialog(getResources().getString(R.string.msg_connection));
		}
	}
	
	//Message Display Box
    private void RetryDialog(String sMsg) {
    	AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
    	alertbox.setTitle("Warning..");
    	alertbox.setMessage(sMsg);
    	alertbox.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface arg0, int arg1) {
    			ExecuteEvent();
    		}
    	});
    	// Cancel logs the user out and opens the login screen, clearing the activities above it.
    	alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface arg0, int arg1) {
    			CollectionList.DoLogout(getBaseContext());
				//Go to Login Screen
				Intent lIntent = new Intent(getBaseContext(),LoginActivity.class);
				lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(lIntent);
    		}
    	});
    	alertbox.show();
    }
	
	/**
	 * Runs on the worker thread and builds a form-encoded POST, executes it, and parses the body
	 * into objAppList. Encoding, transport and non-200 failures set sMessage, so BindList offers a
	 * retry. A parse failure after a 200 is only logged and leaves objAppList unassigned.
	 */
	private void GetCustomerApp(){
		String lServiceURL =  CommonFunctions.wsURL+"/"+ METHOD_NAME;
		HttpPost request = new HttpPost(lServiceURL);
		
		List<NameValuePair>  Parameters=new ArrayList<NameValuePair>();
		Parameters.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
		Parameters.add(new BasicNameValuePair("BusinessID", String.valueOf(CommonFunctions.gBusinessID)));
		// The customer id comes from the static field on the customer detail screen.
		Parameters.add(new BasicNameValuePair("CustomerID", String.valueOf(CustomerDetailActivity.lCustomerID)));
		Parameters.add(new BasicNameValuePair("AppStatus", String.valueOf(lAppStatus)));
		Parameters.add(new BasicNameValuePair("ServiceID",String.valueOf(lServiceID)));
		Parameters.add(new BasicNameValuePair("ServiceProviderID",String.valueOf(lServiceProviderID)));
		Parameters.add(new BasicNameValuePair("FromDate",sFromDate));
		Parameters.add(new BasicNameValuePair("ToDate",sToDate));
    	Parameters.add(new BasicNameValuePair("Device","Android"));
    	Parameters.add(new BasicNameValuePair("SecurityCode","U2VtYXBob3JlQDA5"));
								
		try {
			request.setEntity(new UrlEncodedFormEntity(Parameters, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		}

		HttpResponse response;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			response = client.execute(request);
		} catch (ClientProtocolException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		} catch (IOException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		}  	
    	try{
    		int sCode = response.getStatusLine().getStatusCode();
    		
    		// sMessage must be set before the throw because the catch below only logs.
    		if(sCode!= HttpStatus.SC_OK){
    			sMessage = "Host is unresolved";    			
    			throw new IOException("WS Call Failed-" + sCode + ": CustomerAppActivity -> GetCustomerApp()");
    		}
    		
    		CustomerAppParser objCustParser = new CustomerAppParser(EntityUtils.toString(response.getEntity()));
    		objAppList = objCustParser.GetCustomerAppList();
    	}
		catch(Exception e){
			CommonFunctions.DoCatchOperation(e);
		} finally {
			// Releases the client's connections on every path that reached execute.
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Runs on the UI thread through startDrawing. A failure gives a retry box, a non-empty list
	 * fills the ListView, and a null or empty list clears it and shows a not-found notice.
	 */
	private void BindList(){
		if(sMessage.contains("Host is unresolved"))
		{
			sMessage = "";
			RetryDialog(getResources().getString(R.string.msg_connectivity));
		}
		else
		{
			ListView lstCustomer = (ListView)findViewById(R.id.lstCustomerApp);
			
			if((objAppList != null) && (!objAppList.isEmpty())){						
				
				List<Map<String,String>> fillMaps = new ArrayList<Map<String,String>>();
				
				for (CustomerAppointments objApp : objAppList) {
				    // One map per appointment, keyed by the names given to the adapter below.
				    Map<String,String> map = new HashMap<String,String>();
				    map.put("service", objApp.ServiceName);
				    map.put("provider", objApp.ServiceProviderName);
				    map.put("date", objApp.AppointmentDate);
				    map.put("time", objApp.AppointmentTime);
				    map.put("status", objApp.AppointmentStatus);
				    
				    
				    //------ Get Image Details
					switch (objApp.AppStatusID) {
						case 1:
							map.put("imgstatus",String.valueOf(R.drawable.pending));
							break;
						case 2:
							map.put("imgstatus",String.valueOf(R.drawable.reprogrammed));
							break;
						case 3:
							map.put("imgstatus",String.valueOf(R.drawable.cancelledbybusiness));
							break;
						case 4:
							map.put("imgstatus",String.valueOf(R.drawable.rescheduled));
							break;
						case 5:
							map.put("imgstatus",String.valueOf(R.drawable.cancelledbycustomer));
							break;
						case 6:
							map.put("imgstatus",String.valueOf(R.drawable.approved));
							break;
						case 7:
							map.put("imgstatus",String.valueOf(R.drawable.reservedbase));
							break;
						case 8:
							map.put("imgstatus",String.valueOf(R.drawable.reserved));
							break;
						case 10:
							map.put("imgstatus",String.valueOf(R.drawable.booked));
							break;
				
						case 11:
							map.put("imgstatus",String.valueOf(R.drawable.completed));
							break;
						default:
							map.put("imgstatus","");
							break;
					}
			
				    fillMaps.add(map);
				}
			    
			    // The six keys are bound to the six view ids position by position, so both arrays
			    // must stay in the same order.
			    SimpleAdapter adapter = new SimpleAdapter(this, fillMaps, R.layout.layout_custapp,new String[] {"service", "provider", "date","time","status","imgstatus"}, new int[] {R.id.tvService,R.id.tvSP,R.id.tvDate,R.id.tvTime,R.id.tvStatus,R.id.imgStatus});
			    lstCustomer.setAdapter(adapter);
			    
			    lstCustomer.setFastScrollEnabled(true);
				lstCustomer.setSmoothScrollbarEnabled(true);
				
				
				lstCustomer.setOnItemClickListener(new OnItemClickListener() {
				    @Override
				    public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				    	// Rows are built in the order of objAppList, so the clicked position
				    	// indexes it directly; the detail screen reads the choice from its static
				    	// field.
				    	CustAppDtlActivity.objCustApp = objAppList.get(position);
				    	Intent custAppDtlScreen = new Intent(CustomerAppActivity.this,CustAppDtlActivity.class);
						startActivity(custAppDtlScreen);				    	
					}
				});
			}
			else
			{
				// Clearing the adapter removes rows left from an earlier load.
				lstCustomer.setAdapter(null);
				
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setTitle("Warning..");
				alertbox.setMessage(getResources().getString(R.string.msg_appNotFound));
				alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});    			
				alertbox.show();
				return;
			}
		}
	}
	
	 /**
	  * Synchronized with stopThread. It drops any earlier worker so that its result is not posted,
	  * then shows the spinner and starts a new worker. The Handler is created here on the UI
	  * thread, so startDrawing runs there.
	  */
	 private synchronized void startAppThread()
	    {
	    	if(getServerData != null){
	    		stopThread();
	    	}
	    	mHandler = new Handler();
	    	showDialog(mDialogProgress);

	    	getServerData = new Thread()
		        {
		            public void run() {
		                try {
		                    GetCustomerApp();
		                    // A load that a retry has replaced leaves the screen to the new one.
		                    if (getServerData == this)
		                        mHandler.post(startDrawing);
		                }
		                catch (Exception e) {
		                	stopThread();
		                	CommonFunctions.DoCatchOperation(e);
		                }
		
		            }
		        };
		    getServerData.start();
		    
		    //Dismiss loading symbol if data can not be download within mentioned time.
		    new CountDownTimer(90000, 1000) {
	
			     public void onTick(long millisUntilFinished) {
			     }
	
			     public void onFinish() {
			    	if((getServerData != null) && (dataLoadProgress.isShowing())){
			    		dismissDialog(mDialogProgress);
			    		RetryDialog(getResources().getString(R.string.msg_connectivity));
			    	}
			     }
			}.start();
	    }
	 
	/**
	 * Dismisses the spinner and clears the worker and handler without interrupting the thread.
	 * That thread finishes its request, but the identity check keeps it from posting.
	 */
	private synchronized void stopThread()
	{
		try
		{
			if(getServerData != null){
				if(dataLoadProgress != null && dataLoadProgress.isShowing()){
					dismissDialog(mDialogProgress);
				}
				getServerData = null;
				mHandler = null;
			}
		}
		catch(Exception e)
		{
			CommonFunctions.DoCatchOperation(e);
		}
	}
	
	/**
	 * Binds before stopping, so the spinner stays until the list or the retry box is on screen.
	 */
	private Runnable startDrawing = new Runnable() {
        public void run() {
			BindList();
			stopThread();
        }
    };
    
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	switch (id) {
		    case mDialogProgress:
		    	// The Activity's managed-dialog mechanism calls this the first time showDialog
		    	// uses the id. setCancelable(false) keeps the user from closing the spinner during
		    	// the load.
		    	dataLoadProgress = new ProgressDialog(this);
		        dataLoadProgress.setMessage("Loading...");
		        dataLoadProgress.setIndeterminate(true);
		        dataLoadProgress.setCancelable(false);
		        dataLoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        return dataLoadProgress;
	    	default:
	    		return null;
    	}
    }
    
	
    @Override
    protected void restoreStateFromFreeze() {
    }
    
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
	    // The load is abandoned on destroy only while it is still in progress, meaning the dialog
	    // is still up; one left behind by a stop still binds for the return.
	    if((dataLoadProgress != null) && (dataLoadProgress.isShowing())) {
	    	stopThread();
	    }
        super.onDestroy();
    }
}
