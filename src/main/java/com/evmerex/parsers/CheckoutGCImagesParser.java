/*
 * Builds a list of CheckoutGCImages beans from an XML response, one per
 * GiftCertificateImageDetails element, each carrying a category ID and name, a photo ID and name,
 * a GiftCertificatePhotoImg value and a font colour. GetGCImagesList drives an XmlPullParser over
 * the stored string. The record's start tag opens a bean, known child tags fill it through
 * nextText, and its end tag appends it. Errors go to CommonFunctions.DoCatchOperation and cut the
 * list short at the last complete record.
 */
package com.evmerex.parsers;

import android.util.Xml;

import com.evmerex.beans.CheckoutGCImages;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class CheckoutGCImagesParser {
    /**
     * Response text given to the constructor; each GetGCImagesList call reparses it with a new
     * parser.
     */
    private String xmlResponse;

    public CheckoutGCImagesParser(String response)
    {
        xmlResponse = response;
    }

    public List<CheckoutGCImages> GetGCImagesList()
    {
        List<CheckoutGCImages> objImageList = new ArrayList<CheckoutGCImages>();

        try  {
            XmlPullParser xmlpull = Xml.newPullParser();
            xmlpull.setInput(new StringReader(xmlResponse.toString()));
            int eventCode = xmlpull.getEventType();
            CheckoutGCImages objImage = null;
            // The loop runs until END_DOCUMENT, and every branch finishes on an event it has
            // already handled, so the single next() below advances exactly one step.
            while (eventCode != XmlPullParser.END_DOCUMENT)
            {
                switch (eventCode)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("GiftCertificateImageDetails".equals(xmlpull.getName()))
                        {
                            objImage = new CheckoutGCImages();
                        }
                        else if (objImage != null)
                        {
                            if ("GiftCertificateCatID".equals(xmlpull.getName()))
                            {
                                // Two child tags are numeric: this one and GiftCertificatePhotoID
                                // need long-parsable text, or parsing stops.
                                objImage.GiftCertificateCatID = Long.parseLong(xmlpull.nextText());
                            }
                            else if ("GiftCertificateCategoryName".equals(xmlpull.getName()))
                            {
                                objImage.GiftCertificateCategoryName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
                            }
                            else if ("GiftCertificatePhotoID".equals(xmlpull.getName()))
                            {
                                objImage.GiftCertificatePhotoID = Long.parseLong(xmlpull.nextText());
                            }
                            else if ("GiftCertificatePhotoName".equals(xmlpull.getName()))
                            {
                                objImage.GiftCertificatePhotoName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
                            }
                            else if ("GiftCertificatePhotoImg".equals(xmlpull.getName()))
                            {
                                // GiftCertificatePhotoImg passes through RemoveCDATA like the
                                // names, while GCFontColor below is stored exactly as read.
                                objImage.GiftCertificatePhotoImg = CommonFunctions.RemoveCDATA(xmlpull.nextText());
                            }
                            else if ("GCFontColor".equals(xmlpull.getName()))
                            {
                                objImage.GCFontColor = xmlpull.nextText();
                            }
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        if ("GiftCertificateImageDetails".equals(xmlpull.getName()))
                        {
                            if (objImage != null) {
                                // Only records that reached their closing tag are added; one cut
                                // off by an exception never appears.
                                objImageList.add(objImage);
                                objImage = null;
                            }
                        }
                        break;
                    default:break;
                }
                eventCode = xmlpull.next();
            }

        }
        catch (Exception e)
        {
            CommonFunctions.DoCatchOperation(e);
        }

        return objImageList;
    }
}
