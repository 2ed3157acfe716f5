/*
 * Carries one booked appointment's data as a mutable bean: identifiers and times, service pricing
 * and points, provider and customer details, outcall data, original values, and booking and
 * confirmation names and dates. Every accessor stores or returns its own field directly, with no
 * validation, copying or cross-field updates, so setting one field never changes another. Fields
 * are package-private, so classes in com.evmerex.beans can also read and write them without the
 * accessors.
 */
package com.evmerex.beans;

public class BookedAppointments {

	long lngAppointmentID;
	long lngRuleID;
	/**
	 * Start and end times are kept as raw strings; nothing here parses or compares them, so the
	 * class itself does not require the end to follow the start.
	 */
	String strStartTime;
	String strEndTime;
	/**
	 * The numeric status and its text name are independent fields; setting srtStatus leaves
	 * strAppointmentStatus unchanged, and the reverse.
	 */
	short srtStatus;
	String strAppointmentStatus;
	int intAppType;
	String strAppTypeName;
	
	long lngServiceID;
	String strServiceName;
	/**
	 * Stored as a primitive boolean although its accessors use Boolean, so it defaults to false
	 * and can never hold null.
	 */
	boolean blnIsTaxable;
	float fltPrice;
	/**
	 * The short point and duration fields accept -32768 to 32767; a caller narrowing an int such
	 * as 40000 with a cast stores -25536.
	 */
	short srtPointGiven;
	short srtPointsRedeem;
	short srtDuration;
	
	long lngServiceProviderID;
	String strServiceProviderName;
	String strSPPhoto;
	
	long lngCustomerID;
	String strCustomerName;
	String strPhoto;
	long lngBalancePoints;
	int iGenderInfo;
	
	/**
	 * These fields start with capital letters, so their setters assign them without this., relying
	 * on each parameter name differing only in case.
	 */
	short OutcallType;
	String OutcallAddress;
	
	/**
	 * Original duration, price and points redeem sit beside srtDuration, fltPrice and
	 * srtPointsRedeem as separate values; no method here keeps the two sets in step, so each must
	 * be set on its own.
	 */
	short OriginalDuration;
	float OriginalPrice;
	short OriginalPointRedeem;
	
	String strComment;
	
	String strBookedByName;
	/**
	 * Booking and confirmation dates are plain strings, stored exactly as given with no date
	 * parsing.
	 */
	String strBookDate;
	String strConfirmByName;
	String strConfirmDate;
	
	public long getLngAppointmentID() {
		return lngAppointmentID;
	}
	public void setLngAppointmentID(long lngAppointmentID) {
		this.lngAppointmentID = lngAppointmentID;
	}
	public long getLngRuleID() {
		return lngRuleID;
	}
	public void setLngRuleID(long lngRuleID) {
		this.lngRuleID = lngRuleID;
	}
	public String getStrStartTime() {
		return strStartTime;
	}
	public void setStrStartTime(String strStartTime) {
		this.strStartTime = strStartTime;
	}
	public String getStrEndTime() {
		return strEndTime;
	}
	public void setStrEndTime(String strEndTime) {
		this.strEndTime = strEndTime;
	}
	public short getSrtStatus() {
		return srtStatus;
	}
	public void setSrtStatus(short srtStatus) {
		this.srtStatus = srtStatus;
	}
	public String getStrAppointmentStatus() {
		return strAppointmentStatus;
	}
	public void setStrAppointmentStatus(String strAppointmentStatus) {
		this.strAppointmentStatus = strAppointmentStatus;
	}
	public int getIntAppType() {
		return intAppType;
	}
	public void setIntAppType(int intAppType) {
		this.intAppType = intAppType;
	}
	public String getStrAppTypeName() {
		return strAppTypeName;
	}
	public void setStrAppTypeName(String strAppTypeName) {
		this.strAppTypeName = strAppTypeName;
	}
	public long getLngServiceID() {
		return lngServiceID;
	}
	public void setLngServiceID(long lngServiceID) {
		this.lngServiceID = lngServiceID;
	}
	public String getStrServiceName() {
		return strServiceName;
	}
	public void setStrServiceName(String strServiceName) {
		this.strServiceName = strServiceName;
	}
	/**
	 * Autoboxes the primitive field, so the returned Boolean is never null.
	 */
	public Boolean getBlnIsTaxable() {
		return blnIsTaxable;
	}
	/**
	 * Auto-unboxes the argument, so passing null throws NullPointerException before the field is
	 * written, leaving it unchanged.
	 */
	public void setBlnIsTaxable(Boolean blnIsTaxable) {
		this.blnIsTaxable = blnIsTaxable;
	}
	public float getFltPrice() {
		return fltPrice;
	}
	public void setFltPrice(float fltPrice) {
		this.fltPrice = fltPrice;
	}
	public short getSrtPointGiven() {
		return srtPointGiven;
	}
	public void setSrtPointGiven(short srtPointGiven) {
		this.srtPointGiven = srtPointGiven;
	}
	public short getSrtPointsRedeem() {
		return srtPointsRedeem;
	}
	public void setSrtPointsRedeem(short srtPointsRedeem) {
		this.srtPointsRedeem = srtPointsRedeem;
	}
	public short getSrtDuration() {
		return srtDuration;
	}
	public void setSrtDuration(short srtDuration) {
		this.srtDuration = srtDuration;
	}
	public long getLngServiceProviderID() {
		return lngServiceProviderID;
	}
	public void setLngServiceProviderID(long lngServiceProviderID) {
		this.lngServiceProviderID = lngServiceProviderID;
	}
	public String getStrServiceProviderName() {
		return strServiceProviderName;
	}
	public void setStrServiceProviderName(String strServiceProviderName) {
		this.strServiceProviderName = strServiceProviderName;
	}
	public String getStrSPPhoto() {
		return strSPPhoto;
	}
	public void setStrSPPhoto(String strSPPhoto) {
		this.strSPPhoto = strSPPhoto;
	}
	public long getLngCustomerID() {
		return lngCustomerID;
	}
	public void setLngCustomerID(long lngCustomerID) {
		this.lngCustomerID = lngCustomerID;
	}
	public String getStrCustomerName() {
		return strCustomerName;
	}
	public void setStrCustomerName(String strCustomerName) {
		this.strCustomerName = strCustomerName;
	}
	public String getStrPhoto() {
		return strPhoto;
	}
	public void setStrPhoto(String strPhoto) {
		this.strPhoto = strPhoto;
	}
	public long getLngBalancePoints() {
		return lngBalancePoints;
	}
	public void setLngBalancePoints(long lngBalancePoints) {
		this.lngBalancePoints = lngBalancePoints;
	}
	/**
	 * The accessors keep the field's lowercase i prefix, giving the names getiGenderInfo and
	 * setiGenderInfo.
	 */
	public int getiGenderInfo() {
		return iGenderInfo;
	}
	public void setiGenderInfo(int iGenderInfo) {
		this.iGenderInfo = iGenderInfo;
	}
	public short getOutcallType() {
		return OutcallType;
	}
	public void setOutcallType(short outcallType) {
		OutcallType = outcallType;
	}
	public String getOutcallAddress() {
		return OutcallAddress;
	}
	public void setOutcallAddress(String outcallAddress) {
		OutcallAddress = outcallAddress;
	}
	public short getOriginalDuration() {
		return OriginalDuration;
	}
	public void setOriginalDuration(short originalDuration) {
		OriginalDuration = originalDuration;
	}
	public float getOriginalPrice() {
		return OriginalPrice;
	}
	public void setOriginalPrice(float originalPrice) {
		OriginalPrice = originalPrice;
	}
	public short getOriginalPointRedeem() {
		return OriginalPointRedeem;
	}
	public void setOriginalPointRedeem(short originalPointRedeem) {
		OriginalPointRedeem = originalPointRedeem;
	}
	public String getStrComment() {
		return strComment;
	}
	public void setStrComment(String strComment) {
		this.strComment = strComment;
	}
	public String getStrBookedByName() {
		return strBookedByName;
	}
	public void setStrBookedByName(String strBookedByName) {
		this.strBookedByName = strBookedByName;
	}
	public String getStrBookDate() {
		return strBookDate;
	}
	public void setStrBookDate(String strBookDate) {
		this.strBookDate = strBookDate;
	}
	public String getStrConfirmByName() {
		return strConfirmByName;
	}
	public void setStrConfirmByName(String strConfirmByName) {
		this.strConfirmByName = strConfirmByName;
	}
	public String getStrConfirmDate() {
		return strConfirmDate;
	}
	public void setStrConfirmDate(String strConfirmDate) {
		this.strConfirmDate = strConfirmDate;
	}
}
