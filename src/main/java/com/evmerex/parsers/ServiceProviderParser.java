/*
 * Builds a list of ServiceProviders from an XML reply using Android's pull parser. A
 * ServiceProviderDetail start tag opens a bean, known child tags fill its public fields, and the
 * closing tag appends the bean and clears the reference, so tags outside a wrapper are ignored.
 * The list exists before parsing starts, so on an exception GetSPList returns the providers
 * completed before the failure.
 */
package com.evmerex.parsers;

import android.util.Xml;

import com.evmerex.beans.ServiceProviders;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ServiceProviderParser {
	
	private String xmlResponse;
	public ServiceProviderParser(String xmlResponse){
		this.xmlResponse=xmlResponse;
	}
	
	public List<ServiceProviders> GetSPList()
	{
		List<ServiceProviders> objProviderList=new ArrayList<ServiceProviders>();
		try
		{
			XmlPullParser xmlpull = Xml.newPullParser();
			xmlpull.setInput(new StringReader(this.xmlResponse.toString()));
			int eventCode = xmlpull.getEventType();
			ServiceProviders objProvider=null;
			while(eventCode != XmlPullParser.END_DOCUMENT)    
			{    
				switch(eventCode)
				{    
					case XmlPullParser.START_DOCUMENT:    break;    
	    			case XmlPullParser.START_TAG:    
	    				if ("ServiceProviderDetail".equals(xmlpull.getName()))
	    				{
	    					objProvider=new ServiceProviders();
	    				}
	    				else if(objProvider!=null)
						{
		    				// nextText() reads the element's text and leaves the parser on its
		    				// END_TAG, so the loop's next() moves on cleanly. An empty element
		    				// yields an empty string, which parseLong rejects, ending the parse.
		    				if ("CalendarID".equals(xmlpull.getName()))
		    					objProvider.CalendarID = Long.parseLong(xmlpull.nextText());
		    				else if ("ServiceProviderID".equals(xmlpull.getName()))
		    					objProvider.ServiceProviderID = Long.parseLong(xmlpull.nextText());
		    				else if ("ServiceProviderName".equals(xmlpull.getName()))
		    					objProvider.ServiceProviderName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
		    				else if ("ServiceProviderRank".equals(xmlpull.getName()))
		    				{
		    					// When CommonFunctions.HasValue rejects the text, the rank falls
		    					// back to 0, so an empty ServiceProviderRank gives 0.0 instead of
		    					// an exception.
		    					String tempRank=xmlpull.nextText();
		    					if(!CommonFunctions.HasValue(tempRank))
		    						tempRank="0";
		    					objProvider.ServiceProviderRank = Double.parseDouble(tempRank);
		    				}
		    				else if ("Photo".equals(xmlpull.getName()))
		    					objProvider.Photo = xmlpull.nextText();
		    				else if ("BusinessSummary".equals(xmlpull.getName()))
		    					objProvider.BusinessSummary = CommonFunctions.RemoveCDATA(xmlpull.nextText());
						}
	    				break;    
	    			case XmlPullParser.END_TAG:    
	    				// The null check ignores a closing tag with no open bean. Clearing the
	    				// reference afterwards keeps stray children from altering a provider
	    				// already added.
	    				if ("ServiceProviderDetail".equals(xmlpull.getName()) && objProvider != null)
	    				{
		    				objProviderList.add(objProvider);
			    			objProvider=null;
	    				}
	    				break;    
				}    
				eventCode = xmlpull.next();  
			}
		}catch (Exception ex) {
			CommonFunctions.DoCatchOperation(ex);
		}
		return objProviderList;
	}
}
