/*
 * Public-field pair of a gift certificate category ID and name.
 */
package com.evmerex.beans;

public class CheckoutGCCategory {
	public long GiftCertificateCatID;
	public String GiftCertificateCatName;
}
