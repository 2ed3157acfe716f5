/*
 * Holder for one recurrence rule: its type, day, month, week frequency, comment and end date. Each
 * value is stored and returned unchanged through its getter/setter pair.
 */
package com.evmerex.calendar;

//Bean to hold recurrence data
public class AppointmentReccuranceData {

	int intRuleType;
	String strRuleDay;
	int intRuleMonth;
	/**
	 * Short, so the week frequency is limited to -32768 to 32767.
	 */
	short srtWeekFrequency;
	String strComment;
	/**
	 * The end date is kept as text; nothing here parses it or checks its format.
	 */
	String strEndDate;
	public int getIntRuleType() {
		return intRuleType;
	}
	public void setIntRuleType(int intRuleType) {
		this.intRuleType = intRuleType;
	}
	public String getStrRuleDay() {
		return strRuleDay;
	}
	public void setStrRuleDay(String strRuleDay) {
		this.strRuleDay = strRuleDay;
	}
	public int getIntRuleMonth() {
		return intRuleMonth;
	}
	public void setIntRuleMonth(int intRuleMonth) {
		this.intRuleMonth = intRuleMonth;
	}
	public short getSrtWeekFrequency() {
		return srtWeekFrequency;
	}
	public void setSrtWeekFrequency(short srtWeekFrequency) {
		this.srtWeekFrequency = srtWeekFrequency;
	}
	public String getStrComment() {
		return strComment;
	}
	public void setStrComment(String strComment) {
		this.strComment = strComment;
	}
	public String getStrEndDate() {
		return strEndDate;
	}
	public void setStrEndDate(String strEndDate) {
		this.strEndDate = strEndDate;
	}
	
	
}
