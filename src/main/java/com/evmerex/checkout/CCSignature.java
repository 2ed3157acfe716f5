/*
 * Shows the card amount with a chosen tip, takes the customer's signature on a drawing pad and
 * sends the checkout from a worker thread. The summary and card details arrive as serializable
 * extras. The tip buttons and the tip dialog only change dTip and redraw the total. Proceed sends
 * CCAmt plus dTip together with the signature, read from SignatureView's bitmap copy and encoded
 * as Base64 PNG text. The reply is handled back on the UI thread through a Handler made there.
 */
package com.evmerex.checkout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmerex.beans.CheckoutCreditCard;
import com.evmerex.beans.CheckoutSummary;
import com.evmerex.common.CommonFunctions;
import com.evmerex.login.R;

import java.io.ByteArrayOutputStream;

import pl.alsavia.vetch.ancal.CommonActivity;

/**
 * The customer adds a tip to the card charge and signs; Proceed then checks the customer out with
 * the signature. RESULT_OK tells the caller that the checkout is saved.
 */
public class CCSignature extends CommonActivity
{
	private CheckoutSummary objSummary;
	private CheckoutCreditCard objCC;
	/**
	 * Tip added on top of the summary's card amount; each pick replaces the earlier one rather
	 * than adding to it.
	 */
	private double dTip = 0;
	private TextView tvTotal;
	private SignatureView signView;
	/**
	 * Reply of the checkout call, written by the worker thread and read in the posted Runnable.
	 */
	private String sMessage = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkout_signature);
		SetActivityTitle(getString(R.string.title_signature));
		SetActivityIcon();
		Bundle extras = getIntent().getExtras();
		objSummary = (CheckoutSummary) extras.getSerializable("CheckoutSummary");
		objCC = (CheckoutCreditCard) extras.getSerializable("CheckoutCC");
		tvTotal = (TextView) findViewById(R.id.tvTotal);
		signView = new SignatureView(this);
		((LinearLayout) findViewById(R.id.signLayout)).addView(signView,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		ShowTotal();

		int[] tipButtons = { R.id.b5perc, R.id.b10perc, R.id.b15perc, R.id.b20perc, R.id.b25perc, R.id.b30perc };
		for (int i = 0; i < tipButtons.length; i++)
		{
			// The button's position picks the percentage (5, 10, 15, 20, 25 and 30), so the id
			// array must stay in that order.
			final int iPercent = (i + 1) * 5;
			findViewById(tipButtons[i]).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Rounds to cents: CCAmt 33.33 at 15 percent gives 499.95, which rounds to
					// 500, so the tip is 5.00.
					dTip = Math.round(objSummary.CCAmt * iPercent) / 100.0;
					ShowTotal();
				}
			});
		}
		findViewById(R.id.bOtherperc).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				final EditText txtTip = new EditText(CCSignature.this);
				txtTip.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				AlertDialog.Builder alertbox = new AlertDialog.Builder(CCSignature.this);
				alertbox.setTitle("Tip");
				alertbox.setView(txtTip);
				alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// A typed tip is taken as entered, with no rounding; text that is not a
						// number gives 0.
						dTip = CommonFunctions.HasDoubleValue(txtTip.getText()) ? Double.parseDouble(txtTip.getText().toString()) : 0;
						ShowTotal();
					}
				});
				alertbox.setNegativeButton("Cancel", null);
				alertbox.show();
			}
		});
		findViewById(R.id.btnErase).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				signView.Clear();
			}
		});
		findViewById(R.id.btnProceed).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (signView.IsEmpty())
					MessageDialog("Please sign to proceed.");
				else
					startCheckoutThread();
			}
		});
	}

	@Override
	protected void restoreStateFromFreeze()
	{
	}

	private void ShowTotal()
	{
		// Card amount plus tip to two places after the gCurrency prefix, so CCAmt 40 with a 6.00
		// tip shows 46.00.
		tvTotal.setText(CommonFunctions.gCurrency + String.format("%.2f", objSummary.CCAmt + dTip));
	}

	/** The tip goes on the card; the checkout is sent with the signature as a PNG image. */
	private void startCheckoutThread()
	{
		final Handler handler = new Handler();
		final CheckoutActivity objCheckout = new CheckoutActivity();
		objCheckout.objCard = objCC;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The bitmap holds the strokes as of the last draw, on a white background; PNG is
		// lossless, so the quality value of 100 has no effect.
		signView.bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		final String sSign = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
		final String sSignName = "Sign_" + CommonFunctions.gBusinessID + "_" + System.currentTimeMillis() + ".png";
		// Proceed stays disabled until the reply arrives, so one signature is not sent twice; it
		// is enabled again whatever the result.
		findViewById(R.id.btnProceed).setEnabled(false);
		new Thread()
		{
			public void run()
			{
				// The tip is added to both the summary's tip and the card amount, and the card
				// amount is rounded to cents.
				sMessage = objCheckout.DoCheckout(objSummary.ServiceTotal, objSummary.ProductTotal, objSummary.GCTotal,
						objSummary.Discount, objSummary.Tax, objSummary.Tip + dTip, objSummary.CashAmt, objSummary.CheckAmt,
						objSummary.GiftAmt, Math.round((objSummary.CCAmt + dTip) * 100) / 100.0, objSummary.IsSendEmail, objSummary.SwipeData, sSign,
						sSignName);
				handler.post(new Runnable()
				{
					public void run()
					{
						findViewById(R.id.btnProceed).setEnabled(true);
						// Any reply starting with "true" counts as saved; anything else is shown
						// to the user.
						if (sMessage.startsWith("true"))
						{
							setResult(RESULT_OK);
							finish();
						}
						else
							MessageDialog(sMessage.contains("Host is unresolved")
									? getString(R.string.msg_connectivity) : sMessage);
					}
				});
			}
		}.start();
	}

	/** The pad the customer signs on with a finger. */
	private static class SignatureView extends View
	{
		private final Paint paint = new Paint();
		private final Path path = new Path();
		Bitmap bitmap;

		SignatureView(Context context)
		{
			super(context);
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			setBackgroundColor(Color.WHITE);
		}

		boolean IsEmpty()
		{
			return path.isEmpty();
		}

		void Clear()
		{
			path.reset();
			invalidate();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			// A fresh bitmap is made for each size; Math.max keeps it at least 1 by 1, because
			// createBitmap rejects a zero width or height.
			bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			canvas.drawPath(path, paint);
			if (bitmap != null)
			{
				// The bitmap is wiped and redrawn from the whole path on every draw, so after
				// Clear it is blank as well.
				bitmap.eraseColor(Color.WHITE);
				new Canvas(bitmap).drawPath(path, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// A finger down starts a new stroke; every other action, whether a move or a lift,
			// extends it with a straight line to the touch point.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				path.moveTo(event.getX(), event.getY());
			else
				path.lineTo(event.getX(), event.getY());
			invalidate();
			// Returning true takes the event, which is needed to receive the moves and the lift
			// that follow the first touch.
			return true;
		}
	}
}
