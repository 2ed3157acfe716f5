/*
 * Drives the checkout screens end to end under Robolectric, from the calendar's menu through the
 * lines, product, certificate, card and signature screens, then reads the web service stub's
 * records to see what a checkout stored. Each private helper takes one step of that path and hands
 * the opened screen to the next, so a test chains checkout, lines, addProduct or sellCertificate,
 * done and a payment in that order. Amounts, points and ids asserted here come from the stub's
 * starting records, and some results are read from static fields of the checkout screens rather
 * than from views.
 */
package com.evmerex.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import IDTech.MSR.uniMag.uniMagReader;

import com.evmerex.StandIn;
import com.evmerex.customer.CustomerListActivity;
import com.evmerex.customer.CustomerScreens;
import com.evmerex.login.R;
import com.evmerex.stub.WebServiceStub;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.alsavia.vetch.ancal.AnCal;
import pl.alsavia.vetch.ancal.CalendarScreens;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest extends StandIn
{
	/**
	 * Reused by every checkout in a test, and also by the first test to reach the customer screens
	 * afterwards.
	 */
	private AnCal calendar;

	/** The checkout screen as the menu opens it, with the customer picked (from all when not today's). */
	private CheckoutActivity checkout(String customer)
	{
		// Opened lazily, so a second checkout in one test, as in the certificate test, reuses the
		// calendar instead of logging in again.
		if (calendar == null)
			calendar = CalendarScreens.openCalendar("anna", "anna123", -1, 0);
		// Cleared before the menu pick so that nextScreen gives the checkout this pick starts
		// rather than a screen an earlier step started.
		forgetStarted(calendar);
		menu(calendar, "Checkout");
		CheckoutActivity checkout = open(CheckoutActivity.class, nextScreen(calendar));
		click(checkout, R.id.cc_customerLayout);
		CustomerListActivity customers = openForResult(checkout, CustomerListActivity.class);
		ListView list = (ListView) customers.findViewById(R.id.lstCustomer);
		// The rows can only be searched once the adapter is set; reading them earlier would find
		// none and press All for no reason.
		waitUntil(() -> list.getAdapter() != null);
		// The adapter is already set when All is pressed, so the wait for its load is on the name
		// itself appearing.
		if (!screenText(list).contains(customer))
		{
			click(customers, R.id.btnCustAll);
			waitUntil(() -> screenText(list).contains(customer));
		}
		tapRow(list, customer);
		returnResult(checkout, customers);
		// Totals are asserted right after this, so the loads the customer pick starts must finish
		// first.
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
		// A phone shows no brand column.
		assertTrue(!products.findViewById(R.id.lblBrand).isShown());
		// A product's name is in the parent row of its check box, so matching that text ticks the
		// one product even when several rows are listed.
		for (CheckBox product : views(products.findViewById(R.id.ProductLayout), CheckBox.class))
			if (screenText((View) product.getParent()).contains(name))
				product.setChecked(true);
		// The same id on this screen confirms the ticked products and closes it.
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
		// Focus goes in first and then away to txtTemp, so a handler that acts when the field
		// loses focus sees the change as a user would leave it.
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
		// Worked through: the 80.00 service less the 10 discount is 70.00; tax is 8.25% of 88.50,
		// or 7.30125, shown as 7.30; the due is 70.00 + 7.30 = 77.30, the product's 18.50 being
		// paid in points.
		CheckoutActivity checkout = checkout("Julia Marsh");
		assertEquals("80.00", shown(checkout, R.id.txtServiceCharge));
		ServiceProductActivity lines = lines(checkout);
		addProduct(lines, "Lavender Oil");
		allWhole(lines.findViewById(R.id.ProductLayout));
		// In the service row the second EditText is the price and the third the discount, as the
		// discount test also reads them.
		EditText discount = views(lines.findViewById(R.id.ServiceLayout), EditText.class).get(2);
		discount.requestFocus();
		discount.setText("10");
		done(checkout, lines);
		// The customer's points pay for the product; tax is on 70.00 + 18.50 at 8.25%.
		assertEquals("0.00", shown(checkout, R.id.txtProductCharge));
		assertEquals("10.00", shown(checkout, R.id.txtDiscount));
		assertEquals("7.30", shown(checkout, R.id.txtTax));
		assertEquals("77.30", shown(checkout, R.id.txtAmtDue));
		// The tip is added to the due, 77.30 + 5 = 82.30, and 100 cash less 82.30 leaves 17.70
		// change.
		enter(checkout, R.id.txtTip, "5");
		assertEquals("82.30", shown(checkout, R.id.txtAmtDue));
		enter(checkout, R.id.txtCashAmt, "100");
		assertEquals("17.70", shown(checkout, R.id.txtChangeDue));
		click(checkout, R.id.btnCheckout);
		assertEquals("Checkout successfully done.", dialogMessage());
		// Appointment 5001 and sale 2 are the stub's records for this checkout; the sale's AmtDue
		// includes the tip.
		assertEquals("5", stub.find("Appointment", "AppointmentID", 5001).get("Status"));
		assertEquals("11", stub.find("Product", "InventoryID", 701).get("AvailableQty"));
		// 120 less 30 for the product, plus 8 for the service.
		assertEquals("98", stub.find("Customer", "CustomerID", 1001).get("Points"));
		assertEquals("82.30", stub.find("Sale", "SaleID", 2).get("AmtDue"));
		// Her amount paid takes this checkout in.
		assertEquals("137.30", CustomerScreens.text(CustomerScreens.detail(CustomerScreens.customers(calendar), "Julia Marsh"),
				R.id.tvAmtPaid));
	}

	/** The new certificate's form filled in: number, amount, recipient and the first design. */
	private static GCAdd certificateForm(ServiceProductActivity lines, String number, String amount, String recipient)
	{
		click(lines, R.id.btnAddGC);
		GCAdd certificate = openForResult(lines, GCAdd.class);
		type(certificate, R.id.tvGCNo, number);
		type(certificate, R.id.tvGCAmt, amount);
		click(certificate, R.id.btnRecipient);
		CustomerListActivity customers = openForResult(certificate, CustomerListActivity.class);
		tapRow((ListView) customers.findViewById(R.id.lstCustomer), recipient);
		returnResult(certificate, customers);
		click(certificate, R.id.btnImage);
		GCImages designs = openForResult(certificate, GCImages.class);
		// The designs wait for a category to be picked.
		assertTrue(!(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		loadedAll();
		// Picking a category starts the load of its designs, so loadedAll runs again after the
		// pick.
		chooseInDialog("Birthday");
		loadedAll();
		// The first design's image is set only after its load, so the tap waits for a drawable to
		// be there.
		waitUntil(() -> ((ImageView) designs.findViewById(R.id.tblImages).findViewById(R.id.gcImg)).getDrawable() != null);
		// llChild is the first design's cell; tapping it picks that design.
		designs.findViewById(R.id.tblImages).findViewById(R.id.llChild).performClick();
		returnResult(certificate, designs);
		return certificate;
	}

	/** A certificate of the amount for the recipient, sold on the lines screen. */
	private static void sellCertificate(ServiceProductActivity lines, String number, String amount, String recipient)
	{
		// The form finishes only when the number check passes, as the certificate test shows, so
		// the wait is on isFinishing before the result is returned.
		GCAdd certificate = certificateForm(lines, number, amount, recipient);
		click(certificate, R.id.btnSaveGC);
		waitUntil(certificate::isFinishing);
		returnResult(lines, certificate);
	}

	/** Pays in cash what is due and checks out. */
	private static String payCashAndCheckOut(CheckoutActivity checkout)
	{
		// Cash is set to exactly the due as shown, so no change is owed and the less-than-due
		// check passes.
		enter(checkout, R.id.txtCashAmt, shown(checkout, R.id.txtAmtDue));
		click(checkout, R.id.btnCheckout);
		return dialogMessage();
	}

	@Test
	public void aCertificateIsSoldThenPartlyRedeemed()
	{
		CheckoutActivity checkout = checkout("Peter Nolan");
		ServiceProductActivity lines = lines(checkout);
		sellCertificate(lines, "GC-7070", "40", "Sara Quinn");
		done(checkout, lines);
		assertEquals("40.00", shown(checkout, R.id.txtGCCharge));
		assertEquals("Checkout successfully done.", payCashAndCheckOut(checkout));
		Map<String, String> sold = stub.find("GiftCertificate", "GiftCertificateNo", "GC-7070");
		// The certificate is bought by one customer for another: CustomerID is the recipient's
		// 1003, and the balance starts at the full 40.
		assertEquals("1003 40.0", sold.get("CustomerID") + " " + sold.get("CurrentBalance"));

		// Sara buys lotion and pays 15.00 of it from the certificate.
		CheckoutActivity second = checkout("Sara Quinn");
		ServiceProductActivity saraLines = lines(second);
		addProduct(saraLines, "Body Lotion");
		done(second, saraLines);
		click(second, R.id.lblCerti);
		GCRedeem redeem = openForResult(second, GCRedeem.class);
		loadedAll();
		assertTrue(screenText(redeem.findViewById(R.id.GCLayout)).contains("GC-7070"));
		// The first row of the redemption list is ticked, and its amount box takes the part to
		// use.
		views(redeem.findViewById(R.id.GCLayout), CheckBox.class).get(0).setChecked(true);
		EditText use = views(redeem.findViewById(R.id.GCLayout), EditText.class).get(0);
		use.requestFocus();
		use.setText("15");
		// Focus leaves the amount box before Done, as with the checkout's own amount boxes.
		redeem.findViewById(R.id.txtTemp).requestFocus();
		click(redeem, R.id.btnDone);
		returnResult(second, redeem);
		assertEquals("15.00", shown(second, R.id.txtGift));
		assertEquals("Checkout successfully done.", payCashAndCheckOut(second));
		// 40.00 less the 15.00 used leaves 25.00 on the certificate.
		assertEquals("25.00", stub.find("GiftCertificate", "GiftCertificateNo", "GC-7070").get("CurrentBalance"));
		assertEquals("4", stub.find("Product", "InventoryID", 702).get("AvailableQty"));
	}

	/** The card amount and type, as the payment part of the screen takes them. */
	private static void payByCard(CheckoutActivity checkout, String amount)
	{
		enter(checkout, R.id.txtCCAmt, amount);
		click(checkout, R.id.btnCardType);
		chooseInDialog("Visa");
	}

	/** Signs on the pad with a stroke and proceeds. */
	private static void sign(CCSignature signature)
	{
		// The pad is the first child of signLayout, the view the strokes are sent to.
		View pad = ((ViewGroup) signature.findViewById(R.id.signLayout)).getChildAt(0);
		// One timestamp serves all three events; down, move and up at different points make one
		// stroke.
		long now = android.os.SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 90, 20, 0));
		click(signature, R.id.btnProceed);
		// The wait on isFinishing keeps returnResult from reading the screen before it has
		// finished.
		waitUntil(signature::isFinishing);
	}

	@Test
	public void payByCardThroughTheFormAndTheSignature()
	{
		CheckoutActivity checkout = checkout("Julia Marsh");
		// 86.60 is the 80.00 service plus 8.25% tax, 6.60.
		assertEquals("86.60", shown(checkout, R.id.txtAmtDue));
		// Paid less than due is refused.
		enter(checkout, R.id.txtCashAmt, "50");
		click(checkout, R.id.btnCheckout);
		assertEquals("Customer need to pay at least $86.60", dialogMessage());
		// The cash box is emptied so the card alone pays the amount.
		enter(checkout, R.id.txtCashAmt, "");
		payByCard(checkout, "86.60");
		click(checkout, R.id.btnCheckout);
		CheckoutCC card = openForResult(checkout, CheckoutCC.class);
		// Ten digits are refused with msg_ccno, and the form stays for the full number typed next.
		type(card, R.id.txtCCNo, "4111111111");
		click(card, R.id.btnProceedCC);
		assertEquals(card.getString(R.string.msg_ccno), dialogMessage());
		type(card, R.id.txtCCNo, "4111111111111111");
		type(card, R.id.txtZip, "62701");
		// A card is good through its expiry month.
		java.time.LocalDate today = java.time.LocalDate.now();
		// The current month and the last two digits of the year make a card in its last good
		// month.
		type(card, R.id.txtMonth, String.valueOf(today.getMonthValue()));
		type(card, R.id.txtYear, String.valueOf(today.getYear() % 100));
		// A security code may begin with a zero.
		type(card, R.id.txtCVV, "012");
		type(card, R.id.txtFirstName, "Julia");
		type(card, R.id.txtLastName, "Marsh");
		type(card, R.id.txtEmail, "julia.marsh@mail.test");
		click(card, R.id.btnProceedCC);
		CCSignature signature = openForResult(card, CCSignature.class);
		assertEquals("$86.60", ((TextView) signature.findViewById(R.id.tvTotal)).getText().toString());
		// The 10% button adds 8.66 to 86.60, giving 95.26.
		click(signature, R.id.b10perc);
		assertEquals("$95.26", ((TextView) signature.findViewById(R.id.tvTotal)).getText().toString());
		sign(signature);
		returnResult(card, signature);
		returnResult(checkout, card);
		// The sale keeps the card amount with the tip, the tip on its own, and the number masked
		// to its last four digits.
		assertEquals("5 95.26 8.66 ************1111 true", checkedOut(5001, "AmtCC", "Tip", "CardNumber", "Signed"));
	}

	/** Once the checkout says it is done: the appointment's status, then the sale's fields. */
	private String checkedOut(long appointment, String... fields)
	{
		assertEquals("Checkout successfully done.", dialogMessage());
		// The appointment's status comes first, then each named field of sale 2, joined by single
		// spaces, so one assertEquals checks them all.
		StringBuilder done = new StringBuilder(stub.find("Appointment", "AppointmentID", appointment).get("Status"));
		for (String field : fields)
			done.append(' ').append(stub.find("Sale", "SaleID", 2).get(field));
		return done.toString();
	}

	@Test
	public void payByASwipeOfTheReader()
	{
		// A second login, whose checkout shows the swipe area; the checkout is built through a
		// controller so the test can pause and resume it.
		AnCal harbor = CalendarScreens.openCalendar("mark", "mark123", 1, 0);
		menu(harbor, "Checkout");
		ActivityController<CheckoutActivity> screen = Robolectric.buildActivity(CheckoutActivity.class,
				nextScreen(harbor)).setup();
		CheckoutActivity checkout = screen.get();
		assertEquals(View.VISIBLE, checkout.findViewById(R.id.rlSwipeCard).getVisibility());
		// The customer list comes to the front, and the checkout pauses meanwhile.
		click(checkout, R.id.cc_customerLayout);
		CustomerListActivity customers = openForResult(checkout, CustomerListActivity.class);
		// Paused while the list is in front; the pick is returned while paused and the screen
		// resumed after, so the result handling must hold up in that order.
		screen.pause();
		tapRow((ListView) customers.findViewById(R.id.lstCustomer), "Tom Berg");
		returnResult(checkout, customers);
		screen.resume();
		loadedAll();
		assertEquals("37.63", shown(checkout, R.id.txtAmtDue));

		click(checkout, R.id.btnSwipeCard);
		// Two-track reader data for the same card number the typed-card test uses.
		String tracks = "%B4111111111111111^BERG/TOM^3912101000?;4111111111111111=3912101000?";
		assertTrue(uniMagReader.swipe(tracks.getBytes()));
		CCSignature signature = openForResult(checkout, CCSignature.class);
		sign(signature);
		returnResult(checkout, signature);
		// No card form opens after a swipe: the signature follows directly, and the sale is marked
		// Swiped.
		assertEquals("5 37.63 ************1111 true true", checkedOut(4201, "AmtCC", "CardNumber", "Swiped", "Signed"));
	}

	@Test
	public void aServiceIsAddedToTheCheckout()
	{
		CheckoutActivity checkout = checkout("Julia Marsh");
		ServiceProductActivity lines = lines(checkout);
		// Adding a service asks first for a provider, then for the service; each screen returns
		// before the next opens.
		click(lines, R.id.btnAddService);
		com.evmerex.common.ServiceProviderActivity providers = openForResult(lines,
				com.evmerex.common.ServiceProviderActivity.class);
		tapRow((ListView) providers.findViewById(R.id.lstCalendar), "Massage Room");
		returnResult(lines, providers);
		com.evmerex.common.ServiceSelectionActivity services = openForResult(lines,
				com.evmerex.common.ServiceSelectionActivity.class);
		tapRow((ListView) services.findViewById(R.id.lstChangeStatus), "Facial");
		returnResult(lines, services);
		loadedAll();
		// The new row appears only after a load, so the wait is on its name.
		waitUntil(() -> screenText(lines.findViewById(R.id.ServiceLayout)).contains("Facial"));
		done(checkout, lines);
		// Julia's points pay for the added Facial.
		assertEquals("80.00", shown(checkout, R.id.txtServiceCharge));
		assertEquals(2, CheckoutActivity.objCustomer.size());
		Map<String, String> booked = stub.find("Appointment", "AppointmentID", 5006);
		assertEquals("102 304 1001", booked.get("CalendarID") + " " + booked.get("ServiceID") + " " + booked.get("CustomerID"));
	}

	@Test
	public void theLinesShowTheirBoxesAndHoldAnAmountDiscountAtThePrice()
	{
		CheckoutActivity checkout = checkout("Peter Nolan");
		ServiceProductActivity lines = lines(checkout);
		List<EditText> boxes = views(lines.findViewById(R.id.ServiceLayout), EditText.class);
		allWhole(lines.findViewById(R.id.ServiceLayout));
		assertTrue(boxes.get(1).isShown());
		assertEquals("55.0", boxes.get(1).getText().toString());
		boxes.get(2).requestFocus();
		// The price reads 55.0, and a discount of 70 is more than it, so the discount is held at
		// 55.00 and nothing is due.
		boxes.get(2).setText("70");
		done(checkout, lines);
		assertEquals("55.00", shown(checkout, R.id.txtDiscount));
		assertEquals("0.00", shown(checkout, R.id.txtAmtDue));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void certificateNumbersAreChecked() throws InterruptedException
	{
		CheckoutActivity checkout = checkout("Julia Marsh");
		ServiceProductActivity lines = lines(checkout);
		// GC-1001 is a number the stub already holds, so the first save is refused and the form
		// stays open.
		GCAdd certificate = certificateForm(lines, "GC-1001", "20", "Sara Quinn");
		click(certificate, R.id.btnSaveGC);
		assertEquals("This gift certificate number is already used.", dialogMessage());
		assertTrue(!certificate.isFinishing());
		// A lone point is no amount, and an unreadable answer is no check.
		type(certificate, R.id.tvGCAmt, ".");
		click(certificate, R.id.btnSaveGC);
		assertEquals(certificate.getString(R.string.msg_ValidAmount), dialogMessage());
		type(certificate, R.id.tvGCAmt, "20");
		type(certificate, R.id.tvGCNo, "GC-2002");
		// Map.put gives back the stub's own handler, kept in unique and put back after the
		// unreadable answer; a bare & is not well-formed XML, so the answer cannot be parsed and
		// the form reports connectivity.
		java.util.function.Function<WebServiceStub.Request, String> unique = stub.methods.put("CheckUniqueGCNo",
				request -> "<string>&</string>");
		click(certificate, R.id.btnSaveGC);
		assertEquals(certificate.getString(R.string.msg_connectivity), dialogMessage());
		assertTrue(!certificate.isFinishing());
		// An answer that comes after the wait was given up adds nothing.
		stub.methods.put("CheckUniqueGCNo", unique);
		// The stub's monitor is held while the click is made and 66 seconds of main looper time
		// pass, so any answer the stub gives under that lock comes only after the form's wait has
		// run out.
		synchronized (stub)
		{
			click(certificate, R.id.btnSaveGC);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66));
			assertEquals(certificate.getString(R.string.msg_connectivity), dialogMessage());
		}
		// The sleep gives the released answer time to arrive and idle runs what it posts; the form
		// must still not finish.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!certificate.isFinishing());

		// Julia's own certificate is offered; an unknown number is not.
		done(checkout, lines);
		// With the lines done, the redemption list shows the customer's own certificates.
		click(checkout, R.id.lblCerti);
		GCRedeem redeem = openForResult(checkout, GCRedeem.class);
		loadedAll();
		assertTrue(screenText(redeem.findViewById(R.id.GCLayout)).contains("GC-1001"));
		TextView number = (TextView) redeem.findViewById(R.id.GCLayout).findViewById(R.id.tvGCNo);
		// Columns and colours are read only once the row is laid out.
		waitUntil(() -> number.getWidth() > 0);
		// Each value column must start at the same x in the window as its heading.
		for (int[] column : new int[][] { { R.id.tvGCNo, R.id.lblGCNo }, { R.id.tvBalance, R.id.lblBalance } })
			assertEquals(left(redeem.findViewById(column[1])), left(redeem.findViewById(R.id.GCLayout).findViewById(column[0])));
		View row = (View) number.getParent();
		// The row's background is a bitmap, and the pixel at 1,1 gives its colour.
		int ground = ((android.graphics.drawable.BitmapDrawable) row.getBackground()).getBitmap().getPixel(1, 1);
		// 4.5 is the WCAG minimum ratio for normal text.
		assertTrue(contrast(number.getCurrentTextColor(), ground) >= 4.5);
		type(redeem, R.id.txtSearchGC, "GC-9999");
		click(redeem, R.id.btnSearchGC);
		assertEquals("This gift certificate number is not valid.", dialogMessage());
		// A found certificate takes its place by balance, 19.50 before 20.00; a later answer
		// without one adds nothing.
		stub.methods.put("CheckValidGCNo", request -> "<string xmlns=\"http://tempuri.org/\">9|19.50</string>");
		type(redeem, R.id.txtSearchGC, "GC-5000");
		click(redeem, R.id.btnSearchGC);
		waitUntil(() -> screenText(redeem.findViewById(R.id.GCLayout)).contains("GC-5000"));
		String listed = screenText(redeem.findViewById(R.id.GCLayout));
		assertTrue(listed, listed.indexOf("GC-5000") < listed.indexOf("GC-1001"));
		stub.methods.put("CheckValidGCNo", request -> "<Reply/>");
		type(redeem, R.id.txtSearchGC, "GC-6000");
		click(redeem, R.id.btnSearchGC);
		// Whatever dialog the unreadable answer brings is read and not checked; only the list
		// matters here.
		dialogMessage();
		assertTrue(!screenText(redeem.findViewById(R.id.GCLayout)).contains("GC-6000"));
	}

	@Test
	public void anUnreadableCheckoutAnswerIsNoSuccess()
	{
		CheckoutActivity checkout = checkout("Julia Marsh");
		// The save gets an answer with no readable result, which must end in the connectivity
		// message rather than success.
		stub.methods.put("SaveCustomerCheckout", request -> "<Reply/>");
		assertEquals(checkout.getString(R.string.msg_connectivity), payCashAndCheckOut(checkout));
	}

	@Test
	public void theProductsLoadAfterLeavingTheirScreen()
	{
		ServiceProductActivity lines = lines(checkout("Julia Marsh"));
		click(lines, R.id.btnAddProduct);
		// The intent is the one the lines screen started for a result, as openForResult would take
		// it.
		CheckoutProduct products = leftWhileLoading(CheckoutProduct.class,
				shadowOf(lines).getNextStartedActivityForResult().intent);
		waitUntil(() -> screenText(products.findViewById(R.id.ProductLayout)).contains("Lavender Oil"));
	}

	/** Each line's price box, discount box and points tick have their width and stand inside the line and the screen. */
	private static void allWhole(ViewGroup lines)
	{
		// Only the first child of each line is checked, the one that holds the boxes.
		for (int i = 0; i < lines.getChildCount(); i++)
		{
			View line = ((ViewGroup) lines.getChildAt(i)).getChildAt(0);
			for (int id : new int[] { R.id.txtPrice, R.id.txtDisc, R.id.chkUsePoints })
			{
				View box = line.findViewById(id);
				// A box not yet laid out has width 0 and would pass the edge check without being
				// measured.
				waitUntil(() -> box.getWidth() > 0);
				// The right edge must fall within both the line and the display, whichever ends
				// first.
				assertTrue(left(box) + box.getWidth() <= Math.min(left(line) + line.getWidth(),
						line.getResources().getDisplayMetrics().widthPixels));
			}
		}
	}

	/**
	 * The x of the view's left edge in window coordinates, so views in different parents can be
	 * compared.
	 */
	private static int left(View view)
	{
		int[] place = new int[2];
		view.getLocationInWindow(place);
		return place[0];
	}

	/** The contrast ratio of two colours, as WCAG reckons it. */
	private static double contrast(int one, int other)
	{
		// The 0.05 term keeps a black-on-black ratio finite; white on black gives 1.05 / 0.05 =
		// 21, the largest ratio.
		double a = luminance(one) + 0.05, b = luminance(other) + 0.05;
		return Math.max(a, b) / Math.min(a, b);
	}

	private static double luminance(int colour)
	{
		// Rec. 709 weights for red, green and blue, applied to the linearised channels.
		double sum = 0, weights[] = { 0.2126, 0.7152, 0.0722 };
		int[] parts = { Color.red(colour), Color.green(colour), Color.blue(colour) };
		for (int i = 0; i < 3; i++)
		{
			double c = parts[i] / 255.0;
			// sRGB to linear: small values scale by 1/12.92 and the rest follow the 2.4 power
			// curve; for pure white each c is 1 and the sum is 1.0.
			sum += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
		}
		return sum;
	}

	@Test
	public void pointsBeyondTheBalanceAreRefusedEachTime()
	{
		// Peter's 40 points pay for the lotion (40); the oil (30) is more than is left.
		CheckoutActivity checkout = checkout("Peter Nolan");
		ServiceProductActivity lines = lines(checkout);
		addProduct(lines, "Lavender Oil");
		addProduct(lines, "Body Lotion");
		// iUsedPoints is static on the checkout screen, so the lines screen's changes show there.
		assertEquals(40, CheckoutActivity.iUsedPoints);
		// Two taps, so a refusal that left the tick on or the points counted would show on the
		// second.
		for (int tap = 0; tap < 2; tap++)
		{
			// On the lines screen the points tick sits two levels below the row that holds the
			// product's name.
			for (CheckBox usePoints : views(lines.findViewById(R.id.ProductLayout), CheckBox.class))
				if (screenText((View) usePoints.getParent().getParent()).contains("Lavender Oil"))
					usePoints.performClick();
			assertEquals(lines.getString(R.string.msg_pointusage), dialogMessage());
		}
		assertEquals(40, CheckoutActivity.iUsedPoints);
	}

	@Test
	public void aQuantityBeyondTheBalanceGivesBackTheRowsPoints()
	{
		// Peter's 40 points pay for one lotion; two would take 80.
		ServiceProductActivity lines = lines(checkout("Peter Nolan"));
		addProduct(lines, "Body Lotion");
		assertEquals(40, CheckoutActivity.iUsedPoints);
		EditText quantity = (EditText) lines.findViewById(R.id.ProductLayout).findViewById(R.id.txtQty);
		// Two at 40 each would need 80 of the 40 points, so on Done the row gives back its 40 and
		// iUsedPoints falls to 0.
		quantity.setText("2");
		quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(0, CheckoutActivity.iUsedPoints);
	}

	@Test
	public void aPriceChangedAfterTheQuantityIsClearedStillSetsTheNet()
	{
		ServiceProductActivity lines = lines(checkout("Julia Marsh"));
		addProduct(lines, "Lavender Oil");
		View product = lines.findViewById(R.id.ProductLayout);
		((EditText) product.findViewById(R.id.txtQty)).setText("");
		// The quantity was cleared without focus; only the price is changed the usual way.
		EditText price = (EditText) product.findViewById(R.id.txtPrice);
		price.requestFocus();
		price.setText("30");
		lines.findViewById(R.id.txtTemp).requestFocus();
		// With no quantity, the net is the price itself, 30.00.
		assertEquals("30.00", ((TextView) product.findViewById(R.id.tvDiscPrice)).getText().toString());
	}

	@Test
	public void nextOnACertificatesAmountGoesToTheNextCertificate()
	{
		// Two product rows come before the certificates.
		ServiceProductActivity lines = lines(checkout("Julia Marsh"));
		addProduct(lines, "Lavender Oil");
		addProduct(lines, "Body Lotion");
		sellCertificate(lines, "GC-7071", "20", "Sara Quinn");
		sellCertificate(lines, "GC-7072", "30", "Sara Quinn");
		ViewGroup certificates = (ViewGroup) lines.findViewById(R.id.GCLayout);
		// The certificates sit in their own GCLayout, so Next must go to child 1 there and not to
		// a product row.
		EditText first = (EditText) certificates.getChildAt(0).findViewById(R.id.txtPrice);
		first.requestFocus();
		first.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertTrue(certificates.getChildAt(1).findViewById(R.id.txtPrice).isFocused());
	}

	@Test
	public void aFailedDesignCategoryLoadOffersRetry()
	{
		// The category service throws; put returns the normal handler, restored below before
		// Retry.
		java.util.function.Function<WebServiceStub.Request, String> categories = stub.methods.put("GetGCCategory", request -> {
			throw new IllegalStateException("categories unavailable");
		});
		ServiceProductActivity lines = lines(checkout("Julia Marsh"));
		click(lines, R.id.btnAddGC);
		GCAdd certificate = openForResult(lines, GCAdd.class);
		click(certificate, R.id.btnImage);
		openForResult(certificate, GCImages.class);
		// false leaves the dialog showing for its Retry button below.
		assertEquals(lines.getString(R.string.msg_connectivity), dialogMessage(false));
		// Retry asks for the categories again.
		stub.methods.put("GetGCCategory", categories);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		loadedAll();
		chooseInDialog("Birthday");
		loadedAll();
	}

	/**
	 * 360 dp at xxhdpi's factor of 3 is 1080 pixels; addProduct asserts that the brand column is
	 * hidden.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void aPhoneWithADenseScreenIsNoTablet()
	{
		// 1080 pixels wide, yet 360 dp: the products show the phone's columns.
		addProduct(lines(checkout("Julia Marsh")), "Lavender Oil");
	}
}
