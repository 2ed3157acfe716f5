/*
 * Builds a screen where the user collects services for one appointment, edits each one's duration
 * and price inline, then moves on to the appointment view. The static oServiceList is the single
 * store. onActivityResult appends a service chosen on other screens, and BindServices rebuilds
 * every row from the list. Each row's listeners write edits back into the list entry at that row's
 * captured index. Adding runs as a chain of activities started for result: with more than one
 * calendar, a provider pick (SELECT_SP) comes first and its result opens service selection
 * (ADD_SERVICE); otherwise service selection opens directly.
 */
package com.evmerex.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.evmerex.beans.MultipleServices;
import com.evmerex.beans.ServiceList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.common.ServiceProviderActivity;
import com.evmerex.common.ServiceSelectionActivity;
import com.evmerex.login.R;

import java.util.ArrayList;
import java.util.List;

import pl.alsavia.vetch.ancal.CommonActivity;

public class MultipleAppointments extends CommonActivity {
	/**
	 * Static, so entries outlive this activity instance and any class can read them; nothing in
	 * this class clears the list.
	 */
	public static List<MultipleServices> oServiceList = new ArrayList<MultipleServices>();
	LinearLayout ServiceLayout;
	Button btnAddService;
	int screenWidth;
	/**
	 * Request codes that tell onActivityResult which of the two result flows has returned.
	 */
	private final int ADD_SERVICE = 1;
	private final int SELECT_SP = 2;
	/**
	 * Provider chosen on the provider screen. It stays 0 until one is chosen and then keeps the
	 * last choice for later additions; while it is 0, new entries take the global provider.
	 */
	long spID;
	String spName;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.multipleappointments);
		initLayout();
	}

	@Override
	protected void restoreStateFromFreeze() {

	}

	private void initLayout() {
		SetActivityTitle(getString(R.string.title_addMultiServices));
		SetActivityIcon();
		ServiceLayout = (LinearLayout) findViewById(R.id.ServiceLayout);

		TextView tvService = (TextView) findViewById(R.id.tvService);
		TextView tvSP = (TextView) findViewById(R.id.tvSP);
		TextView tvPrice = (TextView) findViewById(R.id.tvPrice);
		TextView tvDuration = (TextView) findViewById(R.id.tvDuration);

		// Header columns are sized as fractions of the display width so they line up with the row
		// columns sized in BindServices. For example, a 720 px phone gets a service column of 360
		// with 80 padding, duration 160, and price 156 (the cast truncates 156.5).
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();

		if (CommonFunctions.isTablet(getWindowManager())) {
			tvService.setLayoutParams(new LayoutParams(
					(int) (screenWidth / 2.5), LayoutParams.WRAP_CONTENT));
			tvService.setPadding(screenWidth / 16, 0, 0, 0);
			tvSP.setLayoutParams(new LayoutParams((int) (screenWidth / 3.7),
					LayoutParams.WRAP_CONTENT));
			tvDuration.setLayoutParams(new LayoutParams(
					(int) (screenWidth / 6.9), LayoutParams.WRAP_CONTENT));
			tvPrice.setLayoutParams(new LayoutParams((int) (screenWidth / 6.5),
					LayoutParams.WRAP_CONTENT));
		} else {
			tvService.setLayoutParams(new LayoutParams(screenWidth / 2,
					LayoutParams.WRAP_CONTENT));
			tvService.setPadding(screenWidth / 9, 0, 0, 0);
			tvDuration.setLayoutParams(new LayoutParams(
					(int) (screenWidth / 4.5), LayoutParams.WRAP_CONTENT));
			tvPrice.setLayoutParams(new LayoutParams(
					(int) (screenWidth / 4.6), LayoutParams.WRAP_CONTENT));
			tvDuration.setGravity(Gravity.RIGHT);
			tvPrice.setGravity(Gravity.RIGHT);
		}

		Button btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (oServiceList.size() == 0) {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(v
							.getContext());
					alertbox.setTitle("Warning..");
					alertbox.setMessage(getResources().getString(
							R.string.msg_atleastOneService));
					alertbox.setNeutralButton("OK", null);
					alertbox.show();
				} else {
					// IsFromApp decides between returning RESULT_OK with appointmentViewType 2 to
					// the caller or opening AppointmentViewActivity with the same extra. Both
					// paths finish this screen so it leaves the back stack.
					if (getIntent().getExtras().getBoolean("IsFromApp")) {
						Intent mIntent = new Intent();
						mIntent.putExtra("appointmentViewType", 2);
						setResult(Activity.RESULT_OK, mIntent);
						finish();
					} else {
						Intent intent = new Intent(MultipleAppointments.this,
								AppointmentViewActivity.class);
						intent.putExtra("appointmentViewType", 2);
						startActivity(intent);
						finish();
					}
				}
			}
		});

		btnAddService = (Button) findViewById(R.id.btnAddService);
		btnAddService.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With several calendars a provider must be picked first; its result chains into
				// service selection in onActivityResult.
				if (CommonFunctions.gCalList.size() > 1) {
					Intent spScreen = new Intent(getBaseContext(),
							ServiceProviderActivity.class);
					startActivityForResult(spScreen, SELECT_SP);
				} else {
					// No provider is chosen on this path, so the business id is zeroed and the
					// global calendar is used.
					ServiceSelectionActivity.lBusinessID = 0;
					ServiceSelectionActivity.lCalendarID = CommonFunctions.gCalendarID;
					Intent serviceScreen = new Intent(getBaseContext(),
							ServiceSelectionActivity.class);
					startActivityForResult(serviceScreen, ADD_SERVICE);
				}
			}
		});

		BindServices();
	}

	/**
	 * Discards every row and rebuilds them from the list in list order, so it must run after each
	 * add and delete for the rows' captured indexes to match the list.
	 */
	private void BindServices() {
		ServiceLayout.removeAllViews();
		if (oServiceList.size() > 0)
			btnAddService.setText("   + Add Service");
		else
			btnAddService.setText("   Select Service");
		// The button hides only at exactly five entries; since this button is the only way to add,
		// the list stops growing at five.
		if (oServiceList.size() == 5)
			btnAddService.setVisibility(View.GONE);
		else
			btnAddService.setVisibility(View.VISIBLE);

		for (int i = 0; i < oServiceList.size(); i++) {
			// Copy of the index for the listeners below; it stays valid only until the list
			// changes, which is why every change ends in a rebuild.
			final int pos = i;
			LinearLayout llView = new LinearLayout(this);
			// Each wrapper gets a distinct id by adding its index to a fixed base.
			llView.setId(2131361996 + i);
			View view = LayoutInflater.from(this).inflate(
					R.layout.layout_appointment, null);

			ImageView imgDelete = (ImageView) view
					.findViewById(R.id.imgDelete);

			final TextView tvServiceName = (TextView) view
					.findViewById(R.id.tvService);
			final TextView tvSPName = (TextView) view.findViewById(R.id.tvSP);

			final EditText txtDuration = (EditText) view
					.findViewById(R.id.txtDuration);
			final EditText txtPrice = (EditText) view
					.findViewById(R.id.txtPrice);

			tvServiceName.setText(oServiceList.get(i).ServiceName);
			tvSPName.setText(oServiceList.get(i).ServiceProviderName);
			txtDuration.setText(String.valueOf(oServiceList.get(i).Duration));
			txtPrice.setText(String.valueOf(oServiceList.get(i).ServicePrice));

			// Row widths mirror the header. On a 720 px phone: delete 80, service 342, duration
			// 120, price 160.
			if (CommonFunctions.isTablet(getWindowManager())) {
				imgDelete.setLayoutParams(new LayoutParams(screenWidth / 16,
						LayoutParams.WRAP_CONTENT));
				tvServiceName.setLayoutParams(new LayoutParams(screenWidth / 3,
						LayoutParams.WRAP_CONTENT));
				tvSPName.setLayoutParams(new LayoutParams(
						(int) (screenWidth / 3.5), LayoutParams.WRAP_CONTENT));
				txtDuration.setLayoutParams(new LayoutParams(
						(int) (screenWidth / 7.5), LayoutParams.WRAP_CONTENT));
				txtPrice.setLayoutParams(new LayoutParams(
						(int) (screenWidth / 6.4), LayoutParams.WRAP_CONTENT));
			} else {
				imgDelete.setLayoutParams(new LayoutParams(screenWidth / 9,
						LayoutParams.WRAP_CONTENT));
				tvServiceName.setLayoutParams(new LayoutParams(
						(int) (screenWidth / 2.1), LayoutParams.WRAP_CONTENT));
				txtDuration.setLayoutParams(new LayoutParams(screenWidth / 6,
						LayoutParams.WRAP_CONTENT));
				txtPrice.setLayoutParams(new LayoutParams(
						(int) (screenWidth / 4.5), LayoutParams.WRAP_CONTENT));
				txtDuration.setGravity(Gravity.RIGHT);
				txtPrice.setGravity(Gravity.RIGHT);
			}

			llView.addView(view);

			ServiceLayout.addView(llView);

			// Every row requests focus in turn, so after the loop the last row's duration field
			// holds focus.
			txtDuration.requestFocus();

			imgDelete.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Removing by index shifts every later entry down. A focused duration is stored
					// first, while its row's index still holds; the full rebuild that follows gives
					// every row a fresh captured index, so the other rows' listeners stay correct.
					View focused = ServiceLayout.findFocus();
					if (focused != null)
						focused.clearFocus();
					oServiceList.remove(pos);
					BindServices();
				}
			});

			// Commits the duration when the field loses focus. Non-numeric text becomes 15, values
			// above 990 are capped, and values off the 15-minute grid are rounded up with a
			// dialog. For example, 20 becomes (1+1)*15 = 30, and 1000 becomes 990, which is 66*15,
			// so no dialog appears. A parse failure goes to DoCatchOperation and leaves the entry
			// unchanged.
			txtDuration.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					int duration;
					if (!hasFocus) {
						try {
							if (CommonFunctions.HasDoubleValue(txtDuration
									.getText().toString())) {
								duration = Integer.parseInt(txtDuration
										.getText().toString());
							} else
								duration = 15;

							// longest duration allowed
							if (duration > 990)
								duration = 990;

							// round up to the next 15-minute step
							if ((duration % 15) != 0) {
								duration = ((duration / 15) + 1) * 15;

								AlertDialog.Builder alertbox = new AlertDialog.Builder(
										v.getContext());
								alertbox.setTitle("Info");
								alertbox
										.setMessage(String
												.format("Appointment Duration should always be in span of 15 mins, So your Duration will be converted to %d mins.",
														duration));
								alertbox.setNeutralButton("OK", null);
								alertbox.show();
							}
							if (oServiceList.get(pos).Duration != duration)
								oServiceList.get(pos).Duration = duration;
							// The field is always rewritten with the committed number so it shows
							// exactly what is stored.
							txtDuration.setText(String.valueOf(duration));
						} catch (Exception ex) {
							CommonFunctions.DoCatchOperation(ex);
						}
					}
				}
			});

			// For NEXT, only a non-numeric field is reset to 15. Returning true marks the action
			// handled, so the default focus move does not happen. DONE stores the parsed value and
			// returns false, so default handling still runs.
			txtDuration
					.setOnEditorActionListener(new OnEditorActionListener() {
						int duration;

						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							try {
								if (actionId == EditorInfo.IME_ACTION_NEXT) {
									if (!CommonFunctions.HasDoubleValue(txtDuration
											.getText().toString()))
										txtDuration.setText("15");

									return true;
								} else if (actionId == EditorInfo.IME_ACTION_DONE) {
									if (CommonFunctions
											.HasDoubleValue(txtDuration
													.getText().toString())) {
										duration = Integer
												.parseInt(txtDuration.getText()
														.toString());
									} else
										duration = 15;

									// When the value is unchanged the text is rewritten from the
									// number, turning for example "015" into "15".
									if (oServiceList.get(pos).Duration != duration)
										oServiceList.get(pos).Duration = duration;
									else
										txtDuration.setText(String
												.valueOf(duration));
								}
							} catch (Exception ex) {
								CommonFunctions.DoCatchOperation(ex);
							}
							return false;
						}
					});

			// Commits the price on focus loss, with non-numeric text treated as 0.00. If the
			// amount equals the stored price, the text is rewritten in normalized form, so "5"
			// with 5.0 stored shows "5.0".
			txtPrice.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					double amount;
					try {
						if (!hasFocus) {
							if (CommonFunctions.HasDoubleValue(txtPrice
									.getText().toString())) {
								amount = Double.parseDouble(txtPrice.getText()
										.toString());
							} else
								amount = 0.00;

							if (oServiceList.get(pos).ServicePrice != amount)
								oServiceList.get(pos).ServicePrice = amount;
							else
								txtPrice.setText(String.valueOf(amount));

							// Handles a cleared field whose stored price was not zero. For
							// example, with 12.0 stored and the field blanked, amount is 0, the
							// entry becomes 0, and the text is still blank, so "0.0" is filled in
							// here.
							if (!CommonFunctions.HasDoubleValue(txtPrice
									.getText().toString()))
								txtPrice.setText("0.0");
						}
					} catch (Exception ex) {
						CommonFunctions.DoCatchOperation(ex);
					}
				}
			});

			// Same pattern as the duration field: NEXT fills "0.0" into a non-numeric field and
			// consumes the action, while DONE stores the parsed amount.
			txtPrice.setOnEditorActionListener(new OnEditorActionListener() {
				double amount;

				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					try {
						if (actionId == EditorInfo.IME_ACTION_NEXT) {
							if (!CommonFunctions.HasDoubleValue(txtPrice
									.getText().toString()))
								txtPrice.setText("0.0");

							return true;
						} else if (actionId == EditorInfo.IME_ACTION_DONE) {
							if (CommonFunctions.HasDoubleValue(txtPrice
									.getText().toString()))
								amount = Double.parseDouble(txtPrice.getText()
										.toString());
							else
								amount = 0.00;

							if (oServiceList.get(pos).ServicePrice != amount)
								oServiceList.get(pos).ServicePrice = amount;
							else
								txtPrice.setText(String.valueOf(amount));
						}
					} catch (Exception ex) {
						CommonFunctions.DoCatchOperation(ex);
					}
					return false;
				}
			});

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent rIntent) {
		// The provider screen's result sets the calendar from calID, saves the provider, and
		// chains straight into service selection; with no extras the chain stops and nothing is
		// added.
		if ((requestCode == SELECT_SP) && resultCode == RESULT_OK) {
			Bundle result = rIntent.getExtras();
			if (result != null) {
				ServiceSelectionActivity.lBusinessID = 0;
				ServiceSelectionActivity.lCalendarID = result
						.getLong("calID");
				spID = result.getLong("spID");
				spName = result.getString("spName");
				Intent serviceScreen = new Intent(getBaseContext(),
						ServiceSelectionActivity.class);
				startActivityForResult(serviceScreen, ADD_SERVICE);
			}
		} else if ((requestCode == ADD_SERVICE) && resultCode == RESULT_OK) {
			Bundle result = rIntent.getExtras();
			if (result != null) {
				if (result.getSerializable("servicelist") != null) {
					ServiceList objService = (ServiceList) result
							.getSerializable("servicelist");

					// Ignored unless the service id is positive. The provider comes from spID when
					// one was picked, otherwise from the globals, and price and duration are
					// copied from the selection.
					if (objService != null
							&& objService.getLngServiceListID() > 0) {
						// set service details object.
						MultipleServices oService = new MultipleServices();

						oService.ServiceID = objService.getLngServiceListID();
						oService.ServiceName = objService.getStrServiceTitle();
						oService.ServiceProviderID = (spID == 0 ? CommonFunctions.gSPID
								: spID);
						oService.ServiceProviderName = (spID == 0 ? CommonFunctions.gSPName
								: spName);
						oService.ServicePrice = objService.getIntServicePrice();
						oService.Duration = objService.getSrtDuration();

						// Appended at the end; the rebuild shows the new row and updates the add
						// button's text and visibility.
						oServiceList.add(oService);
						BindServices();
					}
				}
			}
		}
	}

	/**
	 * These lifecycle overrides only defer to CommonActivity; because the list is static, none of
	 * them resets it.
	 */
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
		super.onDestroy();
	}
}
