/*
 * Public-field record of a gift certificate's ID, number, amount and current balance.
 */
package com.evmerex.beans;

public class CheckoutGCRedeem {
	public double CurrentBalance;
	public double GiftCertificateAmt;
	public long GiftCertificateID;
	public String GiftCertificateNo;
}
