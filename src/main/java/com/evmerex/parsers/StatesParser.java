/*
 * Builds a list of States, one per StateDetail element, from an XML reply with Android's pull
 * parser. Child tags count only inside an open StateDetail, and the bean is added and cleared at
 * its closing tag. Because the list is created before the try, a failure returns the states
 * completed so far rather than null.
 */
package com.evmerex.parsers;

import android.util.Xml;

import com.evmerex.beans.States;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class StatesParser {
	private String xmlResponse;
	public StatesParser(String xmlResponse){
		this.xmlResponse=xmlResponse;
	}
	
	public List<States> GetStates()
	{
		List<States> objStateList=new ArrayList<States>();
		try
		{
			XmlPullParser xmlpull = Xml.newPullParser();
			xmlpull.setInput(new StringReader(this.xmlResponse.toString()));
			int eventCode = xmlpull.getEventType();
			States objState=null;
			while(eventCode != XmlPullParser.END_DOCUMENT)    
			{    
				switch(eventCode)
				{    
					case XmlPullParser.START_DOCUMENT:    break;    
	    			case XmlPullParser.START_TAG:    
	    				if ("StateDetail".equals(xmlpull.getName()))
	    				{
	    					objState=new States();
	    				}
	    				else if(objState!=null)
						{
		    				if ("StateID".equals(xmlpull.getName()))
		    					objState.StateID = Short.parseShort(xmlpull.nextText());
		    				else if ("StateName".equals(xmlpull.getName()))
		    					objState.StateName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
						}
	    				break;    
	    			case XmlPullParser.END_TAG:    
	    				if ("StateDetail".equals(xmlpull.getName()) && objState != null)
	    				{
	    					objStateList.add(objState);
		    				objState=null;
	    				}
	    				break;    
				}    
				eventCode = xmlpull.next();  
			}
		}catch (Exception ex) {
			CommonFunctions.DoCatchOperation(ex);
		}
		return objStateList;
	}
}
