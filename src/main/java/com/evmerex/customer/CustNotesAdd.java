/*
 * Lets the user add a customer note, or edit or delete an existing one, by posting the form to a
 * web service off the main thread. The caller sets the static lNoteID, objCustNote and iNoteType
 * before starting it, and onCreate builds the screen in add or edit mode from lNoteID. Save and
 * Delete first check the user's rights. ExecuteEvent then checks the network and starts a worker
 * that runs SaveCustomerNote or DeleteCustomerNote, while a progress dialog and a 65-second timer
 * run. The worker leaves its outcome in sMessage, and startDrawing, posted to the main thread,
 * hands it to doAction and then to stopThread; on success the worker instead returns RESULT_OK and
 * finishes.
 */
package com.evmerex.customer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmerex.beans.CustomerNotes;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.login.LoginActivity;
import com.evmerex.login.R;

import java.io.IOException;
import java.io.StringReader;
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
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

import pl.alsavia.vetch.ancal.CommonActivity;

public class CustNotesAdd extends CommonActivity {

	/**
	 * Static fields set by the caller before this activity starts. lNoteID above 0 selects edit
	 * mode; iNoteType is General, Allergy or Formula and persists between openings.
	 */
	public static CustomerNotes objCustNote;
	public static long lNoteID = 0;
	public static int iNoteType = CommonFunctions.NoteType.General;
	Button btnGeneral, btnAllergy, btnFormula, btnCustDelete;
	EditText txtNoteDesc;
	TextView tvDate, tvAddedBy, tvNoteCategory;

	// WS Call
	private static final String METHOD_NAME = "SaveCustomerNote";
	private static final String METHOD_NAME_DELETECUST = "DeleteCustomerNote";
	// Progress bar
	ProgressDialog dataLoadProgress;
	/**
	 * Id passed to showDialog and dismissDialog; onCreateDialog builds the spinner only for this
	 * value.
	 */
	private final int mDialogProgress = 1;
	private Handler mHandler;
	/**
	 * The current worker, or null when idle. stopThread clears it, and a worker posts its result
	 * only while it is still the one stored here.
	 */
	Thread getServerData;
	/**
	 * Watchdog timers for save and delete; stopThread cancels and nulls both of them.
	 */
	CountDownTimer objTimer, objTimerDel;
	/**
	 * Outcome handed from the worker to doAction. An empty string means nothing to show and "true"
	 * means success. Text containing "Host is unresolved" marks a failed call, and any other text
	 * is a server or validation message that is shown as it is.
	 */
	String sMessage = "";
	/**
	 * Action ids passed through ExecuteEvent and RetryDialog, so that a retry re-runs the same
	 * action.
	 */
	private class Events {
		final static int saveButtonEvents = 1;
		final static int deleteButtonEvents = 2;
	}

	/**
	 * Tells doAction which action to retry: true after Save, false after a confirmed Delete.
	 */
	boolean isSaveClicked = false;
	// Note type passed in by the calling activity.
	int iType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cust_notesadd);

		try {
			initLayout();
			// With no note object supplied, edit mode falls back to lNoteID 0, so later calls send
			// NoteID 0. initLayout has already run with the original id, so the title and layout
			// stay in their edit form.
			if (lNoteID > 0) {
				if (objCustNote == null) {
					lNoteID = 0;
				} else {
					FillData();
				}
			}
		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
		}
	}

	private void initLayout() {

		// Add title and button layouts
		SetActivityTitle(getString(lNoteID == 0 ? R.string.title_notesadd
				: R.string.title_notesedit));
		SetActivityIcon();
		// Get type.
		Bundle objBundle = getIntent().getExtras();
		// Bundle.getInt gives 0 when the key is absent. iType is put back unchanged in the result,
		// so the caller gets back the value it passed.
		if (objBundle != null) {
			iType = objBundle.getInt("notetype");
		}
		// Layout field initialization
		btnGeneral = (Button) findViewById(R.id.btnGeneral);
		btnAllergy = (Button) findViewById(R.id.btnAllergy);
		btnFormula = (Button) findViewById(R.id.btnFormula);
		btnCustDelete = (Button) findViewById(R.id.btnCustDelete);
		txtNoteDesc = (EditText) findViewById(R.id.txtNoteDesc);
		tvDate = (TextView) findViewById(R.id.tvNoteDate);
		tvAddedBy = (TextView) findViewById(R.id.tvNoteAddedBy);
		tvNoteCategory = (TextView) findViewById(R.id.tvNoteCategory);

		// Must follow the findViewById calls, because it restyles the buttons and hides layouts.
		setAddEditMode();

		// The type buttons are wired only in add mode. In edit mode setAddEditMode hides their
		// layout, and iNoteType keeps whatever value it already held.
		if (lNoteID == 0) {
			// General Button.
			btnGeneral.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each type button highlights itself in dark brown, resets the other two to
					// orange and stores its type in the static iNoteType, which SaveCustomerNote
					// sends.
					btnGeneral.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.darkbrown_button));
					btnAllergy.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.orange_button));
					btnFormula.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.orange_button));
					iNoteType = CommonFunctions.NoteType.General;
				}
			});
			// Allergy Button
			btnAllergy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					btnGeneral.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.orange_button));
					btnAllergy.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.darkbrown_button));
					btnFormula.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.orange_button));
					iNoteType = CommonFunctions.NoteType.Allergy;
				}
			});
			// Formula Button
			btnFormula.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					btnGeneral.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.orange_button));
					btnAllergy.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.orange_button));
					btnFormula.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.darkbrown_button));
					iNoteType = CommonFunctions.NoteType.Formula;
				}
			});
		}

		// Save Button
		Button btnSaveNote = (Button) findViewById(R.id.btnSaveNote);
		btnSaveNote.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a rights value of exactly 2 allows saving; any other value shows the
				// no-rights warning and sends nothing.
				if (CommonFunctions.gCustomerRights != 2) {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(v
							.getContext());
					alertbox.setTitle("Warning..");
					alertbox.setMessage(getResources().getString(
							R.string.msg_norights));
					// Event for button "OK".
					alertbox.setNeutralButton("OK", null);
					alertbox.show();
				} else {
					// Set before the call so that doAction can offer the matching retry.
					isSaveClicked = true;
					ExecuteEvent(Events.saveButtonEvents);
				}
			}
		});

		// Delete Button
		if (lNoteID > 0) {
			// Delete is wired only in edit mode; in add mode setAddEditMode hides the button.
			// Delete needs the same rights value of 2 and a Yes on the confirmation before
			// anything is sent.
			btnCustDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Delete confirmation, before deleting data.
					if (CommonFunctions.gCustomerRights != 2) {
						AlertDialog.Builder alertbox = new AlertDialog.Builder(
								v.getContext());
						alertbox.setTitle("Warning..");
						alertbox.setMessage(getResources().getString(
								R.string.msg_norights));
						// Event for button "OK".
						alertbox.setNeutralButton("OK", null);
						alertbox.show();
					} else {
						AlertDialog.Builder alertbox = new AlertDialog.Builder(
								v.getContext());
						alertbox.setTitle("Warning..");
						alertbox.setMessage(getResources().getString(
								R.string.msg_delete));
						alertbox.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										// Call WS.
										isSaveClicked = false;
										ExecuteEvent(Events.deleteButtonEvents);
									}
								});
						alertbox.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										// Cancel the process - Do nothing.
									}
								});
						// Dialog box creation
						alertbox.show();
					}
				}
			});
		}

	}

	/**
	 * Runs the action only when the network is reachable. Otherwise it shows the connection
	 * message with the same event id, so in edit mode Retry calls back here and checks again. An
	 * unknown id does nothing.
	 */
	private void ExecuteEvent(final int iEvent) {
		if (checkNetworkRechability()) {
			switch (iEvent) {
			case Events.saveButtonEvents:
				startSaveThread();
				break;
			case Events.deleteButtonEvents:
				startDeleteThread();
				break;
			}
		} else {
			RetryDialog(getResources().getString(R.string.msg_connection),
					iEvent);
		}
	}

	/**
	 * In add mode the dialog has only OK and the action is dropped. In edit mode Retry re-runs
	 * ExecuteEvent with the same event, and Cancel logs the user out and opens the login screen.
	 */
	private void RetryDialog(String sMsg, final int iEvent) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("Warning..");
		alertbox.setMessage(sMsg);
		if (lNoteID == 0) {
			alertbox.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancelled.
						}
					});
		} else {
			alertbox.setPositiveButton("Retry",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Call WS.
							ExecuteEvent(iEvent);
						}
					});
			alertbox.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Logout application.
							CollectionList.DoLogout(getBaseContext());
							Intent lIntent = new Intent(getBaseContext(),
									LoginActivity.class);
							// CLEAR_TOP removes the activities above an existing LoginActivity in
							// the task, so the login screen comes to the front.
							lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(lIntent);
						}
					});
		}
		// Dialog box creation
		alertbox.show();
	}

	/**
	 * Add mode hides Delete (invisible, so it still takes up space) and highlights the button for
	 * the current iNoteType. It also hides the date and author rows and, on phones, shrinks both
	 * labels to the size-14 style. Edit mode hides the type chooser and adds right padding to the
	 * category row.
	 */
	private void setAddEditMode() {
		if (lNoteID == 0) {
			btnCustDelete.setVisibility(View.INVISIBLE);
			btnGeneral
					.setBackgroundDrawable(getResources().getDrawable(
							iNoteType == CommonFunctions.NoteType.General ? R.drawable.darkbrown_button
									: R.drawable.orange_button));
			btnAllergy.setBackgroundDrawable(getResources().getDrawable(
					iNoteType == CommonFunctions.NoteType.Allergy ? R.drawable.darkbrown_button
							: R.drawable.orange_button));
			btnFormula.setBackgroundDrawable(getResources().getDrawable(
					iNoteType == CommonFunctions.NoteType.Formula ? R.drawable.darkbrown_button
							: R.drawable.orange_button));

			LinearLayout dateLayout = (LinearLayout) findViewById(R.id.dateNoteLayout);
			LinearLayout addedByLayout = (LinearLayout) findViewById(R.id.addedByNoteLayout);
			dateLayout.setVisibility(View.GONE);
			addedByLayout.setVisibility(View.GONE);

			TextView lblNoteCategory = (TextView) findViewById(R.id.lblNoteCategory);
			TextView lblNoteDesc = (TextView) findViewById(R.id.lblNoteDesc);
			if (!CommonFunctions.isTablet(getWindowManager())) {
				lblNoteCategory
						.setTextAppearance(getBaseContext(), R.style.textView_size14);
				lblNoteDesc.setTextAppearance(getBaseContext(), R.style.textView_size14);
			}

		} else {
			LinearLayout noteTypeLayout = (LinearLayout) findViewById(R.id.noteTypeLayout);
			LinearLayout noteCategoryLayout = (LinearLayout) findViewById(R.id.noteCategoryLayout);
			noteTypeLayout.setVisibility(View.GONE);
			noteCategoryLayout.setPadding(0, 0, 10, 0);
		}
	}

	/**
	 * Called only in edit mode with a non-null objCustNote, after initLayout has found the views.
	 */
	private void FillData() {
		// Fill the server data in remaining text views.
		txtNoteDesc.setText(objCustNote.NoteDesc);
		tvAddedBy.setText(objCustNote.FullName);
		tvDate.setText(objCustNote.DateAdded);
		tvNoteCategory.setText(objCustNote.NoteTypeName);
	}

	private void SaveCustomerNote() {
		
		// A blank or whitespace-only description skips the call and leaves a message for doAction
		// to show; otherwise the text is sent untrimmed.
		if(txtNoteDesc.getText().toString().trim().length()==0)
			sMessage = getResources().getString(R.string.msg_notedesc);
		else
		{
			// The method name is appended to the service base URL with one slash between them.
			String sURL = CommonFunctions.wsURL + "/" + METHOD_NAME;

			HttpPost httppost = new HttpPost(sURL);
			HttpResponse httpResponse = null;
	
			// Add parameter to post method.
			List<NameValuePair> httpparams = new ArrayList<NameValuePair>();
	
			// NoteID carries 0 in add mode and the edited note's id otherwise; CustomerID comes
			// from the customer detail screen's static field.
			httpparams.add(new BasicNameValuePair("LoggedInUserID",
					String.valueOf(CommonFunctions.gLoggedInUserID)));
			httpparams.add(new BasicNameValuePair("NoteID", String
					.valueOf(lNoteID)));
			httpparams.add(new BasicNameValuePair("BusinessID", String
					.valueOf(CommonFunctions.gBusinessID)));
			httpparams.add(new BasicNameValuePair("CustomerID", String
					.valueOf(CustomerDetailActivity.lCustomerID)));
			httpparams.add(new BasicNameValuePair("NoteType", String
					.valueOf(iNoteType)));
			httpparams.add(new BasicNameValuePair("NoteDesc", txtNoteDesc
					.getText().toString()));
			httpparams.add(new BasicNameValuePair("Device", "Android"));
			httpparams.add(new BasicNameValuePair("SecurityCode",
					"SECURITY_CODE_PLACEHOLDER"));
			try {
				// UrlEncodedFormEntity is an entity composed of a list of url-encoded pairs.
				httppost.setEntity(new UrlEncodedFormEntity(httpparams, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				// Every failure before a reply sets the same marker, which doAction turns into a
				// retry dialog.
				sMessage = "Host is unresolved";
				CommonFunctions.DoCatchOperation(e1);
				return;
			}
			
			DefaultHttpClient client = new DefaultHttpClient();
			try {
		        //DefaultHttpClient is default implementation of AbstractHttpClient.
				httpResponse = client.execute(httppost);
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
				// Only a 200 reply is parsed. Any other code sets the marker and throws, so the
				// catch below logs it and the finally still shuts the client down.
				int sCode = httpResponse.getStatusLine().getStatusCode();
				if (sCode == HttpStatus.SC_OK) {
					XmlPullParser xmlpull = Xml.newPullParser();
					String xmlInput = EntityUtils.toString(httpResponse.getEntity());
					xmlpull.setInput(new StringReader(xmlInput));
					int event = xmlpull.getEventType();
					// Scans for the first start tag named string and takes its text; for example,
					// <string>true</string> gives "true". If no such tag is found, sMessage keeps
					// its earlier value.
					while (event != XmlPullParser.END_DOCUMENT) {
						if (event == XmlPullParser.START_TAG
								&& "string".equals(xmlpull.getName())) {
							sMessage = xmlpull.nextText();
							break;
						}
						event = xmlpull.next();
					}
					//Go to calling activity
					if (sMessage.equals("true")) {
						// On success the note type goes to the list screen's static field, and the
						// caller gets RESULT_OK with the notetype it passed in. The activity then
						// finishes, and sMessage stays "true", which doAction ignores.
						CustNotesList.iNoteType = iNoteType;// Save Type.
						// Save is clicked.
						// Send values.
						Bundle objBundle = new Bundle();
						objBundle.putInt("notetype", iType);
						Intent mIntent = new Intent();
						mIntent.putExtras(objBundle);
						setResult(RESULT_OK, mIntent);
						finish();
					}
				} else {
					sMessage = "Host is unresolved";
					throw new IOException("WS Call Failed-" + sCode + ": CustNotesAdd -> " + METHOD_NAME + "()");
				}
			} catch (Exception e) {
				CommonFunctions.DoCatchOperation(e);
			} finally {
				// Releases the connection on every path after execute, including parse failures.
				client.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Follows SaveCustomerNote but sends only the user, note id, device and code. It reads the
	 * reply only on 200 and checks the outcome before testing the status.
	 */
	private void DeleteCustomerNote() {

		String sURL = CommonFunctions.wsURL + "/" + METHOD_NAME_DELETECUST;

		HttpPost httppost = new HttpPost(sURL);
		HttpResponse httpResponse = null;

		// Add parameter to post method.
		List<NameValuePair> httpparams = new ArrayList<NameValuePair>();

		httpparams.add(new BasicNameValuePair("LoggedInUserID", String
				.valueOf(CommonFunctions.gLoggedInUserID)));
		httpparams.add(new BasicNameValuePair("NoteID", String
				.valueOf(lNoteID)));
		httpparams.add(new BasicNameValuePair("Device", "Android"));
		httpparams.add(new BasicNameValuePair("SecurityCode",
				"SECURITY_CODE_PLACEHOLDER"));
		try {
			// UrlEncodedFormEntity is an entity composed of a list of url-encoded pairs.
			httppost.setEntity(new UrlEncodedFormEntity(httpparams, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			sMessage = "Host is unresolved";
			CommonFunctions.DoCatchOperation(e1);
			return;
		}
		
		DefaultHttpClient client = new DefaultHttpClient();
		try {
	        //DefaultHttpClient is default implementation of AbstractHttpClient.
			httpResponse = client.execute(httppost);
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
			if (sCode == HttpStatus.SC_OK) {
				XmlPullParser xmlpull = Xml.newPullParser();
				String xmlInput = EntityUtils.toString(httpResponse.getEntity());
				xmlpull.setInput(new StringReader(xmlInput));
				int event = xmlpull.getEventType();
				while (event != XmlPullParser.END_DOCUMENT) {
					if (event == XmlPullParser.START_TAG
							&& "string".equals(xmlpull.getName())) {
						sMessage = xmlpull.nextText();
						break;
					}
					event = xmlpull.next();
				}
			}
			//Go to calling activity
			if (sMessage.equals("true")) {
				CustNotesList.iNoteType = iNoteType;// Save Type.
				// Delete is clicked.
				// Send values.
				Bundle objBundle = new Bundle();
				objBundle.putInt("notetype", iType);
				Intent mIntent = new Intent();
				mIntent.putExtras(objBundle);
				setResult(RESULT_OK, mIntent);
				finish();
			} else if (sCode != HttpStatus.SC_OK) {
				// Only a failed call gets the marker; a reply the server explains is shown as sent.
				sMessage = "Host is unresolved";
				throw new IOException("WS Call Failed-" + sCode + ": CustNotesAdd -> " + METHOD_NAME_DELETECUST + "()");
			}
		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Runs on the main thread and shows nothing for an empty message or "true". The failure marker
	 * is cleared and becomes a retry of the action that isSaveClicked names. Any other text is
	 * shown as a warning and then cleared, so it is not shown again.
	 */
	private void doAction() {
		// Process response
		if (sMessage.length() > 0 && !sMessage.equals("true")) {
			if (sMessage.contains("Host is unresolved")) {
				sMessage = "";
				RetryDialog(
						getResources().getString(R.string.msg_connectivity),
						isSaveClicked ? Events.saveButtonEvents
								: Events.deleteButtonEvents);
			} else {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setTitle("Warning..");
				alertbox.setMessage(sMessage);
				alertbox.setNeutralButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				alertbox.show();
				sMessage = "";
			}
		}
	}

	/**
	 * Synchronized with the other thread methods, so starting, replacing and stopping a worker do
	 * not interleave. Any running worker is first detached by stopThread, and its dialog and
	 * timers are then replaced.
	 */
	private synchronized void startSaveThread() {
		if (getServerData != null) {
			stopThread();
		}
		// Created on the calling main thread, so startDrawing, when posted to it, runs on the UI
		// thread.
		mHandler = new Handler();
		showDialog(mDialogProgress);
		getServerData = new Thread() {
			@Override
			public void run() {
				try {
					SaveCustomerNote();
					// A call that a retry has replaced leaves the screen to the new one.
					if (getServerData == this)
						mHandler.post(startDrawing);
				} catch (Exception e) {
					// An exception from the call clears the state from the worker thread; nothing
					// is posted, so doAction does not run.
					stopThread();
					CommonFunctions.DoCatchOperation(e);
				}
			}
		};
		getServerData.start();
		// Watchdog of 65000 ms with 1000 ms ticks, so onFinish fires about 65 seconds after the
		// start unless stopThread cancels it first.
		objTimer = new CountDownTimer(65000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Do nothing.
			}

			@Override
			public void onFinish() {
				// Request timed out while still loading.
				if (getServerData != null && dataLoadProgress.isShowing()) {
					// Offers the save retry while the worker is still referenced, so that worker
					// may still post its own result later.
					dismissDialog(mDialogProgress);
					RetryDialog(getResources().getString(
							R.string.msg_connectivity), Events.saveButtonEvents);
				}
			}
		};
		objTimer.start();
	}

	/**
	 * Same pattern as startSaveThread, applied to the delete call with its own timer field.
	 */
	private synchronized void startDeleteThread() {
		if (getServerData != null) {
			stopThread();
		}
		mHandler = new Handler();
		showDialog(mDialogProgress);
		getServerData = new Thread() {
			@Override
			public void run() {
				try {
					DeleteCustomerNote();
					// A call that a retry has replaced leaves the screen to the new one.
					if (getServerData == this)
						mHandler.post(startDrawing);
				} catch (Exception e) {
					stopThread();
					CommonFunctions.DoCatchOperation(e);
				}
			}
		};
		getServerData.start();
		objTimerDel = new CountDownTimer(65000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Do nothing.
			}

			@Override
			public void onFinish() {
				// Request timed out while still loading.
				if (getServerData != null && dataLoadProgress.isShowing()) {
					dismissDialog(mDialogProgress);
					RetryDialog(getResources().getString(
							R.string.msg_connectivity),
							Events.deleteButtonEvents);
				}
			}

		};
		objTimerDel.start();
	}

	/**
	 * Acts only while a worker is recorded. It dismisses the progress dialog, cancels both
	 * watchdogs and drops the thread and handler references. The thread itself is not interrupted
	 * and runs to its end.
	 */
	private synchronized void stopThread() {
		try {
			if (getServerData != null) {
				if (dataLoadProgress != null && dataLoadProgress.isShowing())
					dismissDialog(mDialogProgress);

				if (objTimer != null) {
					objTimer.cancel();
					objTimer = null;
				}
				if (objTimerDel != null) {
					objTimerDel.cancel();
					objTimerDel = null;
				}
				getServerData = null;
				mHandler = null;
			}

		} catch (Exception e) {
			CommonFunctions.DoCatchOperation(e);
		}
	}

	/**
	 * Posted by a worker when its call returns; it clears the worker state after doAction has read
	 * sMessage.
	 */
	private Runnable startDrawing = new Runnable() {
		public void run() {
			doAction();
			stopThread();
		}
	};

	/**
	 * Overrides the CommonActivity hook with nothing to restore.
	 */
	@Override
	protected void restoreStateFromFreeze() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only mDialogProgress builds a dialog. The instance is kept in dataLoadProgress, so the
		// timers, stopThread and onDestroy can check isShowing.
		switch (id) {
		case mDialogProgress:
			dataLoadProgress = new ProgressDialog(this);
			dataLoadProgress.setMessage("Loading...");
			dataLoadProgress.setIndeterminate(true);
			// Not cancelable, so the user cannot leave the progress state except through the call
			// ending, the watchdog or onDestroy.
			dataLoadProgress.setCancelable(false);
			dataLoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			return dataLoadProgress;
		default:
			return null;
		}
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
		// Closing the screen mid-call dismisses the dialog and cancels the timers, so no watchdog
		// dialog fires on a closed activity; a call left behind by a stop still shows its result.
		if (dataLoadProgress != null && dataLoadProgress.isShowing()) {
			stopThread();
		}
		super.onDestroy();
	}

}
