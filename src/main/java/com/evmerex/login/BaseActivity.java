/*
 * Subclasses call super.onCreate first, so the icon feature is requested before their own
 * setContentView; they then call SetActivityIcon and SetActivityTitle, as the login and video
 * screens do. The network check and the two warning dialogs are shared helpers.
 */
package com.evmerex.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Window;

/**
 * Base of every screen: the title bar with the app icon, and the network check. It does not send
 * the user to login, since the sign-up and video screens come before login.
 */
public class BaseActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set.
		getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}

	//To minimize repeated code of setting app icon 
	public void SetActivityIcon()
	{
		// This relies on FEATURE_LEFT_ICON having been requested in onCreate.
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,R.drawable.icon);
	}
	
	// To minimize repeated code of setting activity title
	public void SetActivityTitle(String sSubTitle)
	{
		// sSubTitle must not be null; an empty one leaves just the app name, otherwise "name: sub"
		// is shown.
		String sTitle = getResources().getString(R.string.app_name);
		
		if(sSubTitle.length() > 0)
			sTitle += ": " + sSubTitle;
		
		setTitle(sTitle);
	}
	
	//Checks whether a connected network is available
	public boolean checkNetworkRechability()
	{
		Boolean bNetwork = false;
		// The service lists every network the device knows, connected or not, so each entry is
		// checked.
		ConnectivityManager connectivityManager =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// The answer is true only if some Wi-Fi, WiMAX or mobile network with a known subtype (not
		// 0) is connected; an empty list gives false.
		NetworkInfo[] netArray = connectivityManager.getAllNetworkInfo();
		for(NetworkInfo networkInfo : netArray)
		{
			int netType = networkInfo.getType();
			// For mobile networks, subtype 0 is TelephonyManager.NETWORK_TYPE_UNKNOWN.
			int netSubType = networkInfo.getSubtype();
			if (netType == ConnectivityManager.TYPE_WIFI)
			{
				// Established Internet connectivity
				bNetwork = networkInfo.isConnected();
				if (bNetwork == true)
				{
					// Stopping at the first connected network keeps a later entry from resetting
					// the result to false.
					break;
				}
			}
			else if (netType == ConnectivityManager.TYPE_WIMAX)
			{
				// Established Internet connectivity
				bNetwork = networkInfo.isConnected();
				if (bNetwork == true)
				{
					break;
				}
			}
			else if (netType == ConnectivityManager.TYPE_MOBILE && netSubType != 0)
			{
				// Mobile network with a known subtype
				bNetwork = networkInfo.isConnected();
				if (bNetwork == true)
				{
					break;
				}
			}
			else
			{
				//No Network detected
				bNetwork = false;
			}
		}
		return bNetwork;
	}

	/** A warning with OK. */
	public void MessageDialog(String sMsg)
	{
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("Warning..");
		alertbox.setMessage(sMsg);
		// A null listener makes OK just close the dialog.
		alertbox.setNeutralButton("OK", null);
		alertbox.show();
	}

	/** A warning offering Retry, which runs retry, and Cancel. */
	public void RetryDialog(String sMsg, final Runnable retry)
	{
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("Warning..");
		alertbox.setMessage(sMsg);
		alertbox.setPositiveButton("Retry", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Retry runs the callback on the UI thread from the click; Cancel only closes the
				// dialog.
				retry.run();
			}
		});
		alertbox.setNegativeButton("Cancel", null);
		alertbox.show();
	}
}
