/*
 * Holds one service provider's id, name, calendar id, summary, photo and rank; rank starts at 0.
 */
package com.evmerex.beans;

//Beans to hold business providers
public class ServiceProviders {
public long ServiceProviderID;
public String ServiceProviderName;
public long CalendarID;
public String BusinessSummary;
public String Photo;
public double ServiceProviderRank = 0;
				
				
				

}
