/*
 * Shows the outcome of a contact import: a fixed HTML note lists what makes a row invalid, and
 * three counts are read from the "ImportResult" extra of the launching intent. That extra is a
 * colon-separated string whose first three fields fill the imported, already-existing and invalid
 * views. The lifecycle overrides only call through to the superclass.
 */
package com.evmerex.common;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.evmerex.login.R;

import pl.alsavia.vetch.ancal.CommonActivity;

public class ImportSummary extends CommonActivity {
	
	@Override 
    public void onCreate(Bundle icicle) {         
         super.onCreate(icicle);         
         setContentView(R.layout.import_summary);         
         initLayout();
	}
	
	private void initLayout(){
		SetActivityTitle(getString(R.string.title_ImportSummary));
	    SetActivityIcon();
	    TextView tvContents;
	    tvContents = (TextView) findViewById(R.id.tvContents);
	    // Html.fromHtml turns each <br /> into a line break, so the three numbered reasons show on
	    // separate lines under the heading.
	    tvContents.setText(Html.fromHtml("*Invalid:<br /><br />1. Either Name is not supplied.<br />2. Either Email Address is not correct or not in proper format.<br />3. Either Cell is greater than 10 digits."));
	    Bundle b = this.getIntent().getExtras();
	    if(b != null){
	    	String str = b.getString("ImportResult");
	    	// The length check only screens out very short values; the string must still hold at
	    	// least three colon-separated fields. For example, "12:3:1" has length 6 and shows 12
	    	// imported, 3 existing and 1 invalid.
	    	if(str != null && str.length() > 4){
	    		TextView tvImported, tvExist, tvInvalid;
	    		tvImported = (TextView) findViewById(R.id.tvImported);
	    		tvExist = (TextView) findViewById(R.id.tvExist);
	    		tvInvalid = (TextView) findViewById(R.id.tvInvalid);
	    		
	    		tvImported.setText(str.split(":")[0]);
	    		tvExist.setText(str.split(":")[1]);
	    		tvInvalid.setText(str.split(":")[2]);
	    	}
	    }
	}
	
	@Override
	protected void restoreStateFromFreeze() {
		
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
         super.onDestroy();         
    }
}
