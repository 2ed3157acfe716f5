/*
 * Public-field record of one gift certificate image with its category ID, category name and font
 * color.
 */
package com.evmerex.beans;

public class CheckoutGCImages {
	public String GCFontColor;
	public long GiftCertificatePhotoID;
	public String GiftCertificatePhotoImg;
	public long GiftCertificateCatID;
	public String GiftCertificateCategoryName;
	public String GiftCertificatePhotoName;
}
