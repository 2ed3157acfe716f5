/*
 * Turns a SOAP response string into a list of BookedAppointments by matching text, not by XML
 * parsing. The response is split on the word anyType, and each piece is searched for Key=value;
 * pairs. Each key that is found overwrites the matching field on the appointment currently being
 * filled. A piece holding BookedAppointments= starts a new object for the pieces after it, and an
 * appointment joins the list only when a ConfirmDate other than the text null is read. Any
 * exception goes to CommonFunctions.DoCatchOperation, and the list built so far is returned.
 */
package com.evmerex.soapparsers;

import com.evmerex.beans.BookedAppointments;
import com.evmerex.common.CommonFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//Booked Appointment SOAP parser
public class BookedAppointmentSOAPParser 
{
	//Parsing SOAP XML tags
	public List<BookedAppointments> parse(String result)
	{
		List<BookedAppointments>  objAppList = new ArrayList<BookedAppointments>();
		// Holds the appointment being filled; it is replaced only at the end of a piece that
		// contains BookedAppointments=, so values from the following pieces go into that new
		// object.
		BookedAppointments objAppoinment = null;
		try
		{
			// Pieces are the text between anyType markers, so "xanyTypey" gives "x" and "y"; no
			// other tokenising is done.
			String[] parserTxt = result.split("anyType");
			for(int i = 0; i < parserTxt.length; i++) {
				String searchTxt = parserTxt[i];
				// Each pattern takes the shortest text between Key= and the next semicolon; for
				// "AppointmentID=42;RuleID=7;" group 1 is "42".
				Pattern ptrn = Pattern.compile("AppointmentID=(.*?);");
				Matcher mth = ptrn.matcher(searchTxt);                
				if(mth.find()) objAppoinment.setLngAppointmentID(Long.parseLong(mth.group(1)));
				mth = Pattern.compile("RuleID=(.*?);").matcher(searchTxt);
				// When CommonFunctions.HasValue rejects the captured text, the literal "0" is
				// parsed instead, so RuleID becomes 0.
				if(mth.find()) objAppoinment.setLngRuleID(Long.parseLong(CommonFunctions.HasValue(mth.group(1)) ? mth.group(1) : "0"));
				mth = Pattern.compile("StartTime=(.*?);").matcher(searchTxt);
				// String.replace changes every T in the value to a space, not only the first one.
				if(mth.find()) objAppoinment.setStrStartTime(mth.group(1).replace("T"," "));
				mth = Pattern.compile("EndTime=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setStrEndTime(mth.group(1).replace("T"," "));
				mth = Pattern.compile("Status=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setSrtStatus(Short.parseShort(mth.group(1)));
				mth = Pattern.compile("AppointmentStatus=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setStrAppointmentStatus(mth.group(1));
				mth = Pattern.compile("AppType=(.*?);").matcher(searchTxt);
				// An AppType of the text null is skipped, so Integer.parseInt never sees it and
				// the field keeps whatever value the object already had.
				if(mth.find() && !mth.group(1).equals("null")) objAppoinment.setIntAppType(Integer.parseInt(mth.group(1)));
				mth = Pattern.compile("AppTypeName=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setStrAppTypeName(mth.group(1));
				mth = Pattern.compile("ServiceID=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setLngServiceID(Long.parseLong(mth.group(1)));
				mth = Pattern.compile("ServiceName=(.*?);").matcher(searchTxt);
				// Name and free-text values go through CommonFunctions.RemoveCDATA; IDs, numbers
				// and photo values are stored as captured.
				if(mth.find()) objAppoinment.setStrServiceName(CommonFunctions.RemoveCDATA(mth.group(1)));
				mth = Pattern.compile("IsTaxable=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setBlnIsTaxable(Boolean.parseBoolean(mth.group(1)));
				mth = Pattern.compile("Price=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setFltPrice(Float.parseFloat(mth.group(1)));
				mth = Pattern.compile("PointGiven=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setSrtPointGiven(Short.parseShort(mth.group(1)));
				mth = Pattern.compile("PointsRedeem=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setSrtPointsRedeem(Short.parseShort(mth.group(1)));
				mth = Pattern.compile("Duration=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setSrtDuration(Short.parseShort(mth.group(1)));
				mth = Pattern.compile("ServiceProviderID=(.*?);").matcher(searchTxt);
				if(mth.find() && !mth.group(1).equals("null")) objAppoinment.setLngServiceProviderID(Long.parseLong(mth.group(1)));
				mth = Pattern.compile("ServiceProviderName=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setStrServiceProviderName(CommonFunctions.RemoveCDATA(mth.group(1)));
				mth = Pattern.compile("SPPhoto=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setStrSPPhoto(mth.group(1));
				mth = Pattern.compile("CustomerID=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setLngCustomerID(Long.parseLong(mth.group(1)));
				mth = Pattern.compile("CustomerName=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setStrCustomerName(CommonFunctions.RemoveCDATA(mth.group(1)));
				// The word boundary stops this from matching the Photo= inside SPPhoto=, because
				// there is no boundary between the two P letters.
				mth = Pattern.compile("\\bPhoto=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setStrPhoto(mth.group(1));
				mth = Pattern.compile("BalancePoints=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setLngBalancePoints(Long.parseLong(mth.group(1)));
				mth = Pattern.compile("GenderInformation=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setiGenderInfo((Integer.parseInt(mth.group(1))));
				
				// out call types
				mth = Pattern.compile("OutcallType=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setOutcallType(Short.parseShort(mth.group(1)));
				mth = Pattern.compile("OutcallAddress=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setOutcallAddress(CommonFunctions.RemoveCDATA(mth.group(1)));

				mth = Pattern.compile("OriginalDuration=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setOriginalDuration(Short.parseShort(mth.group(1)));
				mth = Pattern.compile("OriginalPrice=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setOriginalPrice(Float.parseFloat(mth.group(1)));
				mth = Pattern.compile("OriginalPointRedeem=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setOriginalPointRedeem(Short.parseShort(mth.group(1)));
				
				mth = Pattern.compile("Comment=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setStrComment(CommonFunctions.RemoveCDATA(mth.group(1)));			
				mth = Pattern.compile("BookedByName=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setStrBookedByName(CommonFunctions.RemoveCDATA(mth.group(1)));
				mth = Pattern.compile("BookDate=(.*?);").matcher(searchTxt);
				// BookDate and ConfirmDate are set only when the value is not the text null.
				if(mth.find() && !mth.group(1).equals("null")) objAppoinment.setStrBookDate(mth.group(1).replace("T"," "));
				mth = Pattern.compile("ConfirmByName=(.*?);").matcher(searchTxt);
				if(mth.find()) objAppoinment.setStrConfirmByName(CommonFunctions.RemoveCDATA(mth.group(1)));
				mth = Pattern.compile("ConfirmDate=(.*?);").matcher(searchTxt);
				// Reading a non-null ConfirmDate is the only step that adds the current object to
				// the list, so an appointment without one is filled but never returned.
				if(mth.find() && !mth.group(1).equals("null")) {
					objAppoinment.setStrConfirmDate(mth.group(1).replace("T"," "));
					objAppList.add(objAppoinment);
				}
				
				// The lazy empty group makes this a plain test for BookedAppointments=; the object
				// is created after this piece's keys are read, so it receives values from the next
				// piece on.
				if(Pattern.compile("BookedAppointments=(.*?)").matcher(searchTxt).find()) objAppoinment = new BookedAppointments();
			}
			return objAppList;
        } catch (Exception e) {
       	    // Parsing stops at the first exception, for example a NumberFormatException from a
       	    // parse call, but appointments added before it are still returned below.
       	    CommonFunctions.DoCatchOperation(e);
        }
		return objAppList;
	}
}
