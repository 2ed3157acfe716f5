/*
 * Part of the web-service stand-in (see WebServiceStub): checkout, with its products and gift
 * certificates; a sale closes the appointments, moves stock, points and certificate balances.
 */
package com.evmerex.stub;

import com.evmerex.stub.WebServiceStub.Request;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CheckoutMethods
{
	private final WebServiceStub data;

	CheckoutMethods(WebServiceStub data)
	{
		this.data = data;
	}

	void register(Map<String, Function<Request, String>> methods)
	{
		methods.put("GetCustomerForCheckout", this::getCustomerForCheckout);
		methods.put("GetActualAppointment", this::getActualAppointment);
		methods.put("GetProductList", r -> WebServiceStub.list("ProductList", data.where("Product", "BusinessID",
				r.get("BusinessID")), "InventoryID", "Brand", "ProductCode", "ProductName", "AvailableQty", "SellingPrice",
				"PointGiven", "PointRedeem", "IsTaxable", "LowQtyWarning", "CostToBusiness"));
		methods.put("GetGCCategory", r -> WebServiceStub.list("uspGetGCCategoryResult", data.table("GCCategory"),
				"GiftCertificateCatID", "GiftCertificateCatName"));
		methods.put("GetGiftCertificateImages", this::getGiftCertificateImages);
		methods.put("CheckUniqueGCNo", r -> WebServiceStub.string(certificate(r.get("BusinessID"), r.get("GCNo")) == null
				? "true" : "This gift certificate number is already used."));
		methods.put("GetCustomerGC", this::getCustomerGC);
		methods.put("CheckValidGCNo", this::checkValidGCNo);
		methods.put("SaveCustomerCheckout", this::saveCustomerCheckout);
	}

	/** Whether an appointment can still be checked out. */
	private static boolean open(Map<String, String> appointment)
	{
		return List.of("1", "2", "4", "10", "11").contains(appointment.get("Status"));
	}

	/**
	 * The open appointments on AppDate of the customer (of everyone for CustomerID 0), a row each
	 * with the customer's fields; a customer without any gets one row without a service.
	 */
	private String getCustomerForCheckout(Request request)
	{
		LocalDate day = WebServiceStub.day(request.get("AppDate"));
		String business = request.get("BusinessID");
		List<Map<String, String>> calendars = data.where("Calendar", "BusinessID", business);
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> customer : data.where("Customer", "BusinessID", business))
		{
			if (request.num("CustomerID") > 0 && !customer.get("CustomerID").equals(request.get("CustomerID")))
				continue;
			Map<String, String> person = new LinkedHashMap<>();
			person.put("UserID", customer.get("CustomerID"));
			person.put("FullName", CustomerMethods.fullName(customer));
			person.put("FirstName", customer.get("FirstName"));
			person.put("LastName", customer.get("LastName"));
			person.put("EmailId", customer.get("Email"));
			person.put("Photo", data.photo("CustomerID", customer.get("CustomerID")));
			person.put("BalancePoints", customer.get("Points"));
			person.put("SPCount", String.valueOf(calendars.size()));
			person.put("SPID", calendars.get(0).get("ServiceProviderID"));
			int count = 0;
			for (Map<String, String> appointment : data.where("Appointment", "CustomerID", customer.get("CustomerID")))
				for (Map<String, String> occurrence : data.occurrences(appointment, day, day))
					if (appointment.get("BusinessID").equals(business) && open(occurrence))
					{
						Map<String, String> row = new LinkedHashMap<>(person);
						Map<String, String> booked = data.booked(occurrence);
						for (String field : new String[] { "AppointmentID", "ServiceID", "ServiceName", "IsTaxable", "Price",
								"PointGiven", "PointsRedeem" })
							row.put(field, booked.get(field));
						rows.add(row);
						count++;
					}
			if (count == 0 && request.num("CustomerID") > 0)
			{
				person.putAll(Map.of("AppointmentID", "0", "ServiceID", "0", "ServiceName", "", "IsTaxable", "false",
						"Price", "0", "PointGiven", "0", "PointsRedeem", "0"));
				rows.add(person);
			}
		}
		return WebServiceStub.list("CheckoutCustomer", rows, "UserID", "FullName", "FirstName", "LastName", "EmailId",
				"Photo", "AppointmentID", "ServiceID", "ServiceName", "IsTaxable", "Price", "PointGiven", "PointsRedeem",
				"BalancePoints", "SPCount", "SPID");
	}

	/** The day of a series to be checked out becomes an appointment of its own. */
	private String getActualAppointment(Request request)
	{
		Map<String, String> series = data.find("Appointment", "RuleID", request.get("RuleID"));
		if (series != null && request.num("RuleID") > 0)
			detach(series, WebServiceStub.day(request.get("AppDate")));
		return WebServiceStub.string("true");
	}

	/** Takes the day out of its series as an appointment of its own, and gives that. */
	private Map<String, String> detach(Map<String, String> series, LocalDate day)
	{
		List<Map<String, String>> occurrences = data.occurrences(series, day, day);
		if (occurrences.isEmpty())
			return null;
		Map<String, String> single = new LinkedHashMap<>(occurrences.get(0));
		for (String field : new String[] { "RuleType", "RuleDay", "RuleMonth", "WeekFrequency", "EndDate", "Date", "Deleted" })
			single.remove(field);
		single.put("AppointmentID", data.nextID("Appointment", "AppointmentID"));
		single.put("RuleID", "0");
		data.table("Appointment").add(single);
		Map<String, String> gone = new LinkedHashMap<>(Map.of("RuleID", series.get("RuleID"), "Date", day.toString(), "Deleted", "true"));
		data.table("Occurrence").add(gone);
		return single;
	}

	private String getGiftCertificateImages(Request request)
	{
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> image : data.table("GCImage"))
			if (request.num("CategoryID") == 0 || image.get("GiftCertificateCatID").equals(request.get("CategoryID")))
			{
				Map<String, String> row = new LinkedHashMap<>(image);
				row.put("GiftCertificateCategoryName", data.find("GCCategory", "GiftCertificateCatID",
						image.get("GiftCertificateCatID")).get("GiftCertificateCatName"));
				row.put("GiftCertificatePhotoImg", data.photo("GiftCertificatePhotoID", image.get("GiftCertificatePhotoID")));
				rows.add(row);
			}
		return WebServiceStub.list("GiftCertificateImageDetails", rows, "GiftCertificateCatID",
				"GiftCertificateCategoryName", "GiftCertificatePhotoID", "GiftCertificatePhotoName", "GiftCertificatePhotoImg",
				"GCFontColor");
	}

	private Map<String, String> certificate(String business, String number)
	{
		for (Map<String, String> certificate : data.where("GiftCertificate", "BusinessID", business))
			if (certificate.get("GiftCertificateNo").equalsIgnoreCase(number.trim()))
				return certificate;
		return null;
	}

	/** The customer's certificates that still have a balance. */
	private String getCustomerGC(Request request)
	{
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> certificate : data.where("GiftCertificate", "CustomerID", request.get("CustomerID")))
			if (certificate.get("BusinessID").equals(request.get("BusinessID"))
					&& Double.parseDouble(certificate.get("CurrentBalance")) > 0)
				rows.add(certificate);
		return WebServiceStub.list("GiftCertificateDetails", rows, "GiftCertificateID", "GiftCertificateNo",
				"GiftCertificateAmt", "CurrentBalance");
	}

	/** "<id>|<balance>" of a certificate that can be redeemed. */
	private String checkValidGCNo(Request request)
	{
		Map<String, String> certificate = certificate(request.get("BusinessID"), request.get("GCNo"));
		if (certificate == null || Double.parseDouble(certificate.get("CurrentBalance")) <= 0)
			return WebServiceStub.string("This gift certificate number is not valid.");
		return WebServiceStub.string(certificate.get("GiftCertificateID") + "|" + certificate.get("CurrentBalance"));
	}

	/** The records of an XML list the app sends: each element named tag, its fields by name. */
	static List<Map<String, String>> records(String xml, String tag)
	{
		List<Map<String, String>> rows = new ArrayList<>();
		Matcher record = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		while (record.find())
		{
			Map<String, String> row = new LinkedHashMap<>();
			Matcher field = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(record.group(1));
			while (field.find())
				row.put(field.group(1), field.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
			rows.add(row);
		}
		return rows;
	}

	private static List<String> csv(Request request, String name)
	{
		return request.get(name).isEmpty() ? List.of() : List.of(request.get(name).split(","));
	}

	private static double amount(String value)
	{
		return value == null || value.isBlank() ? 0 : Double.parseDouble(value.replace(',', '.'));
	}

	/**
	 * A sale: checks points, stock, certificate balances and the card first, then closes the
	 * appointments, lowers stock, moves points, creates the certificates sold and cuts those
	 * redeemed, and keeps the sale.
	 */
	private String saveCustomerCheckout(Request request)
	{
		String business = request.get("BusinessID");
		Map<String, String> customer = null;
		for (Map<String, String> row : data.where("Customer", "CustomerID", request.get("CustomerID")))
			if (row.get("BusinessID").equals(business))
				customer = row;
		List<Map<String, String>> products = records(request.get("ProductData"), "AppointmentDetailsForCheckout");
		List<Map<String, String>> sold = records(request.get("GCXml"), "tblGiftCertificate");
		List<Map<String, String>> redeemed = records(request.get("GCRedeemXml"), "GiftCertificateRedeem");

		long pointsUsed = 0, pointsGained = 0;
		for (String points : csv(request, "PointsRedeem"))
			pointsUsed += Long.parseLong(points.trim());
		for (String points : csv(request, "PointCollected"))
			pointsGained += Long.parseLong(points.trim());
		for (Map<String, String> product : products)
		{
			pointsUsed += Long.parseLong(product.get("PointsRedeem"));
			pointsGained += Long.parseLong(product.get("PointsGained"));
			Map<String, String> stock = data.find("Product", "InventoryID", product.get("InventoryID"));
			if (Integer.parseInt(product.get("Quantity")) > Integer.parseInt(stock.get("AvailableQty")))
				return WebServiceStub.string("Only " + stock.get("AvailableQty") + " of " + stock.get("ProductName") + " are in stock.");
		}
		if (pointsUsed > Long.parseLong(customer.get("Points")))
			return WebServiceStub.string("The customer does not have enough points.");
		for (Map<String, String> use : redeemed)
		{
			Map<String, String> certificate = data.find("GiftCertificate", "GiftCertificateID", use.get("ID"));
			if (certificate == null || amount(use.get("GCAmt")) > amount(certificate.get("CurrentBalance")) + 0.001)
				return WebServiceStub.string("The gift certificate does not hold that amount.");
		}
		String card = request.get("CCNo");
		if (card.isEmpty() && request.get("SwipeData").contains(";") && request.get("SwipeData").contains("="))
			card = request.get("SwipeData").substring(request.get("SwipeData").indexOf(';') + 1, request.get("SwipeData").indexOf('='));
		if (amount(request.get("AmtCC")) > 0 && card.length() < 12)
			return WebServiceStub.string("The card could not be read.");
		if (!request.get("CCNo").isEmpty() && !request.get("CVV").matches("\\d{3,4}"))
			return WebServiceStub.string("The card's security code is not valid.");

		List<String> appointments = csv(request, "AppointmentID");
		List<String> prices = csv(request, "ServicePrice"), discounts = csv(request, "ServiceDiscount");
		for (int i = 0; i < appointments.size(); i++)
		{
			Map<String, String> appointment = data.find("Appointment", "AppointmentID", appointments.get(i).trim());
			if (!appointment.getOrDefault("RuleID", "0").equals("0"))
				appointment = detach(appointment, LocalDate.now());
			appointment.put("Status", "5");
			appointment.put("AmountPaid", String.format("%.2f", amount(prices.get(i)) - amount(discounts.get(i))));
		}
		for (Map<String, String> product : products)
		{
			Map<String, String> stock = data.find("Product", "InventoryID", product.get("InventoryID"));
			stock.put("AvailableQty", String.valueOf(Integer.parseInt(stock.get("AvailableQty")) - Integer.parseInt(product.get("Quantity"))));
		}
		customer.put("Points", String.valueOf(Long.parseLong(customer.get("Points")) - pointsUsed + pointsGained));
		for (Map<String, String> certificate : sold)
		{
			Map<String, String> created = new LinkedHashMap<>();
			created.put("GiftCertificateID", data.nextID("GiftCertificate", "GiftCertificateID"));
			created.put("BusinessID", business);
			created.put("CustomerID", certificate.get("AssignTo"));
			created.put("SenderID", certificate.get("SenderID"));
			created.put("GiftCertificateNo", certificate.get("GiftCertificateNo"));
			created.put("GiftCertificateAmt", certificate.get("GiftCertificateAmt"));
			created.put("CurrentBalance", certificate.get("GiftCertificateAmt"));
			created.put("Message", certificate.get("Message"));
			created.put("GiftCertificateImg", certificate.get("GiftCertificateImg"));
			data.table("GiftCertificate").add(created);
		}
		for (Map<String, String> use : redeemed)
		{
			Map<String, String> certificate = data.find("GiftCertificate", "GiftCertificateID", use.get("ID"));
			certificate.put("CurrentBalance", String.format("%.2f", amount(certificate.get("CurrentBalance")) - amount(use.get("GCAmt"))));
		}
		Map<String, String> sale = new LinkedHashMap<>();
		sale.put("SaleID", data.nextID("Sale", "SaleID"));
		sale.put("BusinessID", business);
		sale.put("CustomerID", request.get("CustomerID"));
		for (String field : new String[] { "AppointmentID", "ServiceCharge", "AddiCharge", "GCPrice", "Discount", "Tax", "Tip",
				"AmtDue", "AmtCash", "AmtCheck", "GiftCertificate", "AmtCC", "CCType", "AmtPaid", "SignImageName" })
			sale.put(field, request.get(field));
		sale.put("Products", String.valueOf(products.size()));
		sale.put("CardNumber", card.isEmpty() ? "" : "*".repeat(card.length() - 4) + card.substring(card.length() - 4));
		sale.put("Signed", String.valueOf(!request.get("UserSign").isEmpty()));
		sale.put("Swiped", String.valueOf(!request.get("SwipeData").isEmpty()));
		sale.put("Date", LocalDateTime.now().withNano(0).toString());
		data.table("Sale").add(sale);
		return WebServiceStub.string("true");
	}
}
