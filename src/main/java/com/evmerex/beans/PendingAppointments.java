/*
 * Carries one pending appointment's data as a mutable bean: three response-level strings,
 * appointment and calendar identifiers, date and times, service pricing and points, provider,
 * customer and contact details, outcall data, booking and confirmation names, and cancellation and
 * no-show counts. Each getter returns its field and each setter overwrites it, with no validation,
 * parsing or link between fields. Fields are package-private, so other classes in
 * com.evmerex.beans may access them without the accessors.
 */
package com.evmerex.beans;

public class PendingAppointments {
	/**
	 * These three strings are plain stored values; nothing in this class fills them from, or
	 * parses them into, the other fields.
	 */
	String strGetPendingAppointmentListResponse;
	String strGetPendingAppointmentListResult;
	String strPendingAppointmentDetails;
	
	/**
	 * Identifiers are primitive longs, so an unset ID reads as 0 rather than null.
	 */
	long lngAppointmentID;
	long lngBusinessID;
	long lngCalendarID;
	String strCalendarTitle;
	int intAppType;
	String strAppTypeName;
	
	/**
	 * Date, appointment time and start time are three separate strings; setting one never updates
	 * the others, and none is parsed or checked for format.
	 */
	String strAppointmentDate;
	String strAppointmentTime;
	String strStartTime;
	
	String strServiceName;
	long lngServiceID;
	long lngStyleID;
	/**
	 * Price is a float, so amounts with cents may not be stored exactly; for example 0.1f differs
	 * slightly from 0.1.
	 */
	float fltPrice;
	/**
	 * Points and duration are shorts limited to -32768 to 32767; casting a larger int wraps, so
	 * (short) 40000 stores -25536.
	 */
	short srtPointGiven;
	short srtPointsRedeem;
	short srtDuration;
	
	long lngServiceProviderID;
	String strServiceProviderName;
	String strSPPhoto;
	/**
	 * Service level is an int, unrelated to the service ID and stored only as given.
	 */
	int intServiceLevel;
	
	long lngCustomerID;
	String strCustomerName;
	String strPhoto;
	/**
	 * Balance points is a long, wider than the short point fields above, so a balance can exceed
	 * 32767 while per-service points cannot.
	 */
	long lngBalancePoints;
	
	/**
	 * Capitalized field names let the setters assign them without this., since each parameter
	 * differs only in case.
	 */
	short OutcallType;
	String OutcallAddress;
	
	String strComment;
	
	/**
	 * Names and the confirmation date are stored as given; setting the confirmer leaves the date
	 * unchanged.
	 */
	String strBookedByName;
	String strConfirmByName;
	String strConfirmDate;
	
	/**
	 * Email and cell are stored as strings with no format check.
	 */
	String strEmailId;
	String strCell;
	
	/**
	 * Cancellation and no-show counts are shorts starting at 0; the class never increments them,
	 * so callers set the totals directly.
	 */
	short srtNoOfCancelations;
	short srtNoOfNoShows;
	
	
	public String getStrGetPendingAppointmentListResponse() {
		return strGetPendingAppointmentListResponse;
	}
	public void setStrGetPendingAppointmentListResponse(
			String strGetPendingAppointmentListResponse) {
		this.strGetPendingAppointmentListResponse = strGetPendingAppointmentListResponse;
	}
	public String getStrGetPendingAppointmentListResult() {
		return strGetPendingAppointmentListResult;
	}
	public void setStrGetPendingAppointmentListResult(
			String strGetPendingAppointmentListResult) {
		this.strGetPendingAppointmentListResult = strGetPendingAppointmentListResult;
	}
	public String getStrPendingAppointmentDetails() {
		return strPendingAppointmentDetails;
	}
	public void setStrPendingAppointmentDetails(String strPendingAppointmentDetails) {
		this.strPendingAppointmentDetails = strPendingAppointmentDetails;
	}
	public long getLngAppointmentID() {
		return lngAppointmentID;
	}
	public void setLngAppointmentID(long lngAppointmentID) {
		this.lngAppointmentID = lngAppointmentID;
	}
	public long getLngBusinessID() {
		return lngBusinessID;
	}
	public void setLngBusinessID(long lngBusinessID) {
		this.lngBusinessID = lngBusinessID;
	}
	public long getLngCalendarID() {
		return lngCalendarID;
	}
	public void setLngCalendarID(long lngCalendarID) {
		this.lngCalendarID = lngCalendarID;
	}
	public String getStrCalendarTitle() {
		return strCalendarTitle;
	}
	public void setStrCalendarTitle(String strCalendarTitle) {
		this.strCalendarTitle = strCalendarTitle;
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
	public String getStrAppointmentDate() {
		return strAppointmentDate;
	}
	public void setStrAppointmentDate(String strAppointmentDate) {
		this.strAppointmentDate = strAppointmentDate;
	}
	public String getStrAppointmentTime() {
		return strAppointmentTime;
	}
	public void setStrAppointmentTime(String strAppointmentTime) {
		this.strAppointmentTime = strAppointmentTime;
	}
	public String getStrStartTime() {
		return strStartTime;
	}
	public void setStrStartTime(String strStartTime) {
		this.strStartTime = strStartTime;
	}
	public String getStrServiceName() {
		return strServiceName;
	}
	public void setStrServiceName(String strServiceName) {
		this.strServiceName = strServiceName;
	}
	public long getLngServiceID() {
		return lngServiceID;
	}
	public void setLngServiceID(long lngServiceID) {
		this.lngServiceID = lngServiceID;
	}
	public long getLngStyleID() {
		return lngStyleID;
	}
	public void setLngStyleID(long lngStyleID) {
		this.lngStyleID = lngStyleID;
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
	public int getIntServiceLevel() {
		return intServiceLevel;
	}
	public void setIntServiceLevel(int intServiceLevel) {
		this.intServiceLevel = intServiceLevel;
	}
	public long getLngCustomerID() {
		return lngCustomerID;
	}
	/**
	 * Customer ID and balance points are set separately; this setter does not look up or reset the
	 * balance.
	 */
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
	public short getOutcallType() {
		return OutcallType;
	}
	/**
	 * Assigns the field directly; nothing limits outcall type to particular codes, so any short is
	 * accepted.
	 */
	public void setOutcallType(short outcallType) {
		OutcallType = outcallType;
	}
	public String getOutcallAddress() {
		return OutcallAddress;
	}
	public void setOutcallAddress(String outcallAddress) {
		OutcallAddress = outcallAddress;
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
	public String getStrEmailId() {
		return strEmailId;
	}
	public void setStrEmailId(String strEmailId) {
		this.strEmailId = strEmailId;
	}
	public String getStrCell() {
		return strCell;
	}
	public void setStrCell(String strCell) {
		this.strCell = strCell;
	}
	public short getSrtNoOfCancelations() {
		return srtNoOfCancelations;
	}
	public void setSrtNoOfCancelations(short srtNoOfCancelations) {
		this.srtNoOfCancelations = srtNoOfCancelations;
	}
	public short getSrtNoOfNoShows() {
		return srtNoOfNoShows;
	}
	/**
	 * Stores the count as given; negative values are accepted since nothing here checks the sign.
	 */
	public void setSrtNoOfNoShows(short srtNoOfNoShows) {
		this.srtNoOfNoShows = srtNoOfNoShows;
	}
}
