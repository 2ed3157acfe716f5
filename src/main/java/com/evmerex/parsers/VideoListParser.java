/*
 * Builds a list of DeviceVideos from an XML reply, one per iPhoneVideo element, using Android's
 * pull parser. VideoTitle and VideoLink are read with nextText() only inside an open iPhoneVideo,
 * and both pass through CommonFunctions.RemoveCDATA. The bean is added at its closing tag and then
 * cleared.
 */
package com.evmerex.parsers;

import android.util.Xml;

import com.evmerex.beans.DeviceVideos;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class VideoListParser {

private String xmlResponse;
	
	public VideoListParser(String xmlResponse){
		this.xmlResponse=xmlResponse;
	}
	
	public List<DeviceVideos> GetVideoList()
	{
		// Created before parsing, so an exception returns the videos completed up to that point.
		// An input with no iPhoneVideo element returns an empty list.
		List<DeviceVideos> objVideoList=new ArrayList<DeviceVideos>();
		try
		{
			XmlPullParser xmlpull = Xml.newPullParser();
			xmlpull.setInput(new StringReader(this.xmlResponse.toString()));
			int eventCode = xmlpull.getEventType();
			DeviceVideos objVideo=null;
			while(eventCode != XmlPullParser.END_DOCUMENT)    
			{    
				switch(eventCode)
				{    
					case XmlPullParser.START_DOCUMENT:    break;    
	    			case XmlPullParser.START_TAG:    
	    				if ("iPhoneVideo".equals(xmlpull.getName()))
	    				{
	    					objVideo=new DeviceVideos();
	    				}
	    				else if(objVideo!=null)
						{
		    				if ("VideoTitle".equals(xmlpull.getName()))
		    					objVideo.VideoTitle = CommonFunctions.RemoveCDATA(xmlpull.nextText());
		    				else if ("VideoLink".equals(xmlpull.getName()))
		    					objVideo.VideoLink = CommonFunctions.RemoveCDATA(xmlpull.nextText());
						}
	    				break;    
	    			case XmlPullParser.END_TAG:    
	    				// The null check skips a closing iPhoneVideo that has no matching start.
	    				// Clearing afterwards stops later stray title or link tags from changing a
	    				// video already added.
	    				if ("iPhoneVideo".equals(xmlpull.getName()) && objVideo != null)
	    				{
		    				objVideoList.add(objVideo);
			    			objVideo=null;
	    				}
	    				break;    
				}    
				eventCode = xmlpull.next();  
			}
		}catch (Exception ex) {
			CommonFunctions.DoCatchOperation(ex);
		}
		return objVideoList;
	}
}
