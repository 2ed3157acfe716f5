/*
 * Holds recurrence rule values for an appointment as a mutable bean: each package-private field
 * has a getter that returns it and a setter that overwrites it, with no checks or conversion.
 * Unset fields keep Java defaults, 0 for numbers and null for strings, and classes in
 * com.evmerex.beans can reach the fields without the accessors.
 */
package com.evmerex.beans;

public class AppointmentReccuranceData {

	int intRuleType;
	String strRuleDay;
	int intRuleMonth;
	/**
	 * The week frequency is a short (-32768 to 32767), so a caller holding an int must cast it
	 * before calling the setter.
	 */
	short srtWeekFrequency;
	String strComment;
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
