/*
 * Builds the signed-in user's LoginUser from an XML response. GetLoginUser creates the object only
 * when a LoginUserDetails start tag appears, then fills it from each later tag whose name it
 * knows. Most values are kept as text; the rights are parsed as shorts and MustDownload as a
 * boolean. The method returns null for a response that parses without a LoginUserDetails element,
 * and a fresh empty LoginUser when any exception occurs, so callers must handle both outcomes.
 */
package com.evmerex.parsers;

import android.util.Xml;

import com.evmerex.beans.LoginUser;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * LoginUserParser parses xml Login user details
 */
public class LoginUserParser {

	/**
	 * Raw XML text, kept until GetLoginUser reads it; a null value throws at toString, inside the
	 * try.
	 */
	private String xmlResponse;

	/**
	 * Constructor
	 * @param xmlRes
	 */
	public LoginUserParser(String xmlRes){
		xmlResponse =  xmlRes;
	}
	
	/** Get login user details from xml response */
	public LoginUser GetLoginUser(){
		XmlPullParser xmlpull;
		// This value stays null until a LoginUserDetails tag is seen, and that null is what the
		// method returns for a well-formed response without that element.
		LoginUser objLogin = null;
		try{
			xmlpull = Xml.newPullParser();
	        xmlpull.setInput(new StringReader(xmlResponse.toString()));
	        
	        int eventCode = xmlpull.getEventType();
	        	while(eventCode != XmlPullParser.END_DOCUMENT){
	                switch(eventCode){
	                    case XmlPullParser.START_DOCUMENT:
	                        break;
	                    case XmlPullParser.START_TAG:
	                    	if("LoginUserDetails".equals(xmlpull.getName())){
	                    		// A second LoginUserDetails element replaces the object, so only
	                    		// the last one's fields survive.
	                    		objLogin = new LoginUser();
	                    	}else if(objLogin != null){
	                    			if("UserID".equals(xmlpull.getName())) {
	                    				objLogin.UserID = Long.parseLong(xmlpull.nextText());
		        					}else if("FullName".equals(xmlpull.getName())){
		        						objLogin.FullName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
		        					}else if("UserType".equals(xmlpull.getName())){
		        						// Most settings are kept as the raw text read, including
		        						// numeric-looking ones such as CountryID, CalendarCount
		        						// and OutcallPrice.
		        						objLogin.UserType = xmlpull.nextText();
		        					}else if("FirstName".equals(xmlpull.getName())){
		        						objLogin.FirstName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
		        					}else if("LastName".equals(xmlpull.getName())){
		        						objLogin.LastName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
		        					}else if("EmailId".equals(xmlpull.getName())){
		        						objLogin.EmailId = xmlpull.nextText();
		        					}else if("Username".equals(xmlpull.getName())){
		        						objLogin.Username = CommonFunctions.RemoveCDATA(xmlpull.nextText());
		        					}else if("CountryID".equals(xmlpull.getName())){
		        						objLogin.CountryID = xmlpull.nextText();
		        					}else if("Currency".equals(xmlpull.getName())){
		        						objLogin.Currency = xmlpull.nextText();						
		        					}else if("BusinessNames".equals(xmlpull.getName())){
		        						objLogin.BusinessNames = CommonFunctions.RemoveCDATA(xmlpull.nextText());
		        					}else if("BusinessID".equals(xmlpull.getName())){
		        						objLogin.BusinessID = xmlpull.nextText();
		        					}else if("BusinessTax".equals(xmlpull.getName())){
		        						objLogin.BusinessTax = xmlpull.nextText();
		        					}else if("CalendarType".equals(xmlpull.getName())){
		        						objLogin.CalendarType = xmlpull.nextText();
		        					}else if("MerchantAccount".equals(xmlpull.getName())){
		        						objLogin.MerchantAccount = xmlpull.nextText();
		        					}else if("PendingApp".equals(xmlpull.getName())){
		        						objLogin.PendingApp = xmlpull.nextText();
		        					}else if("ShowAppRules".equals(xmlpull.getName())){
		        						objLogin.ShowAppRules = xmlpull.nextText();
		        					}else if("ShowAppType".equals(xmlpull.getName())){
		        						objLogin.ShowAppType = xmlpull.nextText();
		        					}else if("CalendarCount".equals(xmlpull.getName())){
		        						objLogin.CalendarCount = xmlpull.nextText();
		        					}else if("ShowAppGender".equals(xmlpull.getName())){
		        						objLogin.ShowAppGender = xmlpull.nextText();
		        					}else if("OutcallTime".equals(xmlpull.getName())){
		        						objLogin.OutcallTime = xmlpull.nextText();
		        					}else if("OutcallPrice".equals(xmlpull.getName())){
		        						objLogin.OutcallPrice = xmlpull.nextText();
		        					}else if("OutcallPointRedeem".equals(xmlpull.getName())){
		        						objLogin.OutcallPointRedeem = xmlpull.nextText();
		        					}else if("CustomerRights".equals(xmlpull.getName())){
		        						// The three rights values are parsed as short. Empty or
		        						// non-numeric text throws, and the catch then replaces the
		        						// partly filled object.
		        						objLogin.CustomerRights = Short.parseShort(xmlpull.nextText());
		        					}else if("CheckoutRights".equals(xmlpull.getName())){
		        						objLogin.CheckoutRights = Short.parseShort(xmlpull.nextText());
		        					}else if("CalConfigurationRights".equals(xmlpull.getName())){
		        						objLogin.CalConfigurationRights = Short.parseShort(xmlpull.nextText());
		        					}else if("VersionMessage".equals(xmlpull.getName())){
		        						objLogin.VersionMessage = CommonFunctions.RemoveCDATA(xmlpull.nextText());
		        					}else if("VersionUrl".equals(xmlpull.getName())){
		        						objLogin.VersionUrl = CommonFunctions.RemoveCDATA(xmlpull.nextText());
		        					}else if("MustDownload".equals(xmlpull.getName())){
		        						// Only "true" in any letter case gives true; any other
		        						// text, including empty text, gives false without
		        						// throwing.
		        						objLogin.MustDownload = Boolean.parseBoolean(xmlpull.nextText());
		        					}
	    					}
	                        break;
	                    case XmlPullParser.END_TAG:
	                        break;
	                    default:
	                        break;
	                }
	                eventCode = xmlpull.next();
	            }
		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
			// Any exception discards the partly filled object and returns a new LoginUser, so a
			// failed parse is never reported as null.
			objLogin =  new LoginUser();
		}
		return objLogin;
	}  

}
