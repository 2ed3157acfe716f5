package com.evmerex.parsers;

import android.util.Xml;

import com.evmerex.beans.CustomerNotes;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * CustomerNoteParser parses xml customer notes results list
 */
public class CustomerNoteParser {

	private String xmlResponse;

	/**
	 * Constructor
	 * @param xmlRes
	 */
	public CustomerNoteParser(String xmlRes){
		xmlResponse =  xmlRes;
	}
	
	/** Get customer notes from xml response */
	public List<CustomerNotes> GetCustomerNotesList(){
		XmlPullParser xmlpull;
		// Never null. On an exception it still holds the notes closed before the failure, while
		// the note being read is lost.
		List<CustomerNotes> objCustAppList = new ArrayList<CustomerNotes>();
		try{
			xmlpull = Xml.newPullParser();
	        xmlpull.setInput(new StringReader(xmlResponse.toString()));
	        int eventCode = xmlpull.getEventType();
	        CustomerNotes objCustApp = null;
	        while(eventCode != XmlPullParser.END_DOCUMENT){
	                switch(eventCode){
	                    case XmlPullParser.START_DOCUMENT:
	                        break;
	                    case XmlPullParser.START_TAG:
	                    	// A NoteDetails start opens a new note; tags before it or after its
	                    	// end tag are skipped.
	                    	if("NoteDetails".equals(xmlpull.getName())){
	                    		objCustApp = new CustomerNotes();
	                    	}else if(objCustApp != null){
	                    			
	                    			if ("NoteId".equals(xmlpull.getName())){
	    	        					// An empty or non-numeric NoteId, NoteType or CreatedBy
	    	        					// throws and ends parsing of all remaining notes.
	    	        					objCustApp.NoteId = Long.parseLong(xmlpull.nextText());
	    	        				}else if ("FullName".equals(xmlpull.getName())){
	    	        					objCustApp.FullName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
	    	        				}else if ("NoteType".equals(xmlpull.getName())){
	    	        					objCustApp.NoteType = Short.parseShort(xmlpull.nextText());
	    	        				}else if ("NoteTypeName".equals(xmlpull.getName())){
	    	        					objCustApp.NoteTypeName = xmlpull.nextText();
	    	        				}else if ("NoteDesc".equals(xmlpull.getName())){
	    	        					objCustApp.NoteDesc = CommonFunctions.RemoveCDATA(xmlpull.nextText());										
	    	        				}else if ("DateAdded".equals(xmlpull.getName())){
	    	        					// DateAdded is kept exactly as sent, with no date
	    	        					// conversion.
	    	        					objCustApp.DateAdded = xmlpull.nextText();										
	    	        				}else if ("CreatedBy".equals(xmlpull.getName())){
	    	        					objCustApp.CreatedBy = Long.parseLong(xmlpull.nextText());										
	    	        				}
	    					}
	                        break;
	                    case XmlPullParser.END_TAG:
	                    	if("NoteDetails".equals(xmlpull.getName())){
	                    		if(objCustApp != null){
	                    			objCustAppList.add(objCustApp);
	                    			// Reset so fields after this end tag cannot alter the stored
	                    			// note.
	                    			objCustApp = null;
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
		return objCustAppList;
	}  

}
