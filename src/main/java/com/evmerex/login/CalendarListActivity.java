/*
 * Shows the calendars of the selected business and lets the user pick one, storing the choice in
 * CommonFunctions globals. onCreate reuses the cached CommonFunctions.gCalList, or, when the
 * network is reachable, starts a worker thread that posts a form request to the web service,
 * parses the reply and fills both the static objCalList and that cache. The worker posts
 * startDrawing through a Handler made on the UI thread, which binds the list and then clears the
 * thread state. Failures travel through the static sMessage, which BindList checks to show a retry
 * dialog instead of the list; a 65-second timer offers the same retry while the progress dialog is
 * still up.
 */
package com.evmerex.login;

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

import com.evmerex.beans.CalendarList;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.parsers.CalendarListParser;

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

import pl.alsavia.vetch.ancal.AnCal;

public class CalendarListActivity extends BaseActivity
{
	private static List<CalendarList> objCalList = null;
	private static final String METHOD_NAME = "GetCalendarList";
	ListView lstCalendar;
	private final int mDialogProgress = 1;
	ProgressDialog dataLoadProgress;
	private Handler mHandler;
	Thread getServerData;
	static String sMessage = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendarlist);
		super.SetActivityTitle(this.getString(R.string.title_calendarlist));
		super.SetActivityIcon();
		// When no business is selected (gBusinessID zero or below), nothing is loaded or bound and
		// the list stays empty.
		if (CommonFunctions.gBusinessID > 0)
		{
			// The cache filled by GetCalendarList lets later visits skip the network call.
			if (CommonFunctions.gCalList == null)
			{
				ExecuteEvent();
			}
			else
			{
				objCalList = CommonFunctions.gCalList;
				BindList();
			}
		}
	}

	private void ExecuteEvent()
	{
		if (super.checkNetworkRechability())
		{
			startThread();
		}
		else
		{
			RetryDialog(getResources().getString(R.string.msg_connection));
		}
	}

	/**
	 * Retry reruns the reachability check and the load. Cancel logs out and starts LoginActivity
	 * with CLEAR_TOP, so activities stacked above it are removed.
	 */
	private void RetryDialog(String sMsg)
	{
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("Warning..");
		alertbox.setMessage(sMsg);
		alertbox.setPositiveButton("Retry",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// go ahead to retry
						ExecuteEvent();
					}
				});
		alertbox.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						CollectionList.DoLogout(CalendarListActivity.this
								.getBaseContext());
						Intent logoutIntent = new Intent(
								CalendarListActivity.this.getBaseContext(),
								LoginActivity.class);
						// Clear the activities above LoginActivity
						logoutIntent
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						CalendarListActivity.this
								.startActivity(logoutIntent);
					}
				});
		alertbox.show();

	}

	/**
	 * Runs on the worker thread, so it writes only statics and globals, never views. Encoding and
	 * transport failures set sMessage and return false. A non-200 status sets sMessage and throws
	 * into the general catch. A parse failure returns false without touching sMessage, so BindList
	 * then binds whatever objCalList already holds.
	 */
	public static Boolean GetCalendarList()
	{
		HttpResponse httpResponse = null;
		HttpPost request = new HttpPost(CommonFunctions.wsURL + "/"
				+ METHOD_NAME);
		// adding the parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("LoggedInUserID",
				String.valueOf(CommonFunctions.gLoggedInUserID)));
		params.add(new BasicNameValuePair("BusinessID", String.valueOf(
				CommonFunctions.gBusinessID)));
		params.add(new BasicNameValuePair("Device", "Android"));
		params.add(new BasicNameValuePair("SecurityCode",
				"U2VtYXBob3JlQDA5"));
		try
		{
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e)
		{
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e);
			return false;
		}

		DefaultHttpClient client = new DefaultHttpClient();
		try
		{
			httpResponse = client.execute(request);
		} catch (ClientProtocolException e)
		{
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e);
			return false;
		} catch (IOException e)
		{
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e);
			return false;
		}

		try
		{
			int sCode = httpResponse.getStatusLine().getStatusCode();
			if (sCode != HttpStatus.SC_OK)
			{
				sMessage = "Host is unresolved";
				throw new IOException("WS Call Failed-" + sCode
						+ ": CalendarListActivity -> GetCalendarList()");
			}
			CalendarListParser objCalParser = new CalendarListParser(
					EntityUtils.toString(httpResponse.getEntity()));
			// The static and the cache hold the same list, so the cached path in onCreate and the
			// click handler index identical entries.
			CommonFunctions.gCalList = objCalList = objCalParser
					.GetCalendarList();
			// Store data if a single calendar exists
			if ((objCalList.size() == 1))
			{
				// With exactly one calendar it is preselected here without a click. The title
				// prefers the service provider name and falls back to CalendarTitle when that name
				// is empty.
				CommonFunctions.gCalendarID = objCalList.get(0).CalendarID;
				CommonFunctions.gCalendarTitle = (objCalList.get(0)
						.ServiceProviderName.length() > 0) ? objCalList.get(0)
						.ServiceProviderName : objCalList.get(0).CalendarTitle;
				CommonFunctions.gSPID = objCalList.get(0).ServiceProviderID;
				CommonFunctions.gSPName = objCalList.get(0).ServiceProviderName;
				CommonFunctions.gCalModify = objCalList.get(0).canModify;
			}
			return true;
		} catch (Exception e)
		{
			CommonFunctions.DoCatchOperation(e);
			return false;
		}
		finally
		{
			// The finally block runs after each return in the try, so the connection manager is
			// shut down on success and on failure alike.
			client.getConnectionManager().shutdown();
		}
	}

	private void BindList()
	{
		// Clearing sMessage consumes the failure, so a later bind from the cache does not show the
		// dialog again.
		if (sMessage.contains("Host is unresolved"))
		{
			sMessage = "";
			RetryDialog(getResources().getString(R.string.msg_connectivity));
		}
		else
		{
			lstCalendar = (ListView) findViewById(R.id.lstCalendar);
			// A null list covers the case where no load has ever succeeded.
			if (objCalList == null || objCalList.isEmpty())
			{
				// Clear the list when there is nothing to show
				lstCalendar.setAdapter(null);
			}
			else
			{
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				Map<String, String> map = null;
				// Each row uses the same name rule as the single-calendar case. For example, an
				// empty ServiceProviderName shows CalendarTitle.
				for (int i = 0; i < objCalList.size(); i++)
				{
					map = new HashMap<String, String>();
					map.put("calendar",
							(objCalList.get(i).ServiceProviderName.length() > 0) ? objCalList
									.get(i).ServiceProviderName : objCalList
									.get(i).CalendarTitle);
					list.add(map);
				}
				SimpleAdapter adapter = new SimpleAdapter(this, list,
						R.layout.layoutmaster, new String[]
						{ "calendar" }, new int[]
				{ R.id.txtview });
				lstCalendar.setAdapter(adapter);
				lstCalendar.setFastScrollEnabled(true);
				lstCalendar.setSmoothScrollbarEnabled(true);
				// initialize bundle object
				final Bundle args = getIntent().getExtras();
				// position indexes objCalList directly because the rows were built in list order.
				lstCalendar.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parentView,
							View childView, int position, long id)
					{
						// Disabling the list blocks a second tap while the next screen opens;
						// onStart and onResume enable it again on return.
						lstCalendar.setEnabled(false);
						CommonFunctions.calHours = null;
						CommonFunctions.gCalendarID = objCalList.get(position).CalendarID;
						CommonFunctions.gCalendarTitle = (objCalList
								.get(position).ServiceProviderName.length() > 0) ? objCalList
								.get(position).ServiceProviderName : objCalList
								.get(position).CalendarTitle;
						CommonFunctions.gSPID = objCalList.get(position).ServiceProviderID;
						CommonFunctions.gSPName = objCalList.get(position).ServiceProviderName;
						CommonFunctions.gCalModify = objCalList.get(position).canModify;
						// When opened to change the calendar, return to the caller
						if (args != null
								&& args.getBoolean("IsChangeCal"))
						{
							// create new intent
							Intent mIntent = new Intent();
							// The result intent carries no data; the selection exists only in the
							// CommonFunctions fields set above.
							CalendarListActivity.this.setResult(
									RESULT_OK, mIntent);
							// finish current activity
							CalendarListActivity.this.finish();
						}
						else
						{
							// otherwise open the calendar view
							Intent calendarScreen = new Intent(
									CalendarListActivity.this, AnCal.class);
							CalendarListActivity.this
									.startActivity(calendarScreen);
						}
					}
				});
			}
		}
	}

	/**
	 * Shares the activity lock with stopThread. An earlier worker reference is dropped first,
	 * which dismisses its dialog; that thread is not interrupted and may still post startDrawing.
	 */
	private synchronized void startThread()
	{
		if (getServerData != null)
		{
			stopThread();
		}
		// The Handler is created on the UI thread, so the posted startDrawing runs there, where
		// BindList may touch views.
		mHandler = new Handler();
		this.showDialog(mDialogProgress);

		getServerData = new Thread()
		{
			public void run()
			{
				try
				{
					// The boolean result is not checked; the outcome reaches the UI only through
					// sMessage and objCalList.
					GetCalendarList();
					mHandler.post(startDrawing);
				} catch (Exception e)
				{
					stopThread();
					CommonFunctions.DoCatchOperation(e);
				}
			}
		};
		getServerData.start();

		// Runs 65000 ms with 1000 ms ticks, and only onFinish acts. The timer is not cancelled
		// when the load ends; the isShowing check makes it do nothing then.
		new CountDownTimer(65000, 1000)
		{
			public void onTick(long millisUntilFinished)
			{
				// Nothing to do on each tick
			}

			public void onFinish()
			{
				// dataLoadProgress is assigned in onCreateDialog during the showDialog call in
				// startThread, so it is non-null by now.
				if ((getServerData != null)
						&& (dataLoadProgress.isShowing()))
				{
					dismissDialog(mDialogProgress);
					RetryDialog(getResources().getString(
							R.string.msg_connectivity));
				}
			}
		}.start();
	};

	private Runnable startDrawing = new Runnable()
	{
		public void run()
		{
			BindList();
			// stopThread runs after binding. It dismisses the progress dialog and nulls
			// getServerData, so the pending timer check fails.
			stopThread();
		}
	};

	/**
	 * The null check on getServerData makes a second call do nothing. dismissDialog is only called
	 * while the dialog is showing.
	 */
	private synchronized void stopThread()
	{
		try
		{
			if (getServerData != null)
			{
				if (dataLoadProgress != null && dataLoadProgress.isShowing()) dismissDialog(mDialogProgress);
				getServerData = null;
				mHandler = null;
			}
		} catch (Exception e)
		{
			CommonFunctions.DoCatchOperation(e);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		// Managed dialogs are created once by showDialog and reused after that, so
		// dataLoadProgress keeps referring to the instance that is on screen.
		case mDialogProgress:
			StringBuilder loutMess = new StringBuilder("Loading");
			loutMess.append("...");
			dataLoadProgress = new ProgressDialog(this);
			dataLoadProgress.setMessage(loutMess);
			dataLoadProgress.setIndeterminate(true);
			// The dialog cannot be cancelled, so it closes only through stopThread or the timeout
			// retry.
			dataLoadProgress.setCancelable(false);
			dataLoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = dataLoadProgress;
			break;
		}
		return dialog;
	}

	// Re-enable the list when the screen is shown again
	@Override
	public void onStart()
	{
		if (lstCalendar != null) lstCalendar.setEnabled(true);
		super.onStart();
	}

	// Re-enable the list when the screen is resumed
	@Override
	public void onResume()
	{
		if (lstCalendar != null) lstCalendar.setEnabled(true);
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		// Check if Progress Dialog is showing
		if (dataLoadProgress != null && dataLoadProgress.isShowing())
		{
			// A load still running when the screen closes drops the worker reference and the
			// dialog; one left behind by a stop still binds the list for the return.
			stopThread();
		}
		super.onDestroy();
	}
}
