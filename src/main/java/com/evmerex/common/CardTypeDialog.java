/*
 * Builds and immediately shows a single-choice dialog of card types. Picking one stores its id in
 * the shared static sCardType, writes the readable label onto the given button and closes the
 * dialog.
 */
package com.evmerex.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

public class CardTypeDialog extends AlertDialog.Builder {
	public static String sCardType = "";
	private String[] aCardID = { "AmericanExpress", "Discover",
									"MasterCard", "Visa", "Other"};
	private String[] aCardType = {"American Express", "Discover",
									"Master Card", "Visa", "Other"};

	/**
	 * Shows a single choice dialog of card types and puts the selected type on the button
	 * @param context
	 * @param btn
	 */
	public CardTypeDialog(Context context, final Button btn) {
		super(context);
		setTitle("Select Card Type");
		int iCard = -1;
		if(sCardType != "") {
			for (int i = 0; i < aCardID.length; i++) {
				if(sCardType == aCardID[i]){
					iCard = i;
					break;
				}
			}
		}
		setSingleChoiceItems(aCardType, iCard, new DialogInterface.OnClickListener() {
		    public void onClick(final DialogInterface dialog, final int item) {
		    	// aCardID and aCardType are index-aligned, so item selects both the stored id and
		    	// the label shown on the button.
		    	sCardType = aCardID[item];
		    	btn.setText(aCardType[item]);
		        dialog.dismiss();
		    }
		});
		final AlertDialog alert = create();
		alert.show();
	}
}
