/*
 * Serializable public-field record pairing a customer with an appointment's service, pricing and
 * points for checkout; nothing here computes DiscPrice from Price and Disc, so each must be set.
 */
package com.evmerex.beans;

import java.io.Serializable;

public class CheckoutCustomers implements Serializable{
	private static final long serialVersionUID = 1L;
	public long CustomerID;
	public String CustomerName;
	public String FirstName;
	public String LastName;
	
	public boolean IsTaxable;
	public long AppointmentID;
	public long SPID;
	public double Price;
	public double Disc;
	public double DiscPrice;
	public short PointGiven;
	public short PointsRedeem;
	public long ServiceID;
	public String ServiceName;
	public String Photo;
	public boolean IsPointUsed;
	public long BalancePoints;
	public String EmailId;
	public int SPCount;
	
	/**
	 * Zeroes the numeric fields and clears IsPointUsed, matching Java defaults; the IDs, IsTaxable
	 * and all strings keep their defaults of 0, false and null.
	 */
	public CheckoutCustomers(){
		Price = 0;
		Disc = 0;
		DiscPrice = 0;
		PointGiven = 0;
		PointsRedeem = 0;
		IsPointUsed = false;
		BalancePoints = 0;
		SPCount = 0;
	}
}
