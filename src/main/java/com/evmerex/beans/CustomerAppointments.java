/*
 * Public-field appointment history row; date and time are separate strings, and the status ID and
 * its name are independent fields.
 */
package com.evmerex.beans;

public class CustomerAppointments {
	public long AppointmentID;
	public String AppointmentTime;
	public String AppointmentDate;
	public short AppStatusID;
	public String AppointmentStatus;
	public String ServiceName;
	public double Price;
	public short PointsRedeem;
	public short PointsCollected;
	public double AmountPaid;
	public String ServiceProviderName;
}
