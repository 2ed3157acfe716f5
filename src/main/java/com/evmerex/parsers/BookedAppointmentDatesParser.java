/*
 * Collects the date part of each dateTime element in an XML reply into a list of strings. parse
 * creates the list at the ArrayOfDateTime start tag and appends one entry for each dateTime tag
 * after it. Any failure is reported through CommonFunctions.DoCatchOperation and yields an empty
 * list.
 */
package com.evmerex.parsers;

import com.evmerex.common.CommonFunctions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class BookedAppointmentDatesParser {

	private final String strArrayOfDateTime;
	private String xmlResponse;
	private final String strdateTime;
	/**
	 * Stays null until an ArrayOfDateTime tag is seen, so on a first call a reply without that tag
	 * makes parse return null.
	 */
	private List<String> bAppointmentDates;
		
	public BookedAppointmentDatesParser(String strXmlResult){
		strArrayOfDateTime = "ArrayOfDateTime";
		strdateTime = "dateTime";
		xmlResponse = strXmlResult;			
	} 
	
	public List<String> parse(){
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
					if(xpp.getName().equals(strArrayOfDateTime))
					{
						bAppointmentDates =new ArrayList<String>();
					}
					else if(xpp.getName().equals(strdateTime))
					{
						// nextText reads the element text and stops on its end tag. Keeping the
						// first ten characters leaves the yyyy-MM-dd part of an ISO timestamp, and
						// text shorter than ten characters throws, which empties the result.
						bAppointmentDates.add(xpp.nextText().substring(0,10));
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
			return new ArrayList<String>();
		}
		return bAppointmentDates;
	}

}
