package com.evmerex.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.util.Xml;
import android.widget.TextView;

import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 *
 * Description - The class Signup activity.
 * 
 * 
 */
public class SingUpActivity extends BaseActivity {
	/* GLOVAL VARIABLES DECLARATION SECTION START */
	ProgressDialog dataLoadProgress;
	/**
	 * Non-null while a fetch is registered; stopThread() clears it, and the 65 second timer acts
	 * only while it is still set.
	 */
	Thread getServerData;

	private Handler mHandler;
	private final int mDialogProgress = 1;
	/**
	 * "Host is unresolved" is the marker BindContents() checks to offer a retry instead of showing
	 * content; it is cleared once the dialog is shown.
	 */
	private String sMessage = "";
	private String content;

	private static final String METHOD_NAME = "GetRegisterSteps";

	/* GLOVAL VARIABLES DECLARATION SECTION END */

	/*
	 * (non-Javadoc) Method Name : onCreate() Purpose : Initializes the views
	 * and fragments. Such as title bar and common header section.
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		SetActivityTitle(getString(R.string.titleSignup));
		SetActivityIcon();
		ExecuteEvent();
	}

	/*
	 * Method Name : ExecuteEvent() Purpose : call the signup content from
	 * server.
	 */
	private void ExecuteEvent() {
		if (checkNetworkRechability()) {
			startThread();
		} else {
			RetryDialog(getResources().getString(R.string.msg_connection));
		}
	}

	/*
	 * Method Name : RetryDialog(String sMsg) Purpose : generate the custom
	 * dialog if any exceptions and network failing selection.
	 */
	private void RetryDialog(String sMsg) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("Warning..");
		alertbox.setMessage(sMsg);
		alertbox.setPositiveButton("Retry",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						ExecuteEvent();
					}
				});
		alertbox.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						// Cancel logs out and returns to LoginActivity; CLEAR_TOP removes the
						// activities above an existing LoginActivity in the task.
						CollectionList.DoLogout(getBaseContext());
						Intent lIntent = new Intent(
								getBaseContext(),
								LoginActivity.class);
						lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(lIntent);
					}
				});
		alertbox.show();
	}

	/*
	 * Method Name : GetSignupContent() Purpose : call the web service method
	 * to get the content.
	 */
	private void GetSignupContent() {
		HttpPost request = new HttpPost(CommonFunctions.wsURL + "/"
				+ METHOD_NAME);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(
				"Device", "Android"));
		params.add(new BasicNameValuePair(
				"SecurityCode", "YOUR_SECURITY_CODE"));
		try {
			// An encoding failure counts as a connection failure, so the user still gets the retry
			// dialog.
			request.setEntity(new UrlEncodedFormEntity(
					params, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		}
		HttpResponse httpResponse = null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// Network errors only set the marker and return; the caller still posts startDrawing,
			// and BindContents() reads the marker.
			httpResponse = client.execute(request);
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
			// A non-200 status sets the marker before throwing; the catch below sets it for an
			// unreadable reply too, so the retry dialog appears for both.
			if (sCode == HttpURLConnection.HTTP_OK) {
				XmlPullParser xmlpull = Xml.newPullParser();
				xmlpull.setInput(new StringReader(EntityUtils
						.toString(httpResponse.getEntity())));
				int eventCode = xmlpull.getEventType();
				// Only the first RegistrationDesc element is used. If there is none, content keeps
				// its earlier value (null on first load) and nothing is bound.
				while (eventCode != XmlPullParser.END_DOCUMENT) {
					if (eventCode == XmlPullParser.START_TAG
							&& "RegistrationDesc".equals(xmlpull.getName())) {
						content = xmlpull.nextText();
						// "|" separates lines in the server text and becomes "<br>" for
						// Html.fromHtml(), so "Step 1|Step 2" shows as two lines.
						content = CommonFunctions.RemoveCDATA(content.replace(
								"|", "<br>"));
						return;
					}
					eventCode = xmlpull.next();
				}
			} else {
				sMessage = "Host is unresolved";
				throw new IOException("WS Call Failed-" + sCode
						+ ": SignUpActivity -> GetSignupContent()");
			}
		} catch (Exception e) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e);
		} finally {
			client.getConnectionManager().shutdown();
		}

	}

	/*
	 * Method Name : BindContents() Purpose : bind the content on text view.
	 */
	private void BindContents() {
		// The failure marker takes priority, so a failed retry shows the dialog even if content
		// from an earlier load is present.
		if (sMessage.contains("Host is unresolved")) {
			sMessage = "";
			RetryDialog(getResources().getString(R.string.msg_connectivity));
		} else if (CommonFunctions.HasValue(content)) {
			TextView tvContents = (TextView) findViewById(R.id.tvContents);
			tvContents.setText(Html.fromHtml(content));
		}
	}

	/*
	 * Method Name : startThread() Purpose : call the progress and initialize
	 * the handler.
	 */
	private synchronized void startThread() {
		// The earlier thread is not interrupted; only its references are dropped.
		if (getServerData != null) {
			stopThread();
		}
		// A Handler built here, on the UI thread, runs startDrawing on the UI thread, where views
		// may be touched.
		mHandler = new Handler();
		// showDialog() builds the dialog through onCreateDialog() before the timer can read
		// dataLoadProgress.
		showDialog(mDialogProgress);

		getServerData = new Thread() {
			@Override
			public void run() {
				try {
					GetSignupContent();
					mHandler.post(startDrawing);
				} catch (Exception e) {
					stopThread();
					CommonFunctions.DoCatchOperation(e);
				}
			}
		};
		getServerData.start();
		// Dialog will be visible for 65 seconds only

		new CountDownTimer(65000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				if (getServerData != null && dataLoadProgress.isShowing()) {
					dismissDialog(mDialogProgress);
					RetryDialog(getResources().getString(
							R.string.msg_connectivity));
				}
			}
		}.start();
	}

	// runnable that will be executed to draw screen
	private Runnable startDrawing = new Runnable() {
		public void run() {
			BindContents();
			// Clearing getServerData after binding makes the pending 65 second timer do nothing.
			stopThread();
		}
	};

	/*
	 * Method Name : stopThread() Purpose : stop the progress and clean the
	 * handler.
	 */
	private synchronized void stopThread() {
		try {
			if (getServerData != null) {
				if (dataLoadProgress != null && dataLoadProgress.isShowing()) {
					dismissDialog(mDialogProgress);
				}
				getServerData = null;
				mHandler = null;
			}
		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
		}
	}

	/*
	 * (non-Javadoc) Method Name : onCreateDialog() Purpose : generate the
	 * progress dialog
	 * 
	 * @see com.evmerex.login.BaseActivity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case mDialogProgress:
			dataLoadProgress = new ProgressDialog(SingUpActivity.this);
			dataLoadProgress.setMessage("Loading...");
			dataLoadProgress.setIndeterminate(true);
			// Back cannot dismiss the dialog; only stopThread() or the timer does.
			dataLoadProgress.setCancelable(false);
			dataLoadProgress
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = dataLoadProgress;
			break;
		default:
			dialog = null;
		}
		return dialog;

	}

	/*
	 * (non-Javadoc) Method Name : onStart()
	 * 
	 * @see com.evmerex.login.BaseActivity#onStart()
	 */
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

	/*
	 * Method Name : onDestroy() Purpose : destroy the activity and stop the
	 * thread while the progress dialog is showing. (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Closing the screen during a load dismisses the progress dialog and drops the thread
		// references. A load left behind by a stop still shows its text for the return.
		if (dataLoadProgress != null && dataLoadProgress.isShowing()) {
			stopThread();
		}
		super.onDestroy();
	}
}
