/*
 * Runs the point-of-sale checkout screen. It loads a chosen customer's services and product lines,
 * then totals charges, discount, tax and tip against the split between cash, check, gift
 * certificate and card. The finished sale is posted as form fields to the SaveCustomerCheckout web
 * method. Sale state lives partly in view fields and partly in static lists (objCustomer,
 * objPoints, objGCRedeemList and ServiceProductActivity's product and gift lists), which other
 * screens fill and ClearControls and SetDefaults replace. Only one network request runs at a time,
 * held in getServerData and guarded by a progress dialog and a countdown timer that offers a retry
 * when it expires; results return to the UI through Runnables posted on mHandler, and stopThread
 * tears all of this down. Card payments either go to a card entry or signature screen, or, on a
 * card-present account, through a magnetic stripe reader whose callbacks store the swipe, check it
 * and start the same checkout path.
 */
package com.evmerex.checkout;

import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmerex.beans.CheckoutCreditCard;
import com.evmerex.beans.CheckoutCustomers;
import com.evmerex.beans.CheckoutGC;
import com.evmerex.beans.CheckoutGCRedeem;
import com.evmerex.beans.CheckoutProducts;
import com.evmerex.beans.CheckoutSummary;
import com.evmerex.beans.CheckoutUsedPoints;
import com.evmerex.common.CardTypeDialog;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.customer.CustomerListActivity;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

import pl.alsavia.vetch.ancal.AnCal;
import pl.alsavia.vetch.ancal.CommonActivity;

/**
 * Implements the reader's message interface, so the reader calls back into this activity for
 * connect, swipe, card data, timeout and failure events. The deprecation suppression covers the
 * managed-dialog and drawable calls used throughout.
 */
@SuppressWarnings("deprecation")
public class CheckoutActivity extends CommonActivity implements uniMagReaderMsg 
{
	/**
	 * Web method name that DoCheckout appends to CommonFunctions.wsURL; GetActualAppointmentID
	 * uses its own local name.
	 */
	private static final String METHOD_NAME = "SaveCustomerCheckout";
	/**
	 * Rows for the selected customer. Index 0 supplies CustomerID, name, photo and balance, and
	 * DoCheckout bills every row whose AppointmentID is above zero as a service. The list is
	 * static, so it outlives this activity and other screens can use it; ManageUsedPoints reorders
	 * it.
	 */
	public static List<CheckoutCustomers> objCustomer = new ArrayList<CheckoutCustomers>();
	/**
	 * One entry per service or product that could be paid with points. ManageUsedPoints rebuilds
	 * it sorted with the most points first, and SetDefaults replaces it with an empty list.
	 */
	public static List<CheckoutUsedPoints> objPoints = new ArrayList<CheckoutUsedPoints>();
	/**
	 * Gift certificates chosen on the redeem screen. CalculateGCRedeem sums their amounts into the
	 * gift field, and DoCheckout sends them as the GCRedeemXml block.
	 */
	public static List<CheckoutGCRedeem> objGCRedeemList = new ArrayList<CheckoutGCRedeem>();
	/**
	 * Checkout date as text in wsDateFormatter form. initLayout fills it only when it is empty, so
	 * a value already set is kept until SetDefaults stamps the current time.
	 */
	public static String sCheckoutDate = "";
	/**
	 * Compared with the first row's AppointmentID in initLayout, and sent as both AppointmentID
	 * and RuleID by GetActualAppointmentID.
	 */
	public static long lRuleID = 0;
	/**
	 * Total points spent by the greedy pass in ManageUsedPoints. It is reset to zero whenever the
	 * layout is built or defaults are restored.
	 */
	public static int iUsedPoints = 0;
	/**
	 * Screen the user came from. After a successful checkout, doAction returns to the calendar or
	 * the customer list for those origins and otherwise shows a success box; Clear resets it to
	 * fromCheckout.
	 */
	public static short dataFrom = CommonFunctions.NavigationFrom.fromCheckout;
	/**
	 * Keeps the send-email checkbox state across instances of this screen: the checkbox listener
	 * writes it and initLayout restores it.
	 */
	public static boolean isCheckoutEmailChecked = true;
	
	/**
	 * Codes passed to ExecuteEvent and carried by RetryDialog, so that Retry repeats exactly the
	 * action that failed.
	 */
	private class Events
	{
		static final int checkoutButtonEvent = 1;
		static final int customerButtonEvent = 2;
		static final int actualAppEvent = 3;
	}
	
	/**
	 * Id of the managed progress dialog; onCreateDialog builds dataLoadProgress the first time
	 * showDialog is called with it.
	 */
	private final int mDialogProgress = 1;	
	/**
	 * The single background request in flight. Each start*Thread method stops the previous request
	 * first, and stopThread sets this to null.
	 */
	Thread getServerData;	
	ProgressDialog dataLoadProgress;	
	/**
	 * Created fresh by each start*Thread call on the UI thread, so the Runnables the worker posts
	 * run there; stopThread sets it to null.
	 */
	private Handler mHandler;
	/**
	 * This and the next two timers guard the checkout, actual-appointment and customer loads in
	 * that order. Each offers a retry if its request is still pending when it expires, and
	 * stopThread cancels all three.
	 */
	CountDownTimer objTimer;
	CountDownTimer objTimerApp;
	CountDownTimer objTimerCust;
	
	ImageView imgCustomer;
	/**
	 * Computed summary labels: DoCalculation writes amount due, amount paid and change as
	 * two-decimal text, and other handlers parse that text back into numbers.
	 */
	TextView tvCustomerName,lblTax,txtAmtDue,txtAmtPaid,txtChangeDue,lblCerti;
	/**
	 * Amount inputs parsed by DoCalculation and the checkout paths. Empty or non-numeric text
	 * counts as zero because every read is guarded by HasDoubleValue. txtTemp only ever receives
	 * focus, to pull focus off the amount fields.
	 */
	EditText txtServiceCharge,txtProductCharge,txtGCCharge,txtDiscount,txtTax,txtTip,txtCashAmt,txtCheckAmt,txtGift,txtCCAmt,txtTemp;
	CheckBox chkSendEmail;
	Button btnCardType;
	/**
	 * Card details returned by the card entry screen, or null for sales paid without them; when it
	 * is null, DoCheckout sends blank card fields.
	 */
	public CheckoutCreditCard objCard=null;
	
	/**
	 * Result text shared between worker threads and UI callbacks. Text starting with "true", or
	 * empty text, means success. Text containing "Host is unresolved" leads to a retry dialog, and
	 * any other text is shown as a warning.
	 */
	String sMessage="";
	
	//for uniMagReader
	Button btnSwipeCard;
    RelativeLayout rlSwipeCard;
    TextView tvStatus;
	/**
	 * Created only for card-present merchant accounts and null otherwise, which every reader call
	 * checks.
	 */
	private uniMagReader myUniMagReader = null;
	/**
	 * Message text for the reader dialogs. Callbacks set it before posting the Runnable that shows
	 * it, because those Runnables read this field rather than take an argument.
	 */
	private String _strMsg = null;
	/**
	 * Last swipe as text. When it is set, ValidateCheckout skips the card-type prompt, and a
	 * card-present checkout goes to the signature screen carrying it.
	 */
	String _strMSRData = null;
	byte[] _MSRData = null;
	
	//constant variables
	private final int CHECKOUT_CUST = 1;
    private final int CHECKOUT_SERVICE = 2;
    private final int CHECKOUT_CC = 3;
    private final int CHECKOUT_GCREDEEM = 4;
    private final int CHECKOUT_SIGN = 5;
    
    /**
     * Creates the reader before the layout is bound. It then copies the reader configuration asset
     * to external storage if absent, and shows the swipe panel only when the reader reports a
     * manufacturer string. Any failure here, including in the copy, goes to DoCatchOperation and
     * the screen stays up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout_main);
        
        try
        {
        	if(CommonFunctions.gMerchantAccount==CommonFunctions.MerchantAccount.CommonMerchantAccountCardPresent)
        	{
	        	InitializeReader();
        	}
        	
        	// init layout
        	initLayout();
        	
        	// Both swipe controls start hidden. The panel is revealed below, and doUpdateTV shows
        	// the button once the reader connects.
        	rlSwipeCard.setVisibility(View.GONE);
    		btnSwipeCard.setVisibility(View.GONE);
    		
        	if(myUniMagReader!=null && CommonFunctions.gMerchantAccount==CommonFunctions.MerchantAccount.CommonMerchantAccountCardPresent)
        	{
				// The configuration is also placed on external storage once, copied from assets
				// only when no file is there yet.
				File file = new File(Environment.getExternalStorageDirectory() + "/IDT_uniMagCfg.xml");
				if(!file.exists())
				{
					FileOutputStream fos = new FileOutputStream(file);
					InputStream is = getAssets().open("IDT_uniMagCfg.xml");
					// Copies one byte at a time until read returns -1 at end of stream.
					for(int c = is.read(); c != -1; c = is.read())
						fos.write(c);
					fos.flush();
					fos.close();
					is.close();
				}
				
				String strManufacture = myUniMagReader.getInfoManufacture();
				// A non-empty manufacturer string from the reader is the cue to show the swipe
				// panel.
				if(CommonFunctions.HasValue(strManufacture))
				{
					rlSwipeCard.setVisibility(View.VISIBLE);
				}
				
			}
        }
		catch(Exception ex)
		{
			CommonFunctions.DoCatchOperation(ex);
		}
    }
    
    /**
     * Binds the views, wires every listener and, if a customer is already present, starts loading
     * that customer's data. It must run after setContentView, since every findViewById here
     * depends on that layout.
     */
    private void initLayout()
    {
    	SetActivityTitle(getString(R.string.title_checkout));
    	SetActivityIcon();
    	// Per-sale state is reset each time the screen is built: percentage discounts off, no
    	// points used and no card details.
    	ServiceProductActivity.IsDiscPerc = false;
    	iUsedPoints = 0;
        objCard = null;
        if(!CommonFunctions.HasValue(sCheckoutDate))
        {
        	sCheckoutDate = CommonFunctions.convertDateToString(CommonFunctions.wsDateFormatter, new Date());
        }
    	
    	//for uniMagReader
        rlSwipeCard = (RelativeLayout)findViewById(R.id.rlSwipeCard);
        tvStatus = (TextView)findViewById(R.id.tvStatus);
        btnSwipeCard = (Button)findViewById(R.id.btnSwipeCard);
        
    	txtServiceCharge = (EditText)findViewById(R.id.txtServiceCharge);
    	txtProductCharge = (EditText)findViewById(R.id.txtProductCharge);
    	txtGCCharge = (EditText)findViewById(R.id.txtGCCharge);
    	txtDiscount = (EditText)findViewById(R.id.txtDiscount);
    	lblTax = (TextView)findViewById(R.id.lblTax);
    	txtTax = (EditText)findViewById(R.id.txtTax);
    	txtTip = (EditText)findViewById(R.id.txtTip);
    	txtAmtDue = (TextView)findViewById(R.id.txtAmtDue);
    	txtCashAmt = (EditText)findViewById(R.id.txtCashAmt);
    	txtCheckAmt = (EditText)findViewById(R.id.txtCheckAmt);
    	txtGift = (EditText)findViewById(R.id.txtGift);
    	txtCCAmt = (EditText)findViewById(R.id.txtCCAmt);
    	txtAmtPaid = (TextView)findViewById(R.id.txtAmtPaid);
    	txtChangeDue = (TextView)findViewById(R.id.txtChangeDue);
    	lblCerti = (TextView)findViewById(R.id.lblCerti);
    	btnCardType = (Button)findViewById(R.id.btnCardType);
    	chkSendEmail = (CheckBox)findViewById(R.id.chkSendEmail);
    	txtTemp = (EditText)findViewById(R.id.txtTemp);
    	
    	SetCurrency();
    	// Tip stays disabled until FillData finds a customer with a service or product.
    	txtTip.setEnabled(false);
    	
    	//for uniMagReader
        tvStatus.setText("UniMag is disconnected.");
        btnSwipeCard.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				if(myUniMagReader!=null)
				{
					myUniMagReader.startSwipeCard();
				}
			}
		});
        
        chkSendEmail.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				CheckoutActivity.isCheckoutEmailChecked = chkSendEmail.isChecked();
			}
		});
        
        chkSendEmail.setChecked(CheckoutActivity.isCheckoutEmailChecked);
		SpannableString content = new SpannableString("Gift Certificate");
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		lblCerti.setText(content);
		// Appends the business tax rate to the label; a rate of 8.25 adds "(8.25%)".
		lblTax.append("(" + String.format("%.2f", CommonFunctions.gBusinessTax) + "%)");
    	
    	imgCustomer = (ImageView)findViewById(R.id.imgCustomer);    	
    	tvCustomerName = (TextView)findViewById(R.id.tvCustomerName);
    	
    	// objCustomer is static, so it can already hold a customer when the screen is built. A
    	// nonzero AppointmentID that differs from lRuleID loads that customer directly; otherwise
    	// the actual appointment is requested first and the customer load follows.
    	if(objCustomer.size() > 0 && objCustomer.get(0).CustomerID > 0)
    	{
    		if(objCustomer.get(0).AppointmentID != 0  && objCustomer.get(0).AppointmentID != lRuleID)
    		{
    			ExecuteEvent(Events.customerButtonEvent);
    		}
    		else
    		{
    			ExecuteEvent(Events.actualAppEvent);
    		}
    	}
    	else
    	{
    		// Phones get an extra line break between the prompt and the points line, tablets only
    		// one.
    		tvCustomerName.setText(Html.fromHtml("Select Customer<br>" +
        			(CommonFunctions.isTablet(getWindowManager()) ? "" : "<br>")
    	    		+"Total Points: 0"));
    	}
    	
    	RelativeLayout cc_customerLayout = (RelativeLayout)findViewById(R.id.cc_customerLayout);
    	cc_customerLayout.setClickable(true);
    	cc_customerLayout.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View arg0) 
			{
				// Tells the list it was opened from checkout. On RESULT_OK with a customer in
				// objCustomer, onActivityResult triggers the customer load.
				CustomerListActivity.dataFrom = CommonFunctions.NavigationFrom.fromCheckout;
				Intent custScreen = new Intent(getBaseContext(), CustomerListActivity.class);
	        	startActivityForResult(custScreen, CHECKOUT_CUST);
			}
		});

    	Button btnServiceProduct = (Button)findViewById(R.id.btnServiceProduct);
        btnServiceProduct.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// Services and products can be picked only after a customer is chosen.
            	if(objCustomer.size() > 0 && objCustomer.get(0).CustomerID > 0)
                {
	            	Intent serviceScreen = new Intent(getBaseContext(), ServiceProductActivity.class);
	            	startActivityForResult(serviceScreen, CHECKOUT_SERVICE);
                }
                else
                {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());                    
					alertbox.setTitle("Warning..");
					alertbox.setMessage(getResources().getString(R.string.msg_customer));                    	                   
					alertbox.setNeutralButton("OK", null);
					alertbox.show();
                }
            }
       });
        
        lblCerti.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// Moving focus to the card field and then to the check field makes whichever
            	// amount field had focus lose it. Its focus listener then recalculates before the
            	// amounts below are read.
            	txtCCAmt.requestFocus();
            	txtCheckAmt.requestFocus();
            	
            	if(objCustomer.size() > 0 && objCustomer.get(0).CustomerID > 0)
            	{
            		// Redeeming needs a nonzero amount due; the field holds DoCalculation's
            		// two-decimal text.
            		if(Double.parseDouble(txtAmtDue.getText().toString()) == 0)
            		{
	            		AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());                    
	        			alertbox.setTitle("Warning..");
	        			alertbox.setMessage(getResources().getString(R.string.msg_ValidAmountDue));                    	                   
	        			alertbox.setNeutralButton("OK", null);
	        			alertbox.show();
            		}
            		else
            		{
            			double dGiftAmt = 0;
            			if(CommonFunctions.HasDoubleValue(txtGift.getText().toString()))
            			{
            				dGiftAmt = Double.parseDouble(txtGift.getText().toString());
            			}
	            		// Amount still owed with any gift amount already entered added back, since
	            		// the redeem screen's result replaces the gift field. Example: due 80,
	            		// cash 20 and gift 10 give change -50, so (-50 - 10) * -1 = 60 is offered.
	            		double dAmt = (Double.parseDouble(txtChangeDue.getText().toString()) - dGiftAmt) * -1;
	        			
            			Bundle bundle = new Bundle();
                    	// An overpaid sale passes 0 instead of a negative amount.
                    	bundle.putDouble("AmtDue", (dAmt > 0 ? dAmt : 0));
                    	
                    	Intent intent = new Intent(getBaseContext(), GCRedeem.class);
                    	intent.putExtras(bundle);
                    	startActivityForResult(intent, CHECKOUT_GCREDEEM);
            		}
            	}
            	else
            	{
            		AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());                    
        			alertbox.setTitle("Warning..");
        			alertbox.setMessage(getResources().getString(R.string.msg_customer));                    	                   
        			alertbox.setNeutralButton("OK", null);
        			alertbox.show();
            	}
            }
       });
        
        
        btnCardType.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	new CardTypeDialog(v.getContext(), btnCardType);
            }
        });
       
        Button btnClear = (Button)findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// Clear resets the navigation origin, empties the amounts and the shared per-sale
            	// lists, then drops the customer.
            	dataFrom = CommonFunctions.NavigationFrom.fromCheckout;
            	ClearControls();
            	SetDefaults();
            }
        });
        
        Button btnCheckout = (Button)findViewById(R.id.btnCheckout);
        btnCheckout.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	ExecuteEvent(Events.checkoutButtonEvent);
            }

       });
        
        // Each amount field recalculates totals when it loses focus or when Done is pressed;
        // returning false keeps the editor's default action.
        txtTip.setOnFocusChangeListener(new View.OnFocusChangeListener() 
        {
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(!hasFocus)
				{
					DoCalculation();
				}
			}
        });	
        
        txtTip.setOnEditorActionListener(new EditText.OnEditorActionListener(){
	        @Override
	        public boolean onEditorAction(TextView v, int a, KeyEvent k){
	            if(a==EditorInfo.IME_ACTION_DONE){
	            	DoCalculation();
	            }

	            return false;
	        }
	    });
	 	   
        txtCashAmt.setOnFocusChangeListener(new View.OnFocusChangeListener() 
        {
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(!hasFocus)
				{
					DoCalculation();
				}
			}
        });	
        
        txtCashAmt.setOnEditorActionListener(new EditText.OnEditorActionListener(){
	        @Override
	        public boolean onEditorAction(TextView v, int a, KeyEvent k){
	            if(a==EditorInfo.IME_ACTION_DONE){
	            	DoCalculation();
	            }
	            return false;
	        }
	    });
	 	   
        txtCheckAmt.setOnFocusChangeListener(new View.OnFocusChangeListener() 
        {
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(!hasFocus)
				{
					DoCalculation();
				}
			}
        });	
        
        txtCheckAmt.setOnEditorActionListener(new EditText.OnEditorActionListener(){
	        @Override
	        public boolean onEditorAction(TextView v, int a, KeyEvent k){
	            if(a==EditorInfo.IME_ACTION_DONE){
	            	DoCalculation();
	            }
	            return false;
	        }
	    });
	 	    
        txtGift.setOnFocusChangeListener(new View.OnFocusChangeListener() 
        {
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(!hasFocus)
				{
					DoCalculation();
				}
			}
        });	
        
        txtGift.setOnEditorActionListener(new EditText.OnEditorActionListener(){
	        @Override
	        public boolean onEditorAction(TextView v, int a, KeyEvent k){
	            if(a==EditorInfo.IME_ACTION_DONE){
	            	DoCalculation();
	            }
	            return false;
	        }
	    });
	 	   
        txtCCAmt.setOnFocusChangeListener(new View.OnFocusChangeListener() 
        {
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(!hasFocus)
				{
					DoCalculation();
				}
				
				// The card-type button follows the card amount on every focus change: it is
				// enabled with the silver background only when the amount is above zero.
				double dCCAmt = 0;
            	if(CommonFunctions.HasDoubleValue(txtCCAmt.getText().toString()))
            	{
            		dCCAmt = Double.parseDouble(txtCCAmt.getText().toString());
            	}
            	
	            btnCardType.setEnabled((dCCAmt > 0 ? true : false));
	            btnCardType.setBackgroundDrawable(getResources().getDrawable((dCCAmt > 0 ? R.drawable.silver_button : R.drawable.disable_button)));
			}
        });	
        
        txtCCAmt.setOnEditorActionListener(new EditText.OnEditorActionListener(){
	        @Override
	        public boolean onEditorAction(TextView v, int a, KeyEvent k){
	            // Done, Next or a hardware Enter (IME_NULL) on the card amount opens the card type
	            // picker when the amount is positive. A zero amount clears the chosen type and
	            // resets the button label.
	            if(a == EditorInfo.IME_ACTION_DONE || a == EditorInfo.IME_ACTION_NEXT || a == EditorInfo.IME_NULL){
	            	DoCalculation();
	            	
	            	double dCCAmt = 0;
	            	if(CommonFunctions.HasDoubleValue(txtCCAmt.getText().toString()))
	            	{
	            		dCCAmt = Double.parseDouble(txtCCAmt.getText().toString());
	            	}
	            	
	            	if(dCCAmt > 0)
	            	{
	            		new CardTypeDialog(v.getContext(), btnCardType);
	            	}
	            	else
	            	{
	            		CardTypeDialog.sCardType = "";
	            		btnCardType.setText("Card Type");
	            	}
	            }
	            return false;
	        }
	    });
        
        // Refreshes the card-type button on every key event; returning false leaves the key for
        // the field to handle.
        txtCCAmt.setOnKeyListener(new View.OnKeyListener() 
        {
            public boolean onKey(View v, int keyCode, KeyEvent event) 
            {
            	double dCCAmt = 0;
            	if(CommonFunctions.HasDoubleValue(txtCCAmt.getText().toString()))
            	{
            		dCCAmt = Double.parseDouble(txtCCAmt.getText().toString());
            	}
            	
	            btnCardType.setEnabled((dCCAmt > 0 ? true : false));
	            btnCardType.setBackgroundDrawable(getResources().getDrawable((dCCAmt > 0 ? R.drawable.silver_button : R.drawable.disable_button)));
            	
                return false;
            }
       });
    }
    
    /**
     * Puts the business currency symbol next to each amount field.
     */
    private void SetCurrency()
    {
        TextView tvService$ = (TextView) findViewById(R.id.tvService$);
        TextView tvProduct$ = (TextView) findViewById(R.id.tvProduct$);
        TextView tvGC$ = (TextView) findViewById(R.id.tvGC$);
        TextView tvDisc$ = (TextView) findViewById(R.id.tvDisc$);
        TextView tvTax$ = (TextView) findViewById(R.id.tvTax$);
        TextView tvTip$ = (TextView) findViewById(R.id.tvTip$);
        TextView tvCash$ = (TextView) findViewById(R.id.tvCash$);
        TextView tvCheck$ = (TextView) findViewById(R.id.tvCheck$);
        TextView tvGift$ = (TextView) findViewById(R.id.tvGift$);
        TextView tvCC$ = (TextView) findViewById(R.id.tvCC$);
        
        tvService$.setText(CommonFunctions.gCurrency);
        tvProduct$.setText(CommonFunctions.gCurrency);
        tvGC$.setText(CommonFunctions.gCurrency);
        tvDisc$.setText(CommonFunctions.gCurrency);
        tvTax$.setText(CommonFunctions.gCurrency);
        tvTip$.setText(CommonFunctions.gCurrency);
        tvCash$.setText(CommonFunctions.gCurrency);
        tvCheck$.setText(CommonFunctions.gCurrency);
        tvGift$.setText(CommonFunctions.gCurrency);
        tvCC$.setText(CommonFunctions.gCurrency);
    }
    
    /**
     * Single entry point for network actions. The event runs only when checkNetworkRechability
     * reports a connection; otherwise RetryDialog carries the same event so Retry tries again.
     * customerButtonEvent clears the sale before loading, because the loaded customer's services
     * replace what was there.
     */
    private void ExecuteEvent(final int iEvent)
    {
    	if (checkNetworkRechability())
        {
    		switch (iEvent)
    		{
    			case Events.checkoutButtonEvent:
    				ValidateCheckout();
    				break;
    			case Events.customerButtonEvent:
    				ClearControls();
    				startCustomerThread(objCustomer.get(0).CustomerID);
    				break;
    			case Events.actualAppEvent:
    				startActualAppThread();
    				break;
    		}
        }
        else
        {
            RetryDialog(getResources().getString(R.string.msg_connection), iEvent);
        }
    }    
    
    /**
     * Retry re-enters ExecuteEvent with the failed event. Cancel does not simply close the box: it
     * logs out and returns to login with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void RetryDialog(String sMsg, final int iEvent)
    {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);                    
		alertbox.setTitle("Warning..");
		alertbox.setMessage(sMsg);                    	                   
		alertbox.setPositiveButton("Retry", new DialogInterface.OnClickListener() 
		{                            	                    
        	public void onClick(DialogInterface arg0, int arg1) 
        	{
        		ExecuteEvent(iEvent);
        	}
		});
		
		alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{ 
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				CollectionList.DoLogout(getBaseContext());
				
				Intent lIntent = new Intent(getBaseContext(), LoginActivity.class);
				lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(lIntent); 
			}
		});
		
		alertbox.show();
    }
    
    /**
     * Runs the checks in order and stops at the first failure: a customer is chosen; there is at
     * least one service, product or gift certificate; a card type is set when card money is
     * entered without a swipe; and payment covers the amount due. A passing sale goes to a card
     * screen when card money is due and a merchant account exists, otherwise straight to
     * startCheckoutThread.
     */
    private void ValidateCheckout()
    {
    	//check the customer is set or not
    	if(objCustomer.size() > 0 && objCustomer.get(0).CustomerID > 0)
    	{
    		//check the service/product/gc is set or not
			    if((objCustomer.size() > 0 && objCustomer.get(0).ServiceID > 0)
			    		|| ServiceProductActivity.objProductList.size() > 0 || ServiceProductActivity.objGCList.size() > 0)
			    {
					// Pulls focus off the amount fields so their focus listeners recalculate
					// before the values are read.
					txtTemp.requestFocus();
					
					double dCCAmt = 0;
	            	if(CommonFunctions.HasDoubleValue(txtCCAmt.getText().toString()))
	            	{
	            		dCCAmt = Double.parseDouble(txtCCAmt.getText().toString());
	            	}
	            	
				//check card type is set if credit card amount is greater than 0
				if(!CommonFunctions.HasValue(_strMSRData) && dCCAmt > 0 && CardTypeDialog.sCardType.equals(""))
				{
					AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
	    			alertbox.setTitle("Warning..");
	    			alertbox.setMessage(getResources().getString(R.string.msg_cardType));                    	                   
	    			alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() 
	    			{
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) 
	    				{
	    					new CardTypeDialog(CheckoutActivity.this, btnCardType);
	    				}
					});
	    			alertbox.show();
				}
				else
				{
				    	double dServiceTotal = 0,dProductTotal = 0,dGCTotal = 0,dDisc = 0,dTax = 0,dTip = 0,dCashAmt = 0,
				    		dCheckAmt = 0,dGiftAmt = 0;
			    	    if(CommonFunctions.HasDoubleValue(txtServiceCharge.getText().toString()))
						{
			    	    	dServiceTotal = Double.parseDouble(txtServiceCharge.getText().toString());
						}
			    	    if(CommonFunctions.HasDoubleValue(txtProductCharge.getText().toString()))
			    	    {
			    	    	dProductTotal = Double.parseDouble(txtProductCharge.getText().toString());
			    	    }
			    	    if(CommonFunctions.HasDoubleValue(txtGCCharge.getText().toString()))
			    	    {
			    	    	dGCTotal = Double.parseDouble(txtGCCharge.getText().toString());
			    	    }
			    	    if(CommonFunctions.HasDoubleValue(txtDiscount.getText().toString()))
			    	    {
			    	    	dDisc = Double.parseDouble(txtDiscount.getText().toString());
			    	    }
			    	    if(CommonFunctions.HasDoubleValue(txtTax.getText().toString()))
			    	    {
			    	    	dTax = Double.parseDouble(txtTax.getText().toString());
			    	    }
			    	    if(CommonFunctions.HasDoubleValue(txtTip.getText().toString()))
			    	    {
			    	    	dTip = Double.parseDouble(txtTip.getText().toString());
			    	    }
			    	    if(CommonFunctions.HasDoubleValue(txtCashAmt.getText().toString()))
			    	    {
			    	    	dCashAmt = Double.parseDouble(txtCashAmt.getText().toString());
			    	    }
			    	    if(CommonFunctions.HasDoubleValue(txtCheckAmt.getText().toString()))
			    	    {
			    	    	dCheckAmt = Double.parseDouble(txtCheckAmt.getText().toString());
			    	    }
			    	    if(CommonFunctions.HasDoubleValue(txtGift.getText().toString()))
			    	    {
			    	    	dGiftAmt = Double.parseDouble(txtGift.getText().toString());
			    	    }
			    	    
					    // Same formula as DoCalculation, recomputed from the fields. Example:
					    // service 40 + product 20 + gift certificates 0 - discount 4 + tax 2.88 +
					    // tip 5 = 63.88.
					    double dAmtdue = dServiceTotal + dProductTotal + dGCTotal - dDisc + dTax + dTip;
					    	    	
				    	// Underpayment blocks checkout. Exact payment or overpayment passes, and
				    	// the excess is change.
				    	if((dCashAmt + dCheckAmt + dGiftAmt + dCCAmt - dAmtdue) < 0)
					    {
		    				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		        			alertbox.setTitle("Warning..");
		        			alertbox.setMessage("Customer need to pay at least " + CommonFunctions.gCurrency + String.format("%.2f", dAmtdue));                    	                   
		        			alertbox.setNeutralButton("OK", null);
		        			alertbox.show();
						}
				    	else
				    	{
					    	// Card money on an account with no merchant account skips the card
					    	// screens and is sent as a plain amount with objCard null.
					    	if(dCCAmt > 0 && CommonFunctions.gMerchantAccount != CommonFunctions.MerchantAccount.NoMerchantAccount)
					    	{
								Bundle bundle = new Bundle();
								// Everything the card screen needs travels in the bundle;
								// CheckoutSummary holds the parsed totals, the send-email flag and
								// the swipe text.
								bundle.putSerializable("CardInfo", objCard);							
								bundle.putSerializable("CustomerCC", objCustomer.get(0));
								bundle.putString("CCType", btnCardType.getText().toString());
								// The charge goes as two-decimal text, so 30 becomes "30.00".
								bundle.putString("charge", String.format("%.2f", dCCAmt));
					    		
								CheckoutSummary objSummary = new CheckoutSummary();
								objSummary.ServiceTotal = dServiceTotal;
								objSummary.ProductTotal = dProductTotal;
								objSummary.GCTotal = dGCTotal;
								objSummary.Discount = dDisc;
								objSummary.Tax = dTax;
								objSummary.Tip = dTip;
								objSummary.CashAmt = dCashAmt;
								objSummary.CheckAmt = dCheckAmt;
								objSummary.GiftAmt = dGiftAmt;
								objSummary.CCAmt = dCCAmt;
								objSummary.IsSendEmail = chkSendEmail.isChecked();
								objSummary.SwipeData = _strMSRData;
								bundle.putSerializable("CheckoutSummary", objSummary);
								
								// A stored swipe on a card-present account needs only a signature;
								// otherwise card details are entered on CheckoutCC. Both screens
								// report back through onActivityResult.
								if(CommonFunctions.gMerchantAccount==CommonFunctions.MerchantAccount.CommonMerchantAccountCardPresent && CommonFunctions.HasValue(_strMSRData))
							    {
					        		Intent signScreen = new Intent(getBaseContext(), CCSignature.class);
					        		signScreen.putExtras(bundle);
					        		startActivityForResult(signScreen, CHECKOUT_SIGN);
							    }
								else
								{
					        		Intent ccScreen = new Intent(this, CheckoutCC.class);
					        		ccScreen.putExtras(bundle);
									startActivityForResult(ccScreen, CHECKOUT_CC);
								}
					    	}
					    	else
					    	{
					    		// objCard is cleared so DoCheckout sends blank card fields.
					    		objCard = null;
					    		startCheckoutThread();
					    	}
				    	}
			    	}
			    }
			    else
			    {
	    			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
	    			alertbox.setTitle("Warning..");
	    			alertbox.setMessage(getResources().getString(R.string.msg_ServiceProduct));                    	                   
	    			alertbox.setNeutralButton("OK", null);
	    			alertbox.show();
			    }	
    	}
    	else
    	{
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

			alertbox.setTitle("Warning..");
			alertbox.setMessage(getResources().getString(R.string.msg_customer));                    	                   
			alertbox.setNeutralButton("OK", null);
			alertbox.show();
		}
    }
    
    /**
     * Runs on the UI thread after the customer thread, with GetTodayCustomers' result in sMessage.
     * A connectivity failure turns into a retry of the customer load instead of binding. Otherwise
     * it shows the first row's name, balance and photo and hands SPCount and SPID to
     * ServiceProductActivity.
     */
    private void BindCustomer()
    {
    	if(sMessage.contains("Host is unresolved"))
    	{
    		sMessage = "";
    		RetryDialog(getResources().getString(R.string.msg_connectivity), Events.customerButtonEvent);
    	}
    	else
    	{
    		//customer info
    		tvCustomerName.setText(Html.fromHtml(objCustomer.get(0).CustomerName + "<br>" +
    				(CommonFunctions.isTablet(getWindowManager()) ? "" : "<br>")
     		+ "Total Points: " + String.valueOf(objCustomer.get(0).BalancePoints)));
    		// The current image is kept when no drawable can be made from the photo.
    		Drawable image = CommonFunctions.ImageOperations(objCustomer.get(0).Photo);
    		if (image != null)
    		{
    			imgCustomer.setImageDrawable(image);
    		}
    		
    		ServiceProductActivity.SPCount = objCustomer.get(0).SPCount;
    		ServiceProductActivity.SPID = objCustomer.get(0).SPID;
    	}
    }
    
    /**
     * Starts a new sale: the current time as checkout date, no points used, and fresh empty
     * customer and points lists, so the header goes back to the Select Customer prompt. Callers
     * pair it with ClearControls to reset the amounts.
     */
    private void SetDefaults()
    {
    	sCheckoutDate = CommonFunctions.convertDateToString(CommonFunctions.wsDateFormatter, new Date());
    	iUsedPoints = 0;
    	// New list objects rather than clear(), so anything still holding the old lists keeps
    	// their contents.
    	objPoints = new ArrayList<CheckoutUsedPoints>();
    	objCustomer = new ArrayList<CheckoutCustomers>();
    	tvCustomerName.setText(Html.fromHtml("Select Customer<br>" +
    			(CommonFunctions.isTablet(getWindowManager()) ? "" : "<br>")
    			+"Total Points: 0"));
    	imgCustomer.setImageDrawable(getResources().getDrawable(R.drawable.spacer));
    }
    
    /**
     * Resets every piece of per-sale state shared with the service, gift and redeem screens and
     * empties all amount fields. The customer list is left intact, which lets customerButtonEvent
     * clear the sale and reload the same customer.
     */
    private void ClearControls()
    {
    	objGCRedeemList = new ArrayList<CheckoutGCRedeem>();
		GCRedeem.objGCRedeemList = new ArrayList<CheckoutGCRedeem>();
    	GCImages.objGCImage = null;
    	ServiceProductActivity.objProductList = new ArrayList<CheckoutProducts>();
    	ServiceProductActivity.objGCList = new ArrayList<CheckoutGC>();
    	ServiceProductActivity.IsDiscPerc = false;
    	ServiceProductActivity.SPCount = 0;
    	ServiceProductActivity.SPID = 0;
    	objCard = null;
    	_strMsg = null;
    	_strMSRData = null;
    	
    	txtServiceCharge.setText(""); txtProductCharge.setText(""); txtGCCharge.setText(""); txtDiscount.setText(""); txtTax.setText("");
    	txtTip.setText(""); txtCashAmt.setText(""); txtCheckAmt.setText(""); txtGift.setText(""); txtCCAmt.setText("");
    	// Computed labels go to "0.00" rather than empty, because the gift certificate handler
    	// parses txtAmtDue and txtChangeDue as numbers.
    	txtAmtDue.setText("0.00"); txtAmtPaid.setText("0.00"); txtChangeDue.setText("0.00");
		CardTypeDialog.sCardType = "";
		btnCardType.setText("Card Type");
		btnCardType.setEnabled(false);
		btnCardType.setBackgroundDrawable(getResources().getDrawable(R.drawable.disable_button));
		txtTip.setEnabled(false);
    }
    
    /**
     * Decides which services and products are paid with points. Each candidate's discounted price
     * is computed, the candidates go into one list sorted with the most points first, and items
     * are taken greedily while the balance lasts. Example: balance 100 with candidates 60, 50 and
     * 30 takes 60, skips 50 (60 + 50 = 110 > 100) and takes 30, ending with iUsedPoints at 90.
     * Called on the worker thread right after the customer data loads.
     */
    public static void ManageUsedPoints()
    {
    	//using points for service
    	Comparator<CheckoutCustomers> serviceComperator = new Comparator<CheckoutCustomers>() 
    	{
			@Override
			public int compare(CheckoutCustomers object1, CheckoutCustomers object2) 
			{
				return object1.PointsRedeem - object2.PointsRedeem;
			}
    	};
    	
    	// Sorting ascending and then reversing gives descending PointsRedeem. This reorders
    	// objCustomer, so afterwards index 0 is a row with the most points.
    	Collections.sort(objCustomer, serviceComperator);
    	Collections.reverse(objCustomer);
    	
		//using points for product
		Comparator<CheckoutProducts> productComperator = new Comparator<CheckoutProducts>() 
		{
			@Override
			public int compare(CheckoutProducts object1, CheckoutProducts object2) 
			{
				return object1.PointRedeem - object2.PointRedeem;
			}
    	};
    	
    	Collections.sort(ServiceProductActivity.objProductList, productComperator);
    	Collections.reverse(ServiceProductActivity.objProductList);
    	
    	objPoints = new ArrayList<CheckoutUsedPoints>();
    	
    	//finding having max points for service
    	for (CheckoutCustomers objService : objCustomer)
		{
    		// Rows with no ServiceID carry no service and are left out of the candidates.
    		if(objService.ServiceID != 0)
    		{
    			double fDisc = 0;
    			if(ServiceProductActivity.IsDiscPerc)
    			{
    				// A percentage discount is taken from the price: price 40 at 10 gives 4, so
    				// DiscPrice is 36. Otherwise Disc is a flat amount.
    				fDisc = (objService.Price * objService.Disc) / 100;
    			}
    			else
    			{
    				fDisc = objService.Disc;
    			}
    			objService.DiscPrice = objService.Price - fDisc;
    			
    	    	CheckoutUsedPoints objPoint = new CheckoutUsedPoints();
    	    	objPoint.Type = 'S';
    	    	// Services are matched back by AppointmentID and products by InventoryID; Type S
    	    	// or P tells which list to search.
    	    	objPoint.CheckoutID = objService.AppointmentID;
    	    	objPoint.PointRedeem = objService.PointsRedeem;
    	    	
    	    	objPoints.add(objPoint);
    		}
		}
    	
    	//finding having max points for product
    	for (CheckoutProducts objProduct : ServiceProductActivity.objProductList)
		{
			double fDisc = 0;
			if(ServiceProductActivity.IsDiscPerc)
			{
				fDisc = (objProduct.SellingPrice * objProduct.Disc) / 100;
			}
			else
			{
				fDisc = objProduct.Disc;
			}
			objProduct.DiscPrice = objProduct.SellingPrice - fDisc;
			
	    	CheckoutUsedPoints objPoint = new CheckoutUsedPoints();
	    	objPoint.Type = 'P';
	    	objPoint.CheckoutID = objProduct.InventoryID;
	    	objPoint.PointRedeem = objProduct.PointRedeem;
	    	
	    	objPoints.add(objPoint);
		}
    	
		Comparator<CheckoutUsedPoints> pointsComperator = new Comparator<CheckoutUsedPoints>() 
		{
			@Override
			public int compare(CheckoutUsedPoints object1, CheckoutUsedPoints object2) 
			{
				return object1.PointRedeem - object2.PointRedeem;
			}
    	};
    	
    	Collections.sort(objPoints, pointsComperator);
    	Collections.reverse(objPoints);
    	
    	iUsedPoints = 0;
    	for (CheckoutUsedPoints objPoint : objPoints)
		{
    		// A candidate is used only if it costs points and the running total stays within the
    		// first row's BalancePoints.
    		if(objPoint.PointRedeem > 0 && objCustomer.get(0).BalancePoints >= (iUsedPoints + objPoint.PointRedeem))
    		{
    			objPoint.IsPointUsed = true;
    			iUsedPoints += objPoint.PointRedeem;
    			
    			if(objPoint.Type == 'S')
    			{
    				for (CheckoutCustomers objService : objCustomer) 
    				{
    					if(objService.AppointmentID == objPoint.CheckoutID)
    					{
	    					objService.IsPointUsed = true;
	    					// A point-paid item gets no discount: Disc is zeroed and DiscPrice
	    					// returns to the full price, which FillData then uses for tax.
	    					objService.Disc = 0;
	    	    			objService.DiscPrice = objService.Price - objService.Disc;
	    	    			break;
    					}
					}
    			}
    			else
    			{
					for (CheckoutProducts objProduct : ServiceProductActivity.objProductList)
					{
						if(objProduct.InventoryID == objPoint.CheckoutID)
						{
	    					objProduct.IsPointUsed = true;
	    					objProduct.Disc = 0;
	    	    			objProduct.DiscPrice = objProduct.SellingPrice - objProduct.Disc;
	    	    			break;
	    				}
					}
    			}
    		}
    		else
    		{
    			// Items that don't fit are explicitly marked as not paid by points, so a choice
    			// from an earlier run doesn't linger; their discount stays as computed above.
    			objPoint.IsPointUsed = false;
    			
    			if(objPoint.Type == 'S')
    			{
    				Iterator<CheckoutCustomers> objServiceList = objCustomer.iterator();
    				while (objServiceList.hasNext())
    				{
    					CheckoutCustomers objService = objServiceList.next();
    					if(objService.AppointmentID == objPoint.CheckoutID)
    					{
	    					objService.IsPointUsed = false;
	    					break;
    					}
					}
    			}
    			else
    			{
					for (CheckoutProducts objProduct : ServiceProductActivity.objProductList)
					{
						if(objProduct.InventoryID == objPoint.CheckoutID)
						{
	    					objProduct.IsPointUsed = false;
	    					break;
	    				}
					}
    			}
    		}
		}
    }
    
    /**
     * Rebuilds the charge fields from the shared lists and then recalculates. Items paid by points
     * are left out of the charge and discount totals but are still taxed on DiscPrice when
     * taxable. Example: price 40, DiscPrice 36 and a tax rate of 8 add 40 to the service total, 4
     * to the discount and 2.88 to the tax.
     */
    private void FillData()
    {
    	txtTip.setEnabled(false);
    	// Tip is allowed only with a customer and at least one service or product; gift
    	// certificates alone don't enable it.
    	if((objCustomer.size() > 0 && objCustomer.get(0).CustomerID > 0)
		   	&& ((objCustomer.size() > 0 && objCustomer.get(0).ServiceID > 0)
		    	|| ServiceProductActivity.objProductList.size() > 0))
    	{
    		txtTip.setEnabled(true);
        }
    	
    	double dServiceTotal = 0;
		double dProductTotal = 0;
		double dGCTotal = 0;
		double dDisc = 0;
		double dTax = 0;
    	
		//finding subtotal
    	for (CheckoutCustomers objService : objCustomer) 
    	{
			if(!objService.IsPointUsed)
			{
				dServiceTotal += objService.Price;
				dDisc += objService.Price - objService.DiscPrice;
			}

			if(objService.IsTaxable)
			{
				dTax += (objService.DiscPrice * CommonFunctions.gBusinessTax)/100;
			}
		}
    	
    	for (CheckoutProducts objProduct : ServiceProductActivity.objProductList) 
    	{
			if(!objProduct.IsPointUsed)
			{
				dProductTotal += objProduct.SellingPrice;
				dDisc += objProduct.SellingPrice - objProduct.DiscPrice;
			}
			
			if(objProduct.IsTaxable)
			{
				dTax += (objProduct.DiscPrice * CommonFunctions.gBusinessTax)/100;
			}
		}
    	
    	// Gift certificates being sold add their face amount and are never discounted or taxed.
    	for (CheckoutGC objGC : ServiceProductActivity.objGCList) 
    	{
    		dGCTotal += objGC.GiftCertificateAmt;
		}
    	
    	// Totals are written as two-decimal text, which DoCalculation parses back.
    	txtServiceCharge.setText(String.format("%.2f", dServiceTotal));
    	txtProductCharge.setText(String.format("%.2f", dProductTotal));
    	txtGCCharge.setText(String.format("%.2f", dGCTotal));
    	txtDiscount.setText(String.format("%.2f", dDisc));
    	txtTax.setText(String.format("%.2f", dTax));

    	DoCalculation();
    }
    
    /**
     * Derives the three summary labels from the field texts, treating empty or unparseable fields
     * as zero. Example: due 63.88 with cash 60 gives paid 60.00 and change -3.88, shown in red;
     * cash 70 gives change 6.12 in black.
     */
    private void DoCalculation()
    {
		double dServiceTotal = 0,dProductTotal = 0,dGCTotal = 0,dDisc = 0,dTax = 0,dTip = 0,
				dCashAmt = 0,dCheckAmt = 0,dGiftAmt = 0;
		if(CommonFunctions.HasDoubleValue(txtServiceCharge.getText().toString()))
		{
			dServiceTotal = Double.parseDouble(txtServiceCharge.getText().toString());
		}
		if(CommonFunctions.HasDoubleValue(txtProductCharge.getText().toString()))
		{
			dProductTotal = Double.parseDouble(txtProductCharge.getText().toString());
		}
		if(CommonFunctions.HasDoubleValue(txtGCCharge.getText().toString()))
		{
			dGCTotal = Double.parseDouble(txtGCCharge.getText().toString());
		}
		if(CommonFunctions.HasDoubleValue(txtDiscount.getText().toString()))
		{
			dDisc = Double.parseDouble(txtDiscount.getText().toString());
		}
		if(CommonFunctions.HasDoubleValue(txtTax.getText().toString()))
		{
			dTax = Double.parseDouble(txtTax.getText().toString());
		}
		if(CommonFunctions.HasDoubleValue(txtTip.getText().toString()))
		{
			dTip = Double.parseDouble(txtTip.getText().toString());
		}
		if(CommonFunctions.HasDoubleValue(txtCashAmt.getText().toString()))
		{
			dCashAmt = Double.parseDouble(txtCashAmt.getText().toString());
		}
		if(CommonFunctions.HasDoubleValue(txtCheckAmt.getText().toString()))
		{
			dCheckAmt = Double.parseDouble(txtCheckAmt.getText().toString());
		}
		if(CommonFunctions.HasDoubleValue(txtGift.getText().toString()))
		{
			dGiftAmt = Double.parseDouble(txtGift.getText().toString());
		}
		double dCCAmt = 0;
		if(CommonFunctions.HasDoubleValue(txtCCAmt.getText().toString()))
		{
			dCCAmt = Double.parseDouble(txtCCAmt.getText().toString());
		}
		
	    double dAmtdue = dServiceTotal + dProductTotal + dGCTotal - dDisc + dTax + dTip;
		double dAmtPaid = dCashAmt + dCheckAmt + dGiftAmt + dCCAmt;
		double dChangedue = dAmtPaid - dAmtdue;
		
		txtAmtDue.setText(String.format("%.2f", dAmtdue));
		txtAmtPaid.setText(String.format("%.2f", dAmtPaid));
		txtChangeDue.setText(String.format("%.2f", dChangedue));
		
		if(dChangedue < 0)
		{
			txtAmtPaid.setTextColor(Color.RED);
			txtChangeDue.setTextColor(Color.RED);
		}
		else
		{
			txtAmtPaid.setTextColor(Color.BLACK);
			txtChangeDue.setTextColor(Color.BLACK);
		}
    }
    
    /**
     * Posts the current rule id and checkout date to GetActualAppointment on the worker thread.
     * The reply body is not read; a failure only leaves "Host is unresolved" in sMessage, and
     * startActualAppDrawing starts the customer load either way.
     */
    private void GetActualAppointmentID()
    {
    	sMessage = "";
    	final String METHOD_NAME_APP = "GetActualAppointment";
    	String URL = CommonFunctions.wsURL + "/" + METHOD_NAME_APP;
    	HttpPost request = new HttpPost(URL);
    	
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
		params.add(new BasicNameValuePair("BusinessID", String.valueOf(CommonFunctions.gBusinessID)));
		params.add(new BasicNameValuePair("CalendarID", String.valueOf(CommonFunctions.gCalendarID)));
		params.add(new BasicNameValuePair("AppointmentID", String.valueOf(lRuleID)));
		params.add(new BasicNameValuePair("RuleID", String.valueOf(lRuleID)));
		params.add(new BasicNameValuePair("AppDate", sCheckoutDate));
		params.add(new BasicNameValuePair("Device", "Android"));
		params.add(new BasicNameValuePair("SecurityCode", "U2VtYXBob3JlQDA5"));
		
		try 
		{
			// Form encoding is UTF-8. An encoding failure sets the same unresolved marker and
			// skips the post.
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} 
		catch (UnsupportedEncodingException e1) 
		{
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		}
		
		try 
		{
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// A new client is created for each call, and its connection manager is shut down
			// afterwards.
			httpClient.execute(request);
			httpClient.getConnectionManager().shutdown();
		} 
		catch (final ClientProtocolException e) 
		{
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e);
		}
		catch (final IOException e) 
		{
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e);
		}
    }
    
    /**
     * Builds the whole sale, posts it to SaveCustomerCheckout and returns the server's reply text,
     * which it also leaves in sMessage for doAction. Services become parallel comma lists,
     * products and sold gift certificates become XML blocks, and redeemed certificates a root
     * block. Runs on the worker thread. "Host is unresolved" is returned for encoding, transport
     * or non-200 failures, and msg_ServiceProduct when there is nothing to sell.
     */
    public String DoCheckout(double dServiceTotal, double dProductTotal, double dGCTotal, double dDisc,
    		double dTax, double dTip, double dCashAmt, double dCheckAmt,double dGiftAmt, double dCCAmt,
    		boolean isSendEmail, String strSwipeData, String UserSign, String SignImageName)
    {
    	// Recomputed here from the arguments so the posted AmtDue and AmtPaid match the amounts
    	// sent.
    	double dAmtdue = dServiceTotal + dProductTotal + dGCTotal - dDisc + dTax + dTip;
		double dAmtPaid = dCashAmt + dCheckAmt + dGiftAmt + dCCAmt;
    	
		StringBuilder sAppointmentID = new StringBuilder();
		StringBuilder sServiceID = new StringBuilder();
		StringBuilder sServiceNames = new StringBuilder();
		StringBuilder sServicePrice = new StringBuilder();
		StringBuilder sServiceTax = new StringBuilder();
		StringBuilder sServiceDisc = new StringBuilder();
		StringBuilder sPointsRedeem = new StringBuilder();
		StringBuilder sPointCollected = new StringBuilder();
		double dServiceTax = 0;
		
    	// Each billed service appends a leading separator, and the substring calls below strip the
    	// first one. Example: appointments 12 and 15 give ",12,15", sent as "12,15".
    	for (CheckoutCustomers objService : objCustomer) 
		{
    		if(objService.AppointmentID > 0)
    		{
    			sAppointmentID.append("," + objService.AppointmentID);
    			sServiceID.append("," + objService.ServiceID);
    			// Names use the three-character "|^|" separator, so substring(3) is what strips
    			// the first one.
    			sServiceNames.append("|^|" + objService.ServiceName);
    			sServicePrice.append("," + objService.Price);
    			
    			double dsTax = 0;
    			if(objService.IsTaxable)
    			{
    				dsTax = (objService.DiscPrice * CommonFunctions.gBusinessTax)/100;
    			}
    			// Service tax is summed separately so that the Tax field below carries only the
    			// rest.
    			dServiceTax += dsTax;
    			sServiceTax.append("," + dsTax);
    			sServiceDisc.append("," + (objService.Price - objService.DiscPrice));
    			
    			// Points redeemed are sent only for point-paid services, otherwise 0; points
    			// collected are sent for every service.
    			sPointsRedeem.append("," + (objService.IsPointUsed ? (int)objService.PointsRedeem : 0));
    			sPointCollected.append("," + objService.PointGiven);
    		}
		}
    	// With no billed service each list gets one bare separator, so each substring below yields
    	// an empty string instead of throwing.
    	if(sAppointmentID.toString().length() == 0)
    	{
    		sAppointmentID.append(",");
    		sServiceID.append(",");
			sServiceNames.append("|^|");
			sServicePrice.append(",");
			sServiceTax.append(",");
			sServiceDisc.append(",");
			sPointsRedeem.append(",");
			sPointCollected.append(",");
    	}

		StringBuilder xmlProductData = new StringBuilder();    		
    	if(ServiceProductActivity.objProductList.size() > 0)
	    {
    		xmlProductData.append("<DocumentElement>"); 
	    }
    	for (CheckoutProducts objProduct : ServiceProductActivity.objProductList) 
    	{
    		// Lines with zero quantity are skipped, which also keeps the FixedPrice division below
    		// from dividing by zero.
    		if(objProduct.Qty > 0)
    		{
				xmlProductData.append("<AppointmentDetailsForCheckout>"); 
				xmlProductData.append("<BusinessID>" + CommonFunctions.gBusinessID + "</BusinessID>");
				xmlProductData.append("<UserID>" + objCustomer.get(0).CustomerID + "</UserID>");
				// Free text is HTML-escaped so that names containing < or & keep the XML well
				// formed; String.valueOf first turns a null into "null".
				xmlProductData.append("<ServiceProviderName>" + TextUtils.htmlEncode(String.valueOf(CommonFunctions.gSPName)) + "</ServiceProviderName>");
				xmlProductData.append("<ServiceName>" + TextUtils.htmlEncode(String.valueOf(objProduct.ProductName)) + "</ServiceName>");
				xmlProductData.append("<Price>" + objProduct.SellingPrice + "</Price>");
				xmlProductData.append("<PointsGained>" + (objProduct.IsPointUsed ? 0 : objProduct.PointGiven) + "</PointsGained>");  
				xmlProductData.append("<PointsRedeem>"+ ((objProduct.IsPointUsed ? objProduct.PointRedeem : 0)) + "</PointsRedeem>");				 
				// Products are credited to the selected service provider, or to the logged-in user
				// when gSPID is 0.
				xmlProductData.append("<ServiceProviderID>"+ (CommonFunctions.gSPID == 0 ? CommonFunctions.gLoggedInUserID : CommonFunctions.gSPID)  + "</ServiceProviderID>");
				xmlProductData.append("<ServiceID>" + objProduct.InventoryID + "</ServiceID>");//inventary id
				xmlProductData.append("<BarcodeID>" + objProduct.ProductCode + "</BarcodeID>");
				xmlProductData.append("<Quantity>" + objProduct.Qty	+ "</Quantity>");
				xmlProductData.append("<CostToBusiness>" + objProduct.CostToBusiness + "</CostToBusiness>");				 
				xmlProductData.append("<TotalQty>" + objProduct.AvailableQty + "</TotalQty>");
				xmlProductData.append("<IsProductTaxable>" + objProduct.IsTaxable + "</IsProductTaxable>");
				xmlProductData.append("<LowQtyWarning>" + objProduct.LowQtyWarning + "</LowQtyWarning>");
				xmlProductData.append("<InventoryID>" + objProduct.InventoryID + "</InventoryID>");
				xmlProductData.append("<Discount>" + (objProduct.SellingPrice - objProduct.DiscPrice) + "</Discount>");				 
				xmlProductData.append("<CreatedBy>" + CommonFunctions.gLoggedInUserID + "</CreatedBy>");
				SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				xmlProductData.append("<CreatedDate>" + dFormat.format(new Date()) + "</CreatedDate>");
				// FixedPrice is SellingPrice divided by Qty, so 30 over 3 gives 10.0.
				xmlProductData.append("<FixedPrice>" + (objProduct.SellingPrice / objProduct.Qty) + "</FixedPrice>");
				// Line tax is the business rate applied to DiscPrice, to two decimals: 36 at a
				// rate of 8 gives "2.88".
				xmlProductData.append("<Tax>" + (objProduct.IsTaxable ? String.format("%.2f", (objProduct.DiscPrice * CommonFunctions.gBusinessTax)/100) : "0.00") + "</Tax>");
				xmlProductData.append("</AppointmentDetailsForCheckout>");
    		}
		}    	
    	if(ServiceProductActivity.objProductList.size() > 0)
	    {
    		xmlProductData.append("</DocumentElement>"); 
	    }
	    // An empty wrapper is 35 characters (17 for the opening tag plus 18 for the closing tag),
	    // below 53, so a block with no line inside is sent as an empty string.
	    if(xmlProductData.toString().length() < 53)
	    {
	    	xmlProductData = new StringBuilder();
	    }
		
		StringBuilder xmlGCData = new StringBuilder();
	    if(ServiceProductActivity.objGCList.size() > 0)
	    {
	    	xmlGCData.append("<DocumentElement>");
	    }
    	for (int i = 0; i < ServiceProductActivity.objGCList.size(); i++)
		{
    		CheckoutGC objGC = ServiceProductActivity.objGCList.get(i);
    		
    		if(objGC.GiftCertificateAmt > 0)
			{
	        	xmlGCData.append("<tblGiftCertificate>");
	        		// GiftCertificateID is the 1-based position in objGCList.
	        		xmlGCData.append("<GiftCertificateID>" + (i + 1) + "</GiftCertificateID>");
	        		xmlGCData.append("<BusinessID>" + CommonFunctions.gBusinessID + "</BusinessID>");
	        		xmlGCData.append("<SenderID>" + objGC.SenderID + "</SenderID>");
	        		xmlGCData.append("<AssignTo>" + objGC.AssignTo + "</AssignTo>");
	        		xmlGCData.append("<AssignToName>" + TextUtils.htmlEncode(String.valueOf(objGC.AssignToName)) + "</AssignToName>");
	        		xmlGCData.append("<GiftCertificateNo>" + objGC.GiftCertificateNo + "</GiftCertificateNo>");
	        		xmlGCData.append("<GiftCertificateAmt>" + objGC.GiftCertificateAmt + "</GiftCertificateAmt>");
	        		String sImage = objGC.GCImage;
	        		// Only the part after the last '/' is sent, so "a/b/c.png" becomes "c.png". A
	        		// name with no '/' is kept whole, because lastIndexOf gives -1 and adding 1
	        		// gives 0.
	        		xmlGCData.append("<GiftCertificateImg>" + sImage.substring(sImage.lastIndexOf("/") + 1, sImage.length()) + "</GiftCertificateImg>");
	        		xmlGCData.append("<GCImageColor>" + objGC.GCImageColor + "</GCImageColor>");
	        		xmlGCData.append("<Message>" + TextUtils.htmlEncode(String.valueOf(objGC.Message)) + "</Message>");
	        		xmlGCData.append("<IsSendEmailToCustomer>" + objGC.IsSendEmailToCustomer + "</IsSendEmailToCustomer>");
	        		xmlGCData.append("<IsPrint>false</IsPrint>");
	        		xmlGCData.append("<CreatedBy>" + CommonFunctions.gLoggedInUserID + "</CreatedBy>");
	        		SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	        		xmlGCData.append("<CreatedDate>" + dFormat.format(new Date()) + "</CreatedDate>");
	        		xmlGCData.append("<ServiceProviderID>" + objGC.ServiceProviderID + "</ServiceProviderID>");
	        		xmlGCData.append("<CurrencySymbol>" + CommonFunctions.gCurrency + "</CurrencySymbol>");
	        	xmlGCData.append("</tblGiftCertificate>");
			}    		
		}
	    if(ServiceProductActivity.objGCList.size() > 0)
	    {
	    	xmlGCData.append("</DocumentElement>");
	    }
	    // When no certificate is sold and there is also no service or product, the sale is refused
	    // before anything is posted.
	    if(xmlGCData.toString().length() < 53)
	    {
	    	xmlGCData = new StringBuilder();   
	    	if((objCustomer.size() > 0 && objCustomer.get(0).ServiceID > 0) || ServiceProductActivity.objProductList.size() > 0)
	    	{
			    //do nothing
	    	}
	    	else
	    	{
				sMessage = getResources().getString(R.string.msg_ServiceProduct);
				return sMessage;
	    	}
	    }
    	
		StringBuilder xmlGCRedeemData = new StringBuilder();
		if(objGCRedeemList.size() > 0)
		{
			xmlGCRedeemData.append("<root>");
		}
    	for (int j = 0; j < objGCRedeemList.size(); j++)
		{
    		CheckoutGCRedeem objGC = objGCRedeemList.get(j);
    		xmlGCRedeemData.append("<GiftCertificateRedeem>");
    			xmlGCRedeemData.append("<ID>" + objGC.GiftCertificateID + "</ID>");
    			xmlGCRedeemData.append("<GCAmt>" + objGC.GiftCertificateAmt + "</GCAmt>");
    		xmlGCRedeemData.append("</GiftCertificateRedeem>");
		}
		if(objGCRedeemList.size() > 0)
		{
			xmlGCRedeemData.append("</root>");
		}
		// The bare root pair is 13 characters, under 15, so only a block with at least one redeem
		// entry is kept.
		if(xmlGCRedeemData.toString().length() < 15)
        {
        	xmlGCRedeemData = new StringBuilder();
        }
		
		String URL = CommonFunctions.wsURL + "/" + METHOD_NAME;
		HttpPost request = new HttpPost(URL);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
		params.add(new BasicNameValuePair("BusinessID", String.valueOf(CommonFunctions.gBusinessID)));
		params.add(new BasicNameValuePair("CustomerID", String.valueOf(objCustomer.get(0).CustomerID)));
		
		params.add(new BasicNameValuePair("AppointmentID", sAppointmentID.toString().substring(1)));
		params.add(new BasicNameValuePair("ServiceID", sServiceID.toString().substring(1)));
		params.add(new BasicNameValuePair("ServiceNames", sServiceNames.toString().substring(3)));
		params.add(new BasicNameValuePair("ServicePrice", sServicePrice.toString().substring(1)));
		params.add(new BasicNameValuePair("PointsRedeem", sPointsRedeem.toString().substring(1)));
		params.add(new BasicNameValuePair("PointCollected", sPointCollected.toString().substring(1)));
		params.add(new BasicNameValuePair("ServiceCharge", String.format("%.2f", dServiceTotal)));
		params.add(new BasicNameValuePair("AddiCharge", String.format("%.2f", dProductTotal)));
		
		params.add(new BasicNameValuePair("Discount", String.format("%.2f", dDisc)));
		// Only non-service tax goes in Tax; service tax travels per service in ServiceTax.
		// Example: total tax 5.00 minus service tax 2.88 sends "2.12".
		params.add(new BasicNameValuePair("Tax",String.format("%.2f", (dTax - dServiceTax))));
		params.add(new BasicNameValuePair("Tip", String.format("%.2f", dTip)));
		params.add(new BasicNameValuePair("IsDiscPerc", String.valueOf(ServiceProductActivity.IsDiscPerc)));
		params.add(new BasicNameValuePair("AmtDue", String.format("%.2f", dAmtdue)));
		// These four amounts go through String.valueOf, so 20 is sent as "20.0", unlike the
		// two-decimal fields.
		params.add(new BasicNameValuePair("AmtCash", String.valueOf(dCashAmt)));
		params.add(new BasicNameValuePair("AmtCheck", String.valueOf(dCheckAmt)));
		params.add(new BasicNameValuePair("GiftCertificate", String.valueOf(dGiftAmt)));
		params.add(new BasicNameValuePair("AmtCC", String.valueOf(dCCAmt)));
		// The card type is sent only when card money is part of the payment.
		params.add(new BasicNameValuePair("CCType", (dCCAmt > 0  ? CardTypeDialog.sCardType : "")));
		params.add(new BasicNameValuePair("AmtPaid", String.format("%.2f", dAmtPaid)));
		
		// With no card details, the text fields go blank and month and year go as "0".
		if(objCard == null)
		{
			params.add(new BasicNameValuePair("CCNo", ""));
			params.add(new BasicNameValuePair("CCMonth", "0"));
			params.add(new BasicNameValuePair("CCYear", "0"));
			params.add(new BasicNameValuePair("CVV", ""));
			params.add(new BasicNameValuePair("Email", ""));
			params.add(new BasicNameValuePair("FirstName", ""));
			params.add(new BasicNameValuePair("MiddleIntial", ""));
			params.add(new BasicNameValuePair("LastName", ""));
		}
		else
		{
			params.add(new BasicNameValuePair("CCNo", objCard.CardNo));
			params.add(new BasicNameValuePair("CCMonth", String.valueOf(objCard.CCMonth)));
			params.add(new BasicNameValuePair("CCYear", String.valueOf(objCard.CCYear)));
			params.add(new BasicNameValuePair("CVV", String.valueOf(objCard.CVV)));
			params.add(new BasicNameValuePair("Email", objCard.EmailId));
			params.add(new BasicNameValuePair("FirstName", objCard.FirstName));
			params.add(new BasicNameValuePair("MiddleIntial", objCard.MiddleName));
			params.add(new BasicNameValuePair("LastName", objCard.LastName));
		}
		
		//for uniMagReader
		params.add(new BasicNameValuePair("SwipeData", strSwipeData));
		
		params.add(new BasicNameValuePair("ProductData", xmlProductData.toString()));
		params.add(new BasicNameValuePair("ServiceTax", sServiceTax.toString().substring(1)));
		params.add(new BasicNameValuePair("ServiceDiscount", sServiceDisc.toString().substring(1)));
		params.add(new BasicNameValuePair("GCPrice", String.format("%.2f", dGCTotal)));
		params.add(new BasicNameValuePair("GCXml", xmlGCData.toString()));
		params.add(new BasicNameValuePair("GCRedeemXml", xmlGCRedeemData.toString()));
		params.add(new BasicNameValuePair("IsSendEmail", String.valueOf(isSendEmail)));
		// startCheckoutThread passes empty strings for the swipe data, the signature and the
		// signature image name.
		params.add(new BasicNameValuePair("UserSign", UserSign));
		params.add(new BasicNameValuePair("SignImageName", SignImageName));
		params.add(new BasicNameValuePair("Device", "Android"));
		params.add(new BasicNameValuePair("SecurityCode", "U2VtYXBob3JlQDA5"));
		
		try 
		{
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} 
		catch (UnsupportedEncodingException e1) 
		{
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return sMessage;
		}	        
        HttpResponse httpResponse;
		// The client is created outside the try so the finally below can shut its connection
		// manager down after the response is read.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try 
		{
			httpResponse = httpClient.execute(request);
		} 
		catch (final ClientProtocolException e) 
		{
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e);
			return sMessage;
		}
		catch (final IOException e) 
		{
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e);
			return sMessage;
		}
		
		try 
		{
			// A non-200 status becomes an IOException that the catch below logs, leaving the
			// unresolved marker so doAction offers a retry.
			final int sCode = httpResponse.getStatusLine().getStatusCode();
			if(sCode != HttpStatus.SC_OK)
			{
				sMessage = "Host is unresolved";
				throw new IOException("WS Call Failed-" + sCode + ": CheckoutActivity -> DoCheckout()");
			}
			
			// Until the reply's string element is read, the checkout counts as not done.
			sMessage = "Host is unresolved";
			XmlPullParser xmlpull = Xml.newPullParser();
	    	String result = EntityUtils.toString(httpResponse.getEntity());
	        xmlpull.setInput(new StringReader(result)); 
	        int eventCode = xmlpull.getEventType();
	        while (eventCode != XmlPullParser.END_DOCUMENT) 
	        {
	        	// The reply is read as XML, and the text of the first string element becomes the
	        	// result; without such an element the marker set above is returned.
	        	if(eventCode == XmlPullParser.START_TAG && "string".equals(xmlpull.getName()))
	        	{
	        		sMessage = xmlpull.nextText();
	        		break;
	        	}
	        	else
	        	{
	        		eventCode = xmlpull.next();
	        	}
	        }
		}
		catch (Exception ex) 
		{
			CommonFunctions.DoCatchOperation(ex);
		} 
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
		
		return sMessage;
    }
    
    /**
     * Runs on the UI thread after a checkout attempt and decides from sMessage. Text not starting
     * with "true" is an error: either a connectivity retry or a warning showing the server's text.
     * Success, which includes an empty sMessage, returns to the calendar or the customer list when
     * dataFrom says so, or else shows a success box whose OK starts a new sale.
     */
    private void doAction()
    {
    	if(sMessage.length() > 0 && !sMessage.startsWith("true"))
        {
        	if(sMessage.contains("Host is unresolved"))
        	{
        		sMessage = "";
        		RetryDialog(getResources().getString(R.string.msg_connectivity), Events.checkoutButtonEvent);
        	}
        	else
        	{
        		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);                    
        		alertbox.setTitle("Warning..");
        		alertbox.setMessage(sMessage);                    	                   
        		alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() 
        		{                        		                    
                	public void onClick(DialogInterface arg0, int arg1) 
                	{
                		//do nothing
                	}    	
        		});
        		
        		alertbox.show();
        	}
        }    
        else 
        {
        	if(dataFrom == CommonFunctions.NavigationFrom.fromCalendar)
        	{
        		Intent cIntent = new Intent(this, AnCal.class);
        		startActivity(cIntent);
			}
        	else if(dataFrom == CommonFunctions.NavigationFrom.fromCustomer)
        	{
        		CustomerListActivity.dataFrom = CommonFunctions.NavigationFrom.fromCustomer;
        		Intent cIntent = new Intent(this, CustomerListActivity.class);
        		startActivity(cIntent);
        	}
        	else
        	{
	    		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);                    
				alertbox.setTitle("Success..");
				alertbox.setMessage("Checkout successfully done.");                    	                   
				alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() 
				{                        		                    
                	public void onClick(DialogInterface arg0, int arg1) 
                	{
                		ClearControls();
    					SetDefaults();
                	}    	
				});
				
				alertbox.show();
        	}
        }        
    }
    
	/**
	 * Routes returning screens: a chosen customer is loaded, picked services and products refill
	 * the charges, and success from the card or signature screen ends as a checkout. Result code 1
	 * from those screens abandons the sale. The redeem screen recalculates the gift amount
	 * whatever its result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent rIntent)
	{
		if (requestCode == CHECKOUT_CUST && resultCode == RESULT_OK)
		{
			if(objCustomer.size() > 0 && objCustomer.get(0).CustomerID > 0)
			{
				ExecuteEvent(Events.customerButtonEvent);
			}
		}
		else if (requestCode == CHECKOUT_SERVICE && resultCode == RESULT_OK)
		{
			FillData();
		}
		else if ((requestCode == CHECKOUT_CC && resultCode == RESULT_OK) ||
				(requestCode == CHECKOUT_SIGN && resultCode == RESULT_OK))
		{
			// No post is made from here on this path; forcing "true" makes doAction take its
			// success branch.
			sMessage = "true";
			doAction();
		}
		else if ((requestCode == CHECKOUT_CC && resultCode == 1) ||
				(requestCode == CHECKOUT_SIGN && resultCode == 1))
		{
			ClearControls();
    		SetDefaults();
		}
		else if (requestCode == CHECKOUT_GCREDEEM)
		{
			CalculateGCRedeem();
		}
	}
	
	/**
	 * Sums objGCRedeemList into the gift field and recalculates; certificates of 25 and 10 show
	 * "35.00".
	 */
	private void CalculateGCRedeem()
	{
		double dGCRedeem = 0;
		for (int j = 0; j < objGCRedeemList.size(); j++)
		{
			CheckoutGCRedeem otemp = objGCRedeemList.get(j);
			dGCRedeem += otemp.GiftCertificateAmt;
		}
		
		txtGift.setText(String.format("%.2f", dGCRedeem));
		
		DoCalculation();
	}
	
	/**
	 * Stops any earlier request, shows the progress dialog and runs DoCheckout on a new thread
	 * with the field amounts and the send-email flag. startDrawing is posted back to run doAction.
	 * A 90-second timer with 1-second ticks offers a retry if the request is still set and the
	 * progress dialog is still showing when it expires.
	 */
	private synchronized void startCheckoutThread() 
    {
		if (getServerData != null)
    		stopThread();
    	mHandler = new Handler();
        showDialog(mDialogProgress);	
        getServerData = new Thread() 
    	{
	        @Override
	        public void run() 
	        {
	        	try 
	        	{
	        		// The field texts are read again here on the worker thread rather than handed
	        		// over from ValidateCheckout.
	        		double dServiceTotal = 0, dProductTotal = 0, dGCTotal = 0, dDisc = 0, dTax = 0, dTip = 0,
	        			dCashAmt = 0, dCheckAmt = 0, dGiftAmt = 0, dCCAmt = 0;
	        		
                	if(CommonFunctions.HasDoubleValue(txtServiceCharge.getText().toString()))
                	{
                		dServiceTotal = Double.parseDouble(txtServiceCharge.getText().toString());
                	}
                	if(CommonFunctions.HasDoubleValue(txtProductCharge.getText().toString()))
                	{
                		dProductTotal = Double.parseDouble(txtProductCharge.getText().toString());
                	}
                	if(CommonFunctions.HasDoubleValue(txtGCCharge.getText().toString()))
                	{
                		dGCTotal = Double.parseDouble(txtGCCharge.getText().toString());
                	}
					if(CommonFunctions.HasDoubleValue(txtDiscount.getText().toString()))
		    	    {
		    	    	dDisc = Double.parseDouble(txtDiscount.getText().toString());
		    	    }
		    	    if(CommonFunctions.HasDoubleValue(txtTax.getText().toString()))
		    	    {
		    	    	dTax = Double.parseDouble(txtTax.getText().toString());
		    	    }
		    	    if(CommonFunctions.HasDoubleValue(txtTip.getText().toString()))
		    	    {
		    	    	dTip = Double.parseDouble(txtTip.getText().toString());
		    	    }
		    	    if(CommonFunctions.HasDoubleValue(txtCashAmt.getText().toString()))
		    	    {
		    	    	dCashAmt = Double.parseDouble(txtCashAmt.getText().toString());
		    	    }
		    	    if(CommonFunctions.HasDoubleValue(txtCheckAmt.getText().toString()))
		    	    {
		    	    	dCheckAmt = Double.parseDouble(txtCheckAmt.getText().toString());
		    	    }
		    	    if(CommonFunctions.HasDoubleValue(txtGift.getText().toString()))
		    	    {
		    	    	dGiftAmt = Double.parseDouble(txtGift.getText().toString());
		    	    }
		    	    if(CommonFunctions.HasDoubleValue(txtCCAmt.getText().toString()))
		    	    {
		    	    	dCCAmt = Double.parseDouble(txtCCAmt.getText().toString());
		    	    }
		    	    
					// The return value is not used; doAction reads the outcome from sMessage.
					DoCheckout(dServiceTotal, dProductTotal, dGCTotal, dDisc, dTax, dTip, dCashAmt, 
							dCheckAmt, dGiftAmt, dCCAmt, chkSendEmail.isChecked(), "", "", "");                                           

                    // A request that a retry has replaced leaves the screen to the new one.
                    if (getServerData == this)
                        mHandler.post(startDrawing);
	        	}
	        	catch (Exception ex)
	        	{
	        		stopThread();
	        		CommonFunctions.DoCatchOperation(ex);
	        	}
	        }
	    };
        getServerData.start();
        objTimer = new CountDownTimer(90000, 1000) 
	      {
	          public void onTick(long millisUntilFinished) { }
	          public void onFinish()        
	          {
	              // dataLoadProgress exists here because showDialog ran before the timer started.
	              if (getServerData != null && dataLoadProgress.isShowing())
	              {
	            	  dismissDialog(mDialogProgress);
	            	  RetryDialog(getResources().getString(R.string.msg_connectivity), Events.checkoutButtonEvent);
	              }
	          }
       };
       objTimer.start();
    }
	
	/**
	 * Same pattern with a 65-second timer: GetActualAppointmentID runs first, then
	 * startActualAppDrawing chains into the customer load on a new thread.
	 */
	private synchronized void startActualAppThread() 
    {
		if (getServerData != null)
    		stopThread();
    	mHandler = new Handler();
        showDialog(mDialogProgress);	
        getServerData = new Thread() 
    	{
	        @Override
	        public void run() 
	        {
	        	try 
	        	{
	        		GetActualAppointmentID();

                    mHandler.post(startActualAppDrawing);
	        	}
	        	catch (Exception ex)
	        	{
	        		stopThread();
	        		CommonFunctions.DoCatchOperation(ex);
	        	}
	        }
	    };
        getServerData.start();
        objTimerApp = new CountDownTimer(65000, 1000) 
	      {
	          public void onTick(long millisUntilFinished) { }
	          public void onFinish()        
	          {
	              if (getServerData != null && dataLoadProgress.isShowing())
	              {
	
	            	  dismissDialog(mDialogProgress);
	            	  RetryDialog(getResources().getString(R.string.msg_connectivity), Events.actualAppEvent);
	              }
	          }
       };
       objTimerApp.start();
    }
	
	/**
	 * Loads the customer's data for lCustomerID through CustomerListActivity.GetTodayCustomers,
	 * keeping its result in sMessage. It then works out point use before handing back to
	 * startCustDrawing; a 65-second timeout offers a retry.
	 */
	private synchronized void startCustomerThread(final long lCustomerID) 
    {
		if (getServerData != null)
    		stopThread();
    	mHandler = new Handler();
        showDialog(mDialogProgress);	
        getServerData = new Thread() 
    	{
	        @Override
	        public void run() 
	        {
	        	try 
	        	{
	        		sMessage = CustomerListActivity.GetTodayCustomers(lCustomerID);
	        		ManageUsedPoints();

                    mHandler.post(startCustDrawing);
	        	}
	        	catch (Exception ex)
	        	{
	        		stopThread();
	        		CommonFunctions.DoCatchOperation(ex);
	        	}
	        }
	    };
        getServerData.start();
        objTimerCust = new CountDownTimer(65000, 1000) 
	      {
	          public void onTick(long millisUntilFinished) { }
	          public void onFinish()        
	          {
	              if (getServerData != null && dataLoadProgress.isShowing())
	              {
	
	            	  dismissDialog(mDialogProgress);
	            	  RetryDialog(getResources().getString(R.string.msg_connectivity), Events.customerButtonEvent);
	              }
	          }
       };
       objTimerCust.start();
    }
	
	/**
	 * Sends a Message with what set to 2 through the current mHandler, which is non-null only
	 * between a start*Thread call and stopThread.
	 */
	class MyThread implements Runnable {
		@Override
		public void run() {
		Message msg = new Message();
		msg.what = 2;
		mHandler.sendMessage(msg);
		}
	}
		    
    /**
     * UI-thread end of a checkout: shows the outcome, then releases the dialog, the timers and the
     * thread reference.
     */
    private Runnable startDrawing = new Runnable() 
    {
    	public void run() 
    	{
            doAction();            
            stopThread();
        }
    };
      
    /**
     * Runs on the UI thread after the appointment call and starts a second request;
     * startCustomerThread first stops the current one, which dismisses and then re-shows the
     * progress dialog.
     */
    private Runnable startActualAppDrawing = new Runnable() 
    {
        public void run() 
        {
        	startCustomerThread(objCustomer.get(0).CustomerID);
        }
    };  
    
    /**
     * Binds the loaded customer, refills the charges from the lists ManageUsedPoints adjusted,
     * then ends the request.
     */
    private Runnable startCustDrawing = new Runnable() 
    {
        public void run() 
        {
        	BindCustomer();
        	FillData();
        	stopThread();
        }
    };
    
    /**
     * Tears down the current request on the UI side: dismisses the progress dialog if it is
     * showing, cancels whichever timers exist, and sets the thread and handler to null. The worker
     * thread is not interrupted and runs to its end; only the checkout worker checks getServerData
     * before posting.
     */
    private synchronized void stopThread()
    {
    	try
    	{    		
	        if(getServerData != null)
	        {
	        	if (dataLoadProgress !=null && dataLoadProgress.isShowing())
		        {
		            dismissDialog( mDialogProgress );
		        }
	        	
	        	if(objTimer != null)
	        	{
	        		objTimer.cancel();
	        		objTimer = null;
	        	}
	        	if(objTimerCust != null)
	        	{
	        		objTimerCust.cancel();
	        		objTimerCust = null;
	        	}
	        	if(objTimerApp != null)
	        	{
	        		objTimerApp.cancel();
	        		objTimerApp = null;
	        	}
	        	
	        	getServerData=null;
	        	mHandler = null;
	        }
    	}
    	catch (Exception ex)
    	{
    		CommonFunctions.DoCatchOperation(ex);
    	}
    	
    }
    
    /**
     * Checks a fresh swipe before checkout. With no card amount and the sale already covered,
     * there is nothing to charge. Otherwise any unpaid balance is moved into the card field, and
     * the swipe text must start with % and contain =, ^, ? and ; to count as a good read. Returns
     * true only in that last case.
     */
    private boolean ValidateSwipeData()
    {
		txtTemp.requestFocus();
    	
		double dServiceTotal = 0,dProductTotal = 0,dGCTotal = 0,dDisc = 0,dTax = 0,dTip = 0,
		dCashAmt = 0,dCheckAmt = 0;
		double dGiftAmt = 0, dCCAmt = 0;
    	if(CommonFunctions.HasDoubleValue(txtServiceCharge.getText().toString()))
    	{
    		dServiceTotal = Double.parseDouble(txtServiceCharge.getText().toString());
    	}
    	if(CommonFunctions.HasDoubleValue(txtProductCharge.getText().toString()))
    	{
    		dProductTotal = Double.parseDouble(txtProductCharge.getText().toString());
    	}
    	if(CommonFunctions.HasDoubleValue(txtGCCharge.getText().toString()))
    	{
    		dGCTotal = Double.parseDouble(txtGCCharge.getText().toString());
    	}
    	if(CommonFunctions.HasDoubleValue(txtDiscount.getText().toString()))
    	{
    		dDisc = Double.parseDouble(txtDiscount.getText().toString());
    	}
    	if(CommonFunctions.HasDoubleValue(txtTax.getText().toString()))
    	{
    		dTax = Double.parseDouble(txtTax.getText().toString());
    	}
    	if(CommonFunctions.HasDoubleValue(txtTip.getText().toString()))
    	{
    		dTip = Double.parseDouble(txtTip.getText().toString());
    	}
    	if(CommonFunctions.HasDoubleValue(txtCashAmt.getText().toString()))
    	{
    		dCashAmt = Double.parseDouble(txtCashAmt.getText().toString());
    	}
    	if(CommonFunctions.HasDoubleValue(txtCheckAmt.getText().toString()))
    	{
    		dCheckAmt = Double.parseDouble(txtCheckAmt.getText().toString());
    	}
    	if(CommonFunctions.HasDoubleValue(txtGift.getText().toString()))
    	{
    		dGiftAmt = Double.parseDouble(txtGift.getText().toString());
    	}
		if(CommonFunctions.HasDoubleValue(txtCCAmt.getText().toString()))
		{
			dCCAmt = Double.parseDouble(txtCCAmt.getText().toString());
		}
		
		double dAmtdue = dServiceTotal + dProductTotal + dGCTotal - dDisc + dTax + dTip;
		double dAmtPaid = dCashAmt + dCheckAmt + dGiftAmt + dCCAmt;
		boolean isCorrectReading;
    	
		//swipe data is only for credit card
		if(dCCAmt == 0 && dAmtPaid >= dAmtdue)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(CheckoutActivity.this);
			builder.setTitle("Warning..");
			builder.setMessage("There is no amount to pay with credit card.");
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
			
			isCorrectReading = false;
		}
		else
		{
			if(dAmtdue > dAmtPaid)
			{
				// Tops the card amount up to cover the rest: due 50, cash 20 and card 0 set it to
				// 0 + 50 - 20 = 30, which String.valueOf writes as "30.0".
				txtCCAmt.setText(String.valueOf((dCCAmt + dAmtdue) - dAmtPaid));
	            btnCardType.setEnabled(true);
	            btnCardType.setBackgroundDrawable(getResources().getDrawable(R.drawable.silver_button));
			}
			
			// Lacking any one of these markers counts as a bad read. Retry asks the reader for
			// another swipe, and Cancel just closes the box.
			if(!CommonFunctions.HasValue(_strMSRData) || !_strMSRData.startsWith("%") || !_strMSRData.contains("=") ||
					!_strMSRData.contains("^") || !_strMSRData.contains("?") || !_strMSRData.contains(";"))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Warning..");
				builder.setMessage("Error reading credit card data, please try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if(myUniMagReader!=null)
						{
							myUniMagReader.startSwipeCard();
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
				{   
	                @Override
	                public void onClick(DialogInterface dialog, int which) 
	                {
	    				dialog.dismiss();
	    			}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
				
				isCorrectReading = false;
			}
			else
			{
				isCorrectReading = true;
			}
		}
		
		return isCorrectReading;
    }
    
    /**
     * Managed-dialog factory for showDialog(int). The spinner can't be cancelled by the user, so
     * only stopThread or an expiring timer dismisses it.
     */
    @Override
	protected Dialog onCreateDialog(int id) 
	{	
		Dialog dialog = null;
		switch (id) 
		{
			case mDialogProgress:
					dataLoadProgress = new ProgressDialog(CheckoutActivity.this);
					dataLoadProgress.setMessage("Loading...");
					dataLoadProgress.setIndeterminate(true);
					dataLoadProgress.setCancelable(false);
					dataLoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog = dataLoadProgress;
					break;
		}
		return dialog;
	}
    
    //For uniMagReader
  	private EricTopDialog dlgTopShow = null;
	private EricTopDialog dlgSwipeTopShow = null;
	/**
	 * Created when the activity object is built on the main thread, so Runnables posted by the
	 * reader callbacks run there instead of inside the callback.
	 */
	Handler handler = new Handler();
	
	/**
	 * Creates the reader once, with this activity as context and listener, and starts listening.
	 * It then points the reader at a private copy of the configuration resource and loads it; the
	 * path passed is null when the copy failed.
	 */
	private void InitializeReader()
	{
		if(myUniMagReader==null)
	    {
	        myUniMagReader = new uniMagReader(this, this);
	    }
		
        myUniMagReader.setVerboseLoggingEnable(false);
  		myUniMagReader.registerListen();
  		
  		String fileNameWithPath = getFileFromRaw();
  		if(!isFileExist(fileNameWithPath))
		{
			fileNameWithPath = null;
		}
	   
		myUniMagReader.setXMLFileNameWithPath(fileNameWithPath);
    	myUniMagReader.loadingConfigurationXMLFile(true);
	}    
    
    private boolean isFileExist(String path)
	{
		boolean ret = false;
		if(path!=null)
		{
			File file = new File(path);
			if(file.exists()) 
				ret = true;
		}
		return ret;
	}
    
    /**
     * Copies the raw configuration resource into app-private storage, replacing any older copy,
     * and returns its full path, or null on any failure. The path is built from the files
     * directory's parent plus its own name, which is the files directory itself.
     */
    private String getFileFromRaw()
    {
		String fileNameWithPath = null;
		String fileName = "idt_unimagcfg_1_15_1.xml";
		try 
		{			
			InputStream in = getResources().openRawResource(R.raw.idt_unimagcfg_1_15_1);
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			in.close();
	
			deleteFile(fileName);
			FileOutputStream fout =  openFileOutput(fileName, Context.MODE_PRIVATE);
			fout.write(buffer);
			fout.close();
			
			File fileDir = getFilesDir();
			fileNameWithPath = fileDir.getParent() + File.separator + fileDir.getName();
			fileNameWithPath += File.separator + fileName;		
					
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			fileNameWithPath = null;
		}

		return fileNameWithPath;
    }
    
    /**
     * Plain OK box titled for the reader. The String parameter keeps it apart from
     * Activity.showDialog(int), which is used for the progress spinner.
     */
    private void showDialog(String strTitle) 
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("UniMag");
			builder.setMessage(strTitle);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();					
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		catch(Exception ex)
		{
			CommonFunctions.DoCatchOperation(ex);
		}
	}
	
	/**
	 * Dialog that returns false for Back, Home and Search before the Dialog defaults run, so those
	 * keys don't cancel it.
	 */
	private class EricTopDialog extends Dialog
	{
		public EricTopDialog(Context context)
		{
			super(context);
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
        {
			if( (KeyEvent.KEYCODE_BACK == keyCode) ||
				(KeyEvent.KEYCODE_HOME == keyCode)||
				(KeyEvent.KEYCODE_SEARCH == keyCode))
				return false;
			else
				return super.onKeyDown(keyCode, event);
        }
		
		@Override
		public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
        {
			if( (KeyEvent.KEYCODE_BACK == keyCode) ||
				(KeyEvent.KEYCODE_HOME == keyCode)||
				(KeyEvent.KEYCODE_SEARCH == keyCode))
				return false;
			else
				return super.onKeyMultiple(keyCode, repeatCount, event);
        }
		
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event)
        {
			if( (KeyEvent.KEYCODE_BACK == keyCode) ||
				(KeyEvent.KEYCODE_HOME == keyCode)||
				(KeyEvent.KEYCODE_SEARCH == keyCode))
				return false;
			else
				return super.onKeyUp(keyCode, event);
        }
	}
	
	/**
	 * Always builds a new dialog, because hideTopDialog has just set the old reference to null.
	 * The text shown is _strMsg, not strTitle. A failure while showing is logged and the reference
	 * dropped.
	 */
	private void showTopDialog(String strTitle) 
	{
		hideTopDialog();
		
		if(dlgTopShow == null)
			dlgTopShow = new EricTopDialog(this);
		
		try
		{
			dlgTopShow.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
					WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			
			// set dialog title
			dlgTopShow.setTitle("Acme Studio");
			// set dlg to dialogview
			dlgTopShow.setContentView(R.layout.dlgtopview);
			TextView mylabel = (TextView)dlgTopShow.findViewById(R.id.TView_Info);
			mylabel.setText(_strMsg);
			dlgTopShow.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					return false;
				}
			});
			
			dlgTopShow.show();
		}
		catch(Exception ex)
		{
			CommonFunctions.DoCatchOperation(ex);
			dlgTopShow = null;
		}
	}
	
	private void hideTopDialog()
	{
		if( dlgTopShow != null )
		{
			try
			{
				dlgTopShow.hide();
				dlgTopShow.dismiss();
			}
			catch(Exception ex)
			{
				CommonFunctions.DoCatchOperation(ex);
			}
			dlgTopShow = null;					
		}
	}
	
	/**
	 * Shows the swipe prompt with a Cancel button that stops the reader's wait for a swipe before
	 * dismissing. Like showTopDialog, it shows _strMsg.
	 */
	private void showSwipeTopDialog(String strTitle) 
	{
		hideSwipeTopDialog();		
		try
		{
			if(dlgSwipeTopShow == null)
				dlgSwipeTopShow = new EricTopDialog(this);
			
			dlgSwipeTopShow.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
					WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			// set dialog title
			dlgSwipeTopShow.setTitle("Acme Studio");
			// set dlg to dialogview
			dlgSwipeTopShow.setContentView(R.layout.dlgswipetopview);
			TextView mylabel = (TextView)dlgSwipeTopShow.findViewById(R.id.TView_Info);
			Button myBtn = (Button)dlgSwipeTopShow.findViewById(R.id.btnCancel);
			mylabel.setText(_strMsg);
			
			myBtn.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					if(myUniMagReader!=null)
					{
						myUniMagReader.stopSwipeCard();
					}
					dlgSwipeTopShow.dismiss();					
				}
			});
			
			dlgSwipeTopShow.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
				{
					// Every key but Back is consumed here; Back falls through to the dialog's own
					// overrides, which decline it as well.
					if(keyCode == KeyEvent.KEYCODE_BACK )
						return false;
					return true;
				}
			});
			dlgSwipeTopShow.show();			
		}
		catch(Exception ex)
		{
			CommonFunctions.DoCatchOperation(ex);	
		}
	}
	
	private void hideSwipeTopDialog()
	{
		try
		{
			if( dlgSwipeTopShow != null )
			{	
				dlgSwipeTopShow.hide();
				dlgSwipeTopShow.dismiss();
				dlgSwipeTopShow = null;
			}
		}
		catch(Exception ex)
		{
			CommonFunctions.DoCatchOperation(ex);
		}					
	}
	
	/**
	 * These Runnables take no arguments, so callers set _strMsg before posting the show variants.
	 */
	private Runnable doShowTimeoutMsg = new Runnable()
	{
		public void run()
		{
			showDialog(_strMsg);
		}
	};
	
	private Runnable doShowTopDlg = new Runnable()
	{
		public void run()
		{
			showTopDialog(_strMsg);
		}
	};
	
	private Runnable doHideTopDlg = new Runnable()
	{
		public void run()
		{
			hideTopDialog();
		}
	};
	
	private Runnable doShowSwipeTopDlg = new Runnable()
	{
		public void run()
		{
			showSwipeTopDialog(_strMsg);
		}
	};
	
	private Runnable doHideSwipeTopDlg = new Runnable()
	{
		public void run()
		{
			hideSwipeTopDialog();
		}
	};
	
	/**
	 * Nothing is restored here; sale state lives in the static fields and is rebound in
	 * initLayout.
	 */
	@Override
	protected void restoreStateFromFreeze() 
	{
		
	}
	
	/**
	 * Stops any pending swipe, stops listening and closes both reader dialogs while the screen is
	 * hidden.
	 */
	@Override
	protected void onPause() 
	{
		if(CommonFunctions.gMerchantAccount==CommonFunctions.MerchantAccount.CommonMerchantAccountCardPresent)
		{
			if(myUniMagReader != null)
			{
				myUniMagReader.stopSwipeCard();
				myUniMagReader.unregisterListen();
			}
			hideTopDialog();
			hideSwipeTopDialog();
		}
		super.onPause();
	}
	
	@Override
    public void onStart()
    {        
        super.onStart();
    }
	
	@Override
    public void onResume()
    {        
		super.onResume();        
		// onPause lets the reader go while another screen is in front, so it listens again here.
		if(CommonFunctions.gMerchantAccount==CommonFunctions.MerchantAccount.CommonMerchantAccountCardPresent && myUniMagReader != null)
		{
			myUniMagReader.registerListen();
		}
    }
	
	@Override
	public void onStop() 
	{
		super.onStop();
	}
	
    /**
     * Ends a pending request only while its progress dialog is showing.
     */
    @Override
	public void onDestroy() 
	{
		if(dataLoadProgress !=null && dataLoadProgress.isShowing())
        {
            stopThread();    
        }
        super.onDestroy();      
	}
    
    //Overwrite uniMagReaderMsg Interface
	@Override
	public void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData)
	{
		// Handles a finished swipe on card-present accounts. Bit 0x04 of the flag is tested, but
		// either outcome stores the bytes as text. The reader dialogs are then closed, and a swipe
		// that passes ValidateSwipeData starts the same checkout event as the Checkout button.
		if(CommonFunctions.gMerchantAccount==CommonFunctions.MerchantAccount.CommonMerchantAccountCardPresent)
		{
			byte status = (byte)(flagOfCardData & 0x04);
			if(status == 0x00)
    		{
    			_strMSRData = new String(cardData);
    		}
    		if(status == 0x04)
    		{
    			_strMSRData = new String(cardData);
    		}
    		
    		_MSRData=null;
			// A fresh array for each swipe, so _MSRData never shares storage with the array the
			// reader passed in.
			_MSRData = new byte[cardData.length];
			System.arraycopy(cardData, 0, _MSRData, 0, cardData.length);
						
    		handler.post(doHideTopDlg);
    		handler.post(doHideSwipeTopDlg);
    		
    		if(ValidateSwipeData())
    			ExecuteEvent(Events.checkoutButtonEvent);
		}
	}

	@Override
	public void onReceiveMsgConnected() 
	{
		if(CommonFunctions.gMerchantAccount==CommonFunctions.MerchantAccount.CommonMerchantAccountCardPresent)
		{
			// doUpdateTV reads this flag to show the swipe button on a green panel, or to hide it
			// on a red one.
			_isOK = true;
			handler.post(doHideTopDlg);
			handler.post(doHideSwipeTopDlg);
	        handler.post(doUpdateTV);
		}
	}

	@Override
	public void onReceiveMsgDisconnected() 
	{
		if(CommonFunctions.gMerchantAccount==CommonFunctions.MerchantAccount.CommonMerchantAccountCardPresent)
		{
			_isOK = false;
			handler.post(doHideTopDlg);
			handler.post(doHideSwipeTopDlg);
	        handler.post(doUpdateTV);
		}
	}
	
	/**
	 * Connection state, written by the connect and disconnect callbacks and read by doUpdateTV.
	 */
	private boolean _isOK = false;
	private Runnable doUpdateTV = new Runnable() 
    {
		@Override
        public void run() 
        {
        	if(!_isOK)
			{
    			btnSwipeCard.setVisibility(View.GONE);
    			tvStatus.setText("UniMag is disconnected.");
    			rlSwipeCard.setBackgroundColor(getResources().getColor(R.color.colorRed));
			}
			else
			{
				btnSwipeCard.setVisibility(View.VISIBLE);
				tvStatus.setText("UniMag is connected.");
				rlSwipeCard.setBackgroundColor(getResources().getColor(R.color.colorGreen));
			}
		}
		
	};
	
	@Override
	public void onReceiveMsgTimeout(String strTimeoutMsg) 
	{
		if(CommonFunctions.gMerchantAccount==CommonFunctions.MerchantAccount.CommonMerchantAccountCardPresent)
		{
			// Timeout and storage-failure messages both close any prompt and then show the
			// reader's text in an OK box.
			_strMsg = strTimeoutMsg;
			handler.post(doHideTopDlg);
			handler.post(doHideSwipeTopDlg);
			handler.post(doShowTimeoutMsg);
		}
	}

	@Override
	public void onReceiveMsgToConnect() 
	{
		if(CommonFunctions.gMerchantAccount==CommonFunctions.MerchantAccount.CommonMerchantAccountCardPresent)
		{
			handler.post(doHideTopDlg);
			handler.post(doHideSwipeTopDlg); 
			// Power-up notice with no buttons, left up until the next reader event hides it.
			_strMsg = "Powering up credit card reader.";
			handler.post(doShowTopDlg);
		}
	}
	
	@Override
	public void onReceiveMsgToSwipeCard() 
	{
		if(CommonFunctions.gMerchantAccount==CommonFunctions.MerchantAccount.CommonMerchantAccountCardPresent)
		{
			handler.post(doHideTopDlg);
			handler.post(doHideSwipeTopDlg);		
			// Swipe prompt with Cancel, replaced when card data, a timeout or a failure arrives.
			_strMsg = "Please swipe a credit card.";
			handler.post(doShowSwipeTopDlg);
		}
	}
	
	@Override
	public void onReceiveMsgSDCardDFailed(String strSDCardFailed) 
	{
		if(CommonFunctions.gMerchantAccount==CommonFunctions.MerchantAccount.CommonMerchantAccountCardPresent)
		{
			_strMsg = strSDCardFailed;
			handler.post(doHideTopDlg);
			handler.post(doHideSwipeTopDlg);
			handler.post(doShowTimeoutMsg);
		}
	}
	
	/**
	 * Grants request types 0 through 3 and refuses any other type.
	 */
	@Override
	public boolean getUserGrant(int type, String strMessage)
	{
		switch(type)
		{
			case 0:
				return true;
			case 1:
				return true;
			case 2:
				return true;
			case 3:
				return true;
			default:
				break;
		}
		return false;
	}

	@Override
	public void onReceiveMsgFailureInfo(int index, String strMessage) 
	{
		// Failure info only closes the prompts, on any merchant account; its message is not shown.
		handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
	}
}
