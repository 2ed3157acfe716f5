/*
 * Collects a gift certificate's number, amount, message, recipient and image, checks them, and
 * appends a CheckoutGC to the shared ServiceProductActivity.objGCList before finishing with
 * RESULT_OK. Saving runs in stages: a network check, field validation, a scan of that list for
 * duplicates, and then a server uniqueness call on a background thread. The worker writes its
 * outcome into sMessage, and a Handler posts startDrawing back to the UI thread, where doAction
 * reads sMessage and either warns or builds the entry. A 65-second CountDownTimer and stopThread
 * share getServerData, mHandler and the progress dialog to close out the request either way.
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
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmerex.beans.CheckoutGC;
import com.evmerex.common.CommonFunctions;
import com.evmerex.customer.CustomerListActivity;
import com.evmerex.login.R;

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

public class GCAdd extends CommonActivity {

	TextView tvGCNo, tvGCAmt, tvGCMessage, tvSenderName, tvAutoGenerate;
	CheckBox chkGCEmail;
	ImageView imgGC;
	Button btnRecipient, btnImage, btnSaveGC;

	/**
	 * Request codes for the two picker screens, matched in onActivityResult.
	 */
	private final int GC_Receipient = 1;
	private final int GC_Images = 2;
	private static final String METHOD_NAME = "CheckUniqueGCNo";
	/**
	 * Written by CheckUniqueGC on the worker thread and read by doAction on the UI thread. Empty
	 * or starting with "true" means the number is accepted, and "Host is unresolved" marks any
	 * failed call.
	 */
	String sMessage = "";
	private Handler mHandler;
	CountDownTimer objTimer;
	Thread getServerData;
	ProgressDialog dataLoadProgress;
	/**
	 * Dialog id for showDialog and onCreateDialog. It shares the value 1 with GC_Receipient, but
	 * dialog ids and request codes are matched in separate places.
	 */
	private final int mDialogProgress = 1;
	/**
	 * Customer id returned by the recipient screen, or 0 when none is chosen.
	 */
	long lGCRecipient = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.gcnew);
		initLayout();
	}

	@Override
	protected void restoreStateFromFreeze() {

	}

	private void initLayout() {

		SetActivityTitle(getString(R.string.title_addGC));
		SetActivityIcon();
		
		tvGCNo = (TextView) findViewById(R.id.tvGCNo);
		tvGCAmt = (TextView) findViewById(R.id.tvGCAmt);
		tvGCMessage = (TextView) findViewById(R.id.tvGCMessage);
		chkGCEmail = (CheckBox) findViewById(R.id.chkGCEmail);
		tvSenderName = (TextView) findViewById(R.id.tvSenderName);
		// Requires CheckoutActivity.objCustomer to hold at least one customer, because get(0)
		// throws on an empty list.
		tvSenderName.setText(CheckoutActivity.objCustomer.get(0).CustomerName);

		tvAutoGenerate = (TextView) findViewById(R.id.tvAutoGenerate);
		tvAutoGenerate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A generated 16-character number still goes through the same duplicate and server
				// checks when saved.
				tvGCNo.setText(CommonFunctions.GenerateRandomString(16));				
				tvGCAmt.requestFocus();
			}
		});

		imgGC = (ImageView) findViewById(R.id.imgGC);

		btnRecipient = (Button) findViewById(R.id.btnRecipient);
		btnRecipient.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The static dataFrom is set before launching, and the chosen customer comes back
				// through onActivityResult under GC_Receipient.
				CustomerListActivity.dataFrom = CommonFunctions.NavigationFrom.fromGCRecipient;
				Intent custScreen = new Intent(getBaseContext(), CustomerListActivity.class);
				startActivityForResult(custScreen, GC_Receipient);
			}
		});

		btnImage = (Button) findViewById(R.id.btnImage);
		btnImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), GCImages.class);
				startActivityForResult(intent, GC_Images);
			}
		});

		btnSaveGC = (Button) findViewById(R.id.btnSaveGC);
		btnSaveGC.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ExecuteEvent();
			}
		});
	}

	private void ExecuteEvent() {
	
		// Without connectivity no field is validated and only the connection warning is shown.
		if(checkNetworkRechability())
			btnSaveClickHandler();
		else
			RetryDialog(getResources().getString(R.string.msg_connection));
	}
	
	/*	Dialog to display a warning with an OK button
	 * 	@param sMsg - Text for alert.
	 * */
	private void RetryDialog(String sMsg)
	{
		AlertDialog.Builder alertbox = new AlertDialog.Builder(GCAdd.this);
		alertbox.setTitle("Warning..");
		alertbox.setMessage(sMsg);
		alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertbox.show();
	}
	
	private void btnSaveClickHandler() {

		// Checks run in a fixed order, and the first one that fails shows its warning and returns
		// focus to its field. For example, an amount of "0" passes the empty check but fails the
		// next one, because parseDouble gives 0.
		if (tvGCNo.getText().toString().trim().length() == 0) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(GCAdd.this);
			alertbox.setTitle("Warning..");
			alertbox.setMessage(getResources().getString(R.string.msg_GCNo));
			alertbox.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							tvGCNo.requestFocus();
						}
					});
			alertbox.show();
		} else if (tvGCAmt.getText().toString().trim().length() == 0) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(GCAdd.this);
			alertbox.setTitle("Warning..");
			alertbox.setMessage(getResources().getString(R.string.msg_Amount));
			alertbox.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							tvGCAmt.requestFocus();
						}
					});
			alertbox.show();
		} else if (!CommonFunctions.HasDoubleValue(tvGCAmt.getText().toString())
				|| Double.parseDouble(tvGCAmt.getText().toString()) == 0) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(GCAdd.this);
			alertbox.setTitle("Warning..");
			alertbox.setMessage(getResources().getString(R.string.msg_ValidAmount));
			alertbox.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							tvGCAmt.requestFocus();
						}
					});
			alertbox.show();
		} else if (btnRecipient.getText().toString().compareTo("Recipient's Name") == 0) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(GCAdd.this);
			alertbox.setTitle("Warning..");
			alertbox.setMessage(getResources().getString(R.string.msg_Recipient));
			alertbox.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							btnRecipient.requestFocus();
						}
					});
			alertbox.show();
		} else if (btnImage.getText().toString().compareTo("Select Image") == 0) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(GCAdd.this);
			alertbox.setTitle("Warning..");
			alertbox.setMessage(getResources().getString(R.string.msg_Image));
			alertbox.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							btnImage.requestFocus();
						}
					});
			alertbox.show();
		}
		else {
			boolean bIsDuplicate = false;
			// First make sure that it is not added already
			if(ServiceProductActivity.objGCList.size() > 0)
			{
				// The comparison is exact and case-sensitive against the untrimmed text, so "AB12
				// " and "AB12" count as different numbers.
				for (CheckoutGC objGC : ServiceProductActivity.objGCList) {
					if(objGC.GiftCertificateNo.compareTo(tvGCNo.getText().toString()) == 0)
					{
						bIsDuplicate = true;
						break;
					}
				}
				//If its duplicate display the dialog
				if(bIsDuplicate)
				{
					AlertDialog.Builder alertbox = new AlertDialog.Builder(GCAdd.this);
					alertbox.setTitle("Warning..");
					alertbox.setMessage("Gift Certificate No is already added.");
					alertbox.setNeutralButton("OK", null);
					alertbox.show();
				}
				else{
					//If not, check on the server that the GC No is unique
					startUniqueGCThread();
				}
			}
			else {
				startUniqueGCThread();
			}
		}			
	}

	/**
	 * Runs on the worker thread and reports only through sMessage. It posts the user and business
	 * ids, the number and the device name as a form to wsURL plus "/CheckUniqueGC".
	 */
	private void CheckUniqueGC() {

		// Create request
		String URL = CommonFunctions.wsURL + "/" + METHOD_NAME;
		HttpPost request = new HttpPost(URL);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
		params.add(new BasicNameValuePair("BusinessID", String.valueOf(CommonFunctions.gBusinessID)));
		params.add(new BasicNameValuePair("GCNo", tvGCNo.getText().toString()));
		params.add(new BasicNameValuePair("Device", "Android"));
		params.add(new BasicNameValuePair("SecurityCode", "U2VtYXBob3JlQDA5"));
		
		// Assign parameters
		try {
			// If the form cannot be encoded, the method returns before any request is sent.
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		}

		// Initialize client and execute request
		HttpResponse httpResponse = null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			httpResponse = client.execute(request);
			
		} catch (ClientProtocolException e) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e);
			return;
		} catch (IOException e) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e);
			return;
		}

		try {
			int sCode = httpResponse.getStatusLine().getStatusCode();
			if(sCode == HttpStatus.SC_OK) {
				XmlPullParser xmlpull = Xml.newPullParser();
				// The whole body is read into a string, and the text of the first <string> element
				// becomes sMessage. For example, "<string>true</string>" gives "true", which
				// doAction accepts.
				xmlpull.setInput(new StringReader(EntityUtils.toString(httpResponse.getEntity())));
				int eventCode = xmlpull.getEventType();
				while (eventCode != XmlPullParser.END_DOCUMENT) {
					
					if (eventCode == XmlPullParser.START_TAG && "string".equals(xmlpull.getName())) {
						sMessage = xmlpull.nextText();
						break;
					}
					eventCode = xmlpull.next();
				}
			}
			else{
				sMessage = "Host is unresolved";
				// A non-200 status is thrown so that the shared catch below logs it, after
				// sMessage has been set.
				throw new IOException("WS Call Failed-" + sCode + ": GCAdd -> CheckUniqueGC()");
			}
			
		} catch (Exception e) {
			// An unreadable reply is no answer: the number is not taken as unique.
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e);
		} finally {
			// Runs whether parsing succeeds or fails, and each call creates its own client.
			client.getConnectionManager().shutdown();
		}
	}

	//Perform actions according to the server reply
	private void doAction() {
		// "true..." or empty goes on to FillGCObject. "Host is unresolved" is cleared and replaced
		// by the connectivity retry dialog, and any other reply text is shown to the user as it
		// stands.
		if (sMessage.length() > 0
				&& !sMessage.startsWith("true")) {
			
			if(sMessage.contains("Host is unresolved"))
			{
				sMessage = "";
				RetryDialog(getResources().getString(R.string.msg_connectivity));
			}
			else{
				AlertDialog.Builder alertbox = new AlertDialog.Builder(GCAdd.this);
				alertbox.setTitle("Warning..");
				alertbox.setMessage(sMessage);
				alertbox.setNeutralButton("OK", null);
				alertbox.show();
			}
		} else {
			FillGCObject();
		}		
	}

	// Return the values to Checkout page
	private void FillGCObject() {

		CheckoutGC objGC = new CheckoutGC();
		objGC.GiftCertificateNo = tvGCNo.getText().toString();
		// The amount text already passed HasDoubleValue and the nonzero check in
		// btnSaveClickHandler.
		objGC.GiftCertificateAmt = Double.parseDouble(tvGCAmt.getText().toString());
		objGC.SenderID = CheckoutActivity.objCustomer.get(0).CustomerID;
		objGC.AssignTo = lGCRecipient;
		// The caption holds the chosen customer's name, set in onActivityResult.
		objGC.AssignToName = btnRecipient.getText().toString();
		objGC.Message = tvGCMessage.getText().toString();
		objGC.IsSendEmailToCustomer = chkGCEmail.isChecked();
		objGC.ServiceProviderID = CommonFunctions.gLoggedInUserID; 
		// Image and font color come from the static GCImages.objGCImage and are left unset when no
		// image was picked.
		if(GCImages.objGCImage != null)
		{
			objGC.GCImage = GCImages.objGCImage.GiftCertificatePhotoImg;
			objGC.GCImageColor = GCImages.objGCImage.GCFontColor;
		}

		// Add to GC List
		ServiceProductActivity.objGCList.add(objGC);		

		Intent mIntent = new Intent();
		// The intent carries no data, so the caller finds the new entry in the shared list
		// instead.
		setResult(RESULT_OK, mIntent);
		finish();
	}

	// Start the thread
	private synchronized void startUniqueGCThread() {

		// Starting again first stops the previous check. This clears getServerData, so the old
		// thread's identity test fails and its result is dropped.
		if (getServerData != null) {
			stopThread();
		}

		mHandler = new Handler();
		// On first use, showDialog builds the dialog through onCreateDialog, which assigns
		// dataLoadProgress, and the timer below reads that field.
		showDialog(mDialogProgress);
		getServerData = new Thread() {
			public void run() {
				try {
					CheckUniqueGC();

					// A check the timer gave up on, or a retry replaced, adds nothing.
					if (getServerData == this)
						mHandler.post(startDrawing);
				} catch (Exception e) {
					// Cleans up the dialog, timer and references if CheckUniqueGC throws, and no
					// result is posted in that case.
					stopThread();
					CommonFunctions.DoCatchOperation(e);
				}
			}
		};

		getServerData.start();
		// Gives the request 65 seconds. If the progress dialog is still up by then, it is closed,
		// the request is given up and the connectivity warning is shown. stopThread cancels this
		// timer on normal completion.
		objTimer = new CountDownTimer(65000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			// Acts only if the check is still pending and the dialog is still up. Nulling
			// getServerData makes a late-finishing worker skip posting its result.
			public void onFinish() {
				if ((getServerData != null)
						&& (dataLoadProgress.isShowing())) {
					dismissDialog(mDialogProgress);
					getServerData = null;
					RetryDialog(getResources().getString(R.string.msg_connectivity));
				}

			}
		};
		objTimer.start();
	}

	/**
	 * Does nothing unless a check is recorded in getServerData. It is synchronized with
	 * startUniqueGCThread, so a restart and a cleanup cannot interleave.
	 */
	private synchronized void stopThread() {
		try {
			if (getServerData != null) {
				if (dataLoadProgress != null) {
					if (dataLoadProgress.isShowing()) {
						dismissDialog(mDialogProgress);
					}
				}

				if (objTimer != null) {
					objTimer.cancel();
					objTimer = null;
				}

				getServerData = null;
				mHandler = null;
			}
		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
		}
	}

	// Runnable posted to the UI thread once the server check is done
	private Runnable startDrawing = new Runnable() {
		public void run() {
			// Runs doAction first, while the progress dialog is still up, and stopThread then
			// dismisses that dialog and cancels the timer, even when FillGCObject has already
			// called finish.
			doAction();
			stopThread();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog mdialog = null;

		switch (id) {
		case mDialogProgress:
			dataLoadProgress = new ProgressDialog(this);
			dataLoadProgress.setMessage("Loading...");
			dataLoadProgress.setIndeterminate(true);
			// Not cancelable, so only stopThread or the timer's onFinish can close it.
			dataLoadProgress.setCancelable(false);
			dataLoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mdialog = dataLoadProgress;
			break;
		default:
			mdialog = null;
			break;
		}
		return mdialog;
	}
	
	// Handles the results of the recipient and image selection screens
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent rIntent) {
		// A result other than RESULT_OK leaves the current recipient and image unchanged.
		switch (requestCode) {
		case GC_Receipient:
			if (resultCode == RESULT_OK) {
				Bundle result = rIntent.getExtras();
				if (result != null) {
					// getLong gives 0 when the key is absent, so a missing id resets the
					// placeholder caption, which the save validation then rejects.
					if (result.getLong("CustomerID") != 0) {
						btnRecipient.setText(result.getString("CustomerName"));
						lGCRecipient = result.getLong("CustomerID");
					} else {
						btnRecipient.setText("Recipient's Name");
						lGCRecipient = 0;
					}
				} else {
					btnRecipient.setText("Recipient's Name");
					lGCRecipient = 0;
				}
			}
			break;
		case GC_Images:
			if (resultCode == RESULT_OK) {
				if(GCImages.objGCImage != null)
				{
					// The image is read from the static GCImages.objGCImage, not from the returned
					// intent.
					imgGC.setImageDrawable(CommonFunctions.ImageOperations(GCImages.objGCImage.GiftCertificatePhotoImg));
					btnImage.setText("Change Image");
				}
			}
			break;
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
		// Closing the screen mid-request tears down the dialog, timer and handler; a request left
		// behind by a stop still shows its result on return.
		if (dataLoadProgress != null) {
			if (dataLoadProgress.isShowing()) {
				stopThread();
			}
		}
		super.onDestroy();
	}
}
