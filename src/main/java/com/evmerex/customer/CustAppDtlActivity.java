/*
 * Shows the details of one customer appointment and lets a user with enough rights move it to
 * another status. Input comes through static fields: objCustApp must hold the appointment before
 * the screen is created, and the customer name and photo are read from CustomerDetailActivity.
 * onCreate finds the views, then FillData copies the values into them once. The change-status
 * button checks rights and the current status, then opens AppChangeStatus for a result.
 * onActivityResult writes the returned status into both the label and objCustApp.
 */
package com.evmerex.customer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmerex.beans.CustomerAppointments;
import com.evmerex.common.CommonFunctions;
import com.evmerex.login.R;

import pl.alsavia.vetch.ancal.CommonActivity;

public class CustAppDtlActivity extends CommonActivity {


    /**
     * Request code that ties the reply from AppChangeStatus back to this screen in
     * onActivityResult.
     */
    private final int APP_DETAIL = 1 ;

    ImageView imgCustomer;
    TextView tvStatus;
    TextView tvCustomerName;
    TextView tvSP;
    TextView tvService;
    TextView tvPrice;
    TextView tvAppDate;
    TextView tvAmtPaid;
    TextView tvPtsCollected;
    TextView tvPtsRedeem;

    /**
     * Shared static appointment; when null, the detail labels stay empty and the button does
     * nothing. onActivityResult changes it in place, so any other holder of the same object sees
     * the new status.
     */
    public static CustomerAppointments objCustApp;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.customerappdetail);
        // initLayout must run before FillData, because FillData writes into the views that
        // initLayout finds.
        initLayout();
        FillData();
    }

    private void initLayout()   {

        SetActivityTitle(getString(R.string.title_customerAppDetail));
        SetActivityIcon();

        imgCustomer = (ImageView) findViewById(R.id.imgCustomer);
        tvCustomerName = (TextView) findViewById(R.id.tvCustomerName);
        tvStatus = (TextView) findViewById(R.id.tvStatus);
        tvSP = (TextView) findViewById(R.id.tvSP);
        tvService = (TextView) findViewById(R.id.tvService);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        tvAppDate = (TextView) findViewById(R.id.tvAppDate);
        tvAmtPaid = (TextView) findViewById(R.id.tvAmtPaid);
        tvPtsCollected = (TextView) findViewById(R.id.tvPtsCollected);
        tvPtsRedeem = (TextView) findViewById(R.id.tvPtsRedeem);

        //  Option to change the appointment status

        Button btnChangeStatus = (Button) findViewById(R.id.btnChangeStatus);
        btnChangeStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (objCustApp != null) {
                    try {
                        // Only a rights value of exactly 2 gets past this check; any other value
                        // shows the no-rights warning and stops before the status checks.
                        if (CommonFunctions.gCustomerRights != 2){
                            // msgbox
                            AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
                            alertbox.setTitle("Warning..");
                            alertbox.setMessage(getResources().getString(R.string.msg_norights));
                            alertbox.setNeutralButton("OK", null);
                            alertbox.show();
                            // Each warning returns at once, so at most one dialog shows per press
                            // and AppChangeStatus is only started when every check passes.
                            return;
                        }

                        //  Cannot update completed appointment
                        if (objCustApp.AppStatusID == CommonFunctions.AppointmentStatus.ServiceComplete) {
                            // msgbox
                            AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
                            alertbox.setTitle("Warning..");
                            alertbox.setMessage(getResources().getString(R.string.msg_appServiceComplete));
                            alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            });
                            alertbox.show();
                            return;
                        }

                        //  Final statuses: the appointment status cannot be changed
                        if (objCustApp.AppStatusID == CommonFunctions.AppointmentStatus.Cancel || objCustApp.AppStatusID == CommonFunctions.AppointmentStatus.Denied) {
                            // msgbox
                            AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
                            alertbox.setTitle("Warning..");
                            alertbox.setMessage(getResources().getString(R.string.msg_appStatusNoChange));
                            alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            });
                            alertbox.show();
                            return;
                        }

                        //  call the intent
                        Bundle bundle = new Bundle();
                        // The extras hand the customer id, appointment id, date and current status
                        // id to the status screen.
                        bundle.putLong("lCustomerID", CustomerDetailActivity.lCustomerID);
                        bundle.putLong("lAppointmentID", objCustApp.AppointmentID);
                        bundle.putString("sAppDate", objCustApp.AppointmentDate);
                        bundle.putInt("iAppStatusID", objCustApp.AppStatusID);

                        // The navigation source is set on a static field of AppChangeStatus before
                        // that screen is started.
                        AppChangeStatus.dataFrom = CommonFunctions.NavigationFrom.fromCustomer;

                        //  Start another activity : Appointment Change Status Screen
                        Intent appStatusScreen = new Intent(CustAppDtlActivity.this, AppChangeStatus.class);
                        appStatusScreen.putExtras(bundle);

                        // Using startActivityForResult with APP_DETAIL is what brings the chosen
                        // status back to onActivityResult.
                        startActivityForResult(appStatusScreen, APP_DETAIL);

                    } catch (Exception e) {
                        // Any exception raised while building the dialogs or the intent goes to
                        // DoCatchOperation instead of escaping the click handler.
                        CommonFunctions.DoCatchOperation(e);
                    }
                }
            }
        });

    }

    private void FillData()    {
        // The photo is set under the same check as the name, so when the name has no value neither
        // the name nor the photo is shown.
        if (CommonFunctions.HasValue(CustomerDetailActivity.sCustomerName)) {
            tvCustomerName.setText(Html.fromHtml("<b>Customer</b><br>" + CustomerDetailActivity.sCustomerName));
            imgCustomer.setImageDrawable(CustomerDetailActivity.sCustomerPhoto);

        }

        if (objCustApp != null) {

            //  Fill the details of the appointment
            tvStatus.setText(objCustApp.AppointmentStatus);
            tvSP.setText(objCustApp.ServiceProviderName);
            tvService.setText(objCustApp.ServiceName);
            // "%.2f" always shows two decimals, so 12.5 becomes "12.50". It uses the default
            // locale, so the separator may be a comma.
            tvPrice.setText(String.format("%.2f", objCustApp.Price));
            tvAppDate.setText(objCustApp.AppointmentDate);
            tvAmtPaid.setText(String.format("%.2f", objCustApp.AmountPaid));
            // The point counts are turned into strings before being shown.
            tvPtsCollected.setText(String.valueOf(objCustApp.PointsCollected));
            tvPtsRedeem.setText(String.valueOf(objCustApp.PointsRedeem));
        }

    }



    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Left empty: nothing is restored here, and the shown values come only from the static fields
     * read in FillData.
     */
    @Override
    protected void restoreStateFromFreeze() {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy()    {
        super.onDestroy();


    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent rIntent) {

        //  Check which request we're responding to
        if (requestCode == APP_DETAIL) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {

                Bundle rBundle = rIntent.getExtras();
                if (rBundle != null) {
                    // The screen only changes when the reply carries an AppStatus text; a reply
                    // without it leaves the label and objCustApp as they were.
                    if (rBundle.getString("AppStatus") != null) {
                        tvStatus.setText(rBundle.getString("AppStatus"));
                        // The int id is turned into a short by way of its text, so 3 becomes "3"
                        // and then 3. An id outside the short range would throw
                        // NumberFormatException here.
                        objCustApp.AppStatusID = Short.parseShort(String.valueOf(rBundle.getInt("AppStatusID")));
                        // Keeping objCustApp in step means the next button press checks the new
                        // status. For example, after a change to Cancel, pressing again shows the
                        // no-change warning.
                        objCustApp.AppointmentStatus = rBundle.getString("AppStatus");
                    }
                }
            }
        }

    }

}
