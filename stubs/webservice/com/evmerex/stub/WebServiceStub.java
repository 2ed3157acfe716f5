/*
 * Stand-in for the app's web service (AppWebService.asmx), which can't be had here: a small HTTP
 * server on 127.0.0.1 that answers the app's form-encoded POSTs with XML replies as an ASMX service
 * gives them, working on in-memory data seeded from stubdata.txt. Written from the app's callers
 * and parsers.
 */
package com.evmerex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each POST is decoded in handle into a Request, whose repeated form fields are kept in order, and
 * is dispatched by the path segment after PATH to an entry in methods. The entry runs under the
 * instance lock, so handlers share tables without racing. Replies are built by record, single and
 * list, which escape field values and add the service namespace on the outer element. Appointment
 * replies pass each stored record through occurrences and inRule, which expand repeating rules
 * over the requested days, and then through booked, which fills in the names and totals derived
 * from the data.
 */
public class WebServiceStub
{
	public static final String PATH = "/AppWebService.asmx/";
	private static final String NS = " xmlns=\"http://tempuri.org/\"";

	/** The data: each table a list of records, each record its fields by name. */
	public final Map<String, List<Map<String, String>>> tables = new HashMap<>();
	/** The web methods by name; a test may put its own reply in place of one. */
	public final Map<String, Function<Request, String>> methods = new HashMap<>();
	private HttpServer server;

	/** A call's form fields; a field may come several times. */
	public static class Request
	{
		final Map<String, List<String>> fields = new HashMap<>();

		String get(String name)
		{
			List<String> values = fields.get(name);
			return values == null ? "" : values.get(0);
		}

		List<String> all(String name)
		{
			return fields.getOrDefault(name, new ArrayList<>());
		}

		long num(String name)
		{
			String value = get(name).trim();
			return value.isEmpty() ? 0 : (long) Double.parseDouble(value);
		}
	}

	public WebServiceStub()
	{
		load();
		methods.put("UserLogin", this::userLogin);
		methods.put("GetBusinessList", this::getBusinessList);
		methods.put("GetCalendarList", this::getCalendarList);
		methods.put("GetCalendarHours", r -> list("CalendarHours", where("CalendarHours", "CalendarID", r.get("CalendarID")),
				"DayID", "CalendarFromTime", "CalendarToTime"));
		methods.put("GetBookedAppointments", this::getBookedAppointments);
		new AppointmentMethods(this).register(methods);
		new CustomerMethods(this).register(methods);
		new CheckoutMethods(this).register(methods);
		methods.put("GetRegisterSteps", r -> list("RegisterSteps", table("SignUp"), "RegistrationDesc"));
		methods.put("GetiPhoneVideo", r -> list("iPhoneVideo", table("Video"), "VideoTitle", "VideoLink"));
	}

	/** Starts serving on a free loopback port. */
	public WebServiceStub start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(PATH, this::handle);
		server.start();
		return this;
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The address of the picture of a person or a gift certificate. */
	String photo(String kind, String id)
	{
		return url() + "/Photo?" + kind + "=" + id;
	}

	/** The address the app's CommonFunctions.wsURL is set to. */
	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH.substring(0, PATH.length() - 1);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String method = exchange.getRequestURI().getPath().substring(PATH.length());
		Request request = new Request();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&"))
		{
			if (pair.isEmpty())
				continue;
			String[] nameValue = pair.split("=", 2);
			request.fields.computeIfAbsent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
					.add(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		Function<Request, String> handler = methods.get(method);
		int status = 200;
		String reply;
		if (handler == null)
		{
			status = 500;
			reply = "Unknown web method " + method;
		}
		else
		{
			synchronized (this)
			{
				try
				{
					reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + handler.apply(request);
				}
				catch (RuntimeException e)
				{
					status = 500;
					reply = e.toString();
				}
			}
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		if (method.equals("Photo"))
		{
			// Pictures of people and gift certificates: one plain placeholder for all, sent as a
			// plain byte stream, which URL.getContent hands to the app as a stream.
			status = 200;
			bytes = WebServiceStub.class.getResourceAsStream("/photo.png").readAllBytes();
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		}
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	// ---- data ----

	/**
	 * Reads stubdata.txt: a record a line, its table name then tab-separated name=value fields;
	 * {today+N} stands for the date N days from today.
	 */
	private void load()
	{
		Pattern day = Pattern.compile("\\{today([+-]\\d+)?\\}");
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				WebServiceStub.class.getResourceAsStream("/stubdata.txt"), StandardCharsets.UTF_8)))
		{
			for (String line; (line = reader.readLine()) != null;)
			{
				if (line.isBlank() || line.startsWith("#"))
					continue;
				String[] parts = line.split("\t");
				Map<String, String> row = new LinkedHashMap<>();
				for (int i = 1; i < parts.length; i++)
				{
					String[] nameValue = parts[i].split("=", 2);
					Matcher m = day.matcher(nameValue[1]);
					StringBuilder value = new StringBuilder();
					while (m.find())
						m.appendReplacement(value, LocalDate.now()
								.plusDays(m.group(1) == null ? 0 : Long.parseLong(m.group(1))).toString());
					m.appendTail(value);
					row.put(nameValue[0], value.toString());
				}
				table(parts[0]).add(row);
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public List<Map<String, String>> table(String name)
	{
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	/** The records of a table whose field has the given value. */
	public List<Map<String, String>> where(String table, String field, Object value)
	{
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> row : table(table))
			if (String.valueOf(value).equals(row.get(field)))
				rows.add(row);
		return rows;
	}

	public Map<String, String> find(String table, String field, Object value)
	{
		List<Map<String, String>> rows = where(table, field, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** A day the app sends, as MM/dd/yyyy or as yyyy-MM-dd (also without leading zeros). */
	static LocalDate day(String date)
	{
		return LocalDate.parse(date, java.time.format.DateTimeFormatter.ofPattern(date.contains("/") ? "M/d/yyyy" : "yyyy-M-d"));
	}

	// ---- replies ----

	static String escape(String text)
	{
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** One element per field, in the order given. */
	static String record(String tag, Map<String, String> row, String... fields)
	{
		StringBuilder xml = new StringBuilder("<" + tag + ">");
		for (String field : fields)
			xml.append('<').append(field).append('>').append(escape(row.get(field))).append("</").append(field).append('>');
		return xml.append("</").append(tag).append('>').toString();
	}

	/** A reply of one record, in the service's namespace. */
	static String single(String tag, Map<String, String> row, String... fields)
	{
		return record(tag, row, fields).replaceFirst(">", NS + ">");
	}

	static String list(String tag, List<Map<String, String>> rows, String... fields)
	{
		StringBuilder xml = new StringBuilder("<ArrayOf" + tag + NS + ">");
		for (Map<String, String> row : rows)
			xml.append(record(tag, row, fields));
		return xml.append("</ArrayOf").append(tag).append('>').toString();
	}

	static String string(Object text)
	{
		return "<string" + NS + ">" + escape(String.valueOf(text)) + "</string>";
	}

	// ---- log in ----

	private static final String[] BUSINESS_FIELDS = { "CountryID", "Currency", "BusinessID", "BusinessName",
			"BusinessTax", "CalendarType", "MerchantAccount", "PendingApp", "ShowAppRules", "ShowAppType",
			"CalendarCount", "ShowAppGender", "OutcallTime", "OutcallPrice", "OutcallPointRedeem", "VersionUrl" };

	/** The business with the counts that follow from the data. */
	private Map<String, String> business(String businessID)
	{
		Map<String, String> business = new LinkedHashMap<>(find("Business", "BusinessID", businessID));
		business.put("CalendarCount", String.valueOf(where("Calendar", "BusinessID", businessID).size()));
		long pending = where("Appointment", "BusinessID", businessID).stream()
				.filter(a -> "7".equals(a.get("Status"))).count();
		business.put("PendingApp", String.valueOf(pending));
		return business;
	}

	/** A user of one business gets its data; a user of several gets BusinessID 0 and a list. */
	private String userLogin(Request request)
	{
		Map<String, String> user = find("User", "Username", request.get("Username"));
		if (user == null || !user.get("Password").equals(request.get("Password")))
			return single("LoginUserDetails", Map.of("UserID", "0"), "UserID");
		Map<String, String> reply = new LinkedHashMap<>(user);
		reply.put("FullName", user.get("FirstName") + " " + user.get("LastName"));
		reply.put("MustDownload", "false");
		reply.put("BusinessID", "0");
		List<String> fields = new ArrayList<>(List.of("UserID", "FullName", "UserType", "FirstName", "LastName",
				"EmailId", "Username", "CustomerRights", "CheckoutRights", "CalConfigurationRights", "MustDownload"));
		List<Map<String, String>> links = where("UserBusiness", "UserID", user.get("UserID"));
		if (links.size() == 1)
		{
			reply.putAll(business(links.get(0).get("BusinessID")));
			reply.put("BusinessNames", reply.get("BusinessName"));
			fields.addAll(List.of(BUSINESS_FIELDS));
			fields.set(fields.indexOf("BusinessName"), "BusinessNames");
		}
		else
			fields.add("BusinessID");
		return single("LoginUserDetails", reply, fields.toArray(new String[0]));
	}

	private String getBusinessList(Request request)
	{
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> link : where("UserBusiness", "UserID", request.get("LoggedInUserID")))
			rows.add(business(link.get("BusinessID")));
		return list("AdminBusinessList", rows, BUSINESS_FIELDS);
	}

	// ---- calendars ----

	private String getCalendarList(Request request)
	{
		return list("CalendarList", where("Calendar", "BusinessID", request.get("BusinessID")), "CalendarID",
				"CalendarTitle", "ServiceProviderID", "ServiceProviderName", "canModify");
	}

	private static final String[] STATUS_NAMES = { "", "Accepted", "Show", "No Show", "Service In Progress",
			"Service Complete", "Cancel", "Need Acceptance", "Denied", "Personal Off", "Awaiting Confirmation",
			"Confirmed" };
	private static final String[] APP_TYPE_NAMES = { "", "New Request", "New Non Request", "Return Request",
			"Return Non Request" };

	private static final String[] BOOKED_FIELDS = { "AppointmentID", "RuleID", "StartTime", "EndTime", "Status",
			"AppointmentStatus", "AppType", "AppTypeName", "ServiceID", "ServiceName", "IsTaxable", "Price",
			"PointGiven", "PointsRedeem", "Duration", "ServiceProviderID", "ServiceProviderName", "SPPhoto",
			"CustomerID", "CustomerName", "Photo", "BalancePoints", "GenderInformation", "Comment", "BookedByName",
			"BookDate", "ConfirmByName", "ConfirmDate", "OutcallType", "OutcallAddress", "OriginalDuration",
			"OriginalPrice", "OriginalPointRedeem" };

	/** An appointment or a block of time off with the names and totals that follow from the data. */
	Map<String, String> booked(Map<String, String> appointment)
	{
		Map<String, String> row = new LinkedHashMap<>(appointment);
		LocalDateTime start = LocalDateTime.parse(appointment.get("StartTime"));
		row.put("EndTime", start.plusMinutes(Long.parseLong(appointment.get("Duration"))).toString() + ":00");
		row.put("StartTime", start.toString() + ":00");
		int status = Integer.parseInt(appointment.get("Status"));
		row.put("AppointmentStatus", STATUS_NAMES[status]);
		row.put("AppTypeName", APP_TYPE_NAMES[Integer.parseInt(appointment.getOrDefault("AppType", "0"))]);
		Map<String, String> calendar = find("Calendar", "CalendarID", appointment.get("CalendarID"));
		row.put("ServiceProviderID", calendar.get("ServiceProviderID"));
		row.put("ServiceProviderName", calendar.get("ServiceProviderName"));
		Map<String, String> customer = find("Customer", "CustomerID", appointment.get("CustomerID"));
		row.put("CustomerName", customer == null ? "" : customer.get("FirstName") + " " + customer.get("LastName"));
		row.put("Photo", photo("CustomerID", appointment.get("CustomerID")));
		row.put("BalancePoints", customer == null ? "0" : customer.get("Points"));
		Map<String, String> service = find("Service", "ServiceID", appointment.get("ServiceID"));
		if (status != 9 && service != null)
		{
			row.put("ServiceName", service.get("ServiceTitle"));
			row.put("IsTaxable", service.get("IsTaxable"));
			row.put("OriginalDuration", service.get("Duration"));
			row.put("OriginalPrice", service.get("ServicePrice"));
			row.put("OriginalPointRedeem", service.get("ServicePointsRedeem"));
		}
		for (String field : BOOKED_FIELDS)
			row.putIfAbsent(field, "");
		for (String number : new String[] { "RuleID", "AppType", "Price", "PointGiven", "PointsRedeem",
				"GenderInformation", "OutcallType", "OriginalDuration", "OriginalPrice", "OriginalPointRedeem" })
			if (row.get(number).isEmpty())
				row.put(number, "0");
		return row;
	}

	/** The calendar's appointments and time off from FromDate to ToDate, in order of their start. */
	private String getBookedAppointments(Request request)
	{
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> appointment : where("Appointment", "CalendarID", request.get("CalendarID")))
			for (Map<String, String> occurrence : occurrences(appointment, LocalDate.parse(request.get("FromDate")),
					LocalDate.parse(request.get("ToDate"))))
				rows.add(booked(occurrence));
		rows.sort(Comparator.comparing(row -> row.get("StartTime")));
		return list("BookedAppointments", rows, BOOKED_FIELDS);
	}

	/**
	 * The entries an appointment record stands for from one day to another: itself, or for a
	 * series (RuleID above 0) each day its rule gives up to its EndDate, less the days deleted
	 * from it, with the status given to a single day.
	 */
	public List<Map<String, String>> occurrences(Map<String, String> appointment, LocalDate from, LocalDate to)
	{
		List<Map<String, String>> rows = new ArrayList<>();
		LocalDateTime start = LocalDateTime.parse(appointment.get("StartTime"));
		if (appointment.getOrDefault("RuleID", "0").equals("0"))
		{
			if (!start.toLocalDate().isBefore(from) && !start.toLocalDate().isAfter(to))
				rows.add(appointment);
			return rows;
		}
		String ruleID = appointment.get("RuleID");
		String endDate = appointment.getOrDefault("EndDate", "");
		LocalDate last = endDate.isEmpty() ? to : LocalDate.parse(endDate.substring(0, 10));
		for (LocalDate day = from.isAfter(start.toLocalDate()) ? from : start.toLocalDate();
				!day.isAfter(to) && !day.isAfter(last); day = day.plusDays(1))
		{
			if (!inRule(appointment, start.toLocalDate(), day))
				continue;
			boolean deleted = false;
			Map<String, String> row = new LinkedHashMap<>(appointment);
			for (Map<String, String> change : where("Occurrence", "RuleID", ruleID))
				if (change.get("Date").equals(day.toString()))
				{
					deleted |= change.containsKey("Deleted");
					row.putAll(change);
				}
			row.put("StartTime", day + "T" + start.toLocalTime());
			if (!deleted)
				rows.add(row);
		}
		return rows;
	}

	/**
	 * Whether a rule gives a day: 1 daily; 2 weekly on the days of RuleDay (1 Sunday to 7
	 * Saturday), every WeekFrequency weeks from the first; 3 monthly on day RuleDay; 4 yearly on
	 * day RuleDay of month RuleMonth.
	 */
	static boolean inRule(Map<String, String> rule, LocalDate first, LocalDate day)
	{
		switch (rule.get("RuleType"))
		{
			case "1":
				return true;
			case "2":
				long weeks = ChronoUnit.WEEKS.between(first.with(DayOfWeek.MONDAY),
						day.with(DayOfWeek.MONDAY));
				int weekDay = day.getDayOfWeek().getValue() % 7 + 1;
				return weeks % Math.max(1, Integer.parseInt(rule.get("WeekFrequency"))) == 0
						&& List.of(rule.get("RuleDay").split(",")).contains(String.valueOf(weekDay));
			case "3":
				return day.getDayOfMonth() == Integer.parseInt(rule.get("RuleDay"));
			case "4":
				return day.getDayOfMonth() == Integer.parseInt(rule.get("RuleDay"))
						&& day.getMonthValue() == Integer.parseInt(rule.get("RuleMonth"));
			default:
				return day.equals(first);
		}
	}

	/** The next free number of a table's id field. */
	public String nextID(String table, String field)
	{
		long max = 0;
		for (Map<String, String> row : table(table))
			max = Math.max(max, Long.parseLong(row.getOrDefault(field, "0")));
		return String.valueOf(max + 1);
	}
}
