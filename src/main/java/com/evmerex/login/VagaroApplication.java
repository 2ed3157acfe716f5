package com.evmerex.login;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * purpose :this class is acra application class
 * 
 * 
 */

@ReportsCrashes(formKey = "YOUR_FORM_KEY")
public class VagaroApplication extends Application {
	/*
	 * (non-Javadoc) Method Name : onCreate() Purpose : initialize the ACRA
	 * 
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {

		// ACRA is set up before super.onCreate() so crash reporting covers the rest of application
		// startup.
		ACRA.init(this);

		super.onCreate();
	}
}
