/*
 * Shows the product list fetched from the checkout web service so the user can tick products to
 * add to ServiceProductActivity's shared selection list. onCreate sizes the column headers, then
 * ExecuteEvent starts a worker thread that runs GetProducts. If that load is still the current
 * one, the thread posts startDrawing to the UI thread, where BindList builds a row panel for each
 * product not already fully selected and stopThread clears the load state. A 65 second
 * CountDownTimer and a non-cancelable progress dialog track each load, and failures set sMessage
 * so BindList offers RetryDialog. AddProducts maps ticked rows back to products through the panel
 * ids and returns RESULT_OK.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.evmerex.beans.CheckoutProducts;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;
import com.evmerex.parsers.CheckoutProductParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import pl.alsavia.vetch.ancal.CommonActivity;

public class CheckoutProduct extends CommonActivity {
	LinearLayout ProductLayout;
	private Handler mHandler;
	private final int mDialogProgress = 1;
	private static final String METHOD_NAME = "GetProductList";
	/**
	 * Holds the "Host is unresolved" marker that GetProducts sets on the worker thread; BindList
	 * reads and clears it to choose the retry path over the list.
	 */
	private String sMessage = "";
	/**
	 * Screen width in pixels, read once in initLayout; the header labels and each row's text views
	 * take the same fractions of it so the columns line up.
	 */
	int w;
	/**
	 * Last list parsed from the server; it keeps its old value (null on the first load) when the
	 * call or parse fails. A product's index here is also the offset of its panel id.
	 */
	List<CheckoutProducts> objProductList;
	Boolean[] isChecked = {};

	Thread getServerData;
	CountDownTimer objTimer;
	ProgressDialog dataLoadProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkout_product);
		initLayout();
		ExecuteEvent();
	}

	private void initLayout() {
		SetActivityTitle(getString(R.string.title_addproduct));
		SetActivityIcon();

		w = getWindowManager().getDefaultDisplay().getWidth();

		ProductLayout = (LinearLayout) findViewById(R.id.ProductLayout);

		TextView lblCode = (TextView) findViewById(R.id.lblCode);
		TextView lblName = (TextView) findViewById(R.id.lblName);
		TextView lblQty = (TextView) findViewById(R.id.lblQty);

		// On a tablet a brand column is shown and the four columns take w/4, w/4.5, w/3 and w/7.5,
		// so w = 1280 gives 320, 284, 426 and 170 pixels. Phones get w/4, w/2 and w/8, e.g. 180,
		// 360 and 90 for w = 720. BindList repeats these exact values for every row.
		if (CommonFunctions.isTablet(getWindowManager())) {
			TextView lblBrand = (TextView) findViewById(R.id.lblBrand);
			lblBrand.setVisibility(View.VISIBLE);
			lblBrand.setLayoutParams(new LayoutParams(w/4, LayoutParams.WRAP_CONTENT));

			lblCode.setLayoutParams(new LayoutParams((int) (w/4.5), LayoutParams.WRAP_CONTENT));
			lblName.setLayoutParams(new LayoutParams(w/3, LayoutParams.WRAP_CONTENT));
			lblQty.setLayoutParams(new LayoutParams((int)(w/7.5), LayoutParams.WRAP_CONTENT));
		} else {
			lblCode.setLayoutParams(new LayoutParams(w/4, LayoutParams.WRAP_CONTENT));
			lblName.setLayoutParams(new LayoutParams(w/2, LayoutParams.WRAP_CONTENT));
			lblQty.setLayoutParams(new LayoutParams(w/8, LayoutParams.WRAP_CONTENT));
		}

		Button btnAddProduct = (Button) findViewById(R.id.btnAddProduct);
		btnAddProduct.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					AddProducts();
				} catch(Exception ex) {
					CommonFunctions.DoCatchOperation(ex);
				}
			}
		});
	}

	private void ExecuteEvent() {
		// Without a network no load is started; the retry dialog calls back here, so the check
		// repeats on every retry.
		if (checkNetworkRechability()) {
			startProductThread();
		} else {
			RetryDialog(getResources().getString(R.string.msg_connection));
		}
	}

	/**
	 * Retry loops back through ExecuteEvent and so starts a fresh load; Cancel logs the user out
	 * through CollectionList and opens LoginActivity with FLAG_ACTIVITY_CLEAR_TOP.
	 */
	private void RetryDialog(String sMsg) {
		final AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("Warning..");
		alertbox.setMessage(sMsg);

		// Set the Button1 Name and Listener
		alertbox.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface arg0, final int arg1) {
				ExecuteEvent();
			}
		});

		// set the Button2 Name and Listener
		alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface arg0, final int arg1) {
				CollectionList.DoLogout(getBaseContext());
				Intent lIntent = new Intent(getBaseContext(), LoginActivity.class);
				lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(lIntent);
			}
		});
		alertbox.show();
	}

	/**
	 * Merges ticked rows into ServiceProductActivity.objProductList. A product already there with
	 * the same InventoryID gains one unit if it is below AvailableQty, and its totals are rebuilt
	 * from the per-unit Act values: ActPrice 2.5 at Qty 2 becomes Qty 3 and SellingPrice 7.5. At
	 * the limit it is left unchanged and not added twice. Otherwise the product object itself is
	 * appended. The screen then finishes with RESULT_OK even when nothing was ticked.
	 */
	protected void AddProducts() {
		// Panels are identified by the product's index in objProductList
		for (int i=0; objProductList != null && i < objProductList.size(); i++) {
			// Rows skipped by BindList have no panel, so this null check passes over their
			// indices.
			if (ProductLayout.findViewById(2131361998+i) != null) {
				LinearLayout panel = (LinearLayout) ProductLayout.findViewById(2131361998+i);
				if (panel.findViewById(R.id.chkProduct) != null) {
					CheckBox chkProduct = (CheckBox) panel.findViewById(R.id.chkProduct);

					if (chkProduct.isChecked()) {
						boolean isAdded = false;
						for (CheckoutProducts objProduct : ServiceProductActivity.objProductList) {
							if (objProduct.InventoryID == objProductList.get(i).InventoryID) {
								if (objProduct.Qty < objProduct.AvailableQty) {
									objProduct.Qty = objProduct.Qty + 1;
									objProduct.SellingPrice = objProduct.ActPrice * objProduct.Qty;
									objProduct.PointGiven = objProduct.ActPointGiven * objProduct.Qty;
									objProduct.PointRedeem = objProduct.ActPointRedeem * objProduct.Qty;
								}

								isAdded = true;
								break;
							}
						}

						if (!isAdded)
							ServiceProductActivity.objProductList.add(objProductList.get(i));
					}
				}
			}
		}
		final Intent mIntent = new Intent();
		setResult(RESULT_OK, mIntent);
		finish();
	}

	/**
	 * Runs on the worker thread and touches no views. It posts a UTF-8 form with the logged-in
	 * user, business, device and SecurityCode fields to wsURL/GetProductList. An encoding or
	 * transport failure sets the sMessage marker and returns before objProductList is touched.
	 */
	private void GetProducts() {
		final HttpPost request = new HttpPost(CommonFunctions.wsURL + "/" + METHOD_NAME);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
		params.add(new BasicNameValuePair("BusinessID", String.valueOf(CommonFunctions.gBusinessID)));
		params.add(new BasicNameValuePair("Device", "Android"));
		params.add(new BasicNameValuePair("SecurityCode", "U2VtYXBob3JlQDA5"));

		try {
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		}

		HttpResponse httpResponse;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			httpResponse = client.execute(request);
		} catch (ClientProtocolException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		} catch (IOException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		}

		try {
			final int sCode = httpResponse.getStatusLine().getStatusCode();
			// A non-200 status sets the marker and throws into the catch below, where it is only
			// logged. A parse failure is logged without the marker, so BindList falls to the
			// not-found dialog when no list was loaded before.
			if (sCode == HttpStatus.SC_OK) {
				final CheckoutProductParser objProductParser = new CheckoutProductParser(EntityUtils.toString(httpResponse.getEntity()));
				objProductList = objProductParser.GetProductList();
			} else {
				sMessage = "Host is unresolved";
				throw new IOException("WS Call Failed-" + sCode + ": CheckoutProduct -> GetProducts()");
			}
		} catch (final Exception ex) {
			CommonFunctions.DoCatchOperation(ex);
		} finally {
			// The connection manager is shut down on every path once execute has returned,
			// failures included.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Runs on the UI thread through startDrawing.
	 */
	private void BindList() {
		if (sMessage.contains("Host is unresolved")) {
			// The marker is cleared first so a later load that succeeds is not sent back to the
			// retry path.
			sMessage = "";
			RetryDialog(getResources().getString(R.string.msg_connectivity));
		} else {
			if (objProductList != null && !objProductList.isEmpty()) {
				// Removing the old panels keeps a reload from stacking duplicate rows with
				// duplicate ids.
				ProductLayout.removeAllViews();

				for (int i = 0; i < objProductList.size(); i++) {
					// Skip products whose full available quantity is already selected
					boolean isAdd = true;
					// Selections are matched here by ProductCode, while AddProducts matches by
					// InventoryID. A product stays listed while its selected Qty is below
					// AvailableQty.
					for (int j = 0; j < ServiceProductActivity.objProductList.size(); j++) {
						if (ServiceProductActivity.objProductList.get(j).ProductCode.equals(objProductList.get(i).ProductCode)) {
							if (ServiceProductActivity.objProductList.get(j).Qty == objProductList.get(i).AvailableQty) {
								isAdd = false;
								break;
							}
						}
					}

					if (isAdd) {
						final CheckoutProducts objProduct = objProductList.get(i);

						LinearLayout panel = new LinearLayout(this);
						// The id is the fixed base plus i, the index in objProductList and not the
						// row count, so AddProducts can map a panel back to its product even when
						// earlier products were skipped.
						panel.setId(2131361998+i);

						LayoutInflater layoutInflater = LayoutInflater.from(this);
						View view = layoutInflater.inflate(R.layout.layout_product, null);
						view.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_listview));

						TextView tvBrand = null;
						if (CommonFunctions.isTablet(getWindowManager())) {
							tvBrand = (TextView) view.findViewById(R.id.tvBrand);
						}
						
						final CheckBox chkProduct = (CheckBox) view.findViewById(R.id.chkProduct);
						TextView tvProductCode = (TextView) view.findViewById(R.id.tvProductCode);
						TextView tvProductName = (TextView) view.findViewById(R.id.tvProductName);
						TextView tvProductQty = (TextView) view.findViewById(R.id.tvProductQty);

				        if (CommonFunctions.isTablet(getWindowManager())) {
				        	tvBrand.setVisibility(View.VISIBLE);
				        	tvBrand.setLayoutParams(new LayoutParams(w/4, LayoutParams.WRAP_CONTENT));

				        	tvProductCode.setLayoutParams(new LayoutParams((int) (w/4.5), LayoutParams.WRAP_CONTENT));
				        	tvProductName.setLayoutParams(new LayoutParams(w/3, LayoutParams.WRAP_CONTENT));
				        	tvProductQty.setLayoutParams(new LayoutParams((int)(w/7.5), LayoutParams.WRAP_CONTENT));

				        	tvBrand.setText(objProduct.Brand);
				        } else {
				        	tvProductCode.setLayoutParams(new LayoutParams(w/4, LayoutParams.WRAP_CONTENT));
				        	tvProductName.setLayoutParams(new LayoutParams(w/2, LayoutParams.WRAP_CONTENT));
				        	tvProductQty.setLayoutParams(new LayoutParams(w/8, LayoutParams.WRAP_CONTENT));
				        }
						tvProductCode.setText(objProduct.ProductCode);
						tvProductName.setText(objProduct.ProductName);
						tvProductQty.setText(String.valueOf(objProduct.AvailableQty));

						// Tapping anywhere on the row toggles its checkbox; AddProducts reads only
						// the checkbox state.
						view.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								chkProduct.setChecked(!chkProduct.isChecked());
							}
						});

						panel.addView(view);

						ProductLayout.addView(panel);
					}
				}
			} else {
				// For a null or empty list, the dialog's OK closes the screen with RESULT_OK and
				// leaves the shared selection unchanged.
				final AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setTitle("Warning..");
				alertbox.setMessage(getResources().getString(R.string.msg_productNotFound));
				alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface arg0, final int arg1) {
						final Intent mIntent = new Intent();
						setResult(RESULT_OK, mIntent);
						finish();
					}
				});
				alertbox.show();
			}
		}
	}

	/**
	 * Posted by the worker thread; it binds the list, and then stopThread dismisses the progress
	 * dialog and cancels the timeout.
	 */
	private Runnable startDrawing = new Runnable() {
		public void run() {
			BindList();
			stopThread();
		}
	};

	/**
	 * Synchronized with stopThread. Any earlier load is stopped first, so its thread fails the
	 * getServerData check and posts nothing. The Handler is created here, on the calling UI
	 * thread, so its posts run there.
	 */
	private synchronized void startProductThread() {
		if (getServerData != null) {
			stopThread();
		}
		
		mHandler = new Handler();
		showDialog(mDialogProgress);

		getServerData = new Thread() {
			public void run() {
				try {
					GetProducts();
					// BindList touches views, so it is posted to the UI thread and not called
					// here. A load that a retry has replaced posts nothing.
					if (getServerData == this)
						mHandler.post(startDrawing);
				} catch (Exception ex) {
					// stopThread nulls getServerData, so no bind is posted for this load.
					stopThread();
					CommonFunctions.DoCatchOperation(ex);
				}
			}
		};
		getServerData.start();
		// Runs 65000 ms with 1000 ms ticks, and the ticks are ignored. If the load is still
		// registered and the progress dialog still shows when it ends, the dialog is dismissed and
		// the retry dialog offered. The worker thread is not interrupted; a retry replaces it, so
		// its result is ignored.
		objTimer = new CountDownTimer(65000, 1000) {
			public void onTick(long millisUntilFinished) {
			}
			public void onFinish() {
				if (getServerData != null && dataLoadProgress.isShowing()) {
					dismissDialog(mDialogProgress);
					RetryDialog(getResources().getString(R.string.msg_connectivity));
				}
			}
		};
		objTimer.start();
	}

	/**
	 * Dismisses the progress dialog, cancels the timer and clears getServerData and mHandler. A
	 * second call finds getServerData null and does nothing.
	 */
	private synchronized void stopThread() {
		try {
			if (getServerData != null) {
				if (dataLoadProgress != null && dataLoadProgress.isShowing()) {
					dismissDialog(mDialogProgress);
				}

				if (objTimer != null) {
					objTimer.cancel();
					objTimer = null;
				}

				getServerData = null;
				mHandler = null;
			}
		} catch (Exception ex) {
			CommonFunctions.DoCatchOperation(ex);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		ProgressDialog dataLoadProgress;
		
		// Only mDialogProgress is handled; any other id yields null. The dialog cannot be
		// cancelled with Back, so it stays until stopThread or the timer dismisses it.
		switch (id) {
			case mDialogProgress: {
				dataLoadProgress = new ProgressDialog(this);
				dataLoadProgress.setMessage("Loading...");
				dataLoadProgress.setIndeterminate(true);
				dataLoadProgress.setCancelable(false);
				dataLoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// The dialog is kept in the field because stopThread, the timer and onDestroy decide
				// what to do from isShowing().
				this.dataLoadProgress = dataLoadProgress;
				return dataLoadProgress;
			}
			default: {
			}
		}
		
		return null;
	}
	
	/**
	 * Left empty, so no state is restored through this hook; onCreate loads the list again from
	 * the server.
	 */
	@Override
	protected void restoreStateFromFreeze() {
	}
	
	public void onStart() {
		super.onStart();
	}

	public void onResume() {
		super.onResume();		
	}

	public void onStop() {
		super.onStop();
	}

	public void onDestroy() {
		// A showing progress dialog means a load is in flight. Stopping it as the screen closes
		// cancels its timer so no retry dialog appears after the screen is gone; a load left behind
		// by a stop still binds for the return.
		if (dataLoadProgress != null && dataLoadProgress.isShowing()) {
			stopThread();
		}
		super.onDestroy();
	}
}
