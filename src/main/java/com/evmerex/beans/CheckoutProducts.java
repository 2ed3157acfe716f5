/*
 * Public-field product line for checkout, holding current values (SellingPrice, PointGiven,
 * PointRedeem) alongside Act-prefixed counterparts that nothing here links.
 */
package com.evmerex.beans;

public class CheckoutProducts {
	public String ProductName;
	public long InventoryID;
	public int Qty;
	public double SellingPrice;
	public int PointGiven;
	public int PointRedeem;
	public boolean IsTaxable;
	public String Brand;
	public int AvailableQty;
	public int LowQtyWarning;
	public double CostToBusiness;
	public String ProductCode;
	public double ActPrice;
	public int ActPointGiven;
	public int ActPointRedeem;
	public double Disc;
	public double DiscPrice;
	public boolean IsPointUsed;
	
	/**
	 * Qty starts at 1, not 0, so a new line counts one unit; every other field assigned here
	 * starts at zero or false.
	 */
	public CheckoutProducts(){
		Qty = 1;
		SellingPrice = 0;
		PointGiven = 0;
		PointRedeem = 0;
		ActPrice = 0;
		ActPointGiven = 0;
		ActPointRedeem = 0;
		Disc = 0;
		DiscPrice = 0;
		IsPointUsed = false;
	}
}
