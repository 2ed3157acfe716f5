/*
 * Shows the checkout's services, products and gift certificates as editable rows and writes price,
 * discount, quantity and points edits straight back into shared static lists:
 * CheckoutActivity.objCustomer for services, and this class's objProductList and objGCList for
 * products and certificates. A percent-or-currency radio choice, kept in IsDiscPerc, decides how a
 * typed discount becomes a discounted price. Points redemption is counted in the running total
 * CheckoutActivity.iUsedPoints and checked against the first customer entry's BalancePoints. The
 * add buttons open other screens for a result: products and certificates come back through the
 * static lists and trigger a rebind, while a chosen service is booked on a worker thread behind a
 * progress dialog with a 65-second timeout, and the service rows are rebuilt afterwards.
 */
package com.evmerex.checkout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.evmerex.beans.CheckoutCustomers;
import com.evmerex.beans.CheckoutGC;
import com.evmerex.beans.CheckoutProducts;
import com.evmerex.beans.ServiceList;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.common.ServiceProviderActivity;
import com.evmerex.common.ServiceSelectionActivity;
import com.evmerex.customer.CustomerListActivity;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;

import java.util.ArrayList;
import java.util.List;

import pl.alsavia.vetch.ancal.CommonActivity;

/**
 * The public static fields outlive any one instance of this screen, so the product list,
 * certificate list, provider id and discount mode carry over between visits and are read and
 * written by other screens as well.
 */
public class ServiceProductActivity extends CommonActivity {

	LinearLayout ServiceLayout;
	LinearLayout ProductLayout;
	LinearLayout GCLayout;
	/**
	 * Used as a focus sink: the buttons and the bind methods move focus here, so the field being
	 * edited loses focus and its focus-change listener commits the typed value to the list entry
	 * before the next step runs.
	 */
	EditText txtTemp;
	RelativeLayout serviceHeader, productHeader,gcHeader;
	TextView tvTotalPoints;
	RadioButton radPerc, radDollar;

	/**
	 * Products in this checkout, one entry per product row. Rows are built from it by BindProucts,
	 * and the row listeners change the entries in place.
	 */
	public static List<CheckoutProducts> objProductList = new ArrayList<CheckoutProducts>();
	/**
	 * Gift certificates in this checkout. BindGC builds one row per entry, and only the amount can
	 * be edited.
	 */
	public static List<CheckoutGC> objGCList = new ArrayList<CheckoutGC>();
	/**
	 * Service provider id, set from the provider-selection result and passed to BookAppointment
	 * when a service is booked.
	 */
	public static long SPID = 0;
	/**
	 * With more than one provider, adding a service first opens provider selection; otherwise
	 * service selection opens directly.
	 */
	public static int SPCount = 0;
	/**
	 * Static so that the discount mode survives a new instance; initLayout checks radPerc again
	 * when it is true.
	 */
	public static boolean IsDiscPerc = false;
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult. Each one selects
	 * which list is rebound or which step of the booking follows.
	 */
	private final int CHECKOUT_PRODUCT = 1;
	private final int CHECKOUT_SERVICE = 2;
	private final int CHECKOUT_SP = 3;
	private final int GC_ADD=4;

	/**
	 * Worker that runs the booking. It is non-null while a booking is pending, stopThread clears
	 * it, and the timeout timer compares against it to tell whether its own booking is still the
	 * current one.
	 */
	Thread getServerData;
	/**
	 * Dialog id handled by onCreateDialog. It is separate from the request codes even though both
	 * are small integers.
	 */
	private final int mDialogProgress = 1;
	ProgressDialog dataLoadProgress;
	/**
	 * Created on the UI thread in startAppThread, so the Runnable the worker posts to it runs
	 * doAction on the UI thread.
	 */
	private Handler mHandler;
	/**
	 * Reply text from the booking call. Text starting with "true" counts as success, and any other
	 * non-empty text is shown as an error by doAction.
	 */
	String sMessage = "";
	/**
	 * Service returned by the service-selection screen. createNewAppoinntment reads its id, title,
	 * price, duration and point values.
	 */
	ServiceList objService;

	/**
	 * initLayout has to run before the bind methods because they use the layouts and radio buttons
	 * it looks up. Everything runs inside one try, so an exception in one step skips the steps
	 * after it and is handed to CommonFunctions.DoCatchOperation.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkout_inner);
		try {
			initLayout();
			BindServices();
			BindProucts();
			BindGC();
		} catch (Exception ex) {
			CommonFunctions.DoCatchOperation(ex);
		}
	}

	/**
	 * Looks up the views, shows the points balance, restores the discount mode and attaches the
	 * button and radio listeners.
	 */
	private void initLayout() {
		SetActivityTitle(getString(R.string.title_serviceproduct));
		SetActivityIcon();

		txtTemp = (EditText) findViewById(R.id.txtTemp);

		serviceHeader = (RelativeLayout) findViewById(R.id.serviceHeader);
		productHeader = (RelativeLayout) findViewById(R.id.proHeader);
		gcHeader = (RelativeLayout) findViewById(R.id.gcHeader);
		ServiceLayout = (LinearLayout) findViewById(R.id.ServiceLayout);
		ProductLayout = (LinearLayout) findViewById(R.id.ProductLayout);
		GCLayout = (LinearLayout) findViewById(R.id.GCLayout);

		radPerc = (RadioButton) findViewById(R.id.radPerc);
		radDollar = (RadioButton) findViewById(R.id.radDollar);
		tvTotalPoints = (TextView) findViewById(R.id.tvTotalPoints);

		// Reads the balance from entry 0 of CheckoutActivity.objCustomer, so that list must hold
		// at least one entry; otherwise get(0) throws and the exception reaches the catch in
		// onCreate.
		tvTotalPoints.setText(String
				.valueOf(CheckoutActivity.objCustomer.get(0).BalancePoints));

		// The currency radio is labelled with the app's currency string rather than a fixed
		// symbol.
		radDollar
				.setText(CommonFunctions.gCurrency);

		// This runs before the radio listener is attached further down, so restoring percent mode
		// here does not recompute any rows.
		if (IsDiscPerc)
			radPerc.setChecked(true);

		Button btnAddProduct = (Button) findViewById(R.id.btnAddProduct);
		// Opens the product picker. Its result is handled under CHECKOUT_PRODUCT, which rebinds
		// all three sections when a list is non-empty.
		btnAddProduct.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				txtTemp.requestFocus();
				Intent productScreen = new Intent(getBaseContext(),
						CheckoutProduct.class);
				startActivityForResult(productScreen, CHECKOUT_PRODUCT);
			}
		});

		Button btnAddService = (Button) findViewById(R.id.btnAddService);
		btnAddService.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				txtTemp.requestFocus();
				// With more than one provider the provider screen opens first and its result
				// (CHECKOUT_SP) then opens service selection. With one or none, the static
				// business id is set to 0 and the calendar id to the global calendar before
				// service selection opens.
				if (SPCount > 1) {
					Intent spScreen = new Intent(getBaseContext(),
							ServiceProviderActivity.class);
					startActivityForResult(spScreen, CHECKOUT_SP);
				} else {
					ServiceSelectionActivity.lBusinessID = 0;
					ServiceSelectionActivity.lCalendarID = CommonFunctions.gCalendarID;
					Intent serviceScreen = new Intent(getBaseContext(),
							ServiceSelectionActivity.class);
					startActivityForResult(serviceScreen, CHECKOUT_SERVICE);
				}
			}
		});
		
		Button btnAddGC = (Button) findViewById(R.id.btnAddGC);
		btnAddGC.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				txtTemp.requestFocus();
				// The static certificate image is cleared before the certificate screen opens.
				GCImages.objGCImage=null;
				Intent gcScreen = new Intent(getBaseContext(),
						GCAdd.class);
				startActivityForResult(gcScreen, GC_ADD);
			}
		});

		// Done sends RESULT_OK with an empty intent; the edited data travels back only through the
		// shared static lists.
		Button btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				txtTemp.requestFocus();
				Intent mIntent = new Intent();
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});

		// Recomputes every bound service row and product row in the newly chosen mode. When
		// radPerc is unchecked the listener fires with isChecked false, which runs the currency
		// branch.
		radPerc.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Stored first so that the mode is kept even if the recompute below throws.
				IsDiscPerc = isChecked;
				try {
					// Percent branch: each row's current price and discount text is copied into
					// the entry, the discount is capped at 100, and DiscPrice = Price - Price *
					// Disc / 100. Example: price 80 with 25 gives 80 - 20 = 60.00.
					if (isChecked) {
						for (int i = 0; i < CheckoutActivity.objCustomer.size(); i++) {
							// Entries with ServiceID 0 have no row (BindServices skips them), so
							// they are skipped here too; index i matches the row id
							// R.id.linearlayout + i.
							if (CheckoutActivity.objCustomer.get(i).ServiceID != 0) {
								// Service rows are found by id offset i inside ServiceLayout only,
								// so they do not clash with product rows, which are searched
								// inside ProductLayout.
								LinearLayout view = (LinearLayout) ServiceLayout
										.findViewById(R.id.linearlayout + i);
								TextView txtPrice = (TextView) view
										.findViewById(R.id.txtPrice);
								EditText txtDisc = (EditText) view
										.findViewById(R.id.txtDisc);
								TextView tvDiscPrice = (TextView) view
										.findViewById(R.id.tvDiscPrice);
								// Text that CommonFunctions.HasDoubleValue does not accept, such
								// as an empty field, leaves the value at 0.0.
								double fPrice = 0.0;
								if (CommonFunctions.HasDoubleValue(txtPrice
										.getText().toString()))
									fPrice = Double.parseDouble(txtPrice
											.getText().toString());

								double fDisc = 0.0;
								if (CommonFunctions.HasDoubleValue(txtDisc
										.getText().toString()))
									fDisc = Double.parseDouble(txtDisc
											.getText().toString());

								if (CheckoutActivity.objCustomer.get(i).Price != fPrice) {
									CheckoutActivity.objCustomer.get(i).Price = fPrice;
								}

								if (CheckoutActivity.objCustomer.get(i).Disc != fDisc) {
									CheckoutActivity.objCustomer.get(i).Disc = fDisc;
								}

								// Example: a typed 150 becomes 100.0 in both the entry and the
								// field, and the price is then fully discounted to 0.00.
								if (fDisc > 100) {
									fDisc = 100.0;
									CheckoutActivity.objCustomer.get(i).Disc = fDisc;
									txtDisc.setText(fDisc + "");
								}

								CheckoutActivity.objCustomer.get(i).DiscPrice = CheckoutActivity.objCustomer
										.get(i).Price
										- (CheckoutActivity.objCustomer.get(i).Price
												* fDisc / 100);

								tvDiscPrice
										.setText(String
												.format("%.2f",
														CheckoutActivity.objCustomer
																.get(i).DiscPrice));
							}
						}

						// Product rows use the id offset i + 2 and are searched only inside
						// ProductLayout.
						for (int i = 0; i < objProductList.size(); i++) {
							LinearLayout view = (LinearLayout) ProductLayout
									.findViewById(R.id.linearlayout + i + 2);
							TextView txtPrice = (TextView) view
									.findViewById(R.id.txtPrice);
							EditText txtDisc = (EditText) view
									.findViewById(R.id.txtDisc);
							TextView tvDiscPrice = (TextView) view
									.findViewById(R.id.tvDiscPrice);
							double fPrice = 0.0;
							if (CommonFunctions.HasDoubleValue(txtPrice
									.getText().toString()))
								fPrice = Double.parseDouble(txtPrice.getText()
										.toString());

							double fDisc = 0.0;
							if (CommonFunctions.HasDoubleValue(txtDisc
									.getText().toString()))
								fDisc = Double.parseDouble(txtDisc.getText()
										.toString());

							if (objProductList.get(i).SellingPrice != fPrice) {
								objProductList.get(i).SellingPrice = fPrice;
							}

							if (objProductList.get(i).Disc != fDisc) {
								objProductList.get(i).Disc = fDisc;
							}

							// Same cap as for services: a percentage above 100 is cut to 100 and
							// written back to the field.
							if (fDisc > 100) {
								fDisc = 100.0;
								objProductList.get(i).Disc = fDisc;
								txtDisc.setText(fDisc + "");
							}

							// Example: selling price 50 with 10 gives 50 - 5 = 45.00.
							objProductList.get(i).DiscPrice = objProductList
									.get(i).SellingPrice
									- (objProductList.get(i).SellingPrice * fDisc / 100);

							tvDiscPrice.setText(String.format("%.2f",
									objProductList.get(i).DiscPrice));
						}

					} else {
						// Currency branch: the discount is an amount, capped at the row's price,
						// and DiscPrice = Price - Disc. Example: price 40 with a typed 55 is
						// capped to 40, giving 0.00.
						for (int i = 0; i < CheckoutActivity.objCustomer.size(); i++) {
							if (CheckoutActivity.objCustomer.get(i).ServiceID != 0) {
								LinearLayout view = (LinearLayout) ServiceLayout
										.findViewById(R.id.linearlayout + i);
								TextView txtPrice = (TextView) view
										.findViewById(R.id.txtPrice);
								EditText txtDisc = (EditText) view
										.findViewById(R.id.txtDisc);
								TextView tvDiscPrice = (TextView) view
										.findViewById(R.id.tvDiscPrice);
								double fPrice = 0.0;
								if (CommonFunctions.HasDoubleValue(txtPrice
										.getText().toString()))
									fPrice = Double.parseDouble(txtPrice
											.getText().toString());

								double fDisc = 0.0;
								if (CommonFunctions.HasDoubleValue(txtDisc
										.getText().toString()))
									fDisc = Double.parseDouble(txtDisc
											.getText().toString());

								if (CheckoutActivity.objCustomer.get(i).Price != fPrice) {
									CheckoutActivity.objCustomer.get(i).Price = fPrice;
								}

								if (CheckoutActivity.objCustomer.get(i).Disc != fDisc) {
									CheckoutActivity.objCustomer.get(i).Disc = fDisc;
								}

								// This compares against the price just copied in from the field,
								// so the cap uses the price as currently typed.
								if (fDisc > CheckoutActivity.objCustomer
										.get(i).Price) {
									fDisc = CheckoutActivity.objCustomer
											.get(i).Price;
									CheckoutActivity.objCustomer.get(i).Disc = fDisc;
									txtDisc.setText(fDisc + "");
								}

								CheckoutActivity.objCustomer.get(i).DiscPrice = CheckoutActivity.objCustomer
										.get(i).Price
										- fDisc;

								tvDiscPrice
										.setText(String
												.format("%.2f",
														CheckoutActivity.objCustomer
																.get(i).DiscPrice));
							}
						}

						// Product rows in currency mode, capped at SellingPrice, which is the row
						// total for the current quantity.
						for (int i = 0; i < objProductList.size(); i++) {
							LinearLayout view = (LinearLayout) ProductLayout
									.findViewById(R.id.linearlayout + i + 2);
							TextView txtPrice = (TextView) view
									.findViewById(R.id.txtPrice);
							EditText txtDisc = (EditText) view
									.findViewById(R.id.txtDisc);
							TextView tvDiscPrice = (TextView) view
									.findViewById(R.id.tvDiscPrice);
							double fPrice = 0.0;
							if (CommonFunctions.HasDoubleValue(txtPrice
									.getText().toString()))
								fPrice = Double.parseDouble(txtPrice.getText()
										.toString());

							double fDisc = 0.0;
							if (CommonFunctions.HasDoubleValue(txtDisc
									.getText().toString()))
								fDisc = Double.parseDouble(txtDisc.getText()
										.toString());

							if (objProductList.get(i).SellingPrice != fPrice) {
								objProductList.get(i).SellingPrice = fPrice;
							}

							if (objProductList.get(i).Disc != fDisc) {
								objProductList.get(i).Disc = fDisc;
							}

							// Example: selling price 30 with a typed 45 becomes 30.0, and the
							// discounted price becomes 0.00.
							if (fDisc > objProductList.get(i).SellingPrice) {
								fDisc = objProductList.get(i).SellingPrice;
								objProductList.get(i).Disc = fDisc;
								txtDisc.setText(fDisc + "");
							}

							objProductList.get(i).DiscPrice = objProductList
									.get(i).SellingPrice - fDisc;

							tvDiscPrice.setText(String.format("%.2f",
									objProductList.get(i).DiscPrice));
						}
					}
				} catch (Exception ex) {
					CommonFunctions.DoCatchOperation(ex);
				}
			}
		});
	}

	/**
	 * If entry 0 has ServiceID 0 the header is hidden and nothing is rebuilt. Otherwise
	 * ServiceLayout is cleared and one row is inflated for each entry with a nonzero ServiceID,
	 * each row wrapped in a panel with id R.id.linearlayout + i.
	 */
	private void BindServices() {
		if (CheckoutActivity.objCustomer.get(0).ServiceID == 0) {
			serviceHeader.setVisibility(View.GONE);
		} else {
			serviceHeader.setVisibility(View.VISIBLE);
			final List<CheckoutCustomers> objCustomer = CheckoutActivity.objCustomer;
			ServiceLayout.removeAllViews();
			for (int i = 0; i < objCustomer.size(); i++) {
				if (objCustomer.get(i).ServiceID != 0) {
					// Row index captured for the listeners; it indexes objCustomer directly,
					// including positions skipped for ServiceID 0.
					final int pos = i;
					LinearLayout panel = new LinearLayout(this);
					panel.setId(R.id.linearlayout + i);
					LayoutInflater li = LayoutInflater.from(this);
					// Services reuse the shared row layout and hide its quantity label and field,
					// because a service has no quantity.
					View view = li.inflate(R.layout.layout_service, null);

					TextView tvServiceTitle = (TextView) view
							.findViewById(R.id.tvServiceTitle);
					TextView lblQty = (TextView) view.findViewById(R.id.lblQty);
					final TextView lblDisc = (TextView) view
							.findViewById(R.id.lblDisc);
					final EditText txtQty = (EditText) view
							.findViewById(R.id.txtQty);
					final EditText txtPrice = (EditText) view
							.findViewById(R.id.txtPrice);
					final EditText txtDisc = (EditText) view
							.findViewById(R.id.txtDisc);
					final TextView tvDiscPrice = (TextView) view
							.findViewById(R.id.tvDiscPrice);
					TextView tvUsePoints = (TextView) view
							.findViewById(R.id.tvUsePoints);
					final CheckBox chkUsePoints = (CheckBox) view
							.findViewById(R.id.chkUsePoints);

					lblQty.setVisibility(View.INVISIBLE);
					txtQty.setVisibility(View.INVISIBLE);

					tvServiceTitle.setText(objCustomer.get(i).ServiceName);
					txtPrice.setText(String.valueOf(objCustomer.get(i).Price));

					// A zero discount shows as an empty field with no gravity; the discount focus
					// listener switches it to right alignment while it is edited.
					if (objCustomer.get(i).Disc > 0)
						txtDisc.setText(String.valueOf(objCustomer.get(i).Disc));
					else {
						txtDisc.setText("");
						txtDisc.setGravity(Gravity.NO_GRAVITY);
					}

					tvDiscPrice.setText(String.format("%.2f",
							objCustomer.get(i).DiscPrice));
					tvUsePoints.setText(String
							.valueOf(objCustomer.get(i).PointsRedeem));
					chkUsePoints.setChecked(objCustomer.get(i).IsPointUsed);

					// A row already paying with points keeps its discount hidden, matching what
					// checking the box does below.
					if (objCustomer.get(i).IsPointUsed) {
						txtDisc.setVisibility(View.INVISIBLE);
						lblDisc.setVisibility(View.INVISIBLE);
					}

					panel.addView(view);
					ServiceLayout.addView(panel);

					// On losing focus, the row is recomputed only when the parsed price differs
					// from the stored Price. Otherwise the field is rewritten with the parsed
					// value, so "12" becomes "12.0".
					txtPrice.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							try {
								double fDisc = 0;
								if (!hasFocus) {
									double fPrice = 0.0;

									if (CommonFunctions
											.HasDoubleValue(txtPrice.getText()
													.toString()))
										fPrice = Double.parseDouble(txtPrice
												.getText().toString());

									if (objCustomer.get(pos).Price != fPrice) {
										if (CommonFunctions
												.HasDoubleValue(txtDisc
														.getText().toString()))
											fDisc = Double.parseDouble(txtDisc
													.getText().toString());

										// Currency mode caps the discount amount at the new price.
										// Percent mode caps it at 100, stores the percentage and
										// converts it to an amount: price 60 with 15 gives 9, so
										// DiscPrice is 51.00. With neither radio checked, the
										// typed text is used as an amount.
										if (radDollar.isChecked()
												&& fPrice < fDisc) {
											fDisc = fPrice;
											objCustomer.get(pos).Disc = fDisc;
											txtDisc.setText(fDisc + "");
										} else if (radPerc.isChecked()) {
											if (fDisc > 100) {
												fDisc = 100;
											}
											objCustomer.get(pos).Disc = fDisc;
											txtDisc.setText(fDisc + "");
											fDisc = fPrice * fDisc / 100;
										}

										objCustomer.get(pos).Price = fPrice;
										objCustomer.get(pos).DiscPrice = objCustomer
												.get(pos).Price - fDisc;

										tvDiscPrice
												.setText(String
														.format("%.2f",
																objCustomer
																		.get(pos).DiscPrice));
									} else
										txtPrice.setText(String.valueOf(fPrice));

									// A blank or unparsable price field is reset to 0.0 after the
									// update.
									if (!CommonFunctions
											.HasDoubleValue(txtPrice.getText()
													.toString()))
										txtPrice.setText("0.0");
								}
							} catch (Exception ex) {
								CommonFunctions.DoCatchOperation(ex);
							}
						}
					});

					// Next moves from price to this row's discount. If the points box is checked
					// the discount is hidden, so focus jumps to the next service row's price
					// instead; when there is no next row, false lets the keyboard's default action
					// run.
					txtPrice.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							boolean b = false;
							try {
								if (actionId == EditorInfo.IME_ACTION_NEXT) {
									if (!chkUsePoints.isChecked()) {
										txtDisc.requestFocus();

										if (!CommonFunctions
												.HasDoubleValue(txtPrice
														.getText().toString()))
											txtPrice.setText("0.0");

										return true;
									} else {
										// The lookup returns null for a following entry with
										// ServiceID 0, because no row was built for it, and the
										// check stops there.
										if (pos + 1 < objCustomer.size()
												&& ServiceLayout
														.findViewById(R.id.linearlayout
																+ pos + 1) != null) {
											LinearLayout panel = (LinearLayout) ServiceLayout
													.findViewById(R.id.linearlayout
															+ pos + 1);
											if (panel
													.findViewById(R.id.txtPrice) != null) {
												((EditText) panel
														.findViewById(R.id.txtPrice))
														.requestFocus();
												return true;
											}
										}
									}
								}

								// Done applies the same recompute as losing focus, because the
								// field may keep focus after the keyboard action.
								if (actionId == EditorInfo.IME_ACTION_DONE) {
									double fPrice = 0.0;
									if (CommonFunctions
											.HasDoubleValue(txtPrice.getText()
													.toString()))
										fPrice = Double.parseDouble(txtPrice
												.getText().toString());

									if (objCustomer.get(pos).Price != fPrice) {
										double fDisc = 0.0;
										if (CommonFunctions
												.HasDoubleValue(txtDisc
														.getText().toString()))
											fDisc = Double.parseDouble(txtDisc
													.getText().toString());

										if (radDollar.isChecked()
												&& fPrice < fDisc) {
											fDisc = fPrice;
											objCustomer.get(pos).Disc = fDisc;
											txtDisc.setText(fDisc + "");
										} else if (radPerc.isChecked()) {
											if (fDisc > 100) {
												fDisc = 100;
											}
											objCustomer.get(pos).Disc = fDisc;
											txtDisc.setText(fDisc + "");
											fDisc = fPrice * fDisc / 100;
										}

										objCustomer.get(pos).Price = fPrice;
										objCustomer.get(pos).DiscPrice = objCustomer
												.get(pos).Price - fDisc;

										tvDiscPrice
												.setText(String
														.format("%.2f",
																objCustomer
																		.get(pos).DiscPrice));
									} else
										txtPrice.setText(String.valueOf(fPrice));
								}
								// Returning false lets the system carry out its default handling
								// of the Done action after the update.
								return b;
							} catch (Exception ex) {
								CommonFunctions.DoCatchOperation(ex);
							}
							return b;
						}
					});

					// While focused, the discount is right-aligned. On losing focus the row is
					// recomputed only if the typed value differs from the stored Disc.
					txtDisc.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus)
								txtDisc.setGravity(Gravity.RIGHT);
							else {
								try {
									double fPrice = 0.0;
									double fDisc = 0.0;
									if (CommonFunctions
											.HasDoubleValue(txtDisc.getText()
													.toString()))
										fDisc = Double.parseDouble(txtDisc
												.getText().toString());

									// An empty or zero discount goes back to no gravity, matching
									// how BindServices shows a zero discount.
									if (fDisc == 0)
										txtDisc.setGravity(Gravity.NO_GRAVITY);
									else
										txtDisc.setGravity(Gravity.RIGHT);

									// The price comes from the field text, but DiscPrice below is
									// taken from the stored Price, which the price field's own
									// listeners keep current.
									if (objCustomer.get(pos).Disc != fDisc) {
										if (CommonFunctions
												.HasDoubleValue(txtPrice
														.getText().toString()))
											fPrice = Double.parseDouble(txtPrice
													.getText().toString());

										if (radDollar.isChecked()
												&& fPrice < fDisc) {
											fDisc = fPrice;
											objCustomer.get(pos).Disc = fDisc;
											txtDisc.setText(fDisc + "");
										} else if (radPerc.isChecked()) {
											if (fDisc > 100) {
												fDisc = 100;
											}
											objCustomer.get(pos).Disc = fDisc;
											txtDisc.setText(fDisc + "");
											fDisc = fPrice * fDisc / 100;
										} else {
											objCustomer.get(pos).Disc = fDisc;
										}

										objCustomer.get(pos).DiscPrice = objCustomer
												.get(pos).Price - fDisc;

										tvDiscPrice
												.setText(String
														.format("%.2f",
																objCustomer
																		.get(pos).DiscPrice));
									}
								} catch (Exception ex) {
									CommonFunctions.DoCatchOperation(ex);
								}
							}
						}
					});

					// Next from the discount moves to the next service row's price when that row
					// exists.
					txtDisc.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							boolean b = false;
							try {
								if (actionId == EditorInfo.IME_ACTION_NEXT) {
									if (pos + 1 < objCustomer.size()
											&& ServiceLayout.findViewById(R.id.linearlayout
													+ pos + 1) != null) {
										LinearLayout panel = (LinearLayout) ServiceLayout
												.findViewById(R.id.linearlayout
														+ pos + 1);
										if (panel.findViewById(R.id.txtPrice) != null) {
											((EditText) panel
													.findViewById(R.id.txtPrice))
													.requestFocus();
											return true;
										}
									}
								}

								// Done repeats the focus-loss logic: gravity reset, then a
								// recompute only when the discount changed.
								if (actionId == EditorInfo.IME_ACTION_DONE) {
									double fDisc = 0.0;
									if (CommonFunctions
											.HasDoubleValue(txtDisc.getText()
													.toString()))
										fDisc = Double.parseDouble(txtDisc
												.getText().toString());

									if (fDisc == 0)
										txtDisc.setGravity(Gravity.NO_GRAVITY);
									else
										txtDisc.setGravity(Gravity.RIGHT);

									if (objCustomer.get(pos).Disc != fDisc) {
										double fPrice = 0.0;
										if (CommonFunctions
												.HasDoubleValue(txtPrice
														.getText().toString()))
											fPrice = Double.parseDouble(txtPrice
													.getText().toString());

										if (radDollar.isChecked()
												&& fPrice < fDisc) {
											fDisc = fPrice;
											objCustomer.get(pos).Disc = fDisc;
											txtDisc.setText(fDisc + "");
										} else if (radPerc.isChecked()) {
											if (fDisc > 100) {
												fDisc = 100;
											}
											objCustomer.get(pos).Disc = fDisc;
											txtDisc.setText(fDisc + "");
											fDisc = fPrice * fDisc / 100;
										} else {
											objCustomer.get(pos).Disc = fDisc;
										}

										objCustomer.get(pos).DiscPrice = objCustomer
												.get(pos).Price - fDisc;

										tvDiscPrice
												.setText(String
														.format("%.2f",
																objCustomer
																		.get(pos).DiscPrice));
									}
								}
								return b;
							} catch (Exception ex) {
								CommonFunctions.DoCatchOperation(ex);
							}
							return b;
						}
					});

					// Checking requires a nonzero PointsRedeem and enough balance: BalancePoints
					// of entry 0 must be at least iUsedPoints + PointsRedeem. Example: balance
					// 100, used 70 and redeem 40 gives 110, which is more than 100, so it is
					// refused with a warning and the box is unchecked.
					chkUsePoints
							.setOnCheckedChangeListener(new OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									try {
										if (isChecked) {
											if (objCustomer.get(pos).PointsRedeem == 0) {
												AlertDialog.Builder alertbox = new AlertDialog.Builder(
														buttonView.getContext());
												alertbox.setTitle("Warning..");
												alertbox.setMessage(getResources()
														.getString(
																R.string.msg_zeropointusage));
												alertbox.setNeutralButton(
														"OK",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
															}
														});
												alertbox.show();
												buttonView.setChecked(false);
												return;
											}

											if (objCustomer.get(0).BalancePoints < CheckoutActivity.iUsedPoints
													+ objCustomer.get(pos).PointsRedeem) {
												AlertDialog.Builder alertbox = new AlertDialog.Builder(
														buttonView.getContext());
												alertbox.setTitle("Warning..");
												alertbox.setMessage(getResources()
														.getString(
																R.string.msg_pointusage));
												alertbox.setNeutralButton(
														"OK",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
															}
														});
												alertbox.show();
												buttonView.setChecked(false);
												return;
											}

											// On acceptance the points are counted, the discount
											// is cleared and DiscPrice becomes the full price. A
											// row paid with points carries no discount, so the
											// discount field is hidden.
											CheckoutActivity.iUsedPoints += objCustomer
													.get(pos).PointsRedeem;
											objCustomer.get(pos).Disc = 0;
											objCustomer.get(pos).DiscPrice = objCustomer
													.get(pos).Price
													- objCustomer.get(pos).Disc;
											txtDisc.setText("");
											txtDisc.setGravity(Gravity.NO_GRAVITY);
											tvDiscPrice.setText(String
													.format("%.2f",
															objCustomer
																	.get(pos).DiscPrice));

											txtDisc.setVisibility(View.INVISIBLE);
											lblDisc.setVisibility(View.INVISIBLE);
										} else {
											// Unchecking returns the row's points to the total and
											// shows the discount field again; Disc stays 0 until a
											// new discount is typed.
											CheckoutActivity.iUsedPoints -= objCustomer
													.get(pos).PointsRedeem;
											txtDisc.setVisibility(View.VISIBLE);
											lblDisc.setVisibility(View.VISIBLE);
										}
										// Saved on the entry so BindServices restores the checkbox
										// and the hidden discount when the rows are rebuilt.
										objCustomer.get(pos).IsPointUsed = isChecked;
									} catch (Exception ex) {
										CommonFunctions.DoCatchOperation(ex);
									}
								}
							});
				}
			}
		}
	}

	/**
	 * Hides the product header when the list is empty. Otherwise it rebuilds one row per product,
	 * with ids R.id.linearlayout + i + 2, wires the quantity, price, discount and points
	 * listeners, and moves focus to txtTemp at the end.
	 */
	private void BindProucts() {
		if (objProductList.size() == 0) {
			productHeader.setVisibility(View.GONE);
		} else {
			productHeader.setVisibility(View.VISIBLE);
			ProductLayout.removeAllViews();
			for (int i = 0; i < objProductList.size(); i++) {
				final int pos = i;
				LinearLayout panel = new LinearLayout(this);
				panel.setId(R.id.linearlayout + i + 2);
				LayoutInflater li = LayoutInflater.from(this);
				View view = li.inflate(R.layout.layout_service, null);

				TextView tvServiceTitle = (TextView) view
						.findViewById(R.id.tvServiceTitle);
				final TextView lblDisc = (TextView) view.findViewById(R.id.lblDisc);
				final EditText txtQty = (EditText) view
						.findViewById(R.id.txtQty);
				final EditText txtPrice = (EditText) view
						.findViewById(R.id.txtPrice);
				final EditText txtDisc = (EditText) view
						.findViewById(R.id.txtDisc);
				final TextView tvDiscPrice = (TextView) view
						.findViewById(R.id.tvDiscPrice);
				final TextView tvUsePoints = (TextView) view
						.findViewById(R.id.tvUsePoints);
				final CheckBox chkUsePoints = (CheckBox) view
						.findViewById(R.id.chkUsePoints);

				tvServiceTitle.setText(objProductList.get(i).ProductName);
				// Products show their quantity, unlike services. The price field holds the row
				// total, SellingPrice, not the per-unit price.
				txtQty.setText(String.valueOf(objProductList.get(i).Qty));
				txtPrice.setText(String.valueOf(objProductList.get(i).SellingPrice));

				if (objProductList.get(i).Disc > 0)
					txtDisc.setText(String.valueOf(objProductList.get(i).Disc));
				else {
					txtDisc.setText("");
					txtDisc.setGravity(Gravity.NO_GRAVITY);
				}

				tvDiscPrice.setText(String.format("%.2f",
						objProductList.get(i).DiscPrice));
				// The product entry keeps its redeem amount in PointRedeem. This field is also the
				// amount already counted in iUsedPoints when the box is checked.
				tvUsePoints.setText(String
						.valueOf(objProductList.get(i).PointRedeem));
				chkUsePoints.setChecked(objProductList.get(i).IsPointUsed);

				if (objProductList.get(i).IsPointUsed) {
					txtDisc.setVisibility(View.INVISIBLE);
					lblDisc.setVisibility(View.INVISIBLE);
				}

				panel.addView(view);
				ProductLayout.addView(panel);

				// On losing focus, a changed quantity is checked against AvailableQty. If it fits,
				// the row total, points given and points redeemed are scaled from the per-unit
				// values: quantity 3 at ActPrice 12.5 gives SellingPrice 37.5.
				txtQty.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						try {
							if (!hasFocus) {
								// A blank quantity counts as 1.
								int iQty = 1;
								if (CommonFunctions.HasValue(txtQty.getText()
										.toString()))
									iQty = Integer.parseInt(txtQty.getText()
											.toString());

								if (objProductList.get(pos).Qty != iQty) {
									// A quantity above stock shows a warning that includes the
									// available amount; pressing OK puts the stored quantity back
									// into the field, so the entry is not changed.
									if (iQty > objProductList.get(pos).AvailableQty) {
										AlertDialog.Builder alertbox = new AlertDialog.Builder(
												v.getContext());
										alertbox.setTitle("Warning..");
										alertbox.setMessage(String
												.format(getResources()
														.getString(
																R.string.msg_productQtyExceeds),
														objProductList
																.get(pos).AvailableQty));
										alertbox.setNeutralButton("OK",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														txtQty.setText(String
																.valueOf(objProductList
																		.get(pos).Qty));
													}
												});
										alertbox.show();
									} else {
										objProductList.get(pos).Qty = iQty;
										objProductList.get(pos).SellingPrice = objProductList
												.get(pos).Qty
												* objProductList.get(pos).ActPrice;
										objProductList.get(pos).PointGiven = objProductList
												.get(pos).Qty
												* objProductList.get(pos).ActPointGiven;

										// The new redeem amount stays local until the points
										// check, because tvUsePoints still shows the amount
										// already counted. Example: shown 20, new 30, used 50,
										// balance 60 gives 50 + 30 - 20 = 60, which is not below
										// 60, so used becomes 60.
										int iPointRedeem = objProductList
												.get(pos).Qty
												* objProductList.get(pos).ActPointRedeem;

										double fDisc = 0;
										if (CommonFunctions
												.HasDoubleValue(txtDisc
														.getText().toString()))
											fDisc = Double.parseDouble(txtDisc
													.getText().toString());

										// The discount is re-derived against the new row total. A
										// percentage keeps its meaning, while a currency amount is
										// capped at the new total.
										if (radDollar.isChecked()
												&& objProductList.get(pos).SellingPrice < fDisc) {
											fDisc = objProductList.get(pos).SellingPrice;
											objProductList.get(pos).Disc = fDisc;
											txtDisc.setText(fDisc + "");
										} else if (radPerc.isChecked()) {
											if (fDisc > 100) {
												fDisc = 100;
											}
											objProductList.get(pos).Disc = fDisc;
											txtDisc.setText(fDisc + "");
											fDisc = (objProductList.get(pos).SellingPrice * fDisc) / 100;
										}

										objProductList.get(pos).DiscPrice = objProductList
												.get(pos).SellingPrice
												- fDisc;

										// The quantity change rewrites the price field with the
										// new row total.
										txtPrice.setText(String
												.valueOf(objProductList
														.get(pos).SellingPrice));
										txtDisc.setText(String
												.valueOf(objProductList
														.get(pos).Disc));

										tvDiscPrice.setText(String.format(
												"%.2f",
												objProductList.get(pos).DiscPrice));

										if (chkUsePoints.isChecked()) {
											if (CheckoutActivity.objCustomer
													.get(0).BalancePoints < CheckoutActivity.iUsedPoints
													+ iPointRedeem
													- Integer.parseInt(tvUsePoints
															.getText()
															.toString())) {
												// Unchecking runs the checkbox listener before
												// PointRedeem is updated below, so it subtracts the
												// old amount, which is the one that was counted.
												chkUsePoints.setChecked(false);
											} else
												CheckoutActivity.iUsedPoints += iPointRedeem
														- Integer
																.parseInt(tvUsePoints
																		.getText()
																		.toString());
										}

										// Saved after the check so that the listener above sees
										// the previous amount.
										objProductList.get(pos).PointRedeem = iPointRedeem;
										tvUsePoints.setText(String
												.valueOf(objProductList.get(pos).PointRedeem));
									}
								} else
									txtQty.setText(String.valueOf(iQty));
							}
						} catch (Exception ex) {
							CommonFunctions.DoCatchOperation(ex);
						}
					}
				});

				// Next moves from quantity to this row's price. Done repeats the focus-loss
				// update, but it updates PointRedeem before the points check and formats the
				// fields to two decimals.
				txtQty.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean b = false;
						try {
							if (actionId == EditorInfo.IME_ACTION_NEXT) {
								txtPrice.requestFocus();
								return true;
							}

							if (actionId == EditorInfo.IME_ACTION_DONE) {
								int iQty = 1;
								if (CommonFunctions.HasValue(txtQty.getText()
										.toString()))
									iQty = Integer.parseInt(txtQty.getText()
											.toString());

								if (objProductList.get(pos).Qty != iQty) {
									if (iQty > objProductList.get(pos).AvailableQty) {
										AlertDialog.Builder alertbox = new AlertDialog.Builder(
												v.getContext());
										alertbox.setTitle("Warning..");
										alertbox.setMessage(String
												.format(getResources()
														.getString(
																R.string.msg_productQtyExceeds),
														objProductList
																.get(pos).AvailableQty));
										alertbox.setNeutralButton("OK",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														txtQty.setText(String
																.valueOf(objProductList
																		.get(pos).Qty));
													}
												});
										alertbox.show();
									} else {
										objProductList.get(pos).Qty = iQty;
										objProductList.get(pos).SellingPrice = objProductList
												.get(pos).Qty
												* objProductList.get(pos).ActPrice;
										objProductList.get(pos).PointGiven = objProductList
												.get(pos).Qty
												* objProductList.get(pos).ActPointGiven;
										// Updated before the points check, unlike the focus path;
										// the existing note below explains how the count is kept
										// right when the box is unchecked.
										objProductList.get(pos).PointRedeem = objProductList
												.get(pos).Qty
												* objProductList.get(pos).ActPointRedeem;

										double fDisc = 0;
										if (CommonFunctions
												.HasDoubleValue(txtDisc
														.getText().toString()))
											fDisc = Double.parseDouble(txtDisc
													.getText().toString());

										if (radDollar.isChecked()
												&& objProductList.get(pos).SellingPrice < fDisc) {
											fDisc = objProductList.get(pos).SellingPrice;
											objProductList.get(pos).Disc = fDisc;
											txtDisc.setText(fDisc + "");
										} else if (radPerc.isChecked()) {
											if (fDisc > 100) {
												fDisc = 100;
											}
											objProductList.get(pos).Disc = fDisc;
											txtDisc.setText(fDisc + "");
											fDisc = (objProductList.get(pos).SellingPrice * fDisc) / 100;
										}

										objProductList.get(pos).DiscPrice = objProductList
												.get(pos).SellingPrice
												- fDisc;

										// Two-decimal text, so 37.5 shows as "37.50".
										txtPrice.setText(String.format("%.2f",
												objProductList.get(pos).SellingPrice));
										txtDisc.setText(String.format("%.2f",
												objProductList.get(pos).Disc));

										tvDiscPrice.setText(String.format(
												"%.2f",
												objProductList.get(pos).DiscPrice));

										// The amount shown for this row, which is the amount
										// currently counted, is removed first; the new amount is
										// then tested against the balance.
										if (chkUsePoints.isChecked()) {
											CheckoutActivity.iUsedPoints -= Integer
													.parseInt(tvUsePoints
															.getText()
															.toString());
											if (CheckoutActivity.objCustomer
													.get(0).BalancePoints < CheckoutActivity.iUsedPoints
													+ objProductList.get(pos).PointRedeem) {
												// Unchecking runs the checkbox listener, which
												// subtracts the new PointRedeem; it is counted
												// first, so only the old amount leaves the total.
												CheckoutActivity.iUsedPoints += objProductList
														.get(pos).PointRedeem;
												chkUsePoints.setChecked(false);
											} else
												CheckoutActivity.iUsedPoints += objProductList
														.get(pos).PointRedeem;
										}

										tvUsePoints.setText(String
												.valueOf(objProductList.get(pos).PointRedeem));
									}
								} else
									txtQty.setText(String.valueOf(iQty));
							}
							return b;
						} catch (Exception ex) {
							CommonFunctions.DoCatchOperation(ex);
						}
						return b;
					}
				});

				// Price edits replace the row total. The per-unit ActPrice is then derived from it
				// so that later quantity changes scale from the edited price.
				txtPrice.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						try {
							double fDisc = 0;
							if (!hasFocus) {
								double fPrice = 0.0;

								if (CommonFunctions
										.HasDoubleValue(txtPrice.getText()
												.toString()))
									fPrice = Double.parseDouble(txtPrice
											.getText().toString());

								// The field is compared with SellingPrice, the row total, because
								// that is what the price field shows.
								if (objProductList.get(pos).SellingPrice != fPrice) {
									if (CommonFunctions.HasDoubleValue(txtDisc
											.getText().toString()))
										fDisc = Double.parseDouble(txtDisc
												.getText().toString());

									if (radDollar.isChecked()
											&& fPrice < fDisc) {
										fDisc = fPrice;
										objProductList.get(pos).Disc = fDisc;
										txtDisc.setText(fDisc + "");
									} else if (radPerc.isChecked()) {
										if (fDisc > 100) {
											fDisc = 100;
										}
										objProductList.get(pos).Disc = fDisc;
										txtDisc.setText(fDisc + "");
										fDisc = fPrice * fDisc / 100;
									}

									objProductList.get(pos).SellingPrice = fPrice;
									// The per-unit price is derived back from the row total and
									// the row's stored quantity, so a cleared quantity field does
									// not stop the discounted price. Example: 37.5 / 3 gives 12.5.
									objProductList.get(pos).ActPrice = fPrice
											/ objProductList.get(pos).Qty;
									objProductList.get(pos).DiscPrice = objProductList
											.get(pos).SellingPrice - fDisc;

									tvDiscPrice.setText(String.format("%.2f",
											objProductList.get(pos).DiscPrice));
								} else
									txtPrice.setText(String.valueOf(fPrice));

								// A blank or unparsable price field is reset to 0.0.
								if (!CommonFunctions.HasDoubleValue(txtPrice
										.getText().toString()))
									txtPrice.setText("0.0");
							}
						} catch (Exception ex) {
							CommonFunctions.DoCatchOperation(ex);
						}
					}
				});

				// Next goes to this row's discount, or to the next product's quantity when the
				// points box hides the discount. Done updates the row.
				txtPrice.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean b = false;
						try {
							if (actionId == EditorInfo.IME_ACTION_NEXT) {
								if (!chkUsePoints.isChecked()) {
									txtDisc.requestFocus();

									if (!CommonFunctions.HasDoubleValue(txtPrice
											.getText().toString()))
										txtPrice.setText("0.0");

									return true;
								} else {
									if (pos + 1 < objProductList.size()
											&& ProductLayout
													.findViewById(R.id.linearlayout
															+ pos + 1 + 2) != null) {
										LinearLayout panel = (LinearLayout) ProductLayout
												.findViewById(R.id.linearlayout
														+ pos + 1 + 2);
										if (panel.findViewById(R.id.txtQty) != null) {
											((EditText) panel
													.findViewById(R.id.txtQty))
													.requestFocus();
											return true;
										}
									}
								}
							}

							if (actionId == EditorInfo.IME_ACTION_DONE) {
								double fPrice = 0.0;
								if (CommonFunctions.HasDoubleValue(txtPrice
										.getText().toString()))
									fPrice = Double.parseDouble(txtPrice
											.getText().toString());

								if (objProductList.get(pos).SellingPrice != fPrice) {
									double fDisc = 0.0;
									if (CommonFunctions.HasDoubleValue(txtDisc
											.getText().toString()))
										fDisc = Double.parseDouble(txtDisc
												.getText().toString());

									if (radDollar.isChecked()
											&& fPrice < fDisc) {
										fDisc = fPrice;
										objProductList.get(pos).Disc = fDisc;
										txtDisc.setText(fDisc + "");
									} else if (radPerc.isChecked()) {
										if (fDisc > 100) {
											fDisc = 100;
										}
										objProductList.get(pos).Disc = fDisc;
										txtDisc.setText(fDisc + "");
										fDisc = fPrice * fDisc / 100;
									}

									objProductList.get(pos).SellingPrice = fPrice;
									// Here the per-unit price is derived from the quantity as
									// typed in the field: 30 / 4 gives 7.5.
									objProductList.get(pos).ActPrice = fPrice
											/ Double.parseDouble(txtQty
													.getText().toString());
									objProductList.get(pos).DiscPrice = objProductList
											.get(pos).SellingPrice - fDisc;

									tvDiscPrice.setText(String.format("%.2f",
											objProductList.get(pos).DiscPrice));
								} else
									txtPrice.setText(String.valueOf(fPrice));
							}
						} catch (Exception ex) {
							CommonFunctions.DoCatchOperation(ex);
						}
						// Always false, so the default keyboard action still runs after the
						// update.
						return b;
					}
				});

				// Same discount handling as the service rows, but DiscPrice is taken from
				// SellingPrice, the row total.
				txtDisc.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus)
							txtDisc.setGravity(Gravity.RIGHT);
						else {
							try {
								double fPrice = 0.0;
								double fDisc = 0.0;
								if (CommonFunctions.HasDoubleValue(txtDisc
										.getText().toString()))
									fDisc = Double.parseDouble(txtDisc.getText()
											.toString());

								if (fDisc == 0)
									txtDisc.setGravity(Gravity.NO_GRAVITY);
								else
									txtDisc.setGravity(Gravity.RIGHT);

								// Compared with the stored Disc; an unchanged value skips the
								// recompute, leaving only the gravity change above.
								if (objProductList.get(pos).Disc != fDisc) {
									if (CommonFunctions
											.HasDoubleValue(txtPrice.getText()
													.toString()))
										fPrice = Double.parseDouble(txtPrice
												.getText().toString());

									if (radDollar.isChecked()
											&& fPrice < fDisc) {
										fDisc = fPrice;
										objProductList.get(pos).Disc = fDisc;
										txtDisc.setText(fDisc + "");
									} else if (radPerc.isChecked()) {
										if (fDisc > 100) {
											fDisc = 100;
										}
										objProductList.get(pos).Disc = fDisc;
										txtDisc.setText(fDisc + "");
										fDisc = fPrice * fDisc / 100;
									} else
										objProductList.get(pos).Disc = fDisc;

									objProductList.get(pos).DiscPrice = objProductList
											.get(pos).SellingPrice - fDisc;

									tvDiscPrice.setText(String.format("%.2f",
											objProductList.get(pos).DiscPrice));
								}
							} catch (Exception ex) {
								CommonFunctions.DoCatchOperation(ex);
							}
						}
					}
				});

				// Next from a product discount goes to the next product's quantity.
				txtDisc.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean b = false;
						try {
							if (actionId == EditorInfo.IME_ACTION_NEXT) {
								if (pos + 1 < objProductList.size()
										&& ProductLayout.findViewById(R.id.linearlayout
												+ pos + 1 + 2) != null) {
									LinearLayout panel = (LinearLayout) ProductLayout
											.findViewById(R.id.linearlayout
													+ pos + 1 + 2);
									if (panel.findViewById(R.id.txtQty) != null) {
										((EditText) panel
												.findViewById(R.id.txtQty))
												.requestFocus();
										return true;
									}
								}
							}

							if (actionId == EditorInfo.IME_ACTION_DONE) {
								double fDisc = 0.0;
								if (CommonFunctions.HasDoubleValue(txtDisc
										.getText().toString()))
									fDisc = Double.parseDouble(txtDisc.getText()
											.toString());

								if (fDisc == 0)
									txtDisc.setGravity(Gravity.NO_GRAVITY);
								else
									txtDisc.setGravity(Gravity.RIGHT);

								if (objProductList.get(pos).Disc != fDisc) {
									double fPrice = 0;
									if (CommonFunctions
											.HasDoubleValue(txtPrice.getText()
													.toString()))
										fPrice = Double.parseDouble(txtPrice
												.getText().toString());

									if (radDollar.isChecked()
											&& fPrice < fDisc) {
										fDisc = fPrice;
										objProductList.get(pos).Disc = fDisc;
										txtDisc.setText(fDisc + "");
									} else if (radPerc.isChecked()) {
										if (fDisc > 100) {
											fDisc = 100;
										}
										objProductList.get(pos).Disc = fDisc;
										txtDisc.setText(fDisc + "");
										fDisc = fPrice * fDisc / 100;
									} else
										objProductList.get(pos).Disc = fDisc;

									objProductList.get(pos).DiscPrice = objProductList
											.get(pos).SellingPrice - fDisc;

									tvDiscPrice.setText(String.format("%.2f",
											objProductList.get(pos).DiscPrice));
								}
							}
							return b;
						} catch (Exception ex) {
							CommonFunctions.DoCatchOperation(ex);
						}
						return b;
					}
				});

				// Same points rules as for services, using PointRedeem and SellingPrice. Refused
				// checks show a warning and uncheck the box; accepted checks count the points and
				// clear the discount.
				chkUsePoints
						.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								try {
									if (isChecked) {
										if (objProductList.get(pos).PointRedeem == 0) {
											AlertDialog.Builder alertbox = new AlertDialog.Builder(
													buttonView.getContext());
											alertbox.setTitle("Warning..");
											alertbox.setMessage(getResources()
													.getString(
															R.string.msg_zeropointusage));
											alertbox.setNeutralButton(
													"OK",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
														}
													});
											alertbox.show();
											buttonView.setChecked(false);
											return;
										}

										if (CheckoutActivity.objCustomer.get(0).BalancePoints < CheckoutActivity.iUsedPoints
												+ objProductList.get(pos).PointRedeem) {
											AlertDialog.Builder alertbox = new AlertDialog.Builder(
													buttonView.getContext());
											alertbox.setTitle("Warning..");
											alertbox.setMessage(getResources()
													.getString(
															R.string.msg_pointusage));
											alertbox.setNeutralButton(
													"OK",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
														}
													});
											alertbox.show();
											buttonView.setChecked(false);
											return;
										}

										CheckoutActivity.iUsedPoints += objProductList
												.get(pos).PointRedeem;
										objProductList.get(pos).Disc = 0;
										objProductList.get(pos).DiscPrice = objProductList
												.get(pos).SellingPrice
												- objProductList.get(pos).Disc;
										txtDisc.setText("");
										txtDisc.setGravity(Gravity.NO_GRAVITY);
										// Shown with String.valueOf here rather than with two
										// decimals, so 45 shows as "45.0".
										tvDiscPrice
												.setText(String
														.valueOf(objProductList
																.get(pos).DiscPrice));

										txtDisc.setVisibility(View.INVISIBLE);
										lblDisc.setVisibility(View.INVISIBLE);
									} else {
										CheckoutActivity.iUsedPoints -= objProductList
												.get(pos).PointRedeem;
										txtDisc.setVisibility(View.VISIBLE);
										lblDisc.setVisibility(View.VISIBLE);
									}
									// Stored so BindProucts restores the checkbox and the hidden
									// discount on rebind.
									objProductList.get(pos).IsPointUsed = isChecked;
								} catch (Exception ex) {
									CommonFunctions.DoCatchOperation(ex);
								}
							}
						});
			}
			// Moves focus off the new rows so that no field starts out focused.
			txtTemp.requestFocus();
		}
	}
	
	/**
	 * Certificates reuse the row layout but show only the certificate number and its amount;
	 * quantity, points and discount views are hidden. Row ids use the offset i + 4 inside
	 * GCLayout.
	 */
	private void BindGC() {
		if (objGCList.size() == 0) {
			gcHeader.setVisibility(View.GONE);
		} else {
			gcHeader.setVisibility(View.VISIBLE);
			GCLayout.removeAllViews();
			for (int i = 0; i < objGCList.size(); i++) {
				final int pos = i;
				LinearLayout panel = new LinearLayout(this);
				panel.setId(R.id.linearlayout + i + 4);
				LayoutInflater li = LayoutInflater.from(this);
				View view = li.inflate(R.layout.layout_service, null);

				TextView tvServiceTitle = (TextView) view
						.findViewById(R.id.tvServiceTitle);
				TextView lblQty = (TextView) view.findViewById(R.id.lblQty);
				TextView lblDisc = (TextView) view
						.findViewById(R.id.lblDisc);
				EditText txtQty = (EditText) view
						.findViewById(R.id.txtQty);
				TextView lblDiscPrice = (TextView) view
						.findViewById(R.id.lblDiscPrice);
				final EditText txtPrice = (EditText) view
						.findViewById(R.id.txtPrice);
				EditText txtDisc = (EditText) view
						.findViewById(R.id.txtDisc);
				TextView tvDiscPrice = (TextView) view
						.findViewById(R.id.tvDiscPrice);
				TextView tvUsePoints = (TextView) view
						.findViewById(R.id.tvUsePoints);
				CheckBox chkUsePoints = (CheckBox) view
						.findViewById(R.id.chkUsePoints);

				lblQty.setVisibility(View.INVISIBLE);
				txtQty.setVisibility(View.INVISIBLE);
				chkUsePoints.setVisibility(View.INVISIBLE);
				tvUsePoints.setVisibility(View.INVISIBLE);
				lblDisc.setVisibility(View.INVISIBLE);
				lblDiscPrice.setVisibility(View.INVISIBLE);
				txtDisc.setVisibility(View.INVISIBLE);
				tvDiscPrice.setVisibility(View.INVISIBLE);

				// The certificate number fills the title slot and the amount fills the price
				// field.
				tvServiceTitle.setText(objGCList.get(i).GiftCertificateNo);
				txtPrice.setText(String.valueOf(objGCList.get(i).GiftCertificateAmt));

				panel.addView(view);
				GCLayout.addView(panel);

				// On losing focus the amount is stored as typed, with no cap; a blank or
				// unparsable field stores 0.0.
				txtPrice.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							try {
								double fPrice = 0.0;
								if (CommonFunctions.HasDoubleValue(txtPrice.getText().toString()))
									fPrice = Double.parseDouble(txtPrice
											.getText().toString());
								objGCList.get(pos).GiftCertificateAmt=fPrice;
							} catch (Exception ex) {
								CommonFunctions.DoCatchOperation(ex);
							}
						}
					}
				});

				txtPrice.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean b = false;
						try {
							if (actionId == EditorInfo.IME_ACTION_NEXT) {
								// Next goes to the following certificate's amount.
								if (pos + 1 < objGCList.size()
										&& GCLayout.findViewById(R.id.linearlayout
												+ pos + 1 + 4) != null) {
									LinearLayout panel = (LinearLayout) GCLayout
											.findViewById(R.id.linearlayout
													+ pos + 1 + 4);
									if (panel.findViewById(R.id.txtPrice) != null) {
										((EditText) panel
												.findViewById(R.id.txtPrice))
												.requestFocus();
										return true;
									}
								}
							}

							// Done stores the amount the same way as losing focus does.
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								double fPrice = 0.0;
								if (CommonFunctions.HasDoubleValue(txtPrice.getText().toString()))
									fPrice = Double.parseDouble(txtPrice.getText().toString());
								objGCList.get(pos).GiftCertificateAmt=fPrice;
							}
							return b;
						} catch (Exception ex) {
							CommonFunctions.DoCatchOperation(ex);
						}
						return b;
					}
				});
			}
			// Moves focus off the certificate rows once they are built.
			txtTemp.requestFocus();
		}
	}

	/**
	 * A booking starts only when checkNetworkRechability reports a connection; otherwise the retry
	 * dialog offers to check again.
	 */
	private void ExecuteEvent() {
		boolean flg = checkNetworkRechability();
		if (flg)
			startAppThread();
		else
			RetryDialog(getResources().getString(R.string.msg_connection));
	}

	/**
	 * Retry runs ExecuteEvent again, which checks the network again and may start a new booking
	 * thread. Cancel logs the user out and returns to the login screen.
	 */
	private void RetryDialog(String sMsg) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("Warning..");
		alertbox.setMessage(sMsg);
		alertbox.setPositiveButton("Retry",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ExecuteEvent();
					}
				});
		alertbox.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CollectionList.DoLogout(getBaseContext());
						Intent lIntent = new Intent(getBaseContext(),
								LoginActivity.class);
						// With FLAG_ACTIVITY_CLEAR_TOP, if a login activity is already in the
						// task, the activities above it are finished.
						lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(lIntent);
					}
				});
		alertbox.show();
	}

	/**
	 * Runs on the worker thread. It books the chosen service for the first customer entry on the
	 * selected calendar and provider at the checkout date, passing the service's price, duration
	 * and point values positionally, and keeps the reply in sMessage.
	 */
	private void createNewAppoinntment() {
		CollectionList objCollection = new CollectionList();
		sMessage = objCollection.BookAppointment(0,
				ServiceSelectionActivity.lCalendarID, SPID,
				CheckoutActivity.objCustomer.get(0).CustomerID,
				objService.getLngServiceListID(), objService.getStrServiceTitle(),
				"", CheckoutActivity.sCheckoutDate, "", 3, 0,
				objService.getIntServicePrice(), objService.getSrtDuration(),
				objService.getSrtServicePointGiven(),
				objService.getSrtServicePointsRedeem(), 0, "", "",
				false, 0, false, false, 0, "", 0, 0, "");
		// On success the day's customers are reloaded for this customer before doAction runs on
		// the UI thread.
		if (sMessage.startsWith("true"))
			CustomerListActivity.GetTodayCustomers(CheckoutActivity.objCustomer
					.get(0).CustomerID);
	}

	/**
	 * Runs on the UI thread. Non-empty text not starting with "true" is a failure: an
	 * unresolved-host error leads to the connectivity retry dialog, and any other text is shown as
	 * is. Success, or empty text, recalculates the used points and rebuilds the service rows.
	 */
	private void doAction() {
		if (sMessage.length() > 0 && !sMessage.startsWith("true")) {
			if (sMessage.contains("Host is unresolved")) {
				// Cleared before the retry dialog opens.
				sMessage = "";
				RetryDialog(getResources().getString(
						R.string.msg_connectivity));
			} else {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setTitle("Warning..");
				alertbox.setMessage(sMessage);
				alertbox.setNeutralButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				alertbox.show();
			}
		} else {
			CheckoutActivity.ManageUsedPoints();
			BindServices();
		}
	}

	/**
	 * Synchronized with stopThread. Any earlier booking's references are dropped, the progress
	 * dialog opens, and the worker starts. A 65-second timer with one-second ticks closes the
	 * dialog and offers a retry if this booking has not finished by then.
	 */
	private synchronized void startAppThread() {
		if (getServerData != null)
			stopThread();

		// A Handler created without a Looper argument binds to the calling thread, which here is
		// the UI thread.
		mHandler = new Handler();
		showDialog(mDialogProgress);
		getServerData = new Thread() {
			public void run() {
				try {
					createNewAppoinntment();
					// Posting moves doAction and the view updates onto the UI thread.
					mHandler.post(startDrawing);
				} catch (Exception ex) {
					// On an exception the worker calls stopThread itself, so the dialog closes and
					// doAction does not run for this booking.
					stopThread();
					CommonFunctions.DoCatchOperation(ex);
				}
			}
		};

		getServerData.start();
		// The thread is captured so the timer can tell its own booking from a later one.
		final Thread thisBooking = getServerData;
		new CountDownTimer(65000, 1000) {
			public void onTick(long millisUntilFinished) {
			}
			public void onFinish() {
				// getServerData is null once stopThread has run, or another booking's, so a finished
				// booking does not trigger the retry dialog.
				if (getServerData == thisBooking && dataLoadProgress.isShowing()) {
					dismissDialog(mDialogProgress);
					RetryDialog(getResources().getString(R.string.msg_connectivity));
				}
			}
		}.start();
	}

	/**
	 * Shows the outcome first, then closes the dialog and clears the thread references.
	 */
	private Runnable startDrawing = new Runnable() {
		public void run() {
			doAction();
			stopThread();
		}
	};

	/**
	 * Only dismisses the progress dialog and clears the references; the worker thread is not
	 * interrupted, so it may still finish its call.
	 */
	private synchronized void stopThread() {
		try {
			if (getServerData != null) {
				if (dataLoadProgress != null && dataLoadProgress.isShowing()) {
					dismissDialog(mDialogProgress);
				}
				getServerData = null;
				mHandler = null;
			}
		} catch (Exception ex) {
			CommonFunctions.DoCatchOperation(ex);
		}
	}

	/**
	 * Product and certificate results rebind all three sections when either list has entries. The
	 * provider result stores the calendar and provider ids and opens service selection. The
	 * service result starts a booking for a service with a positive id and reports a failure
	 * otherwise.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent rIntent) {
		if ((requestCode == CHECKOUT_PRODUCT || requestCode == GC_ADD) && resultCode == RESULT_OK) {
			if ((objProductList != null && objProductList.size() > 0)
					|| (objGCList != null && objGCList.size() > 0)) {
				CheckoutActivity.ManageUsedPoints();
				BindServices();
				BindProucts();
				BindGC();
			}
		} else if (requestCode == CHECKOUT_SP && resultCode == RESULT_OK) {
			// Calendar and provider ids come from the extras "calID" and "spID"; without extras
			// nothing happens.
			Bundle result = rIntent.getExtras();
			if (result != null) {
				ServiceSelectionActivity.lBusinessID = 0;
				ServiceSelectionActivity.lCalendarID = result
						.getLong("calID");
				SPID = result.getLong("spID");

				Intent serviceScreen = new Intent(getBaseContext(),
						ServiceSelectionActivity.class);
				startActivityForResult(serviceScreen, CHECKOUT_SERVICE);
			}
		} else if (requestCode == CHECKOUT_SERVICE && resultCode == RESULT_OK) {
			Bundle result = rIntent.getExtras();
			// A result with no "servicelist" extra is ignored, and no message is shown.
			if (result != null && result.getSerializable("servicelist") != null) {
				objService = (ServiceList) result.getSerializable("servicelist");
				if (objService != null && objService.getLngServiceListID() > 0)
					ExecuteEvent();
				else {
					sMessage = "Appointment book failed!";
					doAction();
				}
			}
		}
	}

	/**
	 * showDialog calls this only the first time an id is used and then reuses the dialog, so
	 * dataLoadProgress refers to that dialog from then on.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case mDialogProgress:
			dataLoadProgress = new ProgressDialog(this);
			dataLoadProgress.setMessage("Loading...");
			dataLoadProgress.setIndeterminate(true);
			// The dialog is not cancelable, so it closes only on a result, the timeout or onDestroy.
			dataLoadProgress.setCancelable(false);
			dataLoadProgress
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Any other id returns null, so showDialog has no dialog for it.
			dialog = dataLoadProgress;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Closing the screen while loading closes the dialog and drops the thread references; a
		// load left behind by a stop still shows its result on return.
		if (dataLoadProgress != null && dataLoadProgress.isShowing())
			stopThread();
		super.onDestroy();
	}

	/**
	 * Left empty; nothing is restored here.
	 */
	@Override
	protected void restoreStateFromFreeze() {

	}
}
