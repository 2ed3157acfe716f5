package com.evmerex.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evmerex.StandIn;
import com.evmerex.customer.CustomerListActivity;
import com.evmerex.customer.CustomerScreens;
import com.evmerex.login.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alsavia.vetch.ancal.AnCal;
import pl.alsavia.vetch.ancal.CalendarScreens;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest extends StandIn
{
	private AnCal calendar;

	/** The checkout screen as the menu opens it, with today's customer picked. */
	private CheckoutActivity checkout(String customer)
	{
		calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		menu(calendar, "Checkout");
		CheckoutActivity checkout = open(CheckoutActivity.class, nextScreen(calendar));
		click(checkout, R.id.cc_customerLayout);
		CustomerListActivity today = openForResult(checkout, CustomerListActivity.class);
		tapRow((ListView) today.findViewById(R.id.lstCustomer), customer);
		returnResult(checkout, today);
		loadedAll();
		return checkout;
	}

	/** The lines screen, as Services and Products opens it. */
	private static ServiceProductActivity lines(CheckoutActivity checkout)
	{
		click(checkout, R.id.btnServiceProduct);
		return openForResult(checkout, ServiceProductActivity.class);
	}

	/** Adds the product on the products screen the lines screen opens. */
	private static void addProduct(ServiceProductActivity lines, String name)
	{
		click(lines, R.id.btnAddProduct);
		CheckoutProduct products = openForResult(lines, CheckoutProduct.class);
		loadedAll();
		for (CheckBox product : views(products.findViewById(R.id.ProductLayout), CheckBox.class))
			if (screenText((View) product.getParent()).contains(name))
				product.setChecked(true);
		click(products, R.id.btnAddProduct);
		returnResult(lines, products);
	}

	/** Done on the lines screen: the checkout shows its totals again. */
	private static void done(CheckoutActivity checkout, ServiceProductActivity lines)
	{
		click(lines, R.id.btnDone);
		returnResult(checkout, lines);
		loadedAll();
	}

	/** Types an amount and leaves the field, as a user moving on does. */
	private static void enter(CheckoutActivity checkout, int field, String amount)
	{
		EditText text = (EditText) checkout.findViewById(field);
		text.requestFocus();
		text.setText(amount);
		checkout.findViewById(R.id.txtTemp).requestFocus();
	}

	private static String shown(CheckoutActivity checkout, int field)
	{
		return ((TextView) checkout.findViewById(field)).getText().toString();
	}

	@Test
	public void checkOutAnAppointmentWithAProductADiscountATipAndCash()
	{
		CheckoutActivity checkout = checkout("Julia Marsh");
		assertEquals("80.00", shown(checkout, R.id.txtServiceCharge));
		ServiceProductActivity lines = lines(checkout);
		addProduct(lines, "Lavender Oil");
		EditText discount = views(lines.findViewById(R.id.ServiceLayout), EditText.class).get(2);
		discount.requestFocus();
		discount.setText("10");
		done(checkout, lines);
		// The customer's points pay for the product; tax is on 70.00 + 18.50 at 8.25%.
		assertEquals("0.00", shown(checkout, R.id.txtProductCharge));
		assertEquals("10.00", shown(checkout, R.id.txtDiscount));
		assertEquals("7.30", shown(checkout, R.id.txtTax));
		assertEquals("77.30", shown(checkout, R.id.txtAmtDue));
		enter(checkout, R.id.txtTip, "5");
		assertEquals("82.30", shown(checkout, R.id.txtAmtDue));
		enter(checkout, R.id.txtCashAmt, "100");
		assertEquals("17.70", shown(checkout, R.id.txtChangeDue));
		click(checkout, R.id.btnCheckout);
		assertEquals("Checkout successfully done.", dialogMessage());
		assertEquals("5", stub.find("Appointment", "AppointmentID", 5001).get("Status"));
		assertEquals("11", stub.find("Product", "InventoryID", 701).get("AvailableQty"));
		// 120 less 30 for the product, plus 8 for the service.
		assertEquals("98", stub.find("Customer", "CustomerID", 1001).get("Points"));
		assertEquals("82.30", stub.find("Sale", "SaleID", 1).get("AmtDue"));
	}
}
