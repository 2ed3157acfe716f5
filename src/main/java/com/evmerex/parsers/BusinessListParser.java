/*
 * Builds a list of LoginUser records with the Android pull parser, one record for each
 * AdminBusinessList element in an XML reply. An AdminBusinessList start tag opens a record, and
 * the child tags inside it copy their text straight into its public fields. The element's end tag
 * adds the record to the list and clears it. Failures go to CommonFunctions.DoCatchOperation, and
 * the list is still returned holding whatever records were completed before the failure.
 */
package com.evmerex.parsers;

import android.util.Xml;

import com.evmerex.beans.LoginUser;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class BusinessListParser {
	private String xmlResponse;

	public BusinessListParser(String strXmlResult) {
		xmlResponse = strXmlResult;
	}

	public List<LoginUser> GetBusinessList() {
		// Created before the try, so the same list is returned both on success and after an
		// exception.
		List<LoginUser> objBusList = new ArrayList<LoginUser>();
		try {
			XmlPullParser xmlpull = Xml.newPullParser();
			xmlpull.setInput(new StringReader( xmlResponse.toString() ));

			int eventCode = xmlpull.getEventType();
			LoginUser objBusiness = null;
			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
					case XmlPullParser.START_TAG:
	
						if ("AdminBusinessList".equals(xmlpull.getName())) {
							objBusiness = new LoginUser();
						} else {
	
						// Tags outside an open AdminBusinessList find objBusiness null and are
						// skipped, so stray fields between records are ignored.
						if (objBusiness != null) {
							if ("CountryID".equals(xmlpull.getName())) {
								// nextText returns the element text, or an empty string for an
								// empty element, and leaves the parser on the end tag. Values are
								// kept as raw strings with no conversion.
								objBusiness.CountryID = xmlpull.nextText();
							} else if ("Currency".equals(xmlpull.getName())) { 
								objBusiness.Currency = xmlpull.nextText();
							} else if ("BusinessID".equals(xmlpull.getName())) {
								objBusiness.BusinessID = xmlpull.nextText();
							} else if ("BusinessName".equals(xmlpull.getName())) {
								// BusinessName and VersionUrl are the values passed through
								// CommonFunctions.RemoveCDATA.
								objBusiness.BusinessNames = CommonFunctions.RemoveCDATA(xmlpull.nextText());
							} else if ("BusinessTax".equals(xmlpull.getName())) {
								objBusiness.BusinessTax = xmlpull.nextText();
							} else if ("CalendarType".equals(xmlpull.getName())) {
								objBusiness.CalendarType = xmlpull.nextText();
							} else if ("MerchantAccount".equals(xmlpull.getName())) {
								objBusiness.MerchantAccount = xmlpull.nextText();
							}else if ("PendingApp".equals(xmlpull.getName())) {
								objBusiness.PendingApp=xmlpull.nextText();
							}else if ("ShowAppRules".equals(xmlpull.getName())) {
								objBusiness.ShowAppRules=xmlpull.nextText();
							}else if ("ShowAppType".equals(xmlpull.getName())) {
								objBusiness.ShowAppType=xmlpull.nextText();
							}else if ("CalendarCount".equals(xmlpull.getName())) {
								objBusiness.CalendarCount=xmlpull.nextText();
							}else if ("ShowAppGender".equals(xmlpull.getName())) {
								objBusiness.ShowAppGender=xmlpull.nextText();
							}else if ("OutcallTime".equals(xmlpull.getName())) {
								objBusiness.OutcallTime = xmlpull.nextText();
							}else if ("OutcallPrice".equals(xmlpull.getName())) {
								objBusiness.OutcallPrice=xmlpull.nextText();
							}else if ("OutcallPointRedeem".equals(xmlpull.getName())) {
								objBusiness.OutcallPointRedeem=xmlpull.nextText();
							}else if ("VersionUrl".equals(xmlpull.getName())) {							
								objBusiness.VersionUrl = CommonFunctions.RemoveCDATA(xmlpull.nextText());
							}
						}
					}
					break;
					case XmlPullParser.END_TAG:
						if ("AdminBusinessList".equals(xmlpull.getName())) {
							if (objBusiness != null) {
								objBusList.add(objBusiness);
								// Clearing the record stops later field tags from writing into an
								// object that is already in the list.
								objBusiness = null;
							}
						}
					break;
				}
				eventCode = xmlpull.next();
				
			}
		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
		}
		return objBusList;
	}
}
