/*
 * Converts an XML response listing a customer's appointments into CustomerAppointments beans. Each
 * CustomerAppointmentDetails element starts a bean at its opening tag. Its date, time, status,
 * service, provider, money and point fields are set from child tags, and it is appended at its
 * closing tag. GetCustomerAppList returns the collected list; on any exception it hands the error
 * to CommonFunctions.DoCatchOperation and returns the records finished before it.
 */
package com.evmerex.parsers;

import android.util.Xml;

import com.evmerex.beans.CustomerAppointments;
import com.evmerex.common.CommonFunctions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class CustomerAppParser {

    /**
     * Response text supplied once at construction; parsing happens only when GetCustomerAppList is
     * called.
     */
    private String xmlResponse;

    public CustomerAppParser(String response)
    {
        xmlResponse = response;
    }

    public List<CustomerAppointments> GetCustomerAppList()
    {
        List<CustomerAppointments> objCustAppList = new ArrayList<CustomerAppointments>();

        try  {
            XmlPullParser xmlpull = Xml.newPullParser();
            xmlpull.setInput(new StringReader(xmlResponse.toString()));
            int eventCode = xmlpull.getEventType();
            // Null outside a record, which keeps stray child tags from touching any bean.
            CustomerAppointments objCustApp = null;
            while (eventCode != XmlPullParser.END_DOCUMENT)
            {
                switch (eventCode)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("CustomerAppointmentDetails".equals(xmlpull.getName()))
                        {
                            objCustApp = new CustomerAppointments();
                        }
                        else if (objCustApp != null)
                        {
                            if ("AppointmentID".equals(xmlpull.getName()))
                            {
                                objCustApp.AppointmentID = Long.parseLong(xmlpull.nextText());
                            }
                            else if ("AppointmentDate".equals(xmlpull.getName()))
                            {
                                // The date and time are stored as raw text, with no parsing or
                                // format check.
                                objCustApp.AppointmentDate = xmlpull.nextText();
                            }
                            else if ("AppointmentTime".equals(xmlpull.getName()))
                            {
                                objCustApp.AppointmentTime = xmlpull.nextText();
                            }
                            else if ("AppointmentStatus".equals(xmlpull.getName()))
                            {
                               // The AppointmentStatus tag holds a numeric code and goes to
                               // AppStatusID, while the AppStatusTitle tag fills the
                               // AppointmentStatus field; text like "Booked" here would throw and
                               // end parsing.
                               objCustApp.AppStatusID = Short.parseShort(xmlpull.nextText());
                            }
                            else if ("AppStatusTitle".equals(xmlpull.getName()))
                            {
                               objCustApp.AppointmentStatus = xmlpull.nextText();
                            }
                            else if ("ServiceName".equals(xmlpull.getName()))
                            {
                               // Service and provider names pass through RemoveCDATA, but the
                               // date, time and status strings do not.
                               objCustApp.ServiceName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
                            }
                            else if ("ServiceProviderName".equals(xmlpull.getName()))
                            {
                                objCustApp.ServiceProviderName = CommonFunctions.RemoveCDATA(xmlpull.nextText());
                            }
                            else if ("Price".equals(xmlpull.getName()))
                            {
                                // Price and AmountPaid are parsed separately, and neither is
                                // checked against the other.
                                objCustApp.Price = Double.parseDouble(xmlpull.nextText());
                            }
                            else if ("AmountPaid".equals(xmlpull.getName()))
                            {
                                objCustApp.AmountPaid = Double.parseDouble(xmlpull.nextText());
                            }
                            else if ("PointsCollected".equals(xmlpull.getName()))
                            {
                              // Point counts are shorts, so values above 32767 throw
                              // NumberFormatException and cut the list off at this record.
                              objCustApp.PointsCollected = Short.parseShort(xmlpull.nextText());
                            }
                            else if ("PointsRedeem".equals(xmlpull.getName()))
                            {
                                objCustApp.PointsRedeem = Short.parseShort(xmlpull.nextText());
                            }
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        if ("CustomerAppointmentDetails".equals(xmlpull.getName()))
                        {
                            if (objCustApp != null) {
                                // The open bean is only added at its own closing tag, so a record
                                // interrupted by an exception is dropped.
                                objCustAppList.add(objCustApp);
                                objCustApp = null;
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
            // Exceptions from any child parse land here, and the list the method returns then
            // holds only the earlier records.
            CommonFunctions.DoCatchOperation(e);
        }

        return objCustAppList;
    }
}
