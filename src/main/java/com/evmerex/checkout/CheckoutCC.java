/*
 * Android checkout screen that collects credit card and cardholder details, checks them, and
 * passes them on to a signature screen. On creation it fills the fields from intent extras:
 * customer names and email, a previously entered card, the card type label, and the charge amount.
 * The Proceed button runs a fixed chain of checks, and only when every check passes does it pack
 * the fields into a CheckoutCreditCard. That card and the incoming CheckoutSummary are then sent
 * to CCSignature, started for a result. When that screen returns OK or RESULT_FIRST_USER, this
 * activity passes the same code back to its own caller and closes.
 */
package com.evmerex.checkout;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evmerex.beans.CheckoutCreditCard;
import com.evmerex.beans.CheckoutCustomers;
import com.evmerex.beans.CheckoutSummary;
import com.evmerex.common.CommonFunctions;
import com.evmerex.login.R;

import java.util.Date;

import pl.alsavia.vetch.ancal.CommonActivity;

public class CheckoutCC extends CommonActivity {


	/*Start:UI controls*/
	TextView tvCharge,tvCardType;
	EditText txtCCNo, txtZip,txtMonth,txtYear,txtCVV,txtFirstName,txtMI,txtLastName,txtEmail;
	/*End:UI controls*/

	CheckoutActivity objCheckout = new CheckoutActivity();
	/**
	 * Request code for the signature screen; onActivityResult compares against it so it only
	 * reacts to results from that screen.
	 */
	private final int CHECKOUT_SIGN = 5;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkout_cc);

		// Must run after setContentView, because findViewById returns views only from the inflated
		// layout.
		initLayout();
	}

	//Initialize all layout components.
	private void initLayout(){

		SetActivityTitle(getString(R.string.title_checkoutCC));
		SetActivityIcon();

		/*Start:Initialized UI Controls*/
		tvCharge = (TextView) findViewById(R.id.tvCharge);
		tvCardType = (TextView) findViewById(R.id.tvCardType);

		txtCCNo = (EditText) findViewById(R.id.txtCCNo);
		txtZip = (EditText) findViewById(R.id.txtZip);
		txtMonth = (EditText) findViewById(R.id.txtMonth);
		txtYear = (EditText) findViewById(R.id.txtYear);
		txtCVV = (EditText) findViewById(R.id.txtCVV);
		txtFirstName = (EditText) findViewById(R.id.txtFirstName);
		txtMI = (EditText) findViewById(R.id.txtMI);
		txtLastName = (EditText) findViewById(R.id.txtLastName);
		txtEmail = (EditText) findViewById(R.id.txtEmail);


		/*End:Initialized UI Controls*/

		Bundle result = getIntent().getExtras();
		// With no extras the fields stay empty and the labels keep their layout text, but the
		// Proceed button is still wired below.
		if(result != null){

			/*Fill Customer Information of Credit Card*/
			if(result.getSerializable("CustomerCC")!=null){

				CheckoutCustomers objCust = (CheckoutCustomers) result.getSerializable("CustomerCC");
				// Customer details are copied only for a real customer, meaning CustomerID above
				// zero.
				if(objCust != null && objCust.CustomerID > 0){
					txtFirstName.setText(objCust.FirstName);
					txtLastName.setText(objCust.LastName);
					txtEmail.setText(objCust.EmailId);
				}
			}
			/*Restore Last entered Credit Card*/
			if(result.getSerializable("CardInfo")!=null){

				// This runs after the customer block, so when both extras exist, the card's names
				// and email replace the customer's.
				CheckoutCreditCard objCard = (CheckoutCreditCard) result.getSerializable("CardInfo");
				if(objCard !=null){

					txtCCNo.setText(objCard.CardNo);
					txtZip.setText(objCard.Zip);
					// Month and year are ints, so a stored month 3 shows as "3" with no leading
					// zero.
					txtMonth.setText(String.valueOf(objCard.CCMonth));
					txtYear.setText(String.valueOf(objCard.CCYear));
					txtCVV.setText(String.valueOf(objCard.CVV));
					txtFirstName.setText(objCard.FirstName);
					txtMI.setText(objCard.MiddleName);
					txtLastName.setText(objCard.LastName);
					txtEmail.setText(objCard.EmailId);
				}
			}	
			if(result.getString("CCType")!=null)
				tvCardType.setText(result.getString("CCType"));

			if(result.getString("charge")!=null){
				// Prefixes the currency symbol held in CommonFunctions.gCurrency to the charge
				// text as given, with no formatting of the number.
				String amount_sign = CommonFunctions.gCurrency;
				amount_sign = amount_sign+ result.getString("charge");
				tvCharge.setText(amount_sign);
			}
		}

		Button btnProceed = (Button) findViewById(R.id.btnProceedCC);
		btnProceed.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try{

					// Each branch shows one warning and stops, so only the first failing field is
					// reported per tap. The card number is checked only for being exactly 16
					// characters long.
					if(!CommonFunctions.HasValue(txtCCNo.getText().toString())||txtCCNo.getText().toString().length()!= 16){

						AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
						alertbox.setTitle("Warning..");
						alertbox.setMessage(getResources().getString(R.string.msg_ccno));
						alertbox.setNeutralButton("OK", null);
						alertbox.show();

					}////****Start Validation For Zip code****
					else if(!CommonFunctions.HasValue(txtZip.getText().toString()) || txtZip.getText().toString().length() !=5){

						AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
						alertbox.setTitle("Warning..");
						alertbox.setMessage(getResources().getString(R.string.msg_validZip));
						alertbox.setNeutralButton("OK", null);
						alertbox.show();
					}//////****Start Validation For Month****
					else if(!CommonFunctions.HasValue(txtMonth.getText().toString())){

						AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
						alertbox.setTitle("Warning..");
						alertbox.setMessage(getResources().getString(R.string.msg_ccmonth));
						alertbox.setNeutralButton("OK", null);
						alertbox.show();
					}
					else if(Integer.parseInt(txtMonth.getText().toString()) < 1 || Integer.parseInt(txtMonth.getText().toString()) > 12){
						AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
						alertbox.setTitle("Warning..");
						alertbox.setMessage(getResources().getString(R.string.msg_validmonth));
						alertbox.setNeutralButton("OK", null);
						alertbox.show();
					}////****Start Validation For Year****
					else if(!CommonFunctions.HasValue(txtYear.getText().toString())){
						AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
						alertbox.setTitle("Warning..");
						alertbox.setMessage(getResources().getString(R.string.msg_ccyear));
						alertbox.setNeutralButton("OK", null);
						alertbox.show();
					}
					else if(Integer.parseInt(txtYear.getText().toString()) < 1){
						AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
						alertbox.setTitle("Warning..");
						alertbox.setMessage(getResources().getString(R.string.msg_validyear));
						alertbox.setNeutralButton("OK", null);
						alertbox.show();
					}
					else if(CommonFunctions.convertStringToDate(CommonFunctions.wsDateFormatter,String.valueOf(new Date().getYear()+1900).substring(0, 2)+String.format("%02d", Integer.parseInt(txtYear.getText().toString()))+"-"+(Integer.parseInt(txtMonth.getText().toString())+1)+"-1").before(new Date())){
						AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
						alertbox.setTitle("Warning..");
						alertbox.setMessage(getResources().getString(R.string.msg_validexpirydate));
						alertbox.setNeutralButton("OK", null);
						alertbox.show();
					}///****Start Validation For CVV
					else if(!CommonFunctions.HasValue(txtCVV.getText().toString())){

						AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
						alertbox.setTitle("Warning..");
						alertbox.setMessage(getResources().getString(R.string.msg_cvv));
						alertbox.setNeutralButton("OK", null);
						alertbox.show();
					}
					else if(txtCVV.getText().toString().length() !=3 && txtCVV.getText().toString().length() !=4){

						AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
						alertbox.setTitle("Warning..");
						alertbox.setMessage(getResources().getString(R.string.msg_validcvv));
						alertbox.setNeutralButton("OK", null);
						alertbox.show();
					}//***Start Validation For First Name
					else if(!CommonFunctions.HasValue(txtFirstName.getText().toString())){

						AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
						alertbox.setTitle("Warning..");
						alertbox.setMessage(getResources().getString(R.string.msg_firstname));
						alertbox.setNeutralButton("OK", null);
						alertbox.show();
					}//**End Validation For FirstName

					//***Start Validation For Last Name
					else if(!CommonFunctions.HasValue(txtLastName.getText().toString())){

						AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
						alertbox.setTitle("Warning..");
						alertbox.setMessage(getResources().getString(R.string.msg_lastname));
						alertbox.setNeutralButton("OK", null);
						alertbox.show();
					}
					//**End Validation For LastName
					//***Start Validation For Email
					else if(!CommonFunctions.HasValue(txtEmail.getText().toString())){
						AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
						alertbox.setTitle("Warning..");
						alertbox.setMessage(getResources().getString(R.string.msg_email));
						alertbox.setNeutralButton("OK", null);
						alertbox.show();
					}
					else if(!CommonFunctions.validateEmail(txtEmail.getText().toString())){
						AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
						alertbox.setTitle("Warning..");
						alertbox.setMessage(getResources().getString(R.string.msg_validEmail));
						alertbox.setNeutralButton("OK", null);
						alertbox.show();
					}
					else				
						RedirectToSignature();

				}catch(Exception e){
					// Exceptions from parsing or date conversion go to
					// CommonFunctions.DoCatchOperation, so they do not leave the click handler.
					CommonFunctions.DoCatchOperation(e);
				}
			}
		});

	}




	/**
	 * Called only once every check in the click handler has passed. The middle initial is copied
	 * as entered, because nothing checks it.
	 */
	private void RedirectToSignature(){

		CheckoutCreditCard objCC = new CheckoutCreditCard();
		objCC.CardNo = txtCCNo.getText().toString();
		objCC.Zip  = txtZip.getText().toString();
		// These parses run after validation. The CVV stays text, so a leading zero is kept.
		objCC.CCMonth =Integer.parseInt(txtMonth.getText().toString());
		objCC.CCYear = Integer.parseInt(txtYear.getText().toString());
		objCC.CVV = txtCVV.getText().toString();
		objCC.FirstName = txtFirstName.getText().toString();
		objCC.MiddleName = txtMI.getText().toString();
		objCC.LastName = txtLastName.getText().toString();
		objCC.EmailId = txtEmail.getText().toString();


		/***Get checkout summary from intent***/
		Bundle result = getIntent().getExtras();
		// Without a CheckoutSummary in the extras, nothing is started, and the tap has no visible
		// effect.
		if(result != null){
			if(result.getSerializable("CheckoutSummary")!=null){

				CheckoutSummary objSummary = (CheckoutSummary) result.getSerializable("CheckoutSummary");
				if(objSummary != null){

					Bundle bundle = new Bundle();
					bundle.putSerializable("CheckoutSummary", objSummary);
					// The next screen gets both the original summary and the newly built card
					// under separate keys.
					bundle.putSerializable("CheckoutCC", objCC);

					//Go to next screen.
					Intent signScreen = new Intent(getBaseContext(), CCSignature.class);
					signScreen.putExtras(bundle);
					// Started for a result, so onActivityResult below receives the signature
					// screen's outcome tagged with CHECKOUT_SIGN.
					startActivityForResult(signScreen, CHECKOUT_SIGN);
				}
			}
		}		
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent rIntent){
		// Only OK and RESULT_FIRST_USER are handled. Any other code, such as a cancel, leaves this
		// screen open with its fields intact.
		switch(resultCode){
		case RESULT_OK:
		case RESULT_FIRST_USER:
		{
			if(requestCode == CHECKOUT_SIGN){
				Intent mIntent = new Intent();
				// Passes the signature screen's result code back to the activity that started this
				// one, with an empty intent, before finishing.
				setResult(resultCode,mIntent);
				finish();
			}
			break;
		}
		}
	}



	/**
	 * Overridden with an empty body, so this screen restores nothing through this hook.
	 */
	@Override
	protected void restoreStateFromFreeze() {}
	/**
	 * These lifecycle overrides only call the superclass and add no behaviour of their own.
	 */
	@Override
	public void onStart(){
		super.onStart();
	}
	@Override
	public void onResume(){
		super.onResume();
	}
	@Override
	public void onStop(){
		super.onStop();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
}
