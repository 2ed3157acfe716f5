/*
 * Reads one appointment recurrence rule out of an XML reply into an AppointmentReccuranceData
 * bean. The constructor only stores the XML and the element names, and nothing is parsed until
 * parse runs. parse walks the document once with a namespace-aware pull parser: it creates the
 * bean at an AppRecurrence start tag and fills it from the child elements that follow. Any parse
 * or conversion failure, including a null XML string, goes to CommonFunctions.DoCatchOperation,
 * and parse then returns null.
 */
package com.evmerex.parsers;

import com.evmerex.beans.AppointmentReccuranceData;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppointmentRecurrenceParser {
	private String xmlResponse;
	private String strGetRecurrenceAppDataResult; 
	private final String strRuleType; 
	private final String strRuleDay; 
	private final String strRuleMonth; 
	private final String strWeekFrequency; 
	private final String strComment; 
	private final String strEndDate; 
	
	/**
	 * A new bean is built at each AppRecurrence start tag, so if there are several such tags the
	 * last one is what parse returns.
	 */
	private AppointmentReccuranceData rData;
	
	public AppointmentRecurrenceParser(String strXmlResult){
		strGetRecurrenceAppDataResult = "AppRecurrence";
		strRuleType="RuleType";
		strRuleDay="RuleDay";
		strRuleMonth ="RuleMonth";
		strWeekFrequency ="WeekFrequency";
		strComment="Comment";
		strEndDate="EndDate";
		xmlResponse = strXmlResult;
	} 
	
	public AppointmentReccuranceData parse(Boolean isAppRec){
		
		if(!isAppRec)
			strGetRecurrenceAppDataResult= "AppRecurrence";
		
		try {
			XmlPullParserFactory xFactory = XmlPullParserFactory.newInstance();
			xFactory.setNamespaceAware(true);
			XmlPullParser xpp = xFactory.newPullParser();
			xpp.setInput(new StringReader(xmlResponse.toString()));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// A field tag that comes before any AppRecurrence tag finds rData null and
					// throws, which ends the parse with a null result.
					if(xpp.getName().equals(strGetRecurrenceAppDataResult))
					{
						rData=new AppointmentReccuranceData();
					}
					else if(xpp.getName().equals(strRuleType))
					{
						// next() steps onto the element's text; for an empty element it lands on
						// the end tag instead, where getText returns null.
						xpp.next();
						// Integer.valueOf throws on null or non-numeric text, so an empty RuleType
						// fails the whole parse.
						rData.setIntRuleType(Integer.valueOf(xpp.getText()));
					}
					else if(xpp.getName().equals(strRuleDay))
					{
						xpp.next();
						rData.setStrRuleDay(xpp.getText());
					}
					else if(xpp.getName().equals(strRuleMonth))
					{
						xpp.next();
						rData.setIntRuleMonth(Integer.valueOf(xpp.getText()));
					}
					else if(xpp.getName().equals(strWeekFrequency))
					{
						xpp.next();
						rData.setSrtWeekFrequency(Short.valueOf(xpp.getText()));
					}
					else if(xpp.getName().equals(strComment))
					{
						xpp.next();
						rData.setStrComment(CommonFunctions.RemoveCDATA(xpp.getText()));
					}
					else if(xpp.getName().equals(strEndDate))
					{
						xpp.next();
						// The null check lets an empty EndDate through, leaving the end date
						// unset; otherwise every 'T' becomes a space, so an ISO date-time turns
						// into "date time" form.
						if(xpp.getText()!=null)
							rData.setStrEndDate(xpp.getText().replace("T", " "));
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
			return null;
		}
		return rData;
	}

}
