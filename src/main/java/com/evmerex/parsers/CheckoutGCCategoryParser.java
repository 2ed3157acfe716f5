/*
 * Parses an XML response into CheckoutGCCategory beans, each holding a gift certificate category
 * ID and name. Each uspGetGCCategoryResult element becomes one bean, built between its start and
 * end tags and appended in document order. On any exception, CommonFunctions.DoCatchOperation
 * handles the error and the list collected so far is returned.
 */
package com.evmerex.parsers;

import android.util.Xml;

import com.evmerex.beans.CheckoutGCCategory;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class CheckoutGCCategoryParser {

    private String xmlResponse;

    public CheckoutGCCategoryParser(String response)
    {
        xmlResponse = response;
    }

    /**
     * Child tags are read only while a bean is open, so GiftCertificateCatID or
     * GiftCertificateCatName outside a uspGetGCCategoryResult element is skipped.
     */
    public List<CheckoutGCCategory> GetGCCategoryList()
    {
        List<CheckoutGCCategory> objCategoryList = new ArrayList<CheckoutGCCategory>();

        try  {
            XmlPullParser xmlpull = Xml.newPullParser();
            xmlpull.setInput(new StringReader(xmlResponse.toString()));
            int eventCode = xmlpull.getEventType();
            CheckoutGCCategory objCategory = null;
            while (eventCode != XmlPullParser.END_DOCUMENT)
            {
                switch (eventCode)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("uspGetGCCategoryResult".equals(xmlpull.getName()))
                        {
                            objCategory = new CheckoutGCCategory();
                        }
                        else if (objCategory != null)
                        {
                            if ("GiftCertificateCatID".equals(xmlpull.getName()))
                            {
                                // The ID must be integer text within long range; empty text throws
                                // and ends parsing, keeping only the records finished so far.
                                objCategory.GiftCertificateCatID = Long.parseLong(xmlpull.nextText());
                            }
                            else if ("GiftCertificateCatName".equals(xmlpull.getName()))
                            {
                                // The name goes through CommonFunctions.RemoveCDATA before it is
                                // stored, unlike the ID.
                                objCategory.GiftCertificateCatName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
                            }
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        if ("uspGetGCCategoryResult".equals(xmlpull.getName()))
                        {
                            if (objCategory != null) {
                                // Appending and then nulling means a repeated end tag cannot add
                                // the same bean twice.
                                objCategoryList.add(objCategory);
                                objCategory = null;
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

        return objCategoryList;
    }
}
