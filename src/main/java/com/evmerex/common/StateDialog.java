/*
 * Shows a state picker built from the static aStateNames and aStateID arrays, which must be filled
 * and index-aligned before construction. A pick stores the parsed ID in the static iStateID and
 * puts the name on the passed button.
 */
package com.evmerex.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

public class StateDialog extends AlertDialog.Builder {

	public static String aStateNames[] = null;
	public static String aStateID[] = null;
	public static int iStateID = 0;
	
	public StateDialog(Context context, final Button btn){
		super(context);
		
        setTitle("Select State"); 
        setItems(aStateNames, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Each ID must parse as an int, or a NumberFormatException is thrown here.
				iStateID = Integer.parseInt(aStateID[item]);
				btn.setText(aStateNames[item]);
				dialog.dismiss();
			}
		});
        AlertDialog alert = create();
		alert.show();
	}
}
