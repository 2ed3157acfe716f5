/*
 * Lets the user choose a gift certificate category and then one of its images, leaving the chosen
 * image in the static objGCImage and finishing with result -1. Categories are requested on the UI
 * thread and cached in a static list, so later openings show the picker without a request. Images
 * are fetched on a worker thread, and a Handler hands the result back to the UI thread to be bound
 * into a table. The string sMessage carries status between these steps: a request failure writes
 * "Host is unresolved", and each bind step turns that into a retry dialog whose Cancel logs out. A
 * 65-second CountDownTimer watches the image load, and stopThread tears down the spinner, timer,
 * Handler and thread reference together.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evmerex.beans.CheckoutGCCategory;
import com.evmerex.beans.CheckoutGCImages;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.common.DrawableManager;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;
import com.evmerex.parsers.CheckoutGCCategoryParser;
import com.evmerex.parsers.CheckoutGCImagesParser;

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

public class GCImages extends CommonActivity {
    // This is the thread on which we are running our data loading
    Thread getServerData;

    // This is the Handler class. We are calling it because after loading the
    // data into array, we want to set it
    // to our list
    private Handler mHandler;

    /**
     * Appended after a slash to CommonFunctions.wsURL to name the category endpoint;
     * METHOD_NAME_IMAGES does the same for the image endpoint.
     */
    private static final String METHOD_NAME = "GetGCCategory";
    private static final String METHOD_NAME_IMAGES = "GetGiftCertificateImages";
    /**
     * Id passed to showDialog and dismissDialog; onCreateDialog builds the spinner for it and
     * stores it in dataLoadProgress, so dataLoadProgress stays null until the spinner has first
     * been shown.
     */
    private final int mDialogProgress = 1;
    ProgressDialog dataLoadProgress;
    LinearLayout llImages;
    Button btnCategory;
    /**
     * Status shared by the fetch and bind steps: "Host is unresolved" marks a failed request,
     * "true" a parsed category list, and the retry paths reset it to "" before offering a retry.
     * During image loads it is written on the worker thread and read on the UI thread after the
     * Handler post.
     */
    private String sMessage = "";
    /**
     * Static, so parsed categories outlive this activity and CategoryClick reuses them on later
     * openings instead of calling the service; a later successful fetch replaces the list.
     */
    public static List<CheckoutGCCategory> objGCCategoryList = new ArrayList<CheckoutGCCategory>();
    /**
     * The image the user last tapped; onCreate takes its category from it, and BindImages
     * highlights the tile with the same photo ID.
     */
    public static CheckoutGCImages objGCImage = null;
    /**
     * Replaced by GetGCImages only after a 200 response; a failed call leaves the previous list in
     * place.
     */
    List<CheckoutGCImages> objGCImageList = new ArrayList<CheckoutGCImages>();
    /**
     * Sent as CategoryID in the image request; set from objGCImage in onCreate or from the picker
     * selection.
     */
    long lGCCateID = 0;
    /**
     * Watchdog for the image load, cancelled and cleared by stopThread.
     */
    CountDownTimer objTimer;

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gcimages);

        try {
            initLayout();
            // A previous choice skips the category picker and loads that category's images
            // straight away.
            if (objGCImage != null) {
                btnCategory.setText(objGCImage.GiftCertificateCategoryName);
                lGCCateID = objGCImage.GiftCertificateCatID;
                ExecuteEvent(Events.gcImagesEvent);
            } else {
                CategoryClick();
            }
        } catch (Exception e) {
            CommonFunctions.DoCatchOperation(e);
        }
    }

    private void initLayout() {
        SetActivityTitle(getString(R.string.title_GCImages));
        SetActivityIcon();

        llImages = (LinearLayout) findViewById(R.id.llImages);
        btnCategory = (Button) findViewById(R.id.btnCategory);
        btnCategory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CategoryClick();
            }
        });
    }

    /**
     * Uses the cache when it has entries; an empty cache triggers a fetch, which shows the picker
     * itself on success.
     */
    private void CategoryClick() {
        if (objGCCategoryList.size() > 0) {
            BindCategoryList();
        } else {
            ExecuteEvent(Events.gcCategoryEvent);
        }
    }

    /**
     * Runs the step only when checkNetworkRechability passes; otherwise it offers a retry of the
     * same event with the connection message rather than the connectivity message used after a
     * failed request.
     */
    private void ExecuteEvent(int iEvent) {
        if (checkNetworkRechability()) {
            switch (iEvent) {
                case Events.gcCategoryEvent:
                    // Runs synchronously on the calling thread, so it has finished, and written
                    // the failure flag on any request failure, before the check below reads it.
                    GetGCCategory();
                    // A good fetch has bound the list; a failed one offers its retry here.
                    if (sMessage.contains("Host is unresolved"))
                        BindCategoryList();
                    break;
                case Events.gcImagesEvent:
                    startGCImageThread();
                    break;
                default:
                    return;
            }
        } else {
            sMessage = "";
            RetryDialog(getResources().getString(R.string.msg_connection), iEvent);
        }
    }

    /**
     * Retry reruns ExecuteEvent with the same event, so a category failure retries categories and
     * an image failure retries images; Cancel logs out through CollectionList.DoLogout and opens
     * LoginActivity with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void RetryDialog(String sMsg, final int iEvent) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

        // set the message to display
        alertbox.setTitle("Warning..");
        alertbox.setMessage(sMsg);

        // add a retry button to the alert box and assign a click listener
        alertbox.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            // click listener on the alert box
            public void onClick(DialogInterface dialog, int which) {
                ExecuteEvent(iEvent);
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
        // show it
        alertbox.show();
    }

    /**
     * Posts the user ID, business ID, device and security code as a UTF-8 form to the category
     * endpoint. Encoding, protocol and I/O failures set the failure flag and return before any
     * parsing; a status other than 200 sets the flag and throws an IOException naming the status,
     * which the catch below logs.
     */
    private void GetGCCategory() {
        HttpPost request = new HttpPost(CommonFunctions.wsURL + "/" + METHOD_NAME);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
        params.add(new BasicNameValuePair("BusinessID", String.valueOf(CommonFunctions.gBusinessID)));
        params.add(new BasicNameValuePair("Device", "Android"));
        params.add(new BasicNameValuePair("SecurityCode", "SECURITY_CODE_PLACEHOLDER"));
        try {
            request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        } catch (final UnsupportedEncodingException e) {
            sMessage = "Host is unresolved";
            CommonFunctions.DoCatchOperation(e);
            return;
        }
        final HttpResponse httpResponse;
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            httpResponse = client.execute(request);
        } catch (final ClientProtocolException e) {
            sMessage = "Host is unresolved";
            CommonFunctions.DoCatchOperation(e);
            return;
        } catch (final IOException e) {
            sMessage = "Host is unresolved";
            CommonFunctions.DoCatchOperation(e);
            return;
        }
        int sCode = 0;
        try {
            sCode = httpResponse.getStatusLine().getStatusCode();
            if (sCode == HttpStatus.SC_OK) {
                CheckoutGCCategoryParser objGCParser = new CheckoutGCCategoryParser(EntityUtils.toString(httpResponse.getEntity()));
                // Replaces the static cache only after a 200 response, so a failed call keeps the
                // earlier categories.
                objGCCategoryList = objGCParser.GetGCCategoryList();
                sMessage = "true";
                // Showing the picker here means ExecuteEvent only has to handle the failure case.
                BindCategoryList();
            } else {
                sMessage = "Host is unresolved";
                throw new IOException("WS Call Failed-" + String.valueOf(sCode) + ": GCImages -> GetGCCategory()");
            }

        } catch (final Exception e) {
            CommonFunctions.DoCatchOperation(e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Fills two lists in the order of objGCCategoryList so the dialog's item index picks both the
     * name and the ID; with categories A, B, C, tapping item 1 sets the button to B and lGCCateID
     * to B's ID. On the failure flag it resets the flag and offers a category retry instead.
     */
    private void BindCategoryList() {
        if (!sMessage.contains("Host is unresolved")) {
            final ArrayList<Long> aGCCatID = new ArrayList<Long>();
            final ArrayList<String> aGCCatName = new ArrayList<String>();
            for (CheckoutGCCategory objGCCat : objGCCategoryList) {
                aGCCatID.add(objGCCat.GiftCertificateCatID);
                aGCCatName.add(objGCCat.GiftCertificateCatName);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Category");
            builder.setItems(aGCCatName.toArray(new String[aGCCatName.size()]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    btnCategory.setText(aGCCatName.get(item));
                    lGCCateID = aGCCatID.get(item);
                    // Picking a category starts the image load for it at once.
                    ExecuteEvent(Events.gcImagesEvent);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            sMessage = "";
            RetryDialog(getResources().getString(R.string.msg_connectivity), Events.gcCategoryEvent);
        }
    }

    /**
     * Same request shape as GetGCCategory plus CategoryID from lGCCateID, run on the worker
     * thread. It writes sMessage only on failure, so on success BindImages sees whatever value was
     * there before the call.
     */
    private void GetGCImages() {
        HttpPost request = new HttpPost(CommonFunctions.wsURL + "/" + METHOD_NAME_IMAGES);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
        params.add(new BasicNameValuePair("BusinessID", String.valueOf(CommonFunctions.gBusinessID)));
        params.add(new BasicNameValuePair("CategoryID", String.valueOf(lGCCateID)));
        params.add(new BasicNameValuePair("Device", "Android"));
        params.add(new BasicNameValuePair("SecurityCode", "SECURITY_CODE_PLACEHOLDER"));
        try {
            request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        } catch (final UnsupportedEncodingException e) {
            sMessage = "Host is unresolved";
            CommonFunctions.DoCatchOperation(e);
            return;
        }
        final HttpResponse httpResponse;
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            httpResponse = client.execute(request);
        } catch (final ClientProtocolException e) {
            sMessage = "Host is unresolved";
            CommonFunctions.DoCatchOperation(e);
            return;
        } catch (final IOException e) {
            sMessage = "Host is unresolved";
            CommonFunctions.DoCatchOperation(e);
            return;
        }
        int sCode = 0;
        try {
            sCode = httpResponse.getStatusLine().getStatusCode();
            if (sCode == HttpStatus.SC_OK) {
                CheckoutGCImagesParser objGCParser = new CheckoutGCImagesParser(EntityUtils.toString(httpResponse.getEntity()));
                objGCImageList = objGCParser.GetGCImagesList();
            } else {
                sMessage = "Host is unresolved";
                throw new IOException("WS Call Failed-" + String.valueOf(sCode) + ": GCImages -> GetGCImages()");
            }

        } catch (final Exception e) {
            CommonFunctions.DoCatchOperation(e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Runs on the UI thread through startDrawing. On success it clears the table and lays the
     * images out in rows, each tile handing its picture to DrawableManager for the ImageView and
     * showing its name.
     */
    private void BindImages() {
        if (sMessage.contains("Host is unresolved")) {
            sMessage = "";
            RetryDialog(getResources().getString(R.string.msg_connectivity), Events.gcImagesEvent);
        } else {
            TableLayout tbl = (TableLayout) findViewById(R.id.tblImages);
            TableRow row = new TableRow(this);
            tbl.removeAllViews();

            DrawableManager objImgMgr = new DrawableManager();
            for (int i = 0; i < objGCImageList.size(); i++) {
                final CheckoutGCImages objImage = objGCImageList.get(i);

                View view = LayoutInflater.from(this).inflate(R.layout.layout_gcimages, null);
                final LinearLayout llChild = (LinearLayout) view.findViewById(R.id.llChild);
                ImageView gcImg = (ImageView) view.findViewById(R.id.gcImg);
                TextView tvGCName = (TextView) view.findViewById(R.id.tvGCName);
                objImgMgr.fetchDrawableOnThread(objImage.GiftCertificatePhotoImg, gcImg);
                tvGCName.setText(objImage.GiftCertificatePhotoName);

                // Marks the previously chosen image so the current selection is visible.
                if (objGCImage != null && objGCImage.GiftCertificatePhotoID == objImage.GiftCertificatePhotoID) {
                    llChild.setPadding(4, 4, 4, 4);
                    llChild.setBackgroundColor(getResources().getColor(R.color.colorOrange));
                }
                // Tapping a tile highlights it, stores it in the static objGCImage and finishes
                // with result -1, the value of Activity.RESULT_OK.
                llChild.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View eView) {
                        eView.setPadding(4, 4, 4, 4);
                        eView.setBackgroundColor(getResources().getColor(R.color.colorOrange));
                        objGCImage = objImage;
                        Intent mIntent = new Intent();
                        setResult(-1, mIntent);
                        finish();
                    }
                });

                // Two tiles per row on phones, four when CommonFunctions.isTablet reports a
                // tablet.
                int imgInRow = 2;
                if (CommonFunctions.isTablet(getWindowManager())) {
                    imgInRow = 4;
                }
                // The first tile of each row starts a new row with 30 pixels of top padding; every
                // other tile gets a 30-pixel left margin instead.
                if ((i) % imgInRow == 0) {
                    // Start a new row
                    row = new TableRow(this);
                    // The row ID is the table's ID offset by the index of the row's first tile, so
                    // row starts at different indices get different IDs.
                    row.setId(R.id.tblImages + i);
                    row.setPadding(0, 30, 0, 0);
                } else {
                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(llChild.getLayoutParams());
                    lParams.setMargins(30, 0, 0, 0);
                    llChild.setLayoutParams(lParams);
                }

                row.addView(view);

                // A row is added once it is full or holds the last image; with five images and two
                // per row, rows close at i=1, i=3 and i=4, giving tiles 0-1, 2-3 and 4.
                if (objGCImageList.size() - 1 == i
                        || i % imgInRow == imgInRow - 1) {
                    // Add the completed row to the table
                    tbl.addView(row);
                }
            }
        }
    }

    /**
     * Synchronized with stopThread. A load already running is torn down first, then the Handler is
     * created on the calling thread, which is the UI thread for every caller here, so startDrawing
     * runs there. The spinner is shown before the timer starts, so dataLoadProgress is set when
     * the timer reads it.
     */
    private synchronized void startGCImageThread() {
        if (getServerData != null) {
            stopThread();
        }
        mHandler = new Handler();

        showDialog(mDialogProgress);

        getServerData = new Thread() {
            public void run() {
                try {
                    // GetGCImages catches its own request errors, so the post also happens after a
                    // failure and BindImages turns the flag into a retry.
                    GetGCImages();

                    // Now that you have the array of data, call the Handler and
                    // asked it to execute for you the
                    // Runnable called startDrawing
                    mHandler.post(startDrawing);
                } catch (Exception e) {
                    stopThread();
                    CommonFunctions.DoCatchOperation(e);
                }
            }
        };
        getServerData.start();

        // Gives the load 65 seconds with no work per tick; if the thread reference is still set
        // and the spinner still showing at the end, it dismisses the spinner and offers an image
        // retry. A finished load cancels it through stopThread first.
        objTimer = new CountDownTimer(65000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                if (getServerData != null && dataLoadProgress.isShowing()) {
                    dismissDialog(mDialogProgress);
                    sMessage = "";
                    RetryDialog(getResources().getString(R.string.msg_connectivity), Events.gcImagesEvent);
                }
            }
        }.start();
    }

    /**
     * Dismisses the spinner if showing, cancels the timer and clears the Handler and thread
     * references; the worker thread is not interrupted and runs on to the end of its request. Any
     * exception here is logged rather than thrown.
     */
    private synchronized void stopThread() {
        try{
            if (getServerData != null) {
                if (dataLoadProgress != null && dataLoadProgress.isShowing()) {
                    dismissDialog(mDialogProgress);
                }
                if (this.objTimer != null) {
                    objTimer.cancel();
                    objTimer = null;
                }
                mHandler = null;
                getServerData = null;
            }
        } catch (Exception e) {
            CommonFunctions.DoCatchOperation(e);
        }
    }

    /* Dialogs */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only mDialogProgress builds a dialog; any other id returns null.
        Dialog dialog = null;

        switch (id) {
            case mDialogProgress:
                // showDialog calls this only the first time for an id and reuses the dialog
                // afterwards, so this is where dataLoadProgress is first assigned.
                dataLoadProgress = new ProgressDialog(this);
                dataLoadProgress.setMessage("Loading...");
                dataLoadProgress.setIndeterminate(true);
                // Not cancelable, so the user waits for the load, the watchdog or onDestroy.
                dataLoadProgress.setCancelable(false);
                dataLoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog = dataLoadProgress;
                break;
        }
        return dialog;
    }

    // Create runnable for posting
    final Runnable startDrawing = new Runnable() {
        // Posted from the worker thread. It binds first while the spinner is still up, then
        // stopThread dismisses it and cancels the watchdog, also when BindImages has opened a
        // retry dialog.
        public void run() {
            BindImages();
            stopThread();
        }
    };

    /*
    * called when Activity was started or restarted
    */
    @Override
    public void onStart() {
        super.onStart();
    }

    /*
    * called when Activity became visible to the user.
    */
    @Override
    public void onResume() {
        super.onResume();
    }

    /*
    * called when Activity is about to stop interacting with the user.
    */
    @Override
    public void onStop() {
        super.onStop();
    }

    /*
    * called before the Activity is destroyed
    */
    @Override
    public void onDestroy() {
        // Tears down an active load when the screen closes so its dialog and timer do not remain
        // behind; a load left behind by a stop still binds for the return.
        if (dataLoadProgress != null && dataLoadProgress.isShowing()) {
            stopThread();
        }
        super.onDestroy();
    }

    /*
    * Called when restarting activity from a freeze state
    */
    @Override
    protected void restoreStateFromFreeze() {

    }

    /**
     * Codes choosing the branch in ExecuteEvent, and passed to RetryDialog so a retry repeats the
     * same step; with the network reachable, any other value makes ExecuteEvent return without
     * work.
     */
    private class Events {
        static final int gcCategoryEvent = 1;
        static final int gcImagesEvent = 2;
    }
}
