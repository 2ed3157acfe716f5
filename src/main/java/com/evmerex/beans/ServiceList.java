/*
 * Serializable record of one bookable service. It holds an id, title, duration, regular and
 * last-minute prices, points given and redeemed, a child service count, and out-call, active and
 * taxable flags. Each field has a plain getter/setter pair with no checks, so callers own any
 * validation.
 */
package com.evmerex.beans;

import java.io.Serializable;

public class ServiceList implements Serializable{
	/**
	 * Fixed stream version; a serialized instance is read back only while this value matches.
	 */
	private static final long serialVersionUID = 1L;
 
	long lngServiceListID;
	String strServiceTitle;
	int srtDuration;
	float intServicePrice;
	float intLastMinPrice;
	int intServicePointGiven;
	int intServicePointsRedeem;
	int intChildServiceCount;
	boolean IsOutCallService;
	boolean blnIsActive;
	boolean blnIsTaxable;
	
	public long getLngServiceListID() {
		return lngServiceListID;
	}
	public void setLngServiceListID(long lngServiceListID) {
		this.lngServiceListID = lngServiceListID;
	}
	public String getStrServiceTitle() {
		return strServiceTitle;
	}
	public void setStrServiceTitle(String strServiceTitle) {
		this.strServiceTitle = strServiceTitle;
	}
	public int getSrtDuration() {
		return srtDuration;
	}
	/**
	 * Takes a short and widens it into the int field, so durations set here stay within -32768 to
	 * 32767.
	 */
	public void setSrtDuration(short srtDuration) {
		this.srtDuration = srtDuration;
	}
	public float getIntServicePrice() {
		return intServicePrice;
	}
	public void setIntServicePrice(float intServicePrice) {
		this.intServicePrice = intServicePrice;
	}
	public float getIntLastMinPrice() {
		return intLastMinPrice;
	}
	public void setIntLastMinPrice(float intLastMinPrice) {
		this.intLastMinPrice = intLastMinPrice;
	}
	public int getSrtServicePointGiven() {
		return intServicePointGiven;
	}
	/**
	 * Uses the same short-to-int widening as the duration setter; the redeem setter below does
	 * too.
	 */
	public void setSrtServicePointGiven(short srtServicePointGiven) {
		this.intServicePointGiven = srtServicePointGiven;
	}
	public int getSrtServicePointsRedeem() {
		return intServicePointsRedeem;
	}
	public void setSrtServicePointsRedeem(short srtServicePointsRedeem) {
		this.intServicePointsRedeem = srtServicePointsRedeem;
	}
	public boolean getIsOutCallService() {
		return IsOutCallService;
	}
	public void setIsOutCallService(boolean isOutCallService) {
		IsOutCallService = isOutCallService;
	}

	public int getIntChildServiceCount() {
		return intChildServiceCount;
	}
	public void setIntChildServiceCount(int intChildServiceCount) {
		this.intChildServiceCount = intChildServiceCount;
	}
	
	
	public Boolean getBlnIsActive() {
		return blnIsActive;
	}
	/**
	 * The Boolean argument is unboxed into the primitive field, so it must be non-null; the
	 * taxable setter has the same rule.
	 */
	public void setBlnIsActive(Boolean blnIsActive) {
		this.blnIsActive = blnIsActive;
	}
	public Boolean getBlnIsTaxable() {
		return blnIsTaxable;
	}
	public void setBlnIsTaxable(Boolean blnIsTaxable) {
		this.blnIsTaxable = blnIsTaxable;
	}
 
		

}
