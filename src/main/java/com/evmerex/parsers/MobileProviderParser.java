/*
 * Turns an XML response into a list of MobileProviders. GetMobileProviders streams the text
 * through a pull parser. Each MobileProviderList element starts one provider, its MobileProviderID
 * and MobileProviderName child tags fill that provider, and the matching end tag appends it to the
 * list. Parse errors are absorbed and the list built so far is returned.
 */
package com.evmerex.parsers;

import android.util.Xml;

import com.evmerex.beans.MobileProviders;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * MobileProviderParser parses xml mobile providers details 
 */
public class MobileProviderParser {

	private String xmlResponse;

	/**
	 * Constructor
	 * @param xmlRes
	 */
	public MobileProviderParser(String xmlRes){
		xmlResponse =  xmlRes;
	}
	
	/** Get MobileProviders from xml response */
	public List<MobileProviders> GetMobileProviders(){
		XmlPullParser xmlpull;
		List<MobileProviders> objProviderList = new ArrayList<MobileProviders>();
		try{
		xmlpull = Xml.newPullParser();
        xmlpull.setInput(new StringReader(xmlResponse.toString()));
        
        int eventCode = xmlpull.getEventType();
        	MobileProviders objProvider = null;
        	while(eventCode != XmlPullParser.END_DOCUMENT){
                switch(eventCode){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                    	// Each MobileProviderList element holds a single provider, not the whole
                    	// list. For example, two such blocks with MobileProviderID 1 and 2 give a
                    	// two-item list in document order.
                    	if("MobileProviderList".equals(xmlpull.getName())){
                    		objProvider = new MobileProviders();
                    	}else if(objProvider != null){
    	        			if("MobileProviderID".equals(xmlpull.getName())) {
    	        				// Integer.parseInt throws on empty or non-numeric text, which ends
    	        				// parsing; providers already added are still returned.
    	        				objProvider.MobileProviderID = Integer.parseInt(xmlpull.nextText());
    						}else if("MobileProviderName".equals(xmlpull.getName())){
    							objProvider.MobileProviderName = xmlpull.nextText();
    						}
    					}
                        break;
                    case XmlPullParser.END_TAG:
                    	if("MobileProviderList".equals(xmlpull.getName())){
                    		if(objProvider != null){
                    			objProviderList.add(objProvider);
                    			// Resetting to null stops tags between blocks from changing the
                    			// provider just added.
                    			objProvider = null;
                    		}
                    	}
                        break;
                    default:
                        break;
                }
                eventCode = xmlpull.next();
            }
		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
		}
		return objProviderList;
	}  

}
