/*
 * Builds one CustomerInfo from an XML customer response by streaming the whole text through an
 * Android pull parser. GetCustomerDetail walks every event in the document. On each start tag
 * whose name it knows, it reads the element's text, converts it and stores it in the matching
 * field. Numbers are parsed directly, dates are reformatted, and most name and address text goes
 * through CommonFunctions.RemoveCDATA. One object is filled for the whole document. Failures are
 * absorbed, so the caller always gets an object back, possibly only partly filled.
 */
package com.evmerex.parsers;

import android.util.Xml;

import com.evmerex.beans.CustomerInfo;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * CustomerInfoParser parses xml customer results set
 */
public class CustomerInfoParser {

	/**
	 * Raw XML text, kept until GetCustomerDetail reads it; a null value only fails there, inside
	 * the try.
	 */
	private String xmlResponse;

	/**
	 * Constructor
	 * @param xmlRes
	 */
	public CustomerInfoParser(String xmlRes){
		xmlResponse =  xmlRes;
	}
	
	/** Get customer details from xml response */
	public CustomerInfo GetCustomerDetail(){
		XmlPullParser xmlpull;
		// The object is created before parsing, so the method never returns null. A missing tag
		// leaves its field at the default, and an exception returns the fields set so far.
		CustomerInfo objCustInfo = new CustomerInfo();
		try{
		xmlpull = Xml.newPullParser();
        // A null xmlResponse throws NullPointerException at toString; the catch absorbs it and an
        // empty CustomerInfo is returned.
        xmlpull.setInput(new StringReader(xmlResponse.toString()));
        
        int eventCode = xmlpull.getEventType();

    	// Each pass handles the current event and then advances with next(). Tags are matched by
    	// name only, at any depth, so a repeated name overwrites the earlier value and the last
    	// one wins.
    	while(eventCode != XmlPullParser.END_DOCUMENT){
            switch(eventCode){
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                	if(objCustInfo != null){
    	        		if("UserID".equals(xmlpull.getName())) {
    	        			// nextText() returns the element's text and leaves the parser on its
    	        			// END_TAG, which next() then steps past; it throws if the element has
    	        			// child elements. For example, <UserID>42</UserID> sets CustomerID to
    	        			// 42, while empty or non-numeric text makes Long.parseLong throw and
    	        			// ends the whole parse.
    	        			objCustInfo.CustomerID = Long.parseLong(xmlpull.nextText());
    					}else if ("FullName".equals(xmlpull.getName())){
    						// Name, address, note and login text passes through RemoveCDATA, while
    						// EmailId, Photo, Cell, the phone numbers and Zip are stored exactly
    						// as read.
    						objCustInfo.FullName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
    					} else if ("FirstName".equals(xmlpull.getName())){
    						objCustInfo.FirstName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
    					} else if ("LastName".equals(xmlpull.getName())){
    						objCustInfo.LastName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
    					} else if ("EmailId".equals(xmlpull.getName())){
    						objCustInfo.EmailId = xmlpull.nextText();
    					} else if ("Photo".equals(xmlpull.getName())){
    						objCustInfo.Photo = xmlpull.nextText();
    					} else if ("Cell".equals(xmlpull.getName())){
    						objCustInfo.Cell = xmlpull.nextText();
    					} else if ("DayPhone".equals(xmlpull.getName())){
    						objCustInfo.DayPhone = xmlpull.nextText();
    					}else if ("NightPhone".equals(xmlpull.getName())){
    						objCustInfo.NightPhone = xmlpull.nextText();
    					}else if ("Street".equals(xmlpull.getName())){
    						objCustInfo.Street = CommonFunctions.RemoveCDATA(xmlpull.nextText());
    					}else if ("StreetNo".equals(xmlpull.getName())){
    						objCustInfo.StreetNo = CommonFunctions.RemoveCDATA(xmlpull.nextText());
    					}else if ("City".equals(xmlpull.getName())){
    						objCustInfo.City = CommonFunctions.RemoveCDATA(xmlpull.nextText());
    					}else if ("StateID".equals(xmlpull.getName())){
    						String tempState = xmlpull.nextText();
    						// StateID tolerates text that HasValue rejects and stores 0 instead of
    						// throwing, unlike MobileProviderID below.
    						objCustInfo.StateID = CommonFunctions.HasValue(tempState)? Short.parseShort(tempState) : 0;    						
    					}else if ("StateName".equals(xmlpull.getName())){
    						objCustInfo.StateName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
    					}else if ("Address".equals(xmlpull.getName())){
    						objCustInfo.Address = CommonFunctions.RemoveCDATA(xmlpull.nextText());
    					}else if ("Zip".equals(xmlpull.getName())){
    						objCustInfo.Zip = xmlpull.nextText();
    					}else if ("ReferredBy".equals(xmlpull.getName())){
    						objCustInfo.ReferredBy = CommonFunctions.RemoveCDATA(xmlpull.nextText());
    					}else if ("GeneralTag".equals(xmlpull.getName())){
    						objCustInfo.GeneralTag = CommonFunctions.RemoveCDATA(xmlpull.nextText());						
    					}else if ("Gender".equals(xmlpull.getName())){
    						// Boolean.parseBoolean never throws: only "true" in any letter case
    						// gives true, and anything else, including empty text, gives false.
    						objCustInfo.Gender = Boolean.parseBoolean(xmlpull.nextText());
    					}else if ("BirthDate".equals(xmlpull.getName())){
    						String tempDate = xmlpull.nextText(); 
    	        			if(CommonFunctions.HasValue(tempDate)){
    	        				// The text is parsed with wsDateFormatter and rewritten as a
    	        				// string in dateFormatter's pattern. When HasValue rejects it,
    	        				// BirthDate keeps its default. CustomerSince and LastAppointment
    	        				// use the same conversion.
    	        				objCustInfo.BirthDate = CommonFunctions.convertDateToString(CommonFunctions.dateFormatter,
    	        					     CommonFunctions.convertStringToDate(CommonFunctions.wsDateFormatter, tempDate));
    	        			}
    					}else if ("MobileProviderID".equals(xmlpull.getName())){
    						// There is no HasValue guard here, so an empty MobileProviderID
    						// throws, and no later tag in the document is read.
    						objCustInfo.MobileProviderID = Short.parseShort(xmlpull.nextText());
    					}else if ("MobileProviderName".equals(xmlpull.getName())){
    						objCustInfo.MobileProviderName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
    					}else if ("CCUserID".equals(xmlpull.getName())){
    						objCustInfo.CCUserID = Long.parseLong(xmlpull.nextText());
    					}else if ("CCUserName".equals(xmlpull.getName())){
    						objCustInfo.CCUserName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
    					}else if ("Allergy".equals(xmlpull.getName())){
    						objCustInfo.Allergy = CommonFunctions.RemoveCDATA(xmlpull.nextText());
    					}else if ("Formula".equals(xmlpull.getName())){
    						objCustInfo.Formula = CommonFunctions.RemoveCDATA(xmlpull.nextText());
    					}else if ("GeneralNote".equals(xmlpull.getName())){
    						objCustInfo.GeneralNote = CommonFunctions.RemoveCDATA(xmlpull.nextText());
    					}else if ("TotalBooking".equals(xmlpull.getName())){
    						objCustInfo.TotalBooking = Integer.parseInt(xmlpull.nextText());
    					}else if ("TotalAmount".equals(xmlpull.getName())){
    						objCustInfo.TotalAmount = Double.parseDouble(xmlpull.nextText());
    					}else if ("TotalPoints".equals(xmlpull.getName())){
    						objCustInfo.TotalPoints = Long.parseLong(xmlpull.nextText());
    					}else if ("NoShowLastYear".equals(xmlpull.getName())){
    						String tempApp = xmlpull.nextText();
    	        			if(CommonFunctions.HasValue(tempApp)){
    	        				// Text that HasValue rejects is skipped rather than parsed, so the
    	        				// count keeps its default; CancelledAppoinmentLastYear below works
    	        				// the same way.
    	        				objCustInfo.NoShowLastYear = Short.parseShort(tempApp);
    	        			}
    					}else if ("CancelledAppoinmentLastYear".equals(xmlpull.getName())){
    						String tempApp = xmlpull.nextText(); 
    	        			if(CommonFunctions.HasValue(tempApp)){
    	        				objCustInfo.CancelledAppoinmentLastYear = Short.parseShort(tempApp);
    	        			}
    					}else if ("CustomerSince".equals(xmlpull.getName())){
    						String tempDate = xmlpull.nextText(); 
    	        			if(CommonFunctions.HasValue(tempDate)){
    	        				objCustInfo.CustomerSince = CommonFunctions.convertDateToString(CommonFunctions.dateFormatter,
    	        					     CommonFunctions.convertStringToDate(CommonFunctions.wsDateFormatter, tempDate));
    	        			}
    					}else if ("LastAppointment".equals(xmlpull.getName())){
    						String tempDate = xmlpull.nextText(); 
    	        			if(CommonFunctions.HasValue(tempDate)){
    	        				objCustInfo.LastAppointment = CommonFunctions.convertDateToString(CommonFunctions.dateFormatter,
    	        					     CommonFunctions.convertStringToDate(CommonFunctions.wsDateFormatter, tempDate));
    	        			}
    					}else if ("Username".equals(xmlpull.getName())){
    						objCustInfo.Username = CommonFunctions.RemoveCDATA(xmlpull.nextText());
    					}else if ("Password".equals(xmlpull.getName())){
    						objCustInfo.Password = CommonFunctions.RemoveCDATA(xmlpull.nextText());
    					}
    				}
                    break;
                case XmlPullParser.END_TAG:
                    // END_TAG needs no handling, because there is a single object and each field's
                    // end tag was already consumed by nextText().
                    break;
                default:
                    break;
            }
            eventCode = xmlpull.next();
        }
		} catch (Exception e) {
			// Any exception, including the number-format ones above, stops the loop; fields set
			// before the failure stay in the returned object.
			CommonFunctions.DoCatchOperation(e);
		}
		return objCustInfo;
	}  

}
