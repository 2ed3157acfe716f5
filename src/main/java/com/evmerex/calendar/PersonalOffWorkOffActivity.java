/*
 * Lets the user choose a From and To time of day for personal time off, or tick a box for the
 * whole day off, and keeps the choice in static fields that outlive the activity. The 24-hour
 * TimePicker is only ever given hours 1..12, and btnAmPm carries the AM/PM half. isFromTime
 * decides whether picker changes are written into dateFrmTime or dateToTime. updateDisplay snaps
 * each change to a quarter hour and refreshes the matching button label. Done checks the range,
 * sets RESULT_OK and finishes; a ticked box skips the checks and hides the time controls.
 */
package com.evmerex.calendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TimePicker;

import com.evmerex.common.CommonFunctions;
import com.evmerex.login.R;

import java.util.Date;

import pl.alsavia.vetch.ancal.CommonActivity;

public class PersonalOffWorkOffActivity extends CommonActivity {

	private CheckBox chkWorkOff =null;
	private Button btnAmPm =null;
	private Button btnFromTime =null;
	private Button btnToTime =null;
	private TimePicker timePicker =null;
	private Button btnDone;
	
	Boolean isDateFrm = false;
	Boolean isDateTo = false;
	/**
	 * Set true while the From/To click handlers move the picker, so that updateDisplay ignores the
	 * change events those moves cause.
	 */
	Boolean isButtonClick = false;
	
	/**
	 * Static, so a later instance finds these already set and shows the stored From time instead
	 * of computing a new default.
	 */
	public static Date dateFrmTime = null, dateToTime = null;
	public static Boolean isWrkOffChecked= false;
	
	/**
	 * True while the picker edits the From time, false while it edits the To time.
	 */
	Boolean isFromTime ;
	
	@Override
    public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        setContentView(R.layout.calendar_wholeoff);
        intitializeView();
        setDisabledTextViews(timePicker);
	}
	
	
	/**
	 * Walks the view tree recursively, disabling every EditText and setting its input type to 0
	 * (no text input), so values change only through the picker's step controls; nested ViewGroups
	 * are searched too.
	 */
	private void setDisabledTextViews(ViewGroup dp) {
	    int n = dp.getChildCount();
	    for (int x = 0; x < n; x++) {
	        View v = dp.getChildAt(x);
	        if (v instanceof EditText) {
	        	v.setEnabled(false);
	        	((EditText)v).setInputType(0);
	        } else if (v instanceof ViewGroup) {
	            setDisabledTextViews((ViewGroup) v);
	        }
	    }
	}
	
    private void intitializeView() {
    	SetActivityTitle("");
    	SetActivityIcon();
    	
     	timePicker = (TimePicker)findViewById(R.id.calPercTimePicker);
    	btnAmPm = (Button)findViewById(R.id.btnAmPm);
    	timePicker.setIs24HourView(true);
    	isFromTime = true;
    	int iHour ;
    	int iMinute ;
    	// With no stored time, the default is the current time rounded up to the next quarter
    	// hour: 14:37 becomes 14:45, 14:50 becomes 15:00, and 14:00 stays as it is.
    	if(dateFrmTime == null){
    		iHour =  new Date().getHours();
    		iMinute =  new Date().getMinutes();
    		
    		// round the current minute up to the next quarter hour
    		if(iMinute > 45){
	 			iMinute = 00;
	 			iHour = iHour + 1;
	 		}else if(iMinute > 30){
	 			iMinute = 45;
	 		}else if(iMinute > 15){
	 			iMinute = 30;
	 		}else if(iMinute > 0){
	 			iMinute = 15;
	 		}
    		// Late in the evening the default hour ends the day, so both stay on it.
    		if(iHour > 22){
    			iHour = 22;
    			iMinute = 45;
    		}
	    	if (iHour >= 12)
	    	{
	    		// Hours 13..23 are shown as 1..11 and hour 12 as 12 with PM; hours 0..11 are
	    		// passed through with AM.
	    		timePicker.setCurrentHour(iHour > 12 ? iHour - 12 : 12);
	    		btnAmPm.setText("PM");
	    	}else{
	    		timePicker.setCurrentHour(iHour);
	    		btnAmPm.setText("AM");
	    	}
	    	timePicker.setCurrentMinute(iMinute);
	    	dateFrmTime = new Date();
	    	// Converts the picker hour back to 24 hours: 15 is shown as 3 and stored as 15, while
	    	// 12 is not above 12 and is stored as 12.
	    	dateFrmTime.setHours(iHour > 12 ? timePicker.getCurrentHour().intValue() + 12 :timePicker.getCurrentHour().intValue());
	    	dateFrmTime.setMinutes(timePicker.getCurrentMinute());
	    	dateToTime= new Date();
	    	// The default To time is one hour after From with the same minutes, at most 23:45.
	    	dateToTime.setHours(dateFrmTime.getHours() + 1);
	    	dateToTime.setMinutes( dateFrmTime.getMinutes());
    	}else{
    		// A stored From time is loaded into the picker unchanged; the stored To time is only
    		// shown on its button.
    		if (dateFrmTime.getHours() >= 12)
	    	{
	    		timePicker.setCurrentHour(dateFrmTime.getHours() > 12 ? dateFrmTime.getHours() - 12 : 12);
	    		btnAmPm.setText("PM");
	    	}else{
	    		timePicker.setCurrentHour(dateFrmTime.getHours());
	    		btnAmPm.setText("AM");
	    	}
	    	timePicker.setCurrentMinute(dateFrmTime.getMinutes());
    	}
    	
    	chkWorkOff = (CheckBox)findViewById(R.id.chkPercWO);
    	btnDone = (Button)findViewById(R.id.btnPercWODone);
    	btnFromTime = (Button)findViewById(R.id.btnPersWOFrom);
    	btnToTime = (Button)findViewById(R.id.btnPersWOTo);
    	
    	// The prefixes are exactly 13 and 14 characters long; later updates keep them with
    	// substring(0, 13) and substring(0, 14) and replace only the time after them.
    	btnFromTime.setText("From Time :  " + CommonFunctions.convertDateToString("hh:mm a", dateFrmTime));
    	btnToTime.setText("   To Time :  " + CommonFunctions.convertDateToString("hh:mm a", dateToTime));
    	
    	
    	
    	btnAmPm.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// Toggling moves the time being edited by 12 hours: 09:30 with AM becomes 21:30
				// with PM, and switching back subtracts 12.
				if(btnAmPm.getText() == "AM"){
					btnAmPm.setText("PM");
					if(isFromTime){
						if(dateFrmTime ==null){
							dateFrmTime = new Date();
						}
						dateFrmTime.setHours(dateFrmTime.getHours() + 12);
						btnFromTime.setText(btnFromTime.getText().toString().substring(0, 13).concat(CommonFunctions.convertDateToString("hh:mm a", dateFrmTime)));
					}else{
						if(dateToTime ==null){
							dateToTime = new Date();
						}
						dateToTime.setHours(dateToTime.getHours() + 12);
						btnToTime.setText(btnToTime.getText().toString().substring(0, 14).concat(CommonFunctions.convertDateToString("hh:mm a", dateToTime)));
					}
				}else{
					btnAmPm.setText("AM");
					if(isFromTime){
						if(dateFrmTime ==null){
							dateFrmTime = new Date();
						}
						dateFrmTime.setHours(dateFrmTime.getHours() - 12);
						btnFromTime.setText(btnFromTime.getText().toString().substring(0, 13).concat(CommonFunctions.convertDateToString("hh:mm a", dateFrmTime)));
					}else{
						if(dateToTime ==null){
							dateToTime = new Date();
						}
						dateToTime.setHours(dateToTime.getHours() - 12);
						btnToTime.setText(btnToTime.getText().toString().substring(0, 14).concat(CommonFunctions.convertDateToString("hh:mm a", dateToTime)));
					}
				}

			}
		});
    	
    	// Stores the box state in the static field and hides the time controls while whole-day off
    	// is ticked.
    	chkWorkOff.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isWrkOffChecked = isChecked;
				if(isChecked){
					changeVisibility(View.INVISIBLE);
				}else{
					changeVisibility(View.VISIBLE);
				}
			}
		});
    	
    	btnFromTime.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	isFromTime = true;
            	isButtonClick = true;
        	 	int iHours;
    			// With no stored From time, the picker is loaded from the current clock instead.
    			if(dateFrmTime == null){
    				iHours = new Date().getHours();
    				timePicker.setCurrentMinute(new Date().getMinutes());
    			}else{
    				iHours = dateFrmTime.getHours();
    				timePicker.setCurrentMinute(dateFrmTime.getMinutes());
    			}
    			// The hour is converted to 12-hour form the same way as in the defaults; the
    			// minute is set first and the hour second.
    			if(iHours >= 12){
                	timePicker.setCurrentHour(iHours > 12 ? iHours - 12 : 12);
                	btnAmPm.setText("PM");
                }else{
                	timePicker.setCurrentHour(iHours);
                	btnAmPm.setText("AM");
                }
    			// Cleared only after both picker values are set, so neither change is written back
    			// through updateDisplay.
    			isButtonClick = false;
            }
        });
    	
    	// Mirrors the From handler but points the picker at dateToTime.
    	btnToTime.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	isFromTime = false;
            	isButtonClick = true;
            	int  iHours;
    			if(dateToTime == null){
    				iHours = new Date().getHours();
    				timePicker.setCurrentMinute(new Date().getMinutes());
    			}else{
    				iHours = dateToTime.getHours();
    				timePicker.setCurrentMinute(dateToTime.getMinutes());
    			}
    			if(iHours >= 12){
                	timePicker.setCurrentHour(iHours > 12 ? iHours - 12 : 12);
                	btnAmPm.setText("PM");
                }else{
                	timePicker.setCurrentHour(iHours);
                	btnAmPm.setText("AM");
                }
    			isButtonClick = false;
            }
        });
	   
    	// Attached only after the initial picker values are set, so that setup does not run
    	// updateDisplay.
    	timePicker.setOnTimeChangedListener(mStartTimeChangedListener);

    	btnDone.setOnClickListener(new Button.OnClickListener() {

            
            public void onClick(View v) {
            
            	// The range checks apply only when the time range is in use; a ticked box finishes
            	// at once with RESULT_OK.
            	if(isWrkOffChecked == false){
            		if(dateFrmTime != null){
            			// The Date objects are created at different moments, so seconds are zeroed
            			// here so that equal times give the same toString text in the check below.
            			dateFrmTime.setSeconds(00);
	            		// A From time of 12:00 AM takes the To time's day of month; the To block
	            		// below does the same the other way round.
	            		if(dateFrmTime.getHours() ==0 && dateFrmTime.getMinutes() ==0){
	            			  dateFrmTime.setDate(dateToTime.getDate());
	            			}
            		}
	            	if(dateToTime !=null ){
	            		dateToTime.setSeconds(00);
	            		if(dateToTime.getHours() ==0 && dateToTime.getMinutes() ==0){
	            			  dateToTime.setDate(dateFrmTime.getDate());
	            		}
            		}
	            	
	            	if(dateFrmTime == null){
				    		AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
							alertbox.setTitle("Warning");
							alertbox.setMessage("Please select From Time.");
							alertbox.setNeutralButton("OK", null);
							alertbox.show();
		            	return;
				    }else if(dateToTime == null){
				    		AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
							alertbox.setTitle("Warning");
							alertbox.setMessage("Please select To Time.");
							alertbox.setNeutralButton("OK", null);
							alertbox.show();
		            	return;
				    }else if (dateFrmTime.after(dateToTime) ){
				    		AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
							alertbox.setTitle("Warning");
							alertbox.setMessage("From Time must be smaller than To Time.");
							alertbox.setNeutralButton("OK", null);
							alertbox.show();
							return;
				    }else if (dateFrmTime.toString().equals(dateToTime.toString())){
				    		AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
							alertbox.setTitle("Warning");
							alertbox.setMessage("From Time must be smaller than To Time.");
							alertbox.setNeutralButton("OK", null);
							alertbox.show();
							return;
				    }else{
					    // The result Intent carries no extras; the chosen times stay in the static
					    // fields.
					    Intent mIntent = new Intent();
					    setResult(RESULT_OK, mIntent );
				    } 
            	}else
            		setResult(RESULT_OK, new Intent());
            	finish();
            }
        });
    	// Restores the stored box state and then sets visibility explicitly, because setChecked
    	// fires the listener only when the state actually changes.
    	chkWorkOff.setChecked(isWrkOffChecked);
    	if(isWrkOffChecked){
    		changeVisibility(View.INVISIBLE);
    	}else{
    		changeVisibility(View.VISIBLE);
    	}
    	
	}

    private TimePicker.OnTimeChangedListener mStartTimeChangedListener =
        new TimePicker.OnTimeChangedListener() {
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                updateDisplay(view, hourOfDay, minute);
            }
        };

    // used while the picker is updated programmatically, so no change events are handled
    private TimePicker.OnTimeChangedListener mNullTimeChangedListener =
        new TimePicker.OnTimeChangedListener() {
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            }
        };
	
	/**
	 * Normalises one picker step. Hours above 12 wrap to 1 and hour 0 becomes 12. Minutes one step
	 * from a quarter jump to the next quarter in that direction: 14 goes to 0, 16 to 30, 44 to 30,
	 * 46 to 0, 59 to 45, 1 to 15 and 29 to 15. Other minutes stay as they are.
	 */
	private void updateDisplay(TimePicker timePicker, int hourOfDay, int minute) {
		if(!isButtonClick){
	         int nextHourOfDay = hourOfDay;
	         int nextMinute =  minute;
	         // keep the hour within 1..12
	         if(hourOfDay > 12){
	        		 nextHourOfDay =1;
	         }else if(hourOfDay ==0){
	        	 nextHourOfDay =12;
	         }
	         
	         // a single step up or down from a quarter hour jumps to the neighbouring quarter hour
	         if(minute ==46 || minute ==14){
	        	 nextMinute = 0;
	         }else if( minute ==31 ||minute ==59 ){
	           	 nextMinute = 45;
	           }else if( minute ==16 ||minute ==44 ){
	           	 nextMinute = 30;
	           }else if( minute ==1 || minute ==29){
	           	 nextMinute = 15;
	           }
	         // The no-op listener is in place while the picker is set, so these two calls do not
	         // run updateDisplay again; the real listener is then put back.
	         timePicker.setOnTimeChangedListener(mNullTimeChangedListener);
	         timePicker.setCurrentHour(nextHourOfDay);
	         timePicker.setCurrentMinute(nextMinute);
	         timePicker.setOnTimeChangedListener(mStartTimeChangedListener);
	         
	         if(isFromTime){
	        	 if(dateFrmTime ==null){
	        		 dateFrmTime = new Date();
	        	 }
	        	 
	        	 // 12 in 12-hour form maps to 0 before the PM offset, so 12 AM is stored as hour 0
	        	 // and 12 PM as hour 12.
	        	 if(nextHourOfDay ==12){
	        		 nextHourOfDay = 0;
	        	 }
	        	 dateFrmTime.setHours(nextHourOfDay + ((btnAmPm.getText() =="PM") ? 12:0 ));
	        	 dateFrmTime.setMinutes(nextMinute);
	        	 btnFromTime.setText(btnFromTime.getText().toString().substring(0, 13).concat(CommonFunctions.convertDateToString("hh:mm a", dateFrmTime)));
	         }else{
	        	 if(dateToTime ==null){
	        		 dateToTime = new Date();
	        	 }

	        	 if(nextHourOfDay ==12){
	        		 nextHourOfDay = 0;
	        	 }
	        	 // For example, picker 3:30 with PM stores 15:30 in dateToTime.
	        	 dateToTime.setHours(nextHourOfDay + ((btnAmPm.getText() =="PM") ? 12:0 ));
	        	 dateToTime.setMinutes(nextMinute);
	        	 btnToTime.setText(btnToTime.getText().toString().substring(0, 14).concat(CommonFunctions.convertDateToString("hh:mm a", dateToTime)));
	         }
		}
     }
	/**
	 * Shows or hides the From/To buttons, the picker and the AM/PM button; the checkbox and Done
	 * stay visible.
	 */
	private void changeVisibility(int intVisibile){
		    btnFromTime.setVisibility(intVisibile);
	    	btnToTime.setVisibility(intVisibile);
	    	timePicker.setVisibility(intVisibile);
	    	btnAmPm.setVisibility(intVisibile);
	 }
    
           
	@Override
    public void onStart() {
        super.onStart();

    }

  
    
    @Override  
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();        
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Empty; the activity's state is kept in the static fields instead.
     */
    @Override
    protected void restoreStateFromFreeze() {
     
    }

    
    protected Dialog onCreateDialog(int id) {  
    	return super.onCreateDialog(id);
    }
   
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	
    }
}
