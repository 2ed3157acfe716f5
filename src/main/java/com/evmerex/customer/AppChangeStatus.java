/*
 * Shows a list of appointment statuses with the current one marked, and sends the status the user
 * picks to a web service. onCreate reads the appointment from the intent extras, and BindList
 * builds the rows from one of two parallel id/label table pairs, chosen by the static dataFrom. A
 * row click first checks the pick against the appointment date and checkout rights. It then opens
 * checkout, asks for a reason, or calls ExecuteEvent directly. ExecuteEvent runs ChangeStatus on a
 * worker thread behind a spinner, and startDrawing then shows any error on the UI thread. A reply
 * of "true" returns the new status id and name to the caller and closes the screen; a 65-second
 * timer offers a retry if the spinner is still up.
 */
package com.evmerex.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.evmerex.checkout.CheckoutActivity;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.xmlpull.v1.XmlPullParser;

import pl.alsavia.vetch.ancal.CommonActivity;

/**
 * Relies on CommonActivity for the title, icon and network helpers, and for the
 * restoreStateFromFreeze hook overridden at the end.
 */
public class AppChangeStatus extends CommonActivity {

    /**
     * Appended to CommonFunctions.wsURL as the last path segment of the POST address.
     */
    private static final String METHOD_NAME = "ChangeAppointmentStatus";
    /**
     * Static, so it must be set before this screen starts; fromCalendar selects the aAppStatus
     * tables and any other value the aStatus tables. The value is also passed on to CheckoutActivity.
     */
    public static short dataFrom=0;

    /**
     * Created in onCreateDialog on the first showDialog call, so it stays null until a request has
     * been started; stopThread checks for null for this reason.
     */
    ProgressDialog dataLoadProgress;
    /**
     * Non-null from the start of a request until stopThread clears it; the timeout timer reads it
     * to tell whether the request is still pending.
     */
    Thread getServerData;

    /**
     * Created in startChangeStatusThread on the UI thread, so the runnables it posts run on that
     * thread.
     */
    private Handler mHandler;

    /**
     * Dialog id shared by showDialog, dismissDialog and the switch in onCreateDialog.
     */
    private final int mDialogProgress = 1;

    /**
     * Holds the server's answer, where "true" means success, or "Host is unresolved" after a
     * connection failure. ChangeStatus never clears it first, so doAction empties it after showing
     * it to stop an old text from being shown again.
     */
    String sMessage = "";

    /**
     * Label of the picked status, returned to the caller as "AppStatus". Being static, it keeps
     * its value across instances of the screen.
     */
    private static String sAppStatus = "";


    //0-Accepted,1-Show,2-No Show,3-Service in Progress,4-Service Complete(Check-Out)
    //5-Canceled,6-Need Acceptance,7-Denied,8-Awaiting Confirmation,9-Confirmed

    //0-Accepted,1-Deny,2-Confirmed,3-Show,4-No Show,5-Service in Progress,6-Service Complete(Checkout),7-Cancel

    private final String[] aStatusID = {"1", "2", "3", "4", "5", "6", "7", "8", "10", "11"};
    /**
     * Parallel to aStatusID, and a row's position is its index in both arrays. The ids run 1 to 8
     * and then 10 and 11, so a row's id is not always its position plus one.
     */
    private final String[] aStatus = {"Accepted", "Show", "No Show", "Service In Progress", "Service Complete", "Cancel", "Need Acceptance", "Denied", "Awaiting Confirmation", "Confirmed"};

    /**
     * Parallel to aAppStatus below, used when dataFrom is fromCalendar; an id's position here is
     * its row in the list.
     */
    private final String[] aAppStatusID = {"1", "8", "11", "2", "3", "4", "5", "6"};
    /**
     * Eight labels matched by position to aAppStatusID; for example, row 2 "Confirmed" maps to id
     * 11.
     */
    private final String[] aAppStatus = {"Accepted", "Deny", "Confirmed", "Show", "No Show", "Service In Progress", "Service Complete(Checkout)", "Cancel"};

    /**
     * Each of these fields starts at its default and, apart from sReason and
     * IsCancelledByCustomer, is filled from the intent extras; all are sent as form fields by
     * ChangeStatus.
     */
    long lCustomerID = 0;
    long lAppointmentID = 0;
    long lRuleID = 0;
    String sAppDate = "";
    /**
     * Holds the appointment's current status, which decides the marked row; a click then
     * overwrites it with the picked id before any check or dialog runs.
     */
    int iAppStatusID = 0;
    /**
     * Set only by the Cancel and Denied reason dialogs; any other pick sends whatever it last
     * held, which is empty at first.
     */
    String sReason = "";
    Boolean IsEditSeries = false;
    Boolean IsCancelledByCustomer = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.appchangestatus);

        // A failure in either step is passed to DoCatchOperation, and the screen stays with
        // whatever had been built by then.
        try {
            initLayout();
            BindList();
        } catch (Exception ex) {
            CommonFunctions.DoCatchOperation(ex);
        }
    }

    private void initLayout() {
        SetActivityTitle(getString(R.string.title_appchangestatus));
        SetActivityIcon();

        // With no extras, every field keeps its default of zero, empty text or false.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            lCustomerID = extras.getLong("lCustomerID");
            lAppointmentID = extras.getLong("lAppointmentID");
            lRuleID = extras.getLong("lRuleID");

            // A missing key yields 0, which matches no id in either table, so no row is marked.
            iAppStatusID = extras.getInt("iAppStatusID");

            if (extras.getString("sAppDate") != null)
                sAppDate = extras.getString("sAppDate");
            if (extras.containsKey("IsEditSeries")){
                IsEditSeries = extras.getBoolean("IsEditSeries");
            }
        }
    }

    /**
     * Single entry point for sending. When there is no network it opens RetryDialog, whose Retry
     * button calls back in here, so this repeats until the network is up or the user cancels.
     */
    private void ExecuteEvent() {
        if (checkNetworkRechability()) {
            startChangeStatusThread();
        } else {
            RetryDialog(getResources().getString(R.string.msg_connection));
        }
    }

    /**
     * Retry runs ExecuteEvent again. Cancel logs the user out and opens LoginActivity with
     * FLAG_ACTIVITY_CLEAR_TOP, which drops the activities above an existing login screen.
     */
    private void RetryDialog(String sMsg) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setTitle("Warning..");
        alertbox.setMessage(sMsg);
        alertbox.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface p1, int p2) {
                ExecuteEvent();
            }
        });

        alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CollectionList.DoLogout(getBaseContext());
                Intent lIntent = new Intent(getBaseContext(), LoginActivity.class);
                lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(lIntent);
            }
        });

        alertbox.show();
    }

    private void BindList() {
        ListView lstChangeStatus = (ListView) findViewById(R.id.lstChangeStatus);

        List<Map<String, String>> list = new ArrayList<Map<String, String>>();

        int len;

        // len comes from the same table that the click handler indexes, so every clicked position
        // is a valid index.
        if (dataFrom==CommonFunctions.NavigationFrom.fromCalendar)
            len=aAppStatus.length;
        else
            len=aStatus.length;

        for (int i = 0; i < len; i++) {
            Map<String, String> map = new HashMap<String, String>();

            if (dataFrom==CommonFunctions.NavigationFrom.fromCalendar) {
                map.put("status", aAppStatus[i]);

                // The row whose id equals the current status gets the selected mark and every
                // other row a spacer; ids are unique, so at most one row is marked.
                if (iAppStatusID == Integer.parseInt(aAppStatusID[i])) {
                    // The drawable's resource id is stored as text; SimpleAdapter binds a string
                    // to an ImageView by parsing it as a resource id.
                    map.put("marked", String.valueOf(R.drawable.selected));
                } else {
                    map.put("marked", String.valueOf(R.drawable.spacer));
                }
            } else {
                map.put("status", aStatus[i]);

                if (iAppStatusID == Integer.parseInt(aStatusID[i])) {
                    map.put("marked", String.valueOf(R.drawable.selected));
                } else {
                    map.put("marked", String.valueOf(R.drawable.spacer));
                }
            }
            list.add(map);
        }

        // "status" fills R.id.txtview and "marked" fills R.id.imgSelected in each
        // R.layout.layout_marked row.
        SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.layout_marked,
                new String[]{"status", "marked"}, new int[]{R.id.txtview, R.id.imgSelected});

        lstChangeStatus.setAdapter(adapter);

        lstChangeStatus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parentView, View childView, int position, long id) {
                if (dataFrom==CommonFunctions.NavigationFrom.fromCalendar) {
                    iAppStatusID = Integer.parseInt(aAppStatusID[position]);
                    sAppStatus = aAppStatus[position];
                } else {
                    iAppStatusID = Integer.parseInt(aStatusID[position]);
                    sAppStatus = aStatus[position];
                }

                Date curDate =new Date();
                // Rebuilds the date from year, month and day alone, giving today at midnight. An
                // appointment dated today parses to the same instant, after() returns false, and
                // the status is allowed.
                curDate = new Date(curDate.getYear(),curDate.getMonth(),curDate.getDate());

                // Show, No Show, Service In Progress and Service Complete cannot be set on an
                // appointment dated after today.
                if (CommonFunctions.convertStringToDate(CommonFunctions.dateFormatter,sAppDate).after(curDate)
                        && (iAppStatusID == CommonFunctions.AppointmentStatus.Show || iAppStatusID == CommonFunctions.AppointmentStatus.NoShow
                                || iAppStatusID == CommonFunctions.AppointmentStatus.ServiceInProgress || iAppStatusID == CommonFunctions.AppointmentStatus.ServiceComplete)) {
                    //Show, No Show, Service in progress, Service Complete
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(parentView.getContext());
                    alertbox.setTitle("Warning..");
                    alertbox.setMessage(R.string.msg_futureAppointment);

                    alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface p1, int p2) {
                            return;
                        }
                    });
                    alertbox.show();
                } else {
                    // Service Complete does not call the web service from here; it hands the
                    // appointment to CheckoutActivity through that class's static fields.
                    if (iAppStatusID == CommonFunctions.AppointmentStatus.ServiceComplete) {
                        // Only a rights value of exactly 2 opens checkout; any other value shows
                        // the no-rights warning.
                        if (CommonFunctions.gCheckoutRights != 2) {
                            AlertDialog.Builder alertbox = new AlertDialog.Builder(AppChangeStatus.this);
                            alertbox.setTitle("Warning..");
                            alertbox.setMessage(getResources().getString(R.string.msg_norightscheckout));

                            alertbox.setNeutralButton("OK", null);
                            alertbox.show();
                        } else {
                            // With a customer id of 0 or less the click does nothing further.
                            if (lCustomerID > 0) {
                                // Fresh lists and the appointment's date, rule and source are set
                                // on CheckoutActivity before GetTodayCustomers is called for this
                                // customer and the screen is opened.
                                CheckoutActivity.objPoints = new ArrayList<>();
                                CheckoutActivity.objCustomer = new ArrayList<>();
                                CheckoutActivity.sCheckoutDate = sAppDate;
                                CheckoutActivity.lRuleID = lRuleID;
                                CheckoutActivity.dataFrom = dataFrom;


                                CustomerListActivity.GetTodayCustomers(lCustomerID);

                                Intent checkoutScreen = new Intent(getBaseContext(), CheckoutActivity.class);
                                startActivity(checkoutScreen);
                            }
                        }

                    } else if (iAppStatusID == CommonFunctions.AppointmentStatus.Cancel) {
                        //Cancel
                        AlertDialog.Builder alertbox = new AlertDialog.Builder(parentView.getContext());
                        // The reason box is required. An empty box only shows a toast, and since
                        // the OK button closes the dialog, the user has to pick Cancel again.
                        alertbox.setTitle("Enter Reason");

                        LinearLayout layoutMain = new LinearLayout(parentView.getContext());
                        LinearLayout layoutChild1 = new LinearLayout(parentView.getContext());
                        LinearLayout layoutChild2 = new LinearLayout(parentView.getContext());

                        layoutMain.setOrientation(LinearLayout.VERTICAL);

                        final CheckBox chkCancel = new CheckBox(parentView.getContext());
                        chkCancel.setText("Cancellation request from the customer?");
                        chkCancel.setTextSize(13);
                        layoutChild1.addView(chkCancel);

                        final EditText txtReason = new EditText(parentView.getContext());
                        txtReason.setLines(3);
                        txtReason.setMaxLines(3);
                        txtReason.setGravity(Gravity.TOP);
                        txtReason.setWidth(300);
                        layoutChild2.addView(txtReason);

                        layoutMain.addView(layoutChild1);
                        layoutMain.addView(layoutChild2);
                        alertbox.setView(layoutMain);

                        alertbox.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface p1, int p2) {
                                String textString = txtReason.getText().toString();

                                if (CommonFunctions.HasValue(textString)) {
                                    // IsCancelledByCustomer is only ever set here, so a later
                                    // Denied or other send carries the last value chosen in this
                                    // dialog.
                                    IsCancelledByCustomer = chkCancel.isChecked();
                                    sReason = textString;

                                    ExecuteEvent();
                                } else {
                                    Toast.makeText(parentView.getContext(), "Please enter reason.", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface p1, int p2) {
                                return;
                            }
                        });

                        alertbox.show();
                    }
                    else if (iAppStatusID == CommonFunctions.AppointmentStatus.Denied) {
                        //Denied
                        AlertDialog.Builder alertbox = new AlertDialog.Builder(parentView.getContext());
                        // Same reason prompt without the customer checkbox; IsCancelledByCustomer
                        // is left as it was.
                        alertbox.setTitle("Enter Reason");

                        final EditText txtReason = new EditText(parentView.getContext());
                        txtReason.setLines(3);
                        txtReason.setMaxLines(3);
                        txtReason.setGravity(Gravity.TOP);
                        alertbox.setView(txtReason);

                        alertbox.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface p1, int p2) {
                                String textString = txtReason.getText().toString();

                                if (CommonFunctions.HasValue(textString)) {
                                    sReason = textString;
                                    ExecuteEvent();
                                } else {
                                    Toast.makeText(parentView.getContext(), "Please enter reason.", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface p1, int p2) {
                                return;
                            }
                        });

                        alertbox.show();
                    }
                    else {
                        // Every other status, including ones already held, is sent at once with
                        // the current sReason.
                        ExecuteEvent();
                    }
                }
            }
        });
    }

    /**
     * Sets the appointment, status and comment, then runs the request on the calling thread and
     * returns sMessage, which is "true" on success. Success also sets this screen's result and
     * finishes it, just as a list pick does.
     */
    public String ChangeStatus(long lAppID, int iStatusID, String sComments) {
        lAppointmentID = lAppID;
        iAppStatusID = iStatusID;
        sReason = sComments;

        ChangeStatus();
        return sMessage;
    }

    private void ChangeStatus() {
        HttpPost request = new HttpPost(CommonFunctions.wsURL + "/" + METHOD_NAME);

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // Booleans are sent as "true" or "false". AppDate and RuleID come from the extras, not
        // from the arguments of the public overload.
        params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
        params.add(new BasicNameValuePair("AppointmentID", String.valueOf(lAppointmentID)));
        params.add(new BasicNameValuePair("RuleID", String.valueOf(lRuleID)));
        params.add(new BasicNameValuePair("AppDate", sAppDate));
        params.add(new BasicNameValuePair("AppointmentStatus", String.valueOf(iAppStatusID)));
        params.add(new BasicNameValuePair("Reason", sReason));
        params.add(new BasicNameValuePair("IsEditSeries", String.valueOf(IsEditSeries)));
        params.add(new BasicNameValuePair("IsCancelledByCustomer", String.valueOf(IsCancelledByCustomer)));
        params.add(new BasicNameValuePair("Device", "Android"));
        params.add(new BasicNameValuePair("SecurityCode", "U2VtYXBob3JlQDA5"));

        // Every failure before a reply arrives sets "Host is unresolved" and returns, which makes
        // doAction offer a retry instead of a plain warning.
        try {
            request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e1) {
            sMessage = "Host is unresolved";
            CommonFunctions.DoCatchOperation(e1);
            return;
        }

        HttpResponse response = null;
        // A new client is used for each call, and its connection manager is shut down in the
        // finally block whatever the outcome.
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            response = client.execute(request);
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
            int sCode = response.getStatusLine().getStatusCode();
            if (sCode == HttpStatus.SC_OK) {
                // The reply is read as XML, and the text of the first <string> element becomes
                // sMessage; for example, <string>true</string> gives "true". If there is no such
                // element, sMessage keeps its earlier value.
                XmlPullParser xmlpull = Xml.newPullParser();

                xmlpull.setInput(new StringReader(EntityUtils.toString(response.getEntity())));

                int eventCode = xmlpull.getEventType();

                while (eventCode != XmlPullParser.END_DOCUMENT) {
                    if (eventCode == XmlPullParser.START_TAG && "string".equals(xmlpull.getName())) {
                        sMessage = xmlpull.nextText();

                        break;
                    }
                    eventCode = xmlpull.next();
                }
            } else if (sCode == HttpStatus.SC_NOT_FOUND) {
                sMessage = "Host is unresolved";
                // Both non-200 branches set the retry message and then throw, so the catch below
                // logs the status code while the client is still shut down.
                throw new IOException("WS Call Failed-" + sCode + ": AppChangeStatus -> ChangeStatus()");
            } else {
                sMessage = "Host is unresolved";
                throw new IOException("WS Call Failed-" + sCode + ": AppChangeStatus -> ChangeStatus()");
            }

            // On success the caller gets AppStatusID and AppStatus in the result intent with
            // RESULT_OK, and the screen closes.
            if (sMessage.equals("true")) {
                Bundle bundle = new Bundle();
                bundle.putInt("AppStatusID", iAppStatusID);
                bundle.putString("AppStatus", sAppStatus);

                Intent mIntent = new Intent();
                mIntent.putExtras(bundle);

                setResult(Activity.RESULT_OK, mIntent);

                finish();
            }
        } catch (Exception ex) {
            CommonFunctions.DoCatchOperation(ex);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Runs on the UI thread after each request. An empty message or "true" needs nothing. A
     * connection failure opens RetryDialog; any other text is the server's own message, shown in a
     * warning.
     */
    private void doAction() {
        if (sMessage.length() > 0 && !sMessage.equals("true")) {
            if (sMessage.contains("Host is unresolved")) {
                sMessage = "";
                RetryDialog(getResources().getString(R.string.msg_connectivity));
            } else {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                alertbox.setTitle("Warning..");
                alertbox.setMessage(sMessage);
                alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface p1, int p2) {

                    }
                });
                alertbox.show();

                sMessage = "";
            }
        }
    }

    /**
     * Synchronized with stopThread so the two never change the thread and handler references at
     * once. stopThread only dismisses the spinner and drops the references; it does not interrupt
     * a thread that is still running.
     */
    private synchronized void startChangeStatusThread() {
        if (getServerData != null) {//if there is already another getServerData running
            stopThread();//stop the last getServerData
        }

        mHandler = new Handler();

        // Shows the spinner before the worker starts, so dataLoadProgress exists by the time the
        // timer or stopThread reads it.
        showDialog(mDialogProgress);

        getServerData = new Thread() {
            @Override
            public void run() {
                try {
                    ChangeStatus();

                    // Moves the result handling to the UI thread, where dialogs may be shown.
                    mHandler.post(startDrawing);
                } catch (Exception ex) {
                    stopThread();
                    CommonFunctions.DoCatchOperation(ex);
                }
            }
        };

        getServerData.start();

        // Ticks are ignored. After 65 seconds, if a request is still tracked and the spinner is
        // still visible, the spinner is closed and a retry is offered.
        new CountDownTimer(65000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                if (getServerData != null) {
                    if (dataLoadProgress.isShowing()) {
                        dismissDialog(mDialogProgress);
                        RetryDialog(getResources().getString(R.string.msg_connectivity));
                    }
                }
            }
        }.start();
    }

    /**
     * Dismisses a visible spinner and clears the thread and handler references, so a later timer
     * finish finds nothing pending.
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
     * doAction runs before stopThread, so any warning or retry dialog is already up when the
     * spinner is dismissed.
     */
    private Runnable startDrawing = new Runnable() {
        public void run() {
            doAction();

            stopThread();
        }
    };

    /**
     * The spinner can be cancelled, so the back key can hide it. Once hidden, the timer's
     * isShowing check fails and no retry is offered.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case mDialogProgress:
                dataLoadProgress = new ProgressDialog(this);
                dataLoadProgress.setMessage("Loading...");
                dataLoadProgress.setIndeterminate(true);
                dataLoadProgress.setCancelable(true);
                dataLoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog = dataLoadProgress;
                break;
            default:
                dialog = null;
                break;
        }

        return dialog;
    }

    /**
     * These lifecycle overrides, and onStop below, only call the superclass.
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
        // Clears the request state only when one is visibly in progress as the screen closes; one
        // left behind by a stop still shows its result on return.
        if (dataLoadProgress != null && dataLoadProgress.isShowing()) {
            stopThread();
        }
        super.onDestroy();
    }

    /**
     * Empty override of the CommonActivity hook; no state is restored, and onCreate reads the
     * extras again.
     */
    @Override
    protected void restoreStateFromFreeze() {

    }
}
