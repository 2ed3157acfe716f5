/*
 * Turns an XML response into a list of CustomerNotes, one for each NoteDetails element.
 * GetCustomerNotesList streams the text through a pull parser. A NoteDetails start tag opens a
 * note, its known child tags fill the note's fields, and the NoteDetails end tag appends it to the
 * list. Parse errors are absorbed, and whatever list was built so far is returned.
 */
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
		List<CustomerNotes> objNoteList = new ArrayList<CustomerNotes>();
		try{
			xmlpull = Xml.newPullParser();
	        xmlpull.setInput(new StringReader(xmlResponse.toString()));
	        int eventCode = xmlpull.getEventType();
	        CustomerNotes objNote = null;
	        while(eventCode != XmlPullParser.END_DOCUMENT){
	                switch(eventCode){
	                    case XmlPullParser.START_DOCUMENT:
	                        break;
	                    case XmlPullParser.START_TAG:
	                    	// Starting a NoteDetails element discards any unfinished note and
	                    	// begins a new one.
	                    	if("NoteDetails".equals(xmlpull.getName())){
	                    		objNote = new CustomerNotes();
	                    	}else if(objNote != null){
	                    			
	                    			if ("NoteId".equals(xmlpull.getName())){
	    	        					// NoteId, NoteType and CreatedBy are parsed as numbers
	    	        					// with no empty-text check, so an empty value throws and
	    	        					// ends the whole parse.
	    	        					objNote.NoteId = Long.parseLong(xmlpull.nextText());
	    	        				}else if ("FullName".equals(xmlpull.getName())){
	    	        					objNote.FullName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
	    	        				}else if ("NoteType".equals(xmlpull.getName())){
	    	        					objNote.NoteType = Short.parseShort(xmlpull.nextText());
	    	        				}else if ("NoteTypeName".equals(xmlpull.getName())){
	    	        					objNote.NoteTypeName = xmlpull.nextText();
	    	        				}else if ("NoteDesc".equals(xmlpull.getName())){
	    	        					objNote.NoteDesc = CommonFunctions.RemoveCDATA(xmlpull.nextText());										
	    	        				}else if ("DateAdded".equals(xmlpull.getName())){
	    	        					// DateAdded is stored as raw text, without the
	    	        					// reformatting CustomerInfoParser applies to its dates.
	    	        					objNote.DateAdded = xmlpull.nextText();										
	    	        				}else if ("CreatedBy".equals(xmlpull.getName())){
	    	        					objNote.CreatedBy = Long.parseLong(xmlpull.nextText());										
	    	        				}
	    					}
	                        break;
	                    case XmlPullParser.END_TAG:
	                    	if("NoteDetails".equals(xmlpull.getName())){
	                    		if(objNote != null){
	                    			// A note is listed only after its closing tag, so an exception
	                    			// inside a note leaves it out while earlier notes are still
	                    			// returned.
	                    			objNoteList.add(objNote);
	                    			objNote = null;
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
		return objNoteList;
	}  

}
