/*
 * Lets the user walk down a tree of services fetched from the web service and returns the leaf
 * they pick. Each load runs getServiceData on a worker thread behind a progress dialog, then posts
 * startDrawing to the main thread, which binds the list and clears the thread state. A row with
 * children stores its ID in lServiceID and loads again; a leaf goes back to the caller as the
 * serialized "servicelist" extra. Failures leave a marker in sMessage that setListData turns into
 * a retry dialog, and a 65-second timer also offers a retry while a load is still pending.
 */
package com.evmerex.common;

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
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evmerex.beans.ServiceList;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;
import com.evmerex.parsers.ServiceListParser;

import java.io.IOException;
import java.io.Serializable;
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

public class ServiceSelectionActivity extends CommonActivity {
	private ListView lstViewServices;
	ProgressDialog dataLoadProgress;
	/** Thread fetching the service list from the server */
	Thread getServerData;
	/**
	 * Created on the thread that starts a load, here the main thread, so the runnable the worker
	 * posts runs on the UI thread.
	 */
	private Handler mHandler;
	private List<ServiceList> objServiceList;
	private static final String METHOD_NAME_SERVICE_LIST = "GetServiceList";
	/**
	 * Dialog id passed to showDialog and dismissDialog and matched in onCreateDialog.
	 */
	private final int mDialogProgress = 1;	
	public static long lBusinessID = 0;
	/**
	 * Static and read each time a request is built, so it must be set before a load starts.
	 */
	public static long lCalendarID = 0;
	/**
	 * Carries the failure marker from the worker to setListData; it is reset only when that marker
	 * is seen.
	 */
	private String sMessage = "";
	/**
	 * Sent as the ServiceID parameter: 0 on the first load, then the ID of the row whose children
	 * are wanted.
	 */
	private long lServiceID = 0;
	
	@Override 
    public void onCreate(Bundle icicle) {         
         super.onCreate(icicle);         
         setContentView(R.layout.appchangestatus);         
         initLayout();   
         ExecuteEvent();
	}
	
	private void initLayout(){
		SetActivityTitle(getString(R.string.title_servicelist));    
		SetActivityIcon();
	}
	
	/**
	 * Checks reachability before any request. Without a connection the retry dialog appears, and
	 * its Retry button calls back here, so the check repeats until it passes or the user cancels.
	 */
	private void ExecuteEvent()
	{
		if(checkNetworkRechability())
         {
     		startServiceThread();
         }
         else
         {
        	 RetryDialog(getResources().getString(R.string.msg_connection));
         }
	}
	
	private void RetryDialog(String sMsg)
	{
		AlertDialog.Builder  alertbox = new AlertDialog.Builder(ServiceSelectionActivity.this);
    	alertbox.setTitle("Warning..");
    	alertbox.setMessage(sMsg);
    	alertbox.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ExecuteEvent();
			}
		});
    	alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel logs out and opens the login screen with FLAG_ACTIVITY_CLEAR_TOP, so
				// activities above an existing login instance in the task are removed.
				CollectionList.DoLogout(getBaseContext());
				Intent lIntent = new Intent(getBaseContext(), LoginActivity.class);
				lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(lIntent);
			}
		});
    	alertbox.show();
	}

	/**
	 * Runs on the main thread through startDrawing after each load.
	 */
	private void setListData() {	   
	    if(sMessage.contains("Host is unresolved"))
		{
			// Clearing the marker first lets the next load start without a stale failure.
			sMessage = "";
			RetryDialog(getResources().getString(R.string.msg_connectivity));						
		}
		else
		{
		   lstViewServices = (ListView) findViewById(R.id.lstChangeStatus);
		   // A null or empty result just empties the list, with no message.
		   if(objServiceList != null && !objServiceList.isEmpty())
		   {			           
				List<Map<String, String>> listStatus = new ArrayList<Map<String,String>>();
		    	Map<String, String> map;
				for (ServiceList srList : objServiceList) {
					map = new HashMap<String, String>();   
					map.put("serviceName", srList.getStrServiceTitle());
					
					// Rows with children get the up arrow and leaves the spacer, bound to
					// imgSelected.
					map.put("marked", String.valueOf(srList.getIntChildServiceCount() != 0?R.drawable.up:R.drawable.spacer));
					
					listStatus.add(map);
				}

				
				SimpleAdapter adapter = new SimpleAdapter(ServiceSelectionActivity.this, listStatus,
								R.layout.layout_marked, new String[] { "serviceName", "marked" }, new int[] { R.id.txtview, R.id.imgSelected });						
				lstViewServices.setAdapter(adapter);
				lstViewServices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parentView , View childView, int position, long id) {
						// A parent row triggers a new load with its ID, and the list is then
						// replaced by that row's children. Any other row is returned as the final
						// choice.
						if(objServiceList.get(position).getIntChildServiceCount() > 0)
						{
							lServiceID = objServiceList.get(position).getLngServiceListID();
							startServiceThread();
						}
						else
						{
							Bundle bundle = new Bundle(); 
							// The cast needs ServiceList to implement Serializable, or a
							// ClassCastException is thrown here.
							bundle.putSerializable("servicelist", (Serializable) objServiceList.get(position));
							Intent mIntent = new Intent();
							mIntent.putExtras(bundle);					
							setResult(RESULT_OK, mIntent);					
							finish();
						}
					}
				});
		   }else{			
			   lstViewServices.setAdapter(null);				
	       }           
		}
		
	}
	
	protected void getServiceData()
	{
		// The method name is appended to the shared base URL, and the parameters are posted as a
		// UTF-8 form body.
		HttpPost httppost = new HttpPost(CommonFunctions.wsURL + "/" + METHOD_NAME_SERVICE_LIST);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		  
		params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));		
		params.add(new BasicNameValuePair("BusinessID", String.valueOf(CommonFunctions.gBusinessID)));	
		params.add(new BasicNameValuePair("CalendarID", String.valueOf(lCalendarID)));	
		params.add(new BasicNameValuePair("ServiceID", String.valueOf(lServiceID)));	
		params.add(new BasicNameValuePair("IsForCalConfiguration", "false"));
		params.add(new BasicNameValuePair("Device", "Android"));
		params.add(new BasicNameValuePair("SecurityCode", "YOUR_SECURITY_CODE"));			
	
		try 
	    { 
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
	    }
	    catch (UnsupportedEncodingException e1)
	    {
	    	// Every failure before parsing sets the same marker string, which is what setListData
	    	// looks for.
	    	sMessage = "Host is unresolved";
	    	CommonFunctions.DoCatchOperation(e1);
	    	return;
	    }
		
		HttpResponse response = null;  
		DefaultHttpClient client = new DefaultHttpClient();
		try 
		{ 
			response = client.execute(httppost);
		}
		catch (ClientProtocolException e1) 
		{
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		}
		catch (IOException e1){
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		}
		
		try 
		{  
			// A status other than 200 sets the marker and throws, so the catch reports it and the
			// finally still shuts down the client.
			int sCode = response.getStatusLine().getStatusCode();
			if(sCode != HttpStatus.SC_OK)
			{
				sMessage = "Host is unresolved";
				throw new IOException("WS Call Failed-" + sCode + ": ServiceSelectionActivity -> getServiceData()");
			}
			
			// The whole response body is read into a string and parsed into the list that
			// setListData binds.
			ServiceListParser sParser = new ServiceListParser(EntityUtils.toString(response.getEntity()));		
			objServiceList = sParser.parse();	
			
		}
		catch(Exception e){
			CommonFunctions.DoCatchOperation(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Synchronized together with stopThread. Calling stopThread clears an earlier load's
	 * references and dialog but does not interrupt its thread.
	 */
	private synchronized void startServiceThread() {
    	if(getServerData != null)
		      stopThread();
		    // Load the service list in a background thread
		    mHandler = new Handler();
		    showDialog(mDialogProgress);
		    getServerData = new Thread() {
		            @Override
		            public void run() {
		            	 try {
		                     getServiceData();
		                     // If stopThread has already cleared mHandler, this post throws. The
		                     // catch then runs stopThread again, which finds no thread and does
		                     // nothing.
		                     mHandler.post(startDrawing);
		                 }
	                  catch (Exception e) {
	                	  stopThread();
	                	  CommonFunctions.DoCatchOperation(e);
		              }		                 
		            }
		        };
		       getServerData.start();
		       // The timer keeps this load's thread so it acts only if no newer load replaced it
		       // and it has not finished. For example, a load that ends after 3 s sets
		       // getServerData to null, so at 65 s the comparison fails and nothing happens.
		       final Thread thisLoad = getServerData;
		       /* Offer a retry if this web service call has not finished within 65 sec. */
		       new CountDownTimer(65000, 1000) {

			     public void onTick(long millisUntilFinished) {
			     }

			     public void onFinish() {
			         if(getServerData == thisLoad)
			         {
			        	 // dataLoadProgress is the dialog built in onCreateDialog, which
			        	 // showDialog above has already created.
			        	 if(dataLoadProgress.isShowing())
			        	 {
			        		 ServiceSelectionActivity.this.dismissDialog(mDialogProgress);
			        		 RetryDialog(getResources().getString(R.string.msg_connectivity));
			        	 }
			         }
			     }
		      }.start();
	}
	/**
	 * Binds the fetched list first, then dismisses the progress dialog and clears the thread and
	 * handler fields.
	 */
	private Runnable startDrawing = new Runnable() {
        public void run() {
        	setListData();	            	
        	stopThread();
        }
	};
	/**
	 * Only dismisses a visible progress dialog and drops the references; a running worker keeps
	 * going.
	 */
	private synchronized void stopThread(){
		   try{
			   if(getServerData != null)
			    {
				   if(dataLoadProgress != null && dataLoadProgress.isShowing()) 
			    		   dismissDialog(mDialogProgress);
				   getServerData = null;
				   mHandler = null;	
			    }
		   }
		   catch(Exception e){
			   CommonFunctions.DoCatchOperation(e);
		   }
		   
		}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {
	    case mDialogProgress:
		    dataLoadProgress = new ProgressDialog(this);
		    dataLoadProgress.setMessage("Loading...");
		    dataLoadProgress.setIndeterminate(true);
		    // Because the dialog cannot be cancelled, only stopThread or the timeout can close it.
		    dataLoadProgress.setCancelable(false);
		    dataLoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    dialog = dataLoadProgress;
		    break;
	    default:
	        dialog = null;
	    }
	    return dialog;
	}

	@Override
	protected void restoreStateFromFreeze() {
		
	}
	
	@Override
    public void onStart() {         
         super.onStart();         
    }
	
	
	
	@Override
    public void onStop() {
         super.onStop();         
    }
	
	@Override
    public void onDestroy() {         
		// Closing mid-load dismisses the progress dialog and drops the thread reference; a load
		// left behind by a stop still binds the list for the return.
		if(dataLoadProgress != null && dataLoadProgress.isShowing())
			stopThread();
         super.onDestroy();         
    }
	
	@Override
	protected void onPause() {
	    super.onPause();    
	}
}
