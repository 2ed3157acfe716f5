/*
 * Serializable public-field holder for card and cardholder values, with a fixed serialVersionUID
 * that Java serialization compares when reading instances back.
 */
package com.evmerex.beans;

import java.io.Serializable;

public class CheckoutCreditCard implements Serializable{
	private static final long serialVersionUID = 1L;
	public String CardNo;
	public int CCMonth;
	public int CCYear;
	public String CVV;
	public String FirstName;
	public String MiddleName;
	public String LastName;
	public String Zip;
	public String EmailId;
}
