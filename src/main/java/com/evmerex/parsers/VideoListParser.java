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
	
	/**
	 * Builds one DeviceVideos object per record element. Records finished before an exception are
	 * still returned.
	 */
	public List<DeviceVideos> GetVideoList()
	{
		List<DeviceVideos> objCustList=new ArrayList<DeviceVideos>();
		try
		{
			XmlPullParser xmlpull = Xml.newPullParser();
			xmlpull.setInput(new StringReader(this.xmlResponse.toString()));
			int eventCode = xmlpull.getEventType();
			DeviceVideos objCustomer=null;
			while(eventCode != XmlPullParser.END_DOCUMENT)    
			{    
				switch(eventCode)
				{    
					case XmlPullParser.START_DOCUMENT:    break;    
	    			case XmlPullParser.START_TAG:    
	    				if ("iPhoneVideo".equals(xmlpull.getName()))
	    				{
	    					objCustomer=new DeviceVideos();
	    				}
	    				else if(objCustomer!=null)
						{
		    				if ("VideoTitle".equals(xmlpull.getName()))
		    					objCustomer.VideoTitle = CommonFunctions.RemoveCDATA(xmlpull.nextText());
		    				else if ("VideoLink".equals(xmlpull.getName()))
		    					objCustomer.VideoLink = CommonFunctions.RemoveCDATA(xmlpull.nextText());
						}
	    				break;    
	    			case XmlPullParser.END_TAG:    
	    				if ("iPhoneVideo".equals(xmlpull.getName()) && objCustomer != null)
	    				{
		    				objCustList.add(objCustomer);
			    			// Cleared so that later stray tags cannot change a stored object.
			    			objCustomer=null;
	    				}
	    				break;    
				}    
				eventCode = xmlpull.next();  
			}
		}catch (Exception ex) {
			CommonFunctions.DoCatchOperation(ex);
		}
		return objCustList;
	}
}
