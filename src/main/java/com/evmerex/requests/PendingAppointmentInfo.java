/*
 * Shows one pending appointment taken from the static pAppointment field and lets the user accept
 * it, or deny it with a reason. Either choice sets status and goes through ExecuteEvent, which
 * checks the network and then either starts a background request or offers a retry dialog. The
 * worker thread stores the server reply in sMessage and posts startDrawing to the UI thread.
 * There, doAction either finishes with RESULT_OK or shows the reply. A progress dialog, a
 * 65-second timer and the shared getServerData reference tie these steps together, and stopThread
 * clears them.
 */
package com.evmerex.requests;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evmerex.beans.PendingAppointments;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.customer.AppChangeStatus;
import com.evmerex.customer.CustomerDetailActivity;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;

import java.util.Date;

import pl.alsavia.vetch.ancal.CommonActivity;

/**
 * to show details of pending appointment.
 * 
 */

public class PendingAppointmentInfo extends CommonActivity {
	/**
	 * Read throughout initializeView without a null check, so it must be assigned before the
	 * activity is created; its appointment ID is also sent with the status change.
	 */
	public static PendingAppointments pAppointment;

	private ImageView imgCustomer = null;
	private TextView txtCustomer = null, txtPhone = null, txtEmail = null,
			txtNoShow = null, txtNoCancel = null, txtServiceName = null,
			txtSericeP = null, txtDate = null, txtTime = null, txtPrice = null;
	private RelativeLayout rLayout = null;
	private Button btnAccept = null, btnDeny = null;
	private String sMessage = "";
	/**
	 * Id passed to showDialog and dismissDialog; onCreateDialog builds the spinner only for this
	 * value and returns null for any other.
	 */
	private final int mDialogProgress = 1;
	private Handler mHandler;
	/**
	 * Status code sent to the server; set by the Accept button or by the reason dialog's OK, and
	 * read by the worker thread.
	 */
	private int status;

	/**
	 * called when activity is created.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.pending_appointment_info);

		initializeView();

	}

	/**
	 * to initialize view data
	 */
	private void initializeView() {
		SetActivityTitle("Appointment Info");
		SetActivityIcon();

		rLayout = (RelativeLayout) findViewById(R.id.rlayPendAppInfoCustomer);
		imgCustomer = (ImageView) findViewById(R.id.imgPenAppInfoCustomer);
		txtCustomer = (TextView) findViewById(R.id.txtPenAppInfoCustomerValue);
		txtPhone = (TextView) findViewById(R.id.txtPenAppInfoPhoneValue);
		txtEmail = (TextView) findViewById(R.id.txtPenAppInfoEmailValue);
		txtNoShow = (TextView) findViewById(R.id.txtPenAppInfoShowValue);
		txtNoCancel = (TextView) findViewById(R.id.txtPenAppInfoCancelValue);
		txtServiceName = (TextView) findViewById(R.id.txtPenAppInfoServiceValue);
		txtSericeP = (TextView) findViewById(R.id.txtPenAppInfoServicePValue);
		txtDate = (TextView) findViewById(R.id.txtPenAppInfoDateValue);
		txtTime = (TextView) findViewById(R.id.txtPenAppInfoTimeValue);
		txtPrice = (TextView) findViewById(R.id.txtPenAppInfoPriceValue);
		btnAccept = (Button) findViewById(R.id.btnPenAppInfoAccept);
		btnDeny = (Button) findViewById(R.id.btnPenAppInfoDeny);

		// The photo is only applied when conversion yields a drawable, so a missing photo keeps
		// the layout's default image.
		Drawable d = CommonFunctions.ImageOperations(pAppointment.getStrPhoto());
		if (d != null) {
			imgCustomer.setImageDrawable(d);
		}
		txtCustomer.setText(pAppointment.getStrCustomerName());
		txtPhone.setText(pAppointment.getStrCell());

		// Overwrites the value set just above, showing "---" when there is no cell number.
		txtPhone.setText(CommonFunctions.HasValue(pAppointment.getStrCell()) ? pAppointment
				.getStrCell() : "---");
		txtEmail.setText(pAppointment.getStrEmailId());
		txtNoShow.setText(String.valueOf(pAppointment.getSrtNoOfNoShows()));
		txtNoCancel.setText(String.valueOf(pAppointment
				.getSrtNoOfCancelations()));
		txtServiceName.setText(pAppointment.getStrServiceName());
		txtSericeP
				.setText(CommonFunctions.HasValue(pAppointment
						.getStrServiceProviderName()) ? pAppointment
						.getStrServiceProviderName() : "---");
		txtDate.setText(pAppointment.getStrAppointmentDate());
		// For outcall appointments the shown time is the start time shifted by the global outcall
		// minutes; otherwise the stored appointment time is shown as is.
		if (pAppointment.getOutcallType() > 0) {

			Date dtServiceStartTime = CommonFunctions.convertStringToDate(
					"yyyy-MM-dd HH:mm", pAppointment.getStrStartTime());

			// Minutes are converted to milliseconds; for example a 09:45 start with gOutcallTime
			// 30 adds 1,800,000 ms and displays 10:15 AM.
			dtServiceStartTime.setTime(dtServiceStartTime.getTime()
					+ (CommonFunctions.gOutcallTime * 60000));

			// Only an exact midnight result changes, turning 12:00 AM into 00:00 AM.
			txtTime.setText(CommonFunctions.convertDateToString("hh:mm a",
					dtServiceStartTime).replace("12:00 AM", "00:00 AM"));
		} else {

			txtTime.setText(pAppointment.getStrAppointmentTime());
		}
		txtPrice.setText(String.valueOf(pAppointment.getFltPrice()));

		rLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The customer detail screen reads the ID from a static field, so it is set before
				// the intent is started.
				CustomerDetailActivity.lCustomerID = pAppointment
						.getLngCustomerID();

				Bundle args = new Bundle();
				args.putInt("navigation", 1);

				Intent custDetailScreen = new Intent(
						PendingAppointmentInfo.this, CustomerDetailActivity.class);
				custDetailScreen.putExtras(args);
				startActivity(custDetailScreen);

			}
		});

		btnAccept.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Accept asks for no reason; textString keeps whatever it last held (initially
				// empty) and is sent along.
				status = CommonFunctions.AppointmentStatus.Accepted;
				ExecuteEvent();
			}
		});
		
		btnDeny.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder alert1 = new AlertDialog.Builder(v.getContext());
		         alert1.setTitle("Reason");
		         final EditText txtReason = new EditText(v.getContext());
		         txtReason.setLines(3);
		         txtReason.setMaxLines(3);
		         txtReason.setGravity(Gravity.TOP);
		         txtReason.setWidth(300);       
		         alert1.setView(txtReason);
		         
		               
		      alert1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	textString = txtReason.getText().toString();
		        	// Status is set before the reason is checked, so a rejected empty reason still
		        	// leaves Denied in place until Accept is pressed.
		        	status = CommonFunctions.AppointmentStatus.Denied;
					// An empty reason only shows a toast; the dialog closes and no request is
					// sent.
					if (CommonFunctions.HasValue(textString)) {
		        	
					ExecuteEvent();
					}else
					{
						Toast.makeText(PendingAppointmentInfo.this, "Please enter reason.", Toast.LENGTH_LONG)
						.show();
					}
		          }
		          
		        });

		      alert1.setNegativeButton("Cancel", null);
		      alert1.show();
			}
		});

	}
	
	/**
	 * Reason text shared between the deny dialog and the worker thread that sends it.
	 */
	String textString = "";  
	
	/**
	 * Excute functionality
	 */
	private void ExecuteEvent()
	{
		
		// Without network reachability no thread starts; the retry dialog calls back into this
		// method.
		if (checkNetworkRechability()) {
			startAcceptThread();
		} else {

			RetryDialog(getResources().getString(
					R.string.msg_connection));

		}
		
	}

	private void RetryDialog(String sMsg) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("Warning..");
		alertbox.setMessage(sMsg);
		alertbox.setPositiveButton("Retry",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ExecuteEvent();

					}
				});

		alertbox.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Cancelling a retry logs the user out and returns to login, clearing
						// activities above it on the back stack.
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
	 * to restore data after freeze.
	 */
	@Override
	protected void restoreStateFromFreeze() {
	}

	ProgressDialog dataLoadProgress;
	AppChangeStatus cStatus = new AppChangeStatus();

	/**
	 * to start thread.
	 */
	private synchronized void startAcceptThread() {

		// A previous request is not interrupted; stopThread only dismisses its progress dialog and
		// drops the references.
		if (getServerData != null)
			stopThread();
		// Created on the calling UI thread, so startDrawing posted to it runs on the UI thread,
		// where dialogs and finish can be used.
		mHandler = new Handler();
		showDialog(mDialogProgress);
		getServerData = new Thread() {
			@Override
			public void run() {
				try {

					// Blocking network call; its reply, checked later by doAction, is kept in
					// sMessage.
					sMessage = cStatus.ChangeStatus(
							pAppointment.getLngAppointmentID(), status,textString);
					mHandler.post(startDrawing);

				} catch (Exception e) {
					// On failure the spinner and references are cleared and nothing is posted, so
					// doAction does not run.
					stopThread();
					CommonFunctions.DoCatchOperation(e);
				}
			}
		};
		getServerData.start();

		// After 65 seconds a retry is offered only if a request reference still exists and the
		// spinner is still showing. A completed request has already cleared getServerData through
		// stopThread, so the timer then does nothing.
		new CountDownTimer(65000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				if (getServerData != null)
					if (dataLoadProgress.isShowing()) {
						dismissDialog(mDialogProgress);
						RetryDialog(getResources().getString(
								R.string.msg_connectivity));
					}
			}
		}.start();
	}

	/**
	 * to stop thread when no use.
	 */
	private synchronized void stopThread() {
		try {
			if (getServerData != null) {
				if (dataLoadProgress != null)
					if (dataLoadProgress.isShowing())
						dismissDialog(mDialogProgress);
				// Clearing this reference is what tells the timer and later starts that no request
				// is pending.
				getServerData = null;
				mHandler = null;
			}
		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
		}
	}

	Thread getServerData;

	/**
	 * posted to the UI thread once the status request has finished.
	 */
	private Runnable startDrawing = new Runnable() {
		public void run() {
			doAction();
			// stopThread runs after doAction, so the spinner is dismissed even when doAction has
			// just called finish.
			stopThread();
		}
	};

	
	/**
	 * to show response of executed task.
	 */
	private void doAction() {
		// An empty reply, or one starting with "true", counts as success; for example "true"
		// finishes the screen, while "Invalid ID" is shown in an Info dialog.
		if (sMessage.length() > 0 && !sMessage.startsWith("true")) {

			// A reply containing "Host is unresolved" is treated as a connectivity error and
			// offers a retry instead of showing the raw text.
			if (sMessage.contains("Host is unresolved")) {
				sMessage = "";
				RetryDialog(getResources().getString(
						R.string.msg_connectivity));
			} else {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setTitle("Info");
				alertbox.setMessage(sMessage);
				alertbox.setNeutralButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				alertbox.show();
			}
		} else {
			// Success lowers the global pending-appointment count by one and reports RESULT_OK to
			// the caller.
			CommonFunctions.gPendingApp--;
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}

	/**
	 * to create a dialog.
	 * 
	 * @param id
	 *            :dialog id
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case mDialogProgress:
			// Managed dialogs are created once per id and then reused, so dataLoadProgress keeps
			// this instance for the timer and stopThread checks.
			dataLoadProgress = new ProgressDialog(this);
			dataLoadProgress.setMessage("Loading...");
			dataLoadProgress.setIndeterminate(true);
			// Not cancelable, so the spinner stays until stopThread or the timer dismisses it.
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
	public void onDestroy() {
		// Only a request whose progress dialog is still showing is dropped when the activity
		// closes; one left behind by a stop still shows its result on return.
		if (dataLoadProgress != null)
			if (dataLoadProgress.isShowing())
				stopThread();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * leaves a running request to finish; onDestroy stops it.
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

}
