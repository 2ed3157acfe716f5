/*
 * Fetches the mobile providers from a web service on a background thread and stores their ids and
 * names in two pipe-delimited global builders in CommonFunctions. The screen itself only shows a
 * spinner, plus a retry box on failure. ExecuteEvent starts the worker in startThread. The worker
 * runs GetMobileProiverList, then posts startDrawing through a Handler so that BindList and
 * stopThread run on the UI thread. A 65-second timer offers a retry if the spinner is still up.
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

import com.evmerex.beans.MobileProviders;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.login.BaseActivity;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;
import com.evmerex.parsers.MobileProviderParser;

import java.io.IOException;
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

public class MobileProviderActivity extends BaseActivity{
	/**
	 * Appended to the service base URL after a slash to form the endpoint.
	 */
	private static final String METHOD_NAME = "GetMobileProviders";
	Thread getServerData;
	private Handler mHandler;
	private final int mDialogProgress = 1;
	/**
	 * Set to "Host is unresolved" on any failure in the worker; BindList tests it and clears it.
	 */
	private String sMessage = "";
	/**
	 * Assigned in onCreateDialog, so it is null until the first showDialog.
	 */
	ProgressDialog dataLoadProgress;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.cust_mobprovider);
        
        SetActivityTitle(getString(R.string.title_mobileprovider));
    	
    	SetActivityIcon();
    	
    	ExecuteEvent();
	}
	
	private void ExecuteEvent()
	{
		// The Retry button of RetryDialog calls back here, so the cycle ends only with a load or
		// with Cancel.
		if(checkNetworkRechability())
		{
			startThread();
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
	 * Runs on the worker thread. The two global builders are rebuilt only after a 200 reply, and
	 * every failure, including parsing, sets sMessage. For example, providers (3,"A") and (7,"B")
	 * give "|0|3|7|" and "|Select Mobile Provider|A|B|", so the k-th id matches the k-th name.
	 */
	public void GetMobileProiverList(){
		String lServiceURL =  CommonFunctions.wsURL+"/"+ METHOD_NAME;
		HttpPost request = new HttpPost(lServiceURL);
		
		List<NameValuePair>  Parameters=new ArrayList<NameValuePair>();
		Parameters.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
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
    		
    		if(sCode!= HttpStatus.SC_OK){
    			sMessage = "Host is unresolved";    			
    			throw new IOException("WS Call Failed-" + sCode + ": MobileProviderActivity -> GetMobileProiverList()");
    		}
    		MobileProviderParser objProviderParser = new MobileProviderParser(EntityUtils.toString(response.getEntity()));
    		List<MobileProviders> objProviderList = objProviderParser.GetMobileProviders();
    		
    		//Populate Mobile Provider IDs and Names
	    	CommonFunctions.gMobileProviderID = new StringBuilder("|0|");
	    	CommonFunctions.gMobileProviderName = new StringBuilder("|Select Mobile Provider|");
	    	if(objProviderList!=null){
	    		for (MobileProviders objProvider : objProviderList) {
	    			CommonFunctions.gMobileProviderID.append(objProvider.MobileProviderID + "|");
	    			CommonFunctions.gMobileProviderName.append(CommonFunctions.RemoveCDATA(objProvider.MobileProviderName)+ "|");			
    			}
    		}
    	}
		catch(Exception e){
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Acts only on failure; on success nothing is drawn, because the results live in the global
	 * builders.
	 */
	private void BindList(){
		if(sMessage.contains("Host is unresolved"))
		{
			sMessage = "";
			RetryDialog(getResources().getString(R.string.msg_connectivity));
		}
	}
	
	 /**
	  * Synchronized with stopThread. It drops any earlier worker, shows the spinner and starts a
	  * new worker. The Handler is created here on the UI thread, so startDrawing runs there.
	  */
	 private synchronized void startThread()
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
		                	GetMobileProiverList();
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
		    new CountDownTimer(65000, 1000) {
	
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
	 * Checks for failure first, then closes the spinner and releases the worker.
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
		    	// Created once for the id by the Activity's managed-dialog mechanism;
		    	// setCancelable(false) keeps the user from closing it during the load.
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
	    // The load is abandoned on destroy only while it is still in progress; one left behind by
	    // a stop still fills the lists.
	    if((dataLoadProgress != null) && (dataLoadProgress.isShowing())) {
	    	stopThread();
	    }
        super.onDestroy();
    }
}
