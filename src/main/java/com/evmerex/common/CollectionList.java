/*
 * Sends form-encoded POSTs to the app's web service and reads the XML replies for screens across
 * the app. CallWebService is the single way out: it adds the device fields and turns every failure
 * into the HOST_UNRESOLVED text that callers compare against. CallStringWebService then picks the
 * first string element out of a reply. Most calls start from UserParams, so the logged-in user and
 * business go with them, and results land in CommonFunctions globals shared with the rest of the
 * app.
 */
package com.evmerex.common;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Xml;

import com.evmerex.beans.CalendarHours;
import com.evmerex.customer.MobileProviderActivity;
import com.evmerex.login.LoginActivity;
import com.evmerex.parsers.CalendarHoursParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.acra.ErrorReporter;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Calls shared by several screens: logout, calendar hours, contact import, mobile providers,
 * bookings and error reports.
 */
public class CollectionList {

	/**
	 * Callers detect failure by comparing a reply with this text using equals, so it is the one
	 * value that marks an error.
	 */
	public static final String HOST_UNRESOLVED = "Host is unresolved";

	/**
	 * Posts the parameters, with Device and SecurityCode added, to the web method. Gives the reply
	 * XML, or "Host is unresolved" when the call fails or the status is not 200.
	 */
	public static String CallWebService(String sMethodName, List<NameValuePair> params)
	{
		// These pairs go into the caller's own list, so a list passed in twice would carry them
		// twice.
		params.add(new BasicNameValuePair("Device", CommonFunctions.DEVICE));
		params.add(new BasicNameValuePair("SecurityCode", CommonFunctions.SECURITY_CODE));
		DefaultHttpClient client = new DefaultHttpClient();
		try
		{
			HttpPost request = new HttpPost(CommonFunctions.wsURL + "/" + sMethodName);
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(request);
			int sCode = response.getStatusLine().getStatusCode();
			// A status other than 200 is thrown so that it takes the same path as a network error
			// and gives the same reply.
			if (sCode != HttpStatus.SC_OK)
				throw new IOException("WS Call Failed-" + sCode + ": CollectionList -> " + sMethodName);
			// The body must be read here, before the finally block shuts the connection manager
			// down.
			return EntityUtils.toString(response.getEntity());
		}
		catch (Exception e)
		{
			CommonFunctions.DoCatchOperation(e);
			return HOST_UNRESOLVED;
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
	}

	/** Gives the text of the first string element of the reply, or the failure text as it is. */
	private static String CallStringWebService(String sMethodName, List<NameValuePair> params)
	{
		String sReply = CallWebService(sMethodName, params);
		if (sReply.equals(HOST_UNRESOLVED))
			return sReply;
		try
		{
			XmlPullParser xmlpull = Xml.newPullParser();
			xmlpull.setInput(new StringReader(sReply));
			for (int eventCode = xmlpull.getEventType(); eventCode != XmlPullParser.END_DOCUMENT; eventCode = xmlpull.next())
			{
				// A reply such as <string>true</string> gives "true"; only the first string
				// element counts.
				if (eventCode == XmlPullParser.START_TAG && "string".equals(xmlpull.getName()))
					return xmlpull.nextText();
			}
		}
		catch (Exception e)
		{
			CommonFunctions.DoCatchOperation(e);
		}
		// A reply with no string element, or one that fails to parse, gives an empty string rather
		// than HOST_UNRESOLVED.
		return "";
	}

	/**
	 * Start of most parameter lists: the logged-in user and business ids as decimal text.
	 */
	private static List<NameValuePair> UserParams()
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
		params.add(new BasicNameValuePair("BusinessID", String.valueOf(CommonFunctions.gBusinessID)));
		return params;
	}

	/** Ends the session: the user, the business, its rights and the calendar data are cleared. */
	public static void DoLogout(Context context)
	{
		// Only globals in memory are reset; the saved login preferences stay unless the
		// two-argument form clears them.
		CommonFunctions.gLoggedInUserID = 0;
		CommonFunctions.gCountryID = 0;
		CommonFunctions.gCurrency = "";
		CommonFunctions.gBusinessID = 0;
		CommonFunctions.gBusinessName = null;
		CommonFunctions.gCalendarID = 0;
		CommonFunctions.gCalendarTitle = null;
		CommonFunctions.gSPID = 0;
		CommonFunctions.gSPName = null;
		CommonFunctions.gPendingApp = 0;
		CommonFunctions.gCustomerRights = 0;
		CommonFunctions.gCheckoutRights = 0;
		CommonFunctions.gCalConfigurationRights = 0;
		CommonFunctions.gCalModify = false;
		CommonFunctions.gCalList = null;
		// Nulling calHours makes the next getCalHours call fetch the hours again.
		CommonFunctions.calHours = null;
		CommonFunctions.dateToday = null;
	}

	/** The user's own logout; with bForgetLogin the remembered user name and password go too. */
	public static void DoLogout(Context context, boolean bForgetLogin)
	{
		DoLogout(context);
		if (bForgetLogin)
			context.getSharedPreferences(LoginActivity.PREFS_LOGIN, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/** Hands an error report to the crash reporter; it never throws. */
	public static void GenerateException(String sReport)
	{
		try
		{
			ErrorReporter.getInstance().handleSilentException(new Exception(sReport));
		}
		catch (Throwable t)
		{
			// The report is lost, but reporting must not fail the caller.
		}
	}

	/**
	 * Fills CommonFunctions.calHours with the opening hours of the selected calendar. They are kept
	 * until the calendar changes, unless iReload is not 0. The list is never left null.
	 */
	public static String getCalHours(Context context, int iReload)
	{
		// Cached hours are used only when present: an empty list is fetched again even with
		// iReload 0.
		if (iReload == 0 && CommonFunctions.calHours != null && !CommonFunctions.calHours.isEmpty())
			return "true";
		List<NameValuePair> params = UserParams();
		params.add(new BasicNameValuePair("CalendarID", String.valueOf(CommonFunctions.gCalendarID)));
		String sReply = CallWebService("GetCalendarHours", params);
		if (sReply.equals(HOST_UNRESOLVED))
		{
			// On failure an empty list replaces null so callers can loop over it; the business
			// start and end times keep their old values.
			if (CommonFunctions.calHours == null)
				CommonFunctions.calHours = new ArrayList<>();
			return sReply;
		}
		CommonFunctions.calHours = new CalendarHoursParser(sReply).parse();
		// The business day runs from the earliest opening to the latest closing of the week; with
		// no hours at all it is the whole day.
		String sStart = CommonFunctions.calHours.isEmpty() ? "00:00:00" : "23:59:59";
		String sEnd = CommonFunctions.calHours.isEmpty() ? "23:59:59" : "00:00:00";
		for (CalendarHours objHours : CommonFunctions.calHours)
		{
			// The times compare as text, which works because they are fixed-width HH:mm:ss. Hours
			// of 09:00:00-17:00:00 and 08:00:00-20:00:00 give a day from 08:00:00 to 20:00:00.
			if (objHours.getCalendarFromTime().compareTo(sStart) < 0)
				sStart = objHours.getCalendarFromTime();
			if (objHours.getCalendarToTime().compareTo(sEnd) > 0)
				sEnd = objHours.getCalendarToTime();
		}
		CommonFunctions.dateBusinessStartTime = CommonFunctions.convertStringToDate("HH:mm:ss", sStart);
		CommonFunctions.dateBusinessEndTime = CommonFunctions.convertStringToDate("HH:mm:ss", sEnd);
		return "true";
	}

	/**
	 * Sends the phone's contacts (name, e-mail and mobile number) to the business's customers.
	 * Gives "imported:exist:invalid", or "Host is unresolved".
	 */
	public static String ImportCustomers(Context context)
	{
		// Data rows come one per detail, so they are grouped by contact id, and the linked map
		// keeps the order in which contacts were first met. Each entry holds first name, last
		// name, e-mail and mobile number, all starting empty.
		Map<Long, String[]> contacts = new LinkedHashMap<>();
		Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE,
						ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3 },
				null, null, null);
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				String[] contact = contacts.get(cursor.getLong(0));
				if (contact == null)
					contacts.put(cursor.getLong(0), contact = new String[] { "", "", "", "" });
				// For a phone row, DATA2 is the phone type, matched as text against TYPE_MOBILE,
				// and the number keeps only digits, so "(12) 34-56" becomes "123456". A later row
				// of the same kind overwrites an earlier one.
				String sMimeType = cursor.getString(1);
				if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(sMimeType))
				{
					// For a name row, columns 3 and 4 are DATA2 and DATA3, the given and family
					// names.
					contact[0] = cursor.getString(3) == null ? "" : cursor.getString(3);
					contact[1] = cursor.getString(4) == null ? "" : cursor.getString(4);
				}
				else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(sMimeType))
					contact[2] = cursor.getString(2);
				else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(sMimeType)
						&& String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).equals(cursor.getString(3)))
					contact[3] = cursor.getString(2).replaceAll("[^0-9]", "");
			}
			cursor.close();
		}
		List<NameValuePair> params = UserParams();
		// Each contact adds four pairs in a fixed order, so the n-th FirstName, LastName, Email
		// and Cell belong to the same contact; contacts without a name are sent too.
		for (String[] contact : contacts.values())
		{
			params.add(new BasicNameValuePair("FirstName", contact[0]));
			params.add(new BasicNameValuePair("LastName", contact[1]));
			params.add(new BasicNameValuePair("Email", contact[2]));
			params.add(new BasicNameValuePair("Cell", contact[3]));
		}
		String sReply = CallStringWebService("ImportCustomers", params);
		// What the web service took shows in the next Customers list, which then loads anew.
		if (sReply.contains(":"))
		{
			// Only a reply with a colon clears the local table; the failure text and an empty
			// reply have none.
			VagaroDB vagaroDb = new VagaroDB(context);
			vagaroDb.CustomerDeleteAll();
			vagaroDb.close();
		}
		return sReply;
	}

	/**
	 * Fills the mobile provider picker from the cached lists, loading them first while the cache
	 * is empty.
	 */
	public static void FetchMobileProivers()
	{
		// The cached strings start with a | separator, so a length under 2 means nothing is
		// cached; the lists are then loaded on the caller's thread.
		if (CommonFunctions.gMobileProviderID.length() < 2)
			new MobileProviderActivity().GetMobileProiverList();
		// Dropping the leading | and splitting keeps both arrays aligned by index: "|3|7|" gives 3
		// and 7, since split drops the trailing empty piece.
		MobileProviderDialog.aMobileProviderID = CommonFunctions.gMobileProviderID.substring(1).split("\\|");
		MobileProviderDialog.aMobileProviderName = CommonFunctions.gMobileProviderName.substring(1).split("\\|");
	}

	/**
	 * Books or updates one appointment (AppointmentID 0 books a new one). With IsCheckOnly the
	 * reply is "Overlap:<n>" when it clashes; a reply starting with "true" means it is saved.
	 */
	public String BookAppointment(long AppointmentID, long CalendarID, long SPID, long CustomerID, long ServiceID,
			String ServiceName, String OldAppDate, String AppDate, String AppTime, int AppType, int GenderInfo,
			double Price, int Duration, int PointGiven, int PointsRedeem, int OutcallType, String OutcallAddress,
			String Comment, Boolean IsCheckOnly, long RuleID, Boolean IsRecurrence, Boolean IsEditSeries,
			int RuleType, String RuleDay, int RuleMonth, int WeekFrequency, String EndDate)
	{
		List<NameValuePair> params = UserParams();
		AddParams(params, "AppointmentID", AppointmentID, "CalendarID", CalendarID, "ServiceProviderID", SPID,
				"CustomerID", CustomerID, "ServiceID", ServiceID, "ServiceName", ServiceName, "OldAppDate", OldAppDate,
				"AppDate", AppDate, "AppTime", AppTime, "AppType", AppType, "GenderInfo", GenderInfo, "Price", Price,
				"Duration", Duration, "PointGiven", PointGiven, "PointsRedeem", PointsRedeem);
		AddRuleParams(params, OutcallType, OutcallAddress, Comment, IsCheckOnly, RuleID, IsRecurrence, IsEditSeries,
				RuleType, RuleDay, RuleMonth, WeekFrequency, EndDate);
		return CallStringWebService("BookAppointment", params);
	}

	/**
	 * Books several services for one customer, one after another from AppDate and AppTime; the
	 * providers, services, prices and durations come as comma separated lists in the same order.
	 */
	public String BookMultipleAppointments(String csvSPID, long CustomerID, String csvServiceID, String AppDate,
			String AppTime, int AppType, int GenderInfo, String csvPrice, String csvDuration, int OutcallType,
			String OutcallAddress, String Comment, Boolean IsCheckOnly, long RuleID, Boolean IsRecurrence,
			Boolean IsEditSeries, int RuleType, String RuleDay, int RuleMonth, int WeekFrequency, String EndDate)
	{
		List<NameValuePair> params = UserParams();
		AddParams(params, "ServiceProviderIDs", csvSPID, "CustomerID", CustomerID, "ServiceIDs", csvServiceID,
				"AppDate", AppDate, "AppTime", AppTime, "AppType", AppType, "GenderInfo", GenderInfo,
				"Prices", csvPrice, "Durations", csvDuration);
		AddRuleParams(params, OutcallType, OutcallAddress, Comment, IsCheckOnly, RuleID, IsRecurrence, IsEditSeries,
				RuleType, RuleDay, RuleMonth, WeekFrequency, EndDate);
		return CallStringWebService("BookMultipleAppointments", params);
	}

	private static void AddRuleParams(List<NameValuePair> params, int OutcallType, String OutcallAddress,
			String Comment, Boolean IsCheckOnly, long RuleID, Boolean IsRecurrence, Boolean IsEditSeries,
			int RuleType, String RuleDay, int RuleMonth, int WeekFrequency, String EndDate)
	{
		// Both booking calls end with these fields, so they send the same names for outcall,
		// comment and recurrence.
		AddParams(params, "OutcallType", OutcallType, "OutcallAddress", OutcallAddress, "Comment", Comment,
				"IsCheckOnly", IsCheckOnly, "RuleID", RuleID, "IsRecurrence", IsRecurrence, "IsEditSeries",
				IsEditSeries, "RuleType", RuleType, "RuleDay", RuleDay, "RuleMonth", RuleMonth, "WeekFrequency",
				WeekFrequency, "EndDate", EndDate);
	}

	/** Adds name and value pairs given one after the other. */
	private static void AddParams(List<NameValuePair> params, Object... namesAndValues)
	{
		// Names and values must alternate and come in an even number, or the loop runs past the
		// array end. Values become text through String.valueOf, so null gives "null" and true
		// gives "true".
		for (int i = 0; i < namesAndValues.length; i += 2)
			params.add(new BasicNameValuePair(namesAndValues[i].toString(), String.valueOf(namesAndValues[i + 1])));
	}
}
