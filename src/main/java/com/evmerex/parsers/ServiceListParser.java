/*
 * Turns an XML reply into a list of ServiceList beans, one per ServiceList element. START_DOCUMENT
 * creates the list, a ServiceList start tag starts a bean, child tags fill it through setters, and
 * the closing tag appends it. On any exception the result is a new empty list, so a caller cannot
 * tell a failed reply from one with no services.
 */
package com.evmerex.parsers;

import com.evmerex.beans.ServiceList;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServiceListParser {
	
	private final String strServiceList="ServiceList";
	private final String strServiceListID="ServiceListID";
	private final String strServiceTitle="ServiceTitle";
	private final String strDuration="Duration";
	private final String strServicePrice="ServicePrice";
	private final String strLastMinPrice="LastMinPrice";
	private final String strServicePointGiven="ServicePointGiven";
	private final String strServicePointsRedeem="ServicePointsRedeem";
	private final String strIsOutCallService="IsOutCallService";
	private final String strChildServiceCount="ChildServiceCount";
	private final String strIsActive="IsActive";
	private final String strIsTaxable="IsTaxable";
	/**
	 * Holds the result from START_DOCUMENT until return, and is replaced on every parse() call.
	 */
	private List<ServiceList> sLists;
	/**
	 * Not cleared after being added, so a child after a closing ServiceList writes into a bean
	 * already listed. A child tag before the first ServiceList hits null, and the whole parse ends
	 * with an empty list.
	 */
	private ServiceList serviceList;
	private String xmlResponse;
	
	public ServiceListParser(String xmlResponse){
		this.xmlResponse=xmlResponse;
	}
	
	public List<ServiceList> parse()
	{
		try
		{
			XmlPullParserFactory xFactory = XmlPullParserFactory.newInstance();
			xFactory.setNamespaceAware(true);
			XmlPullParser xpp = xFactory.newPullParser();
			xpp.setInput(new StringReader(this.xmlResponse.toString()));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
					switch(eventType)
					{
						case XmlPullParser.START_DOCUMENT:
							sLists = new ArrayList<ServiceList>();
							break;
						case XmlPullParser.START_TAG:	
							if(xpp.getName().equals(strServiceList))
							{
								serviceList = new ServiceList();
							}
							else if(xpp.getName().equals(strServiceListID))
							{
								// No child checks for an empty element. In that case next() lands
								// on the END_TAG, getText() is null, and the numeric valueOf calls
								// throw, which discards every record read so far.
								xpp.next();
								serviceList.setLngServiceListID(Long.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strServiceTitle))
							{
								xpp.next();
								serviceList.setStrServiceTitle(CommonFunctions.RemoveCDATA(xpp.getText()));
							}
							else if(xpp.getName().equals(strDuration))
							{
								xpp.next();
								serviceList.setSrtDuration(Short.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strServicePrice))
							{
								xpp.next();
								// Prices are parsed as Float even though the setters carry an Int
								// prefix, so 19.99 is passed on as 19.99f.
								serviceList.setIntServicePrice(Float.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strLastMinPrice))
							{
								xpp.next();
								serviceList.setIntLastMinPrice(Float.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strServicePointGiven))
							{
								xpp.next();
								serviceList.setSrtServicePointGiven(Short.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strServicePointsRedeem))
							{
								xpp.next();
								serviceList.setSrtServicePointsRedeem(Short.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strIsOutCallService))
							{
								xpp.next();
								// Boolean.valueOf gives true only for the text true in any letter
								// case. Text such as 1 or yes, or an empty element, gives false
								// rather than throwing.
								serviceList.setIsOutCallService(Boolean.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strChildServiceCount))
							{
								xpp.next();
								serviceList.setIntChildServiceCount(Integer.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strIsActive))
							{
								xpp.next();
								serviceList.setBlnIsActive(Boolean.valueOf(xpp.getText()));
							}
							else if(xpp.getName().equals(strIsTaxable))
							{
								xpp.next();
								serviceList.setBlnIsTaxable(Boolean.valueOf(xpp.getText()));
							}
							break;
							
						case XmlPullParser.END_TAG:
							if(xpp.getName().equals(strServiceList))
							{
								sLists.add(serviceList);
							}
							break;
					}
					eventType = xpp.next();
			}
		}catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
			sLists = new ArrayList<ServiceList>();
		}
		return sLists;
	}
}
