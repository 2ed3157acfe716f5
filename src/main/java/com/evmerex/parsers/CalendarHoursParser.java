/*
 * Reads an XML reply of calendar hours into a list of CalendarHours beans, one for each
 * CalendarHours element. The list is created at the start of the document. Each CalendarHours
 * start tag creates a bean, the DayID, CalendarFromTime and CalendarToTime tags that follow fill
 * it, and the end tag appends it. Any failure is reported through CommonFunctions.DoCatchOperation
 * and replaced by an empty list.
 */
package com.evmerex.parsers;

import com.evmerex.beans.CalendarHours;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CalendarHoursParser {

	private final String strCalendarHours;
	private String xmlResponse;
	private final String strDayID;
	private final String strCalendarFromTime;
	private final String strCalendarToTime; 
	private List<CalendarHours> calHours;
	private CalendarHours cHours;
		
	public CalendarHoursParser(String strXmlResult){
		strCalendarHours = "CalendarHours";
		strDayID = "DayID";
		strCalendarFromTime = "CalendarFromTime";
		strCalendarToTime = "CalendarToTime";
		xmlResponse = strXmlResult;			
	} 
	
	public List<CalendarHours> parse(){
		try {
			XmlPullParserFactory xFactory = XmlPullParserFactory.newInstance();
			xFactory.setNamespaceAware(true);
			XmlPullParser xpp = xFactory.newPullParser();
			xpp.setInput(new StringReader(xmlResponse.toString()));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					calHours =new ArrayList<CalendarHours>();
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if(xpp.getName().equals(strCalendarHours))
					{
						cHours =new CalendarHours();
					}
					else if(xpp.getName().equals(strDayID))
					{
						xpp.next();
						// Short.valueOf throws on an empty or non-numeric DayID, which ends the
						// parse with an empty list.
						cHours.setDayID(Short.valueOf(xpp.getText()));
					}
					else if(xpp.getName().equals(strCalendarFromTime))
					{
						xpp.next();
						// Times are stored as raw text; an empty element stores null, because
						// next() lands on the end tag.
						cHours.setCalendarFromTime(xpp.getText());
					}
					else if(xpp.getName().equals(strCalendarToTime))
					{
						xpp.next();
						cHours.setCalendarToTime(xpp.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					if(xpp.getName().equals(strCalendarHours))
					{
						// Appends the bean by reference. The next CalendarHours start tag creates
						// a new bean, so list entries never share an object.
						calHours.add(cHours);
					}
					break;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
			return new ArrayList<CalendarHours>();
		}
		return calHours;
	}

}
