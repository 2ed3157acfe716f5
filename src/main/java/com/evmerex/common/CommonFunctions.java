/*
 * Static helpers and shared state for the app: string checks and formatting, error reporting,
 * image download, time-to-layout math for calendar appointments, status colors and icons,
 * card-reader parsing and tablet detection. Several helpers route errors through DoCatchOperation,
 * which logs them and passes a report built by GetStackTrace to CollectionList. The public static
 * fields hold session and configuration values; getOffSetButton needs dateToday and
 * dateBusinessStartTime set before it is called. The nested classes hold only int and short
 * constants used as status codes and switch labels.
 */
package com.evmerex.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.evmerex.beans.CalendarHours;
import com.evmerex.beans.CalendarList;
import com.evmerex.login.R;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class CommonFunctions {
	
	/**
	 * Returns an empty string for null or blank input. A value starting with the 9-character
	 * <![CDATA[ marker loses that marker and its last three characters, so "<![CDATA[abc]]>"
	 * becomes "abc".
	 */
	public static String RemoveCDATA(String string)
	{
		if(!CommonFunctions.HasValue(string)) string = "";
		else
		{
			if(string.startsWith("<![CDATA["))
			{
				string = string.substring(9 ,string.length()-3);
			}
		}
		return string;
		
	}
	public static Boolean validateEmail(String inputMail) {
		CharSequence inputStr = "@.";
		for(int i =0; i<inputStr.length(); i++)
		if(inputMail.indexOf(inputStr.charAt(i))<1) return false;
		return true;
	}
	
	/**
	 * Adds dashes counted from the right. Up to 4 characters stay as they are; 5 to 7 get one dash
	 * before the last four ("5551234" becomes "555-1234"); longer strings get two ("5551234567"
	 * becomes "555-123-4567").
	 */
	public static String formatPhoneNumber(String strPhone) {
		if(strPhone.length() > 4)
		{
			if(strPhone.length() > 4 && strPhone.length() <= 7){
				strPhone = strPhone.substring(0, strPhone.length()-4) + 
			  	  "-" + strPhone.substring(strPhone.length()-4, strPhone.length());
			}else if(strPhone.length() > 7){
				strPhone = strPhone.substring(0, strPhone.length()-7) + 
			 	  "-" + strPhone.substring(strPhone.length()-7, strPhone.length()-4) +
			 	  "-" + strPhone.substring(strPhone.length()-4, strPhone.length());
			}else{
				strPhone = "";
			}
		}
		return strPhone;
		
	}
	/**
	 * Returns false for null or for a value whose toString is empty or only whitespace; any other
	 * object, such as the number 0, counts as having a value.
	 */
	public static boolean HasValue(Object objValue) {
		boolean bReturn = true;
		
		if(objValue == null) {
			bReturn = false;
		} else {
			if(objValue.toString().length() == 0){
				bReturn = false;
			} else if("".equals(objValue.toString().trim())) {
				bReturn = false;
			}
		}
		
		return bReturn;
	}
	
	/**
	 * Function to check Double String has value 
	 * @param objValue
	 * @return
	 */
	public static boolean HasDoubleValue(Object objValue) {
		// Applies the same checks as HasValue, and a value that trims to a lone "." also counts as
		// empty.
		boolean bReturn = true;
		
		if(objValue == null) {
			bReturn = false;
		} else {
			if(objValue.toString().length() == 0){
				bReturn = false;
			} else if("".equals(objValue.toString().trim())) {
				bReturn = false;
			} else if(".".equals(objValue.toString().trim())) {
				bReturn = false;
			}
		}
		
		return bReturn;
	}
	
	/**
	 * Each character is nextInt(26) + 65, so the output holds only uppercase A to Z; a length of 0
	 * or less gives an empty string.
	 */
	public static String GenerateRandomString(int length)
	{
		StringBuilder stringBuilder = new StringBuilder();
        Random random = new Random();

        for (int i = 0; i < length; i++)
        {
            char tempChar = (char) (random.nextInt(26) + 65);
            stringBuilder.append(tempChar);
        }

        return stringBuilder.toString();
	}
	
	/***
	 * Use this sub:
	 * just place your try {} around the code and then DoCatchOperation(e)
	 * @param e
	 */
	public static void DoCatchOperation(Throwable e) {
		// Logs only the message; the full device and stack report from GetStackTrace goes to
		// CollectionList.GenerateException.
		Log.e("CommonFunctions", "Exception: " + e.getMessage());
		CollectionList.GenerateException(CommonFunctions.GetStackTrace(e));
	}
	
	/**
	 * Builds a text report that starts with device, firmware and build sections. A null throwable
	 * returns just that header; otherwise the message, each stack frame, and the direct cause with
	 * its frames follow.
	 */
	public static String GetStackTrace(final Throwable throwable)
	{
	   final StringBuilder text = new StringBuilder();
	   text.append("\n----------- Device -----------\n");
	    text.append("Brand: " + Build.BRAND + "\n");
	    text.append("Device: " + Build.DEVICE + "\n");
	    text.append("Model: " + Build.MODEL + "\n");
	    text.append("Id: " + Build.ID + "\n");
	    text.append("Product: " + Build.PRODUCT + "\n");
	   
	    text.append("\n----------- Firmware -----------\n");
	    text.append("SDK: " + Build.VERSION.SDK + "\n");
	    text.append("Release: " + Build.VERSION.RELEASE + "\n");
	    text.append("Incremental: " + Build.VERSION.INCREMENTAL + "\n");
	   
	    text.append("\n----------- Build -----------\n");
	    text.append("App Version: " + DEVICE + " " + DISPLAY_VERSION + "\n");
	    text.append("Webservice: " + wsURL + "\n");
	   	   
	   if (throwable == null) return text.toString();
	   
	   text.append("\n----------- Stack trace -----------\n");
	   if(throwable.getMessage() != null){
		   text.append(throwable.getMessage() + "\n");
	   } 
	   if (throwable.getStackTrace() != null) {
		   for (int i = 0; i < throwable.getStackTrace().length; i++) {
	        text.append("    " + throwable.getStackTrace()[i].toString() + "\n");
	      }
	    }
	   // Only one level of cause is written; causes nested deeper are left out.
	   Throwable cause = throwable.getCause();
	   if (cause != null)
	   {
	     text.append("\n----------- Cause -----------\n");
	     text.append(cause.toString() + "\n");
	      StackTraceElement[] arr = cause.getStackTrace();
	      for (int i = 0; i < arr.length; i++) {
	        text.append("    " + arr[i].toString() + "\n");
	     }
	   }
	   return text.toString();
	}
	
	/***
	 * Get Image from Internet
	 * @param myUrl
	 * @return
	 */
	public static Drawable ImageOperations(String myUrl) {
		// Returns null when fetch yields nothing or decoding throws; the content is cast to
		// InputStream and closed after the Drawable is created from it.
		Drawable bmpReturn = null;        
        try {
            Object content = fetch(myUrl);
            if(content != null)
            {
            	bmpReturn =  Drawable.createFromStream((InputStream) content, "src");
            	((InputStream) content).close();
            }
            
        } catch ( Exception e) {
        	DoCatchOperation(e);
        }
        
        return bmpReturn;
    }
	
	/***
	 * Get Image Stream from Internet
	 * @param address
	 * @return
	 */
	private static Object fetch(String address)
	{
		// URL.getContent opens a connection and returns an object chosen by the content handler;
		// on any exception the error is reported and null is returned.
		Object content = null;
		try {
			URL url = new URL(address);
		    content = url.getContent();
		} catch (Exception e) {
			DoCatchOperation(e);
		}    
	    return content;
	}
	
	/***
	 * Business Logic Global Variable
	 */
	public static long gLoggedInUserID = 0;
	public static long gCountryID = 0;
	public static String gCurrency = "" ;
	public static long gBusinessID = 0;
	public static String gBusinessName;
	public static long gCalendarID = 0;
	public static String gCalendarTitle;
	public static long gSPID = 0;
	public static String gSPName;
	public static int gPendingApp = 0;
	public static float gBusinessTax;
	public static Boolean gShowAppType;
	public static Boolean gShowAppGender;
	public static Boolean gCalendarType;
	public static double gOutcallPrice = 0.0;
	public static int gMerchantAccount;
	public static short gOutcallPointRedeem = 0;
	public static short gCustomerRights = 0;
	public static short gCheckoutRights = 0;
	public static short gCalConfigurationRights = 0;
	public static boolean gCalModify = false;
	public static short gOutcallTime = 0;
	public static StringBuilder gMobileProviderID = new StringBuilder("|");
	public static StringBuilder gMobileProviderName = new StringBuilder("|");
	public static StringBuilder gStateID = new StringBuilder("|");
	public static StringBuilder gStateNames = new StringBuilder("|");
	// Global Date Time Formatter
	public static String dateFormatter = "MM/dd/yyyy";
	/**
	 * dateFormatter is for display, while the ws patterns parse and build webservice values;
	 * appointment times use wsAppointmentDateFormatter after a 'T' separator is replaced by a
	 * space.
	 */
	public static String wsDateFormatter = "yyyy-MM-dd";
	public static String wsAppointmentDateFormatter = "yyyy-MM-dd HH:mm:ss";
	/**
	 * dateBusinessStartTime and dateToday stay null until set; getOffSetButton combines them, and
	 * formatting a null Date yields an empty string.
	 */
	public static Date dateBusinessStartTime = null;
	public static int calendarView = 1;
	public static int AgendaViewType = 1;
	public static Date dateBusinessEndTime = null;
	public static Date dateToday = null;
	
	/***
	 * Webservice Connection variable 
	 */
	public static final String APP_VERSION = "2.8.1";
	public static final String DISPLAY_VERSION = "v" + CommonFunctions.APP_VERSION;
	public static String wsURL = "https://webservice2-8-1.example/AppWebService.asmx";
	public static final String SECURITY_CODE = "U2VtYXBob3JlQDA5";
	public static final String DEVICE = "Android";
	public static final String wsNAMESPACE = "http://tempuri.org/";
	public static String currentXMLString = null;
	
	// Calendar Use
	public static List<CalendarList> gCalList = null;
	public static List<CalendarHours> calHours = null;
	
	/**
	 * Reads "H:mm" as hours, adding a quarter, half or three quarters only for minutes 15, 30 and
	 * 45: "13:45" gives 13.75, while "9:10" gives 9.0. Input without a colon or with non-numeric
	 * parts throws.
	 */
	public static float convertTimeToFloat(String sTime)
	{
		float fTime = Float.parseFloat(sTime.split("\\:")[0]);
		switch(Integer.parseInt(sTime.split("\\:")[1]))
		{
			case 15:
				fTime += 0.25;
				break;
			case 30:
				fTime += 0.5;
				break;
			case 45:
				fTime += 0.75;
				break;
			default: 
				break;
		}
		return fTime;
	}
	
	public static float getAppointmentHeight(String appStartTime, String appEndTime) {
		float f = 0.0F;
	    
		Date appStartDate = convertStringToDate(CommonFunctions.wsAppointmentDateFormatter, appStartTime.replace("T", " "));
		Date appEndDate = convertStringToDate(CommonFunctions.wsAppointmentDateFormatter, appEndTime.replace("T", " "));
		
		// Integer division drops leftover seconds. The result counts quarter-hour units: 10:00 to
		// 11:30 is 90 minutes, giving 6.0, and a zero or negative length returns 1.
		long diffMin = (appEndDate.getTime() - appStartDate.getTime()) / (60 * 1000);
		
		if(diffMin > 0){
			f = diffMin / 15.0F;
		}else {
			return 1F;
		}
       
        return f;
	}
	
	/*
	 * Function  : Calculate the appointment button offset from start time
	 * Output    : offset in minutes
	 */
	public static float getOffSetButton(String appStartTime) {
		
		// Joins the date of dateToday with the time of dateBusinessStartTime and returns whole
		// minutes from that moment to the appointment start. With a 09:00 start, a 10:30
		// appointment gives 90; a start at or before the business start gives 0.
		float f = 0;
	    
		Date appStartDate = convertStringToDate(CommonFunctions.wsAppointmentDateFormatter, appStartTime.replace("T", " "));
		Date startDateTime = convertStringToDate(CommonFunctions.wsAppointmentDateFormatter, 
				convertDateToString("yyyy-MM-dd",dateToday).concat(convertDateToString(" HH:mm:ss",dateBusinessStartTime)));

		long diffMin = (appStartDate.getTime() - startDateTime.getTime()) / (60 * 1000);
		
		if(diffMin > 0.0){
			f = diffMin;
		}
 
        return f;
	}
	
	/**
	 * Creates a new SimpleDateFormat on each call; a ParseException is reported and null is
	 * returned.
	 */
	public static Date convertStringToDate(String sFormat, String date)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat(sFormat);
		Date dDate = null;
		try {
			dDate = dateFormat.parse(date);
		} catch (ParseException e) {
			DoCatchOperation(e);
		}
		
		return dDate;
	}
	
	/**
	 * A null date gives an empty string instead of throwing.
	 */
	public static String convertDateToString(String sFormat, Date date)
	{
		String sDate;
		
		if(date == null){
			sDate = "";
		}else {
			SimpleDateFormat dFormat = new SimpleDateFormat(sFormat);
			sDate = dFormat.format(date);
		}
		
		return sDate;
	}
	/**
	 * Inner holder classes whose static final ints and shorts are compile-time constants, so they
	 * can serve as case labels in the switches below.
	 */
	public class NoteType
	{
		public static final int All = 0;
		public static final int General = 1;
		public static final int Allergy = 2;
		public static final int Formula = 3;
	}
	public class MerchantAccount
	{
		public static final int NoMerchantAccount = 1;
		public static final int CommonMerchantAccountCardDoesNotPresent = 2;
		public static final int CommonMerchantAccountCardPresent = 3;
	}
	public class AppointmentStatus
	{
		public static final int Accepted = 1;
		public static final int Show = 2;
		public static final int NoShow = 3;
		public static final int ServiceInProgress = 4;
		public static final int ServiceComplete = 5;
		public static final int Cancel = 6;
		public static final int NeedAcceptance = 7;
		public static final int Denied = 8;
		public static final int PersonalOff = 9;
		public static final int AwaitingConfirmation = 10;
		public static final int Confirmed = 11;
	}
	
	public class AppointmentType
	{
		public static final short NNR = 2;
		public static final short NR = 1;
		public static final short RNR = 4;
		public static final short RR = 3;
	}
	public class NavigationFrom
	{
		public static final short fromCustomer = 0;
		public static final short fromCalendar = 1;
		public static final short fromCheckout = 2;
		public static final short fromCCEmail = 3;
		public static final short fromGCRecipient = 4;
	}

	/**
	 * Maps a status to its icon resource id; PersonalOff and unknown statuses return 0.
	 */
	public static int getAppStatBitmap(int iAppStatus)
	{
		int iBitmap = 0;
		switch(iAppStatus){
		 case AppointmentStatus.Accepted:
			 iBitmap = R.drawable.app_accepted;
			 break;
		 case AppointmentStatus.Show:
			 iBitmap = R.drawable.app_show;
			 break;
		 case AppointmentStatus.NoShow:
			 iBitmap = R.drawable.app_noshow;
			 break;
		 case AppointmentStatus.ServiceInProgress:
			 iBitmap = R.drawable.app_service_in_progress;
			 break;
		 case AppointmentStatus.ServiceComplete:
			 iBitmap = R.drawable.app_service_complete;
			 break;
		 case AppointmentStatus.Cancel:
			 iBitmap = R.drawable.app_cancel;
			 break;
		 case AppointmentStatus.NeedAcceptance:
			 iBitmap = R.drawable.app_need_acceptance;
			 break;
		 case AppointmentStatus.Denied:
			 iBitmap = R.drawable.app_denied;
			 break;
		 case AppointmentStatus.AwaitingConfirmation:
			 iBitmap = R.drawable.app_awaiting;
			 break;
		 case AppointmentStatus.Confirmed:
			 iBitmap = R.drawable.app_confirmed;
			 break;
		 default: iBitmap = 0;
		}
		return iBitmap;
	}
	
	/**
	 * The Short argument is unboxed for the switch, so null throws NullPointerException. Cancel
	 * and Denied share one color, and the Confirmed color also serves as the default; alpha is
	 * passed through unchanged.
	 */
	public static int getColor(Short AppointmentStatusID, int alpha)
	{
		switch(AppointmentStatusID){
		 case AppointmentStatus.Accepted:
			 return  Color.argb(alpha, 113, 154, 210) ;
		 	
		 case AppointmentStatus.Show:
			 return  Color.argb(alpha, 82, 205, 100) ;

		 case AppointmentStatus.NoShow:
			 return  Color.argb(alpha, 231, 52, 52) ;
	
		 case AppointmentStatus.ServiceInProgress:
			 return  Color.argb(alpha, 49, 168, 67) ;

		 case AppointmentStatus.ServiceComplete:
			 return  Color.argb(alpha, 180, 180, 180) ;

		 case AppointmentStatus.Cancel:
			 return  Color.argb(alpha, 77, 107, 253) ;

		 case AppointmentStatus.NeedAcceptance:
			 return  Color.argb(alpha, 209, 200, 227) ;

		 case AppointmentStatus.Denied:
			 return  Color.argb(alpha, 77, 107, 253) ;

		 case AppointmentStatus.PersonalOff:
			 return  Color.argb(alpha, 143, 84, 44) ;

		 case AppointmentStatus.AwaitingConfirmation:
			 return  Color.argb(alpha, 255, 224, 131) ;

		 case AppointmentStatus.Confirmed:
			 return  Color.argb(alpha, 215, 101, 67) ;

		 default: return  Color.argb(alpha, 215, 101, 67) ;
		}
	}
	
	/**
	 * Lighter partner of getColor, used by ColorButton as the top stop of its gradient. For Cancel
	 * and Denied it equals the base color, so those fills show no gradient.
	 */
	public static int getLightColor(Short AppointmentStatusID, int alpha)
	{
		switch(AppointmentStatusID){
		 case AppointmentStatus.Accepted:
			 return  Color.argb(alpha, 179, 205, 239) ;
		 	
		 case AppointmentStatus.Show:
			 return  Color.argb(alpha, 119, 239, 135) ;

		 case AppointmentStatus.NoShow:
			 return  Color.argb(alpha, 255, 95, 95) ;
	
		 case AppointmentStatus.ServiceInProgress:
			 return  Color.argb(alpha, 83, 191, 98) ;

		 case AppointmentStatus.ServiceComplete:
			 return  Color.argb(alpha, 212, 212, 212) ;

		 case AppointmentStatus.Cancel:
			 return  Color.argb(alpha, 77, 107, 253) ;

		 case AppointmentStatus.NeedAcceptance:
			 return  Color.argb(alpha, 219, 209, 239) ;

		 case AppointmentStatus.Denied:
			 return  Color.argb(alpha, 77, 107, 253) ;

		 case AppointmentStatus.PersonalOff:
			 return  Color.argb(alpha, 175, 116, 76) ;

		 case AppointmentStatus.AwaitingConfirmation:
			 return  Color.argb(alpha, 255, 231, 159) ;

		 case AppointmentStatus.Confirmed:
			 return  Color.argb(alpha, 255, 182, 159) ;

		 default: return  Color.argb(alpha, 255, 182, 159) ;
		}
	}
	
	/**
	 * When the swipe text holds "?;" and its first "=" comes after the first "?;", returns the
	 * trimmed characters between them, so "xx?;1234=99" gives "1234". Otherwise the whole input is
	 * returned trimmed.
	 */
	public static String GetCreditCardNumberFromCardReader(String scardReadernumber)
	{
		try
		{
			if (scardReadernumber.contains("?;") && scardReadernumber.contains("="))
	        {
	              if (scardReadernumber.indexOf('=') > scardReadernumber.indexOf("?;"))
	              {
	                    scardReadernumber = scardReadernumber.substring(scardReadernumber.indexOf("?;")+ 2, scardReadernumber.indexOf("="));
	              }
	        }
			return scardReadernumber.trim();
		}
		catch (Exception ex)
		{
			DoCatchOperation(ex);
		}

		return scardReadernumber.trim();
    }
	
	/***
	 * Function to find current device Tablet or not.
	 * @param wmgr
	 * @return
	 */
	public static boolean isTablet(WindowManager wmgr) {
		// Treats the device as a tablet when the display width is at least 600 dp; 1200 px at
		// density 2.0 is exactly 600.
		Display mDisplay = wmgr.getDefaultDisplay();
		 DisplayMetrics dm = new DisplayMetrics();
		 mDisplay.getMetrics(dm);
		 if(dm.widthPixels / dm.density >= 600) {
			 return true;
		 } else {
			 return false;
		 }
	}
	
	/**
	 * Function to detect current is tablet or not.
	 * @return
	 */
	public static boolean isTablet(Context context) {
		
		// Computes the screen diagonal in inches from pixels and physical dpi and treats 6 or more
		// as a tablet; 1080 by 1920 px at 420 dpi gives about 5.2, so the result is false. Any
		// Throwable is reported and gives false.
		boolean iTablet = false;
		
		try {
			    DisplayMetrics dm = context.getResources().getDisplayMetrics();
			    float screenWidth = dm.widthPixels / dm.xdpi;
			    float screenHeight = dm.heightPixels / dm.ydpi;
			    double size = Math.sqrt(Math.pow(screenWidth, 2) +
			    		               Math.pow(screenHeight, 2));
		        if (size >= 6) {
		        	iTablet = true;
		        }
			} catch(Throwable t) {
				DoCatchOperation(t);
			}
		    return iTablet;
	 }
}
