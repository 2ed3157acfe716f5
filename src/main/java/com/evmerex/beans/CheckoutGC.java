/*
 * Public-field gift certificate record with no constructor or methods, so numbers start at 0,
 * IsSendEmailToCustomer at false and strings at null.
 */
package com.evmerex.beans;

public class CheckoutGC {
	public long SenderID;
	public double GiftCertificateAmt;
	public long AssignTo;
	public String GCImage;
	public String Message;
	public boolean IsSendEmailToCustomer;
	public String AssignToName;
	public long ServiceProviderID;
	public String GCImageColor;
	public String GiftCertificateNo;
}
