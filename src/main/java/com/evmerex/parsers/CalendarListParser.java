/*
 * Reads an XML reply into a list of CalendarList records with the Android pull parser, one record
 * for each CalendarList element. A CalendarList start tag opens a record, and the child tags
 * inside it fill its public fields. The end tag adds the record to the list and clears it.
 * Failures are reported through CommonFunctions.DoCatchOperation, and the calendars completed
 * before the failure are still returned.
 */
package com.evmerex.parsers;

import android.util.Xml;

import com.evmerex.beans.CalendarList;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class CalendarListParser {
	private String xmlResponse;

	public CalendarListParser(String strXmlResult) {
		xmlResponse = strXmlResult;
	}

	public List<CalendarList> GetCalendarList() {
		List<CalendarList> objCalList = new ArrayList<CalendarList>();
		try {
			XmlPullParser xmlpull = Xml.newPullParser();
			xmlpull.setInput(new StringReader( xmlResponse.toString() ));

			int eventCode = xmlpull.getEventType();
			CalendarList objCalendar = null;
			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
					case XmlPullParser.START_TAG:
	
						if ("CalendarList".equals(xmlpull.getName())) {
							objCalendar = new CalendarList();
						} else {
	
						// Child tags are read only while a CalendarList record is open, so tags
						// between records are ignored.
						if (objCalendar != null) {
							if ("CalendarID".equals(xmlpull.getName())) {
								// Long.parseLong throws on empty or non-numeric IDs, which cuts
								// the list short at the record being read.
								objCalendar.CalendarID = Long.parseLong(xmlpull.nextText());
							} else if ("CalendarTitle".equals(xmlpull.getName())) { 
								objCalendar.CalendarTitle = CommonFunctions.RemoveCDATA(xmlpull.nextText());
							} else if ("ServiceProviderID".equals(xmlpull.getName())) {
								objCalendar.ServiceProviderID = Long.parseLong(xmlpull.nextText());
							} else if ("ServiceProviderName".equals(xmlpull.getName())) {
								objCalendar.ServiceProviderName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
							} else if ("canModify".equals(xmlpull.getName())) {
								// Boolean.parseBoolean gives true only for "true" in any letter
								// case; anything else, including an empty element, gives false.
								objCalendar.canModify = Boolean.parseBoolean(xmlpull.nextText()); 
							}
						}
					}
					break;
					case XmlPullParser.END_TAG:
						if ("CalendarList".equals(xmlpull.getName())) {
							if (objCalendar != null) {
								objCalList.add(objCalendar);
								objCalendar = null;
							}
						}
					break;
				}
				eventCode = xmlpull.next();
				
			}
		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
		}
		return objCalList;
	}
}
