/*
 * Public-field customer summary with ID, name and photo string.
 */
package com.evmerex.beans;

public class CustomerList {
	public long CustomerID;
	public String CustomerName;
	public String Photo;
}
