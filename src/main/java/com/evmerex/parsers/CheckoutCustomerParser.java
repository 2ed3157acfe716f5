/*
 * Turns an XML response string into a list of CheckoutCustomers beans using an XmlPullParser. The
 * constructor stores the text, and GetCustomerList walks its events once. A CheckoutCustomer start
 * tag opens a fresh bean, recognised child tags fill its fields, and the matching end tag appends
 * the bean to the list. Any exception stops the walk and is handed to
 * CommonFunctions.DoCatchOperation, and the method returns whatever records were completed before
 * it.
 */
package com.evmerex.parsers;

import android.util.Xml;

import com.evmerex.beans.CheckoutCustomers;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class CheckoutCustomerParser {

    /**
     * Raw response text, held unchanged until GetCustomerList parses it and read again on every
     * call.
     */
    private String xmlResponse;

    public CheckoutCustomerParser(String response)
    {
        xmlResponse = response;
    }

    /**
     * Returns a new list on each call, with customers in the order their CheckoutCustomer elements
     * appear; it is empty if nothing matched or the first record failed.
     */
    public List<CheckoutCustomers> GetCustomerList()
    {
        List<CheckoutCustomers> objCustList = new ArrayList<CheckoutCustomers>();

        try  {
            XmlPullParser xmlpull = Xml.newPullParser();
            // A null response throws here at toString(), which lands in the catch block and yields
            // an empty list.
            xmlpull.setInput(new StringReader(xmlResponse.toString()));
            int eventCode = xmlpull.getEventType();
            // Bean being filled; it is null between records, so child tags outside a
            // CheckoutCustomer element are ignored.
            CheckoutCustomers objCustomer = null;
            while (eventCode != XmlPullParser.END_DOCUMENT)
            {
                switch (eventCode)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("CheckoutCustomer".equals(xmlpull.getName()))
                        {
                            // A second CheckoutCustomer start before the first one ends replaces
                            // the open bean, dropping the fields already set.
                            objCustomer = new CheckoutCustomers();
                        }
                        else if (objCustomer != null)
                        {
                            if ("UserID".equals(xmlpull.getName()))
                            {
                                // nextText() reads the element's text and leaves the parser on its
                                // end tag, so the next() at the bottom of the loop moves past it
                                // rather than into the text. Empty or non-numeric text throws
                                // NumberFormatException, which ends the whole parse.
                                objCustomer.CustomerID = Long.parseLong(xmlpull.nextText());
                            }
                            else if ("FullName".equals(xmlpull.getName()))
                            {
                                objCustomer.CustomerName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
                            }
                            else if ("FirstName".equals(xmlpull.getName()))
                            {
                                objCustomer.FirstName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
                            }
                            else if ("LastName".equals(xmlpull.getName()))
                            {
                                objCustomer.LastName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
                            }
                            else if ("EmailId".equals(xmlpull.getName()))
                            {
                                objCustomer.EmailId = xmlpull.nextText();
                            }
                            else if ("Photo".equals(xmlpull.getName()))
                            {
                                objCustomer.Photo = xmlpull.nextText();
                            }
                            else if ("AppointmentID".equals(xmlpull.getName()))
                            {
                                objCustomer.AppointmentID = Long.parseLong(xmlpull.nextText());
                            }
                            else if ("ServiceID".equals(xmlpull.getName()))
                            {
                                objCustomer.ServiceID = Long.parseLong(xmlpull.nextText());
                            }
                            else if ("ServiceName".equals(xmlpull.getName()))
                            {
                                objCustomer.ServiceName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
                            }
                            else if ("IsTaxable".equals(xmlpull.getName()))
                            {
                                // Boolean.valueOf is true only for "true" in any letter case; any
                                // other text, including empty, gives false rather than an
                                // exception.
                                objCustomer.IsTaxable = Boolean.valueOf(xmlpull.nextText());
                            }
                            else if ("Price".equals(xmlpull.getName()))
                            {
                                objCustomer.Price = Double.parseDouble(xmlpull.nextText());
                            }
                            else if ("PointGiven".equals(xmlpull.getName()))
                            {
                                // The short range is -32768 to 32767; a value such as 40000 throws
                                // and stops parsing, losing this record and all later ones.
                                objCustomer.PointGiven = Short.parseShort(xmlpull.nextText());
                            }
                            else if ("PointsRedeem".equals(xmlpull.getName()))
                            {
                                objCustomer.PointsRedeem = Short.parseShort(xmlpull.nextText());
                            }
                            else if ("BalancePoints".equals(xmlpull.getName()))
                            {
                                objCustomer.BalancePoints = Long.parseLong(xmlpull.nextText());
                            }
                            else if ("SPCount".equals(xmlpull.getName()))
                            {
                                objCustomer.SPCount = Integer.parseInt(xmlpull.nextText());
                            }
                            else if ("SPID".equals(xmlpull.getName()))
                            {
                                objCustomer.SPID = Long.parseLong(xmlpull.nextText());
                            }
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        // Child values are consumed by nextText, so only record-level end tags
                        // matter here; the null check skips a stray closing tag with no open bean.
                        if ("CheckoutCustomer".equals(xmlpull.getName()) && objCustomer != null)
                        {
                            objCustList.add(objCustomer);
                            objCustomer = null;
                        }
                        break;
                    default:break;
                }

                eventCode = xmlpull.next();
            }

        }
        catch (Exception e)
        {
            // Exceptions from setInput, next or the number parsers all end here, and the partially
            // filled bean is discarded.
            CommonFunctions.DoCatchOperation(e);
        }

        return objCustList;
    }
}
