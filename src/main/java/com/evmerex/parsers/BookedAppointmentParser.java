/*
 * Turns an XML reply listing booked appointments into a list of BookedAppointments beans. parse
 * makes one pass with a namespace-aware pull parser. The list is created at the start of the
 * document, and a fresh bean is created at each BookedAppointments start tag. The child elements
 * after that tag fill the bean, which is appended when its BookedAppointments end tag closes. The
 * list and the current bean live in fields that the start-tag and end-tag branches of the loop
 * share. A failure anywhere discards every entry already read and, after
 * CommonFunctions.DoCatchOperation, returns an empty list.
 */
package com.evmerex.parsers;

import com.evmerex.beans.BookedAppointments;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class BookedAppointmentParser {

	/**
	 * These are the element names matched against the parser's local names. Matching uses equals,
	 * so it is exact and case-sensitive; Status and AppointmentStatus, for example, never match
	 * each other.
	 */
	private final String strBookedAppointments;
	private String xmlResponse;
	private final String strAppointmentID;
	private final String strRuleID;
	private final String strStartTime ;
	private final String strEndTime ;
	private final String strStatus ;
	private final String strAppointmentStatus ;
	private final String strAppType ;
	private final String strAppTypeName ;
	private final String strServiceID ;
	private final String strServiceName ;
	private final String strIsTaxable ;
	private final String strPrice ;
	private final String strPointGiven ;
	private final String strPointsRedeem ;
	private final String strDuration ;
	private final String strServiceProviderID ;
	private final String strServiceProviderName ;
	private final String strSPPhoto ;
	private final String strCustomerID ;
	private final String strCustomerName ;
	private final String strPhoto ;
	private final String strBalancePoints ;
	private final String iGenderInformation;
	private final String strComment;
	private final String strBookedByName;
	private final String strBookDate;
	private final String strConfirmByName;
	private final String strConfirmDate;
	
	/**
	 * The bean being filled: the start-tag branch writes it and the end-tag branch appends it, so
	 * field tags land in the right bean only if they sit inside its BookedAppointments element.
	 */
	private BookedAppointments bookedAppointment;
	private List<BookedAppointments> bAppointments;
		
	/**
	 * Stores the XML and the element names only; parsing waits until parse is called.
	 */
	public BookedAppointmentParser(String strXmlResult){
		strBookedAppointments = "BookedAppointments";
		strAppointmentID = "AppointmentID";
		strRuleID = "RuleID";
		strStartTime = "StartTime";
		strEndTime = "EndTime";
		strStatus = "Status";
		strAppointmentStatus = "AppointmentStatus";
		strAppType = "AppType";
		strAppTypeName = "AppTypeName";
		strServiceID = "ServiceID";
		strServiceName = "ServiceName";
		strIsTaxable = "IsTaxable";
		strPrice = "Price";
		strPointGiven = "PointGiven";
		strPointsRedeem = "PointsRedeem";
		strDuration = "Duration";
		strServiceProviderID = "ServiceProviderID";
		strServiceProviderName = "ServiceProviderName";
		strSPPhoto = "SPPhoto";
		strCustomerID = "CustomerID";
		strCustomerName = "CustomerName";
		strPhoto = "Photo";
		strBalancePoints = "BalancePoints";
		iGenderInformation = "GenderInformation";
		strComment = "Comment";
		strBookedByName  = "BookedByName";
		strBookDate = "BookDate";
		strConfirmByName = "ConfirmByName";
		strConfirmDate = "ConfirmDate";
		xmlResponse = strXmlResult;			
	} 
	
	public List<BookedAppointments> parse(){
		try {
			XmlPullParserFactory xFactory = XmlPullParserFactory.newInstance();
			// With namespace awareness on, getName returns the local name, so prefixed elements
			// still match the plain names below.
			xFactory.setNamespaceAware(true);
			XmlPullParser xpp = xFactory.newPullParser();
			xpp.setInput(new StringReader(xmlResponse.toString()));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// getEventType starts at START_DOCUMENT, so this runs once per call and each
					// call to parse returns a new list.
					bAppointments=new ArrayList<BookedAppointments>();
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if(xpp.getName().equals(strBookedAppointments))
					{
						bookedAppointment =new BookedAppointments();
					}
					else if(xpp.getName().equals(strAppointmentID))
					{
						// Each field branch calls next() to step onto the element's text before
						// reading it. On an empty element this lands on the end tag, and getText
						// returns null there. The loop's own next() then moves past that end tag,
						// which matters only for BookedAppointments, and that tag is never read as
						// a field.
						xpp.next();
						// Long.parseLong throws on null or non-numeric text, so a missing
						// AppointmentID fails the whole parse.
						bookedAppointment.setLngAppointmentID(Long.parseLong(xpp.getText()));
					}
					else if(xpp.getName().equals(strRuleID))
					{
						xpp.next();
						// The text is used when CommonFunctions.HasValue accepts it; otherwise "0"
						// is parsed, so an empty RuleID gives 0 rather than failing.
						bookedAppointment.setLngRuleID(Long.parseLong(CommonFunctions.HasValue(xpp.getText()) ? xpp.getText() : "0"));
					}
					else if(xpp.getName().equals(strStartTime))
					{
						xpp.next();
						// Every 'T' becomes a space, turning an ISO date-time into "date time"
						// form; null text here throws and empties the result.
						bookedAppointment.setStrStartTime(xpp.getText().replace("T", " "));
					}
					else if(xpp.getName().equals(strEndTime))
					{
						xpp.next();
						bookedAppointment.setStrEndTime(xpp.getText().replace("T", " "));
					}
					else if(xpp.getName().equals(strStatus))
					{
						xpp.next();
						bookedAppointment.setSrtStatus(Short.parseShort(xpp.getText()));
					}
					else if(xpp.getName().equals(strAppointmentStatus))
					{
						xpp.next();
						bookedAppointment.setStrAppointmentStatus(xpp.getText());
					}
					else if(xpp.getName().equals(strAppType))
					{
						xpp.next();
						// AppType, ServiceProviderID, BookDate and ConfirmDate are the fields with
						// a null check. An empty element leaves them unset instead of throwing.
						if(xpp.getText()!=null)
							bookedAppointment.setIntAppType(Integer.parseInt(xpp.getText()));
					}
					else if(xpp.getName().equals(strAppTypeName))
					{
						xpp.next();
						bookedAppointment.setStrAppTypeName(xpp.getText());
					}
					else if(xpp.getName().equals(strServiceID))
					{
						xpp.next();
						bookedAppointment.setLngServiceID(Long.parseLong(xpp.getText()));
					}
					else if(xpp.getName().equals(strServiceName))
					{
						xpp.next();
						bookedAppointment.setStrServiceName(CommonFunctions.RemoveCDATA(xpp.getText()));
					}
					else if(xpp.getName().equals(strIsTaxable))
					{
						xpp.next();
						// Boolean.valueOf gives true only for "true" in any letter case, and false
						// for anything else, including null.
						bookedAppointment.setBlnIsTaxable(Boolean.valueOf(xpp.getText()));
					}
					else if(xpp.getName().equals(strPrice))
					{
						xpp.next();
						// Float.parseFloat throws on null or malformed text, and so does each
						// numeric parse below.
						bookedAppointment.setFltPrice(Float.parseFloat(xpp.getText()));
					}
					else if(xpp.getName().equals(strPointGiven))
					{
						xpp.next();
						// Short.parseShort accepts only -32768 to 32767; a larger value throws and
						// empties the result.
						bookedAppointment.setSrtPointGiven(Short.parseShort(xpp.getText()));
					}
					else if(xpp.getName().equals(strPointsRedeem))
					{
						xpp.next();
						bookedAppointment.setSrtPointsRedeem(Short.parseShort(xpp.getText()));
					}
					else if(xpp.getName().equals(strDuration))
					{
						xpp.next();
						bookedAppointment.setSrtDuration(Short.parseShort(xpp.getText()));
					}
					else if(xpp.getName().equals(strServiceProviderID))
					{
						xpp.next();
						if(xpp.getText()!=null)
							bookedAppointment.setLngServiceProviderID(Long.parseLong(xpp.getText()));
					}
					else if(xpp.getName().equals(strServiceProviderName))
					{
						xpp.next();
						bookedAppointment.setStrServiceProviderName(CommonFunctions.RemoveCDATA(xpp.getText()));
					}
					else if(xpp.getName().equals(strSPPhoto))
					{
						xpp.next();
						bookedAppointment.setStrSPPhoto(xpp.getText());
					}
					else if(xpp.getName().equals(strCustomerID))
					{
						xpp.next();
						bookedAppointment.setLngCustomerID(Long.parseLong(xpp.getText()));
					}
					else if(xpp.getName().equals(strCustomerName))
					{
						xpp.next();
						bookedAppointment.setStrCustomerName(CommonFunctions.RemoveCDATA(xpp.getText()));
					}
					else if(xpp.getName().equals(strPhoto))
					{
						xpp.next();
						bookedAppointment.setStrPhoto(xpp.getText());
					}
					else if(xpp.getName().equals(strBalancePoints))
					{
						xpp.next();
						bookedAppointment.setLngBalancePoints(Long.parseLong(xpp.getText()));
					}
					else if(xpp.getName().equals(iGenderInformation))
					{
						xpp.next();
						bookedAppointment.setiGenderInfo(Integer.valueOf(xpp.getText()));
					}else if(xpp.getName().equals("OutcallType"))
					{
						xpp.next();
						bookedAppointment.setOutcallType(Short.parseShort(xpp.getText()));
					}else if(xpp.getName().equals("OutcallAddress"))
					{
						xpp.next();
						bookedAppointment.setOutcallAddress(CommonFunctions.RemoveCDATA(xpp.getText()));
					}else if(xpp.getName().equals("OriginalDuration"))
					{
						xpp.next();
						bookedAppointment.setOriginalDuration(Short.parseShort(xpp.getText()));
					}else if(xpp.getName().equals("OriginalPrice"))
					{
						xpp.next();
						bookedAppointment.setOriginalPrice(Float.parseFloat(xpp.getText()));
					}else if(xpp.getName().equals("OriginalPointRedeem"))
					{
						xpp.next();
						bookedAppointment.setOriginalPointRedeem(Short.parseShort(xpp.getText()));
					}
					else if(xpp.getName().equals(strComment))
					{
						xpp.next();
						bookedAppointment.setStrComment(CommonFunctions.RemoveCDATA(xpp.getText()));
					}
					else if(xpp.getName().equals(strBookedByName))
					{
						xpp.next();
						bookedAppointment.setStrBookedByName(CommonFunctions.RemoveCDATA(xpp.getText()));
					}
					else if(xpp.getName().equals(strBookDate))
					{
						xpp.next();
						if(xpp.getText()!=null)
							bookedAppointment.setStrBookDate(xpp.getText().replace("T", " "));
					}
					else if(xpp.getName().equals(strConfirmByName))
					{
						xpp.next();
						bookedAppointment.setStrConfirmByName(CommonFunctions.RemoveCDATA(xpp.getText()));
					}
					else if(xpp.getName().equals(strConfirmDate))
					{
						xpp.next();
						if(xpp.getText()!=null)
							bookedAppointment.setStrConfirmDate(xpp.getText().replace("T", " "));
					}
					break;
				case XmlPullParser.END_TAG:
					if(xpp.getName().equals(strBookedAppointments))
					{
						// Adds the bean built since the matching start tag; every other end tag is
						// ignored.
						bAppointments.add(bookedAppointment);						
					}
					break;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
			// Returning a new empty list drops any appointments already collected in
			// bAppointments.
			return new ArrayList<BookedAppointments>();
		}
		return bAppointments;
	}

}
