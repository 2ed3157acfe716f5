/*
 * Reads gift certificate redemption records from an XML response into CheckoutGCRedeem beans. Each
 * GiftCertificateDetails element yields one bean carrying its ID, number, amount and current
 * balance. The bean is created at the start tag, filled by the child tags and added to the list at
 * the end tag. If any step throws, CommonFunctions.DoCatchOperation receives the exception and the
 * method returns the beans completed before it.
 */
package com.evmerex.parsers;

import android.util.Xml;

import com.evmerex.beans.CheckoutGCRedeem;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class CheckoutGCRedeemParser {

    private String xmlResponse;

    public CheckoutGCRedeemParser(String response)
    {
        xmlResponse = response;
    }

    /**
     * An empty list comes back both when the response has no GiftCertificateDetails elements and
     * when the first one fails to parse, so callers cannot tell the two cases apart from the
     * result.
     */
    public List<CheckoutGCRedeem> GetGCRedeemList()
    {
        List<CheckoutGCRedeem> objGCRedeemList = new ArrayList<CheckoutGCRedeem>();

        try  {
            XmlPullParser xmlpull = Xml.newPullParser();
            xmlpull.setInput(new StringReader(xmlResponse.toString()));
            int eventCode = xmlpull.getEventType();
            CheckoutGCRedeem objGCRedeem = null;
            while (eventCode != XmlPullParser.END_DOCUMENT)
            {
                switch (eventCode)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("GiftCertificateDetails".equals(xmlpull.getName()))
                        {
                            objGCRedeem = new CheckoutGCRedeem();
                        }
                        else if (objGCRedeem != null)
                        {
                            if ("GiftCertificateID".equals(xmlpull.getName()))
                            {
                                objGCRedeem.GiftCertificateID = Long.parseLong(xmlpull.nextText());
                            }
                            else if ("GiftCertificateNo".equals(xmlpull.getName()))
                            {
                                // GiftCertificateNo is kept as raw text, so leading zeros survive,
                                // unlike the numeric ID above it.
                                objGCRedeem.GiftCertificateNo = xmlpull.nextText();
                            }
                            else if ("GiftCertificateAmt".equals(xmlpull.getName()))
                            {
                                // Amounts use Double.parseDouble, which accepts forms such as
                                // "25.50" or "1e2" but throws on empty text or on a comma decimal
                                // like "25,50".
                                objGCRedeem.GiftCertificateAmt = Double.parseDouble(xmlpull.nextText());
                            }
                            else if ("CurrentBalance".equals(xmlpull.getName()))
                            {
                                objGCRedeem.CurrentBalance = Double.parseDouble(xmlpull.nextText());
                            }
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        if ("GiftCertificateDetails".equals(xmlpull.getName()))
                        {
                            if (objGCRedeem != null) {
                                // Reset to null so that child tags after this element are ignored
                                // until the next GiftCertificateDetails begins.
                                objGCRedeemList.add(objGCRedeem);
                                objGCRedeem = null;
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

        return objGCRedeemList;
    }
}
