/*
 * Holds one day's calendar from and to times as strings with a Short day ID; because DayID is a
 * wrapper it starts null, so getDayID can return null, unlike a primitive field.
 */
package com.evmerex.beans;

public class CalendarHours {
	Short DayID;
	String CalendarFromTime;
	String CalendarToTime;
	
	public Short getDayID() {
		return DayID;
	}
	public void setDayID(Short dayID) {
		DayID = dayID;
	}
	public String getCalendarFromTime() {
		return CalendarFromTime;
	}
	public void setCalendarFromTime(String calendarFromTime) {
		CalendarFromTime = calendarFromTime;
	}
	public String getCalendarToTime() {
		return CalendarToTime;
	}
	public void setCalendarToTime(String calendarToTime) {
		CalendarToTime = calendarToTime;
	}
}
