/*
 * Lists the calendars in the shared CommonFunctions.gCalList by provider name and hands the chosen
 * one back to the calling activity. The result carries the calendar ID, provider ID and shown name
 * as "calID", "spID" and "spName". A null or empty list clears the view and shows a warning
 * instead, and no result is set. The lifecycle overrides only delegate.
 */
package com.evmerex.common;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evmerex.beans.CalendarList;
import com.evmerex.login.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.alsavia.vetch.ancal.CommonActivity;

public class ServiceProviderActivity extends CommonActivity {

    private List<CalendarList> objCalList;
	@Override 
    public void onCreate(Bundle icicle) {         
         super.onCreate(icicle);
         setContentView(R.layout.calendarlist);         
         try{
    		 initLayout();         
	         BindData();
         }catch(Exception e){
        	 CommonFunctions.DoCatchOperation(e);
         }
	}
	
	private void initLayout(){
		SetActivityTitle(getString(R.string.title_splist));    
		SetActivityIcon();
	}
	
	private void BindData(){
		ListView lstSP = (ListView) findViewById(R.id.lstCalendar);
		// The field holds the shared list itself. The click handler indexes it by row position,
		// which matches because exactly one map is added per entry, in list order.
		objCalList = CommonFunctions.gCalList;
		
		if(objCalList != null && !objCalList.isEmpty()){
			// Each row is a one-key map whose "SPName" value SimpleAdapter binds to txtview in
			// layoutmaster.
			List<Map<String, String>> listStatus = new ArrayList<Map<String,String>>();
	    	Map<String, String> map;
			for(CalendarList spList : objCalList) {
				map = new HashMap<String, String>();   
				// A calendar without a provider shows its title, as in the calendar choice.
				map.put("SPName", spList.ServiceProviderName.length() > 0 ? spList.ServiceProviderName : spList.CalendarTitle);
				listStatus.add(map);
			}
	    
			SimpleAdapter adapter = new SimpleAdapter(ServiceProviderActivity.this, listStatus,
							R.layout.layoutmaster, new String[] { "SPName" },new int[] { R.id.txtview });
			lstSP.setAdapter(adapter);
			lstSP.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parentView , View childView, int position, long id) {
					Bundle bundle = new Bundle(); 		
					bundle.putLong("calID", objCalList.get(position).CalendarID);
					bundle.putLong("spID", objCalList.get(position).ServiceProviderID);
					// The name comes from the row map rather than the bean, so a calendar with an
					// empty provider name returns its calendar title here.
					bundle.putString("spName", listStatus.get(position).get("SPName"));				
					Intent mIntent = new Intent();
					mIntent.putExtras(bundle);					
					// RESULT_OK plus the extras, followed by finish, delivers the choice to
					// whichever activity started this one for a result.
					setResult(RESULT_OK, mIntent);					
					finish();
				}
			});
		}else{			
			// With no calendars the list is emptied, and the warning's OK button only closes the
			// alert, leaving the activity open.
			lstSP.setAdapter(null);				
            
            AlertDialog.Builder  alertbox = new AlertDialog.Builder(ServiceProviderActivity.this);
            alertbox.setTitle("Warning..");
            alertbox.setMessage(getResources().getString(R.string.msg_spNotFound));
            alertbox.setNeutralButton("OK", null);
            alertbox.show();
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
    public void onStop() {         
         super.onStop();         
    }
	
	@Override
    public void onDestroy() {         
         super.onDestroy();         
    }
	
	@Override
	protected void onPause() {
	    super.onPause();    
	 }
}
