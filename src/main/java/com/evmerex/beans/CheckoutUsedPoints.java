/*
 * Public-field point-usage record; the char Type starts as the zero character, since the
 * constructor sets only PointRedeem and IsPointUsed.
 */
package com.evmerex.beans;

public class CheckoutUsedPoints {
	public long CheckoutID;
	public char Type;
	public int PointRedeem;
	public boolean IsPointUsed;
	
	public CheckoutUsedPoints(){
		PointRedeem = 0;
		IsPointUsed = false;
	}
}
