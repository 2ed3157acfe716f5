/*
 * Public-field customer profile with contact, address, notes and booking statistics; the
 * constructor presets only counters, a few IDs and Gender, so every string field starts null.
 */
package com.evmerex.beans;

public class CustomerInfo {
	public long CustomerID;
	public String Username;
	public String FirstName;
	public String LastName;
	public String Password;
	public String FullName;
	public String Formula;
	public String Allergy;
	public String ReferredBy;
	public String BirthDate;
	public String DayPhone;
	public String EmailId;
	public String NightPhone;
	/**
	 * Gender is a Boolean wrapper, but the constructor sets it to false, so it stays non-null
	 * until a caller assigns null.
	 */
	public Boolean Gender;
	public String StreetNo;
	public String Street;
	public String City;
	public short StateID;
	public String Zip;
	public String StateName;
	public String Cell;
	public String MobileProviderName;
	public int MobileProviderID;
	public String GeneralNote;
	public String GeneralTag;
	public String LastAppointment;
	public int TotalBooking;
	public double TotalAmount;
	public long TotalPoints;
	public short NoShowLastYear;
	public short CancelledAppoinmentLastYear;
	public String CustomerSince;
	public String Photo;
	public long CCUserID;
	public String CCUserName;
	public String Address;
	
	/**
	 * The zero assignments repeat Java's defaults; the only one that changes a starting value is
	 * Gender, which would otherwise be null.
	 */
	public CustomerInfo() {
		TotalBooking = 0;
		TotalAmount = 0;
		TotalPoints = 0;
		StateID = 0;
		Gender = false;
		MobileProviderID = 0;
		NoShowLastYear = 0;
		CancelledAppoinmentLastYear = 0;
	}
}
