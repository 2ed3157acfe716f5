/*
 * Public-field pair of a mobile provider's int ID and name.
 */
package com.evmerex.beans;

public class MobileProviders {
	public int MobileProviderID;
	public String MobileProviderName;
}
