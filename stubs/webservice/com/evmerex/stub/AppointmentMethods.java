/*
 * Part of the web-service stand-in (see WebServiceStub): services, booking, series, deleting and
 * status changes of appointments, on the stand-in's data.
 */
package com.evmerex.stub;

import com.evmerex.stub.WebServiceStub.Request;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AppointmentMethods
{
	private final WebServiceStub data;

	AppointmentMethods(WebServiceStub data)
	{
		this.data = data;
	}

	void register(Map<String, java.util.function.Function<Request, String>> methods)
	{
		methods.put("GetServiceList", this::getServiceList);
		methods.put("BookAppointment", this::bookAppointment);
		methods.put("BookMultipleAppointments", this::bookMultipleAppointments);
		methods.put("GetRecurrenceAppData", this::getRecurrenceData);
		methods.put("DeleteAppointment", this::deleteAppointment);
		methods.put("ChangeAppointmentStatus", this::changeAppointmentStatus);
		methods.put("BookPersonalOff", this::bookPersonalOff);
		methods.put("GetPendingAppointmentList", this::getPendingAppointments);
		methods.put("AcceptBulkAppointments", this::acceptBulkAppointments);
		methods.put("GetRecurrenceData", this::getRecurrenceData);
		methods.put("DeletePersonalOff", this::deleteAppointment);
	}

	/** The services under ServiceID (0 for the top level) of the business. */
	private String getServiceList(Request request)
	{
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> service : data.where("Service", "BusinessID", request.get("BusinessID")))
			if (service.get("ParentID").equals(String.valueOf(request.num("ServiceID"))))
			{
				Map<String, String> row = new LinkedHashMap<>(service);
				row.put("ServiceListID", service.get("ServiceID"));
				row.put("ChildServiceCount", String.valueOf(data.where("Service", "ParentID", service.get("ServiceID")).size()));
				rows.add(row);
			}
		return WebServiceStub.list("ServiceList", rows, "ServiceListID", "ServiceTitle", "Duration", "ServicePrice",
				"LastMinPrice", "ServicePointGiven", "ServicePointsRedeem", "IsOutCallService", "ChildServiceCount",
				"IsActive", "IsTaxable");
	}

	/** The start the call asks for: AppDate (yyyy-MM-dd or MM/dd/yyyy) at AppTime, or now. */
	private static LocalDateTime start(Request request)
	{
		String time = request.get("AppTime");
		return WebServiceStub.day(request.get("AppDate"))
				.atTime(time.isEmpty() ? LocalTime.now().withSecond(0).withNano(0) : LocalTime.parse(time));
	}

	/** The fields of an appointment record that a booking sets. */
	private Map<String, String> fields(Request request, LocalDateTime start)
	{
		Map<String, String> row = new LinkedHashMap<>();
		row.put("BusinessID", request.get("BusinessID"));
		row.put("CustomerID", request.get("CustomerID"));
		row.put("StartTime", start.toString());
		for (String field : new String[] { "AppType", "Price", "Duration", "PointGiven", "PointsRedeem", "OutcallType",
				"OutcallAddress", "Comment" })
			row.put(field, request.get(field));
		row.put("GenderInformation", request.get("GenderInfo"));
		if (Boolean.parseBoolean(request.get("IsRecurrence")) || Boolean.parseBoolean(request.get("IsEditSeries")))
			for (String field : new String[] { "RuleType", "RuleDay", "RuleMonth", "WeekFrequency", "EndDate" })
				row.put(field, request.get(field));
		return row;
	}

	/** A new record, booked now by the user; an appointment starts as Accepted. */
	private Map<String, String> created(Request request, Map<String, String> row, boolean series)
	{
		row.put("AppointmentID", data.nextID("Appointment", "AppointmentID"));
		row.put("RuleID", series ? data.nextID("Appointment", "RuleID") : "0");
		row.putIfAbsent("Status", "1");
		Map<String, String> user = data.find("User", "UserID", request.get("LoggedInUserID"));
		row.put("BookedByName", user.get("FirstName") + " " + user.get("LastName"));
		row.put("BookDate", LocalDateTime.now().withNano(0).toString());
		return row;
	}

	/**
	 * How many entries of the calendar (or only its appointments) the planned ones overlap, over up
	 * to a year of a series; cancelled and denied ones, and the records being replaced, do not count.
	 */
	private int overlaps(List<Map<String, String>> planned, List<String> replaced, boolean appointmentsOnly)
	{
		int count = 0;
		for (Map<String, String> plan : planned)
		{
			LocalDate first = LocalDateTime.parse(plan.get("StartTime")).toLocalDate();
			for (Map<String, String> occurrence : data.occurrences(plan, first, first.plusYears(1)))
			{
				LocalDateTime start = LocalDateTime.parse(occurrence.get("StartTime"));
				LocalDateTime end = start.plusMinutes(Long.parseLong(occurrence.get("Duration")));
				for (Map<String, String> other : data.where("Appointment", "CalendarID", plan.get("CalendarID")))
				{
					if (replaced.contains(other.get("AppointmentID")))
						continue;
					for (Map<String, String> taken : data.occurrences(other, start.toLocalDate(), start.toLocalDate()))
					{
						LocalDateTime takenStart = LocalDateTime.parse(taken.get("StartTime"));
						if (!taken.get("Status").equals("6") && !taken.get("Status").equals("8")
								&& !(appointmentsOnly && taken.get("Status").equals("9"))
								&& takenStart.isBefore(end)
								&& takenStart.plusMinutes(Long.parseLong(taken.get("Duration"))).isAfter(start))
							count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Saves the planned records, or on a check pass first gives "Overlap:<n>" when they clash (for
	 * time off, "Cancel:<n>" when appointments fall in it). The replaced records are updated in place.
	 */
	private String save(Request request, List<Map<String, String>> planned, List<String> replaced)
	{
		boolean timeOff = "9".equals(planned.get(0).get("Status"));
		if (Boolean.parseBoolean(request.get(timeOff ? "IsCheckCancel" : "IsCheckOnly")))
		{
			int count = overlaps(planned, replaced, timeOff);
			if (count > 0)
				return WebServiceStub.string((timeOff ? "Cancel:" : "Overlap:") + count);
		}
		for (Map<String, String> plan : planned)
		{
			Map<String, String> existing = data.find("Appointment", "AppointmentID", plan.get("AppointmentID"));
			if (existing == null)
				data.table("Appointment").add(plan);
			else
				existing.putAll(plan);
		}
		return WebServiceStub.string("true");
	}

	/**
	 * A new appointment (AppointmentID 0), a change to one, to a whole series (IsEditSeries), or
	 * to one day of a series, which then leaves the series.
	 */
	private String bookAppointment(Request request)
	{
		LocalDateTime start = start(request);
		Map<String, String> plan = fields(request, start);
		plan.put("CalendarID", request.get("CalendarID"));
		plan.put("ServiceID", request.get("ServiceID"));
		return change(request, plan, data.find("Appointment", "AppointmentID", request.num("AppointmentID")), start);
	}

	/**
	 * A new entry, a change to one, to a whole series (IsEditSeries), or to one day of a series,
	 * which then leaves the series.
	 */
	private String change(Request request, Map<String, String> plan, Map<String, String> old, LocalDateTime start)
	{
		boolean recurrence = Boolean.parseBoolean(request.get("IsRecurrence"));
		List<String> replaced = new ArrayList<>();
		if (old == null)
			created(request, plan, recurrence);
		else if (request.num("RuleID") > 0 && Boolean.parseBoolean(request.get("IsEditSeries")))
		{
			// The series keeps its first day; its time and details change.
			plan.put("StartTime", LocalDateTime.parse(old.get("StartTime")).toLocalDate().atTime(start.toLocalTime()).toString());
			plan.put("AppointmentID", old.get("AppointmentID"));
			replaced.add(old.get("AppointmentID"));
		}
		else if (request.num("RuleID") > 0)
		{
			created(request, plan, recurrence);
			replaced.add(old.get("AppointmentID"));
			String reply = save(request, List.of(plan), replaced);
			if (reply.contains(">true<"))
				removeDay(old.get("RuleID"), request.get("OldAppDate").substring(0, 10));
			return reply;
		}
		else
		{
			plan.put("AppointmentID", old.get("AppointmentID"));
			plan.put("RuleID", recurrence ? data.nextID("Appointment", "RuleID") : "0");
			replaced.add(old.get("AppointmentID"));
		}
		return save(request, List.of(plan), replaced);
	}

	/**
	 * Time off of the calendar from FromTime to ToTime on FromDate; a series repeats until ToDate,
	 * or without end when it is empty.
	 */
	private String bookPersonalOff(Request request)
	{
		LocalDateTime start = LocalDate.parse(request.get("FromDate")).atTime(LocalTime.parse(request.get("FromTime")));
		Map<String, String> plan = new LinkedHashMap<>();
		plan.put("BusinessID", request.get("BusinessID"));
		plan.put("CalendarID", request.get("CalendarID"));
		plan.put("CustomerID", "0");
		plan.put("ServiceID", request.get("PersonalOffType"));
		plan.put("ServiceName", data.find("OffType", "OffTypeID", request.get("PersonalOffType")).get("OffTypeName"));
		plan.put("StartTime", start.toString());
		plan.put("Duration", String.valueOf(java.time.Duration.between(LocalTime.parse(request.get("FromTime")),
				LocalTime.parse(request.get("ToTime"))).toMinutes()));
		plan.put("Comment", request.get("Comment"));
		plan.put("Status", "9");
		if (Boolean.parseBoolean(request.get("IsRecurrence")) || Boolean.parseBoolean(request.get("IsEditSeries")))
		{
			for (String field : new String[] { "RuleType", "RuleDay", "RuleMonth" })
				plan.put(field, request.get(field));
			plan.put("WeekFrequency", "1");
			plan.put("EndDate", request.get("ToDate"));
		}
		return change(request, plan, data.find("Appointment", "AppointmentID", request.num("AppointmentID")), start);
	}

	/** Several services, one after another from the start, each in its provider's calendar. */
	private String bookMultipleAppointments(Request request)
	{
		String[] providers = request.get("ServiceProviderIDs").split(",");
		String[] services = request.get("ServiceIDs").split(",");
		String[] prices = request.get("Prices").split(",");
		String[] durations = request.get("Durations").split(",");
		LocalDateTime start = start(request);
		List<Map<String, String>> planned = new ArrayList<>();
		for (int i = 0; i < services.length; i++)
		{
			Map<String, String> plan = fields(request, start);
			for (Map<String, String> calendar : data.where("Calendar", "BusinessID", request.get("BusinessID")))
				if (calendar.get("ServiceProviderID").equals(providers[i]))
					plan.put("CalendarID", calendar.get("CalendarID"));
			plan.put("ServiceID", services[i]);
			plan.put("Price", prices[i]);
			plan.put("Duration", durations[i]);
			created(request, plan, Boolean.parseBoolean(request.get("IsRecurrence")));
			// Each record takes the next number, so none is saved before all are planned.
			plan.put("AppointmentID", String.valueOf(Long.parseLong(plan.get("AppointmentID")) + i));
			plan.put("RuleID", plan.get("RuleID").equals("0") ? "0" : String.valueOf(Long.parseLong(plan.get("RuleID")) + i));
			planned.add(plan);
			start = start.plusMinutes(Long.parseLong(durations[i]));
		}
		return save(request, planned, new ArrayList<>());
	}

	/** One day leaves a series. */
	private void removeDay(String ruleID, String day)
	{
		Map<String, String> change = new LinkedHashMap<>();
		change.put("RuleID", ruleID);
		change.put("Date", day);
		change.put("Deleted", "true");
		data.table("Occurrence").add(change);
	}

	private String getRecurrenceData(Request request)
	{
		Map<String, String> row = new LinkedHashMap<>(data.find("Appointment", "RuleID", request.get("RuleID")));
		row.put("EndDate", row.get("EndDate").isEmpty() ? "" : row.get("EndDate").substring(0, 10) + "T00:00:00");
		return WebServiceStub.single("AppRecurrence", row, "RuleType", "RuleDay", "RuleMonth", "WeekFrequency", "Comment",
				"EndDate");
	}

	/** One day of a series, the whole series, or a single appointment. */
	private String deleteAppointment(Request request)
	{
		if (request.num("RuleID") > 0 && !Boolean.parseBoolean(request.get("IsDeleteSeries")))
			removeDay(request.get("RuleID"), request.get("DeleteDate"));
		else
			data.table("Appointment").removeIf(a -> a.get("AppointmentID").equals(request.get("AppointmentID"))
					|| request.num("RuleID") > 0 && request.get("RuleID").equals(a.get("RuleID")));
		return WebServiceStub.string("true");
	}

	/** The status (and its reason) of the day of a series sent, of the whole series, or of an appointment. */
	private String changeAppointmentStatus(Request request)
	{
		Map<String, String> change = new LinkedHashMap<>();
		change.put("Status", request.get("AppointmentStatus"));
		change.put("Reason", request.get("Reason"));
		Map<String, String> appointment = data.find("Appointment", "AppointmentID", request.get("AppointmentID"));
		if (!appointment.getOrDefault("RuleID", "0").equals("0") && !Boolean.parseBoolean(request.get("IsEditSeries")))
		{
			change.put("RuleID", appointment.get("RuleID"));
			change.put("Date", WebServiceStub.day(request.get("AppDate")).toString());
			data.table("Occurrence").add(change);
		}
		else
			appointment.putAll(change);
		return WebServiceStub.string("true");
	}

	/** The business's requests that need acceptance, in order of their start. */
	private String getPendingAppointments(Request request)
	{
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> appointment : data.where("Appointment", "BusinessID", request.get("BusinessID")))
			if (appointment.get("Status").equals("7"))
			{
				Map<String, String> row = data.booked(appointment);
				LocalDateTime start = LocalDateTime.parse(appointment.get("StartTime"));
				row.put("AppointmentDate", start.toLocalDate().format(DateTimeFormatter.ofPattern("MM/dd/yyyy")));
				row.put("AppointmentTime", start.toLocalTime().format(DateTimeFormatter.ofPattern("hh:mm a")));
				row.put("CalendarTitle", data.find("Calendar", "CalendarID", appointment.get("CalendarID")).get("CalendarTitle"));
				Map<String, String> customer = data.find("Customer", "CustomerID", appointment.get("CustomerID"));
				row.put("EmailId", customer.get("Email"));
				row.put("Cell", customer.get("Cell"));
				int noShows = 0, cancels = 0;
				for (Map<String, String> other : data.where("Appointment", "CustomerID", appointment.get("CustomerID")))
				{
					noShows += other.get("Status").equals("3") ? 1 : 0;
					cancels += other.get("Status").equals("6") ? 1 : 0;
				}
				row.put("NoOfNoShows", String.valueOf(noShows));
				row.put("NoOfCancelations", String.valueOf(cancels));
				row.put("StyleID", "0");
				row.put("ServiceLevel", "0");
				rows.add(row);
			}
		rows.sort(java.util.Comparator.comparing(row -> row.get("StartTime")));
		return WebServiceStub.list("PendingAppointmentDetails", rows, "AppointmentID", "BusinessID", "CalendarID",
				"CalendarTitle", "AppType", "AppTypeName", "AppointmentDate", "AppointmentTime", "StartTime", "ServiceName",
				"ServiceID", "StyleID", "Price", "PointGiven", "PointsRedeem", "Duration", "ServiceProviderID",
				"ServiceProviderName", "SPPhoto", "ServiceLevel", "CustomerID", "CustomerName", "Photo", "BalancePoints",
				"Comment", "BookedByName", "ConfirmByName", "ConfirmDate", "EmailId", "Cell", "NoOfCancelations",
				"NoOfNoShows", "OutcallType", "OutcallAddress");
	}

	/** Accepts the requests whose ids come separated by "|". */
	private String acceptBulkAppointments(Request request)
	{
		for (String id : request.get("AppointmentID").split("\\|"))
			data.find("Appointment", "AppointmentID", id).put("Status", "1");
		return "<AcceptBulkAppointmentsResult xmlns=\"http://tempuri.org/\">true</AcceptBulkAppointmentsResult>";
	}
}
