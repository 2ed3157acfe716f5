/*
 * Turns an XML reply into a list of PendingAppointments beans with a pull parser. parse() walks
 * the events once. The START_DOCUMENT event creates the list, each PendingAppointmentDetails start
 * tag creates a fresh bean, each recognised child tag copies its text into that bean through a
 * setter, and the matching end tag appends the bean. The list and the current bean live in fields,
 * so a second parse() on the same instance replaces the list.
 */
package com.evmerex.parsers;

import com.evmerex.beans.PendingAppointments;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PendingAppointmentParser {
	
	/**
	 * These names are compared with getName(). With namespace awareness on, getName() gives the
	 * local name, so a prefixed tag such as a:AppointmentID still matches.
	 */
	private final String strPendingAppointmentDetails="PendingAppointmentDetails";
	private final String strAppointmentID="AppointmentID";
	private final String strBusinessID="BusinessID";
	private final String strCalendarID="CalendarID";
	private final String strCalendarTitle="CalendarTitle";
	private final String strAppType="AppType";
	private final String strAppTypeName="AppTypeName";
	private final String strAppointmentDate="AppointmentDate";
	private final String strAppointmentTime="AppointmentTime";
	private final String strStartTime="StartTime";
	private final String strServiceName="ServiceName";
	private final String strServiceID="ServiceID";
	private final String strStyleID="StyleID";
	private final String strPrice="Price";
	private final String strPointGiven="PointGiven";
	private final String strPointsRedeem="PointsRedeem";
	private final String strDuration="Duration";
	private final String strServiceProviderID="ServiceProviderID";
	private final String strServiceProviderName="ServiceProviderName";
	private final String strSPPhoto="SPPhoto";
	private final String strServiceLevel="ServiceLevel";
	private final String strCustomerID="CustomerID";
	private final String strCustomerName="CustomerName";
	private final String strPhoto="Photo";
	private final String strBalancePoints="BalancePoints";
	private final String strComment="Comment";
	private final String strBookedByName="BookedByName";
	private final String strConfirmByName="ConfirmByName";
	private final String strConfirmDate="ConfirmDate";
	private final String strEmailId="EmailId";
	private final String strCell="Cell";
	private final String strNoOfCancelations="NoOfCancelations";
	private final String strNoOfNoShows="NoOfNoShows";
	
	/**
	 * Created by the START_DOCUMENT event rather than the constructor, so it is null until parse()
	 * runs.
	 */
	private List<PendingAppointments> pList;
	private String xmlResponse;
	/**
	 * Package-private and not cleared after being added. A child tag that follows a closing
	 * PendingAppointmentDetails therefore still writes into the bean already in the list.
	 */
	PendingAppointments pAppointments;
	public PendingAppointmentParser(String xmlResponse){
		this.xmlResponse=xmlResponse;
	}
	
	
	/**
	 * Returns the beans in document order. Any exception drops every record read so far and yields
	 * null, so the caller can tell an unreadable reply from an empty list. That includes a number
	 * that fails to parse, or a child tag that appears before the first PendingAppointmentDetails,
	 * since pAppointments is still null then.
	 */
	public List<PendingAppointments> parse()
	{
		try
		{
			XmlPullParserFactory xFactory = XmlPullParserFactory.newInstance();
			xFactory.setNamespaceAware(true);
			XmlPullParser xpp = xFactory.newPullParser();
			// toString() on a String returns that same string. A null xmlResponse throws here, and
			// the catch turns that into a null result.
			xpp.setInput(new StringReader(this.xmlResponse.toString()));
			// A freshly set input reports START_DOCUMENT, so the first pass through the switch
			// builds the list before any tag is seen.
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
					switch(eventType)
					{
						case XmlPullParser.START_DOCUMENT:
							pList = new ArrayList<PendingAppointments>();
							break;
						case XmlPullParser.START_TAG:	
							if(xpp.getName().equals(strPendingAppointmentDetails))
							{
								pAppointments = new PendingAppointments(); 
							}
							else if(xpp.getName().equals(strAppointmentID))
							{
								// next() moves from the start tag to its content. That is a TEXT
								// event when the element has text; when the element is empty it
								// goes straight to the END_TAG, where getText() returns null. The
								// loop's own next() then lands on or past the child's closing tag,
								// which the END_TAG case ignores.
								xpp.next();
								pAppointments.setLngAppointmentID(Long.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strBusinessID))
							{
								xpp.next();
								pAppointments.setLngBusinessID(Long.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strCalendarID))
							{
								xpp.next();
								pAppointments.setLngCalendarID(Long.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strCalendarTitle))
							{
								xpp.next();
								pAppointments.setStrCalendarTitle(xpp.getText());
							}
							else if(xpp.getName().equals(strAppType))
							{
								xpp.next();
								// Only AppType, AppTypeName, StyleID and ConfirmDate guard against
								// null, so only those tolerate an empty element. Elsewhere an
								// empty numeric child sends null into valueOf, which throws, and
								// an empty string child stores null.
								if(xpp.getText()!=null)
									pAppointments.setIntAppType(Integer.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strAppTypeName))
							{
								xpp.next();
								if(xpp.getText()!=null)
								pAppointments.setStrAppTypeName(xpp.getText());
							}
							else if(xpp.getName().equals(strAppointmentDate))
							{
								xpp.next();
								pAppointments.setStrAppointmentDate(xpp.getText());
							}
							else if(xpp.getName().equals(strAppointmentTime))
							{
								xpp.next();
								pAppointments.setStrAppointmentTime(xpp.getText());
							}
							else if(xpp.getName().equals(strStartTime))
							{
								xpp.next();
								// Every capital T becomes a space, turning a yyyy-MM-ddTHH:mm:ss
								// form into yyyy-MM-dd HH:mm:ss. An empty element gives null here,
								// and replace then throws.
								pAppointments.setStrStartTime(xpp.getText().replace("T", " "));
							}
							else if(xpp.getName().equals(strServiceName))
							{
								xpp.next();
								pAppointments.setStrServiceName(CommonFunctions.RemoveCDATA(xpp.getText()));
							}
							else if(xpp.getName().equals(strServiceID))
							{
								xpp.next();
								pAppointments.setLngServiceID(Long.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strStyleID))
							{
								xpp.next();
								if(xpp.getText()!=null)
								pAppointments.setLngStyleID(Long.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strPrice))
							{
								xpp.next();
								// Price parses as a float, so 12.50 gives 12.5f. The Short fields
								// below throw on any decimal point or on a value above 32767.
								pAppointments.setFltPrice(Float.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strPointGiven))
							{
								xpp.next();
								pAppointments.setSrtPointGiven(Short.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strPointsRedeem))
							{
								xpp.next();
								pAppointments.setSrtPointsRedeem(Short.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strDuration))
							{
								xpp.next();
								pAppointments.setSrtDuration(Short.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strServiceProviderID))
							{
								xpp.next();
								// An absent ID is screened through CommonFunctions.HasValue. When
								// that check fails, the ID keeps whatever the bean already held.
								if(CommonFunctions.HasValue(xpp.getText()))
									pAppointments.setLngServiceProviderID(Long.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strServiceProviderName))
							{
								xpp.next();
								pAppointments.setStrServiceProviderName(CommonFunctions.RemoveCDATA(xpp.getText()));
							}
							else if(xpp.getName().equals(strSPPhoto))
							{
								xpp.next();
								pAppointments.setStrSPPhoto(xpp.getText());
							}
							else if(xpp.getName().equals(strServiceLevel))
							{
								xpp.next();
								pAppointments.setIntServiceLevel(Integer.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strCustomerID))
							{
								xpp.next();
								pAppointments.setLngCustomerID(Long.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strCustomerName))
							{
								xpp.next();
								pAppointments.setStrCustomerName(CommonFunctions.RemoveCDATA(xpp.getText()));
							}
							else if(xpp.getName().equals(strPhoto))
							{
								xpp.next();
								pAppointments.setStrPhoto(xpp.getText());
							}
							else if(xpp.getName().equals(strBalancePoints))
							{
								xpp.next();
								pAppointments.setLngBalancePoints(Long.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals("OutcallType"))
							{
								xpp.next();
								pAppointments.setOutcallType(Short.parseShort(xpp.getText()));
							}
							else if(xpp.getName().equals("OutcallAddress"))
							{
								xpp.next();
								pAppointments.setOutcallAddress(CommonFunctions.RemoveCDATA(xpp.getText()));
							}
							else if(xpp.getName().equals(strComment))
							{
								xpp.next();
								pAppointments.setStrComment(CommonFunctions.RemoveCDATA(xpp.getText()));
							}
							else if(xpp.getName().equals(strBookedByName))
							{
								xpp.next();
								pAppointments.setStrBookedByName(xpp.getText());
							}
							else if(xpp.getName().equals(strConfirmByName))
							{
								xpp.next();
								pAppointments.setStrConfirmByName(xpp.getText());
							}
							else if(xpp.getName().equals(strConfirmDate))
							{
								xpp.next();
								if(xpp.getText()!=null)
								pAppointments.setStrConfirmDate(xpp.getText());
							}
							else if(xpp.getName().equals(strEmailId))
							{
								xpp.next();
								pAppointments.setStrEmailId(xpp.getText());
							}
							else if(xpp.getName().equals(strCell))
							{
								xpp.next();
								pAppointments.setStrCell(xpp.getText());
							}
							else if(xpp.getName().equals(strNoOfCancelations))
							{
								xpp.next();
								pAppointments.setSrtNoOfCancelations(Short.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strNoOfNoShows))
							{
								xpp.next();
								pAppointments.setSrtNoOfNoShows(Short.valueOf(xpp.getText()));
							}
							break;
							
						case XmlPullParser.END_TAG:
							// The bean is appended only on the closing tag. A bean whose wrapper
							// never closes is lost, and if a second PendingAppointmentDetails
							// opens first, the earlier bean is replaced before it is added.
							if(xpp.getName().equals(strPendingAppointmentDetails))
							{
								pList.add(pAppointments);
							}
							break;
					}
					// TEXT events between tags, such as indentation, reach the switch but match no
					// case and are skipped.
					eventType = xpp.next();
			}
		}catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
			// Null rather than the records read so far, so a failure never hands back partial
			// results.
			pList = null;
		}
		return pList;
	}
}
