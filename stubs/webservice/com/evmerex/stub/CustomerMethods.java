/*
 * Part of the web-service stand-in (see WebServiceStub): a business's customers.
 */
package com.evmerex.stub;

import com.evmerex.stub.WebServiceStub.Request;

import java.time.LocalDate;
import java.time.LocalDateTime;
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
		methods.put("SaveCustomer", this::saveCustomer);
		methods.put("AttachBusiness", this::attachBusiness);
		methods.put("DeleteCustomer", this::deleteCustomer);
		methods.put("ImportCustomers", this::importCustomers);
		methods.put("GetCustomerNotes", this::getCustomerNotes);
		methods.put("SaveCustomerNote", this::saveCustomerNote);
		methods.put("DeleteCustomerNote", r -> WebServiceStub.string(data.table("Note").remove(data.find("Note", "NoteId",
				r.get("NoteID")))));
		methods.put("GetCustomerAppointments", this::getCustomerAppointments);
		methods.put("GetStateList", r -> WebServiceStub.list("StateDetail", data.where("State", "CountryID", r.get("CountryID")),
				"StateID", "StateName"));
		methods.put("GetMobileProviders", r -> WebServiceStub.list("MobileProviderList", data.table("MobileProvider"),
				"MobileProviderID", "MobileProviderName"));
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
			row.put("Photo", data.photo("CustomerID", customer.get("CustomerID")));
			rows.add(row);
		}
		rows.sort(Comparator.comparing(row -> row.get("FullName")));
		return WebServiceStub.list("CustomerDetails", rows, "UserID", "FullName", "Photo");
	}

	/** The customer with the address, the counts and the dates that follow from the data. */
	private String getCustomerInfo(Request request)
	{
		Map<String, String> customer = customer(request.get("CustomerID"), request.get("BusinessID"));
		if (customer == null)
			return WebServiceStub.single("CustomerInfo", Map.of("UserID", "0"), "UserID");
		Map<String, String> row = new LinkedHashMap<>(customer);
		row.put("UserID", customer.get("CustomerID"));
		row.put("FullName", fullName(customer));
		row.put("EmailId", customer.get("Email"));
		row.put("Photo", data.photo("CustomerID", customer.get("CustomerID")));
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
		row.put("LastAppointment", last);
		row.put("TotalPoints", customer.get("Points"));
		// The newest note of each kind, and what the customer's checkouts came to.
		String[] noteFields = { "", "GeneralNote", "Allergy", "Formula" };
		for (Map<String, String> note : data.where("Note", "CustomerID", customer.get("CustomerID")))
			if (note.get("BusinessID").equals(customer.get("BusinessID")))
				row.put(noteFields[Integer.parseInt(note.get("NoteType"))], note.get("NoteDesc"));
		double paid = 0;
		for (Map<String, String> sale : data.where("Sale", "CustomerID", customer.get("CustomerID")))
			if (sale.get("BusinessID").equals(customer.get("BusinessID")))
				paid += Double.parseDouble(sale.get("AmtDue"));
		row.put("TotalAmount", String.format("%.2f", paid));
		for (String number : new String[] { "StateID", "MobileProviderID", "CCUserID" })
			row.putIfAbsent(number, "0");
		row.putIfAbsent("Gender", "false");
		return WebServiceStub.single("CustomerInfo", row, "UserID", "FullName", "FirstName", "LastName", "EmailId",
				"Username", "Password", "Cell", "DayPhone", "NightPhone", "StreetNo", "Street", "City", "StateID",
				"StateName", "Zip", "Address", "Gender", "BirthDate", "ReferredBy", "GeneralTag", "Allergy", "Formula",
				"GeneralNote", "MobileProviderID", "MobileProviderName", "CCUserID", "CCUserName", "TotalBooking",
				"TotalAmount", "TotalPoints", "NoShowLastYear", "CancelledAppoinmentLastYear", "CustomerSince",
				"LastAppointment", "Photo");
	}

	/** The person as a customer of the business, or null. */
	private Map<String, String> customer(String customerID, String businessID)
	{
		for (Map<String, String> customer : data.where("Customer", "CustomerID", customerID))
			if (customer.get("BusinessID").equals(businessID))
				return customer;
		return null;
	}

	/** The reply of a saved customer: "true|id|name|photo". */
	private String saved(Map<String, String> customer)
	{
		return WebServiceStub.string("true|" + customer.get("CustomerID") + "|" + fullName(customer) + "|"
				+ data.photo("CustomerID", customer.get("CustomerID")));
	}

	/**
	 * A new customer (CustomerID 0) or a change to one. A new one whose e-mail a person of another
	 * business already has gives the question whether to add that person, with their id.
	 */
	private String saveCustomer(Request request)
	{
		String business = request.get("BusinessID");
		String email = request.get("Email").trim();
		if (request.num("CustomerID") == 0 && !email.isEmpty())
			for (Map<String, String> other : data.where("Customer", "Email", email))
			{
				if (other.get("BusinessID").equals(business))
					return WebServiceStub.string("A customer with this e-mail already exists.");
				if (customer(other.get("CustomerID"), business) == null)
					return WebServiceStub.string("This e-mail belongs to " + fullName(other)
							+ ", a customer of another business. Do you want to add this person to your customers?:"
							+ other.get("CustomerID"));
			}
		Map<String, String> customer = customer(request.get("CustomerID"), business);
		if (customer == null)
		{
			customer = new LinkedHashMap<>();
			customer.put("CustomerID", data.nextID("Customer", "CustomerID"));
			customer.put("BusinessID", business);
			customer.put("Points", "0");
			customer.put("CustomerSince", LocalDate.now().toString());
			data.table("Customer").add(customer);
		}
		else
			customer.put("Points", request.get("PointBalace"));
		customer.put("FirstName", request.get("Firstname"));
		customer.put("LastName", request.get("Lastname"));
		customer.put("Email", email);
		customer.put("Street", (request.get("Street") + " " + request.get("Street2")).trim());
		for (String field : new String[] { "City", "StateID", "Zip", "Cell", "DayPhone", "NightPhone", "Gender",
				"ReferredBy", "GeneralTag", "CCUserID" })
			customer.put(field, request.get(field));
		String birthDate = request.get("BirthDate");
		customer.put("BirthDate", birthDate.isEmpty() ? "" : WebServiceStub.day(birthDate).toString());
		customer.put("MobileProviderID", request.get("MobileProvider"));
		return saved(customer);
	}

	/** The person (UserID) becomes a customer of the business too. */
	private String attachBusiness(Request request)
	{
		Map<String, String> customer = new LinkedHashMap<>(data.find("Customer", "CustomerID", request.get("UserID")));
		customer.put("BusinessID", request.get("BusinessID"));
		customer.put("Points", "0");
		customer.put("CustomerSince", LocalDate.now().toString());
		data.table("Customer").add(customer);
		return saved(customer);
	}

	private String deleteCustomer(Request request)
	{
		data.table("Customer").remove(customer(request.get("CustomerID"), request.get("BusinessID")));
		return WebServiceStub.string("true");
	}

	/**
	 * Adds the contacts sent (FirstName, LastName, Email and Cell, a contact each) to the business;
	 * one without a name, with a bad e-mail or a cell of over 10 digits is invalid, one whose
	 * e-mail or name is there already exists. Gives "imported:exist:invalid".
	 */
	private String importCustomers(Request request)
	{
		String business = request.get("BusinessID");
		List<String> first = request.all("FirstName"), last = request.all("LastName"), email = request.all("Email"),
				cell = request.all("Cell");
		int imported = 0, exist = 0, invalid = 0;
		for (int i = 0; i < first.size(); i++)
		{
			String name = (first.get(i) + " " + last.get(i)).trim();
			if (name.isEmpty() || !email.get(i).isEmpty() && !email.get(i).matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
					|| cell.get(i).length() > 10)
			{
				invalid++;
				continue;
			}
			boolean there = false;
			for (Map<String, String> customer : data.where("Customer", "BusinessID", business))
				there |= !email.get(i).isEmpty() ? email.get(i).equalsIgnoreCase(customer.get("Email"))
						: name.equalsIgnoreCase(fullName(customer));
			if (there)
			{
				exist++;
				continue;
			}
			Map<String, String> customer = new LinkedHashMap<>();
			customer.put("CustomerID", data.nextID("Customer", "CustomerID"));
			customer.put("BusinessID", business);
			customer.put("FirstName", first.get(i));
			customer.put("LastName", last.get(i));
			customer.put("Email", email.get(i));
			customer.put("Cell", cell.get(i));
			customer.put("Points", "0");
			customer.put("CustomerSince", LocalDate.now().toString());
			data.table("Customer").add(customer);
			imported++;
		}
		return WebServiceStub.string(imported + ":" + exist + ":" + invalid);
	}

	private static final String[] NOTE_TYPES = { "", "General", "Allergy", "Formula" };

	/** The customer's notes in the business, newest first, of the type asked for (0 for all). */
	private String getCustomerNotes(Request request)
	{
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> note : data.where("Note", "CustomerID", request.get("CustomerID")))
			if (note.get("BusinessID").equals(request.get("BusinessID"))
					&& (request.num("NoteType") == 0 || note.get("NoteType").equals(request.get("NoteType"))))
			{
				Map<String, String> row = new LinkedHashMap<>(note);
				row.put("NoteTypeName", NOTE_TYPES[Integer.parseInt(note.get("NoteType"))]);
				row.put("FullName", fullName(data.find("User", "UserID", note.get("CreatedBy"))));
				rows.add(row);
			}
		rows.sort(Comparator.comparing((Map<String, String> row) -> Long.parseLong(row.get("NoteId"))).reversed());
		return WebServiceStub.list("NoteDetails", rows, "NoteId", "FullName", "NoteType", "NoteTypeName", "NoteDesc",
				"DateAdded", "CreatedBy");
	}

	/** A new note (NoteID 0), written now by the user, or a change to one. */
	private String saveCustomerNote(Request request)
	{
		Map<String, String> note = data.find("Note", "NoteId", request.get("NoteID"));
		if (note == null)
		{
			note = new LinkedHashMap<>();
			note.put("NoteId", data.nextID("Note", "NoteId"));
			note.put("BusinessID", request.get("BusinessID"));
			note.put("CustomerID", request.get("CustomerID"));
			note.put("CreatedBy", request.get("LoggedInUserID"));
			note.put("DateAdded", LocalDate.now().format(US_DATE));
			data.table("Note").add(note);
		}
		note.put("NoteType", request.get("NoteType"));
		note.put("NoteDesc", request.get("NoteDesc"));
		return WebServiceStub.string("true");
	}

	/**
	 * The customer's appointments in the business, each day of a series (up to a year) apart, newest
	 * first; the status (0 for all), service, provider and dates narrow them.
	 */
	private String getCustomerAppointments(Request request)
	{
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> record : data.where("Appointment", "CustomerID", request.get("CustomerID")))
		{
			LocalDate first = LocalDate.parse(record.get("StartTime").substring(0, 10));
			for (Map<String, String> appointment : data.occurrences(record, first, first.plusYears(1)))
			{
				Map<String, String> row = data.booked(appointment);
				LocalDateTime start = LocalDateTime.parse(appointment.get("StartTime"));
				String day = start.toLocalDate().toString();
				if (!appointment.get("BusinessID").equals(request.get("BusinessID"))
						|| request.num("AppStatus") > 0 && !row.get("Status").equals(request.get("AppStatus"))
						|| request.num("ServiceID") > 0 && !row.get("ServiceID").equals(request.get("ServiceID"))
						|| request.num("ServiceProviderID") > 0 && !row.get("ServiceProviderID").equals(request.get("ServiceProviderID"))
						|| !request.get("FromDate").isEmpty() && day.compareTo(request.get("FromDate")) < 0
						|| !request.get("ToDate").isEmpty() && day.compareTo(request.get("ToDate")) > 0)
					continue;
				row.put("AppointmentDate", start.toLocalDate().format(US_DATE));
				row.put("AppointmentTime", start.toLocalTime().format(DateTimeFormatter.ofPattern("hh:mm a")));
				row.put("AppStatusTitle", row.get("AppointmentStatus"));
				row.put("AppointmentStatus", row.get("Status"));
				row.put("PointsCollected", row.get("Status").equals("5") ? row.get("PointGiven") : "0");
				row.put("AmountPaid", appointment.getOrDefault("AmountPaid", "0"));
				rows.add(row);
			}
		}
		rows.sort(Comparator.comparing((Map<String, String> row) -> row.get("StartTime")).reversed());
		return WebServiceStub.list("CustomerAppointmentDetails", rows, "AppointmentID", "AppointmentDate",
				"AppointmentTime", "AppointmentStatus", "AppStatusTitle", "ServiceName", "ServiceProviderName", "Price",
				"AmountPaid", "PointsCollected", "PointsRedeem");
	}
}
