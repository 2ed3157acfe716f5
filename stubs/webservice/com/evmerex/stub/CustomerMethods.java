/*
 * Part of the web-service stand-in (see WebServiceStub): a business's customers.
 */
package com.evmerex.stub;

import com.evmerex.stub.WebServiceStub.Request;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

class CustomerMethods
{
	private static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
	private final WebServiceStub data;

	CustomerMethods(WebServiceStub data)
	{
		this.data = data;
	}

	void register(Map<String, Function<Request, String>> methods)
	{
		methods.put("GetCustomerList", this::getCustomerList);
		methods.put("GetCustomerInfo", this::getCustomerInfo);
	}

	static String fullName(Map<String, String> customer)
	{
		return customer.get("FirstName") + " " + customer.get("LastName");
	}

	/** The business's customers by name. */
	private String getCustomerList(Request request)
	{
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> customer : data.where("Customer", "BusinessID", request.get("BusinessID")))
		{
			Map<String, String> row = new LinkedHashMap<>(customer);
			row.put("UserID", customer.get("CustomerID"));
			row.put("FullName", fullName(customer));
			rows.add(row);
		}
		rows.sort(Comparator.comparing(row -> row.get("FullName")));
		return WebServiceStub.list("CustomerDetails", rows, "UserID", "FullName", "Photo");
	}

	/** The customer with the address, the counts and the dates that follow from the data. */
	private String getCustomerInfo(Request request)
	{
		Map<String, String> customer = data.find("Customer", "CustomerID", request.get("CustomerID"));
		Map<String, String> row = new LinkedHashMap<>(customer);
		row.put("UserID", customer.get("CustomerID"));
		row.put("FullName", fullName(customer));
		row.put("EmailId", customer.get("Email"));
		Map<String, String> state = data.find("State", "StateID", customer.getOrDefault("StateID", "0"));
		row.put("StateName", state == null ? "" : state.get("StateName"));
		row.put("Address", String.join(", ", List.of(customer.getOrDefault("Street", ""), customer.getOrDefault("City", ""),
				(row.get("StateName") + " " + customer.getOrDefault("Zip", "")).trim())).replaceAll("^(, )+|(, )+$", ""));
		Map<String, String> provider = data.find("MobileProvider", "MobileProviderID", customer.getOrDefault("MobileProviderID", "0"));
		row.put("MobileProviderName", provider == null ? "" : provider.get("MobileProviderName"));
		Map<String, String> cc = data.find("Customer", "CustomerID", customer.getOrDefault("CCUserID", "0"));
		row.put("CCUserName", cc == null ? "" : fullName(cc));
		List<Map<String, String>> appointments = data.where("Appointment", "CustomerID", customer.get("CustomerID"));
		LocalDate yearAgo = LocalDate.now().minusYears(1);
		int noShows = 0, cancels = 0;
		String last = "";
		for (Map<String, String> appointment : appointments)
		{
			String day = appointment.get("StartTime").substring(0, 10);
			boolean lastYear = day.compareTo(yearAgo.toString()) >= 0;
			noShows += lastYear && appointment.get("Status").equals("3") ? 1 : 0;
			cancels += lastYear && appointment.get("Status").equals("6") ? 1 : 0;
			if (appointment.get("Status").equals("5") && day.compareTo(last) > 0)
				last = day;
		}
		row.put("TotalBooking", String.valueOf(appointments.size()));
		row.put("NoShowLastYear", String.valueOf(noShows));
		row.put("CancelledAppoinmentLastYear", String.valueOf(cancels));
		row.put("LastAppointment", last.isEmpty() ? "" : LocalDate.parse(last).format(US_DATE));
		row.put("TotalPoints", customer.get("Points"));
		for (String number : new String[] { "StateID", "MobileProviderID", "CCUserID" })
			row.putIfAbsent(number, "0");
		row.putIfAbsent("TotalAmount", "0");
		row.putIfAbsent("Gender", "false");
		return WebServiceStub.record("CustomerInfo", row, "UserID", "FullName", "FirstName", "LastName", "EmailId",
				"Username", "Password", "Cell", "DayPhone", "NightPhone", "StreetNo", "Street", "City", "StateID",
				"StateName", "Zip", "Address", "Gender", "BirthDate", "ReferredBy", "GeneralTag", "Allergy", "Formula",
				"GeneralNote", "MobileProviderID", "MobileProviderName", "CCUserID", "CCUserName", "TotalBooking",
				"TotalAmount", "TotalPoints", "NoShowLastYear", "CancelledAppoinmentLastYear", "CustomerSince",
				"LastAppointment", "Photo").replaceFirst(">", " xmlns=\"http://tempuri.org/\">");
	}
}
