package com.evmerex.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evmerex.beans.DeviceVideos;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.common.YoutubeVideoActivity;
import com.evmerex.parsers.VideoListParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class VideoList extends BaseActivity {
	// vaviable declartion Start
	private static final String METHOD_NAME = "GetiPhoneVideo";
	private final int mDialogProgress = 1;
	private Handler mHandler;
	ProgressDialog dataLoadProgress;
	/**
	 * Non-null while a fetch is registered; the 65 second timer acts only while it is still set.
	 */
	Thread getServerData;
	/**
	 * "Host is unresolved" marks a failed call. BindData() checks it with contains() and clears it
	 * after offering a retry.
	 */
	private String sMessage = "";
	/**
	 * Null until a 200 response has been parsed. A null list and an empty list both lead to the
	 * not-found alert.
	 */
	private List<DeviceVideos> objVideoList;

	// variable declaration End

	/*
	 * (non-Javadoc) Method Name : onCreate Purpose : Initializes the views and
	 * fragments. Such as title bar. (non- Javadoc)
	 * 
	 * @see com.evmerex.login.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appchangestatus);
		initLayout();
		ExecuteEvent();
	}

	/*
	 * Method Name : initLayout Purpose : set common header
	 */
	private void initLayout() {
		SetActivityTitle(getString(R.string.title_VideoList));
		SetActivityIcon();
	}

	/*
	 * Method Name : ExecuteEvent Purpose : Execute the thread and check the
	 * internet connection is ok or not.
	 */
	private void ExecuteEvent() {
		if (checkNetworkRechability()) {
			startVideoThread();
		} else {
			RetryDialog(getResources().getString(R.string.msg_connection));
		}
	}

	/*
	 * Method Name : BindData Purpose : fill the data in list view
	 */
	private void BindData() {
		if (sMessage.contains("Host is unresolved")) {
			sMessage = "";
			RetryDialog(getResources().getString(R.string.msg_connectivity));
		} else {
			ListView lstVideoList = (ListView) findViewById(R.id.lstChangeStatus);
			// Rows are built in list order, one per video, so a clicked position indexes
			// objVideoList directly.
			if (objVideoList != null && !objVideoList.isEmpty()) {
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				for (int i = 0; i < objVideoList.size(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					// The "title" key must match the from-array below, which binds it to
					// R.id.txtview.
					map.put("title", objVideoList.get(i).VideoTitle);
					list.add(map);
				}
				SimpleAdapter adapter = new SimpleAdapter(this, list,
						R.layout.layout_video, new String[] { "title" },
						new int[] { R.id.txtview });
				lstVideoList.setAdapter(adapter);
				lstVideoList
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parentView,
									View childView, int position, long id) {
								String sLink = objVideoList.get(position).VideoLink;
								// Only the text after the last "/" is kept as the video ID, so
								// ".../v/abc123" gives "abc123". With no "/", lastIndexOf gives -1
								// and the whole link is kept.
								sLink = sLink.substring(sLink.lastIndexOf("/") + 1,
										sLink.length());
								startVideo(sLink);
							}
						});
			} else {
				// Clearing the adapter stops entries from an earlier load staying visible.
				lstVideoList.setAdapter(null);
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setTitle("Warning..");
				alertbox.setMessage(getResources().getString(
						R.string.msg_videoNotFound));
				alertbox.setNeutralButton("OK", null);
				alertbox.show();
			}
		}
	}
	
	/*
	 * Method Name : startVideo Purpose : play the video in the YouTube app, or
	 * in YoutubeVideoActivity when no app handles it
	 */
	private void startVideo(String videoID){
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"
                + videoID));
        // MATCH_DEFAULT_ONLY lists only apps that can take the vnd.youtube: link as a plain VIEW
        // intent. With none, the ID goes to YoutubeVideoActivity as the "VIDEO_ID" extra.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        if(list.size() == 0) {
            i = new Intent(getApplicationContext(), YoutubeVideoActivity.class);
            i.putExtra("VIDEO_ID", videoID);
        }          
        startActivity(i);
	}
	/*
	 * Method Name : getVideoList Purpose : get response from the server and
	 * parse the response
	 */
	private void getVideoList() {
		HttpPost request = new HttpPost(CommonFunctions.wsURL + "/"
				+ METHOD_NAME);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Device", "Android"));
		params.add(new BasicNameValuePair("SecurityCode",
				"YOUR_SECURITY_CODE"));
		try {
			// An encoding failure is treated like a connection failure, so the retry dialog is
			// offered.
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		}
		HttpResponse httpResponse = null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			// Network errors set the marker and return; startDrawing is still posted and
			// BindData() shows the retry dialog.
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
			int sCode = httpResponse.getStatusLine().getStatusCode();
			// objVideoList is replaced only on a 200 response; other statuses set the marker and
			// are logged by the catch below.
			if (sCode == HttpURLConnection.HTTP_OK) {
				VideoListParser sParser = new VideoListParser(
						EntityUtils.toString(httpResponse.getEntity()));
				objVideoList = sParser.GetVideoList();
			} else {
				sMessage = "Host is unresolved";
				throw new IOException("WS Call Failed-" + sCode
						+ ": VideoList -> getVideoList()");

			}
		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/*
	 * Method Name : RetryDialog Purpose : generate Alert Dialog to retry again
	 */
	private void RetryDialog(String sMsg) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("Warning..");
		alertbox.setMessage(sMsg);
		alertbox.setPositiveButton("Retry",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						ExecuteEvent();
					}
				});
		alertbox.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						CollectionList.DoLogout(getBaseContext());
						Intent lIntent = new Intent(
								getBaseContext(),
								LoginActivity.class);
						lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(lIntent);
					}
				});
		alertbox.show();
	}

	/*
	 * Method Name : startVideoThread Purpose : start the thread that gets the
	 * video list from the web service
	 */
	private synchronized void startVideoThread() {
		// A running fetch is not interrupted; its references are dropped so that only the new one
		// is tracked.
		if (getServerData != null) {
			stopThread();
		}
		// Created on the UI thread so that startDrawing, which touches the ListView, runs there.
		mHandler = new Handler();
		// Shown before the thread starts; onCreateDialog() sets dataLoadProgress, which the timer
		// reads.
		showDialog(mDialogProgress);

		getServerData = new Thread() {
			@Override
			public void run() {
				try {
					getVideoList();
					// Posted even when getVideoList() failed, because BindData() tells success
					// from failure by the marker.
					mHandler.post(startDrawing);
				} catch (Exception e) {
					stopThread();
					CommonFunctions.DoCatchOperation(e);
				}
			}
		};
		getServerData.start();
		// Dialog will be visible for 65 seconds only

		new CountDownTimer(65000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				if (getServerData != null && dataLoadProgress.isShowing()) {
					dismissDialog(mDialogProgress);
					RetryDialog(getResources().getString(
							R.string.msg_connectivity));
				}
			}
		}.start();
	}

	// runnable that will be executed to draw screen
	private Runnable startDrawing = new Runnable() {
		public void run() {
			BindData();
			// Clearing state after binding leaves nothing for the pending timer to act on.
			stopThread();
		}
	};

	/*
	 * Method Name : stopThread Purpose : stop the thread and clear all objects
	 */
	private synchronized void stopThread() {
		if (getServerData != null) {
			if (dataLoadProgress != null && dataLoadProgress.isShowing()) {
				dismissDialog(mDialogProgress);
			}
			getServerData = null;
			mHandler = null;
		}
	}

	/*
	 * (non-Javadoc) Method Name : onCreateDialog() Purpose : generate the
	 * progress dialog while the page is ready to show
	 * 
	 * @see com.evmerex.login.BaseActivity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case mDialogProgress:
			dataLoadProgress = new ProgressDialog(VideoList.this);
			dataLoadProgress.setMessage("Loading...");
			dataLoadProgress.setIndeterminate(true);
			// Back cannot close the progress dialog; only stopThread() or the timer does.
			dataLoadProgress.setCancelable(false);
			dataLoadProgress
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = dataLoadProgress;
			break;
		default:
			dialog = null;
		}
		return dialog;

	}

	/*
	 * (non-Javadoc) Method Name : onStart()
	 * 
	 * @see com.evmerex.login.BaseActivity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/*
	 * Method Name : onDestroy() Purpose : destroy the activity and stop the
	 * thread while the progress dialog is showing. (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Only a load in progress needs stopping; this dismisses the dialog and clears the thread
		// references. A load left behind by a stop still binds the list for the return.
		if (dataLoadProgress != null && dataLoadProgress.isShowing()) {
			stopThread();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
