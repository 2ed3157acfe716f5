/*
 * Shows one customer's notes in a list that can be narrowed to one note type with four tab
 * buttons, and opens CustNotesAdd to add or edit a note. ExecuteEvent checks the network, then
 * startNoteThread shows a progress dialog and runs GetNotesData on a worker thread. GetNotesData
 * posts a form to the web service, parses the reply into objNoteList and filters it into
 * objNoteListLocal by the static iNoteType. The startDrawing runnable is then posted to the main
 * thread, where it binds the list and calls stopThread. Tab clicks re-filter the cached list
 * through filterNoteThread without refetching. Failures are signalled only through the sMessage
 * text, which BindList turns into a retry dialog; a 65-second timer offers the same retry.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evmerex.beans.CustomerNotes;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;
import com.evmerex.parsers.CustomerNoteParser;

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

public class CustNotesList extends CommonActivity{
	/**
	 * Full parsed list from the latest successful fetch, written on the worker thread; it stays
	 * null until a fetch succeeds, and a failed fetch leaves the previous list in place.
	 */
	List<CustomerNotes> objNoteList;
	/**
	 * Static, so it outlives this activity instance: reopening the screen starts on the last
	 * chosen tab, and onActivityResult may overwrite it with the add screen's result.
	 */
	public static int iNoteType = CommonFunctions.NoteType.All;
	Button btnAllNotes, btnGeneral, btnAllergy, btnFormula;
	/**
	 * Request code shared by the new-note and edit-note launches; onActivityResult refreshes only
	 * for this code.
	 */
	private final int NOTE_LIST = 1;
	private static final String METHOD_NAME = "GetCustomerNotes";
	/**
	 * Dialog id passed to showDialog and dismissDialog and matched in onCreateDialog.
	 */
	private final int mDialogProgress = 1;
	/**
	 * Created on the main thread just before each worker starts, so runnables posted through it
	 * run on the UI thread; stopThread sets it to null.
	 */
	private Handler mHandler;
	/**
	 * The worker currently registered; null means none. startNoteThread's worker compares itself
	 * to this field to tell whether a newer load has replaced it.
	 */
	Thread getServerData;
	/**
	 * Set by onCreateDialog the first time mDialogProgress is shown, so it is null before any load
	 * has started.
	 */
	ProgressDialog dataLoadProgress; 
	/**
	 * The text "Host is unresolved" marks a failed fetch; GetNotesData sets it on network,
	 * encoding and status failures, and BindList clears it when it shows the retry dialog.
	 */
	private String sMessage = "";//Error msg
	/**
	 * Starts empty, so a bind before any fetch gives the "not found" alert instead of a crash.
	 */
	List<CustomerNotes> objNoteListLocal = new ArrayList<CustomerNotes>();
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.cust_notesview);
			// Views and listeners must exist before ExecuteEvent, because the bind that follows
			// the fetch looks up the list view by id.
			initLayout();
			ExecuteEvent();
        }// onCreate closed
		
		
		
		private void initLayout(){
			SetActivityTitle(getString(R.string.title_noteslist));
			SetActivityIcon();
			
			Button btnNewNote = (Button)findViewById(R.id.btnNewNote);
			btnNewNote.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a rights value of 2 may add notes; any other value shows a warning and
					// launches nothing.
					if (CommonFunctions.gCustomerRights != 2)
			        {
			            AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
			            alertbox.setTitle("Warning..");
			            alertbox.setMessage(getResources().getString(R.string.msg_norights));
			            alertbox.setNeutralButton("OK", null);
			            alertbox.show();
			        }else{
 			            // Clearing the note id and object separates this launch from the edit
 			            // launch in BindList, which fills both from the tapped note.
 			            CustNotesAdd.lNoteID = 0;
			            CustNotesAdd.objCustNote = null;
			            // On the All tab a new note defaults to General; on the Allergy tab it
			            // defaults to Allergy.
			            CustNotesAdd.iNoteType = iNoteType==CommonFunctions.NoteType.All ? CommonFunctions.NoteType.General : iNoteType;
			            Bundle bundle = new Bundle();
 			            // The bundle carries the current tab, not the defaulted type above, so
 			            // from the All tab it holds All.
 			            bundle.putInt("notetype", iNoteType);
 			            Intent noteAddScreen = new Intent(getBaseContext(), CustNotesAdd.class);
			            noteAddScreen.putExtras(bundle);
 			            startActivityForResult(noteAddScreen, NOTE_LIST);
			        }// if closed
				}//click ended
			});
			
			btnAllNotes = (Button)findViewById(R.id.btnAllNotes);
			btnGeneral = (Button)findViewById(R.id.btnGeneral);
			btnAllergy = (Button)findViewById(R.id.btnAllergy);
			btnFormula = (Button)findViewById(R.id.btnFormula);
			
			// This highlights the tab that matches the static iNoteType, which may not be All on
			// entry.
			btnAllNotes.setBackgroundDrawable(getResources().getDrawable(iNoteType==CommonFunctions.NoteType.All ? R.drawable.darkbrown_button : R.drawable.orange_button));
			btnGeneral.setBackgroundDrawable(getResources().getDrawable(iNoteType==CommonFunctions.NoteType.General ? R.drawable.darkbrown_button : R.drawable.orange_button));
			btnAllergy.setBackgroundDrawable(getResources().getDrawable(iNoteType==CommonFunctions.NoteType.Allergy ? R.drawable.darkbrown_button : R.drawable.orange_button));
			btnFormula.setBackgroundDrawable(getResources().getDrawable(iNoteType==CommonFunctions.NoteType.Formula ? R.drawable.darkbrown_button : R.drawable.orange_button));
			
			btnAllNotes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnAllNotes.setBackgroundDrawable(getResources().getDrawable(R.drawable.darkbrown_button));
					btnGeneral.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_button));
					btnAllergy.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_button));
					btnFormula.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_button));
					// The type must be set before filterNoteThread, whose worker reads it in
					// FilterNotesData.
					iNoteType = CommonFunctions.NoteType.All;
					filterNoteThread();
				}//Click Ended
			});
			
			btnGeneral.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnAllNotes.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_button));
					btnGeneral.setBackgroundDrawable(getResources().getDrawable(R.drawable.darkbrown_button));
					btnAllergy.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_button));
					btnFormula.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_button));
					iNoteType = CommonFunctions.NoteType.General;
					filterNoteThread();
				}//Click Ended
			});
			
			btnAllergy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnAllNotes.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_button));
					btnGeneral.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_button));
					btnAllergy.setBackgroundDrawable(getResources().getDrawable(R.drawable.darkbrown_button));
					btnFormula.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_button));
					iNoteType = CommonFunctions.NoteType.Allergy;
					filterNoteThread();
				}//Click Ended
			});
			
			btnFormula.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnAllNotes.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_button));
					btnGeneral.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_button));
					btnAllergy.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_button));
					btnFormula.setBackgroundDrawable(getResources().getDrawable(R.drawable.darkbrown_button));
					iNoteType = CommonFunctions.NoteType.Formula;
					filterNoteThread();
				}//Click Ended
			});
		}//initLayout Closed
		
		
		/**
		 * When checkNetworkRechability returns false no worker starts; the retry dialog's Retry
		 * button comes back here.
		 */
		private void ExecuteEvent() {
			if(checkNetworkRechability()){
				startNoteThread();
			}else{
				RetryDialog(getResources().getString(R.string.msg_connection));
			}
		}
		
		
		private void RetryDialog(String sMsg){
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setTitle("Warning..");
			alertbox.setMessage(sMsg);
			alertbox.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ExecuteEvent();
					return;
				}//click Ended
			});
			
			alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cancel logs out and goes to the login screen, with FLAG_ACTIVITY_CLEAR_TOP
					// removing the activities above it if it is already in the task.
					CollectionList.DoLogout(getBaseContext());
					Intent lIntent = new Intent(getBaseContext(), LoginActivity.class);
					lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(lIntent);
				}//click Ended
			});
			alertbox.show();
		}//RetryDialog Closed

		
		
		/**
		 * Runs on the worker thread, since execute blocks. Early returns leave both note lists
		 * untouched, so the bind that follows shows the retry dialog driven by sMessage.
		 */
		private void GetNotesData()
		{
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost request = new HttpPost(CommonFunctions.wsURL + "/" + METHOD_NAME);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
			params.add(new BasicNameValuePair("BusinessID", String.valueOf(CommonFunctions.gBusinessID)));
			params.add(new BasicNameValuePair("CustomerID", String.valueOf(CustomerDetailActivity.lCustomerID)));
			// The request always sends 0 for NoteType; splitting by tab happens locally in
			// FilterNotesData.
			params.add(new BasicNameValuePair("NoteType", String.valueOf(0)));
		 	params.add(new BasicNameValuePair("Device", "Android"));
			params.add(new BasicNameValuePair("SecurityCode", "SECURITY_CODE_PLACEHOLDER"));
			
			try {
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				sMessage = "Host is unresolved";
				CommonFunctions.DoCatchOperation(e1); 
				return;
			}
			
			HttpResponse httpResponse;
			try {
				httpResponse = httpClient.execute(request);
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
				// A non-200 status sets the failure marker and then throws, so it is logged
				// through the same catch as a parse error.
				if(sCode == HttpStatus.SC_OK)
				{
					String responseStr = EntityUtils.toString(httpResponse.getEntity());
					//Parse Response here
					CustomerNoteParser objNoteParser = new CustomerNoteParser(responseStr);
					objNoteList = objNoteParser.GetCustomerNotesList();
					//Filter Data
					FilterNotesData();
				}else{
					sMessage = "Host is unresolved";
					throw new IOException("WS Call Failed-" +sCode + ": CustNotesList -> GetNotesData()");
				}	
			} catch (Exception e) {
				// A parser exception lands here with sMessage unchanged, so BindList then shows
				// the lists as they stood and no retry dialog.
				CommonFunctions.DoCatchOperation(e); 
			} finally {
				// Releases the client's connections once a response has been received, whether
				// reading it succeeded or not.
				httpClient.getConnectionManager().shutdown();
			}
		}//GetNotesData Ended
		
		
		//filter notes data
		private void FilterNotesData(){
			// This expects objNoteList from an earlier successful fetch. For All the shared
			// list itself is used, not a copy; other types get a fresh list holding only matching
			// notes.
			if(iNoteType==CommonFunctions.NoteType.All){
				//All Notes
				objNoteListLocal = objNoteList;
			}else{
				// Example: notes typed General, Allergy, General with the Allergy tab chosen leave
				// one note here.
				objNoteListLocal = new ArrayList<CustomerNotes>();
				// A tab chosen after a failed fetch has no notes to pick from.
				for(int i=0; objNoteList != null && i<objNoteList.size(); i++){
					CustomerNotes objNote = objNoteList.get(i);
					if(objNote.NoteType==iNoteType){
						objNoteListLocal.add(objNote);
					}
				}//for closed
			}//if closed
		}//FilterNotesData Closed
		
		
		
		private void BindList(){
			// The marker is cleared before the dialog is shown, so a later bind is not read as a
			// failure again.
			if(sMessage.contains("Host is unresolved"))
			{
				sMessage = "";
				RetryDialog(getResources().getString(R.string.msg_connectivity));
			}else{
				//Bind Data to List
				ListView lstNotes = (ListView)findViewById(R.id.lstNotes);
				// Null is possible on the All tab when no fetch has succeeded, since the local
				// list then aliases the null full list; empty and null both give the alert.
				if(objNoteListLocal != null && !objNoteListLocal.isEmpty()){
					// Each note becomes a map whose four keys line up, position for position, with
					// the four TextView ids given to the adapter.
					List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			    	for(CustomerNotes objNote : objNoteListLocal){
			    		Map<String, String> map = new HashMap<String, String>();
			            map.put("date", objNote.DateAdded);
			            map.put("addedby", objNote.FullName);
			            map.put("notetype", objNote.NoteTypeName);
			            map.put("note", objNote.NoteDesc);
			            list.add(map);
			        }//for closed
		    		
			    	SimpleAdapter adapter = new SimpleAdapter(this, list, 
			                R.layout.layout_custnotes, 
			                new String[] {"date", "addedby", "notetype", "note"}, 
			                new int[] {R.id.tvDate, R.id.tvAddedBy, R.id.tvNoteType, R.id.tvNoteDesc}
			        );
			        lstNotes.setAdapter(adapter);
			    	lstNotes.setFastScrollEnabled(true);
			        lstNotes.setOnItemClickListener(new AdapterView.OnItemClickListener()
			    	{
			    		@Override
						public void onItemClick(AdapterView<?> parentView,
								View childView, int position, long id) {
			    			// The row position indexes objNoteListLocal directly, because the
			    			// adapter rows were built from it in the same order.
			    			CustNotesAdd.objCustNote = objNoteListLocal.get(position);
			    			CustNotesAdd.lNoteID = CustNotesAdd.objCustNote.NoteId;
			    			// CustNotesAdd gets the tapped note's own type, while the bundle still
			    			// carries the current tab.
			    			CustNotesAdd.iNoteType = CustNotesAdd.objCustNote.NoteType;
			    			Bundle bundle = new Bundle();
 				            bundle.putInt("notetype", iNoteType);
				            Intent noteAddScreen = new Intent(CustNotesList.this, CustNotesAdd.class);
				            noteAddScreen.putExtras(bundle);
				            startActivityForResult(noteAddScreen, NOTE_LIST);
						}	//OnItemClick Ended
			    	});//Adapter
				}else{
					lstNotes.setAdapter(null);
					AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		            alertbox.setTitle("Warning..");
		            alertbox.setMessage(getResources().getString(R.string.msg_noteNotFound));
		            alertbox.setNeutralButton("OK", null);
		            alertbox.show();
				}//if closed
			}//if closed
		}//BindList Ended
		
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent rIntent) {
			// Only RESULT_OK for NOTE_LIST refreshes; a cancelled add or edit leaves the list as
			// it was.
			if (requestCode == NOTE_LIST) {
				if (resultCode == RESULT_OK) {
					// If the result has extras, its "notetype" becomes the current tab;
					// Bundle.getInt gives 0 when the key is absent.
					Bundle args = rIntent.getExtras();
					if (args != null) 
						iNoteType = args.getInt("notetype");
					btnAllNotes.setBackgroundDrawable(getResources().getDrawable(iNoteType==CommonFunctions.NoteType.All ? R.drawable.darkbrown_button : R.drawable.orange_button));
					btnGeneral.setBackgroundDrawable(getResources().getDrawable(iNoteType==CommonFunctions.NoteType.General ? R.drawable.darkbrown_button : R.drawable.orange_button));
					btnAllergy.setBackgroundDrawable(getResources().getDrawable(iNoteType==CommonFunctions.NoteType.Allergy ? R.drawable.darkbrown_button : R.drawable.orange_button));
					btnFormula.setBackgroundDrawable(getResources().getDrawable(iNoteType==CommonFunctions.NoteType.Formula ? R.drawable.darkbrown_button : R.drawable.orange_button));
					// A full refetch, not a local filter, so the note just saved appears in the
					// list.
					ExecuteEvent();
				}//if closed
			}//if closed
		}//onActivityResult Closed
		
		
		
		//Binds the list on the UI thread, then stops the worker
		private final Runnable startDrawing = new Runnable()
		{
			public void run()
			{
				BindList();
				// Clearing getServerData here also makes the pending timeout find nothing to do.
				stopThread();
			}
		};//Runnable thread ended
	
		
		private synchronized void startNoteThread(){
			// stopThread only dismisses the dialog and drops the references, so any earlier worker
			// keeps running, but posts nothing once it is no longer getServerData.
			if(getServerData != null){
                stopThread();
            }//if closed
            
			// Building the Handler on the main thread ties it to the main looper, so startDrawing
			// runs where views may be touched.
			mHandler = new Handler();
			// The first showDialog for this id calls onCreateDialog, which sets dataLoadProgress.
			showDialog(mDialogProgress);
			
			getServerData = new Thread() {   
				public void run() {
					try {
						GetNotesData();
						// This posts even when GetNotesData failed, because it catches its own
						// errors; BindList then reads sMessage to decide between the retry dialog
						// and the list. A fetch that a retry has replaced posts nothing.
						if (getServerData == this)
							mHandler.post(startDrawing);
					} catch (Exception e) {
						stopThread();
						CommonFunctions.DoCatchOperation(e); 
					} //try closed
                }//Run Ended
            };
            getServerData.start();
            
            // Each call starts its own 65-second timer and none is cancelled; ticks are ignored.
            // If the fetch binds after 3 seconds, stopThread has cleared getServerData and the
            // timer does nothing at 65 seconds.
            new CountDownTimer(65000L, 1000L) {
            	public void onTick(long millisUntilFinished) {
            		//N/A
            	}//onTick Ended
				public void onFinish() {
					// Acts only while a worker is registered and the dialog still shows; the
					// worker is not stopped here.
					if(getServerData != null && dataLoadProgress.isShowing()){
						dismissDialog(mDialogProgress);
						RetryDialog(getResources().getString(R.string.msg_connectivity));
					}//if closed
				}//onFinish Ended
            }.start();//TimeOut Call
		}//startNoteThread Ended
		
		
		
		/**
		 * Same dialog and handler pattern as startNoteThread, but it makes no network call and
		 * sets no timeout; it filters whatever objNoteList holds.
		 */
		private synchronized void filterNoteThread(){
			if(getServerData != null){
                stopThread();
            }//if closed
            
			mHandler = new Handler();
			showDialog(mDialogProgress);
			
			getServerData = new Thread() {   
				public void run() {
					try {
						FilterNotesData();
						// This posts with no identity check, so every filter that starts also
						// binds when it finishes.
						mHandler.post(startDrawing);
					} catch (Exception e) {
						stopThread();
						CommonFunctions.DoCatchOperation(e); 
					} //try closed
                }//Run Ended
            };
            getServerData.start();
		}//filterNoteThread Ended
	
		
		
	 /**
	  * Synchronized on the activity, like both start methods. It does not interrupt the worker; it
	  * only dismisses the dialog and drops the references, and does nothing when no worker is
	  * registered.
	  */
	 private synchronized void stopThread()
     {
		 try
         {
			 if(getServerData != null) 
			 {
				 if(dataLoadProgress != null && dataLoadProgress.isShowing()){
					 // Dismissed through the activity's managed-dialog call, matching the
					 // showDialog that opened it.
					 dismissDialog(mDialogProgress);
				 }//if closed
				 getServerData = null;
                 mHandler = null;
			 }//if closed
         }//try closed
         catch(Exception ex)
         {
        	 CommonFunctions.DoCatchOperation(ex); 
         }//try closed
     }//stopThread Ended
	 
	 
	 
	 /**
	  * Called by showDialog the first time an id is shown; the activity keeps the returned dialog
	  * for later showDialog calls. Unknown ids get null.
	  */
	 @Override
	 protected Dialog onCreateDialog(int id)
		{
		 Dialog dialog;
		 switch (id) {
			case mDialogProgress:
				dataLoadProgress = new ProgressDialog(this);
				dataLoadProgress.setMessage("Loading...");
				dataLoadProgress.setIndeterminate(true);
				// Not cancelable, so the dialog closes only through stopThread or the timeout.
				dataLoadProgress.setCancelable(false);
				dataLoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog =  dataLoadProgress;
				break;

			default:
				dialog = null;
				break;
		 }//switch closed
		 
		 return dialog;
	 }//onCreateDialog Ended
	 
	
	@Override
	public void onStart() 
	{
		  super.onStart();
	}   
	
		
	@Override
	public void onResume() {
		super.onResume();  
	}
	
	
	@Override
	public void onStop()
	{		
		super.onStop();		        
	}//onStop Ended
		
	@Override
	public void onDestroy() {
		// A load that is still running when the screen closes has its dialog dismissed and its
		// references dropped; one left behind by a stop still binds for the return.
		if(dataLoadProgress != null && dataLoadProgress.isShowing()){
			stopThread();
		}
		super.onDestroy();
	}//onDestroy Ended
	
	
	@Override
	protected void restoreStateFromFreeze() {
	}//restoreStateFromFreeze Ended
	
}//Main Class Ended
