/*
 * Lets the user choose gift certificates to put toward an amount due, which arrives as the
 * "AmtDue" extra, and hands the choice back to the checkout screen. The customer's certificates
 * are fetched by a form POST on a background thread and kept in a static list that outlives the
 * activity. They are drawn one row per certificate, with the due amount spread across the rows in
 * list order. A search posts one certificate number, and a reply of the form id|balance adds a row
 * and redraws the list sorted by balance. Each request shows a spinner and starts a 65 second
 * timer; the worker posts its result back through a Handler, and stopThread clears the spinner,
 * timers and thread together.
 */
package com.evmerex.checkout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmerex.beans.CheckoutGCRedeem;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;
import com.evmerex.parsers.CheckoutGCRedeemParser;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

/**
 * Screen whose Done button copies checked rows with positive amounts into CheckoutActivity's list
 * and finishes with RESULT_OK.
 */
public class GCRedeem extends CommonActivity {
    /**
     * Web method names appended to CommonFunctions.wsURL: the first loads the customer's
     * certificates, the second looks up the number typed in the search box.
     */
    private static final String METHOD_NAME = "GetCustomerGC";
	private static final String METHOD_NAME_SEARCH = "CheckValidGCNo";
	
    /**
     * Holds one panel per certificate row; BindList rebuilds it, and the search and Done handlers
     * scan its children by id.
     */
    LinearLayout GCLayout; 
    
    Button btnDone;
    Button btnSearchGC;
    
    EditText txtSearchGC;
    /**
     * Takes focus after Done and after a successful search, so a focused amount field loses focus
     * and its clamp listener runs.
     */
    EditText txtTemp;
    
   	/**
   	 * Static, so a loaded list stays for later openings of this screen. GetGCRedeem replaces it
   	 * and doAction appends to it.
   	 */
   	public static List<CheckoutGCRedeem> objGCRedeemList = new ArrayList<CheckoutGCRedeem>();
   	
 	/**
 	 * Built in onCreateDialog; whether it is showing tells the timers and onDestroy that a request
 	 * is still running.
 	 */
 	ProgressDialog dataLoadProgress;
	private final int mDialogProgress = 1;
	/**
	 * Current worker; non-null from start until stopThread, which the timeout check relies on.
	 */
	Thread getServerData;	
	/**
	 * Created on the UI thread in each start method, so posted results run there.
	 */
	private Handler mHandler;
	
	/**
	 * Timeouts for the load and search requests; stopThread cancels and clears both.
	 */
	CountDownTimer objTimer;
	CountDownTimer objTimerSearch;
	
	/**
	 * Display width in pixels, used only to size columns on tablets.
	 */
	int w;
	/**
	 * Amount still owed, spread over rows by BindList; stays 0 when no extras are passed, so no
	 * row is prefilled.
	 */
	double dAmtDue;
	
	/**
	 * Shared by the worker and the UI thread: the text "Host is unresolved" marks a failed
	 * request, and after a search it holds the raw reply.
	 */
	private String sMessage = "";
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
		setContentView(R.layout.gcredeem);
		
		initLayout();
       
		// A non-empty list from an earlier load is redrawn without a network call.
		if(objGCRedeemList.size() > 0){
			BindList();
		}else{
			ExecuteEvent(Events.customerEvent);
		}
	}
	
	/**
	 * The constants are final static ints so they can serve as case labels in ExecuteEvent.
	 */
	private class Events{
		final static  int customerEvent = 1;
		final static int searchGCEvent = 2;
	}

	private void initLayout(){
		SetActivityTitle(getString(R.string.title_redeemGC));
		SetActivityIcon();
		
		w = this.getWindowManager().getDefaultDisplay().getWidth();
		
		Bundle result = this.getIntent().getExtras();
    	if(result != null){
    		dAmtDue = result.getDouble("AmtDue");
    	}
		
		// Header labels get the same width fractions as the row cells in BindList, so the columns
		// line up; with w = 1200 the check, number, balance and use columns are 100, 400, 300 and
		// 300 pixels, the last with a 100 pixel left margin.
		if(CommonFunctions.isTablet(getWindowManager())){
			TextView lblchk = (TextView)findViewById(R.id.lblchk);
			TextView lblGCNo = (TextView)findViewById(R.id.lblGCNo);
			TextView lblBalance = (TextView)findViewById(R.id.lblBalance);
			TextView lblUseAmt = (TextView)findViewById(R.id.lblUseAmt);
			
			lblchk.setLayoutParams(new LinearLayout.LayoutParams(w/12,LinearLayout.LayoutParams.WRAP_CONTENT));
			lblGCNo.setLayoutParams(new LinearLayout.LayoutParams(w/3,LinearLayout.LayoutParams.WRAP_CONTENT));
			lblBalance.setLayoutParams(new LinearLayout.LayoutParams(w/4,LinearLayout.LayoutParams.WRAP_CONTENT));
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w/4,LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(w/12, 0, 11, 0);
			lblUseAmt.setLayoutParams(params);
			
		}
		
		GCLayout = (LinearLayout)findViewById(R.id.GCLayout);  
		    
		btnDone = (Button) findViewById(R.id.btnDone);    
		btnSearchGC = (Button) findViewById(R.id.btnSearchGC); 
		
		txtSearchGC = (EditText)findViewById(R.id.txtSearchGC);
		txtTemp = (EditText)findViewById(R.id.txtTemp);
		
		
		btnSearchGC.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A blank number is rejected; otherwise it is compared exactly, case-sensitively,
				// with each row's number, and the server is searched only when no row matches.
				if(CommonFunctions.HasValue(txtSearchGC.getText().toString())){
					boolean isfound=false;
					for (int i = 0; i < GCLayout.getChildCount(); i++) {
						// Rows are found by the GCLayout id plus their index, the same scheme
						// BindList assigns.
						LinearLayout panel = (LinearLayout)GCLayout.findViewById(R.id.GCLayout+i);
						if(panel.findViewById(R.id.chkGC) != null){
							TextView tvGCNo = (TextView)panel.findViewById(R.id.tvGCNo);
				    		if(tvGCNo.getText().toString().compareTo(txtSearchGC.getText().toString()) == 0){
				    			isfound = true;
				    		}
						}
					}
					if(isfound){
						AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
		    			alertbox.setTitle("Warning..");
		    			alertbox.setMessage("Gift certificate '"+ txtSearchGC.getText().toString() + "' is already exists in the list.");
		    			alertbox.setNeutralButton("OK", null);
		    			alertbox.show();
					}						
					else
					ExecuteEvent(Events.searchGCEvent);
				}else{
					AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
	    			alertbox.setTitle("Warning..");
	    			alertbox.setMessage("Please enter Gift Certificate No.");
	    			alertbox.setNeutralButton("OK", null);
	    			alertbox.show();
				}
			}
		});
			
		btnDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Moving focus first makes the focused amount field run its clamp before the
				// values are read.
				txtTemp.requestFocus();
				SetGCRedeemData();
				
				Intent mIntent = new Intent();				
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});
	}
	
	/**
	 * Rebuilds CheckoutActivity's list from scratch with only rows that are checked and hold a
	 * positive amount. A checked row with empty or non-numeric text counts as 0 and is left out.
	 */
	private void SetGCRedeemData(){
		CheckoutActivity.objGCRedeemList.clear();
		
		for (int i = 0; i < GCLayout.getChildCount(); i++) {
			if(GCLayout.findViewById(R.id.GCLayout+i)!=null){
				LinearLayout panel = (LinearLayout)GCLayout.findViewById(R.id.GCLayout+i);
				if(panel.findViewById(R.id.chkGC) != null){
					CheckBox chkGC = (CheckBox)panel.findViewById(R.id.chkGC);
		    		EditText txtGCUseAmt = (EditText)panel.findViewById(R.id.txtGCUseAmt);
		    		
		    		double dAmt = CommonFunctions.HasDoubleValue(txtGCUseAmt.getText().toString())?Double.parseDouble(txtGCUseAmt.getText().toString()):0;
		    		
		    		if(chkGC.isChecked() && dAmt > 0){
		    			TextView tvGCID = (TextView)panel.findViewById(R.id.tvGCID);
		    			
		    			CheckoutGCRedeem objGCRedeem = new CheckoutGCRedeem(); 
		    			// The certificate id comes from the row's tvGCID text, which BindList
		    			// fills from the list entry.
		    			objGCRedeem.GiftCertificateID = Long.parseLong(tvGCID.getText().toString());
		    			objGCRedeem.GiftCertificateAmt = CommonFunctions.HasDoubleValue(txtGCUseAmt.getText().toString())?Double.parseDouble(txtGCUseAmt.getText().toString()):0.00d;
		    			
		    			CheckoutActivity.objGCRedeemList.add(objGCRedeem);			    			
		    		}	
				}
				
			}
		}
		
	}
	
	/**
	 * Sends an event to its request only when checkNetworkRechability passes; otherwise the same
	 * event is offered again through RetryDialog. Unknown event codes do nothing.
	 */
	private void ExecuteEvent(final int iEvent){
		if (checkNetworkRechability()) {
			switch (iEvent) {
			case Events.customerEvent:				
				startGCRedeemThread();
				break;
			case Events.searchGCEvent:				
				startSearchGCThread();
				break;
			default:				
				break;
			}
		} else {
			RetryDialog(getResources().getString(R.string.msg_connection),iEvent);
		}		
	}
	
	/**
	 * Retry reruns the same event, so the network check happens again; Cancel logs the user out
	 * and opens LoginActivity with FLAG_ACTIVITY_CLEAR_TOP.
	 */
	private void RetryDialog(String sMsg, final int iEvent){
		AlertDialog.Builder alertbox = new AlertDialog.Builder(GCRedeem.this);
		alertbox.setTitle("Warning..");
		alertbox.setMessage(sMsg);
		alertbox.setPositiveButton("Retry",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ExecuteEvent(iEvent);
					}
				});
		alertbox.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CollectionList.DoLogout(getBaseContext());
						Intent lIntent = new Intent(getBaseContext(),
								LoginActivity.class);
						lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(lIntent);
					}
				});
		alertbox.show();
	}
	
	/**
	 * Runs on the worker thread. It posts the user, the business and the first customer as a
	 * URL-encoded form, and on HTTP 200 the parsed body replaces objGCRedeemList. Each failure
	 * path sets sMessage to "Host is unresolved", which startDrawing reads to offer a retry.
	 */
	private void GetGCRedeem(){
		HttpPost request = new HttpPost(CommonFunctions.wsURL + "/" + METHOD_NAME);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();		
		params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
		params.add(new BasicNameValuePair("BusinessID", String.valueOf(CommonFunctions.gBusinessID)));	
		// Reads index 0, so a customer must already be in CheckoutActivity.objCustomer.
		params.add(new BasicNameValuePair("CustomerID", String.valueOf(CheckoutActivity.objCustomer.get(0).CustomerID)));	
		params.add(new BasicNameValuePair("Device", "Android"));
    	params.add(new BasicNameValuePair("SecurityCode", "U2VtYXBob3JlQDA5"));
		
		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e);
			return;
		}		
		
		HttpResponse response = null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			response = client.execute(request);
		} catch (ClientProtocolException e) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e);
			return;
		} catch (IOException e) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e);
			return;
		}
		
		try{
			int sCode = response.getStatusLine().getStatusCode();		
			
			if (sCode == HttpStatus.SC_OK) 
			{
				CheckoutGCRedeemParser objGCParser = new CheckoutGCRedeemParser(EntityUtils.toString(response.getEntity()));
				objGCRedeemList = objGCParser.GetGCRedeemList();		
			}else{
				sMessage = "Host is unresolved";
				// Thrown only to reach the catch below, which logs it; sMessage is already set by
				// then.
				throw new IOException("WS Call Failed-" + sCode + ": GCReedem -> GetGCRedeem()");
			}
		}catch(Exception e){
			CommonFunctions.DoCatchOperation(e);
		} finally {
			// Runs on success and on failure, so the client's connections are released either way.
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Same request pattern as GetGCRedeem, but it sends the typed number and leaves the reply text
	 * in sMessage for doAction.
	 */
	private void SearchGC(){
		// A reply without a string element leaves no earlier certificate behind.
		sMessage = "";
		HttpPost request = new HttpPost(CommonFunctions.wsURL + "/" + METHOD_NAME_SEARCH);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();		
		params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
		params.add(new BasicNameValuePair("BusinessID", String.valueOf(CommonFunctions.gBusinessID)));
		params.add(new BasicNameValuePair("GCNo", txtSearchGC.getText().toString()));
		params.add(new BasicNameValuePair("Device", "Android"));
		params.add(new BasicNameValuePair("SecurityCode", "U2VtYXBob3JlQDA5"));
		
		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e);
			return;
		}		
		
		HttpResponse response = null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			response = client.execute(request);
		} catch (ClientProtocolException e) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e);
			return;
		} catch (IOException e) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e);
			return;
		}
		
		try{
			int sCode = response.getStatusLine().getStatusCode();
			
			if(sCode == HttpStatus.SC_OK){
				XmlPullParser xmlpull = Xml.newPullParser();
				xmlpull.setInput(new StringReader(EntityUtils.toString(response.getEntity())));
	
				int eventCode = xmlpull.getEventType();
				
                // Walks pull events until the first start tag named string and takes its text; a
                // body of <string>123|45.50</string> leaves sMessage as 123|45.50.
                while(eventCode != XmlPullParser.END_DOCUMENT) {           
	                if ((eventCode == XmlPullParser.START_TAG)) {
	                	if("string".equals(xmlpull.getName())) {
				    		sMessage = xmlpull.nextText();
				    		break;                    	    		
	                	}
	                }  
	                eventCode = xmlpull.next();
                }
                
			}else{
				sMessage = "Host is unresolved";
				throw new IOException("WS Call Failed-" + sCode + ": GCRedeem -> SearchGC()");
			}
		}catch(Exception e){
			CommonFunctions.DoCatchOperation(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
	
	
	/**
	 * Runs on the UI thread after a search. A reply containing a pipe is read as id|balance;
	 * 123|45.50 adds a row with id 123, the typed number, and both amount and balance set to 45.5.
	 * Any other reply is shown as the warning text.
	 */
	private void doAction(){
		if(sMessage.length() > 1 && sMessage.contains("|")){
			CheckoutGCRedeem objGC = new CheckoutGCRedeem();
			
			// split takes a regular expression, so the pipe is escaped; a non-numeric part throws
			// NumberFormatException here.
			objGC.GiftCertificateID = Long.parseLong(sMessage.split("\\|")[0]);
			objGC.GiftCertificateNo = txtSearchGC.getText().toString();
			objGC.GiftCertificateAmt = objGC.CurrentBalance = Double.parseDouble(sMessage.split("\\|")[1]); 
    		
    		objGCRedeemList.add(objGC);
    		
    		// Ascending by CurrentBalance, so BindList fills the smallest balances first. A fresh
    		// load keeps the parser's order until a search sorts it.
    		Comparator<CheckoutGCRedeem> balanceComperator = new Comparator<CheckoutGCRedeem>() {

   			 public int compare(CheckoutGCRedeem object1, CheckoutGCRedeem object2) {
   				  return Double.compare(object1.CurrentBalance, object2.CurrentBalance);
   			 }
   		    };
   		    Collections.sort(objGCRedeemList, balanceComperator);
    		
    		txtSearchGC.setText("");
    		txtTemp.requestFocus();
    		
    		BindList();
		}else{
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setTitle("Warning..");
			alertbox.setMessage(sMessage);
			alertbox.setNeutralButton("OK", null);
			alertbox.show();
		}
	}
	
	/**
	 * Clears and rebuilds every row from objGCRedeemList. dUsedAmt starts at the amount due, and
	 * each row in turn takes the lesser of what remains and its own balance and is checked, until
	 * nothing remains. With 50 due and balances 20 and 40, the rows get 20.00 and 30.00; a third
	 * row would stay empty and unchecked.
	 */
	private void BindList() { 
		GCLayout.removeAllViews();
		
		double dUsedAmt = dAmtDue;
		
		for (int i = 0; i < objGCRedeemList.size(); i++) {
			final CheckoutGCRedeem objGCRedeem = objGCRedeemList.get(i);
			
			LinearLayout panel = new LinearLayout(this);
			// Each row panel gets GCLayout's id plus its list index. The search click handler
			// and SetGCRedeemData find rows by the same base and index, so the base and numbering
			// must stay the same in all three places.
			panel.setId(R.id.GCLayout+i);
			
			LayoutInflater li = LayoutInflater.from(this);
    		View view = li.inflate(R.layout.layout_gcredeem, null);    
    		view.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_listview));	    		   		
    		
    		final CheckBox chkGC = (CheckBox)view.findViewById(R.id.chkGC); 
    		TextView tvGCNo = (TextView) view.findViewById(R.id.tvGCNo);
    		TextView tvBalance = (TextView)view.findViewById(R.id.tvBalance);  
    		TextView tvGCID = (TextView)view.findViewById(R.id.tvGCID);
    		
    		final EditText txtGCUseAmt = (EditText)view.findViewById(R.id.txtGCUseAmt);    		
    		
    		// Same width fractions as the tablet header labels set in initLayout.
    		if(CommonFunctions.isTablet(getWindowManager())){
    			chkGC.setLayoutParams(new LinearLayout.LayoutParams(w/12,LinearLayout.LayoutParams.WRAP_CONTENT));
    			tvGCNo.setLayoutParams(new LinearLayout.LayoutParams(w/3,LinearLayout.LayoutParams.WRAP_CONTENT));
    			tvBalance.setLayoutParams(new LinearLayout.LayoutParams(w/4,LinearLayout.LayoutParams.WRAP_CONTENT));
    			
    			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w/4,LinearLayout.LayoutParams.WRAP_CONTENT);
    			params.setMargins(w/12, 0, 11, 0);
    			txtGCUseAmt.setLayoutParams(params);
    		}
    		
    		tvGCID.setText(String.valueOf(objGCRedeem.GiftCertificateID));
    		tvGCNo.setText(objGCRedeem.GiftCertificateNo);
    		tvBalance.setText(String.format("%.2f", objGCRedeem.CurrentBalance));
    		
    		if(dUsedAmt > 0){
    			if(dUsedAmt > objGCRedeem.CurrentBalance){
    				txtGCUseAmt.setText(String.format("%.2f", objGCRedeem.CurrentBalance));
    				dUsedAmt = dUsedAmt - objGCRedeem.CurrentBalance;
    			}else{
    				txtGCUseAmt.setText(String.format("%.2f", dUsedAmt));
    				// Always leaves 0, so later rows get no prefill.
    				dUsedAmt = dUsedAmt - dUsedAmt;
    			}
    				
				chkGC.setChecked(true);
    		}
    		
    		// When a checked amount field loses focus, a value above the balance is replaced by
    		// the balance; 30 against a balance of 25 becomes "25.0", which is not formatted to
    		// two places. Empty or non-numeric text counts as 0 and is left as it is.
    		txtGCUseAmt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus){
						if(chkGC.isChecked()){
							double dAmt = CommonFunctions.HasDoubleValue(txtGCUseAmt.getText().toString())?Double.parseDouble(txtGCUseAmt.getText().toString()):0D;
							if(dAmt > objGCRedeem.CurrentBalance){
								txtGCUseAmt.setText(String.valueOf(objGCRedeem.CurrentBalance));
							}
						}
					}					
				}
			});
    		
    		// Checking moves focus to the amount; unchecking clears it, so SetGCRedeemData skips
    		// the row.
    		chkGC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						txtGCUseAmt.requestFocus();
					}else{					
						txtGCUseAmt.setText("");
					}					
				}
			});
    		
    		// Tapping a row toggles its checkbox; setChecked also fires the listener above, which
    		// repeats the focus or the clear.
    		view.setOnClickListener(new View.OnClickListener() {

    			public void onClick(View v) {
    				if (chkGC.isChecked()) {
    					chkGC.setChecked(false);
    					txtGCUseAmt.setText("");
    				} else {
    					chkGC.setChecked(true);
    					txtGCUseAmt.requestFocus();
    				}
    			}
    		}); 
    		
    		panel.addView(view);
    		GCLayout.addView(panel);
		}
	}
	
	/**
	 * Any earlier request is stopped first, so only one worker and one set of timers are tracked.
	 * The worker posts startDrawing through mHandler; if it throws, stopThread runs on the worker.
	 */
	private synchronized void startGCRedeemThread() { 		
		if (getServerData != null) {
			stopThread();
		}

		mHandler = new Handler();
		showDialog(mDialogProgress);
		
		getServerData = new Thread() {
			public void run() {	
		        try {	    
	    			GetGCRedeem();	    			
		        	mHandler.post(startDrawing);
		        } 
		        catch (Exception e) {
		        	stopThread();
		         	CommonFunctions.DoCatchOperation(e);
		        }			
			}
		};
		
		getServerData.start();

		// After 65 seconds, if stopThread has not run and the spinner still shows, the spinner is
		// dismissed and a retry of the load is offered; ticks do nothing.
		objTimer = new CountDownTimer(65000, 1000) {
			public void onTick(long millisUntilFinished) {}

			public void onFinish() {				
				if (getServerData != null && dataLoadProgress.isShowing()) {
					dismissDialog(mDialogProgress);
					RetryDialog(getResources().getString(R.string.msg_connectivity), Events.customerEvent);
				}
			}
		}.start();
	}
	
	/**
	 * Same flow as startGCRedeemThread, but for the search, with its own timer and result
	 * runnable.
	 */
	private synchronized void startSearchGCThread() { 		
		 if(getServerData!=null){
	    		stopThread();
	    }
	    	
	    mHandler = new Handler();
	    showDialog(mDialogProgress);
	    
	    getServerData = new Thread(){  
	         public void run() { 
	        	 try {	    
		    			SearchGC();	    			
			        	mHandler.post(startDrawing_SearchGC);
			        } 
			        catch (Exception e) {
			        	stopThread();
			         	CommonFunctions.DoCatchOperation(e);
			        }	         
	         }
	     };
	     
	     getServerData.start();

	     objTimerSearch = new CountDownTimer(65000, 1000) {

	    	 public void onTick(long millisUntilFinished) {            }

	     public void onFinish() { 
	    	 if(getServerData != null && dataLoadProgress.isShowing()){
	    		 dismissDialog(mDialogProgress);
	    		 RetryDialog(getResources().getString(R.string.msg_connectivity),Events.searchGCEvent);
	    	 }            	
	     }
	     };
	     objTimerSearch.start();
	}
	
	/**
	 * Runs on the UI thread after a load: a failure message is cleared and a retry offered;
	 * otherwise the rows are drawn and the request state is torn down.
	 */
	private Runnable startDrawing = new Runnable() {
		public void run() {	
			if(sMessage.contains("Host is unresolved")){
				sMessage = "";
				RetryDialog(getResources().getString(R.string.msg_connectivity), Events.customerEvent);
			}else{
				BindList();
				stopThread();
			}
		}
	};
	
	/**
	 * Search counterpart of startDrawing; on success it hands the reply to doAction before tearing
	 * down.
	 */
	private Runnable startDrawing_SearchGC = new Runnable() {
		public void run() {
			if(sMessage.contains("Host is unresolved")){
				sMessage = "";
				RetryDialog(getResources().getString(R.string.msg_connectivity), Events.searchGCEvent);
			}else{
				doAction();
				stopThread();
			}				
		}
	};
	
	Boolean[] isChecked = new Boolean[0];

	
	/**
	 * Does nothing unless a worker is tracked. Otherwise it dismisses the spinner if shown,
	 * cancels both timers and drops the thread and handler references, so the timeout checks see
	 * no request. The thread object is only dereferenced, not interrupted, and exceptions are
	 * logged.
	 */
	private synchronized void stopThread() { 
		try {
			if (getServerData != null) {			
				if (dataLoadProgress != null && dataLoadProgress.isShowing()) {
					dismissDialog(mDialogProgress);
				}

				if (objTimer != null) {
					objTimer.cancel();
					objTimer = null;
				}
				
				if (objTimerSearch != null) {
					objTimerSearch.cancel();
					objTimerSearch = null;
				}

				getServerData = null;
				mHandler = null;
			}
		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
		}
	}
	
 	@Override
  	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
 
    	switch(id) {
    			case mDialogProgress: {
					dataLoadProgress = new ProgressDialog(this);
					dataLoadProgress.setMessage("Loading...");
					dataLoadProgress.setIndeterminate(true);
					dataLoadProgress.setCancelable(false);
					dataLoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);					
					dialog = dataLoadProgress;
    			}break;
	 
    			default:
    				dialog = null;
    				break;
    	}
		return dialog;
 	}
 	
 	@Override
    public void onStart() {
    	super.onStart();
    }

	@Override
	protected void restoreStateFromFreeze() {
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
    	// Tears down the request state only while a request is still showing progress as the
    	// screen closes; one left behind by a stop still shows its result on return.
    	if(dataLoadProgress != null && dataLoadProgress.isShowing()){
    		stopThread();
    	}    	
    	super.onDestroy();
    }
}
