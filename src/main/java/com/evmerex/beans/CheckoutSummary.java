/*
 * Serializable public-field checkout totals and payment amounts; the empty constructor leaves
 * every double at 0.0, IsSendEmail false and SwipeData null.
 */
package com.evmerex.beans;

import java.io.Serializable;

public class CheckoutSummary implements Serializable{
	private static final long serialVersionUID = 1L;
	public double ServiceTotal;
	public double ProductTotal;
	public double GCTotal;
	public double Tip;
	public double Discount;
	public double Tax;
	public double CashAmt;
	public double GiftAmt;
	public double CCAmt;
	public double CheckAmt;
	public boolean IsSendEmail;
	public String SwipeData;
	
	public CheckoutSummary(){
	}
}
