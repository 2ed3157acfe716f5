/*
 * Turns an XML response into a list of CustomerList entries, one for each CustomerDetails element.
 * GetCustomerList streams the text through a pull parser. It opens a new entry on each
 * CustomerDetails start tag, fills CustomerID, CustomerName and Photo from its child tags, and
 * appends the entry on the matching end tag.
 */
package com.evmerex.parsers;

import android.util.Xml;

import com.evmerex.beans.CustomerList;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * CustomerListParser parses xml customer results set
 */
public class CustomerListParser {

	private String xmlResponse;

	/**
	 * Constructor
	 * @param xmlRes
	 */
	public CustomerListParser(String xmlRes){
		xmlResponse =  xmlRes;
	}
	
	/** Get customer list from xml response */
	public List<CustomerList> GetCustomerList(){
		XmlPullParser xmlpull;
		List<CustomerList> objCustList = new ArrayList<CustomerList>();
		try{
			xmlpull = Xml.newPullParser();
	        xmlpull.setInput(new StringReader(xmlResponse.toString()));
	        
	        int eventCode = xmlpull.getEventType();
	        	CustomerList objCustomer = null;
	        	while(eventCode != XmlPullParser.END_DOCUMENT){
	                switch(eventCode){
	                    case XmlPullParser.START_DOCUMENT:
	                        break;
	                    case XmlPullParser.START_TAG:
	                    	// Child tags outside any CustomerDetails element are ignored because
	                    	// objCustomer is null then. For example,
	                    	// <CustomerDetails><UserID>7</UserID><FullName>Ann</FullName></CustomerDetails>
	                    	// yields one entry with CustomerID 7 and CustomerName Ann.
	                    	if("CustomerDetails".equals(xmlpull.getName())){
	                    		objCustomer = new CustomerList();
	                    	}else if(objCustomer != null){
	    	        			if("UserID".equals(xmlpull.getName())) {
	    	        				objCustomer.CustomerID = Long.parseLong(xmlpull.nextText());
	    						}else if("FullName".equals(xmlpull.getName())){
	    							objCustomer.CustomerName = xmlpull.nextText();
	    						}else if ("Photo".equals(xmlpull.getName())){
	    							objCustomer.Photo = xmlpull.nextText();
	    						}
	    					}
	                        break;
	                    case XmlPullParser.END_TAG:
	                    	if("CustomerDetails".equals(xmlpull.getName())){
	                    		if(objCustomer != null){
	                    			objCustList.add(objCustomer);
	                    			// Resetting to null stops stray tags between entries from
	                    			// writing into the entry just added.
	                    			objCustomer = null;
	                    		}
	                    	}
	                        break;
	                    default:
	                        break;
	                }
	                eventCode = xmlpull.next();
	            }
		} catch (Exception e) {
			// On failure, the entries already closed are returned and the one being filled is
			// dropped.
			CommonFunctions.DoCatchOperation(e);
		}
		return objCustList;
	}  

}
