/*
 * Public-field record of a logged-in user's identity, rights, business settings and version info;
 * most values, including IDs, counts, tax and prices, are kept as strings, so arithmetic on them
 * needs a conversion first.
 */
package com.evmerex.beans;

public class LoginUser {
	public String FullName;
	public String FirstName;
	public String LastName;
	public String EmailId;
	public String Username;
	public long UserID;
	public String BusinessID;
	public short CalConfigurationRights;
	public String CalendarType;
	public String CalendarCount;
	public short CustomerRights;
	public short CheckoutRights;
	public String PendingApp;
	public String CountryID;
	public String Currency;
	public String ShowAppRules;
	public String ShowAppType;
	public String BusinessTax;
	public String VersionMessage;
	public String WSPath;
	public String UserType;
	public String MerchantAccount;
	public String OutcallPrice;
	public String OutcallPointRedeem;
	public String OutcallTime;
	public String BusinessNames;
	/**
	 * MustDownload is a primitive boolean, so it starts false when unset.
	 */
	public boolean MustDownload;
	public String ShowAppGender;
	public String VersionUrl;
}
