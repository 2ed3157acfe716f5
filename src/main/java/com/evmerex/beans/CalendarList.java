/*
 * Public-field calendar entry; canModify is a Boolean, so it starts null, not false.
 */
package com.evmerex.beans;

public class CalendarList {
	public String CalendarTitle;
	public String ServiceProviderName;
	public long ServiceProviderID;
	public long CalendarID;
	public Boolean canModify;
}
