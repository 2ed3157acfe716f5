/*
 * Public-field record of a service with its provider, price and int Duration.
 */
package com.evmerex.beans;

public class MultipleServices {
	public long ServiceID;
	public String ServiceName;
	public long ServiceProviderID;
	public String ServiceProviderName;
	public double ServicePrice;
	public int Duration;
}
