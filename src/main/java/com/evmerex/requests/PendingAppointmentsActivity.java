/*
 * Shows the logged-in user's pending appointments from a web service and lets the user accept all
 * of them in one request. The load and the accept follow the same path. ExecuteEvent checks the
 * network, then a start method shows the shared progress dialog, runs the HTTP call on a worker
 * thread and arms a 65-second timer. The worker then posts a runnable to a UI-thread Handler,
 * which shows the result and calls the matching stop method. The worker and the UI share pList and
 * sMessage, where the text "Host is unresolved" marks a failed call and leads to a retry dialog.
 */
package com.evmerex.requests;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evmerex.beans.PendingAppointments;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;
import com.evmerex.parsers.PendingAppointmentParser;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

import pl.alsavia.vetch.ancal.CommonActivity;

/**
 * @description This class displays list of pending appointments
 */
public class PendingAppointmentsActivity extends CommonActivity {

	/**
	 * Each method name is appended to CommonFunctions.wsURL after a slash to form the POST URL of
	 * that call.
	 */
	private static final String METHOD_NAME_PENDINGAPP_DATA = "GetPendingAppointmentList";
	private static final String METHOD_NAME_ACCEPT_ALL = "AcceptBulkAppointments";

	/**
	 * Request code for the detail screen; onActivityResult reloads the list only when that screen
	 * returns RESULT_OK.
	 */
	private static final int APPOINTMENT_STATE_CHANGE = 100;

	SimpleAdapter adapter;
	/**
	 * Written by getPendingApp on the worker thread and read on the UI thread; rows are built in
	 * its order, so a clicked position indexes it directly.
	 */
	List<PendingAppointments> pList;
	ListView lstPendingApps;
	/**
	 * Created by onCreateDialog on the first showDialog(mDialogProgress) and reused by both flows;
	 * whether it is showing tells the timers and onDestroy that a call is still in progress.
	 */
	ProgressDialog dataLoadProgress;
	CountDownTimer objTimer,objTimerAcc;
	private Button btnAcceptAll = null, btnSkip = null;
	private final int mDialogProgress = 1;
	/**
	 * Result text shared with the UI: "Host is unresolved" after a failure, or the server's accept
	 * result text; displayList and displayMessage clear the marker before offering a retry.
	 */
	private String sMessage = "";

	/**
	 * Created on the UI thread by each start method, so posted runnables run there; the stop
	 * methods set it to null.
	 */
	private Handler mHandler;
	private Thread getServerData;
	private Thread getAccData;

	/**
	 * Posted by the list worker once getPendingApp returns; it draws the list and then releases
	 * the timer, dialog and thread reference.
	 */
	private Runnable startDrawing = new Runnable() {
		@Override
		public void run() {
			displayList();
			stopThread();
		}
	};
	/**
	 * Posted by the accept worker once acceptAllApp returns; it reports the outcome and then
	 * releases that flow's timer, dialog and thread reference.
	 */
	private Runnable startDrawingApp = new Runnable() {
		@Override
		public void run() {
			displayMessage();
			stopThreadAcc();
		}
	};

	/**
	 * @description the symbol of the event
	 */
	private class Events {
		/**
		 * Ids dispatched by ExecuteEvent and handed to RetryDialog, so Retry repeats the same
		 * call.
		 */
		static final int EVENT_PENDINGAPP_LIST = 1;
		static final int EVENT_PENDINAPP_ACCEPT_ALL = 2;
	}

	/**
	 * @description this method is automatically called when activity is
	 * created
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.pending_appointments);
		initializeView();
		ExecuteEvent(Events.EVENT_PENDINGAPP_LIST);

	}

	private void initializeView() {
		SetActivityTitle("Pending Appointments");
		SetActivityIcon();

		btnAcceptAll = (Button) findViewById(R.id.btnPendAppAccAll);
		btnSkip = (Button) findViewById(R.id.btnPendAppSkip);

		// The skip button stays hidden, leaving Accept All as the only action button.
		btnSkip.setVisibility(View.INVISIBLE);

		btnAcceptAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Accept All does nothing until a non-empty list has been loaded, so acceptAllApp
				// always has at least one id to join.
				if (pList != null && pList.size() > 0) {
					ExecuteEvent(Events.EVENT_PENDINAPP_ACCEPT_ALL);
				}
			}
		});
	}

	private void ExecuteEvent(int iEvent) {

		// Without network the call is not started; the retry dialog carries the same event, and
		// any id other than the two known ones does nothing.
		if (checkNetworkRechability()) {
			switch (iEvent) {
				case Events.EVENT_PENDINGAPP_LIST:
					startPendAppThread();
					break;
				case Events.EVENT_PENDINAPP_ACCEPT_ALL:
					startAccAppThread();
					break;
			}
		} else {
			RetryDialog(getResources().getString(R.string.msg_connection), iEvent);
		}
	}

	/**
	 * @description: Dialog appears on server not respond or connectivity issue
	 */
	private void RetryDialog(String sMsg, final int iEvent) {
		final AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

		alertbox.setTitle("Warning..");
		alertbox.setMessage(sMsg);

		alertbox.setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener() {

			// execute when yes button is pressed
			public void onClick(DialogInterface dialog, int which) {
				// Retry goes back through ExecuteEvent, so the network is checked again before the
				// call restarts.
				ExecuteEvent(iEvent);
			}
		});

		alertbox.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {

			// execute when no button is pressed
			public void onClick(DialogInterface dialog, int which) {

				// Cancel logs the user out and opens the login screen; CLEAR_TOP removes
				// activities above an existing login screen in the task.
				CollectionList.DoLogout(getBaseContext());
				Intent lIntent = new Intent(getBaseContext(), LoginActivity.class);
				lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(lIntent);
			}
		});
		alertbox.show();
	}

	private void acceptAllApp() {

		String strAppointmentId = "";

		// Joins the ids with pipes: ids 12 and 34 give "12|34|", and the trailing pipe is then cut
		// to give "12|34".
		for (PendingAppointments fList : pList) {
			strAppointmentId = strAppointmentId.concat(String.valueOf(fList.getLngAppointmentID())).concat("|");
		}

		if (strAppointmentId.substring(strAppointmentId.length() - 1, strAppointmentId.length()).equals("|"))
			strAppointmentId = strAppointmentId.substring(0, strAppointmentId.length() - 1);

		{
			HttpPost request = new HttpPost(CommonFunctions.wsURL + "/" + METHOD_NAME_ACCEPT_ALL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
			params.add(new BasicNameValuePair("AppointmentID", strAppointmentId));
			params.add(new BasicNameValuePair("Device", "Android"));
			params.add(new BasicNameValuePair("SecurityCode", "YOUR_SECURITY_CODE"));

			// Each failure before a response arrives sets the marker and returns normally, so the
			// posted accept runnable still runs and offers a retry.
			try {
				request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			} catch (UnsupportedEncodingException e) {
				sMessage = "Host is unresolved";
				CommonFunctions.DoCatchOperation(e);
				return;
			}

			HttpClient client = new DefaultHttpClient();
			HttpResponse serverResponse = null;
			try {
				serverResponse = client.execute(request);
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

				int sCode = serverResponse.getStatusLine().getStatusCode();

				if (sCode == HttpStatus.SC_OK) {
					// the server's answer is the text of the result element
					XmlPullParser xmlpull = Xml.newPullParser();
					xmlpull.setInput(new StringReader(EntityUtils.toString(serverResponse.getEntity())));
					int eventCode = xmlpull.getEventType();
					// Reads only the first AcceptBulkAppointmentsResult element. Until it is read,
					// the accept counts as not done.
					sMessage = "Host is unresolved";
					// If the result element never appears, parsing stops at the end of the
					// document with the marker still set, and displayMessage offers a retry.
					while (eventCode != XmlPullParser.END_DOCUMENT) {
						if (eventCode == XmlPullParser.START_TAG
								&& "AcceptBulkAppointmentsResult".equals(xmlpull.getName())) {
							// displayMessage treats text starting with "true" as success and shows
							// any other non-empty text as a warning.
							sMessage = xmlpull.nextText();
							break;
						}
						eventCode = xmlpull.next();
					}
				} else {
					sMessage = "Host is unresolved";
					// A non-200 status is thrown to the shared catch only to be logged; the marker
					// is already set for the UI.
					throw new IOException("WS Call Failed-" + sCode + ": CalendarListActivity -> GetCalendarList()");
				}
			} catch (Exception e) {
				CommonFunctions.DoCatchOperation(e);
			} finally {
				// Runs on every path after execute, so each call's client is released whether
				// parsing succeeded or not.
				client.getConnectionManager().shutdown();
			}

		}

	}

	/**
	 * @description: This method will start a new thread to retrieve pending
	 * appointments
	 */
	private synchronized void startPendAppThread() {

		// Forgets an earlier run first: stopThread dismisses the dialog, cancels the timer and
		// drops references but does not interrupt that earlier thread.
		if (getServerData != null)
			stopThread();

		mHandler = new Handler();
		// The first call creates dataLoadProgress through onCreateDialog; later calls show the
		// same dialog.
		showDialog(mDialogProgress);

		getServerData = new Thread() {

			public void run() {
				try {

					getPendingApp();
					// Failures inside getPendingApp set sMessage and return normally, so this post
					// also happens after a failed load and displayList sees the marker.
					mHandler.post(startDrawing);
				} catch (Exception e) {
					// Only an exception escaping the call lands here; the run is released without
					// drawing anything.
					stopThread();
					CommonFunctions.DoCatchOperation(e);
				}
			}
		};

		getServerData.start();
		// Watchdog of 65 seconds in total with an empty tick; it fires once unless stopThread
		// cancels it first.
		objTimer = new CountDownTimer(65 * 1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {

				// A non-null thread field and a visible spinner mean the worker has not completed,
				// because stopThread would have nulled the field and cancelled this timer. The
				// spinner is dropped and a retry offered, while the thread field stays set for the
				// next start to clear.
				if (getServerData != null && dataLoadProgress.isShowing()) {
					dismissDialog(mDialogProgress);
					RetryDialog(getResources().getString(R.string.msg_connectivity), Events.EVENT_PENDINGAPP_LIST);
				}
			}

		}.start();

	}

	/**
	 * Mirrors startPendAppThread for the accept call; both flows use the same dialog id and the
	 * same mHandler field.
	 */
	private synchronized void startAccAppThread() {

		if (getAccData != null)
			stopThreadAcc();

		mHandler = new Handler();
		showDialog(mDialogProgress);

		getAccData = new Thread() {

			public void run() {
				try {

					acceptAllApp();
					// acceptAllApp records failures in sMessage instead of throwing, so
					// displayMessage chooses between a retry, a warning and success.
					mHandler.post(startDrawingApp);
				} catch (Exception e) {
					stopThreadAcc();
					CommonFunctions.DoCatchOperation(e);
				}
			}
		};

		getAccData.start();
		objTimerAcc = new CountDownTimer(65 * 1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {

				if (getAccData != null && dataLoadProgress.isShowing()) {
					dismissDialog(mDialogProgress);
					RetryDialog(getResources().getString(R.string.msg_connectivity), Events.EVENT_PENDINAPP_ACCEPT_ALL);
				}
			}

		}.start();

	}

	/**
	 * Synchronized with the start methods and active only while a list run is recorded, so a
	 * second call does nothing.
	 */
	private synchronized void stopThread() {

		try {
			if (getServerData != null) {

				// dataLoadProgress is still null if showDialog has never run.
				if (dataLoadProgress != null && dataLoadProgress.isShowing()) {
					dismissDialog(mDialogProgress);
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

	/**
	 * Same release as stopThread, for the accept flow's thread and timer.
	 */
	private synchronized void stopThreadAcc() {

		try {
			if (getAccData != null) {

				if (dataLoadProgress != null && dataLoadProgress.isShowing()) {
					dismissDialog(mDialogProgress);
				}
				if (objTimerAcc != null) {
					objTimerAcc.cancel();
					objTimerAcc = null;
				}
				getAccData = null;
				mHandler = null;
			}
		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
		}
	}

	private void displayMessage() {
		/**
		 * @description this method will display server response message its
		 * self
		 */
		if (sMessage.length() > 0 && !sMessage.startsWith("true")) {
			// The marker means the accept failed; it is cleared before the retry so a later result
			// is read fresh.
			if (sMessage.contains("Host is unresolved")) {
				sMessage = "";
				RetryDialog(getResources().getString(R.string.msg_connectivity), Events.EVENT_PENDINAPP_ACCEPT_ALL);
			} else {
				// Any other server text that does not start with "true" is shown unchanged.
				final AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

				alertbox.setTitle("Warning..");
				alertbox.setMessage(sMessage);

				alertbox.setNeutralButton("OK", new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				});

				alertbox.show();
			}
		} else {
			// Reached when sMessage is empty or starts with "true"; for example, a result text of
			// "true" counts as all accepted.
			final AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

			alertbox.setTitle("Info");
			alertbox.setMessage("All appointments are successfully accepted.");

			alertbox.setNeutralButton("OK", new android.content.DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				}
			});

			alertbox.show();
			// Clearing pList and the adapter empties the screen and makes Accept All inert;
			// gPendingApp is reset to match.
			pList = null;
			lstPendingApps.setAdapter(null);
			CommonFunctions.gPendingApp = 0;
		}
	}

	/**
	 * @description: Display list of pending appointments on listview
	 */
	private void displayList() {

		// A failed load offers its retry instead of an empty list.
		if (sMessage.contains("Host is unresolved")) {
			// A successful load leaves sMessage untouched, so the marker is cleared here to keep
			// the next success from being taken as a failure.
			sMessage = "";
			RetryDialog(getResources().getString(R.string.msg_connectivity), Events.EVENT_PENDINGAPP_LIST);
			return;
		}
		lstPendingApps = (ListView) findViewById(R.id.lstPendApp);

		// A null or empty list shows an empty view and a not-found warning.
		if (pList != null && !pList.isEmpty()) {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();

			for (PendingAppointments pApp : pList) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("Customer", pApp.getStrCustomerName());
				map.put("Service", pApp.getStrServiceName());
				map.put("Date", pApp.getStrAppointmentDate());

				// For outcall appointments the shown time is the start time moved later by
				// gOutcallTime, in place of the appointment time.
				if (pApp.getOutcallType() > 0) {
					Date dtServiceStartTime = CommonFunctions.convertStringToDate("yyyy-MM-dd HH:mm", pApp.getStrStartTime());
					// gOutcallTime is multiplied by 60000, so it counts minutes.
					dtServiceStartTime.setTime(dtServiceStartTime.getTime() + CommonFunctions.gOutcallTime * (60 * 1000));
					// Uses the 12-hour format and rewrites only exact midnight: a start of 23:45
					// plus 15 minutes formats as "12:00 AM" and is shown as "00:00 AM", while
					// "12:30 AM" is left as is.
					map.put(
							"Time",
							CommonFunctions.convertDateToString("hh:mm a", dtServiceStartTime).replace("12:00 AM",
									"00:00 AM"));
				} else {
					map.put("Time", pApp.getStrAppointmentTime());
				}

				list.add(map);
			}

			// Map keys and view ids pair by position: Customer, Service, Date and Time fill the
			// four value text views in order.
			adapter = new SimpleAdapter(this, list, R.layout.pending_appointment_listview,
					new String[] { "Customer", "Service", "Date", "Time" }, new int[] {
							R.id.txtPendAppCustomerValue, R.id.txtPendAppServiceValue, R.id.txtPendAppDateValue,
							R.id.txtPendAppTimeValue });
			lstPendingApps.setAdapter(adapter);
			lstPendingApps.setFastScrollEnabled(true);
			lstPendingApps.setSmoothScrollbarEnabled(true);

			// The list view keeps its own reference to the adapter, so clearing the field leaves
			// the rows in place.
			adapter = null;
			lstPendingApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {

					// The chosen appointment reaches the detail screen through a static field set
					// before the launch.
					PendingAppointmentInfo.pAppointment = pList.get(position);

					Intent mIntent = new Intent(parentView.getContext(), PendingAppointmentInfo.class);

					startActivityForResult(mIntent, APPOINTMENT_STATE_CHANGE);

				}
			});

		} else {
			lstPendingApps.setAdapter(null);
			final AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

			alertbox.setTitle("Warning..");
			alertbox.setMessage(getResources().getString(R.string.msg_appNotFound));

			alertbox.setNeutralButton("OK", new android.content.DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertbox.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case (APPOINTMENT_STATE_CHANGE):
				// Only RESULT_OK reloads, and the reload goes through ExecuteEvent, so it repeats
				// the network check.
				if (resultCode == Activity.RESULT_OK) {
					ExecuteEvent(Events.EVENT_PENDINGAPP_LIST);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * @description Get pending appointment service response
	 */

	private void getPendingApp() {

		// Form-encoded POST carrying the business and user ids from CommonFunctions globals.
		HttpPost request = new HttpPost(CommonFunctions.wsURL + "/" + METHOD_NAME_PENDINGAPP_DATA);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("BusinessID", String.valueOf(CommonFunctions.gBusinessID)));
		params.add(new BasicNameValuePair("UserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
		params.add(new BasicNameValuePair("Device", "Android"));
		params.add(new BasicNameValuePair("SecurityCode", "YOUR_SECURITY_CODE"));

		// As in acceptAllApp, each failure before a response sets the marker and returns normally.
		try {
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e);
			return;
		}

		HttpClient client = new DefaultHttpClient();
		HttpResponse serverResponse = null;

		try {
			serverResponse = client.execute(request);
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

			int sCode = serverResponse.getStatusLine().getStatusCode();

			if (sCode == HttpStatus.SC_OK) {
				PendingAppointmentParser pAppointmentParser = new PendingAppointmentParser(
						EntityUtils.toString(serverResponse.getEntity()));
				// pList is replaced only after a 200 reply; a null parse result is turned into an
				// exception so the marker is set.
				pList = pAppointmentParser.parse();
				if (pList == null)
					throw new IOException("Unreadable reply: PendingAppointmentsActivity -> getPendingApp()");
				// Keeps the global pending count equal to the number of appointments loaded.
				CommonFunctions.gPendingApp = pList.size();
			} else {
				sMessage = "Host is unresolved";
				throw new IOException("WS Call Failed-" + sCode
						+ ": PendingAppointmentsActivity -> getPendingApp()");
			}
		} catch (Exception e) {
			// Every failure after the response, including an unreadable reply, sets the marker for
			// displayList.
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e);
		} finally {
			client.getConnectionManager().shutdown();
		}

	}

	@Override
	protected void restoreStateFromFreeze() {
	}

	/** Called to create the dialog to be displayed. */
	@Override
	protected Dialog onCreateDialog(int id)

	{
		Dialog dialog = null;

		switch (id)

		{
			case (mDialogProgress): {
				// The dialog cannot be cancelled, so only the stop methods or the timers dismiss
				// it.
				dataLoadProgress = new ProgressDialog(this);
				dataLoadProgress.setMessage("Loading...");
				dataLoadProgress.setIndeterminate(true);
				dataLoadProgress.setCancelable(false);
				dataLoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog = dataLoadProgress;
				break;
			}

			default:

				// Any other dialog id gets no dialog.
				dialog = null;
		}
		return dialog;
	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The dialog showing means a call is still in progress as the screen closes. Both flows
		// are stopped because they share one dialog id; a call left behind by a stop still shows
		// its result on return.
		if (dataLoadProgress != null && dataLoadProgress.isShowing()) {
			stopThread();
			stopThreadAcc();
		}

		super.onDestroy();
	}

}
