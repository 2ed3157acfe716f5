/*
 * Runs the login flow. The Login button checks the fields and the network, then a worker thread
 * calls the login web method and, for a user of several businesses, the business list. The worker
 * leaves its results in sMessage, objLogin and objBusinessList and posts startDrawing through a
 * Handler made on the UI thread, which closes the progress dialog and lets DoAction decide. A good
 * login stores or clears the remembered credentials, copies rights and business settings into
 * CommonFunctions globals and opens CalendarListActivity.
 */
package com.evmerex.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evmerex.beans.LoginUser;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.parsers.BusinessListParser;
import com.evmerex.parsers.LoginUserParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The first screen: the user logs in, picks a business when there are several, and goes on to the
 * calendar choice. Sign up and the demo videos are reached from here.
 */
public class LoginActivity extends BaseActivity
{
	/**
	 * Preferences file for the remembered user name and password; the logout in CollectionList
	 * clears the same file.
	 */
	public static final String PREFS_LOGIN = "LoginPrefs";
	private static final String METHOD_LOGIN = "UserLogin";
	private static final String METHOD_BUSINESS_LIST = "GetBusinessList";
	/**
	 * Id of the progress dialog, shared by showDialog, dismissDialog and onCreateDialog.
	 */
	private final int mDialogProgress = 1;
	EditText txtUsername, txtPassword;
	CheckBox chkRemember;
	/** The worker thread writes these and DoAction reads them on the UI thread. */
	private String sMessage = "";
	private LoginUser objLogin;
	private List<LoginUser> objBusinessList;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginview);
		SetActivityTitle(getString(R.string.login_title));
		SetActivityIcon();
		txtUsername = (EditText) findViewById(R.id.txtUsername);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		chkRemember = (CheckBox) findViewById(R.id.chkRemember);
		((TextView) findViewById(R.id.lblVersion)).setText(CommonFunctions.DISPLAY_VERSION);

		SharedPreferences prefs = getSharedPreferences(PREFS_LOGIN, MODE_PRIVATE);
		txtUsername.setText(prefs.getString("Username", ""));
		txtPassword.setText(prefs.getString("Password", ""));
		// Remember starts checked only when a user name is stored, which happens only when it was
		// checked at the last good login.
		chkRemember.setChecked(prefs.contains("Username"));

		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The user name is checked after trimming but the password as typed, so a password
				// of spaces is allowed.
				if (txtUsername.getText().toString().trim().length() == 0)
					MessageDialog("Please enter the user name.");
				else if (txtPassword.getText().toString().length() == 0)
					MessageDialog("Please enter the password.");
				else
					ExecuteEvent();
			}
		});
		findViewById(R.id.btnSignup).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(LoginActivity.this, SingUpActivity.class));
			}
		});
		findViewById(R.id.btnVideoDemo).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(LoginActivity.this, VideoList.class));
			}
		});
	}

	private void ExecuteEvent()
	{
		// With no connected network the call is not tried; Retry runs this check again.
		if (checkNetworkRechability())
			startThread();
		else
			RetryDialog(getString(R.string.msg_connection), retryLogin);
	}

	private final Runnable retryLogin = new Runnable()
	{
		public void run()
		{
			ExecuteEvent();
		}
	};

	/** Runs on the worker thread: the login call, then the business list for a user of several. */
	private void DoLogin(String sUsername, String sPassword)
	{
		// Both results are reset first, so a previous attempt's values cannot reach DoAction.
		objLogin = null;
		objBusinessList = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Username", sUsername));
		params.add(new BasicNameValuePair("Password", sPassword));
		sMessage = CollectionList.CallWebService(METHOD_LOGIN, params);
		if (sMessage.equals(CollectionList.HOST_UNRESOLVED))
			return;
		objLogin = new LoginUserParser(sMessage).GetLoginUser();
		// The message is emptied after parsing, so DoAction recognises a failed call only by the
		// HOST_UNRESOLVED text.
		sMessage = "";
		// A user of several businesses comes back without a business of its own.
		if (objLogin != null && objLogin.UserID > 0 && ToNumber(objLogin.BusinessID) == 0)
		{
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(objLogin.UserID)));
			sMessage = CollectionList.CallWebService(METHOD_BUSINESS_LIST, params);
			if (sMessage.equals(CollectionList.HOST_UNRESOLVED))
				return;
			objBusinessList = new BusinessListParser(sMessage).GetBusinessList();
			sMessage = "";
		}
	}

	/** Runs on the UI thread once the worker is done. */
	private void DoAction()
	{
		// A failed call is tested first, because objLogin is then null and would otherwise read as
		// a wrong password.
		if (sMessage.equals(CollectionList.HOST_UNRESOLVED))
		{
			sMessage = "";
			RetryDialog(getString(R.string.msg_connectivity), retryLogin);
		}
		else if (objLogin == null || objLogin.UserID == 0)
			MessageDialog("Invalid user name or password.");
		else
		{
			// The file is cleared before writing, so logging in with Remember unchecked removes
			// the stored credentials.
			SharedPreferences.Editor editor = getSharedPreferences(PREFS_LOGIN, MODE_PRIVATE).edit().clear();
			if (chkRemember.isChecked())
				editor.putString("Username", txtUsername.getText().toString()).putString("Password",
						txtPassword.getText().toString());
			editor.commit();
			CommonFunctions.gLoggedInUserID = objLogin.UserID;
			CommonFunctions.gCustomerRights = objLogin.CustomerRights;
			CommonFunctions.gCheckoutRights = objLogin.CheckoutRights;
			CommonFunctions.gCalConfigurationRights = objLogin.CalConfigurationRights;
			// Only a user with no business of its own gets a list; everyone else goes straight on.
			if (objBusinessList == null)
				StartBusiness(objLogin);
			else
				BindBusinessList();
		}
	}

	/** The user of several businesses picks the one to work in. */
	private void BindBusinessList()
	{
		setContentView(R.layout.businesslist);
		SetActivityTitle(getString(R.string.title_businesslist));
		List<String> names = new ArrayList<String>();
		for (LoginUser objBusiness : objBusinessList)
			names.add(objBusiness.BusinessNames);
		ListView lstBusiness = (ListView) findViewById(R.id.lstBusiness);
		lstBusiness.setAdapter(new ArrayAdapter<String>(this, R.layout.layoutmaster, R.id.txtview, names));
		lstBusiness.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id)
			{
				// The picked row's position matches objBusinessList, since the names were added in
				// the same order.
				StartBusiness(objBusinessList.get(position));
			}
		});
	}

	/** Sets the business globals the rest of the app reads, then opens the calendar choice. */
	private void StartBusiness(LoginUser objBusiness)
	{
		// Each text field goes through ToNumber and is then cast, so BusinessTax "8.25" gives
		// 8.25f and an empty OutcallTime gives 0.
		CommonFunctions.gBusinessID = (long) ToNumber(objBusiness.BusinessID);
		CommonFunctions.gBusinessName = objBusiness.BusinessNames;
		CommonFunctions.gCountryID = (long) ToNumber(objBusiness.CountryID);
		CommonFunctions.gCurrency = objBusiness.Currency == null ? "" : objBusiness.Currency;
		CommonFunctions.gBusinessTax = (float) ToNumber(objBusiness.BusinessTax);
		// parseBoolean gives true only for "true" in any letter case; null or any other text gives
		// false.
		CommonFunctions.gCalendarType = Boolean.parseBoolean(objBusiness.CalendarType);
		CommonFunctions.gMerchantAccount = (int) ToNumber(objBusiness.MerchantAccount);
		CommonFunctions.gPendingApp = (int) ToNumber(objBusiness.PendingApp);
		CommonFunctions.gShowAppType = Boolean.parseBoolean(objBusiness.ShowAppType);
		CommonFunctions.gShowAppGender = Boolean.parseBoolean(objBusiness.ShowAppGender);
		CommonFunctions.gOutcallTime = (short) ToNumber(objBusiness.OutcallTime);
		CommonFunctions.gOutcallPrice = ToNumber(objBusiness.OutcallPrice);
		CommonFunctions.gOutcallPointRedeem = (short) ToNumber(objBusiness.OutcallPointRedeem);
		// Nulling the calendar list and hours makes them load again for the chosen business.
		CommonFunctions.gCalList = null;
		CommonFunctions.calHours = null;
		startActivity(new Intent(this, CalendarListActivity.class));
	}

	/** The reply keeps numbers as text; an empty or unreadable one counts as 0. */
	private static double ToNumber(String sValue)
	{
		try
		{
			// Null throws and lands in the catch as well, so " 12 " gives 12.0 while null or "abc"
			// give 0.
			return Double.parseDouble(sValue.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	private void startThread()
	{
		// The fields are read here on the UI thread; the worker gets only the copied strings.
		final String sUsername = txtUsername.getText().toString().trim();
		final String sPassword = txtPassword.getText().toString();
		final Handler handler = new Handler();
		// The dialog cannot be cancelled, so the screen waits for the worker, which posts
		// startDrawing once DoLogin returns.
		showDialog(mDialogProgress);
		new Thread()
		{
			public void run()
			{
				DoLogin(sUsername, sPassword);
				handler.post(startDrawing);
			}
		}.start();
	}

	private Runnable startDrawing = new Runnable()
	{
		public void run()
		{
			// The dialog is closed before DoAction, which may show another dialog or switch the
			// layout.
			dismissDialog(mDialogProgress);
			DoAction();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Any other id gets no dialog.
		if (id != mDialogProgress)
			return null;
		ProgressDialog dataLoadProgress = new ProgressDialog(this);
		dataLoadProgress.setMessage("Loading...");
		dataLoadProgress.setIndeterminate(true);
		dataLoadProgress.setCancelable(false);
		return dataLoadProgress;
	}
}
