/*
 * Builds and shows at once a picker of mobile providers. The name and ID arrays are static and
 * index-aligned, and CollectionList.FetchMobileProivers runs before setItems reads the names. A
 * pick stores the parsed ID in the static iMobileProviderID and puts the name on the passed
 * button.
 */
package com.evmerex.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

public class MobileProviderDialog extends AlertDialog.Builder {

	public static String aMobileProviderName[] = null;
	public static String aMobileProviderID[] = null;
	public static int iMobileProviderID = 0;
	
	public MobileProviderDialog(Context context, final Button btn){
		super(context);
		
        setTitle("Select Mobile Provider"); 
        CollectionList.FetchMobileProivers();
        setItems(aMobileProviderName, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// When the check fails, the earlier selection and button text stay as they were;
				// the dialog closes either way.
				if(CommonFunctions.HasValue(aMobileProviderID[item]))
				{
					iMobileProviderID = Integer.parseInt(aMobileProviderID[item]);
					btn.setText(aMobileProviderName[item]);
				}
				dialog.dismiss();
			}
		});
        AlertDialog alert = create();
		alert.show();
	}
}
