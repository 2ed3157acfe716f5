/*
 * Base class for the app's screens. On creation it fixes portrait orientation and keyboard
 * behaviour, loads Prefs, and sends the user to LoginActivity when no user ID is set. It also
 * installs a process-wide handler that reports any uncaught exception through ACRA, logs out and
 * exits. It builds the shared options menu, whose items open the calendar, requests, customers or
 * checkout screens, import contacts, or log out. Importing runs CollectionList.ImportCustomers on
 * a worker thread behind a progress dialog; the result is posted back through mHandler, which
 * either offers a retry or opens ImportSummary.
 */
package pl.alsavia.vetch.ancal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.evmerex.checkout.CheckoutActivity;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.common.ImportSummary;
import com.evmerex.customer.CustomerListActivity;
import com.evmerex.login.BaseActivity;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;
import com.evmerex.requests.PendingAppointmentsActivity;

import java.util.ArrayList;

import org.acra.ErrorReporter;

//common activity for all activities in application
public abstract class CommonActivity extends BaseActivity 
{	
	/**
	 * Created in onCreate, so subclasses can use it only after calling super.onCreate.
	 */
	public Prefs prefs = null;
	ProgressDialog dataLoadProgress;
	/**
	 * Dialog id passed to showDialog and dismissDialog and matched in onCreateDialog.
	 */
	private final int mDialogProgress = 1;
	/**
	 * Written by the import thread and read on the main thread by startImportDrawing.
	 */
	String sMessage = "";
	/**
	 * Non-null while an import is tracked; startImportThread checks it and stopImportThread clears
	 * it.
	 */
	Thread getServerData;

	//On creating activity - overrided method
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		
		// requestFeature must run before any content view is set, so it comes right after
		// super.onCreate and before subclasses set their layout.
		getWindow().requestFeature(Window.FEATURE_LEFT_ICON); 
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	    
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// This call replaces the whole soft-input mode set on the line before, so the mode in
		// effect is ALWAYS_HIDDEN alone.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		prefs = new Prefs(this);
				
		// A user ID of 0 means no one is logged in; the login screen is started, but this onCreate
		// still runs to the end.
		if(CommonFunctions.gLoggedInUserID == 0)
		{
			Intent lIntent = new Intent(getBaseContext(), LoginActivity.class);
			lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(lIntent);
		}

		// The handler covers every thread in the process and is set again by each screen built on
		// this class.
		Thread.setDefaultUncaughtExceptionHandler(onBlooey);		
	}
	
	//Uncaught exception handler for handling error in activity
	private Thread.UncaughtExceptionHandler onBlooey = new Thread.UncaughtExceptionHandler()  
    { 
		@Override
		public void uncaughtException(Thread thread, Throwable ex)  
		{ 
			Log.e("CommonActivity", "Uncaught Exception...");
			ErrorReporter.getInstance().handleSilentException(ex);
			CollectionList.DoLogout(getBaseContext());
			Intent lIntent = new Intent(getBaseContext(), LoginActivity.class);
			lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(lIntent);
			System.exit(0);
		}
    }; 
    
	//Abstract method for restore state from freeze
	protected abstract void restoreStateFromFreeze();
	

	//Overriding onStart() for implementing
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	//Overriding onResume() for implementing
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	//Overriding onStop() for implementing
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	//Overriding onDestroy() for implementing
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	//To minimize repeated code of setting app menu on activity
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
        // Ids 1 to 6 fix the order; onPrepareOptionsMenu finds the Requests item by id 4, while
        // onOptionsItemSelected matches items by title.
        menu.add(0, 1, 0, "Calendar").setIcon(R.drawable.calendar_ico);
        // Customers and Checkout appear only when the matching rights value is non-zero.
        if(CommonFunctions.gCustomerRights != 0) menu.add(0, 2, 1, "Customers").setIcon(R.drawable.customers_ico);
        if(CommonFunctions.gCheckoutRights != 0) menu.add(0, 3, 2, "Checkout").setIcon(R.drawable.checkout_ico);
        menu.add(0, 4, 3, "Requests(" + CommonFunctions.gPendingApp + ")").setIcon(R.drawable.pending_app_ico);
        menu.add(0, 5, 4, "Import Contacts").setIcon(R.drawable.import_contacts_ico);
        menu.add(0, 6, 5, "Logout").setIcon(R.drawable.logout_ico);
        return true;
    }

	// The count of requests changes while the screen is open, so the title is renewed each time the
	// menu is shown.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.findItem(4).setTitle("Requests(" + CommonFunctions.gPendingApp + ")");
		return super.onPrepareOptionsMenu(menu);
	}

	//Overrided method for onMenuItemClick
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Items are told apart by their titles, so these strings must stay equal to those in
    	// onCreateOptionsMenu; the Requests title is rebuilt with the current gPendingApp count
    	// before comparing.
    	if(item.getTitle().equals("Calendar"))
    	{
    		Intent calView = new Intent(this, AnCal.class);
    		startActivity(calView);
    	}
    	else if(item.getTitle().equals("Requests(" + CommonFunctions.gPendingApp + ")"))
    	{
	   		Intent pendApp = new Intent(this, PendingAppointmentsActivity.class);
			startActivity(pendApp);
		} 
	   	else if(item.getTitle().equals("Customers"))
        {
	   		// The static dataFrom is set to fromCustomer before the screen starts, so
	   		// CustomerListActivity can read it when it opens.
	   		CustomerListActivity.dataFrom = CommonFunctions.NavigationFrom.fromCustomer;
            Intent custScreen = new Intent(this, CustomerListActivity.class);
            startActivity(custScreen);
        } 
        else if(item.getTitle().equals("Checkout"))
        {
        	// Checkout state lives in static fields, so it is reset here and each checkout from
        	// the menu starts with empty lists and no date.
        	CheckoutActivity.objPoints = new ArrayList<>();
        	CheckoutActivity.objCustomer = new ArrayList<>();
        	CheckoutActivity.sCheckoutDate = "";
            CheckoutActivity.dataFrom = CommonFunctions.NavigationFrom.fromCheckout;
            Intent checkoutScreen = new Intent(this, CheckoutActivity.class);
            startActivity(checkoutScreen);
        }
        else if(item.getTitle().equals("Import Contacts"))
		{
 			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setTitle("Confirm..");
			alertbox.setMessage(getResources().getString(R.string.msg_importcontacts));
								
			alertbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface arg0, int arg1) 
				{
					// The import starts only after the user confirms.
					startImportThread();					
				}
			});
			alertbox.setNegativeButton("No", null);
			alertbox.show();
		}
		else if(item.getTitle().equals("Logout"))
		{
			CollectionList.DoLogout(getBaseContext(),true);
			Intent lIntent = new Intent(getBaseContext(), LoginActivity.class);
			lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(lIntent);
		}
    	
		// The superclass result is returned even for the items handled above.
		return super.onOptionsItemSelected(item);
    }
    
    //Start import dialog thread
    private synchronized void startImportThread() 
    {
    	// A previous import that is still referenced is stopped first, which dismisses its dialog;
    	// its thread is not interrupted.
    	if(getServerData!=null)
    		stopImportThread();
    	// The Handler binds to the calling main thread, so startImportDrawing runs there when the
    	// worker posts it.
    	mHandler = new Handler();
    	showDialog(mDialogProgress);
    	getServerData = new Thread()
		{
			public void run() 
			{
				try
				{
					// The text returned by ImportCustomers becomes sMessage, which
					// startImportDrawing then inspects.
					sMessage = CollectionList.ImportCustomers(getBaseContext());
					mHandler.post(startImportDrawing);
				}
				catch(Exception e)
				{
					// On failure no result is posted; the dialog is dismissed straight from the
					// worker thread and the error goes to DoCatchOperation.
					stopImportThread();
					CommonFunctions.DoCatchOperation(e);
				}
			}
		};
		getServerData.start();
    }
    
    //Stop thread if import process gets complete
    private synchronized void stopImportThread() 
    {
    	try
		{
	        if (getServerData != null) 
	        {
	            // Runs only while an import reference exists, so a second call does nothing.
	            dismissDialog(mDialogProgress);
	            getServerData = null;
	            mHandler = null;
	        }
		}
		catch(Exception e)
		{
			CommonFunctions.DoCatchOperation(e);
		}
    }
    
    //message dialog for problem in connection
	private void RetryDialog(String sMsg)
    {
    	AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("Warning..");
		alertbox.setMessage(sMsg);
			
		alertbox.setPositiveButton("Retry", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface arg0, int arg1) 
			{
				startImportThread();
			}
		});
		alertbox.setNegativeButton("Cancel", null);
		alertbox.show();
    }
	
	//Getting result after import thread gets complete
	private Handler mHandler;
	private Runnable startImportDrawing = new Runnable() 
    {
		public void run() 
		{
			stopImportThread();
			// A message containing Host is unresolved counts as a connection failure: it is
			// cleared and the retry dialog is shown instead of the summary.
			if(sMessage.contains("Host is unresolved"))
			{
				sMessage = "";
				RetryDialog(getResources().getString(R.string.msg_connectivity));
			}
			else
			{
				Bundle bundle = new Bundle();
				bundle.putString("ImportResult", sMessage);
				Intent importScreen = new Intent(getBaseContext(), ImportSummary.class);
				importScreen.putExtras(bundle);
				startActivity(importScreen);
			}
		}
    }; 
    
    //Creating dialog while importing contact
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch (id) 
		{
			// Only the import progress id builds a dialog, and any other id gets null; the spinner
			// cannot be cancelled, so it stays until stopImportThread dismisses it.
			case mDialogProgress:
				dataLoadProgress = new ProgressDialog(this);
				dataLoadProgress.setMessage("Loading...");
				dataLoadProgress.setIndeterminate(true);
				dataLoadProgress.setCancelable(false);
				dataLoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				return dataLoadProgress;
		}
		return null;
	}
	
}
